/*
 * Chrome helper for the menu overlay; adds nothing beyond WebChromeHelper.
 */
package jp.obdelor.webqroom;

public class MenuOverlayImpl extends WebChromeHelper {
    public MenuOverlayImpl(BaseGameActivity host, WebViewHost webViewHost) {
        super(host, webViewHost);
    }
}
