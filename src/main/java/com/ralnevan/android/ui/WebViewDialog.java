/*
 * Shows a cancelable dialog holding one web view that loads plain URLs and shows progress while
 * pages load. It closes when the page sends the dismiss_window command or the back key runs out of
 * web history. The web view and its client are created in the constructor, so loadUrl works as
 * soon as the dialog exists; onCreate later places the view using the shared dialog size. The
 * client overrides the session, purchase, logout and notification hooks with empty bodies, so this
 * dialog only browses.
 */
package com.ralnevan.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.BaseDialog;
import com.ralnevan.android.jp.widget.UploadWebView;
import com.ralnevan.android.jp.widget.WebClient;
import com.ralnevan.android.lang.SDKException;

/**
 * For internal use in the SDK.
 * 
 * This class is responsible for creating and managing a webview dialog.
 * 
 * 
 */
public final class WebViewDialog extends BaseDialog
{
    /**
     * Shared by every instance and passed unchanged to layoutContent.
     */
    private static float[] dialogSize = new float[] {250, 250};
    private WebView dialogWebView;
    private WebDialogClient webClient;

    public WebViewDialog(Context context) throws SDKException
    {
        super(context);
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        setOwnerActivity((Activity) context);
        this.dialogWebView = new UploadWebView(this.getOwnerActivity());
        webClient = new WebDialogClient(dialogWebView);
        dialogWebView.setWebViewClient(webClient);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        layoutContent(dialogWebView, dialogSize);
        setCancelable(true);
    }

    public final void loadUrl(String urlPath)
    {
        webClient.loadUrlPlain(urlPath);
    }




    public final class WebDialogClient extends WebClient
    {
        public WebDialogClient(WebView view) throws SDKException {
            super(view);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        protected final void handleNgcoreCommand(WebView view, String url, Bundle bundle) throws SDKException {
            super.handleNgcoreCommand(view, url, bundle);
            // After the inherited handling, only dismiss_window closes the dialog. It does so
            // through cancel, so cancel handling runs as well as dismissal.
            if(url.startsWith("ngcore:///dismiss_window")) {
                WebViewDialog.this.cancel();
            }
        }

        /**
         * Overridden with an empty body and no call to super, so load errors trigger nothing here.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * These hooks are overridden with empty bodies, so login, logout, session, purchase,
         * cancel and notification-count events from the page are ignored in this dialog.
         */
        @Override
        protected void handleLoginSession(String url) throws SDKException {
        }

        @Override
        protected void handleLogout(String url) throws SDKException {
        }

        @Override
        protected void handleSessionCallback(String url) throws SDKException {
        }

        @Override
        protected void handleIabPurchase(String url) throws SDKException {
        }

        @Override
        protected void handleOauthCallback(String url) throws SDKException {
        }

        @Override
        protected void handleLoginSdkOutCallback(String url) throws SDKException {
        }

        @Override
        protected void handleTstorePurchase(String url) throws SDKException {
        }

        @Override
        protected void handleOllehPurchase(String url) throws SDKException {
        }

        @Override
        protected void handleLoginCancel(String url) throws SDKException {
        }

        @Override
        protected void updateNotificationCount(int num, int numGame) throws SDKException {
        }

        /**
         * The progress indicator follows each page load: it is shown when loading starts and
         * hidden when it finishes.
         */
        @Override
        protected void onLoadStarted() {
            WebViewDialog.this.setProgressVisible(true);
        }

        @Override
        protected void onLoadFinished() {
            WebViewDialog.this.setProgressVisible(false);
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Long presses that Platform chooses to suppress are consumed before any back handling.
        if (Platform.suppressLongPressMenu(event)) {
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
            event.getAction() == KeyEvent.ACTION_UP && dialogWebView != null) {
            // The back key acts only on release; the press itself goes to super. It steps back in
            // the web history when it can, and cancels the dialog only from the first page,
            // consuming the event either way.
            if (dialogWebView.canGoBack()) {
                dialogWebView.goBack();
                return true;
            } else {
                cancel();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
