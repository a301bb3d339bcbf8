/*
 * The response callback HttpClient.execute takes: onSuccess(String) with the body, or
 * onFailure(Throwable).
 */
package com.ralnevan.android.network;

public abstract class ResponseCallback extends BaseResponseHandler {
}
