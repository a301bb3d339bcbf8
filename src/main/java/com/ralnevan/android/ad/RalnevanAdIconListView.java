/*
 * Embeds a web-rendered icon-list ad in a layout and keeps its web view in step with the lifecycle
 * of the activity that shows it. Construction creates the web view and an AdWebController, which
 * acts as its WebViewClient and reports page and promotion results back through a callback. That
 * callback writes the shared loading and ready flags. loadAd needs an initialized SDK and a valid
 * frame id, then points the controller at an icon-list URL built from the server base URL. While
 * attached to a window, the view listens for lifecycle events of its parent activity, which it
 * holds weakly and re-checks on each draw, and pauses, resumes or reloads the web view in
 * response.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.DialogManager;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.ad.internal.AdWebController;
import com.ralnevan.android.jp.widget.UploadWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Text;

import java.lang.ref.WeakReference;

public class RalnevanAdIconListView extends RelativeLayout implements RalnevanAd {
    
    /**
     * Sent to the server as its ordinal. Three of the four constructors set INVALID, which makes
     * loadAd throw until setFrameId is called.
     */
    private RalnevanAd.FrameId frameId;
    /**
     * Held weakly so the view does not keep a finished activity alive. Lifecycle events are
     * matched against it by identity.
     */
    private WeakReference<Activity> parentActivityRef;
    private ActivityStorage.ActivityLifecycleCallback activityCallback;

    WebView webView;
    private RalnevanAdListener adListener;
    /**
     * Set by loadAd and cleared when the wrapped listener forwards a receive or failure result. As
     * a result, each load passes at most one of those results to the caller's listener.
     */
    private boolean loadRequested;

    /**
     * Icon height in dp, used by getHeightPixels.
     */
    private static int iconSizeDp = 48;

    /**
     * True from a successful loadAd request until the controller reports the page loaded or
     * stopLoading runs. Navigation on activity resume also sets it.
     */
    boolean loading;
    /**
     * Last promotion result reported by the controller. A successful loadAd clears it until a new
     * result arrives.
     */
    private boolean ready;
    private AdWebController controller;

    /**
     * Every constructor builds the web view first, which also creates the controller. It then sets
     * the frame id and captures the activity from the context.
     */
    public RalnevanAdIconListView(Context context) {
        super(context);
        initWebView(context);
        setFrameId(FrameId.INVALID);
        captureParentActivity(context);
    }
    
    public RalnevanAdIconListView(Context context, RalnevanAd.FrameId frameId){
        super(context);
        initWebView(context);
        setFrameId(frameId);
        captureParentActivity(context);
    }

    public RalnevanAdIconListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
        setFrameId(FrameId.INVALID);
        captureParentActivity(context);
    }

    public RalnevanAdIconListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView(context);
        setFrameId(FrameId.INVALID);
        captureParentActivity(context);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void loadAd() {
        // Set before the checks so that an uninitialized SDK is still reported through the wrapped
        // listener, which forwards only while this flag is on.
        loadRequested = true;
        try {
            RalnevanSdk.getInstance().checkInitialized();
            AdWebController remote = controller;
            // This exception is not caught below and reaches the caller, unlike the
            // uninitialized-SDK case, which goes to the listener.
            if (frameId == FrameId.INVALID) {
                throw new IllegalArgumentException("FrameId is not valid value.  Please call RalnevanAdIconListView.setFrameId() or RalnevanAdRequest.setFrameId() before RalnevanAdIconListView.loadAd().");
            }
            
            // b.path replaces any path on the base URL. For a frame id with ordinal 2, the result
            // is the base scheme and host with /_xpromo_show_iconlist?frame_id=2.
            Uri parsedPath = Uri.parse(ServerConfig.getInstance().getBaseUrl());
            Uri.Builder b = parsedPath.buildUpon();
            b.path("/_xpromo_show_iconlist");
            b.appendQueryParameter("frame_id", String.valueOf(frameId.ordinal()));
            remote.loadUrlPlain(b.build().toString());
        } catch (SDKException e) {
            Logger.error("RalnevanAdIconListView", "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if (adListener != null) {
                adListener.onFailedToReceiveAd(this, ErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        // Reached only after the controller has been given the URL; the early return above leaves
        // both flags unchanged.
        loading = true;
        ready = false;
    }
    
    @Override
    public void setAdListener(RalnevanAdListener listener) {
        if (listener == null) {
            this.adListener = null;
        } else {
            // The wrapper forwards screen and leave events as they come. It passes receive and
            // failure results only while a load is pending, then clears the flag.
            this.adListener = new RalnevanAdListener() {
                RalnevanAdListener delegate = listener;

                @Override
                public final void onDismissScreen(RalnevanAd ad) {
                    delegate.onDismissScreen(ad);
                }

                @Override
                public final void onFailedToReceiveAd(RalnevanAd ad, ErrorCode errorCode) {
                    if (loadRequested) {
                        delegate.onFailedToReceiveAd(ad, errorCode);
                        loadRequested = false;
                    }
                }

                @Override
                public final void onLeaveApplication(RalnevanAd ad) {
                    delegate.onLeaveApplication(ad);
                }

                @Override
                public final void onPresentScreen(RalnevanAd ad) {
                    delegate.onPresentScreen(ad);
                }

                @Override
                public final void onReceiveAd(RalnevanAd ad) {
                    if (loadRequested) {
                        delegate.onReceiveAd(ad);
                        loadRequested = false;
                    }
                }
            };
        }
    }
    
    @Override
    public void stopLoading() {
        // Cancels through the controller and clears loading; ready keeps its last value.
        controller.cancelLoad();
        loading = false;
    }

    public static int getHeightPixels(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Converts dp to pixels, rounding half up. At density 2.0 this is 48 * 2.0 + 0.5 = 96.5,
        // cast to 96; at density 1.5 it gives 72.
        return (int) (iconSizeDp * metrics.density + 0.5f);
    }

    /**
     * Keeps the parent activity in sync with the current activity.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception while reading the current activity leaves the old parent in place, and the
        // draw still runs.
        try {
            Activity currentActivity = ActivityStorage.getInstance().getCurrentActivity();
            // The comparison is by identity, so a new activity instance replaces the weak
            // reference even when it is of the same class.
            if (getParentActivity() != currentActivity) {
                setParentActivity(currentActivity);
            }
        } catch (Exception ise) {
            // do nothing
        }
        
        super.onDraw(canvas);
    }

    public void setFrameId(FrameId frameId) {
        this.frameId = frameId;
    }
    
    public FrameId getFrameId() {
        return this.frameId;
    }

    private void captureParentActivity(Context context) {
        if (context == null) {
            setParentActivity(null);
        } else {
            Activity activity = null;
            try {
                // A context that is not an Activity makes the cast fail, so the parent starts as
                // null until onDraw finds a current activity.
                activity = (Activity) context;
            } catch (ClassCastException e) {
                // context is not a subtype of Activity.
            }
            setParentActivity(activity);
        }
    }
    private void setParentActivity(Activity a) {
        Logger.verbose("RalnevanAdIconListView", "updated parent activity:" + a);
        // A new reference is made on each call, so getParentActivity returns null once the
        // activity is collected or when null was stored.
        parentActivityRef = new WeakReference<Activity>(a);
    }
    
    final Activity getParentActivity() {
        return parentActivityRef.get();
    }
    
    private void initWebView(Context context) {
        
        // webview
        webView = this.createWebView(context);
        // onDraw keeps the parent activity in sync; a RelativeLayout skips it unless told to draw.
        setWillNotDraw(false);
        webView.setVerticalScrollbarOverlay(true);
        // Scroll bars stay hidden, and overscroll effects are turned off on API 9 and later, where
        // setOverScrollMode exists.
        webView.setVerticalScrollBarEnabled(false);
        if (Build.VERSION.SDK_INT >= 9) {
            webView.setOverScrollMode(OVER_SCROLL_NEVER);
        }
        // The web view fills the layout with no margins, so the layout's own size sets the ad
        // area.
        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.setMargins(0, 0, 0, 0);
        addView(webView, params);
    }
    
    private WebView createWebView(Context context) {
        WebView webView = new UploadWebView(context);
        // A transparent background lets the host layout show through wherever the page draws
        // nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The controller is assigned here as a side effect, so loadAd and stopLoading depend on a
        // constructor having run createWebView.
        controller = new AdWebController(webView, new AdWebController.AdWebControllerCallback() {

            @Override
            public final void onPromotionResult(boolean ready) {
                RalnevanAdIconListView.this.ready = ready;
            }

            @Override
            public final void onPageLoaded() {
                loading = false;
            }

            @Override
            public final boolean isPromotionPending() {
                // Reports a promotion as pending whenever the last promotion result was ready.
                return RalnevanAdIconListView.this.isReady();
            }

            @Override
            public final void onDismissWindow() {
                // an embedded view has no window of its own to close
            }

            @Override
            public final RalnevanAdListener getListener() {
                return adListener;
            }

            @Override
            public final RalnevanAd getAd() {
                return RalnevanAdIconListView.this;
            }

            @Override
            public final boolean shouldHandleUrl(String url) {
                return isIconListUrl(url);
            }

            @Override
            public final void onLoadFailed(WebView webView) {
                // Replaces the failed page with a locally built HTML network-error page inside the
                // web view itself. showFallback, by contrast, opens a dialog.
                webView.loadData(HtmlBuilder.buildHtmlPage(Text
                        .translate("ネットワークエラー"), Text
                        .translate("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"), false),
                        "text/html; charset=utf-8", "UTF-8");
            }

            @Override
            public final void showFallback(WebView webView) {
                // show the network error dialog
                try {
                    String title = Text.translate("ネットワークエラー");
                    String message = Text.translate("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。");
                    String button1 = Text.translate("OK");
                    // Shows a one-button confirm dialog, then stops the web view. Any failure
                    // along the way, including one from DialogManager, is only logged.
                    DialogManager.getInstance().showConfirm(title, message, button1, null);
                    webView.stopLoading();
                } catch (Exception e) {
                    Logger.error("RalnevanAdIconListView", "Could not show network error dialog.");
                }
            }
        });
        webView.setWebViewClient(controller);
        return webView;
    }

    /**
     * Matches on the exact path and ignores host and query, so any URL whose path is
     * /_xpromo_show_iconlist counts. Null input gives false.
     */
    private static boolean isIconListUrl(String url) {
        if (url != null) {
            Uri parsedUrl = Uri.parse(url);
            if (parsedUrl != null) {
                return "/_xpromo_show_iconlist".equals(parsedUrl.getPath());
            }
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see android.widget.RelativeLayout#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Built only when none is held. Unregistering clears it, so each attach after a detach
            // builds a new one.
            if (activityCallback == null) {
                activityCallback = new ActivityStorage.ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Events from other activities are ignored; only the activity captured as
                        // parent drives this view.
                        if (webView != null && activity == getParentActivity()) {
                            if (Build.VERSION.SDK_INT >= 11) {
                                webView.onResume();
                            }
                            if (webView != null) { 
                                Logger.verbose("RalnevanAdIconListView", "reloading ad:" + webView.getUrl());
                                
                                // On resume, an error page is replaced by the nearest earlier page
                                // that is not an error page. An icon-list page is reloaded, and
                                // any other page is left alone.
                                if (isErrorPageUrl(webView.getUrl())) {
                                    // error page. go back to the last page that is not an error page.
                                    WebBackForwardList list = webView.copyBackForwardList();
                                    int currentIndex = list.getCurrentIndex();
                                    // i counts steps back. With history [icon list, error, error]
                                    // and current index 2, index 1 is an error, so i becomes 2;
                                    // index 0 is not, so the view goes back 2 to the icon list.
                                    int i = 1;
                                    while (i <= currentIndex) {
                                        WebHistoryItem item = list.getItemAtIndex(currentIndex - i);
                                        if (item == null || !isErrorPageUrl(item.getUrl())) {
                                            break;
                                        }
                                        i++;
                                    }
                                    Logger.verbose("RalnevanAdIconListView", "goBackOrForward(-" + i + ")");
                                    webView.goBackOrForward(-i);
                                    // A navigation starts a new page load, and the controller's
                                    // onPageLoaded clears this flag again.
                                    loading = true;
                                } else if (isIconListUrl(webView.getUrl())) {
                                    Logger.verbose("RalnevanAdIconListView", "reloading...");
                                    webView.reload();
                                    loading = true;
                                } else {
                                    Logger.verbose("RalnevanAdIconListView", "dont reload.");
                                }
                            }
                        }
                    }
                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (webView != null && activity == getParentActivity()) {
                            if (Build.VERSION.SDK_INT >= 11) {
                                // Pause and resume of the web view are tied to the parent
                                // activity, and both run only on API 11 and later.
                                webView.onPause();
                            }
                        }
                    }
                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        if (webView != null && activity == getParentActivity()) {
                            // The view stops reacting to lifecycle events once its parent is
                            // destroyed, even if it is never detached.
                            unregisterActivityCallback();
                        }
                    }
                };
            }
            // Without an ActivityStorage instance nothing is registered. An IllegalStateException
            // raised here is logged as an uninitialized SDK.
            if (ActivityStorage.hasInstance()) {
                ActivityStorage.getInstance().addListener(activityCallback);
            }
        } catch (IllegalStateException e) {
            Logger.warn("RalnevanAdIconListView", "Ralnevan system is not initialized.", e);
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see android.widget.RelativeLayout#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching always unregisters, so a view attached again later registers again in
        // onAttachedToWindow.
        unregisterActivityCallback();
    }

    static boolean isErrorPageUrl(String url) {
        if (url == null) {
            // A missing URL counts as an error page, so the resume handler takes the step-back
            // path when getUrl returns null.
            return true;
        }
        // Pages whose URL begins with data:text/html; are treated as error pages.
        return url.startsWith("data:text/html;");
    }
    
    final void unregisterActivityCallback() {
        try {
            if (activityCallback != null) {
                if (ActivityStorage.hasInstance()) {
                    ActivityStorage.getInstance().removeListener(activityCallback);
                }
                activityCallback = null;
            }
        } catch (IllegalStateException e) {
            Logger.warn("RalnevanAdIconListView", "Ralnevan system is not initialized.", e);
        }
    }
}
