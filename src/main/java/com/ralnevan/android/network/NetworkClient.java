/*
 * The client the analytics sender posts its batches with; it sends through BaseHttpClient.
 */
package com.ralnevan.android.network;

public class NetworkClient extends BaseHttpClient {

    public void sendRequest(HttpRequest request, ResponseHandler responseHandler) {
        prepareRequest(request, responseHandler);
    }
}
