/*
 * Abstract base activity that hosts a web-based game: onCreate pulls the host configuration from
 * the application, prepares crash reporting, the SDK factory, the splash and loading views, and an
 * HTTP client that shares cookies and basic-auth credentials with the WebViews, then hands control
 * to the subclass hooks. Subclasses must call setupGameViews to inflate the game, dashboard and
 * overlay layers before loadGame, showDashboard or the back key can reach those views. Each
 * Android lifecycle callback forwards to a matching abstract onGame* hook and pauses or resumes
 * the WebViews, cookie sync, the memory monitor and any detached sub-panel windows in paired
 * order. Notification taps, including the launch intent, are dispatched through onNewIntent once
 * the start page has loaded.
 */
package jp.obdelor.webqroom;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.List;

import jp.obdelor.webqroom.auth.Session;
import jp.obdelor.webqroom.notification.NotificationPayload;
import jp.obdelor.webqroom.notification.PayloadParser;
import jp.obdelor.webqroom.notification.NotificationHandler;
import jp.obdelor.webqroom.net.ButtonUtils;
import jp.obdelor.webqroom.net.CredentialAuthenticator;
import jp.obdelor.webqroom.sdk.DeviceInfo;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.Sha1Hasher;
import jp.obdelor.webqroom.sdk.SdkFactory;

import org.apache.http.auth.AuthScope;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseGameActivity extends Activity {

  private static final String TAG = BaseGameActivity.class.getSimpleName();

  /**
   * Captured in onCreate and replayed through onNewIntent after the first game page finishes
   * loading, then cleared so it is handled once.
   */
  protected Intent launchIntent;

  protected AppConfig appConfig;
  /**
   * When the application supplies none, onCreate finishes at once and skips every other setup
   * step.
   */
  protected WebQroomHost gameConfig;

  protected ViewFlipper viewFlipper;
  protected FrameLayout gameContainer;
  protected View bannerView;
  /**
   * Null until setupGameViews runs and again after releaseViews.
   */
  protected MenuOverlay gameView;
  /**
   * Created only when the tap action is SHOW_DASHBOARD, so it stays null otherwise.
   */
  protected DashboardController dashboardView;

  /**
   * Non-null only when the configuration gives a loading URL; a null value makes loadGame and
   * showLoading skip the loading screen.
   */
  protected View loadingView;

  /**
   * Loaded only in the dashboard branch of setupGameViews; showDashboard and hideDashboard use
   * them in opposite pairs.
   */
  protected Animation showDashboardAnim;
  protected Animation hideDashboardAnim;
  protected Animation showGameAnim;
  protected Animation hideGameAnim;

  protected AsyncHttpClient httpClient;
  protected PersistentCookieStore cookieStore;

  protected Session uiCallbacks;

  /**
   * Created only for a positive memory threshold; every use checks for null.
   */
  protected MemoryMonitor timeoutTimer;

  protected NotificationHandler notificationHandler;

  private Handler handler;

  protected JSONObject gameJson;

  protected boolean finishing;

  /**
   * Gates loadGame so the start URL is requested once; loginWithCallback resets it so the next
   * loadGame reloads the page.
   */
  protected boolean loadingGameStarted;

  protected String pendingUrl;

  /**
   * Set once the banner and WebView container live in their own windows; detachWindows and
   * reattachWindows act only while it is true.
   */
  protected boolean bannerAttached;

  protected float screenWidth;
  protected float screenHeight;

  /**
   * Dropped to null when the first game page finishes, which also turns runAfterSplash into an
   * immediate call.
   */
  protected SplashScreen splashHelper;

  /**
   * Keeps setupGameViews from inflating the layout twice; releaseViews clears it.
   */
  private boolean created;

  // Note: resumed is shared state among all activities
  private static boolean resumed;

  /**
   * Reports the state left by the most recent onPause or onResume of any subclass instance.
   */
  public static boolean isActivityResumed() {
    return resumed;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Every field is reset here, even when the configuration turns out to be missing and the
    // activity finishes.
    timeoutTimer = null;

    created = false;
    pendingUrl = null;
    finishing = false;
    loadingGameStarted = false;
    notificationHandler = null;
    handler = new Handler();
    launchIntent = getIntent();

    WebqroomApplication webqroomApplication = (WebqroomApplication) getApplication();
    gameConfig = webqroomApplication.getGameConfig();

    if (gameConfig == null) {
      finish();
    } else {
      if (gameConfig.isCrashReportEnabled()) {
        String id = gameConfig.getIdForCrashReport();
        if (id == null) {
          // Crash reporting cannot start without an id, so a missing one stops creation outright.
          throw new RuntimeException("Id for crash report is not be given. You MUST override 'idForCrashReport' method in Game class to make sure applicable id is returned");
        }
        CrashReporter.initCrashReporter(getApplicationContext(), id);
      }

      appConfig = webqroomApplication.getAppConfig();

      // Must run before buildCookies and the notification code, which both reach services through
      // SdkFactory.
      SdkFactory.initialize(appConfig.getSdkFactoryClassName());

      // The hardware acceleration flag exists only from API level 11; any TriState value other
      // than TRUE or FALSE leaves the window default untouched.
      if (Build.VERSION.SDK_INT >= 11) {
        TriState hardwareAcceleration = gameConfig.getHardwareAcceleration();
        if (hardwareAcceleration == TriState.TRUE) {
          getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
              WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } else if (hardwareAcceleration == TriState.FALSE) {
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
      }

      measureScreen();
      splashHelper = gameConfig.createSplashScreen(this);
      if (splashHelper != null) {
        splashHelper.showProgress();
      }

      // initGame runs before the debug configuration is read, so gameJson is still null inside it.
      initGame();

      // Never null from here on, because loadDebugConfig returns an empty object on every failure
      // path.
      gameJson = loadDebugConfig(gameConfig.getEnvironment());

      gameConfig.attachActivity(this);

      setupLoadingView();

      // The sync manager must exist before syncCookies and onResume call
      // CookieSyncManager.getInstance.
      CookieSyncManager.createInstance(this);
      // The client and its cookie store must exist first: setupBasicAuth registers credentials on
      // httpClient and syncCookies writes into cookieStore.
      initHttpClient(gameJson);
      setupBasicAuth(gameJson);
      syncCookies();

      uiCallbacks = gameConfig.createUiCallbacks(this);

      double memThreshold = gameConfig.getMemoryThreshold();
      // A threshold of zero or less disables memory monitoring.
      if (memThreshold > 0) {
        timeoutTimer = new MemoryMonitor(this, memThreshold);
      }

      onGameReady();
    }
  }

  /**
   * Builds the client through the overridable createHttpClient, backs it with a persistent cookie
   * store, and copies the user agent of a throwaway WebView so HTTP requests carry the same agent
   * string as the pages.
   */
  protected void initHttpClient(JSONObject gameJson) {
    httpClient = createHttpClient();
    cookieStore = new PersistentCookieStore(this);
    httpClient.setCookieStore(cookieStore);

    WebView webView = new WebView(this);
    String userAgent = webView.getSettings().getUserAgentString();
    this.httpClient.setUserAgent(userAgent);
    webView.destroy();
  }

  /**
   * Installs a process-wide java.net Authenticator, then registers each configured host and realm
   * for both port 80 and port 443, in that authenticator and in httpClient. Without a "basicAuth"
   * array the outer catch leaves the authenticator empty; an entry missing any of host, realm, id
   * or password is skipped while the remaining entries are still read. One complete entry
   * therefore yields four registrations.
   */
  private void setupBasicAuth(JSONObject json) {
    CredentialAuthenticator authenticator = new CredentialAuthenticator();
    Authenticator.setDefault(authenticator);

    try {
      JSONArray basicAuth = json.getJSONArray("basicAuth");
      for (int i = 0; i < basicAuth.length(); i++) {
        try {
          JSONObject node = basicAuth.getJSONObject(i);
          String host = node.getString("host");
          String realm = node.getString("realm");
          String id = node.getString("id");
          String password = node.getString("password");

          authenticator.addCredentials(id, password,
              new jp.obdelor.webqroom.net.WebqroomAuthScope(host, 80, realm));
          authenticator.addCredentials(id, password,
              new jp.obdelor.webqroom.net.WebqroomAuthScope(host, 443, realm));
          httpClient.setBasicAuth(id, password, new AuthScope(host, 80, realm));
          httpClient.setBasicAuth(id, password, new AuthScope(host, 443, realm));

        } catch (JSONException e) {
          // Skip malformed entry
        }
      }
    } catch (JSONException e) {
      // No basic auth configured
    }
  }

  /**
   * Outside PRODUCTION reads a JSON file from the external storage root; in production, when the
   * file is absent, or when its text does not parse, the result is an empty object.
   */
  public static JSONObject loadDebugConfig(jp.obdelor.webqroom.sdk.Environment environment) {
    JSONObject json = new JSONObject();

    if (environment != jp.obdelor.webqroom.sdk.Environment.PRODUCTION) {
      File externalStorage = Environment.getExternalStorageDirectory();
      String filename = externalStorage.getAbsolutePath() + "/.ralnevan.debug.internal.json";
      if (new File(filename).exists()) {
        FileInputStream in = null;
        StringWriter writer = new StringWriter();
        try {
          in = new FileInputStream(filename);
          BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
          String line = null;
          // readLine drops line breaks, so lines are joined with no separator; JSON parses the
          // same either way.
          while ((line = reader.readLine()) != null) {
            writer.write(line);
          }
          reader.close();
        } catch (IOException e) {
          // Fall through with whatever was read
        } finally {
          if (in != null) {
            try {
              in.close();
            } catch (IOException e) {
              // Ignore
            }
          }
        }
        
        try {
          json = new JSONObject(writer.toString());
        } catch (JSONException e) {
          // Keep the empty configuration
        }
      }
    }

    return json;
  }

  @Override
  protected void onStart() {
    super.onStart();

    onGameStart();
  }

  protected void startEulaFlow() {
    // Defers the EULA until the splash has been visible for its minimum time.
    runAfterSplash(new Runnable() {

      @Override
      public void run() {
        showEula();
      }
    });
  }

  /**
   * The shown flag is committed before the panel is created, so the panel appears at most once per
   * install of this activity's preferences, even if createEulaPanel returns null. Both paths end
   * in onEulaAccepted; with a panel, only after its slide-out completes.
   */
  private void showEula() {
    SlidePanel eulaPanel = null;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    boolean eulappDisplayed = prefs.getBoolean("eulappDisplayed", false);
    if (!eulappDisplayed) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("eulappDisplayed", true);
      editor.commit();

      eulaPanel = gameConfig.createEulaPanel(this);
    }

    if (eulaPanel != null) {
      eulaPanel.slideOut(new Runnable() {
        @Override
        public void run() {
          onEulaAccepted();
        }
      });
    } else {
      onEulaAccepted();
    }
  }

  protected abstract void initGame();

  public Session getUiCallbacks() {
    return uiCallbacks;
  }

  public AppConfig getAppConfig() {
    return this.appConfig;
  }

  public final JSONObject getGameJson() {
    return gameJson;
  }

  /**
   * Called once from initHttpClient; subclasses override it to supply a differently configured
   * client.
   */
  protected AsyncHttpClient createHttpClient() {
    return new AsyncHttpClient();
  }

  public AsyncHttpClient getHttpClient() {
    return httpClient;
  }

  public CookieStore getCookieStore() {
    return cookieStore;
  }

  protected void showCookieErrorDialog() {
    ErrorDialogs.showInfoDialog(this, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Skips finish when the finishing flag is already set.
        if (!finishing) {
          finish();
        }
      }
    });
  }

  /**
   * Runs logout on uiCallbacks and clears pendingUrl whatever the outcome. On success it resets
   * loadingGameStarted, reports success with a null error, and posts hideGameViewTask so the game
   * view is hidden after the callback returns; any other outcome is forwarded unchanged.
   */
  public void loginWithCallback(final jp.obdelor.webqroom.sdk.Callback callback) {
    uiCallbacks.logout(new jp.obdelor.webqroom.sdk.Callback() {
      @Override
      public void onResult(Outcome status, SdkError response) {
        pendingUrl = null;
        if (status == Outcome.success) {
          loadingGameStarted = false;
          callback.onResult(Outcome.success, null);
          handler.post(hideGameViewTask);
        } else {
          callback.onResult(status, response);
        }
      }
    });
  }

  /**
   * Final step of onCreate, reached only when the configuration exists.
   */
  protected abstract void onGameReady();

  protected abstract void onGameStart();

  /**
   * Called from showEula, immediately or once the EULA panel has slid out.
   */
  protected abstract void onEulaAccepted();

  /**
   * Called from onPause after the memory monitor pauses and before the WebViews pause.
   */
  protected abstract void onGamePause();

  /**
   * Called from onResume after the WebViews, windows and cookie sync are restored, before the
   * memory monitor resumes.
   */
  protected abstract void onGameResume();

  protected abstract void onGameStop();

  /**
   * Called after views are released, even when onCreate finished early without a configuration.
   */
  protected abstract void onGameDestroy();

  protected abstract void onGameRestart();

  public abstract void handleGameEvent(Session.SessionListener listener);

  // Keeps the splash screen up for at least three seconds before running the task
  protected void runAfterSplash(Runnable runnable) {
    boolean invoked = false;

    if (splashHelper != null) {
      long currentTime = System.currentTimeMillis();
      long splashTime = currentTime - splashHelper.getStartTime();
      // For example, a splash started 1200 ms ago gives a wait of 1800 ms and the task is posted;
      // after 3500 ms the wait is -500 and the task runs at once.
      long waitTime = 3000 - splashTime;
      if (waitTime > 0) {
        // The Handler binds to the calling thread's looper, so the task later runs on that same
        // thread.
        new Handler().postDelayed(runnable, waitTime);
        invoked = true;
      }
    }

    if (!invoked) {
      runnable.run();
    }
  }

  /**
   * Stores the handler that onNewIntent uses for taps, then re-confirms the saved preference with
   * the notification service; an error shows a dialog that finishes the activity, and any other
   * status throws.
   */
  protected void startRemoteNotifications() {
    this.notificationHandler = gameConfig.getNotificationHandler();

    setRemoteNotificationsEnabled(isRemoteNotificationsEnabled(), new PayloadParser.CompletionListener() {

      @Override
      public void onComplete(Outcome status, SdkError response) {
        switch (status) {
        case success:
          // Do nothing
          break;
        case error:
          ErrorDialogs.showInfoDialog(BaseGameActivity.this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });
          break;
        default:
          throw new IllegalArgumentException("Unknown status: " + status);
        }
      }
    });
  }

  /**
   * The preference is saved only after the service confirms, so a failed change keeps the old
   * value; the listener hears both outcomes.
   */
  public void setRemoteNotificationsEnabled(final boolean enabled, final PayloadParser.CompletionListener listener) {
    SdkFactory.getNotificationService().confirm(
        enabled, new PayloadParser.CompletionListener() {

          @Override
          public void onComplete(Outcome status, SdkError response) {
            switch (status) {
            case success:
              PreferenceManager.getDefaultSharedPreferences(BaseGameActivity.this)
                  .edit()
                  .putBoolean("remoteNotificationsEnabled", enabled)
                  .commit();
              listener.onComplete(status, response);
              break;
            case error:
              listener.onComplete(status, response);
              break;
            default:
              throw new IllegalArgumentException("Unknown status: " + status);
            }
          }
        });
  }

  public boolean isRemoteNotificationsEnabled() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // NOTE: enabled by default
    return prefs.getBoolean("remoteNotificationsEnabled", true);
  }

  @Override
  public void onPause() {
    // Cleared before any teardown step, and onResume sets it again only after every restore step
    // has run.
    resumed = false;

    if (timeoutTimer != null) {
      timeoutTimer.pause();
    }

    onGamePause();

    uiCallbacks.cancel();
    CookieSyncManager.getInstance().stopSync();

    // Removes the sub-panel windows; onResume adds them back, keeping adds and removes in pairs.
    detachWindows();

    if (gameView != null) {
      gameView.pauseWebView();
    }
    if (dashboardView != null) {
      dashboardView.pauseWebView();
    }
    
    super.onPause();
    
    gameConfig.notifyPause();
  }

  @Override
  public void onResume() {
    // Mirrors onPause in reverse order: the configuration is notified first here and last there.
    gameConfig.notifyResume();
    
    super.onResume();

    if (gameView != null) {
      gameView.resumeWebView();
    }
    if (dashboardView != null) {
      dashboardView.resumeWebView();
    }

    reattachWindows();

    // Expired cookies are purged before syncing restarts so they are not written back.
    CookieManager.getInstance().removeExpiredCookie();
    CookieSyncManager.getInstance().startSync();

    onGameResume();

    if (timeoutTimer != null) {
      timeoutTimer.resume();
    }

    resumed = true;
  }

  @Override
  public void onStop() {
    super.onStop();

    onGameStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // The configuration may be null when onCreate finished early, so it is checked here while
    // releaseViews checks each view itself.
    if (gameConfig != null) {
      gameConfig.notifyDestroy();
    }
    
    releaseViews();
    
    onGameDestroy();
  }

  /**
   * Destroys the dashboard, game and loading WebViews; created is cleared so setupGameViews would
   * inflate afresh. The loading view reference is kept, but its WebView is destroyed.
   */
  private void releaseViews() {
    created = false;

    if (dashboardView != null) {
      AppUtils.destroyWebView(dashboardView.getWebView());
      dashboardView = null;
    }
    if (gameView != null) {
      AppUtils.destroyWebView(gameView.getWebView());
      gameView = null;
    }
    if (loadingView != null) {
      WebView webView = (WebView) loadingView.findViewById(ResourceIds.ViewIds.wq_loading_webview);
      AppUtils.destroyWebView(webView);
    }
  }

  @Override
  public void onRestart() {
    super.onRestart();

    onGameRestart();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // A tap is dispatched only when notifications are enabled in the configuration, the intent
    // carries a payload, and startRemoteNotifications has already stored a handler; otherwise the
    // intent is ignored.
    if (gameConfig.isNotificationEnabled()) {
      if (NotificationPayload.hasPayload(intent)) {
        if (notificationHandler != null) {
          notificationHandler.onTap(this, intent);
        }
      }
    }
  }

  public WebQroomHost getGameConfig() {
    return this.gameConfig;
  }

  public MenuOverlay getGameView() {
    return gameView;
  }

  /**
   * Each cookie goes both to the WebView cookie manager under the configured domain and to the
   * HTTP client's store, so pages and direct requests send the same values; sync flushes the
   * WebView side.
   */
  protected void syncCookies() {
    CookieManager cookieManager = CookieManager.getInstance();
    String domain = gameConfig.getCookieDomain();
    for (Cookie cookie : buildCookies()) {
      cookieManager.setCookie(domain, jp.obdelor.webqroom.net.CookieUtils.toHeaderString(cookie));
      cookieStore.addCookie(cookie);
    }
    CookieSyncManager.getInstance().sync();
  }

  /**
   * All cookies are scoped to the host part of the base URL and carry the default path. The
   * version code and name are fixed literals, the device id is sent only as its SHA-1 hash, and
   * the server-mode cookie is added only outside PRODUCTION, using the environment's string form.
   */
  protected List<Cookie> buildCookies() {
    String baseUrl = Uri.parse(gameConfig.getBaseUrl()).getHost();

    List<Cookie> cookies = new ArrayList<Cookie>();
    cookies.add(jp.obdelor.webqroom.net.CookieUtils.newCookieWithDefaultPath(baseUrl,
        "WEBQROOM_VERSION_TYPE", "Android-" + gameConfig.getPlatform(), null));
    cookies.add(jp.obdelor.webqroom.net.CookieUtils.newCookieWithDefaultPath(baseUrl,
        "WEBQROOM_VERSION_CODE", "10", null));
    cookies.add(jp.obdelor.webqroom.net.CookieUtils.newCookieWithDefaultPath(baseUrl,
        "WEBQROOM_VERSION_NAME", "1.9", null));
    cookies.add(jp.obdelor.webqroom.net.CookieUtils.newCookieWithDefaultPath(baseUrl, "WEBQROOM_APP_ID",
        gameConfig.getAppId(), null));
    cookies.add(jp.obdelor.webqroom.net.CookieUtils.newCookieWithDefaultPath(baseUrl, "WEBQROOM_APP_VERSION_CODE",
        String.valueOf(DeviceInfo.getInstance().getVersionCode()), null));
    cookies.add(jp.obdelor.webqroom.net.CookieUtils.newCookieWithDefaultPath(baseUrl, "WEBQROOM_APP_MARKET_CODE",
        SdkFactory.getUserService().getUserName(), null));
    cookies.add(jp.obdelor.webqroom.net.CookieUtils.newCookieWithDefaultPath(baseUrl, "WEBQROOM_DEVICE_ID",
        Sha1Hasher.hashSha1(DeviceInfo.getInstance().getDeviceId()), null));
    if(gameConfig.getEnvironment() != jp.obdelor.webqroom.sdk.Environment.PRODUCTION) {
      cookies.add(jp.obdelor.webqroom.net.CookieUtils.newCookieWithDefaultPath(baseUrl, "WEBQROOM_SERVER_MODE",
          String.valueOf(gameConfig.getEnvironment()), null));
    }

    return cookies;
  }

  /**
   * Needs setupGameViews to have run, since gameView is used directly. The first call loads the
   * start URL and, when the page finishes, removes the splash, reveals the game through
   * hideLoading or directly, then replays the launch intent. Later calls only show the game view,
   * and the replay is then a no-op because launchIntent is already null.
   */
  public void loadGame() {
    if (!loadingGameStarted) {
      loadingGameStarted = true;

      gameView.loadUrlWithListener(gameConfig.getStartUrl(), new LoadingWebViewClient.PageHook() {

        @Override
        public void onPageFinished(WebView view, String loadedUrl) {
          if (splashHelper != null) {
            splashHelper.removeFromParent();
            splashHelper = null;
          }

          if (loadingView != null) {
            hideLoading();
          } else {
            gameView.setViewVisibility(View.VISIBLE);
          }

          handlePendingIntent();
        }
      });
    } else {
      gameView.setViewVisibility(View.VISIBLE);
      handlePendingIntent();
    }
  }

  private void handlePendingIntent() {
    if (launchIntent != null) {
      onNewIntent(launchIntent);
      // Clearing after dispatch makes the launch intent a one-time replay.
      launchIntent = null;
    }
  }

  /**
   * Hides the splash, then fades in the loading view with the listener attached; without a loading
   * view the listener's onAnimationEnd is called at once with a null animation, so callers
   * continue the same way.
   */
  protected void showLoading(final Animation.AnimationListener listener) {
    if (splashHelper != null) {
      splashHelper.hideProgress();
      splashHelper.hide();
    }

    if (loadingView == null) {
      listener.onAnimationEnd(null);
    } else {
      Animation showAnim = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.wq_show_loading);
      if (listener != null) {
        showAnim.setAnimationListener(listener);
      }
      loadingView.setVisibility(View.VISIBLE);
      loadingView.setAnimation(showAnim);
    }
  }

  protected abstract void onGameViewHidden();

  /**
   * Posted from loginWithCallback so hiding happens on the next handler turn, after the caller's
   * callback has finished.
   */
  private final Runnable hideGameViewTask = new Runnable() {
    @Override
    public void run() {
      gameView.setViewVisibility(View.GONE);
      onGameViewHidden();
    }
  };

  /**
   * Replaces the loading view with the game view and plays the first-show animation on the game.
   */
  protected void hideLoading() {
    loadingView.setVisibility(View.GONE);

    gameView.setViewVisibility(View.VISIBLE);

    Animation showGameFirstAnim = AnimationUtils.loadAnimation(this,
        ResourceIds.AnimIds.wq_show_game_first);
    gameView.setAnimation(showGameFirstAnim);
  }

  /**
   * The first show moves the dashboard out of INIT and loads the home URL; later shows keep the
   * current page. showNext flips from the game child to the dashboard child of the flipper.
   */
  public void showDashboard() {
    if (dashboardView.getState() == WebViewHost.ViewState.INIT) {
      dashboardView.markShown();
      dashboardView.loadUrl(gameConfig.getHomeUrl());
    }

    viewFlipper.setInAnimation(showDashboardAnim);
    viewFlipper.setOutAnimation(hideGameAnim);
    viewFlipper.showNext();
  }

  public void hideDashboard() {
    viewFlipper.setInAnimation(showGameAnim);
    viewFlipper.setOutAnimation(hideDashboardAnim);
    // showPrevious returns to the game child; markHidden then lets the back key go to the game
    // again.
    viewFlipper.showPrevious();

    dashboardView.markHidden();
  }

  /**
   * Starts loading the loading page early in onCreate; setupGameViews adds the view to the content
   * later.
   */
  private void setupLoadingView() {
    loadingView = createLoadingView();
    if (loadingView != null) {
      loadLoadingUrl(loadingView);
    }
  }

  /**
   * Uses the visible display frame, so screen decorations are excluded; for a frame of (0, 50,
   * 720, 1280) this gives a width of 720 and a height of 1230.
   */
  protected void measureScreen() {
    Rect rect = new Rect();
    Window window = getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(rect);
    this.screenWidth = rect.right - rect.left;
    this.screenHeight = rect.bottom - rect.top;
  }

  protected void setupGameViews() {
    if (!created) {
      LayoutInflater inflater = getLayoutInflater();
      viewFlipper = (ViewFlipper) inflater.inflate(ResourceIds.LayoutIds.wq_main, null);
      addContentView(viewFlipper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));

      gameContainer = (FrameLayout) viewFlipper.findViewById(ResourceIds.ViewIds.wq_game_view);

      WebView webView = (WebView) findViewById(ResourceIds.ViewIds.wq_game_webview);
      LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
      // Converts dp margins to pixels: 48 dp at density 2.0 becomes 96 px.
      webViewLayoutParams.topMargin = Math.round(gameConfig.getTopMarginDp() * getResources().getDisplayMetrics().density);
      webViewLayoutParams.bottomMargin = Math.round(gameConfig.getBottomMarginDp() * getResources().getDisplayMetrics().density);
      webView.setLayoutParams(webViewLayoutParams);

      View overlayView = gameConfig.createOverlayView();
      // The overlay is added after the flipper, so it draws above the game and dashboard.
      addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));

      gameView = gameConfig.createGameView(gameContainer, webView, overlayView);

      FrameLayout.LayoutParams bannerParams =
          new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
      bannerView = gameConfig.createBannerView();
      if (bannerView != null) {
        // Top-aligned banner registered with the game view as a managed view, like the footer
        // below.
        gameContainer.addView(bannerView, bannerParams);
        gameView.addManagedView(bannerView);
      }

      FrameLayout.LayoutParams footerParams =
          new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
      View footerView = gameConfig.createFooterView();
      if (footerView != null) {
        gameContainer.addView(footerView, footerParams);
        gameView.addManagedView(footerView);
      }

      // The dashboard layer, its progress view, buttons and flip animations are built only for
      // this tap action; in every other case dashboardView and the animations stay null.
      if (gameConfig.getTapAction() == WebQroomHost.TapAction.SHOW_DASHBOARD) {
        View dashboardProgressView = inflater.inflate(ResourceIds.LayoutIds.wq_dashboard_progress, null);
        addContentView(dashboardProgressView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        View dashboardView = viewFlipper.findViewById(ResourceIds.ViewIds.wq_dashboard_view);
        WebView dashboardWebView = (WebView) findViewById(ResourceIds.ViewIds.wq_dashboard_webview);
        this.dashboardView =
          gameConfig.createDashboard(dashboardView, dashboardWebView, dashboardProgressView);

        Button hideDashboardButton =
            (Button) dashboardView.findViewById(ResourceIds.ViewIds.wq_hide_dashboard_button);
        ButtonUtils.applyBackground(this, hideDashboardButton);

        Button logoButton =
            (Button) dashboardView.findViewById(ResourceIds.ViewIds.wq_dashboard_logo_button);
        ButtonUtils.applyBackgroundFitWidth(this, logoButton);

        setupDashboardButtons();

        showDashboardAnim = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.wq_show_dashboard);
        hideDashboardAnim = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.wq_hide_dashboard);
        showGameAnim = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.wq_show_game);
        hideGameAnim = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.wq_hide_game);
      }

      // Moves the banner and WebView container into separate windows; this must follow view
      // creation because it detaches them from their current parents.
      if (gameConfig.shouldAttachBannerWindow()) {
        attachBannerWindow();
      }

      gameConfig.attachContainer(gameContainer);
      
      // Clients are reset only after every layer is in place.
      gameView.resetClient();

      if (gameConfig.getTapAction() == WebQroomHost.TapAction.SHOW_DASHBOARD) {
        dashboardView.resetClient();
      }

      if (loadingView != null) {
        // Added last so the loading view sits above every layer added before it.
        addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
      }

      created = true;
    }
  }

  /**
   * Moves the banner and the WebView container out of the layout into TYPE_APPLICATION_SUB_PANEL
   * windows above the activity window; not-focusable and not-touch-modal flags let touches outside
   * them reach the windows behind. The banner window is full width and wraps its height at the
   * top, while the container fills the screen. bannerAttached is set even without a banner,
   * because the container always moves.
   */
  private void attachBannerWindow() {
    if (bannerView != null) {
      ViewGroup bannerParent = (ViewGroup) bannerView.getParent();
      bannerParent.removeView(bannerView);

      WindowManager.LayoutParams params = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.WRAP_CONTENT,
          0, 0,
          WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
              WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
          PixelFormat.TRANSPARENT);
      params.gravity = Gravity.TOP;
      getWindowManager().addView(bannerView, params);
    }

    View webViewContainer = gameView.getWebViewContainer();
    ViewGroup webViewParent = (ViewGroup) webViewContainer.getParent();
    webViewParent.removeView(webViewContainer);

    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        0, 0,
        WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSPARENT);
    getWindowManager().addView(webViewContainer, params);

    bannerAttached = true;
  }

  private void detachWindows() {
    // bannerAttached is never cleared, so every pause removes both windows and every resume adds
    // them back.
    if (bannerAttached) {
      if (bannerView != null) {
        getWindowManager().removeView(bannerView);
      }
      getWindowManager().removeView(gameView.getWebViewContainer());
    }
  }

  private void reattachWindows() {
    if (bannerAttached) {
      if (bannerView != null) {
        // Rebuilds the same layout parameters used in attachBannerWindow so the windows reappear
        // unchanged.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            0, 0,
            WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP;
        getWindowManager().addView(bannerView, params);
      }

      WindowManager.LayoutParams params = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT,
          0, 0,
          WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
              WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
          PixelFormat.TRANSPARENT);
      getWindowManager().addView(gameView.getWebViewContainer(), params);
    }
  }

  /**
   * Returns null when no loading URL is configured. Otherwise the WebView gets a software layer,
   * hidden scrollbars, no long-click and no app cache, and reports page events through
   * LoadingWebViewClient.
   */
  protected View createLoadingView() {
    View loadingView = null;
    if (gameConfig.getLoadingUrl() != null) {
      LayoutInflater inflater = getLayoutInflater();
      loadingView = inflater.inflate(ResourceIds.LayoutIds.wq_loading, null);
      AppUtils.enableSoftwareLayer(loadingView);

      WebView loadingWebView = (WebView) loadingView.findViewById(ResourceIds.ViewIds.wq_loading_webview);
      loadingWebView.setVerticalScrollBarEnabled(false);
      loadingWebView.setHorizontalScrollBarEnabled(false);
      loadingWebView.setVerticalScrollbarOverlay(true);
      loadingWebView.setHorizontalScrollbarOverlay(true);
      loadingWebView.setLongClickable(false);
      loadingWebView.setWebViewClient(new LoadingWebViewClient(this, loadingWebView));
      loadingWebView.getSettings().setAppCacheEnabled(false);
    }
    return loadingView;
  }

  protected void loadLoadingUrl(View contentView) {
    WebView loadingWebView = (WebView) contentView.findViewById(ResourceIds.ViewIds.wq_loading_webview);
    String loadingUrl = gameConfig.getLoadingUrl();
    // Image URLs ending in .gif, .jpg or .png are wrapped in a black full-width page whose base
    // URL is the assets folder, so a relative name such as splash.png loads from the app's assets.
    // The match is case sensitive, so a name ending in .PNG is loaded directly instead.
    if (loadingUrl.endsWith(".gif") || loadingUrl.endsWith(".jpg") || loadingUrl.endsWith(".png")) {
      String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\" />"
          + "<style type=\"text/css\">body { margin: 0; background-color: black; }"
          + " img { width: 100%; }</style></head><body>" + "<img src=\""
          + loadingUrl + "\" /></body></html>";
      loadingWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", null, null);
    } else {
      loadingWebView.loadUrl(loadingUrl);
    }
  }

  /**
   * Wires the dashboard toolbar: hide flips back to the game, back moves only when history exists,
   * reload refreshes, and home loads the configured home URL.
   */
  private void setupDashboardButtons() {
    Button hideDashboardButton = (Button) findViewById(ResourceIds.ViewIds.wq_hide_dashboard_button);
    hideDashboardButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        hideDashboard();
      }
    });

    Button backButton = (Button) findViewById(ResourceIds.ViewIds.wq_dashboard_back_button);
    backButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (dashboardView.canGoBack()) {
          dashboardView.goBack();
        }
      }
    });

    Button reloadButton = (Button) findViewById(ResourceIds.ViewIds.wq_dashboard_reload_button);
    reloadButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dashboardView.reload();
      }
    });

    Button homeButton = (Button) findViewById(ResourceIds.ViewIds.wq_dashboard_home_button);
    homeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dashboardView.loadUrl(gameConfig.getHomeUrl());
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is always consumed. In order: a shown dashboard goes back in its history or hides, the
    // game goes back in its history, and otherwise a confirm dialog offers finish or cancel.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (dashboardView != null && dashboardView.getState() == WebViewHost.ViewState.SHOWN) {
        if (dashboardView.canGoBack()) {
          dashboardView.goBack();
        } else {
          hideDashboard();
        }
      } else if (gameView != null && gameView.canGoBack()) {
        gameView.goBack();
      } else {
        ErrorDialogs.showConfirmDialog(this, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        }, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
      }

      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  public void setPendingUrl(String pendingUrl) {
    this.pendingUrl = pendingUrl;
  }

  public FrameLayout getGameContainer() {
    return gameContainer;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    
    if (gameConfig != null) {
      // Forwarded only when a configuration exists, since onCreate may have finished without one.
      gameConfig.notifyLowMemory();
    }
  }

  public float getScreenWidth() {
    return screenWidth;
  }

  public float getScreenHeight() {
    return screenHeight;
  }

  /**
   * No-op hook that subclasses may override.
   */
  public void onCustomEvent() {}
  
  public void onLoginError(SdkError response) {
    // Do nothing
  }
}
