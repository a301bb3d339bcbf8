/*
 * The WebViewClient that loads SDK pages (login, logout, dashboard, ads) and reports to a Callback
 * how each load went. jp.widget.WebClient is the implementation; JPLoginController hands one to
 * logoutWithWebView, and the dashboard keeps its client under this type.
 */
package com.ralnevan.android;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class UrlHandler extends WebViewClient {

    /**
     * Told about the loads started by {@link UrlHandler#loadUrl(String, Callback)}.
     */
    public interface Callback {
        void onLoadError(String error, String url);

        /**
         * @return true when the callback has handled the URL itself.
         */
        boolean onUrlLoading(String url);

        void onSslError(WebView view, SslErrorHandler handler, SslError error);
    }

    /**
     * Loads the URL into the handler's web view.
     *
     * @param listener told about this load, or null
     */
    public abstract void loadUrl(String url, Callback listener);
}
