/*
 * The name CommunityButtonController uses for ResponseCallback.
 */
package com.ralnevan.android.network;

public abstract class HttpResponseListener extends ResponseCallback {
}
