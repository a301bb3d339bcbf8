/*
 * Hosts the in-game menu web view, attaches a WebQroomWebClient and a MenuOverlayImpl to it, and
 * hides or restores a set of managed sibling views together with a black backdrop. Views are
 * queued with addManagedView() before resetClient(). That call freezes them into an array, records
 * their current visibilities and adds the backdrop. The button shown over the game is requested
 * from the share service on the first layout call, arrives through a callback and is then reused,
 * moved or hidden. Page readiness, page-finished listeners and URL handling are passed on to the
 * web client.
 */
package jp.obdelor.webqroom;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import jp.obdelor.webqroom.sdk.ButtonBar;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.SdkFactory;
import jp.obdelor.webqroom.sdk.SocialService;

public class MenuOverlay extends WebViewHost {
    private ButtonBar webViewContainer;
    private List<View> pendingViews = new ArrayList<View>();
    private View[] views;
    /**
     * Visibility of each managed view saved before hiding, indexed like views, so showing again
     * restores views that were already GONE or INVISIBLE rather than forcing them visible.
     */
    private int[] visibilities;
    private View backdrop;
    /**
     * Last value passed to setViewVisibility; it starts as VISIBLE so that the first hide captures
     * the views' current states.
     */
    private int visibilityState = View.VISIBLE;

    public MenuOverlay(BaseGameActivity host, View container, WebView webView, View networkErrorView) {
        super(host, container, webView, networkErrorView);
        this.state = ViewState.SHOWN;
    }

    @Override
    protected LoadingWebViewClient createWebClient() {
        return new WebQroomWebClient(host, this);
    }

    @Override
    protected WebChromeHelper createChromeHelper() {
        return new MenuOverlayImpl(host, this);
    }

    public void addManagedView(View view) {
        pendingViews.add(view);
    }

    @Override
    public void resetClient() {
        super.resetClient();
        views = pendingViews.toArray(new View[0]);
        // After this the list is null, so every managed view must be added before resetClient
        // runs.
        pendingViews = null;
        visibilities = new int[views.length];
        for (int i = 0; i < visibilities.length; i++) {
            visibilities[i] = views[i].getVisibility();
        }

        backdrop = new View(host);
        backdrop.setBackgroundColor(Color.BLACK);
        backdrop.setVisibility(View.GONE);
        ((ViewGroup) contentView).addView(backdrop, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void setViewVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            //Show menu overlay
            for (int i = 0; i < views.length; i++) {
                views[i].setVisibility(visibilities[i]);
            }
            webView.requestFocus(View.FOCUS_DOWN);
        } else {
            //Hide menu overlay
            for (int i = 0; i < views.length; i++) {
                // States are captured only on the first hide in a row; hiding twice would
                // otherwise save the hidden value over the real one, and the views could never be
                // restored.
                if (visibilityState == View.VISIBLE) {
                    //Not yet hidden
                    visibilities[i] = views[i].getVisibility();
                }
                views[i].setVisibility(visibility);
            }
        }
        // The backdrop does the opposite of the overlay: black and visible whenever the managed
        // views are hidden, GONE when they are shown.
        backdrop.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        this.visibilityState = visibility;
    }

    public void layoutDefault() {
        // The default button is 120x44 dp at the top right; at density 2.0 that is 240x88 px,
        // pushed down by the configured top margin, e.g. 10 dp gives 20 px.
        float density = host.getResources().getDisplayMetrics().density;
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(Math.round(120 * density),
                        Math.round(44 * density), Gravity.TOP | Gravity.RIGHT);
        params.topMargin = Math.round(density * host.getGameConfig().getTopMarginDp());
        layoutWebView(params);
    }

    public void layoutAt(int x, int y, int width, int height) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        layoutWebView(params);
    }

    protected void layoutWebView(final FrameLayout.LayoutParams params) {
        // The first call requests the button bar and adds its button when the callback arrives;
        // params is final so that the listener can use the same layout.
        if (webViewContainer == null) {
            SocialService shareService = SdkFactory.getShareService();
            shareService.shareForResult(host, params.width, params.height, new SocialService.SocialListener() {
                @Override
                public void onSocialResult(Outcome outcome, SdkError error, ButtonBar buttonBar) {
                    webViewContainer = buttonBar;
                    host.getGameContainer().addView(webViewContainer.getButton(), params);
                }
            });
        } else {
            // Later calls reuse the existing button and make it visible again in case hideWebView
            // hid it.
            webViewContainer.getButton().setVisibility(View.VISIBLE);
            webViewContainer.getButton().setLayoutParams(params);
        }
    }

    public void hideWebView() {
        if (webViewContainer != null) {
            webViewContainer.getButton().setVisibility(View.GONE);
        }
    }

    public void destroyWebView() {
        if (webViewContainer != null) {
            // The bar is reset but the reference is kept, so a later layout call reuses it instead
            // of requesting a new one.
            webViewContainer.reset();
        }
    }

    public boolean isPageReady() {
        return ((WebQroomWebClient) webClient).isPageLoaded();
    }

    public void addPageFinishedListener(WebQroomWebClient.PageFinishedListener listener) {
        ((WebQroomWebClient) webClient).addPageFinishedListener(listener);
    }

    /**
     * 内蔵ブラウザを包むビュー (バナーウィンドウとして付け替える単位)
     */
    public View getWebViewContainer() {
        // Returns the web view's direct parent, which must be a View for the cast to succeed.
        return (View) webView.getParent();
    }

    public boolean handleUrl(String url) {
        // True when the client took the URL as a bridge command or sent it to an external app.
        return ((WebQroomWebClient) webClient).shouldOverrideUrl(url);
    }
}
