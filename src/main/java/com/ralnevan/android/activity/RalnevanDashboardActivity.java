/*
 * Shows a full-screen web dashboard that callers open through launch, and reports back to them
 * through a local result broadcast. launch registers the caller's receiver and starts this
 * activity with an optional response id and start URL. onCreate then builds the layout from
 * resources looked up by name and wraps it so the footer hides while the keyboard shows. It loads
 * the API host's dashboard, a POST, or an http/https GET. The inner DashboardWebViewClient
 * overrides WebClient hooks for session, logout, purchase, mailto and notification URLs, and
 * leaving through dismiss or a diary/minimail response broadcasts a ResultType with the stored
 * response id. File uploads pass from FileChooserChromeClient through uploadMessage to
 * onActivityResult.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UrlHandler;
import com.ralnevan.android.jp.CommunityButtonController;
import com.ralnevan.android.jp.BalanceController;
import com.ralnevan.android.jp.widget.UploadWebView;
import com.ralnevan.android.jp.widget.WebClient;
import com.ralnevan.android.jp.widget.NotificationBadge;
import com.ralnevan.android.korean.KROllehController;
import com.ralnevan.android.korean.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.ui.KeyboardAwareLayout;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlUtils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Implements VisibilityListener so the KeyboardAwareLayout built in onCreate can call
 * onVisibilityChanged whenever the soft keyboard appears or disappears.
 */
public class RalnevanDashboardActivity extends RalnevanUiActivity implements KeyboardAwareLayout.VisibilityListener {
    private static String LOG_TAG = "RalnevanDashboardActivity";
    /**
     * Static, so it is shared by every instance in the process: onPause sets it and
     * consumeWasPaused reads and clears it.
     */
    private static boolean wasPaused = false;
    protected WebView webView;
    private UrlHandler webViewClient;
    private RelativeLayout rootLayout;
    private ImageButton backToGameButton;
    private ImageButton reloadButton;
    private ImageButton backButton;
    private View footerView;
    /**
     * Read from the launching intent in onCreate and echoed in every result broadcast, so the
     * receiver can match the result to its request; it stays null when the launcher passed none.
     */
    private String responseId;
    private LinearLayout progressView;
    private NotificationBadge progressBar;
    private ImageView badgeView;
    /**
     * Pending upload callback, set by openFileChooser and delivered then cleared in
     * onActivityResult for request code 1.
     */
    private ValueCallback<Uri> uploadMessage;

    public enum ResultType {
        DISMISS,
        ERROR
    }

    /**
     * Both the IntentFilter built in launch and the intent sent by sendResult use this action, the
     * canonical class name plus ".Result", so the two must stay in step.
     */
    private static String getResultAction() {
        return RalnevanDashboardActivity.class.getCanonicalName() + ".Result";
    }

    /**
     * Needs ActivityStorage to hold a current activity. The receiver is registered with the
     * application context's LocalBroadcastManager before the activity starts, so it is in place
     * before any result can be sent.
     */
    public static void launch(String responseId, String futureResponseUrl, BroadcastReceiver receiver) {
        NotificationCenter.postNotification(0);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getResultAction());
        Activity currentActivity = ActivityStorage.getInstance().getActivity();
    	LocalBroadcastManager.getInstance(currentActivity.getApplicationContext()).registerReceiver(receiver, intentFilter);
        Intent intent = new Intent();
        // Extras are added only when non-null; onCreate reads them back with getStringExtra, which
        // yields null for a missing extra, so a null URL selects the default dashboard.
        if (responseId != null) {
            intent.putExtra("response_id", responseId);
        }
        if (futureResponseUrl != null) {
            intent.putExtra("default_url", futureResponseUrl);
        }
        // launch never sets "post_data", so activities started through it always take the GET
        // branch in onCreate.
        intent.setClass(currentActivity, RalnevanDashboardActivity.class);
        currentActivity.startActivity(intent);
    }

    /* The names the platform delegate and the services use for launch. */
    public static void start(String responseId, String futureResponseUrl, BroadcastReceiver receiver) {
        launch(responseId, futureResponseUrl, receiver);
    }

    public static void openUrl(String responseId, String futureResponseUrl, BroadcastReceiver receiver) {
        launch(responseId, futureResponseUrl, receiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which happens further down once the
        // layout is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When the SDK is not ready, the app's launch activity is started with CLEAR_TOP; this
        // method still goes on to build the dashboard afterwards.
        if (!Ralnevan.isReady()) {
        	try {  
                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());  
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
                startActivity(i);  
            } catch (NullPointerException npe) {  
            	throw new RuntimeException("No main activity found");  
            }  
        }
        Intent intent = getIntent();
        responseId = intent.getStringExtra("response_id");
        final String futureResponseUrl = intent.getStringExtra("default_url");
        final byte[] postData = intent.getByteArrayExtra("post_data");
        Logger.debug(LOG_TAG, "Dashboard Activity onCreate called. responseId="+responseId);
        try {
        	// The layout and every view id are resolved by name at runtime, so the host app's
        	// resources must define these names; a missing name yields id 0.
        	int id = getResources().getIdentifier("ralnevan_dashboard", "layout", getPackageName());
			rootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(id, null);
			int webViewHolderId = getResources().getIdentifier("ralnevan_dashboard_webview_holder", "id", getPackageName());
			LinearLayout webViewHolder = (LinearLayout)rootLayout.findViewById(webViewHolderId);
			// The web view is created in code and placed into the holder view rather than inflated
			// from the layout.
			webView = new UploadWebView(this);
			// The client's constructor can throw SDKException; the outer catch then skips
			// everything after this point, including setContentView.
			webViewClient = new DashboardWebViewClient(webView);
			webView.setWebViewClient(webViewClient);
			if (webViewHolder != null)
				webViewHolder.addView(webView);
			else 
				Logger.warn(LOG_TAG, "Webview holder is null!!");
			// The chrome client supplies the openFileChooser hooks that feed uploadMessage.
			webView.setWebChromeClient(new FileChooserChromeClient());
			footerView = rootLayout.findViewById(getViewId("ralnevan_dashboard_footer"));
			backToGameButton = findImageButton(getViewId("ralnevan_footer_back_to_game"));
			reloadButton = findImageButton(getViewId("ralnevan_footer_reload"));
			backButton = findImageButton(getViewId("ralnevan_footer_back"));
			// Starts disabled; onPageFinished re-enables it whenever the web view has history to
			// go back to.
			backButton.setEnabled(false);
			ImageView backToGameIcon = (ImageView)rootLayout.findViewById(getViewId("ralnevan_footer_back_to_game_icon"));
			badgeView = backToGameIcon;
			// The footer's back-to-game icon shows the host application's own launcher icon.
			backToGameIcon.setImageDrawable(getPackageManager().getApplicationIcon(getApplicationInfo()));
			progressView = (LinearLayout)rootLayout
				.findViewById(getViewId("ralnevan_dashboard_progress_view"));
			// The spinner stays hidden until onPageStarted shows it for the first load.
			hideProgress();

			progressBar = (NotificationBadge)rootLayout.findViewById(getViewId("ralnevan_dashboard_header"));
			// The wrapper reports keyboard visibility to this activity, which then hides or shows
			// the footer in onVisibilityChanged.
			KeyboardAwareLayout keyboardLayout = new KeyboardAwareLayout(this);
			keyboardLayout.setListener(this);
			keyboardLayout.addView(rootLayout);
			setContentView(keyboardLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			// Set up button click listeners.
			if (backToGameButton != null) {
			    backToGameButton.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	RalnevanDashboardActivity.this.dismiss();
			        }
			    });
			}
			if (backButton != null) {
			    backButton.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
                    	// Unlike onBackPressed, this button only steps back through history and
                    	// never dismisses the activity.
                    	if (webView.canGoBack())
                    		webView.goBack();
			        }
			    });
			}
			if (reloadButton != null) {
			    reloadButton.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	webView.reload();
			        }
			    });
			}
			// Load dashboard.
			if (futureResponseUrl == null) {
				try {					
					// The dashboard address is the API host with "/_dashboard" appended by plain
					// concatenation; for a host H the result is H/_dashboard.
					String dashboardUrl = ServerConfig.getInstance().getApiHost() + "/_dashboard";
					webView.loadUrl(dashboardUrl);
				} catch (SDKException e) {
					e.printStackTrace();
				}
			} else { // Load user specified url in webview
				// A POST is used only for a non-empty body; an empty array falls through to the
				// GET path.
				if (postData != null && postData.length > 0) {
					webView.postUrl(futureResponseUrl, postData);
				} else {
					try {
						URI url = new URI(futureResponseUrl);
						if(url.getScheme() != null &&
						   (url.getScheme().equalsIgnoreCase("http") || 
						    url.getScheme().equalsIgnoreCase("https")))
							webView.loadUrl(futureResponseUrl);
						else{
							Logger.error (LOG_TAG, "Invalid URL format");
							Logger.verbose (LOG_TAG, " in " + futureResponseUrl);
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Set on every pause, whether or not the activity is finishing.
    	wasPaused = true;
    }
    
    @Override
    protected void onStop() {
    	if (webView != null) {
    		// Clears the web view's cache, including disk files, every time the activity stops,
    		// not only when it finishes.
    		webView.clearCache(true);
    	}
    	// Balance buttons and the community badge are refreshed only when the dashboard is
    	// closing. A RuntimeException from either is logged so that super.onStop still runs.
    	if (isFinishing()) {
    		try {
    			BalanceController.getInstance().updateButtons();
    			CommunityButtonController.getInstance().refreshBadge();
			} catch (RuntimeException e) {
				Logger.debug(LOG_TAG, "Could not update notification badge and/or balance.");
			}
    	}
    	super.onStop();
    }
    
    /**
     * Read-and-reset: the first call after a pause returns true and later calls return false until
     * the next pause.
     */
    public static boolean consumeWasPaused() {
    	boolean temp = wasPaused;
    	wasPaused = false;
    	return temp;
    }

    /** The name the login controller uses for consumeWasPaused. */
    public static boolean isLaunched() {
    	return consumeWasPaused();
    }

    /**
     * The empty body means the superclass's focus-change handling does not run for this activity.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }
    
    private ImageButton findImageButton(int imageButtonId) {
        return (ImageButton) rootLayout.findViewById(imageButtonId);
    }
    
    /**
     * Returns 0 when no id with this name exists in the app's package.
     */
    private int getViewId(String viewIdName) {
    	return getResources().getIdentifier(viewIdName, "id", getPackageName());
    }

    /**
     * An inner, non-static class, so it reaches the activity's buttons, progress view and dismiss
     * directly.
     */
    protected final class DashboardWebViewClient extends WebClient {
    	/**
    	 * Set only on the non-Korea path of shouldOverrideUrlLoading and read by
    	 * handleSessionCallback to decide whether to mark the user logged out.
    	 */
    	private boolean logoutOnExit = false;
    	/**
    	 * Set by the Korea error path when there is no page to go back to, and consumed once by
    	 * the next onPageFinished.
    	 */
    	private boolean clearHistoryOnLoad = false;
		public DashboardWebViewClient(WebView webview) throws SDKException { super(webview); }

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Every page start shows the spinner; onPageFinished or onReceivedError hides it
			// again.
			super.onPageStarted(view, url, favicon);
			Logger.verbose(LOG_TAG, "onPageStarted=" + url);
			showProgress();
		}

        @Override
        public final void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	// Writes cookies to persistent storage after every page; CookieSyncManager.getInstance
        	// throws IllegalStateException unless createInstance ran earlier in the process.
        	CookieSyncManager.getInstance().sync();
        	// The history is cleared once, after the error page has loaded, and the flag is reset
        	// so later loads keep their history.
        	if (clearHistoryOnLoad) {
        		view.clearHistory();
        		clearHistoryOnLoad = false;
        	}
        	hideProgress();
            // Keeps the footer back button in step with the history after each load.
            backButton.setEnabled(view.canGoBack());
        }
        
        @Override
        public final void onReceivedError(WebView view,  int errorCode, String description, String failingUrl) {
        	Logger.error (LOG_TAG, "onReceivedError" + errorCode + ":" + description);
        	Logger.verbose (LOG_TAG, " in " + failingUrl);
        	super.onReceivedError(view, errorCode, description, failingUrl);
        	// Loading is stopped before any replacement content is shown.
        	view.stopLoading();
        	// Only the Korea platform swaps in its own error page; elsewhere the web view's
        	// default error display stays and only the spinner is hidden.
        	if (Platform.isKorea()) {
            	// Goes back if there is history; otherwise clearHistoryOnLoad is set so that the
            	// history is wiped once the error page finishes loading.
            	if (view.canGoBack()) {
            		view.goBack();
            	} else {
            		clearHistoryOnLoad = true;
            	}
            	// Customized HTML data
            	String nwError = "";
            	// Builds a self-contained, fixed-width HTML error page whose icon is embedded as a
            	// data URI, so it renders with no network.
            	nwError += "<!DOCTYPE html><html><head>";
            	nwError += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />";
            	nwError += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
            	nwError += "<meta http-equiv=\"Cache-Control\" content=\"max-age=0\">";
            	nwError += "<title>다음 모바게</title>";
            	nwError += "</head><body>";
            	nwError += "<div style=\"width:300px; margin:0 auto; padding:96px 0px 0\">";
            	nwError += "<div style=\" background-color:#000; color:#FFF; border:solid 3px #acacac\">";
            	nwError += "<p style=\"border-bottom:solid 1px #3c3c3c; text-align:center;padding:8px 0;margin:0;background: -webkit-gradient(linear, left top, left bottom, from(#2f312e), color-stop(0.3, #262725), color-stop(0.5, #212220), color-stop(0.9, #171717), to(#303030));text-shadow:-2px -2px 3px rgba(0,0,0,0.5); font-weight:bold;color:#c8c8c8;\">네트워크 에러</p>";
            	nwError += "<div style=\" padding:22px 17px;\">";
            	nwError += "<p style=\" text-align:center; margin:0;\"><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGwAAABjCAYAAAB+MOUYAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDoxMTc4Mjk0MTJBMUZFMjExQkNBQUY0Mzc0MzkxREREQiIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo2MkU0NTNBNjFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo2MkU0NTNBNTFGNDQxMUUyQjczMDhCOTAzQTRBMTUzMiIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1LjEgV2luZG93cyI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjE4NzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjExNzgyOTQxMkExRkUyMTFCQ0FBRjQzNzQzOTFERERCIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+jNok9wAAGONJREFUeNrsXVtTW0e2bm1tiftdV0CATTwnnoqdh8yp5OQleT2TtzOV9/yyvMx5OPOUx1QleUtVpspTlfjEdojvNjiAAHMHYxDSrK+9lli0WrIASUCiXdUlgS57q79ync29fnsd9dBAgz0aJ8TZL/aSFRmHWLFDz7IUxMzRKPcjdW0TP7B1RdLVzxxJmB+DrxvEVkk+UYWw8oBGHDByP6jPMKF/s/8wb90DpBbfQw3ZRvyvfsb+T4BBdzyGkF0fK8xp9nX1q7wSSmB8a+FP/KMvx30ytsRd3X+7yfszCPPX3cRbh3CmZNHO0pB35rWAZmGpppADovTQbL7R7PXN9iy9wy8OnXLrkMs0TQgp9AgxfzfCJkXfJbC8xMqH/Ab1XZd9/ObYHVzfBz6gnKutS6z1sWWxfxWv9a/WftXU6kg1wmDn38e0cstjjU6/v1dbVrb9sxNtyz9r1JXZaDXEvflutE4s8spyLxH2b9DHTG/h9/TzTE6s1JCrdfWwPPgZ/lmLj4eXHkAfXhEw3UVGzWHlEEVqzaCxeUqvjdivVqOgn9A4uVYBWvoLYtLDqNrNI3/0vvjQNtG2iLbk5uhP3/aiZOKFhXtnbsfiQ7qBzG8nzAWpXDYfOTn6LBZ0jEfWLf9i+yKqOT11DrvCiPZ3zsjQfr0QQiFpn6XfD0+Ni6zjY+HvTVkpK1VbdGIaK5xjCHqXPtS/hOjfeexbiFhQL9nZfMK0YTp/+Y+UtUGCBQpXsTMpXjc/tULXmdrzlwzX0y2j7MYg1Jw/xh8Vtk0B+SpXZ//FVpnSwRdZzbI/FbU3ovD0XnKT7PcFJeaw0yRmkjCmOoN4d3JvLkhlrbWvG7uzx+xWBdCx5TaPpv0L42Ttb+1/S/ofZ96LqjAxL9W39CW4TvVunu6S7wMjWHC1i3EyFV2Yq9pCiycPLN3Ylj1jcrXf8P0Y8h2ahuovqPztUoFHEZG5QTzaEoEJTPM0RpDyJrkvaCXz+XSEHqtaQfbS/+1VM+2iOlayDNr7nr+/+t62wWGLQwRYxnWBXZ5wMlihM0v0fGuEjzgxvqRcKgx7OgVTpUqLuNWuNP3ZkTKbS0lG+4RIVLe/K0X/wn6XEZtlnAX9yX25WjsH3+jzKsnMXhHW7xDzq9ppnTGoMhyQcxeX0mNJZgjLTyZsl3tQPzg8eeo/eOc0sHN2f+nfyM2K0OkRSvZnjYjfGAlqfFNfvEw4ZVydoZKB1Ld5G8z5lKmevLUk5nt62EkyCjSv8rtakq/TSyzzFM1ctJkJL4ClB+rP0lSprNvVJgDqTS5mxMbwLFEAlfK+2vxE7X2NZCwYFJ9i9Khxq/gkjhZ0hc+ylXXz8jQmTq+IJA0f+3b/8WlQtDeaKhk1vYnf/Ys1dMOcHs2lOMoVlq1xsa4aUbrUkE8Jz9xe1XxQnBUxLKbYqhHQTtt8oSF+VLAaXmQRl7Oz02rXRz1NWQbe7uTbiLM3fdZ8j4sUDQ7RGcq3nCyhRXZxVXa2F8G0l/N1PkUFhzhIHuBJYDgR+F+PzwF0tvy/4bvHv0lRkUAhGGqpGxBhWpctpbdBq4+vYCqJzcrjPGn+06dxLe/nJ0dqM1fujx7yPCvuZbCZSmtdE+rlNHlNd1w0w27zgPiTMv5nJrUd7t3lQ3IZVFLSJhw3CIoLdpnRl5IZ3r0oGs+YWUoqWfsEWgptBqUFG6O0nGOwmmkKnW1t70fdL5PsHEGAaeJiygvDdqK+XGHDGp0AQT0/LNPOgwG8TlQ6XLGhMjWe97i3vJNHsQYKcN0qVa5FBzd6DjZ+mpN07c0k2vJt0XJMCCkQjdmQMxNN/l1Ydfh/H+w7WxaZFjiPwUuWnw/pLKIS6+JSQHVsPK8xj7hXEO2G5nmJhK1nxNDTe6SM9m2+/ew/RQJzkrdGQq2v8dQtcWmS38/8Wp/7iVm4Etr3EnJbvlf2JWS9chTSDNb9aBvO4gDqlNL0MbVBdGgYHVOt6KgtCTT8qWg0o7ZNapwx4EIsPL8HyTw3hU3RaDzjIHJXfwLz4rhHn5GBq0iOpZ/fE9Vi4fXxsR9FRCjUVLYtw+zvuF/lJ1KEa1u4KLCPBlVFrRFI8/fCkn2m3/EksTSQ8oqj9uDbX+fLWzKoqqdpv+uYzxDwWl4Z3lcoyE21k8HRBN0yJ8r/9fE8pWBBx9WzJH2lKytJ8ioR9hw6TQzzdWfvHZ2OPE6rG8FfqnqvT8FP/ddNnrdjhR/ZaUXtfUiArwpN7nwPj2tv/hWGFZv/WP0I2wAFjg7xRxnVDUiNTKVOc2w2whXPHsMi7D7T2oX7kcSUowmxa3TEBtNutx1pw/ICSrlMmKvQ4HgKdqX+P0G15amXpfyjsw1Sy9eW2mlWKCMgs7KxC2WkI/bHQ8vsGNCNn8D2mgD8G9S6SUcGJtHzRrU1pT6L4eEkxV+L+uLHJZ5xRfNiqmxCI0kjtpdG5IpbCT4FvrXXmyT7ZVfxThMjgsR5NN33LnbjEomsKbk5xSdOI6R1YC1s+31lV5NPzAXv6vFoJfNuzVnSl+jpmZZ4PnTQRkQ0fIgeIbW9zRWN/8U3r8mO6oXPY+X0JgkYfHcOplTX5w+7kyPc2mYEuUPOZbv4ze6hmYM5OrQGEa3KBrHIbMW4Q7QrKLYk9rdj6ObT8uvTRsS+dGNhq0MHZe1+vCfA+pUAFg3Fv6nXbJe1TPbr5cy1Z9Qwqe9nbxYKSxwLCo1YDgzqe9l1EDcGwV3GmRfCbsUqqSc2rS5/s0Lf4mrvdrmB4cS4/8Sp5i8BCSF9OOEoDEBcIM6eUoajNoqM8/i8cB5CexI2kwYJ9yQVVaXpM5Fy0T6Kv5Sl0PuFHb3R4OsJ8ljkv40Yc3gg6x6FEZHAeVDU2L0VSd2MdcgtKJMJ48c+VjB4Vd4x03o6T1XyFhsYrVFKs0Hvv9+a1nW7PFs/VDhCX+Wcx10rV70BZD4hb4WFi5b3qvUbOQpz5e9qLgdXdV3bemV/YSq0fC7rMnrO2c2y9lNOMOvD+Oo3Hri4ZYvZ2b8TROSzJi7vhtVmN9Dn6IBkNjLt2nmfL0WtAeZfaztkrMcRC7o5YqsnlZV/VaqItY1+0mF33o5QZVZxY3wg6a+K1rjaH7M3XcFbHlBGwbiCaVkcM3+G8kcS8Dqgcy/Z2jlqpfWkgwzHuPe+SdzyF2SkTdFTLLZQbhRXRd56iO62/zPqwMDVAkY/8VhFlE+tXbsNqPXx2bmhS13flE0ONoOtDLzuDuhkwmh1yVKk6nTQa+yMVgA0XAw3tTq7t0yOb0I5G+o9mRnVN0VcKflw3Ok4wBGnMKYn1A95bOQqpizEbxbqjYm/ZbcBkOa2fGmWeh/JnQcuZ6sSy1tbgpsJ2WuUxZ3kCLS4ubMYrS9yAu4mOZOyYQ9JLs8GCGofT3bNZ2jYYAhUCe0G/ZT8mMHdMkkkuSbYg0fKdTh5ngf46u16RAmsMXY0J+cvI2YPA9D4oKKAtj8TF7WlmPoz6Z95eBx0NpttxYU1zV6NkVPr0BPQyvZvHOXr8tM52sJVuzFAEX3xqCWIhmpBKVZ8ZtSMZAOYkgZ4QqJXuZgjDfh3B45YDrhiuVkkwkcBwdTN1mSVHYPzzB1QotzEi6UtHt6Y5uxZuVcrTHwnEMeXWzXXPNXqAOLDHTs4xOSBkOjeXYvmJ1V0sc8XbT/F6tTSu51OikQCtiH2TqxDBI8IpM6R2O2LUzTc8B3A79GEj0ZaPl5ZTm72/TVfS8t8y7ANSbelFdT12MtbyvR5c5+KNHBpw00JYc8tdMBx+rvc7AjYNtc5y1NCJGO8aXXUWHfRZqFJ9NuFIXKstIDBFpLpM/mIZY2YYk25dAMGgIBLY1Vd+a3PZ0hwZ+Tqk=\" width=\"54\" height=\"49\" ></p>";
            	nwError += "<p style=\"margin-bottom:0; line-height:1.5;\">네트워크 연결 상태를 확인 하시고 다시 실행해 주세요.</p>";
            	nwError += "</div></div></div></body></html>";
            	// A null base URL with failingUrl as the history URL records the error page in
            	// history under the URL that failed.
            	view.loadDataWithBaseURL(null, nwError, "text/html", "UTF-8", failingUrl);
        	}
        	// Reached on every platform, so the spinner never stays up after an error.
        	hideProgress();
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    		Logger.verbose (LOG_TAG, "shouldOverrideUrlLoading" + url);
    		String urlPath = Uri.parse(url).getPath();
        	// The superclass gets the first chance at every URL; true means it has been handled
        	// and nothing below runs.
        	if (super.shouldOverrideUrlLoading(view, url)) {
        		return true;
        	}
    		// On Korea, an exact, case-sensitive "/_from_sdk" path is opened outside the web view
    		// through the proxy activity. Elsewhere, a case-insensitive "/_logout" path sets the
    		// flag and any other path clears it, so the flag reflects only the latest navigation.
    		if(Platform.isKorea()){
        		if(urlPath.equals("/_from_sdk")){
        			Logger.verbose (LOG_TAG, "show url in default browser:" + url);
        	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	        RalnevanProxyActivity.startActivityViaProxy(view.getContext(), intent);
        			return true;
        		}
        	} else {
	        	if (urlPath.equalsIgnoreCase("/_logout")) {
	        		logoutOnExit = true;
	        	} else {
	        		logoutOnExit = false;
	        	}
        	}
        	// Returning false lets the web view load the URL itself.
        	return false;
        }
        
        @Override
        protected final void handleSessionCallback(String url) throws SDKException {
        	// The URL is parsed into a Bundle, and any "please_login" key, whatever its value,
        	// closes the dashboard. The user is also marked logged out only if the latest
        	// intercepted navigation was "/_logout".
        	Bundle map = UrlUtils.parseUrlToBundle(url);
        	if (map.containsKey("please_login")) {
        		if (logoutOnExit) {
        			RalnevanSdk.getInstance().deleteUserSession(true);
        		}
        		RalnevanDashboardActivity.this.dismiss();
        	}
        }
        @Override
        protected final void handleOauthCallback(String url) throws SDKException {
    	} 
        @Override
        protected final void handleLoginSession(String url) throws SDKException {
        } 
        
        @Override
        protected final void handleLoginCancel(String url) throws SDKException {
        }
        @Override
        protected final void handleLogout(String url) throws SDKException {
        	// Logs out with callbacks that do nothing and passes this activity's web view client
        	// as the second argument.
        	RalnevanSdk.getInstance().logoutWithWebView(
	    		new Ralnevan.OnLogoutComplete() {
				@Override
				public void onSuccess() {
				}
				@Override
				public void onCancel() {
				}
			}, RalnevanDashboardActivity.this.webViewClient); 
    	}
        @Override
        protected final void handleIabPurchase(String url) throws SDKException {
        	// Acts only when the URL carries "order_id"; "unit_price" is passed on as the usdPrice
        	// argument.
        	Bundle urlBundle = UrlUtils.parseUrlToBundle(url);
    		Logger.verbose(LOG_TAG, "urlBundle=" + urlBundle);
        	if(urlBundle.containsKey("order_id")){
        		String orderId = urlBundle.getString("order_id");
        		String productId = urlBundle.getString("product_id");
        		urlBundle.getString("type");
        		String usdPrice = urlBundle.getString("unit_price");
        		// When in-app billing is unavailable the purchase URL is ignored and the page
        		// stays as it is.
        		if (isGoogleBillingEnabled())
        			GoogleInAppBillingV3Controller.getInstance().purchase(orderId, productId, usdPrice, new GoogleInAppBillingV3Controller.PurchaseCallback() {
        				@Override
        				public void onSuccess() {
	            			// Success, failure (cancel) and error each load a different result page from the
	            			// controller, so the web page shows the outcome.
	            			loadPurchaseResult(GoogleInAppBillingV3Controller.getSuccessPath());
        				}

        				@Override
        				public void onFailure(int response) {
        					loadPurchaseResult(GoogleInAppBillingV3Controller.getCancelPath());
        				}

        				@Override
        				public void onError(int response, String message) {
        					loadPurchaseResult(GoogleInAppBillingV3Controller.getErrorPath());
        				}
        				
        				// Refreshes SDK state first, then joins the API host and the relative URL
        				// by plain concatenation with no separator added; an SDKException is only
        				// logged.
        				private void loadPurchaseResult(String relativeUrl) {
        	            	String completeUrl;
        					try {
        						RalnevanSdk.getInstance().refreshState();
								completeUrl = ServerConfig.getInstance().getApiHost() + relativeUrl;
	        					loadUrlPlain(completeUrl);
							} catch (SDKException e) {
				    			Logger.warn (LOG_TAG, "cannot show coin purchase complete page.", e);
							}
        				}
        			});
        	}

        }
        
        @Override
        protected final void handleTstorePurchase(String url) throws SDKException {
        	Bundle urlBundle = UrlUtils.parseUrlToBundle(url);
    		Logger.verbose(LOG_TAG, "urlBundle=" + urlBundle);
        	// Acts only when "t_id" is present. "bp_port" must be a decimal integer, otherwise
        	// parseInt throws NumberFormatException out of this handler.
        	if(urlBundle.containsKey("t_id")){
            	final String appId = urlBundle.getString("app_id");
            	String productId = urlBundle.getString("product_id");
            	String tId = urlBundle.getString("t_id");
            	String price = urlBundle.getString("price");
            	String bpIp = urlBundle.getString("bp_ip");
            	int bpPort = Integer.parseInt(urlBundle.getString("bp_port"));
        		KRTStoreController.getInstance().purchaseItem(appId, productId, tId, price, bpIp, bpPort, 
        				new KRTStoreController.OnPurchaseComplete() {
        					@Override
        					public void onSuccess(int status) {
        		            	String completeUrl;
								try {
									RalnevanSdk.getInstance().refreshState();
	        		            	completeUrl = ServerConfig.getInstance().getApiHost() + "/_coin_done";
	        		            	// The status is appended as a query parameter; for status 0
	        		            	// the page is H/_coin_done?type=1&status=0 for API host H.
	        		            	completeUrl = completeUrl + "?type=1&status=" +  String.valueOf(status);
	        	        			loadUrlPlain(completeUrl);
								} catch (SDKException e) {
									e.printStackTrace();
								}
        					}
        					@Override
        					public void onError(com.ralnevan.android.Error error) {
        						Logger.warn(LOG_TAG,  "Cannot complete T Store purchase:" + error);
        						// A failed purchase closes the dashboard with a DISMISS result,
        						// the same as the back-to-game button.
        						RalnevanDashboardActivity.this.dismiss();
        					}
        				});
        	}
        }
        @Override
        public final void handleOllehPurchase(String url) {
        	Bundle urlBundle = UrlUtils.parseUrlToBundle(url);
    		Logger.verbose(LOG_TAG, "urlBundle=" + urlBundle);
        	// Acts only when "di_id" is present; the "user_id" value is passed on as the passport
        	// number.
        	if(urlBundle.containsKey("di_id")){
            	final String passportNumber = urlBundle.getString("user_id");
            	final String appId = urlBundle.getString("app_id");
            	final String ollehAppId = urlBundle.getString("olleh_app_id");
            	final String diId = urlBundle.getString("di_id");
            	KROllehController.getInstance().purchaseItem(passportNumber, appId, ollehAppId, diId,
            			new KROllehController.OnPurchaseComplete() {
            				@Override
            				public void onSuccess(int status) {
								try {
									RalnevanSdk.getInstance().refreshState();
	        		            	// Builds the same completion page as the T store path, with
	        		            	// type=1 and the status returned by the controller.
	        		            	String completeUrl = ServerConfig.getInstance().getApiHost() + "/_coin_done";
	        		            	completeUrl = completeUrl + "?type=1&status="
	        		            							  +  String.valueOf(status);
	        	        			loadUrlPlain(completeUrl);
								} catch (SDKException e) {
					    			Logger.warn (LOG_TAG, "cannot show coin purchase complete page.", e);
								}
            				}
        					@Override
        					public void onError(com.ralnevan.android.Error error) {
        						Logger.warn(LOG_TAG, 
        									"Cannot complete Olleh purchase:" + error);
        						RalnevanDashboardActivity.this.dismiss();
        					}
            			});
        	}
        }

        @Override
        protected final void handleLoginSdkOutCallback(String url) {
        }
        
        @Override
        protected final void handleMailtoLink(String url) {
        	// Mail links become an ACTION_SENDTO intent, started through the proxy activity rather
        	// than loaded in the web view.
        	Intent i = new Intent();
        	i.setAction(android.content.Intent.ACTION_SENDTO);
            i.setData(Uri.parse(url));
            RalnevanProxyActivity.startActivityViaProxy(RalnevanDashboardActivity.this, i);
        }            
        
        @Override
        protected final void updateNotificationCount(int totalCount, int countGame) throws SDKException {
            // The total count goes to the badge; the game badge shows only for a positive
            // countGame, and INVISIBLE keeps its layout space when hidden.
            if (progressBar != null) {
                progressBar.setCount(totalCount);
            }
            if (badgeView != null) {
                if (countGame > 0) {
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setVisibility(View.INVISIBLE);
                }
            }
        }
        @Override
        protected final void handleDiaryResponse() {
            // Diary and minimail responses report has_completed as true, unlike dismiss, and
            // finish without posting notification 1.
            RalnevanDashboardActivity.this.sendResult(ResultType.DISMISS, true);
            RalnevanDashboardActivity.this.finish();
        }
        @Override
        protected final void handleMinimailResponse() {
            RalnevanDashboardActivity.this.sendResult(ResultType.DISMISS, true);
            RalnevanDashboardActivity.this.finish();
        }
        @Override
        protected final void onLoadStarted() {
            // Mirrors onPageStarted so loads reported by the superclass also show the spinner.
            showProgress();
        }

        @Override
        protected final void onLoadFinished() {
            hideProgress();
        }
    }
    
    public final void showProgress() {
        // Null-checked because progressView comes from a by-name lookup that may find nothing.
        if (progressView != null)
        	progressView.setVisibility(View.VISIBLE);
    }
    public final void hideProgress() {
        // INVISIBLE rather than GONE, so the layout does not shift when the spinner hides.
        if (progressView != null)
        	progressView.setVisibility(View.INVISIBLE);
    }
    public final void dismiss() {
        // The result is broadcast before finish so the receiver hears about it while the activity
        // is still alive; every result sent in this class is DISMISS.
        sendResult(ResultType.DISMISS, false);
        NotificationCenter.postNotification(1);
        finish();
    }

    @Override 
    public void onBackPressed () {
    	// Hardware back walks the web history first and closes the dashboard only at its first
    	// page.
    	if (webView.canGoBack())
    		webView.goBack();
    	else
    		dismiss();
    }
    
    public final void sendResult(ResultType result, boolean isCompleted) {
        // The broadcast carries response_id, which may be null, result_type as a serializable
        // enum, and has_completed.
        LocalBroadcastManager.getInstance(getApplicationContext()).
        sendBroadcast(new Intent(getResultAction()).putExtra("response_id", responseId).
                putExtra("result_type", result).
                putExtra("has_completed", isCompleted));
    }

    public static boolean isGoogleBillingEnabled() {
    	// A static delegate, so handleIabPurchase and callers outside this class share one
    	// availability check.
    	return GoogleInAppBillingV3Controller.isAvailable();
    }

    /** The name the offer wall uses for isGoogleBillingEnabled. */
    public static boolean isInAppBillingAvailable() {
    	return isGoogleBillingEnabled();
    }
    
    @Override
    public final void onVisibilityChanged(boolean visible) {
        // Called when kbd is shown/hidden. When it's hidden, show footer, on kbd shown, hide footer.
        if (visible) {
        	// GONE rather than INVISIBLE frees the footer's space for the keyboard; showing it
        	// again restores the space.
        	if (footerView != null)
        		footerView.setVisibility(View.GONE);
        } else {
        	if (footerView != null)
        		footerView.setVisibility(View.VISIBLE);
        }
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the startActivityForResult call in FileChooserChromeClient. A
		// cancelled pick or missing data delivers null, and the callback is cleared so it is never
		// called twice. Other request codes fall through without action.
		if (requestCode == 1 && uploadMessage != null) {
			Uri result = null;
            if (data != null && resultCode == RESULT_OK)
                result = data.getData();
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
            return;
		}
		
	}
	
	/**
	 * Stores the callback that onActivityResult will complete; a second call before a result
	 * replaces the first.
	 */
	public final void setUploadCallback(ValueCallback<Uri> cb) {
		uploadMessage = cb;
	}
	
	/**
	 * These openFileChooser overloads do not override any WebChromeClient method; older WebView
	 * versions call them by signature, which is why they are marked unused.
	 */
	final class FileChooserChromeClient extends WebChromeClient {

		@SuppressWarnings("unused")
		public final void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            // The callback is stored before the picker starts so onActivityResult can find it.
            // acceptType and capture are ignored and only images are offered.
            setUploadCallback(uploadFile);
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(i, 1);
		}
		@SuppressWarnings("unused")
		public final void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
			// The shorter overloads forward with empty strings to the three-argument version,
			// which does all the work.
			openFileChooser(uploadFile, acceptType, "");
		}
		@SuppressWarnings("unused")
		public final void openFileChooser(ValueCallback<Uri> uploadFile) {
			openFileChooser(uploadFile, "", "");
		}
		
	}
}
