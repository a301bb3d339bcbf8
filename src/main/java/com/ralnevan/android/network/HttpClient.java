/*
 * A client for one plain URL (setUrl) that the login controller and the community button fetch
 * with the web view's cookies and user agent; execute sends a request to that URL.
 */
package com.ralnevan.android.network;

import org.apache.http.protocol.HttpContext;

public class HttpClient extends BaseHttpClient {

    /**
     * Sets the URL that execute sends to.
     */
    public void setUrl(String url) {
        setBaseUrl(url);
    }

    /**
     * @return the context the requests run in; its "http.cookie-store" attribute picks the cookies.
     */
    public HttpContext getContext() {
        return getHttpContext();
    }

    public void execute(HttpRequest request, ResponseCallback callback) {
        prepareRequest(request, callback);
    }
}
