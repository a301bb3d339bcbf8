/*
 * The response handler NetworkClient.sendRequest takes.
 */
package com.ralnevan.android.network;

public abstract class ResponseHandler extends BaseResponseHandler {
}
