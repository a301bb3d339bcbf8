/*
 * Drives a WebView that shows an ad promotion page and turns its page events, load errors and
 * command URLs into calls on an AdWebControllerCallback and its RalnevanAdListener. When a handled
 * page finishes loading with no promotion pending, a three-second timer is armed. The page is
 * expected to answer with a /promotion_did_finish_loading command, which cancels that timer and
 * reports either a received ad or NO_FILL. If the timer fires first, or the WebView reports an
 * error, the load is reported as a network failure. Every load, reset or cancel disarms the timer,
 * and the account, login and purchase hooks inherited from WebClient are refused with
 * INTERNAL_ERROR.
 */
package com.ralnevan.android.ad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAd.ErrorCode;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.jp.widget.WebClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AdWebController extends WebClient {
    /**
     * Host-side hooks: isPromotionPending and shouldHandleUrl decide whether a finished page arms
     * the timeout, and getListener may return null, so every listener call in this class is
     * guarded.
     */
    public interface AdWebControllerCallback {
        void onPageLoaded();
        void onLoadFailed(WebView view);
        void onPromotionResult(boolean showPromotion);
        boolean shouldHandleUrl(String url);
        void showFallback(WebView view);
        boolean isPromotionPending();
        void onDismissWindow();
        RalnevanAdListener getListener();
        RalnevanAd getAd();
    }

    protected AdWebControllerCallback callback;
    /**
     * Handler and Timer of the pending timeout; both are non-null only while a timeout is armed,
     * and they are set and cleared only inside the synchronized methods.
     */
    Handler handler = null;
    Timer timer = null;

    public AdWebController(WebView webView, AdWebControllerCallback callback) {
        super(webView);
        this.callback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        callback.onPageLoaded();
        // The timeout is armed only when no promotion is already pending and the host accepts this
        // URL; any other finished page needs no further answer.
        if (!callback.isPromotionPending()
                && callback.shouldHandleUrl(url)) {
            loadBlankPage(view);
        }
        Logger.verbose("AdWebViewClient", "onPageFinished(" + url + ")");
    }

    // Starts a timeout that stops the loading and reports a network error when it expires
    private synchronized void loadBlankPage(final WebView view) {
        int DELAY = 3000;
        Logger.debug("AdWebViewClient", "kick custom timeout:" + DELAY + "msec");
        // Any earlier timer is disarmed first, so at most one timer thread is alive and a second
        // finished page restarts the full 3000 ms wait instead of adding a second one.
        if (timer != null) {
            getBaseHost();
        }
        // The Handler binds to the calling thread's looper, so the timeout body runs back on that
        // thread rather than on the Timer thread; WebView methods such as stopLoading must be
        // called from the UI thread.
        handler = new Handler();
        final Handler h = handler;
        // A non-daemon timer that fires once after DELAY; the cancel in getBaseHost ends its
        // thread.
        timer = new Timer(false);
        final Timer t = timer;
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                h.post(new Runnable(){
                    @Override
                    public final void run() {
                        synchronized (AdWebController.this) {
                            if (timer != t) {
                                return;
                            }
                        }
                        Logger.warn("AdWebViewClient", "Webview loading timeout");
                        Logger.verbose("AdWebViewClient", " in " + view.getUrl());
                        // Order of the failure path: stop loading, report NETWORK_ERROR, let the
                        // host handle the failed view, then clear the timer fields so the next
                        // load starts fresh.
                        view.stopLoading();
                        RalnevanAdListener listener = callback.getListener();
                        if (listener != null) {
                            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.NETWORK_ERROR);
                        }
                        callback.onLoadFailed(view);
                        synchronized (AdWebController.this) {
                            if (timer == t) {
                                getBaseHost();
                            }
                        }
                    }
                });
            }
        }, DELAY);
    }

    @Override
    public final void loadUrl(String url, Callback callback) {
        super.loadUrl(url, callback);
        //今までの status に関連なくタイムは止める
        getBaseHost();
    }

    @Override
    public final void resetState() {
        super.resetState();
        //今までの status に関連なくタイムは止める
        getBaseHost();
    }

    @Override
    public final void cancelLoad() {
        super.cancelLoad();
        //今までの status に関連なくタイムは止める
        getBaseHost();
    }

    // Stops the custom timeout
    private synchronized void getBaseHost() {
        Logger.debug("AdWebViewClient", "stop custom timeout");
        if (timer != null) {
            timer.cancel(); // taskをキャンセル
            timer.purge();
            handler = null;
            timer = null;
        }
    }

    @Override
    protected final void handleNgcoreCommand(WebView view, String url, Bundle bundle) throws SDKException {
        Uri uri = Uri.parse(url);
        // Command URLs without a path are ignored and nothing is reported.
        if (uri == null || uri.getPath() == null) {
            return;
        }

        String path = uri.getPath();

        Logger.verbose("AdWebViewClient", "handleNgcoreCommand(" + url + "): " + path);

        // The host closes the ad first. If the fragment holds an sdk_out entry, onLeaveApplication
        // is reported and that value is opened with ACTION_VIEW through the proxy activity,
        // started from the current activity.
        if (path.equals("/dismiss_window")) {
            RalnevanAdListener listener = callback.getListener();
            callback.onDismissWindow();

            String fragment = uri.getEncodedFragment();
            if (fragment != null) {
                HashMap<String, String> params = parseFragmentParams(fragment);
                for (String key : params.keySet()) {
                    if ("sdk_out".equals(key)) {
                        Uri adUrl = Uri.parse(params.get(key));
                        if (adUrl == null) {
                            Logger.warn("AdWebViewClient", "Illegal url received as ad url:" + params.get(key));
                            // The return also ends the loop, so any keys after a bad sdk_out value
                            // are not looked at.
                            return;
                        }

                        if (listener != null) {
                            listener.onLeaveApplication(callback.getAd());
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, adUrl);
                        RalnevanProxyActivity.startActivityViaProxy(ActivityStorage.getInstance().getCurrentActivity(), intent);
                    }
                }
            }
        } else if (path.equals("/promotion_did_finish_loading")) {
            // The page has answered, so the timeout is disarmed before its result is read, and it
            // can no longer report a network error.
            getBaseHost();

            String fragment = uri.getEncodedFragment();
            HashMap<String, String> params = parseFragmentParams(fragment);
            for (String key : params.keySet()) {
                if ("should_open_dialog".equals(key)) {
                    // Only the exact value "1" counts as a fill; "0", "true" or an empty value all
                    // take the NO_FILL branch, which also hands the view to onLoadFailed.
                    boolean result = "1".equals(params.get(key));
                    RalnevanAdListener listener = callback.getListener();
                    if (result) {
                        callback.onPromotionResult(true);
                        if (listener != null) {
                            listener.onReceiveAd(callback.getAd());
                        }
                    } else {
                        callback.onPromotionResult(false);
                        if (listener != null) {
                            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.NO_FILL);
                        }
                        callback.onLoadFailed(view);
                    }
                }
            }
        } else if (path.equals("/open_dashboard")) {
            // Each url entry is opened in the dashboard activity under a new random response id,
            // and the receiver passed along compares incoming response_id extras against that id.
            HashMap<String, String> params = parseFragmentParams(uri.getEncodedFragment());

            for (String key : params.keySet()) {
                if ("url".equals(key)) {
                    final String url_ = params.get("url");
                    final RalnevanAdListener listener = callback.getListener();
                    final String responseId = UUID.randomUUID().toString();
                    // The dashboard answers with its response_id when it closes: the listener then
                    // learns that the screen it presented is gone, and the receiver is removed.
                    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public final void onReceive(Context context, Intent intent){
                            String response = intent.getStringExtra("response_id");
                            if (responseId.equals(response)) {
                                LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(this);
                                if (listener != null) {
                                    listener.onDismissScreen(callback.getAd());
                                }
                            }
                        }
                    };
                    Logger.verbose("AdWebViewClient", "Opening the url in the dashboard: " + url_);
                    RalnevanDashboardActivity.launch(responseId, url_, broadcastReceiver);
                }
            }
        } else {
            // Any other command path is handled by WebClient itself.
            super.handleNgcoreCommand(view, url, bundle);
        }
    }

    @Override
    protected void handleSessionCallback(String url)
            throws SDKException {
        // Session, OAuth, login, logout, purchase and notification hooks are not served inside an
        // ad view; each of these overrides only reports INTERNAL_ERROR to the listener.
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected final void handleOauthCallback(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected final void handleLoginSession(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected final void handleLoginCancel(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void handleLogout(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected final void handleOutCommand(String url) throws SDKException {
        // WebClient's own out-command handling runs first; the listener then learns that the user
        // is leaving the app.
        super.handleOutCommand(url);
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onLeaveApplication(callback.getAd());
        }
    }

    @Override
    protected void handleIabPurchase(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void handleTstorePurchase(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void handleOllehPurchase(String url) throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // An error disarms the timeout, so the timeout cannot report a second failure later. With
        // a promotion pending the host shows its fallback instead of a failure; otherwise
        // NETWORK_ERROR is reported and the host handles the failed view.
        getBaseHost();
        if (callback.isPromotionPending()) {
            callback.showFallback(view);
        } else {
            RalnevanAdListener listener = callback.getListener();
            if (listener != null) {
                listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.NETWORK_ERROR);
            }
            callback.onLoadFailed(view);
        }
    }

    @Override
    protected void updateNotificationCount(int group, int target)
            throws SDKException {
        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Load start and finish need no extra work in this subclass.
     */
    @Override
    protected void onLoadStarted() {
    }

    @Override
    protected void onLoadFinished() {
    }

    @Override
    protected final void handleLoginSdkOutCallback(final String url) throws SDKException {

        RalnevanAdListener listener = callback.getListener();
        if (listener != null) {
            listener.onFailedToReceiveAd(callback.getAd(), ErrorCode.INTERNAL_ERROR);
        }
    }
}
