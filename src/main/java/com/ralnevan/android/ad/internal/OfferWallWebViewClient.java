/*
 * Runs the offer-wall WebView. It turns page lifecycle events into loading, back-button and
 * dismiss signals for a host OfferWallListener, and it implements the superclass's handler hooks
 * for special URLs. Session, logout, mailto and purchase URLs are parsed into a Bundle of query
 * values. Purchase handlers go through the Google in-app billing, T Store or Olleh controller, and
 * on success they refresh SDK state and load a result page under the dashboard URL. When
 * Platform.isKorea(), error recovery uses clearHistoryPending: onReceivedError sets it and the
 * next onPageFinished consumes it.
 */
package com.ralnevan.android.ad.internal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.NotificationBadge;
import com.ralnevan.android.korean.KROllehController;
import com.ralnevan.android.korean.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlUtils;

public final class OfferWallWebViewClient extends AdWebController {

    /**
     * Keeps the listener in this class's own field, typed as OfferWallListener, so its extra host
     * callbacks can be reached. The field stays null until super returns.
     */
    public OfferWallWebViewClient(final WebView webView, final OfferWallListener offerWallListener) {
        super(webView, offerWallListener);
        listener = offerWallListener;
    }

    @Override
    public final void onPageStarted(final WebView webView, final String s, final Bitmap bitmap) {
        super.onPageStarted(webView, s, bitmap);
        Logger.debug("AdOfferWallWebViewClient", (new StringBuilder("onPageStarted=")).append(s).toString());
        showLoading();

    }

    @Override
    public final void onPageFinished(final WebView webView, final String s) {
        super.onPageFinished(webView, s);
        // CookieSyncManager writes cookies the page set from memory to persistent storage.
        CookieSyncManager.getInstance().sync();
        if (clearHistoryPending) {
            webView.clearHistory();
            clearHistoryPending = false;
        }
        hideLoading();
        // Read after any history clear, so after error recovery with nothing to go back to, the
        // back button is disabled.
        listener.setBackButtonEnabled(webView.canGoBack());
    }

    @Override
    public final void onReceivedError(final WebView webView, final int i, final String s, final String s1) {
        Logger.error("AdOfferWallWebViewClient",
                (new StringBuilder("onReceivedError")).append(i).append(":").append(s).toString());
        Logger.debug("AdOfferWallWebViewClient", (new StringBuilder(" in ")).append(s1).toString());
        super.onReceivedError(webView, i, s, s1);
        webView.stopLoading();

        // go back to the previous page; without one, clear the history
        // once the next page has finished loading
        if (Platform.isKorea()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                clearHistoryPending = true;
            }
        }
        // Called on every path, so the loading indicator does not stay up after an error.
        hideLoading();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final String s) {
        Logger.debug("AdOfferWallWebViewClient", (new StringBuilder("shouldOverrideUrlLoading")).append(s).toString());
        // The superclass decides first; only a URL it declined is checked here.
        boolean bOverride = super.shouldOverrideUrlLoading(webView, s);
        if (!bOverride) {
            final Uri uri = Uri.parse(s);
            String s1 = uri.getPath();
            if ((Platform.isKorea()) && ("/_from_sdk".equals(s1))) {
                Logger.debug("AdOfferWallWebViewClient", (new StringBuilder("show url in default browser:")).append(s)
                        .toString());
                final Intent intent = new Intent("android.intent.action.VIEW", uri);
                RalnevanProxyActivity.startActivityViaProxy(webView.getContext(), intent);
                bOverride = true;
            }
        }
        return bOverride;
    }

    @Override
    protected final void handleSessionCallback(final String s) throws SDKException {
        // Only the key's presence counts: any please_login value requests login and then closes
        // the window.
        final Bundle bundle = UrlUtils.parseUrlToBundle(s);
        if (bundle.containsKey("please_login")) {
            Logger.debug("AdOfferWallWebViewClient", "please_login received");
            RalnevanSdk.getInstance().notifyLoginRequired();
            notifyAborted();
        }
    }

    @Override
    protected final void handleLogout(final String s) throws SDKException {

        // Both outcomes are ignored; logoutWithWebView also receives this client.
        Ralnevan.OnLogoutComplete receiver = new Ralnevan.OnLogoutComplete() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onCancel() {
            }
        };

        RalnevanSdk.getInstance().logoutWithWebView(receiver, this);
    }

    @Override
    protected final void handleIabPurchase(final String s) throws SDKException {
        final Bundle bundle = UrlUtils.parseUrlToBundle(s);
        Logger.debug("AdOfferWallWebViewClient", (new StringBuilder("urlBundle=")).append(bundle).toString());
        // Without order_id the URL is ignored. With it, the purchase starts only when billing is
        // reported available; otherwise nothing happens and no page loads.
        if (bundle.containsKey("order_id")) {
            final String orderId = bundle.getString("order_id");
            final String productId = bundle.getString("product_id");
            bundle.getString("type");
            final String unitPrice = bundle.getString("unit_price");

            if (RalnevanDashboardActivity.isInAppBillingAvailable()) {
                GoogleInAppBillingV3Controller.getInstance().purchase(orderId, productId, unitPrice,
                        new GoogleInAppBillingV3Controller.PurchaseCallback() {
                            public final void onSuccess() {
                                showResultPage(GoogleInAppBillingV3Controller.getSuccessPath());
                            }

                            public final void onError(int status, String purchaseData) {
                                showResultPage(GoogleInAppBillingV3Controller.getErrorPath());
                            }

                            public final void onFailure(int status) {
                                showResultPage(GoogleInAppBillingV3Controller.getFailurePath());
                            }

                            // refreshState runs before the load. If it or the dashboard lookup
                            // throws SDKException, a warning is logged and the WebView stays on
                            // its current page.
                            private void showResultPage(final String url) {
                                try {
                                    final RalnevanSdk sdk = RalnevanSdk.getInstance();
                                    sdk.refreshState();
                                    final String dashboardUrl = ServerConfig.getInstance().getDashboardUrl();

                                    final String resolvedUrl = dashboardUrl + url;
                                    OfferWallWebViewClient.this.loadUrlPlain(resolvedUrl);
                                } catch (SDKException e) {
                                    Logger.warn("AdOfferWallWebViewClient", "cannot show coin purchase complete page.", e);

                                }
                            }
                        });
            }
        }
    }

    @Override
    protected final void handleTstorePurchase(final String url) throws SDKException {
        final Bundle bundle = UrlUtils.parseUrlToBundle(url);
        Logger.debug("AdOfferWallWebViewClient", (new StringBuilder("urlBundle=")).append(bundle).toString());
        // Only a URL carrying t_id starts a purchase; the other values are null when absent, as
        // Bundle.getString returns.
        if (bundle.containsKey("t_id")) {

            final String appId = bundle.getString("app_id");
            final String productId = bundle.getString("product_id");
            final String tId = bundle.getString("t_id");
            final String price = bundle.getString("price");
            final String bpIp = bundle.getString("bp_ip");
            final String stringBpPort = bundle.getString("bp_port");
            // Integer.parseInt throws NumberFormatException for a missing or non-numeric bp_port,
            // before the purchase starts.
            final int bpPort = Integer.parseInt(stringBpPort);

            KRTStoreController controller = KRTStoreController.getInstance();
            controller.purchaseItem(appId, productId, tId, price, bpIp, bpPort,
                    new KRTStoreController.OnPurchaseComplete() {
                        public void onSuccess(int status) {
                            // show the coin purchase done page
                            try {
                                RalnevanSdk sdk = RalnevanSdk.getInstance();
                                sdk.refreshState();
                                final String dashboardUrl = ServerConfig.getInstance().getDashboardUrl();
                                // With status 0 this loads the dashboard URL followed by
                                // /_coin_done?type=1&status=0.
                                String coinDoneUrl = dashboardUrl + "/_coin_done";
                                coinDoneUrl += "?type=1&status=" + String.valueOf(status);
                                OfferWallWebViewClient.this.loadUrlPlain(coinDoneUrl);
                            } catch (SDKException e) {
                                // On SDKException the stack trace is printed and the current page
                                // stays.
                                e.printStackTrace();
                            }
                        }

                        public void onError(com.ralnevan.android.Error err) {
                            Logger.warn("AdOfferWallWebViewClient", "Cannot complete T Store purchase:" + err);
                            // Closes the offer wall through the host's onDismissWindow.
                            notifyAborted();
                        }
                    });

        }
    }

    @Override
    public final void handleOllehPurchase(final String url) {
        final Bundle bundle = UrlUtils.parseUrlToBundle(url);
        Logger.debug("AdOfferWallWebViewClient", (new StringBuilder("urlBundle=")).append(bundle).toString());
        // di_id is the only key that gates the purchase; user_id, app_id and olleh_app_id may be
        // null.
        if (bundle.containsKey("di_id")) {

            final String userId = bundle.getString("user_id");
            final String appId = bundle.getString("app_id");
            final String ollehAppId = bundle.getString("olleh_app_id");
            final String diId = bundle.getString("di_id");

            KROllehController controller = KROllehController.getInstance();
            controller.purchaseItem(userId, appId, ollehAppId, diId, new KROllehController.OnPurchaseComplete() {

                @Override
                public void onSuccess(int status) {
                    try {
                        RalnevanSdk.getInstance().refreshState();
                        final String dashboardUrl = ServerConfig.getInstance().getDashboardUrl();
                        String coinDoneUrl = dashboardUrl + "/_coin_done";
                        coinDoneUrl += "?type=1&status=" + String.valueOf(status);
                        // Same result page as the T Store path, so both stores report through
                        // /_coin_done with type=1.
                        OfferWallWebViewClient.this.loadUrlPlain(coinDoneUrl);
                    } catch (SDKException e) {
                        Logger.warn("AdOfferWallWebViewClient", "cannot show coin purchase complete page.", e);

                    }
                }

                @Override
                public void onError(com.ralnevan.android.Error err) {
                    Logger.warn("AdOfferWallWebViewClient", "Cannot complete Olleh purchase:" + err);
                    notifyAborted();
                }

            });
        }
    }

    @Override
    protected final void handleMailtoLink(final String url) {
        Intent intent = new Intent();
        // ACTION_SENDTO with the link's URI asks a messaging app to compose to it. The intent is
        // started from the host activity through the proxy.
        intent.setAction(android.content.Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        RalnevanProxyActivity.startActivityViaProxy(listener.getHostActivity(), intent);
    }

    @Override
    protected final void updateNotificationCount(int pendingPurchaseCount, int friendRequestCount) throws SDKException {
        // The progress widget shows the pending purchase count. The badge is only on or off: 3
        // friend requests show it, 0 hides it. INVISIBLE keeps the badge's layout space.
        if (getProgressWidget() != null) {
            getProgressWidget().setCount(pendingPurchaseCount);
        }
        if (getBadgeView() != null) {
            if (friendRequestCount > 0) {
                getBadgeView().setVisibility(View.VISIBLE);
            } else {
                getBadgeView().setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected final void onLoadStarted() {
        // Maps the superclass's load hooks to the same host indicator the page callbacks use.
        showLoading();
    }

    @Override
    protected final void onLoadFinished() {
        hideLoading();
    }

    /**
     * These helpers skip the call when no listener is set.
     */
    private void notifyAborted() {
        if (listener != null) {
            listener.onDismissWindow();
        }
    }

    private void showLoading() {
        if (listener != null) {
            listener.onPageLoadStarted();
        }
    }

    private void hideLoading() {
        if (listener != null) {
            listener.onPageLoadFinished();
        }
    }

    /**
     * Returns null without a listener; updateNotificationCount checks for that before using either
     * view.
     */
    private NotificationBadge getProgressWidget() {
        return (listener != null) ? listener.getProgressView() : null;
    }

    private ImageView getBadgeView() {
        return (listener != null) ? listener.getBadgeImage() : null;
    }

    /**
     * Host callbacks on top of AdWebControllerCallback: loading and back-button state, plus the
     * views this client updates and the activity it starts intents from.
     */
    public interface OfferWallListener extends AdWebControllerCallback {
        void setBackButtonEnabled(boolean backButtonEnabled);

        void onPageLoadStarted();

        void onPageLoadFinished();

        NotificationBadge getProgressView();

        ImageView getBadgeImage();

        Activity getHostActivity();
    }

    protected OfferWallListener listener;

    /**
     * Set when an error occurs with Platform.isKorea() and there is no page to go back to; the
     * next onPageFinished clears history once and resets it.
     */
    private boolean clearHistoryPending = false;
}
