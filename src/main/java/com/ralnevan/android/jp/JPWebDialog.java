/*
 * Hosts a WebView inside a dialog and forwards its page events, errors and embedded commands to
 * the WebDialogController singleton. The constructor builds the WebView and its WebDialogClient
 * together, so both fields are set before any other method runs. loadUrl applies the options
 * (timeout, showing, fullscreen) before it hands the URL to the client. Page completion, load
 * errors, timeouts and dismissal all end in a call on WebDialogController.getInstance(), which
 * passes them on to its listeners. Purchase commands from pages go to the controller's order
 * handlers, while session, login and token commands are only logged.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoginOptions;
import com.ralnevan.android.Platform;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.widget.UploadWebView;
import com.ralnevan.android.jp.widget.WebClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Text;

import java.util.HashMap;

public final class JPWebDialog extends BaseDialog
{
    private WebView				dialogWebView;
    private WebDialogClient		webViewClient;

    /**
     * The context is cast to Activity and becomes the owner, so a context that is not an Activity
     * fails here with ClassCastException. The WebView is then created from that owner activity and
     * wired to a client that wraps the same WebView.
     */
    public JPWebDialog(final Context context) throws SDKException
    {
        super(context);
        this.setOwnerActivity((Activity) context);

        this.dialogWebView = new UploadWebView(this.getOwnerActivity());
        this.webViewClient = new WebDialogClient(this.dialogWebView);
        this.dialogWebView.setWebViewClient(this.webViewClient);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Tablets get the larger size set from the base class. Either array is passed unchanged to
        // layoutContent along with the WebView.
        final float[] sizes;
        if (DeviceUtils.isTablet())
            sizes = largeSizes;
        else
            sizes = smallSizes;

        this.layoutContent(this.dialogWebView, sizes);
        this.setCancelable(cancelable);

        // Every dismissal, whether by cancel, dismiss() or a picker command, is reported to the
        // controller, which calls onDismiss on each registered listener. If the controller cannot
        // be reached, the failure is only logged and the dismissal still completes.
        this.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public final void onDismiss(final DialogInterface dialog)
                {
                    Logger.verbose("OnDismissListener", "onDismiss");
                    try
                    {
                        WebDialogController.getInstance().handleOnDismiss();
                    }
                    catch (SDKException e)
                    {
                        Logger.error("JPWebDialog", "could not invoke WebDialogController.handleOnDismiss()", e);
                    }
                }
            });
    }

    /**
     * Options are applied before the load starts: the timeout listener is installed, the dialog is
     * shown if requested and fullscreen is set on the client. When options is null, none of these
     * are touched and the URL is loaded with whatever settings the client already holds.
     */
    public final void loadUrl(final String url, final LoginOptions options)
    {
        if (options != null)
        {
            // An enabled timeout passes 10000 to the client and a disabled one passes 0. Either
            // way startTimeout still installs the timeout listener below.
            if (options.timeoutEnabled)
                this.startTimeout(10000);
            else
                this.startTimeout(0);
            if (options.show)
                this.show();
            if (this.webViewClient != null)
            {
                final boolean fullScreen = options.fullscreen;
                this.webViewClient.setFullscreen(fullScreen);
            }
        }
        this.webViewClient.loadUrlPlain(url);
    }

    /**
     * Sets the client's load timeout and registers a listener that turns a timeout into an Error
     * with code 500. That Error goes through WebDialogClient.handleError, so a timeout reaches the
     * controller's listeners the same way a network error does.
     */
    private void startTimeout(final int timeout)
    {
        if (this.webViewClient != null)
        {
            this.webViewClient.setLoadTimeout(timeout);
            this.webViewClient.setConnectionErrorCallback(new WebClient.TimeoutListener()
                {
                    @Override
                    public final void onDismissed()
                    {
                        final String url;
                        // The URL is read only for the debug log; when the WebView is gone, an
                        // empty URL is logged.
                        if (dialogWebView != null)
                            url = dialogWebView.getUrl();
                        else
                            url = "";
                        Logger.error("JPWebDialog", "WebView is timeout!");
                        Logger.debug("JPWebDialog", " in " + url);
                        final Error error = new Error();
                        error.setCode(500);
                        error.setDescription("Error.  Request timeout.");
                        if (webViewClient != null)
                            WebDialogClient.handleError(error);
                    }
                });
        }
    }

    /**
     * Asks the client to cancel the current load; this method does not dismiss the dialog.
     */
    public final void stop()
    {
        if (this.webViewClient != null)
            this.webViewClient.cancelLoad();
    }

    /**
     * Key events claimed by Platform.suppressLongPressMenu are consumed here and never reach the
     * dialog's default key handling.
     */
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event)
    {
        if (Platform.suppressLongPressMenu(event))
            return true;
        else
            return super.dispatchKeyEvent(event);
    }

    /**
     * Inner class bound to the dialog's WebView, so its command handlers can call the outer
     * dialog's dismiss() and setProgressVisible().
     */
    public final class WebDialogClient extends WebClient
    {
        public WebDialogClient(final WebView webView) throws SDKException
        {
            super(webView);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url)
        {
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public final void onPageFinished(final WebView webView, final String url)
        {
            // The superclass runs first, then the controller is told the finished URL. The
            // nickname flow uses this point to show a pending network-error prompt.
            super.onPageFinished(webView, url);
            try
            {
                WebDialogController.getInstance().handleOnPageFinished(url);
            }
            catch (SDKException e)
            {
                Logger.error("JPWebDialog", "could not invoke WebDialogController.handleOnPageFinished()", e);
            }
        }

        @Override
        protected final void handleNgcoreCommand(final WebView webView, final String url, final Bundle cookies)
            throws SDKException
        {
            // Runs after the superclass has processed the command URL. The command name is the URL
            // path with one leading slash removed: for example, a path of "/users_picked" yields
            // "users_picked". Fragment parameters are parsed into a map. Listeners are notified
            // before the dialog is dismissed for the two picker commands.
            super.handleNgcoreCommand(webView, url, cookies);
            final Uri uri = Uri.parse(url);
            String command = uri.getPath();
            if (command.indexOf("/") == 0)
                command = command.substring(1, command.length());
            final HashMap<String, String> fragmentElements = parseFragmentParams(uri.getEncodedFragment());

            WebDialogController.getInstance().handleOnNgCommand(command, fragmentElements);
            if ((command.equals("users_picked")) || (command.equals("users_invited")))
                dismiss();
        }

        /**
         * The session, token, login and login-cancel callbacks are not handled by this dialog;
         * they only log the command. The logout and notification-count hooks do nothing at all.
         */
        @Override
        protected final void handleSessionCallback(final String command) throws SDKException
        {
            Logger.warn("JPWebDialog", "Cannot handle session response command:");
            Logger.debug("JPWebDialog", "command=" + command);
        }

        @Override
        protected final void handleOauthCallback(final String command) throws SDKException
        {
            Logger.warn("JPWebDialog", "Cannot handle token update command:");
            Logger.debug("JPWebDialog", "command=" + command);
        }

        @Override
        protected final void handleLoginSession(final String command) throws SDKException
        {
            Logger.warn("JPWebDialog", "Cannot handle SSO login command:");
            Logger.debug("JPWebDialog", "command=" + command);
        }

        @Override
        protected final void handleLoginCancel(final String command) throws SDKException
        {
            Logger.warn("JPWebDialog", "Cannot handle login cancel command:");
            Logger.debug("JPWebDialog", "command=" + command);
        }

        @Override
        protected final void handleLogout(final String command) throws SDKException
        {
            // do nothing
        }

        @Override
        protected final void updateNotificationCount(final int num, final int numGame) throws SDKException
        {
        }

        @Override
        protected final void handleIabPurchase(final String orderData) throws SDKException
        {
            // The three purchase handlers pass the raw order string unchanged to the controller,
            // which parses it into parameters.
            WebDialogController.getInstance().handleOrderCommand(orderData);
        }

        @Override
        protected final void handleTstorePurchase(final String orderData) throws SDKException
        {
            WebDialogController.getInstance().handleTStoreCommand(orderData);
        }

        @Override
        protected final void handleOllehPurchase(final String orderData) throws SDKException
        {
            WebDialogController.getInstance().handleOllehCommand(orderData);
        }

        @Override
        protected final void handleLoginSdkOutCallback(final String command) throws SDKException
        {
            Logger.warn("JPWebDialog", "Cannot handle login sdk out command:" + command);
        }

        @Override
        public final void onReceivedError(final WebView webView,
                                          final int errorCode,
                                          final String description,
                                          final String failingUrl)
        {
            // Replaces the failed page with a locally built HTML page that shows a Japanese
            // network-error title and message. It then reports the WebView's error code and
            // description to the controller's listeners.
            final String errorTitle = Text.translate("ネットワークエラー");
            final String errorMessage =
                Text.translate("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
            webView.loadData(HtmlBuilder.buildHtmlPage(errorTitle, errorMessage, false),
                             "text/html; charset=utf-8",
                             "UTF-8");

            final Error error = new Error();
            error.setCode(errorCode);
            error.setDescription(description);
            handleError(error);
        }

        @Override
        protected final void onLoadStarted()
        {
            // Load start and load finish toggle the base dialog's progress indicator.
            setProgressVisible(true);
        }

        @Override
        protected final void onLoadFinished()
        {
            setProgressVisible(false);
        }

        /**
         * Static, so the outer dialog's timeout listener can report through it as well. A failure
         * to reach the controller is logged, and the error is then dropped.
         */
        public static void handleError(final Error error)
        {
            try
            {
                WebDialogController.getInstance().handleOnError(error);
            }
            catch (SDKException e)
            {
                Logger.error("JPWebDialog", "could not invoke WebDialogController.handleOnError()", e);
            }
        }
    }
}
