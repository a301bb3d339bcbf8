/*
 * Defines what a game integration supplies to the framework. That covers factories for the game
 * view, dashboard, splash screen, EULA panel and extra views; identifiers, consumer credentials
 * and URLs; region and environment; lifecycle notifications; and settings for notifications, crash
 * reports, hardware acceleration, memory and margins. In the shown code, WebQroomWebClient asks it
 * to register extra bridge commands and to sort URLs into bridge pages and internal pages, and
 * MenuOverlay reads its top margin.
 */
package jp.obdelor.webqroom;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import jp.obdelor.webqroom.auth.Session;
import jp.obdelor.webqroom.jsbridge.CommandRegistry;
import jp.obdelor.webqroom.notification.NotificationHandler;
import jp.obdelor.webqroom.sdk.Environment;
import jp.obdelor.webqroom.sdk.Region;

public interface WebQroomHost {
    Session createUiCallbacks(BaseGameActivity host);

    MenuOverlay createGameView(View rootView, WebView gameView, View networkErrorView);

    DashboardController createDashboard(View rootView, WebView gameView, View networkErrorView);

    View createOverlayView();

    View createBannerView();

    View createFooterView();

    void attachContainer(FrameLayout container);

    boolean shouldAttachBannerWindow();

    /**
     * Called after the built-in commands are registered, so the host's commands are added last.
     */
    void registerCommands(CommandRegistry registry);

    void attachActivity(BaseGameActivity host);

    /**
     * True for pages that get the JavaScript bridge and the ready event injected when they finish
     * loading.
     */
    boolean isBridgePage(String url);

    /**
     * URLs for which this returns false are opened in an external app by the web client.
     */
    boolean isInternalUrl(String url);

    String getGameId();

    String getAppId();

    String getConsumerKey();

    String getConsumerSecret();

    String getBaseUrl();

    String getApiDomain();

    String getStartUrl();

    String getHomeUrl();

    String getLoadingUrl();

    String getCookieDomain();

    String getPlatform();

    Environment getEnvironment();

    Region getRegion();

    SplashScreen createSplashScreen(BaseGameActivity host);

    TapAction getTapAction();

    SlidePanel createEulaPanel(BaseGameActivity host);

    void notifyResume();

    void notifyPause();

    void notifyDestroy();

    void notifyLowMemory();

    public boolean isNotificationEnabled();

    public NotificationHandler getNotificationHandler();

    public boolean isCrashReportEnabled();

    public String getIdForCrashReport();

    public TriState getHardwareAcceleration();

    public double getMemoryThreshold();

    /**
     * Margin in dp, converted to pixels by the caller using the display density.
     */
    public float getTopMarginDp();

    public float getBottomMarginDp();

    public enum TapAction {
        INVISIBLE,
        LAUNCH_PORTAL_APP,
        SHOW_DASHBOARD
    }
}
