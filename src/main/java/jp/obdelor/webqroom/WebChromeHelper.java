/*
 * WebChromeClient that lets one optional listener take over JavaScript alerts; with no listener,
 * or when the listener returns false, WebChromeClient's default handling applies.
 */
package jp.obdelor.webqroom;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebChromeHelper extends WebChromeClient {
    protected BaseGameActivity activity;
    protected WebViewHost gameView;
    private ChromeEventListener alertListener;

    public WebChromeHelper(BaseGameActivity activity, WebViewHost gameView) {
        super();
        this.activity = activity;
        this.gameView = gameView;
    }

    public void setAlertListener(ChromeEventListener listener) {
        // Setting a listener replaces any earlier one, and null removes it.
        this.alertListener = listener;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true tells the WebView the alert is handled, so the listener must then confirm
        // or cancel the JsResult itself.
        if (alertListener != null && alertListener.handleJsAlert(view, url, message, result)) {
            return true;
        }
        return super.onJsAlert(view, url, message, result);
    }

    public interface ChromeEventListener {
        public boolean handleJsAlert(WebView view, String url, String message, JsResult result);
    }
}
