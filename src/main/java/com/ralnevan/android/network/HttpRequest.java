/*
 * One request for BaseHttpClient to send: the method, the path under the client's base URL, the
 * query parameters (values not yet URL-encoded), the headers and the body. The signers add their
 * OAuth parameters and headers to it before it is sent.
 */
package com.ralnevan.android.network;

import com.ralnevan.android.utils.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public final class HttpRequest {

    private String method = "GET";
    private String path = "";
    private HttpEntity body = null;
    private final ArrayList<Pair<String, String>> queryParams = new ArrayList<Pair<String, String>>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public HttpRequest() {
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public HttpEntity getBody() {
        return body;
    }

    public void setBody(HttpEntity body) {
        this.body = body;
    }

    /**
     * @return the query parameters in the order they were added (the list itself, not a copy)
     */
    public ArrayList<Pair<String, String>> getQueryParams() {
        return queryParams;
    }

    public void addQueryParam(String name, String value) {
        queryParams.add(new Pair<String, String>(name, value));
    }

    /**
     * Sets a header, replacing an earlier value of the same name.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    Map<String, String> getHeaders() {
        return headers;
    }
}
