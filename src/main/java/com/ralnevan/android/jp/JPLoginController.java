/*
 * Drives the SDK's web-based login, token refresh, logout and SSO flows by loading signed server
 * URLs into a LoginDialog web view and reacting to the callback URLs that come back.
 * checkLoginStatus, showLogin and handleSsoCallback start a round trip. handleLoginCallback,
 * handleTokenUpdateResponse and handleLoginSdkOutCallback consume the server's replies, and
 * onAuthTokenSet stores the OAuth pair, restarts a refresh Timer and notifies PlatformListeners
 * through notifyLoginComplete. Instance flags such as loginSequence, waitingLoginComplete,
 * infoViewShown, loginEnabled and sessionResumed carry state between these callbacks, and a
 * receiver registered in the constructor feeds proxy-activity commands back in. updateCookies
 * writes identification cookies before requests, deleteUserSession erases them, and a remember-me
 * token lives in a KeyValueStore; when no local copy exists it is fetched from recently used apps.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.DialogController;
import com.ralnevan.android.LoginOptions;
import com.ralnevan.android.UrlHandler;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Ralnevan.OnLogoutComplete;
import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.analytics.SdkDeviceId;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.HttpClient;
import com.ralnevan.android.network.HttpRequest;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.ResponseCallback;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.network.util.CookieContext;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.ui.WebViewDialog;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HashUtil;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RequestBuilder;
import com.ralnevan.android.utils.SdkInfo;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.apptoappsso.RecentAppsStore;
import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.sharedkeyvaluestore.KeyValueStore;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;
import com.ralnevan.android.jp.widget.WebClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete RalnevanSdk whose state sits in instance fields that the web-view callbacks, the proxy
 * broadcast receiver, the lifecycle listener and the token timer all read and write, so the order
 * in which those callbacks arrive decides each flow's outcome.
 */
public final class JPLoginController extends RalnevanSdk {
    /**
     * Selects the flags buildBaseParams sets: ON_LAUNCH yields on_launch=1, ON_RESUME yields
     * on_resume=1, and any other value leaves both parameters empty.
     */
    private enum State {
        DEFAULT, ON_LOGIN, ON_LAUNCH, ON_RESUME, ON_INIT
    }
    
    /**
     * Progress of one login round trip. checkLoginStatus sets STARTED, every handleLoginCallback
     * sets CALLBACK_RECEIVED, onLoginComplete and the already_login branch set LOGIN_DONE, and
     * cancel or failure reset it to NOT_IN_SEQUENCE. Only the value seen before a callback
     * matters: handleLoginCallback honours no_reload only when that value was not NOT_IN_SEQUENCE.
     */
    private enum LoginSequence {
        NOT_IN_SEQUENCE, STARTED, CALLBACK_RECEIVED,LOGIN_DONE
    }

    /**
     * Query-parameter names shared by the SSO URL builders and the proxy broadcast parser. They
     * are public, static and not final, so reassigning one changes both the URLs built and the
     * parameters read back.
     */
    public static String userUpgradableKey = "user_upgradable";
    public static String skipBrowserSsoKey = "skip_browser_sso";
    public static String redirectUriKey = "redirect_uri";
    public static String ssoKey = "sso";
    public static String tokenKey = "token";
    public static String providerKey = "provider";
    public static String rememberMeTokenKey = "remember_me_token";
    public static String bundleSeedIdKey = "bundle_seed_id";
    
    /* package */ KeyValueStore kvsManager;
    
    /* package */ interface TokenCallback {
        // The interface to notify that the token is loaded/received.
        public void onTokenLoaded(Token token);
    }
    
    /* package */ interface UriCallback {
        // The interface to notify that the URI including the remember me token is precomputed.
        public void onUriReady(Uri uri);
    }
    
    /**
     * This is the handler called when the access token should be updated.
     */
    /* package */ Handler tokenHandler = null;
    /* package */ Timer tokenTimer = null;
    /**
     * Latest splash created by showSplash. The front-activity listener resumes it when paused,
     * onStop pauses it while showing, and hideSplash hides it.
     */
    private SplashView splash = null;
    /* package */ boolean paused = false;

    // push notification
    /* package */ boolean pendingTokenUpdate;
    /* package */ BroadcastReceiver pushReceiver;

    /**
     * False until the first onResume completes; after that every onResume sends the /_sdk_chk2
     * check. The /login_complete and /sso_response broadcasts reset it, so the resume that follows
     * those commands skips the check.
     */
    private boolean sessionResumed;
    /**
     * Copied from RalnevanDashboardActivity.isLaunched() in onResume. While it is true an
     * info_view reply cannot turn the info popup on, and handleLoginCallback clears it at its end.
     */
    private boolean launchedFromDashboard;
    /**
     * Set by the /login_complete broadcast and consumed by the next onResume. That resume either
     * notifies listeners or, when the stored credentials are empty, fetches new tokens first.
     */
    private boolean loginCompletePending;
    /**
     * Web-view dialog that every signed request of this class is loaded into. setupLoginDialog
     * rebuilds it for each new front activity, because it is created from that activity's context.
     */
    private LoginDialog loginDialog;

    // Handles launching the "outgoing" browser.  The url for outgoing is
    // retrieved with a login_sdk_out_callback command.  Once
    // login_sdk_out_callback was received, the browser is launched
    // with the URL when the access token is updated.
    private boolean launchOutgoingBrowser;
    /**
     * Absolute URL built from the sdk_out path. onAuthTokenSet clears it together with
     * launchOutgoingBrowser after starting it.
     */
    private String outgoingUrl;

    /**
     * Gate checked by loadSsoUrl. logoutViaDialog clears it once its dialog is shown, and every
     * event or dismissal of that dialog sets it back to true.
     */
    private boolean loginEnabled;
    
    // Indicates if onLoginComplete() is pending.  This flag is cleared
    // once it is invoked.
    private boolean waitingLoginComplete;
    
    /**
     * Indicates that the info view should be shown or not. True: shown False: not
     */
    private boolean infoViewShown;
    /**
     * Path taken from the info_view JSON, appended to the HTTP base URL in showInfoPopup. It is
     * kept from the last reply that had enabled set.
     */
    private String infoViewUrl;
    /**
     * Popup for the info view; recreated alongside loginDialog whenever the front activity
     * changes.
     */
    private WebViewDialog infoDialog;
    
    /**
     * Domains taken from the server's comma-separated allowed_hosts. isAllowedHost matches them
     * either as exact host names or as parent domains.
     */
    private List<String> allowedHosts;
    /**
     * Exact host names derived from the configured domain. They are filled on the first
     * isAllowedHost call that finds the list empty and are not rebuilt afterwards.
     */
    private List<String> allowedHostPatterns;
    private LoginSequence loginSequence;
    /**
     * Set from skip_browser_sso on /from_aff_app_launch broadcasts. It becomes the
     * skip_browser_sso value, "1" or "0", of every SSO URL built afterwards.
     */
    private boolean affAppLaunch;
    /**
     * Cached remember-me token. It is loaded locally at construction, refreshed after each save,
     * set to null on removal, and replaced by any token prepareSsoUri obtains. fetchAccessToken
     * sends this cached value only when Platform.isKorea() is true.
     */
    private Token rememberMeToken;

    /**
     *  コンストラクター
     */
    public JPLoginController () throws SDKException {
    	// The constructor needs a current activity: it builds the dialogs from it, reads its
    	// package name in updateCookies, and opens the key-value store on its application context.
    	Logger.debug ("JPLoginController","constructor of JPLoginController called");
        final Activity currentActivity = ActivityStorage.getInstance().getCurrentActivity();
        // The activity captured here seeds both the first LoginDialog and the listener's
        // trackedActivity, so the listener rebuilds the dialogs only when a different activity
        // comes to the front.
        setupLoginDialog(currentActivity);

        // These flags begin with no login, resume, SSO or outgoing-browser work pending and with
        // login allowed.
        pendingTokenUpdate = false;
        sessionResumed = false;
    	launchedFromDashboard = false;
        loginCompletePending = false;
        launchOutgoingBrowser = false;
        outgoingUrl = null;
        loginEnabled = true;
        // Writes the SDK identification cookies now. If ServerConfig is not ready it logs and
        // returns, and the cookies stay unset until a later call.
        updateCookies();
        waitingLoginComplete = false;
        allowedHosts = new java.util.ArrayList<String>();
        allowedHostPatterns = new java.util.ArrayList<String>();
        loginSequence = LoginSequence.NOT_IN_SEQUENCE;
        affAppLaunch = false;
        // Besides loading the token, this call creates kvsManager, which prepareSsoUri later
        // relies on.
        rememberMeToken = loadRememberMeTokenLocal();
        
        ActivityStorage.getInstance().addListener(new ActivityStorage.ActivityLifecycleAdapter() {
            /**
             * The state to store current activity that is tracked.
             */
            private Activity trackedActivity = currentActivity;

            @Override
            public void onFrontActivityChanged(Activity activity) {
                // Dialogs are tied to the activity they were built from, so a new pair is built
                // whenever the front activity changes. If the build throws, the error is only
                // logged.
                if (trackedActivity != activity) {
                    trackedActivity = activity;
                    try {
                        setupLoginDialog(activity);
                    } catch (SDKException e) {
                        Logger.error("JPLoginController", "cannot setup LoginDialog.", e);
                    }
                }
                
                // A splash paused by onStop gets a fresh 2-second timer when any activity comes
                // back to the front, not only the one that showed it.
                if (splash != null) {
                    // if the object is not null, it should resume showing the splash screen.
                    if (splash.getState() == SplashView.STATE_PAUSED) {
                        splash.resume();
                    }
                }
            }
        });

        /**
         * Receives url commands forwarded by RalnevanProxyActivity.
         */
        IntentFilter filter = new IntentFilter();
        // Only intents with RalnevanProxyActivity's broadcast action reach this receiver.
        filter.addAction(RalnevanProxyActivity.getBroadcastAction());

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The command is the path of url_command. For example, a URL whose path is
                // /sso_response carries redirect_uri, token and provider as query parameters.
                String urlCommand = intent.getStringExtra("url_command");

                if (urlCommand == null) {
                    Logger.info("JPLoginController", "Cannot get url_command");
                    return;
                }
                
                Uri parsedUrl = Uri.parse(urlCommand);
                String command = parsedUrl.getPath();
                
                if (command == null) {
                    Logger.info("JPLoginController", "Cannot get path");
                    return;
                }

                // /login_complete defers the work to onResume by setting loginCompletePending.
                // Clearing sessionResumed stops that same resume from also sending /_sdk_chk2.
                if (command.equals("/login_complete")) {
                    JPLoginController.this.sessionResumed = false;
                    JPLoginController.this.loginCompletePending = true;

                } else if (command.equals("/sso_response")) {
                    JPLoginController.this.sessionResumed = false;
                    String redirectUri = parsedUrl.getQueryParameter(JPLoginController.redirectUriKey);
                    String token = parsedUrl.getQueryParameter(JPLoginController.tokenKey);
                    String provider = parsedUrl.getQueryParameter(JPLoginController.providerKey);
                    handleSsoCallback(redirectUri, token, provider);
                }

                // This check sits outside the else-if chain above. Only the exact value "1" sets
                // affAppLaunch; any other value, or a missing one, sets it false.
                if (command.equals("/from_aff_app_launch")) {
                    String skipBrowserSso = parsedUrl.getQueryParameter(skipBrowserSsoKey);
                    affAppLaunch = "1".equals(skipBrowserSso);
                }
            }
        };

        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Picks the splash image that fits the display and sets it to the splash view.
     */
    private static void applySplashImage(View view, Activity activity) {
        // The image_view id is looked up by name in the host app's resources, so a layout without
        // that id returns here with no image set.
        ImageView imageView = (ImageView) view.findViewById(activity.getResources()
                .getIdentifier("image_view", "id", activity.getPackageName()));
        if (imageView == null) {
            return;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // A square display counts as portrait.
        boolean isLandscape = width > height;
        Logger.info("JPLoginController",
                "display width = " + width + ", height = " + height + ", isLandscape = " + isLandscape);
        String[] sizes;
        if (isLandscape) {
            // Candidates are listed by increasing width so the loop can stop at the first one that
            // fits.
            sizes = new String[]{"800x480", "960x540", "1280x720", "1920x1080"};
        } else {
            sizes = new String[]{"480x800", "540x960", "720x1280", "1080x1920"};
        }
        String imageName = null;
        int imageId = 0;
        // The first candidate at least as wide as the display wins; otherwise the widest one
        // present is kept. Example: a 720x1280 portrait display with drawables for 540x960 and
        // 1080x1920 takes 540x960 first (540 < 720, so it keeps looking), then 1080x1920 (1080 >=
        // 720, so it stops).
        for (String size : sizes) {
            // Example names: ralnevan_splash_480x800 in portrait,
            // ralnevan_splash_landscape_960x540 in landscape.
            String name = "ralnevan_splash_" + (isLandscape ? "landscape_" : "") + size;
            int identifier = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            if (identifier != 0) {
                Logger.info("JPLoginController", "found splash image: name = " + name);
                imageName = name;
                imageId = identifier;
                // the first image at least as wide as the display wins
                if (Integer.parseInt(size.substring(0, size.indexOf('x'))) >= width) {
                    break;
                }
            }
        }
        // If no candidate drawable exists, the layout's own image is left unchanged.
        if (imageId != 0) {
            Logger.info("JPLoginController", "using splash image: " + imageName);
            imageView.setImageResource(imageId);
        }
    }
    
    /**
     * Setup the dialog to show login/logout dialog.
     * @param context the window context
     * @throws SDKException the SDK throws the exception if the platform is not ready (i.e. updating resources)
     */
    public void setupLoginDialog(Context context) throws SDKException {
        Logger.info("JPLoginController", "setting up LoginDialog for " + context);
        // A dialog still showing on the previous activity is dismissed before being replaced, so
        // it does not stay on the old window.
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        this.loginDialog = new LoginDialog(context);
        // Not cancelable by default; showLogin sets cancelability on each call.
        loginDialog.setCancelable(false);
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        // The info dialog is rebuilt too, so both dialogs always belong to the same activity.
        infoDialog = new WebViewDialog(context);
    }
    
    
    /**
     * Sets the consumer key and secret.
     */
    public static void setConsumerInfo(String key, String secret) {
        // Only the key is logged; the secret goes to UserManager alone.
        Logger.debug("JPLoginController", "on setConsumerInfo(" + key + ")");
        UserManager.getInstance().setConsumerInfo(key, secret);
    }
    
    /**
     * Resets the stored OAuth token pair to empty strings. Used before a new sign-in, and before
     * credentials from a server callback are applied.
     */
    private static void clearAuthToken() {
        Logger.debug("JPLoginController", "on clearAuthToken()");
        UserManager.getInstance().setAuthToken("", "");
    }
    
    /**
    *  ログインのステータス(cookieの有無)をみて認証する
    */
    @Override
   public void checkLoginStatus() throws SDKException {
       Logger.debug("JPLoginController", "checking login status");
       // The stored pair is cleared before the credentials are read for signing below.
       JPLoginController.clearAuthToken();
       updateCookies();
       // Marks a login sequence as started and arms waitingLoginComplete. The server's reply is
       // then treated as in-sequence, and the next onAuthTokenSet notifies listeners.
       this.loginSequence = LoginSequence.STARTED;
       this.waitingLoginComplete = true;
       String target = "";
       String package_name = "";
       // If encoding throws, both values stay empty strings. Java platforms are required to
       // support UTF-8, so this path is not expected to run.
       try {
           target = URLEncoder.encode(SdkInfo.getTargetWithOs(), "UTF-8");
           package_name = URLEncoder.encode(ActivityStorage.getInstance()
                   .getCurrentActivity().getComponentName().getPackageName(),
                   "UTF-8");

       } catch (UnsupportedEncodingException e1) {
       }

       String url = ServerConfig.getInstance().getSecureBaseUrl()
               + "/_sdk_chk_and_auth";
       RequestBuilder rBuilder = new RequestBuilder();

       // ON_LAUNCH yields on_launch=1, an empty on_resume and the game_id.
       TreeMap<String, String> params = buildBaseParams(State.ON_LAUNCH);
       // Korea builds also send the package name and the raw device, Android and MAC identifiers.
       if(Platform.isKorea()) {
           params.put("package_name", package_name);
           String deviceIdHash =
                Platform.getInstance().getDeviceId();
           String androidId =
                Platform.getInstance().getAndroidId();
           String macAddress =
               Platform.getInstance().getMacAddress();
           params.put("device_id", deviceIdHash);
           params.put("android_id", androidId);
           params.put("mac_address",macAddress);
       }
       // SP_SDK_BUNDLE_IDENTIFIER carries the URL-encoded activity package, while the RALNEVAN
       // identifier is taken as is from Platform.
       params.put("SP_SDK_BUNDLE_IDENTIFIER", package_name);
       String packageName = Platform.getInstance().getPackageName();
       params.put("SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER", packageName);
       params.put("SP_SDK_TYPE", target);
       params.put("SP_SDK_NOTIFICATION_TOKEN_TYPE", "GCM");

       // The signed query string is appended by hand, and the request is loaded as a GET inside
       // the login dialog's web view rather than sent by HttpClient.
       rBuilder.setCredentials(UserManager.getInstance().getCredentials());
       rBuilder.setRequest("GET", url, params);
       String signed_url = url + "?" + rBuilder.getQueryString();

       // Background load: no loading indicator, cookies and history kept, and useCredentials false
       // because the URL already carries its signature.
       LoginOptions options = new LoginOptions();
       options.clearCookies = false;
       options.showLoading = false;
       options.clearHistory = false;
       options.useCredentials = false;
       this.loadUrl(signed_url, options);
   }
    
    /**
     * Runs /_sdk_auth to fetch an access token.
     * 
     */
    public void fetchAccessToken(State state) throws SDKException {

        Logger.debug("JPLoginController", "getting access token");

        // Only Korea builds use this package name. An encoding failure leaves it empty.
        String package_name = "";
        try {
            package_name = URLEncoder.encode(ActivityStorage.getInstance()
                            .getCurrentActivity().getComponentName().getPackageName(),
                            "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        // Cookies are refreshed before every token request, so the server always sees current
        // device and app identifiers.
        updateCookies();

        String url = ServerConfig.getInstance().getSecureBaseUrl() + "/_sdk_auth";
        RequestBuilder rBuilder = new RequestBuilder();

        TreeMap<String, String> params = JPLoginController.buildBaseParams(state);
        if (Platform.isKorea()) {
            params.put("package_name", package_name);
        }
        
        // Fixed callback value sent with every token request.
        params.put("oauth_callback", "ngcore:///oauth_callback");
        
        Token rememberMeToken = null;
        // Japan builds read the local store on each call. Korea builds use the cached field, which
        // prepareSsoUri may have filled from another app. Other builds send no remember-me token.
        if (Platform.isJapan()) {
            // In Japan, use the local token only
            rememberMeToken = loadRememberMeTokenLocal();
        } else if (Platform.isKorea()) {
            // may get remote token
            rememberMeToken = this.rememberMeToken;
        }
        if (rememberMeToken != null) {
            params.put(rememberMeTokenKey, rememberMeToken.getTokenString());
        }
        
        // Replace oauth tokens with empty strings in this request.
        Credentials c = new Credentials(UserManager.getInstance().getCredentials());
        c.setOauthToken("");
        c.setOauthTokenSecret("");
        rBuilder.setCredentials(c);
        
        rBuilder.setRequest("GET", url, params);

        String signed_url = url + "?" + rBuilder.getQueryString();
        LoginOptions options = new LoginOptions();
        options.clearCookies = false;
        options.showLoading = false;
        options.clearHistory = false;
        options.useCredentials = false;
        loadUrl(signed_url, options);
    }
    
    /**
     * TreeMap keeps the keys sorted. Example: ON_RESUME gives {game_id=<app id>, on_launch="",
     * on_resume="1"}.
     */
    private static TreeMap<String, String> buildBaseParams(State state) {
        TreeMap<String, String> params =new TreeMap<String, String>();
        params.put("on_launch", state == State.ON_LAUNCH ? "1" : "");
        params.put("on_resume", state == State.ON_RESUME ? "1" : "");
        params.put("game_id", Platform.getInstance().getAppId());
        
        return params;
    }
    
    /**
     * Updates the SDK cookies.
     */
    @Override
    public void updateCookies() {
        Platform p = Platform.getInstance();

        String appId = p.getAppId();
        int version_code = p.getVersionCode();

        String url;
        String domainWithDot;
        try {
            // Base URL and domain both come from ServerConfig. If it is not ready, no cookie is
            // written.
            url = ServerConfig.getInstance().getHttpBaseUrl() + "/";
            String domain = ServerConfig.getInstance().getDomain();
            // The leading dot scopes each cookie to the domain and its subdomains, so hosts such
            // as ssl.<domain> receive them too.
            domainWithDot = "." + domain;
        } catch (SDKException e) {
            Logger.error("JPLoginController", "ServerConfig is not initialized:", e);
            return;
        }

        CookieManager cm = CookieManager.getInstance();
        
        cm.setCookie(url, "SP_SDK_DEVICE_ID=" + SdkDeviceId.getDeviceIdToken() 
                     + ";domain=" + domainWithDot);
        cm.setCookie(url, "SP_SDK_TYPE=" + SdkInfo.getTargetWithOs()
                     + ";domain=" + domainWithDot);
        cm.setCookie(url, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion()
                     + ";domain=" + domainWithDot);
        cm.setCookie(url, "SP_SDK_GAME_ID=" + appId
                     + ";domain=" + domainWithDot);
        // Needs a current activity. Its package name feeds the ANDROID_PACKAGE, BUNDLE_IDENTIFIER
        // and APP_IDENTIFIER cookies.
        String packageName = ActivityStorage.getInstance()
           .getCurrentActivity().getComponentName().getPackageName();
        cm.setCookie(url, "SP_SDK_ANDROID_PACKAGE=" + packageName
                     + ";domain=" + domainWithDot);
        String bundleIdentifier = packageName;
        cm.setCookie(url, "SP_SDK_BUNDLE_IDENTIFIER=" + bundleIdentifier
                + ";domain=" + domainWithDot);
        String ralnevanBundleIdentifier = Platform.getInstance().getPackageName();
        cm.setCookie(url, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + ralnevanBundleIdentifier
                + ";domain=" + domainWithDot);
        cm.setCookie(url, "SP_SDK_APP_IDENTIFIER=" + "android:" + packageName
                     + ";domain=" + domainWithDot);
        cm.setCookie(url, "SP_SDK_A_ID=" + Platform.getInstance().getAndroidId()
                     + ";domain=" + domainWithDot);
        cm.setCookie(url, "SP_SDK_VERSION_CODE=" + version_code
	                 + ";domain=" + domainWithDot);
        // The DUID cookie is only written when Platform.isJapan() is true.
        if (Platform.isJapan()) {
            cm.setCookie(url, "SP_SDK_DUID="
                + SdkDeviceId.getDuidToken()
                + ";domain=" + domainWithDot);
        }
        String signature = Platform.getInstance().getSdkHash();
        cm.setCookie(url, "SP_SDK_SIGNATURE="
            + signature
            + ";domain=" + domainWithDot);
        cm.setCookie(url, "SP_SDK_PLAYABLE_WITHOUT_LOGIN="
            + Platform.getInstance().getPlayableState()
            + ";domain=" + domainWithDot);
        // The referrer cookie is written only when TrackingReceiver has one; a missing referrer
        // leaves any earlier cookie unchanged.
        String installReferrer = TrackingReceiver.getInstallReferrer(ActivityStorage.getInstance().getCurrentActivity());
        if (installReferrer != null) {
            cm.setCookie(url, "SP_SDK_INSTALL_REFERRER="
                         + installReferrer
                         + ";domain=" + domainWithDot);
        }
        // The flag is "1" only when Platform.isGoogleMarket() is true.
        cm.setCookie(url, "SP_SDK_USE_VC="
            + (Platform.isGoogleMarket() ? "1" : "0")
            + ";domain=" + domainWithDot);

        Logger.debug("JPLoginController", url + "'s cookies:" + cm.getCookie(url));
    }
    
    /**
    *  ログインダイアログを表示する
    * @throws SDKException 
    */
    @Override
    public synchronized void showLogin(boolean isCancelable) throws SDKException {
        updateCookies();
        
        // A pending info view takes priority. The login dialog is dismissed and the popup shown
        // instead, and waitingLoginComplete is not armed on this path.
        if(infoViewShown) {
            dismissLoginDialog();
            showInfoPopup();
        } else {
           // Armed before the URL is built, because prepareSsoUri may finish later, after an
           // asynchronous fetch from the shared store.
           waitingLoginComplete = true;
           loginDialog.setCancelable(isCancelable);
           // remember=true builds a /_sdk_remember_me URL and waits for the remember-me lookup
           // before loading it.
           prepareSsoUri(new UriCallback() {
               @Override
               public void onUriReady(Uri uri) {
                   handleLoginUri(uri);
               }
           }, true);
        }
    }
    
    private synchronized void showInfoPopup() throws SDKException {
        // The popup path is resolved against the plain HTTP base URL, not the secure one used for
        // login.
        String url = ServerConfig.getInstance().getHttpBaseUrl() + infoViewUrl;

        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        // Any copy still showing is dismissed first, so show() starts from the newly loaded URL.
        infoDialog.loadUrl(url);
        infoDialog.show();
        // Cancelling the popup, for example with the back key, is treated as the end of login:
        // onLoginComplete fetches an access token.
        infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface arg0) {
                try {
                    RalnevanSdk ralnevan = RalnevanSdk.getInstance();
                    UserManager.getInstance().getUserId();
                    ralnevan.onLoginComplete();
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            }
        });

        // Any dismissal clears infoViewShown, so the next showLogin opens the login dialog instead
        // of the popup.
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface arg0) {
                infoViewShown = false;
            }
        });
        
        Logger.debug("JPLoginController", "popup url: " + url);
    }
    
    public synchronized void dismissLoginDialog() {
    	if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }
    
    /**
     * Notifies the listeners that a login is required.
     */
    @Override
    public void notifyLoginRequired() {
        // Listeners are told a login is needed, and any partial view is then dismissed.
        Set<PlatformListener> listeners = Platform.getInstance().getPlatformListeners();
        if (listeners != null) {
            for (PlatformListener l : listeners) {
                l.onLoginRequired();
            }
        }
        PartialViewController.getInstance().dismiss();
    }

    /**
     * Sends remote notification token to Ralnevan.
     */
    /* package */ static void sendNotificationToken(String token, TokenUpdateCallback callback) {
        // The device ID is sent only as a SHA-1 hex digest, together with the package name and the
        // GCM token type.
        String deviceId = HashUtil.sha1Hex(Platform.getInstance().getDeviceId());
        String bundle = Platform.getInstance().getPackageName();
        DeviceInfo info = new DeviceInfo(token, deviceId, bundle, "GCM");
        try {
            RpcClient rpcClient = HtmlBuilder.createApiClient(false);

            JSONObject params = new JSONObject();
            // The RPC parameters are the literal "@app" and "@me" plus the DeviceInfo JSON.
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("token", info.toJson());

            // The outcome reaches the given callback through RemoteNotificationHandler.
            rpcClient.callJsonRpc("remotenotification.updateToken", params, new RemoteNotificationHandler(callback));
        } catch (JSONException e) {
            // Errors raised before the call is made go to the static TokenUpdateCallback.onError,
            // which only logs them.
            TokenUpdateCallback.onError(
                    new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
        } catch (SDKException e) {
        	TokenUpdateCallback.onError(
        			new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }
    
    /**
     * Maps the JSON-RPC outcome onto TokenUpdateCallback: success goes to onUpdateTokenComplete, a
     * transport failure becomes a NETWORK_UNAVAILABLE error, and a server error is passed on
     * unchanged.
     */
    protected static final class RemoteNotificationHandler extends JsonResponseHandler {
        /**
         * The state the store the {@link TokenUpdateCallback} instance.
         */
        protected TokenUpdateCallback callback;

        /**
         * Constructs an instance with {@code TokenUpdateCallback}.
         */
        RemoteNotificationHandler(TokenUpdateCallback callback) {
            super(callback);
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject json) {
            Logger.info("JPLoginController", "updateRemoteNotificationToken response from server:" + json);
            callback.onUpdateTokenComplete();
        }

        @Override
        public void onFailure(Throwable e, String responseBody) {
            Logger.error("JPLoginController", 
                         "updateRemoteNotificationToken - request failure due to not connecting to the server: " + e.getMessage());
            callback.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, e));
        }

        @Override
        public void onError(com.ralnevan.android.Error error, JSONObject response) {
            Logger.error("JPLoginController", "updateRemoteNotificationToken - request failure" 
                                              + error.getCode() 
                                              + error.getDescription());
            callback.onError(error);
        }
    }
    
    /**
     * Default callback that only logs. Both call sites in onAuthTokenSet pass a new instance.
     */
    public static final class TokenUpdateCallback {
        /**
         * The callback method to be called after the notification token was sent successfully.
         */
        public void onUpdateTokenComplete() {
            Logger.debug("RemoteNotificationOnUpdateTokenComplete", "Updated remote notification token.");
        }

        /**
         * The callback method to be called after sending the notification token failed.
         * 
         * @param error the error occurred during the processing {@code sendNotificationToken}.
         */
        public static void onError(com.ralnevan.android.Error error) {
            Logger.error("RemoteNotificationOnUpdateTokenComplete", error.toString());
        }
    }
    
    /**
     * The state to show the login dialog is completed
     */
    @Override
    public void onLoginComplete() {
        // Requests a token with ON_LOGIN. waitingLoginComplete is left as it is, so listeners hear
        // about the login once onAuthTokenSet stores the token.
        this.dismissLoginDialog();
        this.loginSequence  = LoginSequence.LOGIN_DONE;
        try {
            fetchAccessToken(State.ON_LOGIN);
        } catch (SDKException e) {
            Logger.error("JPLoginController", "getAccessToken error:", e);
        }
    }
    
    /**
     * The state to cancel the login dialog
     */
    @Override
    public void onLoginCancel() {
        // Resetting the sequence means a later no_reload callback is no longer treated as
        // in-sequence; waitingLoginComplete is not cleared here.
        this.loginSequence  = LoginSequence.NOT_IN_SEQUENCE;
        Set<PlatformListener> listeners = Platform.getInstance()
        .getPlatformListeners();
        if (listeners != null) {
            for (PlatformListener l : listeners) {
                l.onLoginCancel();
            }
        }
    }
    
    /**
     * Notifies the listeners of a login error.
     */
    @Override
    public void onLoginFailed(com.ralnevan.android.Error error) {
        // Resets the sequence the same way as a cancel and passes the error to every listener.
        this.loginSequence  = LoginSequence.NOT_IN_SEQUENCE;
        Set<PlatformListener> listeners = Platform.getInstance()
        .getPlatformListeners();
        if (listeners != null) {
            for (PlatformListener l : listeners) {
                l.onLoginError(error);
            }
        }
    }
    
    /**
     * Applies {"vc_name":..., "vc_unit_name":...} to the SDK instance; each key is optional and
     * applied on its own. Input that is not a JSON object, or null, is logged and ignored.
     */
    private static void applyAppInfo(String appInfo) {
        JSONObject appInfoJson;
        try {
            appInfoJson = new JSONObject(appInfo);
            if(appInfoJson.has("vc_name")) {
                String vcName = appInfoJson.getString("vc_name");
                RalnevanSdk ralnevan = RalnevanSdk.getInstance();
                ralnevan.setVcName(vcName);
            }
            if(appInfoJson.has("vc_unit_name")) {
                String vcUnitName = appInfoJson.getString("vc_unit_name");
                RalnevanSdk ralnevan = RalnevanSdk.getInstance();
                ralnevan.setVcUnitName(vcUnitName);
            }
        } catch (JSONException e) {
            Logger.error("JPLoginController", "parse error...");
            Logger.debug("JPLoginController", " appInfoJson is " + appInfo);
        } catch (SDKException e) {
            Logger.error("JPLoginController", "Ralnevan is not initialized.");
        } catch (NullPointerException e) {
        	Logger.error("JPLoginController", "appInfo is null", e);
        }
    }
    
    /**
     * Expects a JSON array of objects. An element that is not an object, or malformed JSON, ends
     * the loop through the catch and skips the remaining entries.
     */
    private void processFeedbacks(String feedbacks) {
        try {
            JSONArray jsonArray = new JSONArray(feedbacks);
            for (int index = 0; index < jsonArray.length(); index ++) {
                JSONObject feedback = (JSONObject)jsonArray.get(index);

                // Only the feedback 'remote_notification_token_update' is handled.
                if (feedback.has("type")) {
                    String type = feedback.getString("type");
                    if (type.equals("remote_notification_token_update")) {
                        // The flag is consumed by the next onAuthTokenSet, which then sends the
                        // GCM registration ID.
                        this.pendingTokenUpdate = true;
                    }
                }
            }
        } catch (Exception ignored) {
            Logger.error("JPLoginController", "json serialize error:", ignored);
        }
    }
    
    /**
     * Replaces the whole list. Example: "example.com,example.net" gives [example.com,
     * example.net]. Entries are not trimmed, so a space after the comma stays part of the name.
     */
    private void setAllowedHosts(String allowedHosts) {
        this.allowedHosts.clear();
        
        String[] tokens = allowedHosts.split(",");
        for (String host : tokens) {
            this.allowedHosts.add(host);
        }
        
        // Korea builds append one fixed extra domain after the server's list.
        if (Platform.isKorea()) {
            this.allowedHosts.add("daum.net");
        }
        
        for (String host : this.allowedHosts) {
            Logger.debug("JPLoginController", "allowed_hosts:" + host);
        }
        
    }
    
    /**
     * Reads {"enabled": n, "url": ...}. It is enabled when n > 0, and only then is infoViewUrl
     * replaced. A missing enabled key or bad JSON is logged and returns false.
     */
    private boolean parseInfoView(String jsonString) {
        boolean enabled  = false;
        try {
            JSONObject json = new JSONObject(jsonString);
            if(json.getInt("enabled") > 0) {
                enabled = true;
            } else {
                enabled = false;
            }
            if(enabled) {
                infoViewUrl = json.optString("url");
            }
        } catch (Exception e) {
            Logger.error("JPLoginController", "json parse error:", e);
        }
        return enabled;
    }
    
    @Override
    public boolean isAllowedHost(String domain) {
        boolean is_allowed = false;
        
        // Builds 16 exact names from domain d: each host prefix (none, ssl., sp., ssl.sp.) placed
        // before each second prefix (none, pf., kt., ff.), e.g. ssl.sp.pf.d.
        if (allowedHostPatterns.isEmpty()) {
            String domain_postfix;
            try {
                domain_postfix = ServerConfig.getInstance().getDomain();
            } catch (SDKException e) {
                Logger.error("JPLoginController", "Ralnevan is not initialized.", e);
                // If ServerConfig is not ready, no host is allowed and the pattern list stays
                // empty for the next call.
                return false;
            }

            String[] protocol_patterns = new String[] { "", "pf.", "kt.", "ff."};
            String[] host_patterns = new String[] { "", "ssl.", "sp.", "ssl.sp." };

            for (int p = 0; p < protocol_patterns.length; p ++) {
                String prefix = protocol_patterns[p];

                for (int q = 0; q < host_patterns.length; q ++) {
                    String pattern = host_patterns[q];

                    String allowed_host = pattern + prefix + domain_postfix;
                    allowedHostPatterns.add(allowed_host);
                }
            }
        }
        
        
        // Exact, case-sensitive comparison; handleSsoCallback lower-cases the host before calling.
        for (String pattern : allowedHostPatterns) {
            if (domain.equals(pattern)) {
                Logger.debug("JPLoginController", domain + " == " + pattern);
                is_allowed = true;
                break;
            } else {
                Logger.debug("JPLoginController", domain + " != " + pattern);
            }
        }

        if (! is_allowed) {
            int dom_len = domain.length();
            for (String allowed_domain : allowedHosts) {
                int allowed_len = allowed_domain.length();

                if (dom_len < allowed_len) {
                    Logger.debug("JPLoginController", domain + " != " + allowed_domain);
                    continue;

                } else if (dom_len == allowed_len) {
                    if (domain.equals(allowed_domain)) {
                        Logger.debug("JPLoginController", domain + " == " + allowed_domain);
                        is_allowed = true;
                        break;
                    }
                } else if (domain.endsWith("."
                                           + allowed_domain)) {

                    Logger.debug("JPLoginController", domain + " == " + allowed_domain);
                    is_allowed = true;
                    break;
                }
                Logger.debug("JPLoginController", domain + " != " + allowed_domain);
            }
        }

        return is_allowed;
    }
    
    
    
    /**
     * ログインコールバック、または、クライアントからのアプリ内コールバックを処理する
     */
    @Override
    public void handleLoginCallback(String url) throws SDKException {

        // Every reply from a login page arrives here as a URL, and its query parameters drive the
        // branches below.
        Bundle urlBundle = UrlUtils.parseUrlToBundle(url);
        Logger.debug("JPLoginController", "urlBundle=" + urlBundle);

        // The previous sequence value decides whether no_reload is honoured; the field itself
        // moves to CALLBACK_RECEIVED on every callback.
        LoginSequence last = this.loginSequence;
        this.loginSequence = LoginSequence.CALLBACK_RECEIVED;

        boolean inLoginSequence = (last != LoginSequence.NOT_IN_SEQUENCE);


        // The user fields are overwritten only when present, so a callback without them keeps the
        // earlier values.
        String userId = urlBundle.getString("user_id");
        if (userId != null) {
            UserManager.getInstance().setUserId(userId);
        }

        String userIdHash = urlBundle.getString("user_id_hash");
        if(userIdHash != null) {
            UserManager.getInstance().setUserIdHash(userIdHash);
        }
        String hasNickname = urlBundle.getString("has_nickname");
        if(hasNickname != null) {
            UserManager.getInstance().setHasNickname("1".equals(hasNickname));
        }

        String feedbacks = urlBundle.getString("feedbacks");
        if (feedbacks != null) {
            // Only sets pendingTokenUpdate; the send happens in onAuthTokenSet.
            processFeedbacks(feedbacks);
        }
        
        String allowedHosts = urlBundle.getString("allowed_hosts");
        if (allowedHosts != null) {
            this.setAllowedHosts(allowedHosts);
        }
        
        // The info view is enabled only when the server enables it and no login dialog, partial
        // view or dashboard launch is in front. The flag is recomputed only when info_view is
        // present.
        String infoViewJson = urlBundle.getString("info_view");
        if (infoViewJson != null) {
            boolean enabled = parseInfoView(infoViewJson);
            boolean isLoginShowing = loginDialog != null && loginDialog.isShowing();
            boolean isPartialShowing = PartialViewController.getInstance().isShowing();
            infoViewShown = enabled
                    && !isLoginShowing
                    && !isPartialShowing
                    && !launchedFromDashboard;
        }
        
        // Branches are checked in order and only the first matching key acts. For example, a URL
        // with both please_login and login_complete takes only the please_login path.
        if (inLoginSequence && urlBundle.containsKey("no_reload")) {
            Logger.debug("JPLoginController", "There is no_reload param.  Nothing to do.");
        } else if (urlBundle.containsKey("please_login")) {
            Logger.debug("JPLoginController", "please_login received");

            // other_user restarts login with a plain /_lg URL (remember=false), skipping the
            // remember-me lookup.
            if (urlBundle.containsKey("other_user")) {
                prepareSsoUri(new UriCallback() {
                    @Override
                    public void onUriReady(Uri uri) {
                        handleLoginUri(uri);
                    }
                }, false);
            } else {
                notifyLoginRequired();
            }

        } else if (urlBundle.containsKey("login_complete")) {
            Logger.debug("JPLoginController", "login_complete: user_id=[" + userId + "]");
            // The server confirmed login; onLoginComplete closes the dialog and requests the
            // access token.
            onLoginComplete();

        } else if (urlBundle.containsKey("logged_in") && urlBundle.containsKey("credentialsInfo")) {
            // While an info view is pending, credentials are not applied; listeners are told a
            // login is required so the popup can be shown first.
            if(infoViewShown) {
                Logger.debug("JPLoginController", "to show the info view, invoking onLoginRequired().");
                notifyLoginRequired();
            } else {
                Logger.debug("JPLoginController", "updating credentials info...");
                String credentialsJson = urlBundle.getString("credentialsInfo");
                String appInfo = urlBundle.getString("app_info");

                // Cleared before parsing, so a reply with an error or without credentials leaves
                // no token stored.
                JPLoginController.clearAuthToken();

                try {
                    JSONObject json = new JSONObject(credentialsJson);
                    String err;
                    err = json.optString("error", null);
                    // An error counts only when it is a non-empty value other than the literal
                    // "null". For example, {"error":"","credentials":{...}} still stores the
                    // tokens.
                    if (json.has("error") && !err.equals("") && !err.equals("null")) {
                        Logger.error("JPLoginController", "credentials json has some error:");
                        Logger.debug("JPLoginController", "json is " + json);
                        onLoginFailed(new com.ralnevan.android.Error(500, "invalid sign"));
                    } else {
                        Logger.debug("JPLoginController", "credentials json has no error");
                        if (json.has("credentials")) {
                            JSONObject credentials = json.getJSONObject("credentials");
                            String oauth_token = credentials.getString("oauth_token");
                            String oauth_token_secret = credentials
                                    .getString("oauth_token_secret");
                            Logger.debug("JPLoginController", "successfully loading token");

                            // Tokens from this path get a fixed 3600-second lifetime, so the
                            // refresh timer fires every 2700 seconds.
                            onAuthTokenSet(oauth_token, oauth_token_secret, 3600,
                                    "");
                        }
                    }
                } catch (JSONException e) {
                    Logger.error("JPLoginController", "parse error...");
                    Logger.debug("JPLoginController", " creadentialsJson is " + credentialsJson);
                }

                // App info is applied even when the credentials JSON failed to parse.
                applyAppInfo(appInfo);

                dismissLoginDialog();
            }
        } else if (urlBundle.containsKey("already_login")) {
            if(infoViewShown) {
                notifyLoginRequired();
            } else {
                Logger.debug("JPLoginController", "already_login: user_id=[" + userId + "]");
                dismissLoginDialog();
                Logger.debug("JPLoginController", "already_login received");
                dismissLoginDialog();
                this.loginSequence = LoginSequence.LOGIN_DONE;
                try {
                    fetchAccessToken(State.ON_LOGIN);
                } catch (SDKException e) {
                    Logger.error("JPLoginController", "getAccessToken error:", e);
                }
            }
        }

        // Cleared after every callback, so a dashboard launch holds back the info view for just
        // one callback.
        this.launchedFromDashboard = false;
    }

    /**
     * トークン更新レスポンスを処理する.
     */
    @Override
    public void handleTokenUpdateResponse(String url) {
        // The dialog is closed first, before the reply is parsed.
        this.dismissLoginDialog();
        
        Bundle urlBundle = UrlUtils.parseUrlToBundle(url);

        String userId = urlBundle.getString("user_id");
        if (userId != null) {
            UserManager.getInstance().setUserId(userId);
        }
        
        String a_token = urlBundle.getString("oauth_token");
        String a_token_secret = urlBundle.getString("oauth_token_secret");
        // oauth_expires_in is required. A missing or non-numeric value throws
        // NumberFormatException out of this method before any token is stored.
        int expires_in = Integer.parseInt(urlBundle.getString("oauth_expires_in"));
        String appInfo = urlBundle.getString("app_info");
        final String rememberMeToken = urlBundle.getString("remember_me_token");

        Logger.debug("JPLoginController", "at handleTokenUpdateResponse:appInfo:"
                    + appInfo);
        // Stores the tokens, restarts the refresh timer, and may notify listeners or open the
        // outgoing browser.
        this.onAuthTokenSet(a_token, a_token_secret, expires_in, appInfo);
        
        // An empty or absent remember_me_token leaves the stored token unchanged.
        if (!TextUtils.isEmpty(rememberMeToken)) {
            saveRememberMeToken(rememberMeToken);
        }
    }

    /**
     * Saves a Token tagged with this app's package under remember_me_token and records the app in
     * RecentAppsStore, the list prepareSsoUri reads for candidate sources. It then reloads the
     * cached field, which ends up null if the stored token is not valid.
     */
    private void saveRememberMeToken(String tokenString) {
        Logger.debug("JPLoginController", "saveRememberMeToken:start processing");
        if (kvsManager == null) {
            Logger.debug("JPLoginController", "saveRememberMeToken:creating kvs manager");
            kvsManager = new KeyValueStore(
                ActivityStorage.getInstance().getCurrentActivity().getApplicationContext());
        }
        KeyValueStore store = kvsManager;
        if (TextUtils.isEmpty(tokenString)) {
            Logger.warn("TokenManager", "Cannot store null string as remember me token.");
        } else {
            String packageName = ActivityStorage.getInstance().getCurrentActivity().getPackageName();
            Token token = new Token();
            token.setTokenString(tokenString);
            token.setPackageName(packageName);
            Logger.debug("TokenManager", "start saving remember me token:" + token.getPackageName());
            store.put("remember_me_token", token);
            Logger.debug("TokenManager", "finished saving remember me token, start updating recent apps list.");
            new RecentAppsStore().addRecentApp(packageName);
            Logger.debug("TokenManager", "finished updating recent apps list.");
        }
        Logger.debug("JPLoginController", "saveRememberMeToken:done");
        this.rememberMeToken = loadRememberMeTokenLocal();
    }

    /**
     * Removes this app's local copy and the cached field; the recent-apps list is left as it is.
     */
    private void removeRememberMeToken() {
        Logger.debug("JPLoginController", "removeRememberMeToken:start processing");
        if (kvsManager == null) {
            Logger.debug("JPLoginController", "removeRememberMeToken:creating kvs manager");
            kvsManager = new KeyValueStore(
                ActivityStorage.getInstance().getCurrentActivity().getApplicationContext());
        }
        KeyValueStore store = kvsManager;
        Logger.debug("TokenManager", "start removing local remember me token");
        store.remove("remember_me_token");
        this.rememberMeToken = null;
        Logger.debug("TokenManager", "finished removing remember me token, start updating recent apps list.");
        Logger.debug("TokenManager", "finished updating recent apps list.");
        Logger.debug("JPLoginController", "removeRememberMeToken:done");
    }

    @Override
    public void handleCallbackUrl(String url) throws SDKException {
        // Every callback URL is handled as a login callback.
        this.handleLoginCallback(url);
    }

    /**
     * キャンセル処理.
     * @throws SDKException 
     */
    @Override
    public void cancelLogin() throws SDKException {
        if(loginDialog != null && loginDialog.isShowing()) {
            // Uses cancel() rather than dismiss(), so a cancel listener registered on the dialog
            // runs.
            loginDialog.cancel();
        }
    }

    /**
     * ゲーム上で ralnevan-jp:// などの ngcore コマンドが発行された場合に処理する。
     */
    @Override
    public void handleNgcoreCommand(String url) {
        
        Bundle urlBundle = UrlUtils.parseUrlToBundle(url);
        Logger.debug("JPLoginController", "urlBundle=" + urlBundle);

        // Does nothing unless the command carries a url parameter.
        if (urlBundle.containsKey("url")) {

            final Activity currentActivity = ActivityStorage.getInstance().getCurrentActivity();

            String ngcoreOutUrl = urlBundle.getString("url");
            Uri ngcoreOutUri = Uri.parse(ngcoreOutUrl);
            Intent ngcoreOutIntent = new Intent(Intent.ACTION_VIEW,
                    ngcoreOutUri);
            
            String appId = Platform.getInstance().getAppId();

            String scheme;
            
            if (Platform.isKorea()) {
                scheme = "ralnevan-kr";    
            } else {
                scheme = "ralnevan-jp";    
            }
            
            // Example: app id 123 on a non-Korea build gives ralnevan-jp-123. A URL with exactly
            // that scheme is treated as a finished login rather than launched.
            String schemeWithId = scheme + "-" + appId;
            
            if (schemeWithId.equals(ngcoreOutIntent.getScheme())) {
                try {
                    RalnevanSdk ralnevan = RalnevanSdk.getInstance();
                    UserManager.getInstance().getUserId();
                    ralnevan.onLoginComplete();
                } catch (SDKException e) {
                    Logger.error("JPLoginController", "Ralnevan is not initialized.");
                }
                
            } else {
                // For the bare scheme, packageName=<current package> is appended after an '&' to
                // the URL as given.
                if (scheme.equals(ngcoreOutIntent.getScheme())) {
                    final String packageNameKey = "packageName";
                    ngcoreOutUrl += "&" + packageNameKey + "="
                            + currentActivity.getPackageName();
                    ngcoreOutUri = Uri.parse(ngcoreOutUrl);
                    
                    // Korea builds also append a fixed className parameter.
                    if(Platform.isKorea()) {
                        // 呼び出し元のクラス名をつける
                        final String classNameKey = "className";
                        String className = "jp.dena.ralnevan.android.RalnevanActivity";
                        ngcoreOutUrl += "&" + classNameKey + "=" + className;
                    }
                    
                    ngcoreOutUri = Uri.parse(ngcoreOutUrl);

                    ngcoreOutIntent = new Intent(Intent.ACTION_VIEW, ngcoreOutUri);
                }
                
                Logger.debug("JPLoginController", "handleNgcoreCommand out uri=" + ngcoreOutUri);
                Logger.debug("JPLoginController", "handleNgcoreCommand out intent=" + ngcoreOutIntent);

                // Lists the packages of every installed activity that can handle the intent.
                PackageManager packageManager = currentActivity.getPackageManager();
                List<ResolveInfo> installedAppList = packageManager
                        .queryIntentActivities(ngcoreOutIntent, 0);
                Logger.info("JPLoginController", "installAppList" + installedAppList);
                List<String> packageNameList = new ArrayList<String>();

                for (ResolveInfo resolveInfo : installedAppList) {
                    packageNameList.add(resolveInfo.activityInfo.packageName);
                    Logger.info("JPLoginController", " packageNameList.add("
                            + resolveInfo.activityInfo.packageName);
                }
                
                final String packagesKey = "packages"; 
                String packagesStr = null;
                String[] packages = null;
                
                // packages is a colon-separated list in order of preference, and the first
                // installed one gets the intent pinned to it. Example: "a.b:c.d" with only c.d
                // installed launches c.d; with neither installed nothing starts.
                if (urlBundle.containsKey(packagesKey)) {
                    packagesStr = urlBundle.getString(packagesKey);
                }
                
                if (packagesStr != null && packagesStr.length() > 0) {
                    packages = packagesStr.split(":");
                }
                
                if (packages != null) {

                    for (int index = 0; index < packages.length; index ++) {
                        String targetPackage = packages[index];
                        Logger.info("JPLoginController", "startActivity packageName=" + targetPackage);

                        if (packageNameList.contains(targetPackage)) {
                            Logger.info("JPLoginController", "startActivity packageName found");
                            ngcoreOutIntent.setPackage(targetPackage);
                            RalnevanProxyActivity.startActivityViaProxy(currentActivity, ngcoreOutIntent);
                            break;
                        }

                    }
                } else {
                    // Without a packages list, the intent is launched unpinned as long as any
                    // handler exists.
                    if (packageNameList.size() > 0) {
                        RalnevanProxyActivity.startActivityViaProxy(currentActivity, ngcoreOutIntent); 
                    }
                }
            }
        }
    }

    /**
     * Handles the login_sdk_out_callback command.
     */
    @Override
    public void handleLoginSdkOutCallback(String url) {
        Bundle urlBundle = UrlUtils.parseUrlToBundle(url);

        // Dismiss the login popup window when send back the user id and
        // outgoing url.
        this.dismissLoginDialog();

        // update token
        try {
            // The token request is sent before the parameters are checked, so it goes out even
            // when user_id or sdk_out is missing.
            fetchAccessToken(State.ON_LOGIN);
        } catch (SDKException e1) {
           e1.printStackTrace();
        }

        String userId = urlBundle.getString("user_id");
        String sdkOutPath = urlBundle.getString("sdk_out");

        if (userId != null && sdkOutPath != null) {
            UserManager.getInstance().setUserId(userId);

            String userIdHash = urlBundle.getString("user_id_hash");
            if(userIdHash == null) {
                Logger.warn("JPLoginController", "Failed to restore user ID hash");
            } else {
                UserManager.getInstance().setUserIdHash(userIdHash);
            }

            String sdkOutUrl = null;
            try {
                sdkOutUrl = ServerConfig.getInstance().getSecureBaseUrl()
                        + sdkOutPath;
            } catch (SDKException e) {
            	e.printStackTrace();
                sdkOutUrl = null;
            }

            // The browser launch waits for onAuthTokenSet, and that launch takes the place of the
            // usual login-complete notification.
            if (sdkOutUrl != null) {
                // Store the outgoing url.  The url will be handled in
                // onAuthTokenSet() method.
                this.launchOutgoingBrowser = true;
                this.outgoingUrl = sdkOutUrl;
                Logger.debug("JPLoginController", "handling login_sdk_out_callback command: "
                             + "flagged launch-browser-on-token-updated"
                             + " and the url is " + this.outgoingUrl);
            } else {
                Logger.warn("JPLoginController", "Failed to generate outgoing URL");
            }
            String feedbacks = urlBundle.getString("feedbacks");
            if (feedbacks != null) {
                processFeedbacks(feedbacks);
            }
        } else {
            Logger.warn("JPLoginController", "Failed to restore user ID or outgoing path");
        }
    }
    
  /**
   * Completion point for every token source (credentials callback, token update response, debug
   * auth). It stores the pair, sends or waits for a pending GCM registration, restarts the refresh
   * timer and applies app info. It then either opens the outgoing browser or notifies login
   * completion.
   */
  public void onAuthTokenSet(String a_token, String a_token_secret,
          int expires_in, String appInfo) {
  	Logger.debug("JPLoginController", "on setAuthToken()");
  	UserManager.getInstance().setAuthToken(a_token, a_token_secret);
      
      String registrationId = C2DMBaseReceiver.getStoredRegistrationId();
      
      // A pending update is sent at once when an ID is stored; otherwise a one-shot receiver waits
      // for GCM's result broadcast.
      if (this.pendingTokenUpdate) {
          if (registrationId.length() > 0) {
              TokenUpdateCallback callback = new TokenUpdateCallback();
              JPLoginController.sendNotificationToken(registrationId, callback);
              Logger.debug("JPLoginController", "Sending registration id to send to the server.");
              this.pendingTokenUpdate = false;
          } else {
              // We have to wait here until registering device
              // with GCM server completes.
  
              // Register BroadcastReceiver to catch register
              // acknowledgment from GCM itself.
              IntentFilter filter = new IntentFilter();
              filter.addAction(C2DMBaseReceiver.getResultAction());
              // Only one waiting receiver is kept: an earlier one is unregistered before its
              // replacement is registered.
              if (this.pushReceiver != null) {
                  LocalBroadcastManager.getInstance(ActivityStorage.getInstance().getCurrentActivity().getApplicationContext()).unregisterReceiver(this.pushReceiver);
              }
              // Reads the stored ID rather than the intent, sends it only if an update is still
              // pending and the ID is non-empty, and unregisters itself after the first broadcast
              // either way.
              this.pushReceiver = new BroadcastReceiver() {
                  @Override
                  public void onReceive(Context context, Intent intent) {
                      String receivedId = C2DMBaseReceiver.getStoredRegistrationId();
                      if (pendingTokenUpdate && receivedId.length() > 0) {
                          JPLoginController.sendNotificationToken(receivedId, new TokenUpdateCallback());
                          pendingTokenUpdate = false;
                      }
                      LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(this);
                  }
              };
              LocalBroadcastManager localBroadcastManager =
                  LocalBroadcastManager.getInstance(ActivityStorage.getInstance().getCurrentActivity().getApplicationContext());
              localBroadcastManager.registerReceiver(pushReceiver, filter);
          }
      }
      
      Logger.debug("JPLoginController", "registration_id length="
          + registrationId.length()
          + " isPendingUpdateToken="
          + this.pendingTokenUpdate);
  
      // Every token, including refreshed ones, restarts the timer with the new lifetime.
      this.startTokenUpdater(expires_in);
  
      JPLoginController.applyAppInfo(appInfo);

      // With an outgoing URL pending, listeners are not notified and waitingLoginComplete stays
      // set.
      if (this.launchOutgoingBrowser) {
          if (!TextUtils.isEmpty(this.outgoingUrl)) {
              Uri ngcoreOutUri = Uri.parse(this.outgoingUrl);
              Intent ngcoreOutIntent = new Intent(Intent.ACTION_VIEW, ngcoreOutUri);
              final Activity currentActivity = ActivityStorage.getInstance().getCurrentActivity();
              RalnevanProxyActivity.startActivityViaProxy(currentActivity, ngcoreOutIntent);
          } else {
              Logger.error("JPLoginController", "The outgoing url is not defined.");
          }
          // Both fields are reset even when the URL was empty, so each login_sdk_out_callback
          // launches at most once.
          this.outgoingUrl = null;
          this.launchOutgoingBrowser = false;
      } else {
    	  this.notifyLoginComplete(UserManager.getInstance().getUserId());
      }
  }
    
    private void notifyLoginComplete(String userId) {
        // This flag makes notification one-shot per login. Timer refreshes also reach
        // onAuthTokenSet, but they notify nobody once the flag is cleared.
        if (this.waitingLoginComplete) {
            Platform.getInstance().sendUserIdForRalnevan();
            Set<PlatformListener> listeners = Platform.getInstance().getPlatformListeners();
            if (listeners != null) {
                for (PlatformListener l : listeners) {
                    l.onLoginComplete(userId);
                }
            }

            try {
                // A failing badge refresh is logged and does not block clearing the flag.
                CommunityButtonController.getInstance().refreshBadge();
            } catch (RuntimeException e) {
                Logger.info("JPLoginController", "Could not update notification badge.");
            }

            this.waitingLoginComplete = false;
        } else {
            Logger.info("JPLoginController", "IsWaitingLoginComplete flag is false:" + userId);
        }
    }

    /**
     * Suspends updating/removing process when the current activity is about to
     * be stopped.
     */
    @Override
    public void onStop() {
        // Cancels the refresh timer, which is restarted only by the next onAuthTokenSet, and
        // pauses a showing splash.
        loginDialog.stopLoading();
        this.stopTokenUpdater();
        // stop splash timer
        if (splash != null) {
            if (splash.getState() == SplashView.STATE_SHOWING) {
                splash.pause();
            }
        }
    }
    
    private synchronized void startTokenUpdater(int expires_in) {
        if (this.tokenTimer != null) {
            this.stopTokenUpdater();
        }

        // The Handler binds to the calling thread's Looper. The timer thread posts to it, so
        // fetchAccessToken runs on that thread, which the web-view load needs to be the UI thread.
        this.tokenHandler = new Handler();
        this.tokenTimer = new Timer(false);
        // Refresh at 75% of the lifetime, in milliseconds. Example: expires_in 3600 gives
        // 3,600,000 and then 2,700,000 ms, so the first refresh and each later one are 45 minutes
        // apart. A lifetime of 0 gives a period of 0, which Timer.scheduleAtFixedRate rejects with
        // IllegalArgumentException.
        long updateInterval = 1000 * expires_in;
        updateInterval *= 0.75;

        TimerTask tt = new TimerTask() {
          @Override
          public void run() {
              // must run the loading on UI thread
              JPLoginController.this.tokenHandler.post(new Runnable() {
                  public void run() {
                      try {
                          Logger.info("JPLoginController", "The access token updating now...");
                          fetchAccessToken(State.DEFAULT);
                      } catch (SDKException e) {
                          Logger.error("JPLoginController", "Ralnevan is not initialized.");
                      }
                  }
              });
          }
      };
        this.tokenTimer.scheduleAtFixedRate(tt, updateInterval,
                updateInterval);
    }

    private synchronized void stopTokenUpdater() {
        if (this.tokenTimer != null) {
            Logger.info("JPLoginController", "Stop tokenUpdater.");
            // cancel stops future runs and purge drops the cancelled task; nulling both fields
            // lets startTokenUpdater tell no timer is running.
            this.tokenTimer.cancel();
            this.tokenTimer.purge();
            this.tokenHandler = null;
            this.tokenTimer = null;
        }
    }

    /**
     * Shows a splash screen inflated from the given layout.
     * @param state the layout resource id of the splash view
     */
    public void showSplash(int state) {
        Logger.debug("JPLoginController", "showing splash screen");
        // Each call replaces the tracked splash without hiding an earlier one; the argument is
        // used as the layout resource id.
        this.splash = new SplashView(ActivityStorage.getInstance().getCurrentActivity(), state);
        this.splash.show();
    }

    /**
     * Hides the splash screen if one is shown.
     */
    @Override
    public void hideSplash() {
        Logger.debug("JPLoginController", "hides splash screen");
        if (this.splash != null) {
            this.splash.hide();
        }
    }
    
    
    /**
     * Splits WebView's cookie header "a=1; b=2; c" into {a=1, b=2, c=""}. The split is limited to
     * two parts, so a value may itself contain '='.
     */
    private static HashMap<String, String> readCookies(String url) {
        String cookie = CookieManager.getInstance().getCookie(url);
        HashMap<String, String> cookie_map = new HashMap<String, String>();
        if (cookie != null) {
            String[] cookie_list = cookie.split(";");
            for (String item : cookie_list) {
                String[] pairs = item.split("=", 2);
                if (pairs.length == 1) {
                    cookie_map.put(pairs[0].trim(), "");
                }
                if (pairs.length == 2) {
                    cookie_map.put(pairs[0].trim(), pairs[1].trim());
                }
            }
        }
        return cookie_map;
    }
    
    /**
     * ログアウト実行.
     */
    @Override
    public void logout(OnLogoutComplete complete) {
        // Reuses the login dialog's web view, with history cleared and a loader shown, for the
        // logout page.
        LoginOptions options = new LoginOptions();
        options.clearCookies = false;
        options.showLoading = true;
        options.clearHistory = true;
        options.useCredentials = false;
        
        UrlHandler loginWebLoader = loginDialog.prepareWebView(options);
        
        this.logoutWithWebView(complete, loginWebLoader);
    }
    
    @Override
    public void logoutWithWebView(final OnLogoutComplete complete,
            UrlHandler loginWebLoader) {
        String path;
        
        try {
            // Korea builds add daum_logout=1 to the logout path.
            path = Platform.isKorea() ? "/_logout?daum_logout=1" : "/_logout";
            String url = ServerConfig.getInstance().getSecureBaseUrl() + path;

            WebClient.NoOpCallback webViewClient
                = new WebClient.NoOpCallback() {
                        @Override
                        public boolean onUrlLoading(String url) {
                            Logger.debug("JPLoginController", "shouldOverrideUrlLoading:"+url);
                            Bundle bundle = UrlUtils.parseUrlToBundle(url);
                            // please_login in any URL the web view moves to means the server
                            // session is over, so the local session, cookies and remember-me token
                            // are erased.
                            if (bundle.containsKey("please_login")) {
                                // when session expired
                                Logger.debug("JPLoginController", "please_login found.  Maybe login session was expired.");
                                deleteUserSession(true);
                                CookieSyncManager.getInstance().sync();

                                if (complete != null) {
                                    complete.onSuccess();
                                }
                                try {
                                    CommunityButtonController
                                        .getInstance().refreshBadge();
                                } catch (RuntimeException e) {
                                    Logger.info("JPLoginController", "Could not update notification badge.");
                                }
                                PartialViewController.getInstance().dismiss();
                            }
                            // Returning false lets the web view keep loading the URL.
                            return false;
                        }
                        
                        @Override
                        public void onLoadError(String description, String failingUrl) {
                            Logger.debug("JPLoginController", "onReceivedError:"+failingUrl+":"+description);
                            finishLogout();
                        }
                        
                        @Override
                        public void onSslError(WebView view, SslErrorHandler handler, SslError error) {
                            super.onSslError(view, handler, error);
                            
                            finishLogout();
                        }
                        
                        private void finishLogout() {
                            deleteUserSession(true);
                            if (complete != null) {
                                complete.onSuccess();
                            }
                            try {
                                CommunityButtonController
                                    .getInstance().refreshBadge();
                            } catch (RuntimeException e) {
                                Logger.info("JPLoginController", "Could not update notification badge.");
                            }
                        }
                    };
            
            // With a null loader nothing is loaded and no callback fires, yet infoViewShown is
            // still cleared.
            if (loginWebLoader != null) {
                loginWebLoader.loadUrl(url, webViewClient);
            }
            
            this.infoViewShown = false;
            
        } catch (SDKException e) {
            if (complete != null) {
                // ServerConfig was not ready, so the caller gets onCancel and nothing is changed.
                complete.onCancel();
            }
            e.printStackTrace();
            return;
        }
        
    }
    
    @Override
    public void deleteUserSession(boolean deleteAllData) {
        Logger.debug("JPLoginController", "Deleting user session data.");
        UserManager.getInstance().clearSession();
        // The refresh timer is stopped so no token request goes out for the cleared session.
        stopTokenUpdater();

        if (deleteAllData) {
            Logger.debug("JPLoginController", "Deleting cookies.");

            String url = null;
            String domainWithDot = null;
            try {
                String domain = ServerConfig.getInstance().getDomain();

	            // Cookies are read from the domain's plain http URL. Each name found is rewritten
	            // with an epoch expiry and the domain-wide scope, and removeExpiredCookie then
	            // drops them.
	            url = "http://" + domain + "/";
	            domainWithDot = "." + domain;

            } catch (SDKException e) {
                Logger.error("JPLoginController", "eraseSdkCookie error:", e);
            }
            if (url != null) {
                CookieManager cm = CookieManager.getInstance();
                Logger.info("JPLoginController", "cookies pre:" + cm.getCookie(url));

                HashMap<String, String> cookie_map = JPLoginController.readCookies(url);

                for (Map.Entry<String, String> entry : cookie_map.entrySet()) {
                    String name = entry.getKey();
                    Logger.debug("JPLoginController", "removing:" + name);
                    String cookie = name + "=null;" +
                    	  "expires=Thu, 01 Jan 1970 00:00:00 GMT;" +
                    	  "domain=" + domainWithDot;
                    cm.setCookie(url, cookie);
                }

                cm.removeExpiredCookie();
                Logger.info("JPLoginController", "cookies post:" + cm.getCookie(url));
            }
        }
        
        Logger.debug("JPLoginController", "Deleting the SSO token.");
        // The remember-me token is removed in both modes.
        removeRememberMeToken();
        
        if (deleteAllData) {
            Logger.debug("JPLoginController", "Refreshing cookies.");
            // The SDK identification cookies are written again after the wipe, so the next request
            // still carries them.
            this.updateCookies();
        }
    }
    
    @Override
    public void logoutViaDialog(final OnLogoutComplete complete) {
        String url;
        final DialogController controller;
        
        try {
            // If either the URL or the dialog controller cannot be obtained, login is re-enabled
            // and the caller gets onCancel.
            url = ServerConfig.getInstance().getSecureBaseUrl() + "/_sdk_logout";
            controller = DialogController.getInstance();
        } catch (SDKException e) {
            this.loginEnabled = true;
            if (complete != null) {
                complete.onCancel();
            }
            Logger.error("JPLoginController", "Ralnevan system is not ready.", e);
            return;
        }

        controller.setListener(new DialogController.Listener() {
            // Records whether logout_complete arrived before the dialog closed; onDismiss uses it
            // to choose between success and cancel.
            boolean logoutComplete = false;

            @Override
            public void onMessage(String message) {
            }
            
            @Override
            public void onEvent(String name, java.util.HashMap<String, String> properties) {
                if (name != null) {
                    if (name.equalsIgnoreCase("logout_complete")) {                        
                        this.logoutComplete = true;
                        // Passing false erases the session and remember-me token but keeps the
                        // WebView cookies.
                        deleteUserSession(false);
                        loginEnabled = true;
                        controller.close();
                    } else if (name.equalsIgnoreCase("dismiss_window")) {
                        if (properties != null) {
                            String outUrl = properties.get("out");
                            if (outUrl != null) {
                                final Activity currentActivity = ActivityStorage.getInstance().getCurrentActivity();
                                Uri ngcoreOutUri = Uri.parse(outUrl);
                                Intent ngcoreOutIntent = new Intent(Intent.ACTION_VIEW,
                                        ngcoreOutUri);
                                RalnevanProxyActivity.startActivityViaProxy(currentActivity, ngcoreOutIntent);
                            }
                        }
                        
                        this.logoutComplete = false;
                        loginEnabled = true;
                        controller.close();
                    }
                }
            }

            @Override
            public void onShow() {
            }

            @Override
            public void onDismiss() {
                Logger.info("JPLoginController", "LogoutDialog is dismissed:" + this.logoutComplete);
                if (this.logoutComplete) {
                    try {
                        CommunityButtonController.getInstance().refreshBadge();
                    } catch (RuntimeException e) {
                        Logger.info("JPLoginController", "Could not update notification badge.");
                    }
                    PartialViewController.getInstance().dismiss();
                    loginEnabled = true;
                    if (complete != null) {
                        complete.onSuccess();
                    }
                    // After a successful logout, listeners are told a new login is needed.
                    notifyLoginRequired();
                } else {
                    loginEnabled = true;
                    if (complete != null) {
                        complete.onCancel();
                    }
                }
                // The listener removes itself, so a later dialog does not run this logout's
                // callbacks.
                controller.removeListener(this);
                
                // 画面を終了したタイミングでクッキーをシンクする
                CookieSyncManager.getInstance().sync();
            }
        });
        
        LoginOptions options = new LoginOptions();
        options.clearCookies = true;
        options.showLoading = true;
        options.clearHistory = true;
        options.useCredentials = false;
        
        try {
            controller.loadUrl(url, options);
            controller.show();
        } catch (SDKException e) {
            Logger.error("JPLoginController", "Fail to load logout URL");
            Logger.debug("JPLoginController", "loading url is:" + url);
            this.loginEnabled = true;
            if (complete != null) {
                complete.onCancel();
            }
            return;
        }
        
        // From here until the dialog sends an event or is dismissed, loadSsoUrl refuses to open
        // the login page.
        this.infoViewShown = false;
        this.loginEnabled = false;
    }

    @Override
    public void onPause() {
        this.paused = true;
    }
    
    @Override
    public void onResume() {
        Intent intent = ActivityStorage.getInstance()
            .getCurrentActivity().getIntent();

        Logger.info("JPLoginController", "onResume() intent=" + intent);
        Logger.info("JPLoginController", "onResume() data=" + intent.getDataString());

        Bundle extras = intent.getExtras();
        // Read on every resume; handleLoginCallback clears it after the next callback.
        this.launchedFromDashboard = RalnevanDashboardActivity.isLaunched();

        Logger.info("JPLoginController", "Invoking intent=" + intent.toString());
        Logger.info("JPLoginController", "Intent data=" + intent.getDataString());
        Logger.info("JPLoginController", "Intent extras=" + intent.getExtras());

        // An SSO return carried in the "uri" extra is handled and ends onResume early.
        // sessionResumed and loginCompletePending are left untouched for that resume.
        if (extras != null) {
            Logger.debug("JPLoginController", "onResume() uri=" + extras.getString("uri"));
            try {
                if (extras.getString("uri") != null) {
                    Uri uri = Uri.parse(extras.getString("uri"));
                    handleSsoCallback(uri.getQueryParameter(redirectUriKey),
                            uri.getQueryParameter(tokenKey),
                            uri.getQueryParameter(providerKey));
                    return;
                }
            } catch (Exception ignored) {
                Logger.error("JPLoginController",
                             "failed to get token",
                             ignored);
            }
        }

        /*
         * Check Ralnevan APIs.
         */
        Bundle ralnevan = intent.getBundleExtra("RALNEVAN_API_CALL");
        if (ralnevan != null) {
            Logger.warn("JPLoginController", "NOT IMPLEMENTED YET!  onResume() bundle=" + ralnevan.toString());
            // The extra is removed so the same intent does not report it again on the next resume.
            intent.removeExtra("RALNEVAN_API_CALL");
        }
        
        try {
            // The first resume only sets sessionResumed. Later ones send /_sdk_chk2, signed with
            // the current credentials and on_resume=1.
            if (sessionResumed) {
                State state = State.ON_RESUME;
                Logger.debug("JPLoginController", "getting access token");

                updateCookies();
                
                String url = ServerConfig.getInstance().getSecureBaseUrl() + "/_sdk_chk2";
                RequestBuilder rBuilder = new RequestBuilder();
                TreeMap<String, String> params = JPLoginController.buildBaseParams(state);
                rBuilder.setCredentials(UserManager.getInstance().getCredentials());
                rBuilder.setRequest("GET", url, params);
                String signed_url = url + "?" + rBuilder.getQueryString();

                LoginOptions options = new LoginOptions();
                options.clearCookies = false;
                options.showLoading = false;
                options.clearHistory = false;
                options.useCredentials = false;
                
                loadUrl(signed_url, options);
            }
        } catch (SDKException e) {
            Logger.warn("JPLoginController", "updateAccessToken() failed.", e);
        }
        sessionResumed = true;
        
        ////// After SSO login finished (on login complete) //////
        if (this.loginCompletePending) {
            Credentials crs = UserManager.getInstance().getCredentials();

            // Prevent from calling onAuthTokenSet() or onLoginComplete()
            // without valid credentials.
            if (crs == null || TextUtils.isEmpty(crs.getOauthToken()) || TextUtils.isEmpty(crs.getOauthTokenSecret())) {
                Logger.warn("JPLoginController", "The credentials is not valid.  Fetching new tokens...");
                
                UserManager mgr = UserManager.getInstance();
                String userId = mgr.getUserId();
                
                // Call onLoginComplete() to force fetching new tokens.
                this.onLoginComplete();
                
            } else {
                
                UserManager mgr = UserManager.getInstance();
                String userId = mgr.getUserId();
                
                this.notifyLoginComplete(userId);
            }
        }
        this.loginCompletePending = false;
    }

    private void handleSsoCallback(String redirectUri, String token, String provider) {
        Uri uri = null;
        
        // Without a redirect URI, a URL is built on the secure base URL. Example: token t and
        // provider p give /_lg?sso=end&user_upgradable=true&skip_browser_sso=0&token=t&provider=p.
        if (redirectUri == null) {
            boolean isValid = true;
            try {
                String url = ServerConfig.getInstance().getSecureBaseUrl();
                Uri ralnevanUri = Uri.parse(url);
                Uri.Builder builder = ralnevanUri.buildUpon();
                builder.path("/_lg").appendQueryParameter(ssoKey, "end")
                        .appendQueryParameter(userUpgradableKey,
                                "true").appendQueryParameter(skipBrowserSsoKey,
                                        affAppLaunch ? "1" : "0");
                if (token != null) {
                    builder.appendQueryParameter(tokenKey, token);
                }
                if (provider != null) {
                    builder.appendQueryParameter(providerKey, provider);
                }
                uri = builder.build();
            } catch (SDKException e) {
                isValid = false;
                Logger.error("JPLoginController", "Ralnevan is not initialized.", e);
            }
            if (isValid == false) return;
        } else {
            uri = Uri.parse(redirectUri);
        }

        // Only http and https, in any case, pass; a URI without a scheme is accepted as relative.
        boolean isValidScheme = false;
        if (uri == null) {
            Logger.info("JPLoginController", "null url");
        } else {
            String scheme = uri.getScheme();
            if (scheme != null) {
                scheme = scheme.toLowerCase();
                isValidScheme = "http".equals(scheme) || "https".equals(scheme);
                if(!isValidScheme){
                    Logger.info("JPLoginController", "Unexpected protocol:" + scheme);
                }
            } else {
                isValidScheme = true;
            }
        }
        if (!isValidScheme) {
            Logger.error("JPLoginController", "Could not load the URL as SSO response." + uri);
            return;
        }

        // Only server-supplied redirect URIs get a host check, since built URIs use the configured
        // base. A URI with a host must pass isAllowedHost in lower case, and one with neither host
        // nor scheme passes.
        if (redirectUri != null) {
            String host = uri.getHost();
            boolean isValidHost = host != null
                    ? isAllowedHost(host.toLowerCase())
                    : uri.getScheme() == null;
            if (!isValidHost) {
                Logger.error("JPLoginController", "Unexpected host in SSO response:" + uri);
                return;
            }
        }

        loadSsoUrl(uri);
    }
    
    private void prepareSsoUri(final UriCallback callback, final boolean remember) throws SDKException {
        final Uri.Builder builder = Uri.parse(
                ServerConfig.getInstance().getSecureBaseUrl()).buildUpon();
        // Every SSO URL carries user_upgradable=true and the current skip_browser_sso value.
        builder.appendQueryParameter(userUpgradableKey, "true").appendQueryParameter(
                skipBrowserSsoKey, affAppLaunch ? "1" : "0");
        if (DeviceUtils.isTablet()) {
            builder.appendQueryParameter("tablet", "1");
        }
        // Only Japan builds mark the start of SSO here.
        if (Platform.isJapan()) {
            // Japan handles the SSO process here.
            builder.appendQueryParameter(ssoKey, "begin");
        }
        
        if (remember) {
            builder.path("/_sdk_remember_me");
            
            // Adds a non-empty token to the URL and caches it, then hands the finished URI over
            // either way, so login goes ahead with or without a token.
            final TokenCallback tcb = new TokenCallback() {
                @Override
                public void onTokenLoaded(Token token) {
                    if (token != null && !TextUtils.isEmpty(token.getTokenString())) {
                        rememberMeToken = token;
                        builder.appendQueryParameter(rememberMeTokenKey,
                                token.getTokenString());
                    }
                    if (callback != null) {
                        callback.onUriReady(builder.build());
                    }
                }
            };
            
            // A valid local token completes the URI at once, before this method returns.
            Token token = loadRememberMeTokenLocal();
            if (token != null) {
                Logger.debug("JPLoginController", "loadRememberMeToken_:calling callback");
                tcb.onTokenLoaded(token);
            } else {
                Logger.debug("JPLoginController", "loadRememberMeToken_:could not get local value");
                // local value is null, try to load from shared store
                KeyValueStore store = kvsManager;
                KeyValueStore.FetchCallback fetchCallback = new KeyValueStore.FetchCallback() {
                    @Override
                    public void onFetched(Value value) {
                        tcb.onTokenLoaded(value == null ? null : Token.fromValue(value));
                    }
                };
                // This app's own package is removed from the candidates. If none are left, the
                // callback runs at once with null; otherwise the store answers later.
                List<String> sourceApps = new RecentAppsStore().getRecentApps();
                sourceApps.remove(ActivityStorage.getInstance().getCurrentActivity().getPackageName());
                Logger.debug("TokenManager", "sourceAppCandidates:" + sourceApps.size());
                if (sourceApps.isEmpty()) {
                    fetchCallback.onFetched(null);
                } else {
                    store.fetchFromSources("remember_me_token", sourceApps, fetchCallback);
                }
                Logger.debug("JPLoginController", "loadRememberMeToken_:waiting for remote token");
            }
        } else {
            // Without remember-me lookup the path is /_lg and the callback runs at once.
            builder.path("/_lg");
            if (callback != null) {
                callback.onUriReady(builder.build());
            }
        }
    }
    
    /* package */ void handleLoginUri(Uri iuri) {
        loadSsoUrl(iuri);
    }
    
    private void loadSsoUrl(Uri uri) {
    	// Set to false only while the logout dialog is active, so login pages cannot open over it.
    	if(!this.loginEnabled){ //after logout dialog show
    		Logger.info("JPLoginController", "Login dialog disabled between displaying Logout dialog.");
    		return;
    	}
        LoginOptions options = new LoginOptions();
        // Login pages start with cookies cleared and the dialog shown with a loader.
        options.clearCookies = true;
        options.showLoading = true;
        options.show = true;
        options.clearHistory = false;
        options.useCredentials = false;
        
        RequestBuilder builder = new RequestBuilder(UserManager.getInstance().getCredentials());
        // Do not sign with the token secret.
        builder.getCredentials().setOauthTokenSecret("");
        
        TreeMap<String, String> params = new TreeMap<String, String>();
        Uri noParamUri = uri.buildUpon().query(null).build();
        String signedUrl = noParamUri.toString();
        List<NameValuePair> token_list = UrlUtils.parseQueryString(uri.getQuery());
        for (NameValuePair np : token_list) {
            params.put(np.getName(), np.getValue());
        }
        builder.setRequest("GET", signedUrl, params);
        signedUrl +=  "?" + builder.getQueryString();
        
        loadUrl(signedUrl, options);
    }
    
    private void loadUrl(String signed_url, LoginOptions options) {
        Logger.debug("JPLoginController", "loading url:" + signed_url);
        // Every request from this class is loaded into the current loginDialog, so it must have
        // been set up first.
        loginDialog.loadUrl(signed_url, options);
    }

    private static void copyCookies(String domain, CookieStore store) {
        String url = "http://" + domain;
        CookieManager cm = CookieManager.getInstance();
        String cookie = cm.getCookie(url);
        if (cookie == null) {
            return;
        }
        String[] cookie_list = cookie.split(";");
        
        for (String pair : cookie_list) {
            String[] kv = pair.trim().split("=", 2);
            BasicClientCookie c = new BasicClientCookie(kv[0], kv[1]);
            c.setDomain(domain);
            c.setPath("/");
            store.addCookie(c);
        }
    }
    
    /**
    *  debug auth
    */
    @Override
    public void loginWithDebugAuth(String loginId, String loginPass) {
        // Armed first, so the onAuthTokenSet from a successful debug login notifies listeners.
        this.waitingLoginComplete = true;
        try {
            String url = ServerConfig.getInstance().getSecureBaseUrl() + "/_sdk_debug_auth";
            RequestBuilder builder = new RequestBuilder();
            TreeMap<String, String> params = new TreeMap<String, String>();
            params.put("debug_login_id", loginId);
            params.put("debug_login_pw", loginPass);
            params.put("oauth_callback", "ngcore:///oauth_callback");
             
            builder.setCredentials(UserManager.getInstance().getCredentials());
            builder.setRequest("GET", url, params);
            String signed_url = url + "?" + builder.getQueryString();

            Logger.debug("JPLoginController", "url:" + url);
            
            final HttpClient client = new HttpClient();
            
            final String domain = ServerConfig.getInstance().getDomain();
            CookieStore cookieStore = client.getHttpClient().getCookieStore();
            // The HttpClient starts with the web view's cookies, so the request shares the web
            // session.
            JPLoginController.copyCookies(domain, cookieStore);

            client.setUrl(signed_url);

            // The web view's user agent is reused, so the server sees the same client as in the
            // login dialog.
            WebView webView = loginDialog.getWebView(1);
            WebSettings webSettings = webView.getSettings();
            String userAgent = webSettings.getUserAgentString();
            client.setUserAgent(userAgent);

            client.execute(new HttpRequest(), new ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    Logger.debug("JPLoginController", "onSuccess");
                    try {
                        // transfer cookies
                        HttpClient cli = client;
                        CookieStore cookieStore = cli.getHttpClient().getCookieStore();
                        List<Cookie> cookies = cookieStore.getCookies();
                        CookieManager cm = CookieManager.getInstance();
                        for (Cookie c : cookies) {
                            // Only cookies whose domain equals the configured domain exactly are
                            // written back to WebView.
                            if (domain.equals(c.getDomain())) {
                                cm.setCookie(domain, c.getName() + "=" + c.getValue());
                            }
                        }
                        CookieSyncManager.getInstance().sync();
                        
                        // parse json
                        JSONObject json = new JSONObject(result);
                        String user_id = json.getString("user_id");
                        JSONObject credentials = json;
                        String oauth_token = credentials.getString("oauth_token");
                        String oauth_token_secret = credentials
                                .getString("oauth_token_secret");
                        
                        UserManager.getInstance().setUserId(user_id);
                        
                        onAuthTokenSet(oauth_token, oauth_token_secret,
                                3600, "");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        JPLoginController.this.onLoginFailed(
                                new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    Logger.warn("JPLoginController", "onFailure:" + e.toString());
                }
            });
            
        } catch (SDKException e) {
            Logger.error("JPLoginController", "Ralnevan system is not ready.", e);
        }
    }
    
    /**
     * Sends a GET to /_sdk_chk_initialize?on_launch=1 over plain http, with the web view's cookies
     * and user agent. The result is only logged.
     */
    public void reportInitialize() {
        try {
            final HttpClient client = new HttpClient();
            final String domain = ServerConfig.getInstance().getDomain();
            String url = "http://" + domain + "/_sdk_chk_initialize?on_launch=1";
            CookieContext cc = new CookieContext(ActivityStorage.getInstance().getCurrentActivity());
            String cookie = CookieManager.getInstance().getCookie(url);
            Logger.debug("JPLoginController", "report initialize url " + url);
            Logger.debug("JPLoginController", "cookies " + cookie);
            cc.setCookies(domain, cookie);

            client.setUrl(url);

            WebView webView = loginDialog.getWebView(1);
            WebSettings webSettings = webView.getSettings();
            String userAgent = webSettings.getUserAgentString();
            client.setUserAgent(userAgent);
            // The web-view cookies go in through a CookieContext set as the request's cookie
            // store.
            client.getContext().setAttribute("http.cookie-store", cc);

            client.execute(new HttpRequest(), new ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    Logger.verbose("JPLoginController", "reportInitializeWithHttpClient.onsucess:" + result);
                }

                @Override
                public void onFailure(Throwable e) {
                    Logger.warn("JPLoginController", "reportInitializeWithHttpClient.error:" + e.toString());
                }
            });
            
        } catch (SDKException e) {
            Logger.error("JPLoginController", "Ralnevan System is not ready.", e);
        }
    }
    
    /**
     * Returns the stored token only when Token.isValid() accepts it, so an invalid stored token
     * looks the same as none. Creates kvsManager on first use.
     */
    private Token loadRememberMeTokenLocal() {
        if (kvsManager == null) {
            Logger.debug("JPLoginController", "loadRememberMeTokenLocal:creating kvs manager");
            kvsManager = new KeyValueStore(
                ActivityStorage.getInstance().getCurrentActivity().getApplicationContext());
        }
        
        Value value = kvsManager.get("remember_me_token");
        Logger.debug("JPLoginController","loadRememberMeToken_:got local value:" + (value == null ? null : value.getKey()));
        Token token = null;
        if (value != null) {
            token = Token.fromValue(value);
            if (token != null && token.isValid()) {
                Logger.debug("JPLoginController","loadRememberMeToken_:got local token");
                return token;
            }
        }
        return null;
    }

    /**
     * The splash screen shown while the game is loading.
     */
    private final class SplashView {
        private static final int STATE_HIDDEN = 0;
        private static final int STATE_SHOWING = 1;
        private static final int STATE_PAUSED = 2;

        private View view = null;
        private Activity activity = null;
        private int state = STATE_HIDDEN;
        private Timer timer = null;
        private Handler handler = null;

        public SplashView(Activity activity, int layoutId) {
            this.activity = activity;
            this.view = activity.getLayoutInflater().inflate(layoutId, null);
        }

        public int getState() {
            return state;
        }

        public synchronized void show() {
            if (Platform.isJapan()) {
                // Only Japan builds swap in a display-sized splash image.
                JPLoginController.applySplashImage(view, activity);
            }
            // -1 is MATCH_PARENT for both width and height, so the view covers the content area.
            activity.addContentView(view, new LinearLayout.LayoutParams(-1, -1));
            // Created on the calling thread, the thread that later receives the completion post.
            handler = new Handler();
            timer = new Timer(false);
            Logger.debug("JPLoginController", "SplashTimer starts...");
            timer.schedule(new SplashTimerTask(), 2000L);
            state = STATE_SHOWING;
        }

        /**
         * Cancelling the timer means resume starts a full new 2-second wait rather than the time
         * left.
         */
        public void pause() {
            pauseTimer();
            state = STATE_PAUSED;
        }

        public void resume() {
            resumeTimer();
            state = STATE_SHOWING;
        }

        /**
         * The view is hidden but not removed, and a pending completion is dropped with the timer.
         */
        public void hide() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            terminateTimer();
            state = STATE_HIDDEN;
        }

        private synchronized void pauseTimer() {
            if (timer != null) {
                Logger.debug("JPLoginController", "SplashTimer pausing...");
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        /**
         * Reuses the handler from show. If the timer already ran or hide was called, the handler
         * is null and the new task posts nothing.
         */
        private synchronized void resumeTimer() {
            timer = new Timer(false);
            Logger.debug("JPLoginController", "SplashTimer resuming...");
            timer.schedule(new SplashTimerTask(), 2000L);
        }

        private synchronized void terminateTimer() {
            if (timer != null) {
                Logger.debug("JPLoginController", "SplashTimer terminating...");
                timer.cancel();
                timer.purge();
                timer = null;
                handler = null;
            }
        }

        /**
         * Runs on the timer thread. It posts the completion through the handler, then terminates
         * the timer, which nulls the handler, so each timer posts at most once.
         */
        private final class SplashTimerTask extends TimerTask {
            @Override
            public void run() {
                Logger.debug("JPLoginController", "SplashTimerTask runs");
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("JPLoginController", "SplashHandler runs");
                            Platform.getInstance().notifySplashComplete();
                        }
                    });
                }
                terminateTimer();
            }
        }
    }
}
