/*
 * Shows a full-screen dialog that dims the screen and hosts a fixed-size WebView showing a
 * promotion page fetched from the server configured in ServerConfig. The constructors build the
 * WebView and an AdWebController, which becomes the page's WebViewClient and reports loaded,
 * ready, dismiss and failure events back into the dialog's loading and ready flags. loadAd must
 * come after a valid frame id is set and after the SDK is initialized. onCreate lays out the popup
 * when the dialog is first shown. Show and dismiss handlers attach and detach an
 * activity-lifecycle listener that pauses, resumes and reloads the WebView along with the owner
 * activity.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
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

/**
 * Each instance owns one WebView and one controller, created in the constructor and reused for
 * every loadAd call.
 */
public class RalnevanAdPopupDialog extends Dialog implements RalnevanAd {
    WebView webView;
    private RelativeLayout container;
    private RalnevanAd.FrameId frameId;
    private String extraParam;
    private AdWebController adController;
    /**
     * Set once a popup request is sent and cleared by the controller's page-loaded callback or by
     * stopLoading; also set when a resume re-navigates the page.
     */
    boolean loading;
    /**
     * Cleared when a request is sent and set only by the controller's promotion result.
     */
    boolean ready;
    boolean cancelable = true;
    RalnevanAdListener adListener;
    /**
     * Set at the start of each loadAd so that the wrapped listener forwards only the first receive
     * or failure result per request.
     */
    private boolean awaitingResponse;

    /**
     * Popup size in density-independent units: index 0 is the width in portrait and index 1 in
     * landscape, where they swap.
     */
    private static float[] defaultSizes = new float[]{250.0f, 250.0f};

    /**
     * Created on the first show and set back to null when the dialog is dismissed or the owner
     * activity is destroyed.
     */
    ActivityStorage.ActivityLifecycleCallback activityListener;

    /**
     * resolveTheme runs inside the super call because the dialog's theme must be fixed before the
     * instance exists. The owner activity is set before initWebView, which uses it to create the
     * WebView.
     */
    public RalnevanAdPopupDialog(final Activity acvitiy) {
        super(acvitiy, resolveTheme(acvitiy));
        setOwnerActivity(acvitiy);
        initWebView();
        // With FrameId.INVALID, loadAd throws until setFrameId supplies a real frame.
        setFrameId(RalnevanAd.FrameId.INVALID);
    }

    public RalnevanAdPopupDialog(final Activity acvitiy, final RalnevanAd.FrameId frameId) {
        super(acvitiy, resolveTheme(acvitiy));
        setOwnerActivity(acvitiy);
        initWebView();
        setFrameId(frameId);
    }

    public void setFrameId(final RalnevanAd.FrameId frameId) {
        this.frameId = frameId;
    }

    public void setExtraParam(final String extraParam) {
        this.extraParam = extraParam;
    }

    public RalnevanAd.FrameId getFrameId() {
        return this.frameId;
    }

    public String getExtraParam() {
        return this.extraParam;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void loadAd() {
        // Set before any check, so even the uninitialized-SDK failure below reaches the listener
        // once.
        awaitingResponse = true;
        try {
            // Throws SDKException when the SDK is not initialized; that case is reported to the
            // listener as INTERNAL_ERROR.
            RalnevanSdk.getInstance().checkInitialized();
            final AdWebController ad = this.adController;
            // This IllegalArgumentException is not caught here and reaches the caller, leaving
            // loading and ready as they were.
            if (this.frameId == RalnevanAd.FrameId.INVALID) {
                throw new IllegalArgumentException("FrameId is not valid value.  Please call RalnevanAdPopupDialog(Context,FrameId) or RalnevanAdPopupDialog.setFrameId() before RalnevanAdPopupDialog.loadAd().");
            }
            // The frame id is sent as the enum's ordinal, so reordering FrameId constants changes
            // the value the server receives: the third constant, for example, is sent as
            // frame_id=2.
            final Uri.Builder url =
                Uri.parse(ServerConfig.getInstance().getUrl()).buildUpon()
                    .path("/_xpromo_show_popup")
                    .appendQueryParameter("frame_id", String.valueOf(this.frameId.ordinal()));
            if (this.extraParam != null) {
                url.appendQueryParameter("tracking_id", this.extraParam);
            }
            ad.loadUrlPlain(url.build().toString());
        } catch (SDKException e) {
            Logger.error("AdPopUpDialog", "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if (adListener != null) {
                adListener.onFailedToReceiveAd(this, ErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        // The flags are only updated once the request has been handed to the controller; the
        // failure path returns before this point and leaves them unchanged.
        this.loading = true;
        this.ready = false;
    }

    /**
     * A non-null listener is wrapped rather than stored directly. Passing null removes it, and
     * every callback site checks for null.
     */
    @Override
    public void setAdListener(final RalnevanAdListener adListener) {
        if (adListener == null) {
            this.adListener = null;
        } else {
            this.adListener = new RalnevanAdListener() {
                RalnevanAdListener delegate = adListener;

                @Override
                public final void onReceiveAd(final RalnevanAd ad) {
                    // For example, if the controller reports both a failure and a later success
                    // for the same request, only the failure reaches the delegate; the next loadAd
                    // re-arms it.
                    if (RalnevanAdPopupDialog.this.awaitingResponse) {
                        delegate.onReceiveAd(ad);
                        RalnevanAdPopupDialog.this.awaitingResponse = false;
                    }
                }

                @Override
                public final void onFailedToReceiveAd(final RalnevanAd ad, final ErrorCode error) {
                    if (RalnevanAdPopupDialog.this.awaitingResponse) {
                        delegate.onFailedToReceiveAd(ad, error);
                        RalnevanAdPopupDialog.this.awaitingResponse = false;
                    }
                }

                // Screen and leave-application events are not gated and reach the delegate every
                // time.
                @Override
                public final void onPresentScreen(final RalnevanAd ad) {
                    delegate.onPresentScreen(ad);
                }

                @Override
                public final void onDismissScreen(final RalnevanAd ad) {
                    delegate.onDismissScreen(ad);
                }

                @Override
                public final void onLeaveApplication(final RalnevanAd ad) {
                    delegate.onLeaveApplication(ad);
                }
            };
        }
    }

    @Override
    public void stopLoading() {
        // Only the loading flag is cleared; ready keeps its last value.
        adController.cancelLoad();
        this.loading = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WebView webView = this.webView;

        final float[] sizes = defaultSizes;

        final Display display = getWindow().getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        final float density = metrics.density;
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;

        // On a portrait screen the width comes from sizes[0]; on a landscape screen the two values
        // swap, so the longer side follows the screen.
        final float popupWidth = width < height ? sizes[0] : sizes[1];
        final float popupHeight = width < height ? sizes[1] : sizes[0];

        // Converts units to pixels with rounding: at density 2.0, 250 becomes 250 * 2.0 + 0.5 =
        // 500.5, which the int cast below turns into 500. Zero or negative values pass through
        // unconverted, so Android layout constants such as -1 (MATCH_PARENT) keep their meaning.
        final float popupWidthDP = popupWidth > 0 ? popupWidth * density + 0.5f : popupWidth;
        final float popupHeightDP = popupHeight > 0 ? popupHeight * density + 0.5f : popupHeight;

        // A full-screen translucent black layer that centers the WebView and dims the activity
        // behind it.
        container = new RelativeLayout(getContext());
        container.setGravity(Gravity.CENTER);
        container.setBackgroundColor(0x99000000);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (RalnevanAdPopupDialog.this.cancelable) {
                    // Clicks on the dimmed backdrop do not close the popup.
                }
            }
        });
        addContentView(container, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        final RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
                (int)popupWidthDP, (int)popupHeightDP);
        adViewLayoutParams.setMargins(0, 0, 0, 0);
        webView.setLayoutParams(adViewLayoutParams);
        container.addView(webView);

        Logger.info("AdPopUpDialog", "Icon & Text, targeted Pop-up("+(int)popupWidthDP+" x " + (int)popupHeightDP + ")");

        // Reapplies the flag recorded by setCancelable before the dialog was created. Touches
        // outside the popup never cancel it.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The same listener that receives load results is told about presentation; the
                // wrapper forwards this on every show.
                if (RalnevanAdPopupDialog.this.adListener != null)
                    RalnevanAdPopupDialog.this.adListener.onPresentScreen(RalnevanAdPopupDialog.this);

                try {
                    // A listener from an earlier show is reused if it is still set; it is
                    // registered only when ActivityStorage exists.
                    if (activityListener == null) {
                        activityListener = new ActivityStorage.ActivityLifecycleAdapter() {
                            @Override
                            public void onActivityResumed(final Activity activity) {
                                if (webView == null)
                                    return;
                                // Other activities' lifecycle events are ignored; only the
                                // activity that owns the dialog affects the WebView.
                                if (activity != getOwnerActivity())
                                    return;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    webView.onResume();

                                if (webView != null) {
                                    Logger.debug("AdPopUpDialog", "reloading ad:" + webView.getUrl());
                                    // When the current page is a data:text/html page, such as the
                                    // local error page, the history is walked backwards past
                                    // consecutive blank entries. For example, with history [popup,
                                    // data, data] and current index 2, index grows from 1 to 2 and
                                    // goBackOrForward(-2) lands on the popup page.
                                    if (isBlankUrl(webView.getUrl())) {
                                        final WebBackForwardList forwardList = webView.copyBackForwardList();
                                        final int currentIndex = forwardList.getCurrentIndex();
                                        int index = 1;
                                        while (index <= currentIndex) {
                                            final WebHistoryItem item =
                                                forwardList.getItemAtIndex(currentIndex - index);
                                            if (item != null && isBlankUrl(item.getUrl())) {
                                                index++;
                                                continue;
                                            }
                                            break;
                                        }
                                        Logger.debug("AdPopUpDialog", "goBackOrForward(-" + index + ")");
                                        webView.goBackOrForward(-index);
                                        loading = true;
                                    } else if (isPopupUrl(webView.getUrl())) {
                                        Logger.debug("AdPopUpDialog", "reloading...");
                                        webView.reload();
                                        loading = true;
                                    } else {
                                        Logger.debug("AdPopUpDialog", "dont reload.");
                                    }
                                }
                            }

                            @Override
                            public void onActivityPaused(final Activity activity) {
                                if (webView == null)
                                    return;
                                if (activity != getOwnerActivity())
                                    return;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    webView.onPause();
                            }

                            @Override
                            public void onActivityDestroyed(final Activity activity) {
                                if (webView == null)
                                    return;
                                if (activity != getOwnerActivity())
                                    return;

                                // Unregisters the listener when the owner activity is gone,
                                // mirroring the dismiss handler below. The IllegalStateException
                                // is treated as the SDK not being initialized.
                                try {
                                    if (activityListener != null) {
                                        if (ActivityStorage.hasInstance()) {
                                            ActivityStorage.getInstance().removeListener(activityListener);
                                        }
                                        activityListener = null;
                                    }
                                } catch (IllegalStateException ie) {
                                    Logger.warn("AdPopUpDialog", "Ralnevan system is not initialized.", ie);
                                }
                            }
                        };
                    }
                    if (ActivityStorage.hasInstance()) {
                        ActivityStorage.getInstance().addListener(activityListener);
                    }
                } catch (IllegalStateException ie) {
                    Logger.warn("AdPopUpDialog", "Ralnevan system is not initialized.", ie);
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Reached on every dismissal, including cancel() triggered by the controller's
                // dismiss callback, so onDismissScreen follows each close.
                if (RalnevanAdPopupDialog.this.adListener != null)
                    RalnevanAdPopupDialog.this.adListener.onDismissScreen(RalnevanAdPopupDialog.this);

                try {
                    if (activityListener != null) {
                        if (ActivityStorage.hasInstance()) {
                            ActivityStorage.getInstance().removeListener(activityListener);
                        }
                        activityListener = null;
                    }
                } catch (IllegalStateException ie) {
                    Logger.warn("AdPopUpDialog", "Ralnevan system is not initialized.", ie);
                }
            }
        });
    }

    /**
     * The flag is recorded so that onCreate can reapply it and the backdrop click handler can read
     * it.
     */
    @Override
    public void setCancelable(final boolean flag) {
        cancelable = flag;
        super.setCancelable(flag);
    }

    @SuppressWarnings("deprecation")
    private static int resolveTheme(final Context context) {
        int ret = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        Activity activity = null;
        try {
            // A failed cast is caught, so a plain Context falls back to the fullscreen theme
            // instead of failing the constructor.
            activity = (Activity) context;
        } catch (final ClassCastException cce) {
            Logger.error("AdPopUpDialog", "Received context is not a activity.", cce);
            return ret; // Can't check the Theme of the parent activity.
        }
        if (activity.getWindow() == null) {
            Logger.warn("AdPopUpDialog", "Parent activity is not visible.");
            return ret;
        }
        final boolean isFullScreen =
            (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        if (isFullScreen) {
            Logger.info("AdPopUpDialog", "The parent of Dialog is fullscreen.");
        } else {
            Logger.info("AdPopUpDialog", "The parent of Dialog is not fullscreen.");
            ret = android.R.style.Theme_Translucent_NoTitleBar;
        }
        return ret;
    }

    private void initWebView() {
        // Depends on setOwnerActivity having run first in the constructor; the WebView is created
        // with the owner activity.
        webView = new UploadWebView(getOwnerActivity());
        // Transparent so the dimmed container shows around and through the page.
        webView.setBackgroundColor(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        adController =
            new AdWebController(webView, new AdWebController.AdWebControllerCallback() {
                @Override
                public void onPageLoaded() {
                    RalnevanAdPopupDialog.this.loading = false;
                }

                @Override
                public void onPromotionResult(final boolean ready) {
                    RalnevanAdPopupDialog.this.ready = ready;
                }

                @Override
                public boolean isPromotionPending() {
                    // The controller's pending check is answered with the current ready flag.
                    return RalnevanAdPopupDialog.this.isReady();
                }

                @Override
                public void onDismissWindow() {
                    RalnevanAdPopupDialog.this.cancel();
                }

                @Override
                public RalnevanAdListener getListener() {
                    return RalnevanAdPopupDialog.this.adListener;
                }

                @Override
                public RalnevanAd getAd() {
                    return RalnevanAdPopupDialog.this;
                }

                @Override
                public boolean shouldHandleUrl(final String url) {
                    // Limits the URLs the controller treats as popup pages to the same path that
                    // loadAd requests.
                    return isPopupUrl(url);
                }

                @Override
                public void onLoadFailed(final WebView view) {
                    // The error page is loaded as inline HTML, giving a data:text/html URL that
                    // isBlankUrl recognises so a later resume navigates back past it.
                    view.loadData(HtmlBuilder.buildHtmlPage(Text.translate("ネットワークエラー"), Text.translate("インターネット接続を確認してください。有効な場合、時間をおいてから"
                        + "お試し下さい。"), true),
                        "text/html; charset=utf-8", "UTF-8");
                }

                @Override
                public void showFallback(final WebView view) {
                    try {
                        // Asks the user to confirm a network error; pressing OK replaces the page
                        // with the same error page as onLoadFailed. Loading is stopped right after
                        // the dialog is requested, without waiting for the user.
                        DialogManager.getInstance().showConfirm(
                            Text.translate("ネットワークエラー"),
                            Text.translate("インターネット接続を確認してください。有効な場合、時間をおいてか"
                                + "らお試し下さい。"),
                            Text.translate("OK"),
                            new DialogManager.DialogCallback() {
                                @Override
                                public void onOk() {
                                    onLoadFailed(view);
                                }
                            });
                        stopLoading();
                    } catch (Exception e) {
                        Logger.error("AdPopUpDialog", "Could not show network error dialog.");
                    }
                }
            });
        webView.setWebViewClient(adController);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent me) {
                // Returning true consumes move events before the WebView sees them, so the page
                // cannot be dragged or scrolled; taps still pass through.
                return me.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.clearFocus();
        webView.setFocusable(false);
        webView.setSelected(false);
        webView.getSettings().setLightTouchEnabled(false);
        webView.getSettings().setSupportZoom(false);
    }

    /**
     * Matches on the path alone, so query parameters such as frame_id or tracking_id do not
     * matter. A null URL is never a popup URL.
     */
    static boolean isPopupUrl(final String url) {
        if (url != null) {
            final Uri uri = Uri.parse(url);
            if (uri != null) {
                if ("/_xpromo_show_popup".equals(uri.getPath()))
                    return true;
            }
        }
        return false;
    }

    /**
     * A null URL counts as blank, as does any data:text/html URL such as the inline error page.
     */
    static boolean isBlankUrl(final String url) {
        return url == null || url.startsWith("data:text/html;");
    }
}
