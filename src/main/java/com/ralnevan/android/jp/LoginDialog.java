/*
 * Shows the web login flow in a dialog that owns two web views: the first is laid out and shown to
 * the user, and the second loads pages without the dialog appearing. loadUrl uses prepareWebView
 * to pick one view from the LoginOptions and to apply the timeout, spinner and menu settings, then
 * hands the URL to that view's LoginWebClient. The inner client implements WebClient's handler
 * methods by passing them to the RalnevanSdk singleton, reports load errors as login failures, and
 * opens links it does not recognize in an external browser through a proxy activity. The
 * orientation found in onCreate decides which layout JavaScript function runs after each page
 * load.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoadingDialog;
import com.ralnevan.android.LoginOptions;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.Platform;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.UploadWebView;
import com.ralnevan.android.jp.widget.WebClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Text;

public final class LoginDialog extends BaseDialog {

    /**
     * Set in onCreate and read by both clients after every page finishes.
     */
    private boolean isPortrait;
    /**
     * Copied from the latest LoginOptions in prepareWebView; while it is false, onLoadStarted
     * shows no spinner.
     */
    private boolean showLoading;
    private LoadingDialog loadingDialog;
    /**
     * Index 0 is the visible view; index 1 is used when options.show is false or options is null.
     */
    WebViewHolder[] webViews;

    /**
     * The context must be an Activity, because it is cast to one to become the owner; any other
     * Context throws ClassCastException.
     */
    public LoginDialog(Context context) throws SDKException {
        super(context);
        // Set the owner Activity to be the specified context.
        setOwnerActivity((Activity)context);
        // create WebViews
        int WEBVIEW_NUMBER = 2;
        // Each holder has its own UploadWebView and a LoginWebClient bound to that same view, so
        // the two views never share a client or its load state.
        webViews = new WebViewHolder[WEBVIEW_NUMBER];
        for (int i=0; i<WEBVIEW_NUMBER; i++) {
            WebViewHolder holder = new WebViewHolder();
            holder.webView = new UploadWebView(getOwnerActivity());
            holder.client = new LoginWebClient(holder.webView);
            holder.webView.setWebViewClient(holder.client);
            webViews[i] = holder;
        }
        // The inherited webView field points only at the first view; the second can be reached
        // only through webViews or getWebView(1).
        webView = webViews[0].webView;
        webView.setId(2140733441);

        // set loading dialog
        loadingDialog = new LoadingDialog(context);
        loadingDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(Text.translate("読み込み中\nしばらくお待ちください"));
        // Because the spinner cannot be cancelled, it stays up until onLoadFinished dismisses it.
        loadingDialog.setCancelable(false);

        showLoading = false;

        // Clearing the first view's history on dismiss stops the back key from returning to pages
        // of an earlier session the next time the dialog is shown.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                clearHistory();
            }
        });
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set fields to layout content
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // Equal width and height count as landscape; a 720x1280 display gives portrait.
        if (display.getWidth() < display.getHeight()) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        WebView firstWebView = webViews[0].webView;
        // Korea uses -1 for both sizes; elsewhere largeSizes or smallSizes is chosen by screen
        // size. Only the first view is placed in the dialog's layout.
        float[] sizes = Platform.isKorea() ? new float[] {
            -1.0F, -1.0F
        } : DeviceUtils.isLargeScreen() ? largeSizes : smallSizes;
            layoutContent(firstWebView, sizes);
            setCancelable(cancelable);

            // use a software layer on API level 16
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                firstWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Cancelling first calls cancelLogin and then onLoginCancel on the SDK; if the
            // singleton is unavailable, the error is only logged.
            setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        RalnevanSdk.getInstance().cancelLogin();
                        RalnevanSdk.getInstance().onLoginCancel();
                    } catch (SDKException e) {
                        Logger.error("JPLoginDialog",
                                "LoginController is not initialized.",
                                e);
                    }
                }
            });
    }

    /**
     * Cancels pending loads on both views before choosing one, so only the newest request goes on
     * loading. Returns null when webViews is null. With null options it picks the second view and
     * skips the timeout, show, spinner and menu settings.
     */
    protected final WebClient prepareWebView(LoginOptions options) {
        LoginWebClient client = null;
        if (webViews != null) {
            for (WebViewHolder holder : webViews) {
                if (holder != null && holder.client != null) {
                    holder.client.cancelLoad();
                }
            }

            // use the first WebView if the dialog is to be shown, the second one otherwise.
            WebViewHolder holder = null;
            if (options != null && options.show) {
                holder = webViews[0];
            } else {
                holder = webViews[1];
            }

            if (holder != null && options != null) {
                // apply timeout value
                if (options.timeoutEnabled) {
                    // A timeout-enabled request gets 10000 ms (10 seconds); any other request gets
                    // 0, for which setTimeout registers no timeout callback.
                    setTimeout(holder, 10000);
                } else {
                    setTimeout(holder, 0);
                }

                // show dialog if necessary
                if (options.show && !this.isShowing() && holder != null) {
                    show(); // window size and so on will be set in onCreate()
                    setCancelable(this.cancelable);
                }

                // Both clients read this one field, so the latest options decide the spinner for
                // whichever view starts loading next.
                showLoading = options.showLoading;

                boolean hideMenu = options.hideMenu;

                if (holder != null && holder.client != null) {
                    holder.client.setHideMenu(hideMenu);
                }
            }// holder does not get changed here

            if (null == holder) {
                Logger.warn("JPLoginDialog", "WebView for login is not initialized");
            } else {
                client = holder.client;
            }
        }
        return client;
    }

    // use sparse array instead?
    final class WebViewHolder {
        public WebView webView;
        public LoginWebClient client;
    };

    /**
     * The timeout value always reaches the client, but the callback that reports a timeout is
     * registered only for a positive value.
     */
    private void setTimeout(final WebViewHolder holder, int ms) {
        if (holder == null || holder.client == null) {
            return;
        }
        holder.client.setLoadTimeout(ms);
        if (ms > 0) {
            holder.client.setConnectionErrorCallback(new WebClient.TimeoutListener() {
                @Override
                public final void onDismissed() {
                    // The URL is only logged; the reported error is always code 500 with a fixed
                    // description, passed to onLoginFailed through reportError.
                    String url = (holder.webView != null) ? holder.webView.getUrl() : "";
                    Logger.error("JPLoginDialog", "WebView is timeout!");
                    Logger.debug("JPLoginDialog", " in " + url);
                    Error error = new Error();
                    error.setCode(500);
                    error.setDescription("Error.  Request timeout.");
                    if (null != holder.client) {
                        holder.client.reportError(error);
                    }
                }
            });
        }
    }

    /**
     * Nothing is loaded when prepareWebView returns null.
     */
    public final void loadUrl(String url, LoginOptions options) {
        WebClient client = prepareWebView(options);
        if (client != null) {
            client.loadUrl(url, null);
        }
    }

    /**
     * Stops both views, not just the visible one.
     */
    public final void stopLoading() {
        if (webViews != null) {
            for (WebViewHolder holder : webViews) {
                if (holder != null && holder.client != null) {
                    holder.client.cancelLoad();
                }
            }
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Search key events and events that Platform.suppressLongPressMenu flags are consumed here
        // and never reach the dialog.
        if (event.getKeyCode() != KeyEvent.KEYCODE_SEARCH && !Platform.suppressLongPressMenu(event)) {
            switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                // While the dialog is showing, back first steps through the first view's history.
                // With no history left and the dialog not cancelable, the key is consumed so the
                // dialog stays open.
                case KeyEvent.KEYCODE_BACK:
                    if (isShowing() && getWebView(0) != null &&
                    getWebView(0).canGoBack()) {
                        getWebView(0).goBack();
                        return true;
                    }
                    if (!cancelable) {
                        return true;
                    }
                }
            // ACTION_DOWN falls through to here, so a back press not consumed above goes to the
            // base Dialog, which cancels a cancelable dialog, and so do all other keys.
            default:
                return super.dispatchKeyEvent(event);
            }
        } else {
            return true;
        }
    }

    /**
     * With the array length of 2, an index outside 0..1 throws ArrayIndexOutOfBoundsException
     * instead of returning null.
     */
    public final WebView getWebView(int webViewIndex) {
        return (webViews != null && webViews[webViewIndex] != null) ? webViews[webViewIndex].webView :
            null;
    }

    public final void clearHistory() {
        if (getWebView(0) != null) getWebView(0).clearHistory();
    }

    /**
     * The client is an inner class, so it reads the dialog's isPortrait, showLoading and
     * loadingDialog directly.
     */
    public final class LoginWebClient extends WebClient {

        public LoginWebClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The page is probed with typeof, so a page without the layout function is left as it
            // is.
            if (isPortrait) {
                view.loadUrl("javascript:if (typeof layout_portrait == 'function') " +
                        "{layout_portrait();}");
            } else {
                view.loadUrl("javascript:if (typeof layout_landscape == 'function') " +
                        "{layout_landscape();}");
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading (WebView view, String url) {
            // The rules below apply only when the base WebClient does not handle the URL itself;
            // otherwise true is returned.
            if (!super.shouldOverrideUrlLoading(view, url)) {
                boolean goToBrowser = true;
                Uri uri = Uri.parse(url);
                String path = (uri.getPath() != null) ? uri.getPath() : "";
                // In Korea only the /_from_sdk path opens the browser; elsewhere the listed login
                // paths stay in the view and all other paths open the browser. For example,
                // outside Korea /_lg returns false and loads in place, while /help opens the
                // browser and returns true.
                if (Platform.isKorea()) {
                    if (!path.equals("/_from_sdk")) {
                        goToBrowser = false;
                    }
                }
                else if (path.equals("/_lg") ||
                        path.equals("/_logout") ||
                        path.equals("/_sdk_auth") ||
                        path.equals("/_sdk_chk2") ||
                        path.equals("/_sdk_chk_initialize") ||
                        path.equals("/_sdk_chk_and_auth") ||
                        path.equals("/_sdk_remember_me") ||
                        path.equals("/_sdk_remember_me_grant")) {
                    goToBrowser = false;
                }

                if (goToBrowser) {
                    Logger.debug("JPLoginDialog", "show url in default browser:" + url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    // The view intent is started through the proxy activity, using the web view's
                    // context.
                    RalnevanProxyActivity.startActivityViaProxy(view.getContext(), i);
                }
                return goToBrowser;
            }
            return true;
        }

        @Override
        protected final void handleLoginSession(String url) throws SDKException {
            RalnevanSdk.getInstance().handleLoginCallback(url);
        }

        @Override
        protected final void handleOauthCallback(String url) throws SDKException {
            RalnevanSdk.getInstance().handleTokenUpdateResponse(url);
        }

        @Override
        protected final void onLoadStarted() {
            if (showLoading) {
                loadingDialog.show();
            }
        }

        @Override
        protected final void handleSessionCallback(String url) throws SDKException {
            RalnevanSdk.getInstance().handleCallbackUrl(url);
        }

        @Override
        protected final void handleLoginCancel(String url) throws SDKException {
            RalnevanSdk.getInstance().cancelLogin();
        }

        @Override
        protected final void onLoadFinished() {
            // Called after every load, so the spinner closes even when it was not shown.
            loadingDialog.dismiss();
        }

        @Override
        protected final void handleLogout(String url) throws SDKException {
            // Both logout callbacks are empty, so nothing reports the logout result from here.
            RalnevanSdk.getInstance().logout(new Ralnevan.OnLogoutComplete() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onCancel() {
                }
            });
        }

        @Override
        protected final void handleIabPurchase(String value) throws SDKException {
            // This dialog does not run purchase commands; the command text is logged only at debug
            // level.
            Logger.warn("JPLoginDialog", "Cannot handle in-app billing command:");
            Logger.debug("JPLoginDialog", "command=" + value);
        }

        @Override
        protected final void handleTstorePurchase(String value) throws SDKException {
            Logger.warn("JPLoginDialog",
                    "Cannot handle T Store purchase command:");
            Logger.debug("JPLoginDialog", "command=" + value);
        }

        @Override
        protected final void handleOllehPurchase(String value) throws SDKException {
            Logger.warn("JPLoginDialog",
                    "Cannot handle Olleh purchase command:");
            Logger.debug("JPLoginDialog", "command=" + value);
        }

        @Override
        protected final void handleOutCommand(String url) throws SDKException {
            RalnevanSdk.getInstance().handleNgcoreCommand(url);
        }

        @Override
        protected final void handleLoginSdkOutCallback(String url) throws SDKException {
            RalnevanSdk.getInstance().handleLoginSdkOutCallback(url);
        }

        @Override
        protected final void updateNotificationCount(int num, int numGame) throws SDKException {
            // The two counts are ignored; the badge is refreshed by the community button
            // controller itself.
            CommunityButtonController.getInstance().refreshBadge();
        }

        // Without an overlay, the error is reported to the login controller.
        @Override
        public final void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
            // When overlayLayout is set, the base WebClient handles the error and onLoginFailed is
            // not called from here.
            if(overlayLayout != null)
            {
                super.onReceivedError(view,errorCode,description,failingUrl);
            }
            else
            {
                Error error = new Error();
                error.setCode(errorCode);
                error.setDescription(description);
                reportError(error);
            }
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
            // The base handling runs first; every SSL error is then reported with code 400 and the
            // error's string form.
            super.onReceivedSslError(view,handler, error);
            Error my_error = new Error();
            my_error.setCode(400);
            my_error.setDescription(error.toString());
            reportError(my_error);
        }

        /**
         * Used by the timeout callback and both error overrides; when the SDK singleton is
         * unavailable, the failure is only logged.
         */
        public void reportError(Error error) {
            try {
                RalnevanSdk.getInstance().onLoginFailed(error);
            } catch (SDKException e) {
                Logger.error("JPLoginDialog",
                        "LoginController is not initialized.",
                        e);
            }
        }
    }
}
