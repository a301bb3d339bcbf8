/*
 * Sends HttpRequests on loopj's AsyncHttpClient: prepareRequest turns the request into an Apache
 * request under the base URL (path appended, query parameters URL-encoded), adds its headers and
 * the session headers, and queues it; the response handler hears the outcome on the thread that
 * created it. Subclasses sign the request in prepareRequest and add their own session headers.
 */
package com.ralnevan.android.network;

import com.loopj.android.http.AsyncHttpClient;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class BaseHttpClient extends AsyncHttpClient {

    private String baseUrl = "";

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl == null ? "" : baseUrl;
    }

    @Override
    public DefaultHttpClient getHttpClient() {
        return (DefaultHttpClient) super.getHttpClient();
    }

    /**
     * Adds the headers every request of this client carries. The base client adds none.
     */
    void addSessionHeaders(HttpUriRequest request) {
    }

    /**
     * Builds the request and sends it; the handler is told the outcome.
     */
    public void prepareRequest(HttpRequest request, BaseResponseHandler responseHandler) {
        HttpUriRequest uriRequest = buildUriRequest(request);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            uriRequest.setHeader(header.getKey(), header.getValue());
        }
        addSessionHeaders(uriRequest);
        Logger.verbose("RalnevanHttpClient", request.getMethod() + " " + uriRequest.getURI());
        // A body without a Content-Type header is sent with its own content type.
        sendRequest(getHttpClient(), getHttpContext(), uriRequest, null, responseHandler, null);
    }

    private HttpUriRequest buildUriRequest(HttpRequest request) {
        StringBuilder url = new StringBuilder(baseUrl).append(request.getPath());
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        for (Pair<String, String> param : request.getQueryParams()) {
            url.append(separator).append(encode(param.first)).append('=').append(encode(param.second));
            separator = '&';
        }
        String method = request.getMethod() == null ? "GET" : request.getMethod().toUpperCase(java.util.Locale.US);
        if (method.equals("POST") || method.equals("PUT")) {
            HttpEntityEnclosingRequestBase withBody = method.equals("POST")
                    ? new HttpPost(url.toString()) : new HttpPut(url.toString());
            if (request.getBody() != null) {
                withBody.setEntity(request.getBody());
            }
            return withBody;
        }
        if (method.equals("DELETE")) {
            return new HttpDelete(url.toString());
        }
        return new HttpGet(url.toString());
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
