package jp.obdelor.webqroom;

import android.view.View;
import android.webkit.WebView;

import jp.obdelor.webqroom.auth.Session;
import jp.obdelor.webqroom.jsbridge.CommandRegistry;
import jp.obdelor.webqroom.notification.NotificationHandler;
import jp.obdelor.webqroom.sdk.Environment2;
import jp.obdelor.webqroom.sdk.Region;

public interface WebQroomHost {
    Session createSession(BaseGameActivity host);

    boolean isLoggedIn();

    MenuOverlay createMenuOverlay(View rootView, WebView gameView, View networkErrorView);

    DashboardController createDashboard(View rootView, WebView gameView, View networkErrorView);

    void registerCommands(CommandRegistry registry);

    void attachHost(BaseGameActivity host);

    void reset();

    boolean isBridgePage(String url);

    boolean isInternalUrl(String url);

    String getGameId();

    String getAppId();

    String getApiKey();

    String getServerUrl();

    String getPortalUrl();

    String getDashboardUrl();

    String getSdkUrl();

    Environment2 getEnvironment();

    String getCookieDomain();

    String getUserId();

    boolean isDebug();

    Region getRegion();

    String getLanguage();

    float getScale();

    void addOverlayView(View view);

    View getGameView();

    SplashScreen createSplashScreen(BaseGameActivity host);

    TapAction getTapAction();

    SlidePanel createSlidePanel(BaseGameActivity host);

    void onStart();

    void onStop();

    void onDestroy();

    public boolean hasRemoteNotifications();

    public NotificationHandler getNotificationHandler();

    public TriState getRemoteState();

    public String getVersion();

    public String getOrientation();

    public double getThreshold();

    public float getDensity();

    public View getLoadingView();

    public View getBannerView();

    public enum TapAction {
        INVISIBLE,
        LAUNCH_PORTAL_APP,
        SHOW_DASHBOARD
    }
}
