/*
 * The name CommunityButtonController uses for HttpClient.
 */
package com.ralnevan.android.network;

public class HttpConnector extends HttpClient {
}
