/*
 * Shows an offerwall web page in a translucent Dialog tied to a host Activity, and reports load,
 * present and dismiss events to an optional listener. The constructor builds the WebView and an
 * OfferWallWebViewClient bridge, whose callbacks update this dialog's loading and ready flags and
 * drive its progress view, back button and error pages. loadAd builds the offerwall URL from the
 * server base URL, the frame id and an optional tracking id, then hands it to the bridge. onCreate
 * inflates the dashboard layout by resource name, places the WebView in it and wires the footer
 * buttons. On show it registers an activity lifecycle callback that pauses, resumes and reloads
 * the page along with the owner activity, and on dismiss it removes that callback; getNumberOfAds
 * separately asks the server over JSON-RPC how many offers exist.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.DialogManager;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ad.internal.AdIdHelper;
import com.ralnevan.android.ad.internal.OfferWallWebViewClient;
import com.ralnevan.android.jp.widget.NotificationBadge;
import com.ralnevan.android.jp.widget.UploadWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.ui.KeyboardAwareLayout;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.SdkInfo;
import com.ralnevan.android.utils.Text;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanAdOfferwall extends Dialog implements RalnevanAd
{
    /**
     * WebViewClient that loads URLs for this dialog and calls back into the listener object built
     * in initWebView.
     */
    private OfferWallWebViewClient bridge;
    /**
     * Set by loadAd and cleared by the wrapped listener after the first onReceiveAd or
     * onFailedToReceiveAd, so each load passes at most one of those two events to the caller's
     * listener.
     */
    private boolean awaitingAd;
    private String trackingId;
    private RalnevanAd.FrameId frameId;
    /**
     * Kept so that onCreate can reapply the value given to setCancelable before the dialog was
     * created.
     */
    private boolean cancelable = true;

    /**
     * True once loadAd or reloadAd has started a navigation; cleared by the bridge's onPageLoaded
     * or by stopLoading.
     */
    boolean loading;
    /**
     * Set from the bridge's onPromotionResult and reset to false by each successful loadAd call.
     */
    boolean ready;
    RalnevanAdListener listener;
    ImageView gameIconView;
    NotificationBadge toolbar;
    ImageButton backButton;
    WebView webView;
    View footerView;
	
    private RelativeLayout dashboardLayout;
    private LinearLayout progressView;
    private ImageButton backToGameButton;
    private ImageButton reloadButton;
    ActivityStorage.ActivityLifecycleCallback activityCallback;
    /**
     * URL of the last real page that failed to load, recorded before the error page replaces it.
     */
    String lastUrl;
	
    public RalnevanAdOfferwall(final Activity parentActivity)
    {
        // resolveTheme is static so it can run before super; it picks the fullscreen translucent
        // theme when the parent window is fullscreen.
        super(parentActivity, resolveTheme(parentActivity));
        setOwnerActivity(parentActivity);
        // initWebView builds the WebView with getOwnerActivity, so setOwnerActivity must run
        // first.
        initWebView();
        // With INVALID, loadAd throws until setFrameId is given a real frame id.
        setFrameId(RalnevanAd.FrameId.INVALID);
    }

    public RalnevanAdOfferwall(final Activity parentActivity, RalnevanAd.FrameId frameId)
    {
        super(parentActivity, resolveTheme(parentActivity));
        setOwnerActivity(parentActivity);
        initWebView();
        setFrameId(frameId);
   }

    public void setFrameId(RalnevanAd.FrameId frameId)
    {
        this.frameId = frameId;
    }

    /**
     * The value is sent as the tracking_id query parameter by loadAd; null leaves that parameter
     * out.
     */
    public void setExtraParam(String trackingId)
    {
        this.trackingId = trackingId;
    }

    public RalnevanAd.FrameId getFrameId()
    {
        return frameId;
    }

    public String getExtraParam()
    {
        return trackingId;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void loadAd()
    {
        // Set before any check so that a failure reported through the listener in the catch block
        // gets past the wrapper's awaitingAd gate.
        awaitingAd = true;
		
		try{
        	RalnevanSdk.getInstance().checkInitialized();
        	OfferWallWebViewClient bridge = this.bridge;
        	
            // This IllegalArgumentException is not an SDKException, so it propagates to the caller
            // instead of being reported to the listener.
            if (frameId == RalnevanAd.FrameId.INVALID)
            {
                throw new IllegalArgumentException("FrameId is not valid value.  Please call RalnevanAdOfferwall(Context,FrameId) or RalnevanAdOfferwall.setFrameId() before RalnevanAdOfferwall.loadAd().");
            }

            // path() replaces the base URL's path; for frame ordinal 2 and tracking id "abc" the
            // query becomes frame_id=2&tracking_id=abc on /_xpromo_show_offerwall.
            Uri.Builder builder = Uri.parse(ServerConfig.getInstance().getBaseUrl()).buildUpon();
            builder.path("/_xpromo_show_offerwall").
                    appendQueryParameter("frame_id", String.valueOf(frameId.ordinal()));
            if (trackingId != null)
            {
                builder.appendQueryParameter("tracking_id", trackingId);
            }

            bridge.loadUrlPlain((builder.build().toString()));
        }catch (SDKException e){
            Logger.e("AdOfferWallDialog", "Ralnevan system is not ready.  Please call Ralnevan.initialize() first.");
            if (listener != null) {
                listener.onFailedToReceiveAd(this, ErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        // Reached only after the URL was handed to the bridge; the SDKException path returns first
        // and leaves both flags unchanged.
        loading = true;
        ready = false;
    }

    public void setAdListener(final RalnevanAdListener adListener)
    {   		
        // A null listener clears the field; otherwise the caller's listener is wrapped so that
        // receive and fail events can be filtered by awaitingAd.
        if (adListener == null) 
		{
			listener = null;
		} 
		else 
		{
			listener = new RalnevanAdListener()
			{
				RalnevanAdListener delegate = adListener;
		
				public final void onDismissScreen(final RalnevanAd ad)
				{
					delegate.onDismissScreen(ad);
				}
		
				public final void onFailedToReceiveAd(final RalnevanAd ad, final RalnevanAd.ErrorCode error)
				{
					// Drops failure reports that arrive when no loadAd call is pending, and closes
					// the gate after the first one.
					if (RalnevanAdOfferwall.this.awaitingAd)
					{
						delegate.onFailedToReceiveAd(ad, error);
						RalnevanAdOfferwall.this.awaitingAd = false;
					}
				}
		
				public final void onLeaveApplication(final RalnevanAd ad)
				{
					delegate.onLeaveApplication(ad);
				}
		
				public final void onPresentScreen(final RalnevanAd ad)
				{
					delegate.onPresentScreen(ad);
				}
		
				public final void onReceiveAd(final RalnevanAd ad)
				{
					// Same gate as onFailedToReceiveAd, so a success and a failure for one load
					// cannot both reach the delegate.
					if (RalnevanAdOfferwall.this.awaitingAd)
					{
						delegate.onReceiveAd(ad);
						RalnevanAdOfferwall.this.awaitingAd = false;
					}
				}
			};
		}
    }
        
    public void stopLoading()
    {
        // Cancels through the bridge; the ready flag is left as it was.
        bridge.cancelLoad();
        loading = false;
    }
 
    /**
     * Builds the JSON-RPC parameters and calls promotionCount.get; the count arrives through
     * PromotionCountCallback, while a JSON or SDK error while building the request goes to
     * callback.onError with INTERNAL_ERROR before any request is sent.
     */
    public void getNumberOfAds(final OnGetNumberOfAdsComplete callback)
    {
    	try
		{
			Platform platform = Platform.getInstance();
			RpcClient rpcClient = HtmlBuilder.createApiClient(false);
			
			JSONObject params = new JSONObject();
			try
			{
				params.put("appId", platform.getAppId());
				params.put("duid", platform.getUuid());
				params.put("deviceType", "androidNative");
				params.put("adType", "offerWall");
				
				// A null advertising id is sent as an empty string so the analytics object always
				// has an idfa key.
				String idfa = AdIdHelper.getAdvertisingId(getOwnerActivity());
				if(idfa == null) 
				{
					idfa = "";
				}
				
				// analytics
				JSONObject analytics = new JSONObject();
				analytics.put("os_ver", android.os.Build.VERSION.RELEASE);
				analytics.put("model", android.os.Build.MODEL);
				analytics.put("sdk_type", SdkInfo.getTargetWithOs());
				analytics.put("sdk_ver", Ralnevan.getSdkVersion());
				analytics.put("idfa", idfa);
				params.put("analytics", analytics);
			
				rpcClient.callJsonRpc("promotionCount.get", params, new PromotionCountCallback(callback));
			} 
			catch (JSONException e)
			{
				callback.onError(ErrorCode.INTERNAL_ERROR);
			}
		}
		catch (SDKException e)
		{
			callback.onError(ErrorCode.INTERNAL_ERROR);
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // When the owner activity is null only the cancel, show and dismiss settings below are
        // applied and no content view is set.
        super.onCreate(savedInstanceState);

        Activity parentActivity = getOwnerActivity();
        if (parentActivity == null)
        {
            Logger.e("AdOfferWallDialog", "Failed to initialize RalnevanAdOfferwall due to an internal error.");
        }
        else
        {
            // Layouts and ids are looked up by name in the host app's package, so those resources
            // must exist with exactly these names; getIdentifier returns 0 for a missing one.
            int xmlLayout = parentActivity.getResources().getIdentifier("ralnevan_dashboard", "layout", parentActivity.getPackageName());

            dashboardLayout = (RelativeLayout) LayoutInflater.from(parentActivity).inflate(xmlLayout, null);

            int webviewHolderId = parentActivity.getResources().getIdentifier("ralnevan_dashboard_webview_holder", "id", parentActivity.getPackageName());
            LinearLayout webviewHolder = (LinearLayout) dashboardLayout.findViewById(webviewHolderId);
            if (webviewHolder != null)
            {
                // The WebView made in the constructor is attached here; without a holder it is
                // never shown.
                webviewHolder.addView(webView);
            }
            else
            {
                Logger.d("AdOfferWallDialog", "Webview holder is null!!");
            }

            footerView = dashboardLayout.findViewById(getResourceId("ralnevan_dashboard_footer"));

            backToGameButton = findButton(getResourceId("ralnevan_footer_back_to_game"));
            reloadButton = findButton(getResourceId("ralnevan_footer_reload"));
            backButton = findButton(getResourceId("ralnevan_footer_back"));
            // Starts disabled; the bridge enables it through setBackButtonEnabled as history
            // changes.
            backButton.setEnabled(false);
            ImageView icon = (ImageView)dashboardLayout.findViewById(getResourceId("ralnevan_footer_back_to_game_icon"));
            gameIconView = icon;
            icon.setImageDrawable(parentActivity.getPackageManager().getApplicationIcon(parentActivity.getApplicationInfo()));

            progressView = (LinearLayout) dashboardLayout.findViewById(getResourceId("ralnevan_dashboard_progress_view"));
            // Hidden until the bridge reports onPageLoadStarted.
            hideProgressView();

            dashboardLayout.findViewById(getResourceId("ralnevan_dashboard_header"));

            // Hides the footer while the soft keyboard is visible and shows it again when the
            // keyboard closes.
            KeyboardAwareLayout keyboardAwareLayout = new KeyboardAwareLayout(parentActivity);
            keyboardAwareLayout.setListener(new KeyboardAwareLayout.VisibilityListener()
            {
                @Override
                public void onVisibilityChanged(boolean visible)
                {
                    if (visible)
                    {
                        if(footerView != null)
                        {
                            footerView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if(footerView != null)
                        {
                            footerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            keyboardAwareLayout.addView(dashboardLayout);

            setContentView(keyboardAwareLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            if (backToGameButton != null)
            {
                backToGameButton.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        dismiss();
                    }
                });
            }
            if (backButton != null)
            {
                backButton.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        if (webView.canGoBack())
                        {
                            webView.goBack();
                        }
                    }
                });
            }
            if (reloadButton != null)
            {
                reloadButton.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        // reloadAd handles error pages and the offerwall page; for any other page
                        // it returns false and a plain WebView reload is done instead.
                        if (!reloadAd())
                        {
                            if (webView != null)
                            {
                                webView.reload();
                            }
                        }
                    }
                });
            }
        }

        // Reapplies the stored flag, since setCancelable may have been called before onCreate.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (listener != null)
                {
                    listener.onPresentScreen(RalnevanAdOfferwall.this);
                }
                try {
                    // Created once and reused across shows until a dismiss or the owner's
                    // destruction clears it.
                    if (activityCallback == null) {
                        activityCallback = new ActivityStorage.ActivityLifecycleAdapter() {
                            @Override
                            public void onActivityResumed(Activity activity) {
                                if(webView == null) return;
                                if(activity == getOwnerActivity()) {
                                	// onResume and onPause on WebView exist only from API level
                                	// 11.
                                	if (android.os.Build.VERSION.SDK_INT >= 11)
                                    {
                                		webView.onResume();
                                    }
                                	// Each resume of the owner reloads the offerwall, or steps
                                	// back from an error page, through reloadAd.
                                	reloadAd();
                                }
                            }
                            
                            @Override
                            public void onActivityPaused(Activity activity) {
                            	if(webView == null) return;
                            	if(activity == getOwnerActivity()) {
                            		if (android.os.Build.VERSION.SDK_INT >= 11)
                                    {
                                        webView.onPause();
                                    }
                            	}
                            }
                            
                            @Override
                            public void onActivityDestroyed(Activity activity) {
                            	if(webView == null) return;
                            	// Unregisters the callback when the owner activity is destroyed,
                            	// so it no longer receives events from the lifecycle store.
                            	if(activity == getOwnerActivity()) {
                            		try {
                                        if (activityCallback != null) {
                                            if (ActivityStorage.hasInstance()) {
                                                ActivityStorage.getInstance().removeListener(activityCallback);
                                            }
                                            activityCallback = null;
                                        }
                                    } catch (IllegalStateException ex) {
                                        Logger.d("AdOfferWallDialog", "Ralnevan system is not initialized.", ex);
                                    }
                            	}
                            }
                            
                        };
                    }
                    if (ActivityStorage.hasInstance())
                    {
                        ActivityStorage.getInstance().addListener(activityCallback);
                    }
                } catch (IllegalStateException ex) {
                    Logger.d("AdOfferWallDialog", "Ralnevan system is not initialized.", ex);
                }
            }
        });
        
        // Tells the listener the screen closed and unregisters the lifecycle callback so it does
        // not keep firing after the dialog is gone.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismissScreen(RalnevanAdOfferwall.this);
                }
                try {
                    if (activityCallback != null) {
                        if (ActivityStorage.hasInstance()) {
                            ActivityStorage.getInstance().removeListener(activityCallback);
                        }
                        activityCallback = null;
                    }
                } catch (IllegalStateException ex) {
                    Logger.d("AdOfferWallDialog", "Ralnevan system is not initialized.", ex);
                }
            }
        });
    }
	
    /**
     * Result callback for getNumberOfAds: onSuccess receives the server's count, onError a
     * NETWORK_ERROR or INTERNAL_ERROR code.
     */
    public interface OnGetNumberOfAdsComplete
    {
        void onSuccess(final int numberOfAds);
        void onError(RalnevanAd.ErrorCode error);
    }
    
    @Override
    public void setCancelable(boolean flag)
    {
        // Recorded so onCreate can apply the same value again.
        this.cancelable = flag;
        super.setCancelable(flag);
    }

	/**
	 * A context that is not an Activity, or an activity without a window, gets the fullscreen
	 * translucent theme; an activity whose window has FLAG_FULLSCREEN keeps it; every other
	 * activity gets the translucent theme with a status bar.
	 */
	private static int resolveTheme(Context context)
    {
        final String DEBUG_TAG = "AdOfferWallDialog";
        Activity activity = null;
        int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

        try
        {
            //Obtain activity here for checking full screen.
            activity = (Activity)context;
        }
        catch (ClassCastException ex)
        {
            Logger.e(DEBUG_TAG, "Received context is not a activity.", ex);
            return theme;
        }

        if (activity.getWindow() == null)
        {
            Logger.d(DEBUG_TAG, "Parent activity is not visible.");
        } 
		else if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
        {
            Logger.i(DEBUG_TAG, "The parent of Dialog is fullscreen.");

        }
		else 
		{
			Logger.i(DEBUG_TAG, "The parent of Dialog is not fullscreen.");
            theme = android.R.style.Theme_Translucent_NoTitleBar;					
		}
        
        return theme;
    }

    private void initWebView()
    {
        // Transparent background so the translucent dialog theme shows through until the page
        // paints.
        this.webView =  new UploadWebView(getOwnerActivity());
        webView.setBackgroundColor(0x00000000);

        if (android.os.Build.VERSION.SDK_INT >= 11)
        {
            // From API level 11 the WebView is drawn with a software layer.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Each bridge callback is mapped onto this dialog's fields, listener and views.
        bridge = new OfferWallWebViewClient(webView, new OfferWallWebViewClient.OfferWallListener()
        {
            @Override
            public void onPageLoaded()
            {
                loading = false;
            }

            @Override
            public void onPromotionResult(boolean isReady)
            {
                ready = isReady;
            }

            @Override
            public boolean isPromotionPending()
            {
                // Answers with the ready flag set by onPromotionResult.
                return RalnevanAdOfferwall.this.isReady();
            }

            @Override
            public void onDismissWindow()
            {
                // cancel() dismisses the dialog, which runs the dismiss listener set in onCreate.
                cancel();
            }

            @Override
            public RalnevanAdListener getListener()
            {
                return listener;
            }

            @Override
            public RalnevanAd getAd()
            {
                return RalnevanAdOfferwall.this;
            }

            @Override
            public boolean shouldHandleUrl(String url)
            {
                return RalnevanAdOfferwall.isOfferwallUrl(url);
            }

            @Override
            public void onLoadFailed(final WebView webView)
            {
                // Records lastUrl only when the current URL is not already an error page, so it
                // keeps the last real page; the error HTML is then loaded as data, and reloadAd
                // treats URLs starting with data:text/html; as error pages.
                if (!RalnevanAdOfferwall.isErrorPageUrl(webView.getUrl()))
                {
                    lastUrl = webView.getUrl();
                }
                //show an error page
                webView.loadData(HtmlBuilder.buildHtmlPage(Text.translate("ネットワークエラー"), Text.translate("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"), true),
                                    "text/html; charset=utf-8", "UTF-8");
            }

            @Override
            public void showFallback(final WebView webView)
            {
                try {
                    //open network error and stops loading
                    String tmessage1 = "ネットワークエラー";
                    String tmessage2 = "インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。";
                    String tmessage3 = "OK";
                    tmessage1 = Text.translate(tmessage1);
                    tmessage2 = Text.translate(tmessage2);
                    tmessage3 = Text.translate(tmessage3);
                    // Shows a confirm dialog whose OK button loads the inline error page;
                    // stopLoading runs right after the dialog is shown, not after OK is pressed,
                    // and any exception is only logged.
                    DialogManager.getInstance().showConfirm(tmessage1, tmessage2, tmessage3, new DialogManager.DialogCallback() {
						@Override
						public void onOk() {
							onLoadFailed(webView);
						}
                    });
                    stopLoading();
                }catch (Exception ex){
                    Logger.e("AdOfferWallDialog", "Could not show network error dialog.");
                }
            }

            @Override
            public void onPageLoadStarted()
            {
                // Progress view visibility follows the bridge's page start and finish events.
                showProgressView();
            }

            @Override
            public void onPageLoadFinished()
            {
                hideProgressView();
            }

            @Override
            public NotificationBadge getProgressView()
            {
                // Returns the toolbar field, which is null unless assigned elsewhere.
                return toolbar;
            }

            @Override
            public ImageView getBadgeImage()
            {
                return gameIconView;
            }

            @Override
            public Activity getHostActivity()
            {
                return getOwnerActivity();
            }

            @Override
            public void setBackButtonEnabled(boolean enabled){
                if(backButton !=null){
                    backButton.setEnabled(enabled);
                }
            }

            
        });

        webView.setWebViewClient(bridge);
    }
 
    /**
     * Returns null when the id is 0 or not in the dashboard layout, which is why the listeners in
     * onCreate check each button.
     */
    private ImageButton findButton(int id)
    {
        return (ImageButton) dashboardLayout.findViewById(id);
    }

    /**
     * Returns 0 when there is no owner activity, and findViewById then finds nothing.
     */
    private int getResourceId(String resourceName)
    {													 
        final String DEBUG_TAG = "AdOfferWallDialog";
        Activity parentActivity = getOwnerActivity();
        int result;

        if (parentActivity == null)
        {
            Logger.d(DEBUG_TAG, "Failed to get resource identifier due to an internal error.");
            result = 0;
        }
        else
        {
            result = parentActivity.getResources().getIdentifier(resourceName, "id", parentActivity.getPackageName());
        }

        return result;
    }
	
    protected void showProgressView()
    {
        // Null checks are needed because the bridge can call these before onCreate has found the
        // progress view.
        if (progressView != null)
        {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgressView()
    {
        if (progressView != null)
        {
            // INVISIBLE rather than GONE keeps the view's space in the layout.
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // A back key press steps back through the WebView history while the dialog is showing;
        // with no history it falls through to the default handling, which can cancel the dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
            case KeyEvent.KEYCODE_BACK:
                {
                    if (isShowing() && (webView != null) && webView.canGoBack())
                    {
                        webView.goBack();
                        return true;
                    }
                    break;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    static boolean isOfferwallUrl(String url)
    {
        boolean isOfferwallUrl = false;
        Uri uri = (url != null) ? Uri.parse(url) : null;
        if (uri != null)
        {
            // Only the path is compared, so any host or query string matches as long as the path
            // is /_xpromo_show_offerwall.
            isOfferwallUrl = "/_xpromo_show_offerwall".equals(uri.getPath());
        }

        return isOfferwallUrl;
    }

    static boolean isErrorPageUrl(String url)
    {
        // A null URL counts as an error page, so reloadAd takes its go-back branch when the
        // WebView has no URL.
        return (url == null) ||
               url.startsWith("data:text/html;");
    }

    /**
     * Returns true when it started a navigation: stepping back past error pages or reloading the
     * offerwall page; returns false for any other page or a null WebView.
     */
    final boolean reloadAd()
    {
        final String DEBUG_TAG = "AdOfferWallDialog";

        if(webView !=null)
        {
            Logger.v(DEBUG_TAG, "reloading ad:" + webView.getUrl());
            if (isErrorPageUrl(webView.getUrl()))
            {
                Logger.v(DEBUG_TAG, "go back to:" + lastUrl);
                WebBackForwardList l = webView.copyBackForwardList();
                // Example: history [offerwall, error, error] with current index 2; goBack 1 reads
                // index 1, an error page, so the loop goes on; goBack 2 reads index 0, the
                // offerwall, so it stops and goBackOrForward(-2) is called.
                int current = l.getCurrentIndex();

                int goBack;
                for (goBack = 1; goBack <= current; ++goBack)
                {
                    WebHistoryItem i = l.getItemAtIndex(current - goBack);
                    if (i == null || !isErrorPageUrl(i.getUrl()))
                    {
                        break;
                    }
                }
                Logger.v(DEBUG_TAG, "goBackOrForward(-" + goBack + ")");

                webView.goBackOrForward(-goBack);
                loading = true;
            }
            else if (isOfferwallUrl(webView.getUrl()))
            {
                Logger.v(DEBUG_TAG, "reloading...");
                webView.reload();
                loading = true;
            }
            else
            {
                Logger.v(DEBUG_TAG, "dont reload.");
                return false;
            }
            return true;
        }
        else 
        {
            return false;
        }
    }

    /**
     * Turns the promotionCount.get response into the caller's callback: the count on success,
     * NETWORK_ERROR on a server error or transport failure.
     */
    private static final class PromotionCountCallback extends JsonResponseHandler
    {
        private OnGetNumberOfAdsComplete callback = null;
        
        PromotionCountCallback(OnGetNumberOfAdsComplete callback)
        {
            // No extra handler context is passed to JsonResponseHandler.
            super(null);
            this.callback = callback;
        }
        
        @Override 
        public final void onSuccess(final JSONObject response)
        {	
            try
            {
                // A missing or non-integer count raises JSONException, which is reported as
                // INTERNAL_ERROR.
                int count = response.getInt("count");
                if(callback != null) 
				{
                    callback.onSuccess(count);
                }
            }
            catch(JSONException e)
            {
                callback.onError(ErrorCode.INTERNAL_ERROR);
            }            
        }
        
        @Override
        public final void onError(final com.ralnevan.android.Error ralnevanError, final JSONObject response)
        {
        	// Server-reported errors and transport failures are both reported as NETWORK_ERROR.
        	if(callback != null) 
			{
                callback.onError(ErrorCode.NETWORK_ERROR);
            }        
        }
        
        @Override
        public final void onFailure(final Throwable exception, String responseBody)
        {
        	if(callback != null) 
			{
                callback.onError(ErrorCode.NETWORK_ERROR);
            }        
        }        
    }
}
