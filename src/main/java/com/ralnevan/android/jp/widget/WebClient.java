package com.ralnevan.android.jp.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.DialogManager;
import com.ralnevan.android.DialogManager.DialogCallback;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UrlHandler;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Text;
import com.ralnevan.android.utils.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewClient for JP SDK
 */
public abstract class WebClient extends UrlHandler {

  /**
   * Callback that ignores load events and cancels SSL errors.
   */
  public static class NoOpCallback implements Callback {
    /**
     * Load errors are dropped, so a caller using this callback gets no failure signal.
     */
    public void onLoadError(String error, String url) {
    }

    /**
     * shouldOverrideUrlLoading ignores this return value, so returning false does not change
     * routing.
     */
    public boolean onUrlLoading(String url) {
      return false;
    }

    public void onSslError(WebView view, SslErrorHandler handler, SslError error)
    {
      // Cancelling refuses the certificate, so the page that raised the SSL error does not load.
      handler.cancel();
    }
  }
  
  /**
   * Callback that is called when the connection alert is dismissed.
   */
  public static interface TimeoutListener {
    /**
     * Runs when the user presses OK on the dialog from showConnectionAlert; it is not called if
     * the dialog could not be created.
     */
    public void onDismissed();
  }
  
  /**
   * Read once from the WebView settings at construction; changes to the settings made later are
   * not reflected here.
   */
  private String userAgent;
  private WebView webView;

  /**
   * Load timeout in milliseconds; 0 disables the timer. Errors, SSL errors, cancelLoad, resetState
   * and a fired timeout all set it back to 0, so it must be set again before the next guarded
   * load.
   */
  private int loadTimeout = 0;
  private TimeoutListener connectionErrorCallback = null;
  
  /**
   * Replaced on every loadUrl call that passes the URL check, including the internal calls that
   * pass null, so a redirect or open_with_new_view clears the caller's callback.
   */
  protected Callback listener = null;
  
  /**
   * Both are replaced together by scheduleTimeout and cleared together by cancelTimeout; the
   * timer's identity lets a late task see that it is stale.
   */
  Handler timeoutHandler = null;
  Timer timeoutTimer = null;
  
  /**
   * When true, the next onPageFinished arms a further 3000 ms timeout and clears the flag, so a
   * reload triggered by the page is still guarded.
   */
  private boolean reloadPending = false;

  /**
   * Set through the setters below and not read in this class.
   */
  protected boolean fullscreen = false;
  protected boolean hideMenu = false;

  /**
   * The WebView is kept for the client's lifetime and is the target of every load, stop and script
   * call made here.
   */
  public WebClient(WebView parentWebView) {
    webView = parentWebView;
    userAgent = webView.getSettings().getUserAgentString();
    Logger.verbose("JPWebViewClient", "mUserAgent=" + userAgent);
    loadTimeout = 0;
  }

  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
      String host, String realm) {
    Logger.verbose("JPWebViewClient", "onReceivedHttpAuthRequest:" + host + ":" + realm);
    // Credentials the WebView has already stored for this host and realm are used first; the debug
    // config is consulted only when none exist.
    String[] up = view.getHttpAuthUsernamePassword(host, realm);
    if (up == null) {
      Logger.info("JPWebViewClient", "Http Auth is required");
      // Without an internal debug config the request is cancelled, so HTTP authentication succeeds
      // only with stored credentials.
      JSONObject devConfig = Ralnevan.readInternalDebugConfig();
      if (devConfig == null) {
        handler.cancel();
        Logger.verbose("JPWebViewClient", "There is no development config");
      } else {
        try {
          // Expects a basicAuth array of objects with host, realm, id and password; a missing key
          // throws JSONException and the request is cancelled.
          JSONArray auths = devConfig.getJSONArray("basicAuth");
          boolean found = false;
          for (int i = 0; i < auths.length(); i++) {
            JSONObject info = auths.getJSONObject(i);
            Logger.verbose("JPWebViewClient", "Auth Candidate:" + info);
            String targetHost = info.getString("host");
            String targetRealm = info.getString("realm");
            String user = info.getString("id");
            String pass = info.getString("password");
            // Host and realm must match exactly, and the first matching entry wins even if later
            // entries match as well.
            if (targetHost.equals(host) && targetRealm.equals(realm)) {
              handler.proceed(user, pass);
              found = true;
              break;
            }
          }
          if (!found) {
            handler.cancel();
            Logger.verbose("JPWebViewClient", "There is no auth info in file.  cannot process HTTP Auth");
          }
        } catch (JSONException e) {
          handler.cancel();
          Logger.verbose("JPWebViewClient", "cannot process HTTP Auth:", e);
        }
      }
    } else {
      // Index 0 is the user name and index 1 the password.
      handler.proceed(up[0], up[1]);
    }
  }
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    boolean rc = false;
    Logger.verbose("JPWebViewClient", "webView.shouldOverrideUrlLoading=" + url);
    
    // The cookie lookups are logging only and do not affect how the URL is handled.
    CookieManager cookieManager = CookieManager.getInstance();
    Logger.verbose("JPWebViewClient", "baseHost=" + getBaseHost());
    Logger.verbose("JPWebViewClient", "CookieManager.getCookie()=" + cookieManager.getCookie(getBaseHost() + "/"));
    Logger.verbose("JPWebViewClient", "CookieManager.hasCookies()=" + cookieManager.hasCookies());
    
    // The listener is told about every navigation, but its return value is not used.
    if (listener != null) {
      listener.onUrlLoading(url);
    }
    if (url != null && url.startsWith("ngcore://")) {
      rc = true;
      try {
        handleNgcoreCommand(view, url, null);
      } catch (SDKException exception) {
        Logger.error("JPWebViewClient", "Unexpected exception is found.", exception);
      }
      Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return true `" + url);
    } else if (url.startsWith("mailto:")) {
      rc = true;
      handleMailtoLink(url);
    } else {
      // A URL with no host, such as a javascript: URL, is checked as the empty string.
      String host = Uri.parse(url).getHost();
      if (host == null) {
        host = "";
      }
      boolean okHost = false;
      try {
        // If the allow check throws, okHost stays false and the URL is redirected as if it were
        // not allowed.
        okHost = JPLoginController.getInstance().isAllowedHost(host);
      } catch (SDKException expception) {
      }
      if (!okHost) {
        try {
          String newUrl = "http://" + getBaseHost() + "/_sdk_out?url=" + URLEncoder.encode(url, "UTF-8");
          Logger.verbose("JPWebViewClient", "REDIRECTING by CLIENT SIDE:\n" + url + " to " + newUrl);
          loadUrl(newUrl, null);
          return true;
        } catch (UnsupportedEncodingException e) {
        }
      }
      Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return false:" + url);
    }
    return rc;
  }
  
  /**
   * Returns the configured web host, or the empty string when ServerConfig is not initialised, so
   * redirect URLs then have an empty host.
   */
  private static String getBaseHost() {
    String baseHost;
    try {
      baseHost = ServerConfig.getInstance().getWebHost();
    } catch (SDKException e) {
      Logger.error("JPWebViewClient", "ServerConfig is not initialized.", e);
      baseHost = "";
    }
    return baseHost;
  }
  
  /**
   * A null view falls back to the client's own WebView.
   */
  private void loadBlankPage(WebView view) {
    if(view == null) {
      view = webView;
    }
    view.loadData("<html></html>", "text/html", null);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    Logger.verbose("JPWebViewClient", "onPageStarted=" + url);
    // A URL that fails UrlUtils.isNotFileUrl is stopped and replaced by a blank page before any
    // timer is armed or onLoadStarted runs.
    if (!UrlUtils.isNotFileUrl(url)) {
      Logger.error("JPWebViewClient", "Could not load the url:" + url);
      if (listener != null) {
        listener.onLoadError("Could not load the url via the SDK.", url);
      }
      view.stopLoading();
      loadBlankPage(view);
      return;
    }
    
    // Armed only if loadTimeout is positive; the new timer replaces any pending one.
    scheduleTimeout(loadTimeout);

    onLoadStarted();
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public void onLoadResource(WebView view, String url) {
    Logger.verbose("JPWebViewClient", "onLoadResource=" + url);
    // Applies the same check as onPageStarted to each subresource; a rejected resource blanks the
    // whole page, not only that resource.
    if (!UrlUtils.isNotFileUrl(url)) {
      Logger.error("JPWebViewClient", "Could not load the resource url:" + url);
      if (listener != null) {
        listener.onLoadError("Could not load the resource url via the SDK.", url);
      }
      view.stopLoading();
      loadBlankPage(view);
      return;
    }
    super.onLoadResource(view, url);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    Logger.verbose("JPWebViewClient", "onPageFinished.url=" + url);
    super.onPageFinished(view, url);
    // save cookie
    CookieSyncManager.getInstance().sync();
    
    // onLoadFinished runs before the timer is cancelled.
    onLoadFinished();
    cancelTimeout();
    
    // For this follow-up timer the delay is 3000 ms, but it is armed only when loadTimeout is
    // still positive.
    if(reloadPending) {
      scheduleTimeout(3000);
      reloadPending = false;
    }
  }

  /**
   * Reports the failure to the listener and resets all load state, so no alert follows a page that
   * failed with an error.
   */
  @Override
  public void onReceivedError(WebView view, int errorCode, String description,
      String failingUrl) {
    Logger.error("JPWebViewClient", "onReceivedError" + errorCode + ":" + description);
    Logger.verbose("JPWebViewClient", " in " + failingUrl);
    if (listener != null) {
      listener.onLoadError(description, failingUrl);
    }
    
    onLoadFinished();
    cancelTimeout();
    
    // Zeroing the timeout means later page starts are not guarded until setLoadTimeout is called
    // again.
    loadTimeout = 0;
    reloadPending = false;
  }
  
  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    Logger.error("JPWebViewClient", "onReceivedSslError:" + error.toString());
    Logger.info("JPWebViewClient", "Please check and correct your phone time and date.");
    // A listener decides whether to proceed or cancel; without one the request is cancelled.
    if (listener != null) {
      listener.onSslError(view, handler, error);
    } else {
      handler.cancel();
    }
    onLoadFinished();
    cancelTimeout();
    
    loadTimeout = 0;
    reloadPending = false;
    
  }

  /**
   * Shows the alert with no dismiss action.
   */
  protected final void showDefaultConnectionAlert() {
    showConnectionAlert(null);
  }
  
  /**
   * The translated title and message are shown with one OK button; an SDKException from
   * DialogManager is logged and no dialog appears.
   */
  final void showConnectionAlert(final TimeoutListener dismissListener) {
    final String message = Text.translate("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
    try {
      DialogCallback callback = new DialogCallback() {
        public void onOk() {
          if (dismissListener != null) {
            dismissListener.onDismissed();
          }
        }
      };
      DialogManager.getInstance().showConfirm(Text.translate("サーバー接続エラー"), message, "OK", callback);
    } catch (SDKException exception) {
      Logger.error("JPWebViewClient", "ConnectionAlertDialog initialize error:", exception);
    }
  }

  /**
   * Takes effect at the next onPageStarted, not on a timer that is already running.
   */
  public final void setLoadTimeout(int loadTimeout) {
    this.loadTimeout = loadTimeout;
  }

  public final void setConnectionErrorCallback(TimeoutListener connectionErrorCallback) {
    this.connectionErrorCallback = connectionErrorCallback;
  }
  
  public final void loadUrlPlain(String url) {
    loadUrl(url, null);
  }

  /**
   * Loads asynchronously on the UI thread of the activity in ActivityStorage; the result arrives
   * through the page callbacks, not through this method.
   */
  @Override
  public void loadUrl(final String url, final Callback listener) {
    // A rejected URL reports to the given listener but does not replace the stored one.
    if (!UrlUtils.isAllowedUrl(url)) {
      Logger.error("JPWebViewClient", "Could not load the url:" + url);
      if (listener != null) {
        listener.onLoadError("Could not load the url via the SDK.", url);
      }
      return;
    }
    // Stored before the load is posted, so callbacks from the new page go to this listener.
    this.listener = listener;

    try {
      Logger.verbose("JPWebViewClient", "loadUrl.url=" + url);
      // Any exception here, such as a missing activity, takes the fallback path below.
      Activity activity = ActivityStorage.getInstance().getActivity();
      activity.runOnUiThread(new Runnable() {
        public void run() {
          webView.loadUrl(url);
        }
      });
    } catch (Exception exception) {
      // Load state is reset, the default connection alert is shown and an inline error page
      // replaces the content.
      Logger.error("JPWebViewClient", "loadUrl Error", exception);
      onLoadFinished();
      cancelTimeout();
      
      loadTimeout = 0;
      reloadPending = false;
      showDefaultConnectionAlert();
      
      webView
      .loadDataWithBaseURL(
          "",
          "<html lang='ja'>"
          + "<head>"
          + "<meta content='text/html; charset=utf-8' http-equiv='Content-Type'>"
          + "<title>ネットワークエラー</title>"
          + "</head>"
          + "<body onload=\"(function(){document.body.style.backgroundColor='#ffffff';})();\">"
          + "<div onClick=\"(function(){location.replace('ngcore:///dismiss_window');})();\" style=\"width:100%; height:100%;\">"
          + "<div align='center'>"
          + "<h3>ネットワークエラー</h3>"
          + "<p>インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。</p>"
          + "</div>" + "</div>" +
          "</body>" + "</html>",
          "text/html", "UTF-8", "");
    }
    return;
  }
  
  /**
   * Resets load state at once but stops the WebView later on the UI thread, so a page event can
   * still arrive in between.
   */
  public void cancelLoad() {
    onLoadFinished();
    cancelTimeout();
    
    loadTimeout = 0;
    reloadPending = false;
    
    // Stopping is skipped when there is no WebView, though the state reset has already happened.
    if (webView != null) {
      Activity activity = ActivityStorage.getInstance().getActivity();
      activity.runOnUiThread(new Runnable() {
        public void run() {
          webView.stopLoading();
        }
      });
    }
  }
  
  /**
   * Same reset as cancelLoad without stopping the WebView.
   */
  public void resetState() {
    onLoadFinished();
    cancelTimeout();
    
    loadTimeout = 0;
    reloadPending = false;
  }

  /**
   * Synchronized with cancelTimeout so the pair of timer fields always changes as a unit.
   */
  private synchronized void scheduleTimeout(int timeoutMilis) {
    Logger.debug("JPWebViewClient", "kick Webview timeout:" + timeoutMilis + "msec");

    // Any earlier timer is cancelled first, so at most one timeout is pending.
    if (timeoutTimer != null) {
      cancelTimeout();
    }
    // The gate is the loadTimeout field while the delay is timeoutMilis; onPageFinished relies on
    // this to use 3000 ms only when a timeout is configured.
    if (loadTimeout > 0) {
      // The Handler binds to the calling thread's Looper, so the timeout work later runs on that
      // thread, the UI thread when called from WebView callbacks.
      final Handler handler = new Handler();
      timeoutHandler = handler;
      // A non-daemon Timer runs on its own thread; its task only posts to the handler so the
      // WebView is touched on the Looper thread.
      final Timer timer = new Timer(false);
      timeoutTimer = timer;
      timeoutTimer.schedule(new TimerTask() {
        public void run() {
          handler.post(new Runnable() {
            public void run() {
              synchronized (WebClient.this) {
                // cancelled or replaced after the timer fired
                if (timeoutTimer != timer) {
                  return;
                }
              }
              // Stops the load and shows the alert, whose OK button runs connectionErrorCallback,
              // then clears the timer, timeout and reload flag as an error would.
              Logger.warn("JPWebViewClient", "Webview loading timeout");
              Logger.verbose("JPWebViewClient", " in " + webView.getUrl());
              webView.stopLoading();
              showConnectionAlert(connectionErrorCallback);
              cancelTimeout();
              // With the timeout at 0, the next page start arms nothing until it is set again.
              setLoadTimeout(0);
              setReloadPending(false);
            }
          });
        }
      }, timeoutMilis);
    }
  }
  
  /**
   * Nulling the fields lets a task that is already posted see a different timer and return without
   * acting.
   */
  private synchronized void cancelTimeout() {
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
      // purge removes the cancelled task from the timer's queue.
      timeoutTimer.purge();
      timeoutHandler = null;
      timeoutTimer = null;
    }
  }
  
  /**
   * Read and cleared by onPageFinished.
   */
  public final void setReloadPending(boolean status) {
    this.reloadPending = status;
  }

  public final void setFullscreen(boolean fullscreen) {
    this.fullscreen = fullscreen;
  }

  public final void setHideMenu(boolean hideMenu) {
    this.hideMenu = hideMenu;
  }

  /**
   * Called from onPageStarted after a URL passes the file check.
   */
  protected abstract void onLoadStarted();

  /**
   * Called on finish, error, SSL error, cancelLoad, resetState and loadUrl failure, so it can run
   * more than once for one load, or without a matching onLoadStarted.
   */
  protected abstract void onLoadFinished();

  /**
   * Matching is by prefix in the order below, and the first match wins; a new command whose name
   * extends an earlier prefix would be captured by that branch. Unmatched commands do nothing.
   */
  protected void handleNgcoreCommand(WebView view, String url, Bundle bundle)
      throws SDKException {
    Logger.verbose("JPWebViewClient", "handleNgcoreCommand command=" + url);
    // A command means the page has responded, so the pending timeout and reload flag are cleared
    // first.
    cancelTimeout();
    reloadPending = false;
    if (url.startsWith("ngcore:///session_callback")) {
      handleSessionCallback(url);
    } else if (url.startsWith("ngcore:///oauth_callback")) {
      handleOauthCallback(url);
    } else if (url.startsWith("ngcore:///login_session")) {
      handleLoginSession(url);
    } else if (url.startsWith("ngcore:///login_cancel")) {
      handleLoginCancel(url);
    } else if (url.startsWith("ngcore:///logout")) {
      handleLogout(url);
    } else if (url.startsWith("ngcore:///out")) {
      handleOutCommand(url);
    } else if (url.startsWith("ngcore:///can_launch")) {
      checkCanLaunch(view, url);
    } else if (url.startsWith("ngcore:///iab_purchase")) {
      handleIabPurchase(url);
    } else if (url.startsWith("ngcore:///kr_tstore_purchase")) {
      handleTstorePurchase(url);
    } else if (url.startsWith("ngcore:///kr_olleh_purchase")) {
      handleOllehPurchase(url);
    } else if (url.startsWith("ngcore:///get_account")) {
      sendGoogleAccount(view);
    } else if (url.startsWith("ngcore:///webview_api")) {
      Uri uri = Uri.parse(url);
      String encodedFragment = uri.getEncodedFragment();
      HashMap<String, String> params = parseFragmentParams(encodedFragment);
      String value = params.get("command");
      if (value != null && value.equals("can_execute_onetime_command")) {
        // Only this one command receives a reply, delivered by calling the page's script function
        // with 1.
        webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
      }
    } else if (url.startsWith("ngcore:///open_with_new_view")) {
      Uri uri = Uri.parse(url);
      String encodedFragment = uri.getEncodedFragment();
      HashMap<String, String> params = parseFragmentParams(encodedFragment);
      String targetUrl = params.get("url");
      // Loads in this same WebView with a null listener, after the usual URL check in loadUrl.
      if (targetUrl != null) {
        loadUrl(targetUrl, null);
      }
      
    } else if (url.startsWith("ngcore:///notification_num_update")) {
      Uri uri = Uri.parse(url);
      String encodedFragment = uri.getEncodedFragment();
      HashMap<String, String> params = parseFragmentParams(encodedFragment);
      // num is required; a missing or empty value throws NumberFormatException from parseInt.
      int num     = Integer.parseInt(params.get("num"));
      String numGameStr = params.get("num_game");
      // num_game defaults to 0 when absent or empty, so #num=3 gives (3, 0) and #num=3&num_game=2
      // gives (3, 2).
      int numGame = (numGameStr != null && numGameStr.length() > 0) ? Integer.parseInt(numGameStr) : 0;
      updateNotificationCount(num, numGame);
    } else if (url.startsWith("ngcore:///minimail_sent")) {
      handleMinimailResponse();
    } else if (url.startsWith("ngcore:///diary_written")) {
      handleDiaryResponse();
    } else if (url.startsWith("ngcore:///get_local_files")) {
      sendLocalFiles(view, url);
    } else if (url.startsWith("ngcore:///login_sdk_out_callback")) {
      handleLoginSdkOutCallback(url);
    }
  }
  
  protected abstract void handleLoginSession(String url) throws SDKException;
  
  protected abstract void handleLoginCancel(String url) throws SDKException;
  
  protected abstract void handleLogout(String url) throws SDKException;
  
  protected abstract void handleSessionCallback(String url) throws SDKException;
  
  protected abstract void handleOauthCallback(String url) throws SDKException;
  
  protected abstract void updateNotificationCount(int num, int numGame) throws SDKException;

  protected abstract void handleIabPurchase(String url) throws SDKException;
  
  protected abstract void handleTstorePurchase(String url) throws SDKException;
  
  protected abstract void handleOllehPurchase(String url) throws SDKException;
  
  protected abstract void handleLoginSdkOutCallback(String url) throws SDKException;
  
  /**
   * Returns an empty list, never null, when the URL, its fragment or the key is missing; for
   * example #ids=a,b,c with key ids gives [a, b, c].
   */
  protected static ArrayList<String> parseListParam(String uriStr, String key)
      throws SDKException {
    ArrayList<String> list = new ArrayList<String>();
    if (uriStr != null) {
      Uri uri = Uri.parse(uriStr);
      HashMap<String, String> params = uri.getEncodedFragment() == null ? null
          : parseFragmentParams(uri.getEncodedFragment());
      String listStr = params == null ? null : params.get(key);
      if (listStr != null) {
        // String.split drops trailing empty items, so a,b, yields [a, b], while a,,b keeps an
        // empty middle item.
        String[] array = listStr.split(",");
        for (String item : array) {
          list.add(item);
        }
      }
    } else {
      Logger.debug("JPWebViewClient", "URL is null");
    }
    return list;
  }


  /**
   * Returns null for a null fragment, otherwise a map of decoded pairs; a pair without = is
   * dropped, and a repeated key keeps its last value.
   */
  protected static HashMap<String, String> parseFragmentParams(String fragment) {
    HashMap<String, String> params = null;
    if (fragment != null) {
      params = new HashMap<String, String>();
      String[] param = fragment.split("&");
      for (String p : param) {
        // The limit of 2 splits only at the first =, so k=a=b maps k to a=b; keys and values are
        // decoded after splitting, so an encoded %3D stays in the value.
        String[] keyValue = p.split("=", 2);
        if (keyValue.length == 2) {
          params.put(Uri.decode(keyValue[0]), Uri.decode(keyValue[1]));
        }
      }
    }
    return params;
  }

  /**
   * Answers the page through can_launch(n): 0 means nothing can open the URL, otherwise n is the
   * 1-based position of the first listed installed package, or 1 when no list is given. With no
   * url argument the page gets no reply.
   */
  private static void checkCanLaunch(WebView webView, String url) {
    int result = 0;
    Bundle bodyArguments = UrlUtils.parseUrlToBundle(url);
    Logger.verbose("JPWebViewClient", "urlBundle=" + bodyArguments);
    if (bodyArguments.containsKey("url")) {
      String urlString = bodyArguments.getString("url");
      Uri targetUri = Uri.parse(urlString);
      Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
      Activity activity = ActivityStorage.getInstance().getActivity();
      List<ResolveInfo> installedAppList = activity.getPackageManager()
          .queryIntentActivities(intent, 0);
      Logger.debug("JPWebViewClient", "installAppList" + installedAppList);

      List<String> packageNameList = new ArrayList<String>();

      for (ResolveInfo resolveInfo : installedAppList) {
        packageNameList.add(resolveInfo.activityInfo.packageName);
      }

      String packageNamesString = null;
      String[] packages = null;
      // packages is colon-separated and in order of preference; an empty value is treated as
      // absent.
      if (bodyArguments.containsKey("packages")) {
        packageNamesString = bodyArguments.getString("packages");
      }
      if (packageNamesString != null && packageNamesString.length() > 0) {
        packages = packageNamesString.split(":");
      }
      if (packages != null) {
        // For packages a:b:c with only b and c installed, the result is 2, because the loop stops
        // at the first match.
        for (int i = 0; i < packages.length; i++) {
          Logger.debug("JPWebViewClient", "packageName=" + packages[i]);
          if (packageNameList.contains(packages[i])) {
            result = i + 1;
            break;
          }
        }
      } else {
        // do not check package name as applications which can handle url
        if (packageNameList.size() > 0) {
          result = 1;
        }
      }
      // Sent as a javascript: URL so the page's can_launch function receives the number.
      String cLUrl = "javascript:can_launch(" + result + ");";
      webView.loadUrl(cLUrl);
      Logger.verbose("JPWebViewClient", "loading url:" + cLUrl);
    }
  }

  /**
   * Opens the URL from the url argument in another app through the proxy activity, unless an
   * app-specific scheme triggers a dashboard dismiss or an SDK shutdown first. Without a url
   * argument nothing happens.
   */
  protected void handleOutCommand(String url) throws SDKException {
    Bundle bodyArguments = UrlUtils.parseUrlToBundle(url);
    Logger.verbose("JPWebViewClient", "urlBundle=" + bodyArguments);
    if (bodyArguments.containsKey("url")) {
      Activity activity = ActivityStorage.getInstance().getActivity();
      String targetUrl = bodyArguments.getString("url");
      Uri targetUri = Uri.parse(targetUrl);
      Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);

      String appId = Platform.getInstance().getAppId();
      // For this scheme the host app's package name is appended as an extra query parameter, so
      // the target can tell which app sent the request.
      if (intent.getScheme().equals("ralnevan-jp")) {
        targetUri = Uri.parse(targetUrl + "&packageName=" + activity.getComponentName().getPackageName());
        intent = new Intent(Intent.ACTION_VIEW, targetUri);
      } else if (intent.getScheme().equals("ralnevan-kr-" + appId)
          || intent.getScheme().equals("ralnevan-jp-" + appId)) {
        // When the dashboard activity is current it is dismissed, and the intent is still launched
        // below for either app-specific scheme.
        Activity currentActivity = ActivityStorage.getInstance().getCurrentActivity();
        if (currentActivity != null
            && currentActivity.getLocalClassName().equals(RalnevanDashboardActivity.class.getCanonicalName())) {
          ((RalnevanDashboardActivity) currentActivity).dismiss();
        } else if (intent.getScheme().equals("ralnevan-jp-" + appId)) {
          // Outside the dashboard, the jp app scheme clears the user data and shuts the SDK down
          // instead of launching anything.
          try {
            RalnevanSdk sdk = RalnevanSdk.getInstance();
            UserManager.getInstance().clear();
            sdk.shutdown();
            return;
          } catch(SDKException exception) {
            Logger.error("JPWebViewClient", "Ralnevan system is not ready.", exception);
            return;
          }
        }
      }

      Logger.verbose("JPWebViewClient", "handleNgcoreCommand out uri="
          + targetUri);
      Logger.verbose("JPWebViewClient", "handleNgcoreCommand out intent="
          + intent);

      List<ResolveInfo> installedAppList = activity.getPackageManager()
          .queryIntentActivities(intent, 0);
      Logger.debug("JPWebViewClient", "installAppList" + installedAppList);

      List<String> packageNameList = new ArrayList<String>();

      for (ResolveInfo resolveInfo : installedAppList) {
        packageNameList.add(resolveInfo.activityInfo.packageName);
        Logger.debug("JPWebViewClient", " packageNameList.add(" + resolveInfo.activityInfo.packageName);
      }

      String packageNamesString = null;
      String[] packages = null;
      if (bodyArguments.containsKey("packages")) {
        packageNamesString = bodyArguments.getString("packages");
      }
      if (packageNamesString != null && packageNamesString.length() > 0) {
        packages = packageNamesString.split(":");
      }
      // With a package list, the first listed package that can handle the intent is used; if none
      // can, a toast is shown and nothing starts.
      if (packages != null) {
        boolean isActivityFound = false;
        for (int i = 0; i < packages.length; i++) {
          Logger.debug("JPWebViewClient", "startActivity packageName=" + packages[i]);
          if (packageNameList.contains(packages[i])) {
            Logger.debug("JPWebViewClient", "startActivity packageName found");
            // Pinning the package makes Android start that app rather than let the user choose
            // among handlers.
            intent.setPackage(packages[i]);
            RalnevanProxyActivity.startActivityViaProxy(activity, intent);
            isActivityFound = true;
            break;
          }
        }
        if (!isActivityFound) {
          Logger.debug("JPWebViewClient", "No available activity for"
              + intent);
          Toast.makeText(
              activity,
              Text.translate("端末に該当アプリが設置されていません。"),
              Toast.LENGTH_SHORT).show();
        }

      } else {
        // do not check package name as applications which can handle url
        if (packageNameList.size() > 0) {
          // Without a package list any handler may open the intent, and the system decides which
          // when several match.
          RalnevanProxyActivity.startActivityViaProxy(activity, intent);
        } else {
          Logger.debug("JPWebViewClient", "No available activity for"
              + intent);
          Toast.makeText(
              activity,
              Text.translate("端末に該当アプリが設置されていません。"),
              Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Passes the name of the first account of type com.google to the page's get_account function;
   * with no such account, or on a SecurityException, the page gets no reply.
   */
  private static void sendGoogleAccount(WebView webView)
      throws SDKException {
    try {
      Activity activity = ActivityStorage.getInstance().getActivity();
      AccountManager accountManager = AccountManager.get(activity
          .getApplicationContext());
      Account[] accounts = accountManager.getAccounts();
      for (int i = 0; i < accounts.length; i++) {
        Account account = accounts[i];
        if (account.type.equals("com.google")) {
          // The account name is placed inside single quotes in a script URL without escaping.
          webView.loadUrl("javascript:get_account('" + account.name + "');");
          return;
        }
      }
    } catch (SecurityException e) {
      // A missing permission is only printed, and the page keeps waiting.
      e.printStackTrace();
    }
  }

  /**
   * For each name in the comma-separated names argument, sends the matching drawable to
   * setLocalFile as a base64 data URL, or null when no drawable exists.
   */
  private static void sendLocalFiles(WebView view, String url)
      throws SDKException {
    Context context = view.getContext();
    Bundle bundle = UrlUtils.parseUrlToBundle(url);
    String names = bundle.getString("names");

    if(names != null) {
      String[] nameArray = names.split(",");
      for(String name : nameArray) {
        name = name.trim();
        // Each name must contain exactly one dot; a name such as a.b.png stops the whole loop, so
        // later names get no reply.
        String[] parts = name.split("\\.");
        if(parts == null || parts.length != 2) {
          Logger.info("JPWebViewClient", "Failed to get image file's name");
          return;
        }
        String contentName = parts[0];
        // only these images have landscape variants
        boolean orientationSpecific = "login_img".equals(contentName) || "nickname_img".equals(contentName);
        String fileExt = parts[1];
        // For example login_img.png on a tablet in landscape looks up the fixed prefix plus
        // login_img_tablet_landscape, while other images never get the landscape suffix.
        String resourceName = "ralnevan_custom_" + contentName;
        if(DeviceUtils.fitsScreen()) {
          resourceName += "_tablet";
        }
        if(DeviceUtils.isLandscape() && orientationSpecific) {
          resourceName += "_landscape";
        }
        // getIdentifier returns 0 when no drawable has that name, and encodeResourceBase64 then
        // returns null.
        int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        String base64 = encodeResourceBase64(context.getResources(), resourceId);
        // A null result is sent as a script null so the page can tell that the image is missing.
        if(base64 == null) {
          view.loadUrl("javascript:setLocalFile('" + name + "', null)");
        } else {
          view.loadUrl("javascript:setLocalFile('" + name + "', 'data:image/" + fileExt + ";base64," + base64 + "')");
        }
      }
    } else {
      Logger.info("JPWebViewClient", "Failed to get image files' name");
    }
  }

  /**
   * Returns null for a null Resources object or an id of 0; otherwise it reads the raw resource
   * and returns its bytes as base64 with no line breaks.
   */
  private static String encodeResourceBase64(Resources res, int id) {
    String rc = null;
    if( res != null && id != 0 ) {
      InputStream ins = res.openRawResource(id);
      byte[] bytes = null;
      if( ins != null ) {
        try {
          // The buffer is sized from available() and filled by a single read call; an IOException
          // leaves it allocated and it is still encoded.
          bytes = new byte[ins.available()];
          ins.read(bytes);
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          try {
            ins.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      if( bytes != null ) {
        rc = Base64.encodeToString(bytes, Base64.NO_WRAP);
      }
    } else {
      Logger.info("JPWebViewClient", "Invalid resource.");
    }
    return rc;
  }

  /**
   * The default only logs; the link is consumed either way, so nothing opens unless a subclass
   * overrides this.
   */
  protected void handleMailtoLink(String url) {
    Logger.warn("JPWebViewClient", "mailto: link detected. handleMailtoLink need to be overridden.");
  }

  protected void handleDiaryResponse() {
    Logger.warn("JPWebViewClient", "handleDiaryWriterResponse need to be overridden.");
  }

  protected void handleMinimailResponse() {
    Logger.warn("JPWebViewClient", "handleMinimailSenderResponse need to be overridden.");
  }

}
