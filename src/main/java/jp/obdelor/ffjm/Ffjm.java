/*
 * Configures one game for the host framework: hosts, keys, ids, region, platform and server mode
 * all come from a properties file loaded once at class initialisation, and start and home URLs
 * append a fixed path to the base URL. Activity hooks build the splash screen, login session,
 * footer, game view and SWF player, share one sound pack between music and effects, register
 * script commands, and forward pause and resume. setGameFooterEnabled needs createFooterView to
 * have run, and the SWF player exists only after attachContainer.
 */
package jp.obdelor.ffjm;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.obdelor.a11000023.lite.R;
import jp.obdelor.ffjm.commands.DisableFooterCommand;
import jp.obdelor.ffjm.commands.DocumentCommand;
import jp.obdelor.ffjm.commands.EnableFooterCommand;
import jp.obdelor.ffjm.commands.MovieCommand;
import jp.obdelor.ffjm.commands.SleipnirCommand;
import jp.obdelor.ffjm.commands.SoundPackageCommand;
import jp.obdelor.webqroom.AppUtils;
import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.BgmPlayer;
import jp.obdelor.webqroom.EulaPanel;
import jp.obdelor.webqroom.MenuOverlay;
import jp.obdelor.webqroom.SimpleLegacy1stGame;
import jp.obdelor.webqroom.SlidePanel;
import jp.obdelor.webqroom.SoundEffectManager;
import jp.obdelor.webqroom.SplashScreen;
import jp.obdelor.webqroom.auth.DevOAuthSession;
import jp.obdelor.webqroom.auth.OAuthSession;
import jp.obdelor.webqroom.auth.Session;
import jp.obdelor.webqroom.jsbridge.CommandRegistry;
import jp.obdelor.webqroom.jsbridge.PurchaseItemHandler;
import jp.obdelor.webqroom.sdk.Environment;
import jp.obdelor.webqroom.sdk.Region;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲーム ffjm。マニフェストの game_class です。
 * ホスト名・キー・ID・サーバーモードはアプリに同梱の ffjm.properties から読みます。
 * PRODUCTION 以外ではデバッグ設定の regions.&lt;地域&gt;.hostConfig がホスト名を置き換えます。
 */
public class Ffjm extends SimpleLegacy1stGame {

    private static final String SETTINGS_FILE = "ffjm.properties";
    private static final String TOP_PATH = "/_ffjm_top";
    private static final String AUTHORIZE_PATH = "/_oauth_authorize";
    private static final String SESSION_PATH = "/_oauth_session";
    private static final String PURCHASE_PATH = "/_purchase_item";
    private static final String CLOSE_TRANSACTION_PATH = "/_purchase_close";
    private static final String LOADING_IMAGE = "ffjm_loading.png";
    private static final float FOOTER_HEIGHT_DP = 48f;

    /**
     * Loaded during class initialisation, so a missing or unreadable file fails the first use of
     * the class rather than a later getter.
     */
    private static final Properties SETTINGS = loadSettings();

    private View footerView;
    private SwfPlayerView swfPlayer;

    public Ffjm() {
        super();
    }

    private static Properties loadSettings() {
        Properties settings = new Properties();
        // A name without a leading slash is resolved by getResourceAsStream relative to this
        // class's package.
        InputStream in = Ffjm.class.getResourceAsStream(SETTINGS_FILE);
        if (in == null) {
            throw new RuntimeException("You must put " + SETTINGS_FILE + " beside " + Ffjm.class.getName());
        }
        try {
            // The inner finally closes the stream even when load throws; the outer catch wraps any
            // IOException, including one from close.
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Can't read " + SETTINGS_FILE, e);
        }
        return settings;
    }

    private static String setting(String key) {
        // A missing key yields the empty string, and surrounding whitespace is trimmed, so " 12 "
        // reads as "12".
        return SETTINGS.getProperty(key, "").trim();
    }

    @Override
    public Region getRegion() {
        return Region.valueOf(setting("region"));
    }

    @Override
    public Environment getEnvironment() {
        return Environment.valueOf(setting("server_mode"));
    }

    /**
     * Same value as getEnvironment; getVersionType likewise mirrors getPlatform.
     */
    public Environment getServerEnvironment() {
        return getEnvironment();
    }

    @Override
    public String getGameId() {
        return setting("game_id");
    }

    @Override
    public String getAppId() {
        return setting("app_id");
    }

    @Override
    public String getConsumerKey() {
        return setting("consumer_key");
    }

    @Override
    public String getConsumerSecret() {
        return setting("consumer_secret");
    }

    @Override
    public String getPlatform() {
        return setting("version_type");
    }

    public String getVersionType() {
        return getPlatform();
    }

    @Override
    protected String getDefaultSocialHost() {
        return setting("social_host");
    }

    @Override
    protected String getDefaultGameServerHost() {
        return setting("game_server_host");
    }

    @Override
    public boolean isCrashReportEnabled() {
        // True only when crash_report_key holds non-blank text.
        return getIdForCrashReport() != null;
    }

    @Override
    public String getIdForCrashReport() {
        String key = setting("crash_report_key");
        // A blank or missing key becomes null here, which isCrashReportEnabled treats as disabled.
        return key.length() > 0 ? key : null;
    }

    @Override
    public boolean isNotificationEnabled() {
        return true;
    }

    /**
     * ゲームサーバーの URL。アクティビティに付く前 (チュートリアル) はデバッグ設定と同梱の設定から求めます。
     */
    public String buildBaseUrl(Context context) {
        // A base URL that is already set is returned as is; only without one is the debug config
        // loaded and turned into a game server URL.
        if (getBaseUrl() != null) {
            return getBaseUrl();
        }
        JSONObject hostConfig = getHostConfig(BaseGameActivity.loadDebugConfig(getEnvironment()));
        return toGameServerUrl(readGameServerDomain(hostConfig));
    }

    @Override
    public String getApiDomain() {
        // The base URL itself also serves as API and cookie domain.
        return getBaseUrl();
    }

    @Override
    public String getCookieDomain() {
        return getBaseUrl();
    }

    @Override
    public String getStartUrl() {
        // Start and home both open the top page; string concatenation turns a null base URL into
        // the text "null", so the base must be set first.
        return getBaseUrl() + TOP_PATH;
    }

    @Override
    public String getHomeUrl() {
        return getBaseUrl() + TOP_PATH;
    }

    /**
     * 読み込み中に表示する画像 (assets 内)。
     */
    @Override
    public String getLoadingUrl() {
        return LOADING_IMAGE;
    }

    @Override
    public void attachActivity(BaseGameActivity activity) {
        // The superclass attach runs first; then one SoundPackManager is shared by the music
        // player and the sound effect manager.
        super.attachActivity(activity);
        SoundPackManager soundPack = new SoundPackManager(activity);
        BgmPlayer.setSoundProvider(soundPack);
        SoundEffectManager.setSoundProvider(soundPack);
    }

    @Override
    public Session createUiCallbacks(BaseGameActivity host) {
        String authorizeUrl = getBaseUrl() + AUTHORIZE_PATH;
        String sessionUrl = getBaseUrl() + SESSION_PATH;
        // Only PRODUCTION gets OAuthSession; every other environment gets DevOAuthSession with the
        // same two URLs.
        if (getEnvironment() == Environment.PRODUCTION) {
            return new OAuthSession(host, authorizeUrl, sessionUrl);
        }
        return new DevOAuthSession(host, authorizeUrl, sessionUrl);
    }

    @Override
    public SplashScreen createSplashScreen(BaseGameActivity host) {
        // Anonymous subclass fixing the splash to the game_splash drawable on white.
        return new SplashScreen(host) {
            @Override
            protected int getBackgroundResId() {
                return R.drawable.game_splash;
            }

            @Override
            protected int getBackgroundColor() {
                return Color.WHITE;
            }
        };
    }

    @Override
    public SlidePanel createEulaPanel(BaseGameActivity host) {
        return new EulaPanel(host);
    }

    @Override
    public MenuOverlay createGameView(View container, WebView webView, View overlay) {
        return new GameWebView(getActivity(), container, webView, overlay);
    }

    @Override
    public View createFooterView() {
        // Inflated without a parent and kept in footerView for setGameFooterEnabled; it starts
        // hidden until a show call.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.wq_game_footer, null);
        footerView.setVisibility(View.GONE);
        return footerView;
    }

    @Override
    public float getBottomMarginDp() {
        return FOOTER_HEIGHT_DP;
    }

    @Override
    public void attachContainer(FrameLayout container) {
        // The player is created only here, so getSwfPlayer returns null until a container is
        // attached.
        swfPlayer = new SwfPlayerView(getActivity(), getActivity().getGameView(), container, 0);
    }

    @Override
    public boolean shouldAttachBannerWindow() {
        return false;
    }

    public SwfPlayerView getSwfPlayer() {
        return swfPlayer;
    }

    public void showGameFooter() throws JSONException {
        // Both toggles declare JSONException but only delegate to setGameFooterEnabled.
        setGameFooterEnabled(true);
    }

    public void hideGameFooter() throws JSONException {
        setGameFooterEnabled(false);
    }

    public void setGameFooterEnabled(boolean enabled) {
        // footerView is null unless createFooterView ran; hiding uses GONE, so the footer takes no
        // layout space.
        footerView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * 効果音を先読みするかどうか (着信音が通常モードのときだけ鳴らします)。
     */
    public boolean shouldPlaySound() {
        return AppUtils.isRingerNormal(getActivity());
    }

    @Override
    public void registerCommands(CommandRegistry registry) {
        registry.register(new EnableFooterCommand());
        registry.register(new DisableFooterCommand());
        registry.register(new MovieCommand());
        registry.register(new SleipnirCommand());
        registry.register(new SoundPackageCommand());
        registry.register(new DocumentCommand());
        // The purchase handler gets the activity's HTTP client and UI callbacks plus purchase and
        // close URLs built from the base URL, so both must exist before registration.
        registry.register(new PurchaseItemHandler(getActivity().getHttpClient(), getActivity().getUiCallbacks(),
                getBaseUrl() + PURCHASE_PATH, getBaseUrl() + CLOSE_TRANSACTION_PATH));
    }

    @Override
    public void notifyPause() {
        BgmPlayer.getInstance().pause();
        // swfPlayer is null until attachContainer runs; music is paused either way.
        if (swfPlayer != null) {
            swfPlayer.pause();
        }
    }

    @Override
    public void notifyResume() {
        // Resume mirrors pause: music resumes with the activity, the SWF player only if it exists.
        BgmPlayer.getInstance().resume(getActivity());
        if (swfPlayer != null) {
            swfPlayer.resume();
        }
    }
}
