/*
 * WebViewHost for the dashboard view, supplying this package's page-loading client and Chrome
 * helper, both bound to the hosting activity and this controller.
 */
package jp.obdelor.webqroom;

import android.view.View;
import android.webkit.WebView;

public class DashboardController extends WebViewHost {
    public DashboardController(BaseGameActivity activity, View overlay, WebView webView, View progressView) {
        super(activity, overlay, webView, progressView);
    }

    @Override
    protected LoadingWebViewClient createWebClient() {
        return new LoadingWebViewClient(host, this);
    }

    @Override
    protected WebChromeHelper createChromeHelper() {
        return new WebChromeHelper(host, this);
    }
}
