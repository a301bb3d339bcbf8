/*
 * The handler BaseHttpClient reports a response to, on loopj's AsyncHttpResponseHandler: a success
 * body arrives at onSuccessBody, a failure (an HTTP error status or a broken connection) at
 * onFailure(Throwable, String) with the body if there was one, and onFinish follows either.
 */
package com.ralnevan.android.network;

import com.loopj.android.http.AsyncHttpResponseHandler;

public abstract class BaseResponseHandler extends AsyncHttpResponseHandler {

    @Override
    public void onSuccess(String responseBody) {
        onSuccessBody(responseBody);
    }

    /**
     * Called with the body of a successful response.
     */
    public void onSuccessBody(String responseBody) {
    }
}
