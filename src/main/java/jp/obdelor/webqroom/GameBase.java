/*
 * Base WebQroomHost that a concrete game extends by supplying its default social and game server
 * hosts. attachActivity must be called first. It stores the activity and derives every URL field
 * from the region's "hostConfig" in the game JSON, falling back to the abstract defaults. Later
 * calls such as isBridgePage, isInternalUrl, getBaseUrl and the view factories rely on those
 * fields and the activity. The class also builds the header bar and wires its buttons to the
 * activity's game view. Hardware acceleration comes from a forced switch combined with the device
 * config.
 */
package jp.obdelor.webqroom;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import jp.obdelor.webqroom.jsbridge.CommandRegistry;
import jp.obdelor.webqroom.net.ButtonUtils;
import jp.obdelor.webqroom.notification.NotificationHandler;
import jp.obdelor.webqroom.sdk.Environment;
import jp.obdelor.webqroom.sdk.SdkFactory;
import jp.obdelor.webqroom.sdk.SocialService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GameBase implements WebQroomHost {
    private static final String LOG_TAG = GameBase.class.getSimpleName();
    private BaseGameActivity activity;
    private String gameServerHost;
    private String socialBaseUrl;
    private String gameServerUrl;
    private String socialPlatformUrl;
    private String socialPlatformHost;
    private String gameServerPathPrefix;

    public String getSdkAppIdParam() {
        // The app id is prefixed with "sdk_app_id:", so id 123 gives "sdk_app_id:123".
        return "sdk_app_id:" + getAppId();
    }

    @Override
    public WebQroomHost.TapAction getTapAction() {
        return TapAction.LAUNCH_PORTAL_APP;
    }

    @Override
    public void attachActivity(BaseGameActivity activity) {
        this.activity = activity;
        JSONObject hostConfig = getHostConfig(activity);

        socialPlatformHost = readSocialPlatformHost(hostConfig);
        socialPlatformUrl = toSocialPlatformUrl(socialPlatformHost);

        gameServerHost = readGameServerDomain(hostConfig);
        gameServerUrl = toGameServerUrl(gameServerHost);
        gameServerPathPrefix = toGamePathPrefix(gameServerUrl);

        socialBaseUrl = toSocialBaseUrl(socialPlatformHost);
    }

    /**
     * ゲーム設定 JSON の hostConfig 部分を読んでそのまま返す。
     * 見つからない場合は空の JSONObject を返す。
     */
    protected JSONObject getHostConfig(BaseGameActivity activity) {
        return getHostConfig(activity.getGameJson());
    }

    /**
     * ゲーム設定 JSON (デバッグ設定) から hostConfig 部分を読んで返す。
     */
    protected JSONObject getHostConfig(JSONObject gameJson) {
        // The lookup path is regions, then the current region's name, then hostConfig. A missing
        // level or a wrong type at any step yields an empty object, so the read methods fall back
        // to their defaults.
        JSONObject hostConfig;
        try {
            hostConfig = gameJson
                    .getJSONObject("regions")
                    .getJSONObject(getRegion().name())
                    .getJSONObject("hostConfig");
        } catch (JSONException e) {
            hostConfig = new JSONObject();
        }
        return hostConfig;
    }

    /**
     * ゲームが利用しているSNSのドメインを返す。
     * @param hostConfig {@link jp.obdelor.webqroom.GameBase#getHostConfig(jp.obdelor.webqroom.BaseGameActivity)} から返された JSON
     * @return プロトコルなしのドメイン名。
     */
    protected String readSocialPlatformHost(JSONObject hostConfig) {
        String host;
        try {
            // A missing key falls back to the subclass's default host.
            host = hostConfig.getString("spWebDomain");
        } catch (JSONException e) {
            host = getDefaultSocialHost();
        }
        return host;
    }

    /**
     * ゲーム本体のサーバーのドメイン名を返す。
     *
     * @param hostConfig {@link jp.obdelor.webqroom.GameBase#getHostConfig(jp.obdelor.webqroom.BaseGameActivity)} から返された JSON
     * @return プロトコルなしのドメイン名。取得できなければ {@link #getDefaultGameServerHost()} の値。
     */
    protected String readGameServerDomain(JSONObject hostConfig) {
        String domain;
        try {
            domain = hostConfig.getString("gameServerDomain");
        } catch (JSONException e) {
            domain = getDefaultGameServerHost();
        }
        return domain;
    }

    public final String getGameServerHost() {
        return gameServerHost;
    }

    protected String toGameServerUrl(String domain) {
        return "http://" + domain;
    }

    private String toGamePathPrefix(String gameServerUrl) {
        // Bridge pages are those under the "/_" path of the game server URL.
        return gameServerUrl + "/_";
    }

    protected String toSocialBaseUrl(String socialPlatformHost) {
        return "http://" + socialPlatformHost;
    }

    protected String toSocialPlatformUrl(String socialPlatformHost) {
        return "http://" + socialPlatformHost;
    }

    public final BaseGameActivity getActivity() {
        return activity;
    }

    @Override
    public boolean isBridgePage(String url) {
        // This is a plain string prefix test, so scheme and host must appear exactly as in the
        // prefix; an https form of the same page does not match.
        return url != null && url.startsWith(gameServerPathPrefix);
    }

    @Override
    public View createOverlayView() {
        // The view is inflated without a parent, so its root layout params apply only once it is
        // added to a container.
        return activity.getLayoutInflater().inflate(R.layout.wq_game_progress, null);
    }

    public void onProgressViewShown(View progress) {

    }

    /**
     * Title to show on the header, or null for no title.
     */
    public String getPageTitle() {
        return null;
    }

    public String getSocialBaseUrl() {
        return socialBaseUrl;
    }

    @Override
    public String getBaseUrl() {
        return gameServerUrl;
    }

    public String getSocialPlatformUrl() {
        return socialPlatformUrl;
    }

    @Override
    public MenuOverlay createGameView(View overlay, WebView webView, View progressView) {
        return new MenuOverlay(activity, overlay, webView, progressView);
    }

    @Override
    public DashboardController createDashboard(View overlay, WebView webView, View progressView) {
        return new DashboardController(activity, overlay, webView, progressView);
    }

    @Override
    public boolean isInternalUrl(String url) {
        // The URL's host is compared with the game server URL's host, so subdomains of it also
        // count as internal.
        return isUrlInHost(Uri.parse(url), Uri.parse(gameServerUrl).getHost());
    }

    protected boolean isUrlInHost(Uri uri, String hostName) {
        final String scheme = uri.getScheme();
        final String host = uri.getHost();
        // Only http or https URLs whose host equals hostName or ends with "." + hostName match.
        // For hostName "h", the hosts "h" and "a.h" match but "ah" does not, and URLs with no host
        // never match.
        return scheme != null && host != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                && (host.equals(hostName) || host.endsWith("." + hostName));
    }

    public boolean isOfflineAllowed() {
        return false;
    }

    public boolean shouldShowHeader() {
        return true;
    }

    public String getUserAgent() {
        return null;
    }

    @Override
    public NotificationHandler getNotificationHandler() {
        return new NotificationHandler();
    }

    @Override
    public double getMemoryThreshold() {
        return 0;
    }

    /**
     * ヘッダーの高さ(dip)を返します。
     */
    @Override
    public float getTopMarginDp() {
        return 45f;
    }

    @Override
    public View createBannerView() {
        View headerView = activity.getLayoutInflater().inflate(
                R.layout.wq_game_header, null);
        // Listeners are attached before the backgrounds are applied. The INVISIBLE tap action
        // additionally hides the community button and moves back and reload to the left edge.
        addHeaderButtonListeners(headerView);
        Button communityButton = (Button) headerView.findViewById(R.id.wq_community_button);
        ButtonUtils.applyBackground(activity, communityButton);
        Button gameButton = (Button) headerView.findViewById(R.id.wq_game_logo_button);
        ButtonUtils.applyBackgroundFitWidth(activity, gameButton);
        if (getTapAction() == TapAction.INVISIBLE) {
            // Hide the community button and place the back and reload buttons from the left edge.
            final float scale = activity.getResources().getDisplayMetrics().density;
            communityButton.setVisibility(View.GONE);
            Button backButton = (Button) headerView.findViewById(R.id.wq_game_back_button);
            {
                RelativeLayout.LayoutParams params = ButtonUtils.createLayoutParams(44 * scale, 44 * scale);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMargins(Math.round(8 * scale), 0, 0, 0);
                backButton.setLayoutParams(params);
            }
            Button reloadButton = (Button) headerView.findViewById(R.id.wq_game_reload_button);
            {
                RelativeLayout.LayoutParams params = ButtonUtils.createLayoutParams(44 * scale, 44 * scale);
                // Reload sits right of back, so RIGHT_OF needs the back button's id to resolve.
                params.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMargins(Math.round(8 * scale), 0, 0, 0);
                reloadButton.setLayoutParams(params);
            }
        }
        return headerView;
    }

    /**
     * ヘッダのボタンリスナーを登録します。
     */
    private void addHeaderButtonListeners(View headerView) {
        // コミュニティボタン
        Button communityButton = (Button) headerView.findViewById(R.id.wq_community_button);
        communityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onHeaderButtonPressed runs before each header button's action, giving subclasses
                // one hook for every header tap.
                onHeaderButtonPressed();
                // INVISIBLE hides this button in createBannerView, so only the two handled actions
                // are expected here; any other value throws.
                switch (getTapAction()) {
                    case LAUNCH_PORTAL_APP:
                        // The empty anonymous ShareParams subclass makes sharing use its default
                        // parameters.
                        SdkFactory.getShareService().shareWithParams(activity, new SocialService.ShareParams() {
                        });
                        break;
                    case SHOW_DASHBOARD:
                        activity.showDashboard();
                        break;
                    default:
                        throw new RuntimeException("Logic error. Unknown community button action: " + getTapAction());
                }
            }
        });

        // 戻る
        Button backButton = (Button) headerView.findViewById(R.id.wq_game_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderButtonPressed();
                MenuOverlay wv = activity.getGameView();
                // Back does nothing when the game view has no history.
                if (wv.canGoBack()) {
                    wv.goBack();
                }
            }
        });

        // リロード
        Button reloadButton = (Button) headerView.findViewById(R.id.wq_game_reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderButtonPressed();
                MenuOverlay wv = activity.getGameView();
                wv.reload();
            }
        });

        // ホーム
        Button homeButton = (Button) headerView.findViewById(R.id.wq_game_home_button);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderButtonPressed();
                // The home URL is read again on each tap, so an overriding getHomeUrl can vary it.
                final String url = getHomeUrl();
                activity.getGameView().loadUrl(url);
            }
        });
    }

    @Override
    public SplashScreen createSplashScreen(BaseGameActivity activity) {
        return null;
    }

    @Override
    public SlidePanel createEulaPanel(BaseGameActivity activity) {
        return null;
    }

    /**
     * Whether hardware acceleration is forced on. Default is false.
     * @return true to force hardware acceleration, false to leave it as is.
     */
    public boolean isHardwareAccelerationForced() {
        return false;
    }

    @Override
    public TriState getHardwareAcceleration() {
        // Forcing takes precedence; otherwise the DeviceConfigLoader result decides, which needs
        // loadDeviceConfig to have run first, as WebqroomApplication.onCreate does.
        return isHardwareAccelerationForced() ? TriState.TRUE : DeviceConfigLoader.getCurrentConfig().hardwareAcceleration;
    }

    public boolean isLiveEnvironment() {
        // STAGING and PRODUCTION count as live; any other environment does not.
        return getEnvironment() == Environment.STAGING || getEnvironment() == Environment.PRODUCTION;
    }

    public void onHeaderButtonPressed() {
    }

    @Override
    public void notifyResume() {

    }

    @Override
    public void notifyPause() {
    }

    @Override
    public void notifyDestroy() {
    }

    @Override
    public void registerCommands(CommandRegistry registry) {
    }

    @Override
    public void notifyLowMemory() {
    }

    /**
     * ゲーム設定 JSON に spWebDomain がない場合の SNS のドメイン名(プロトコルなし)。
     */
    protected abstract String getDefaultSocialHost();

    /**
     * ゲーム設定 JSON に gameServerDomain がない場合のゲームサーバーのドメイン名(プロトコルなし)。
     */
    protected abstract String getDefaultGameServerHost();
}
