/*
 * Menu overlay whose only change is that the WebView client it creates is an FfjmWebClient bound
 * to the host activity and to this overlay.
 */
package jp.obdelor.ffjm;

import android.view.View;
import android.webkit.WebView;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.LoadingWebViewClient;
import jp.obdelor.webqroom.MenuOverlay;

public class GameWebView extends MenuOverlay {

    public GameWebView(BaseGameActivity host, View root, WebView webView, View indicatorLayout) {
        super(host, root, webView, indicatorLayout);
    }

    @Override
    protected LoadingWebViewClient createWebClient() {
        return new FfjmWebClient(host, this);
    }
}
