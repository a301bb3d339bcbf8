/*
 * Specializes the shared game web client for this game. It diverts certain legal-info links to an
 * in-app document and toggles the community button and sound loading as each page starts. After
 * each page finishes, it pushes a fixed set of identifying cookies into both the WebView cookie
 * manager and a persistent HTTP client store. Resource loads under the command prefix are
 * rewritten into internal command URLs and handed to dispatchCommand instead of being loaded.
 * initHttpClient must run before syncCookies, because it creates the cookie store that syncCookies
 * writes into.
 */
package jp.obdelor.ffjm;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.ralnevan.android.social.jp.Service;

import java.util.ArrayList;
import java.util.List;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.MenuOverlay;
import jp.obdelor.webqroom.SoundEffectManager;
import jp.obdelor.webqroom.WebQroomWebClient;
import jp.obdelor.webqroom.jsbridge.ShareException;
import jp.obdelor.webqroom.net.CookieUtils;
import jp.obdelor.webqroom.sdk.DeviceInfo;
import jp.obdelor.webqroom.sdk.Environment;
import jp.obdelor.webqroom.sdk.Sha1Hasher;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;

public class FfjmWebClient extends WebQroomWebClient {

    private static final String TAG = FfjmWebClient.class.getSimpleName();
    /**
     * Rebuilt on every finished page by initHttpClient; it carries the WebView's user agent and
     * uses cookieStore.
     */
    private AsyncHttpClient httpClient;
    /**
     * Null until the first onPageFinished; syncCookies adds each built cookie to it.
     */
    private PersistentCookieStore cookieStore;
    /**
     * Marks a resource request as a command in onLoadResource and is stripped before dispatch,
     * e.g. /_qroom_/sound/play becomes sound/play.
     */
    private String commandPrefix = "/_qroom_/";
    /**
     * Sound categories passed to SoundEffectManager.loadSounds on each page start when sound is
     * enabled.
     */
    private String[] categories = {"s02"};

    public FfjmWebClient(BaseGameActivity activity, MenuOverlay overlay) {
        super(activity, overlay);

    }

    @Override
    protected boolean shouldOpenExternally(WebView view, String url) {
        boolean ret = false;
        Uri uri = Uri.parse(url);
        // Only http URLs whose path, and for the developer path also the exact query, match are
        // diverted; every other URL, https ones included, gets the parent's decision.
        String path = uri.getPath();

        // 特商法画面に飛ばす。
        if (uri.getScheme().equals("http")
                && (uri.getPath().equals("/sg/tokusho/info.html") || (uri.getPath().equals("/_pf_developer") && "game_id=11000023"
                        .equals(uri.getQuery())))) {
            this.openLegalDocument(Service.DocumentType.LEGAL);
            // Returning true tells the WebView the URL is handled here, so it does not load it.
            ret = true;
        }
        else {
            return super.shouldOpenExternally(view, url);
        }
        return ret;
    }

    /**
     * 法務関連の文書を開く。
     */
    private void openLegalDocument(Service.DocumentType type) {
        // The dismiss callback does nothing, so closing the document leaves the current page as it
        // was.
        Service.openDocument(type, new Service.OnDialogComplete() {
            @Override
            public void onDismiss() {
            }
        });
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Uri uri = Uri.parse(url);
        final String TOP_URL = "_ffjm_top";
        String path = uri.getPath();
        // Pages whose path ends with _ffjm_top show the community button at the top left in the
        // dark style; every other page hides it, so the button follows each navigation.
        if (path != null && path.endsWith(TOP_URL)) {
            Service.showCommunityButton(activity, Service.Gravity.TOP_LEFT, "dark");
        }
        else {
            Service.hideCommunityButton();
        }
        SoundEffectManager manager = SoundEffectManager.getInstance();
        // 読み込み完了と終了したプレイヤーを開放する。
        manager.releaseFinished();

        // Finished players are released first, and sounds are loaded only when the game config
        // allows sound.
        boolean enableSound = ((Ffjm) activity.getGameConfig()).shouldPlaySound();
        if (enableSound) {
            manager.loadSounds(activity, categories);
        }
        super.onPageStarted(view, url, favicon);

        // A JSON error while hiding the footer is only logged, so it does not stop the page load.
        try {
            ((Ffjm) activity.getGameConfig()).hideGameFooter();
        } catch (JSONException e) {
            Log.w(TAG, "hideGameFooter failed", e);
        }
        return;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The sync manager is created before syncCookies, which calls
        // CookieSyncManager.getInstance().sync().
        CookieSyncManager.createInstance(activity);
        initHttpClient();
        syncCookies();
        super.onPageFinished(view, url);
    }

    private void initHttpClient() {
        httpClient = new AsyncHttpClient();
        cookieStore = new PersistentCookieStore(activity);
        httpClient.setCookieStore(cookieStore);
        // A temporary WebView is created only to read the default user agent so HTTP requests
        // match the page's; it is destroyed right after.
        WebView webView = new WebView(activity);
        String userAgent = webView.getSettings().getUserAgentString();
        httpClient.setUserAgent(userAgent);
        webView.destroy();
    }

    private void syncCookies() {
        CookieManager manager = CookieManager.getInstance();
        String url = ((Ffjm) activity.getGameConfig()).buildBaseUrl(activity);
        // Each cookie goes to both stores: as a header string for the WebView under the base URL,
        // and as an object into the store used by httpClient.
        for (Cookie cookie : this.buildCookies()) {
            manager.setCookie(url, CookieUtils.toHeaderString(cookie));
            cookieStore.addCookie(cookie);
        }
        CookieSyncManager.getInstance().sync();
    }

    protected List<Cookie> buildCookies() {
        // Cookies are scoped to the host part of the base URL, not the full URL.
        String url = Uri.parse(((Ffjm) activity.getGameConfig()).buildBaseUrl(activity)).getHost();
        List<Cookie> cookies = new ArrayList<Cookie>();
        cookies.add(CookieUtils.newCookieWithDefaultPath(url, "WEBQROOM_VERSION_TYPE",
                "Android-" + ((Ffjm) activity.getGameConfig()).getVersionType(), null));
        cookies.add(CookieUtils.newCookieWithDefaultPath(url, "WEBQROOM_VERSION_CODE", "10",
                null));
        cookies.add(CookieUtils.newCookieWithDefaultPath(url, "WEBQROOM_VERSION_NAME", "1.9",
                null));
        cookies.add(CookieUtils.newCookieWithDefaultPath(url, "WEBQROOM_APP_ID",
                ((Ffjm) activity.getGameConfig()).getAppId(), null));
        cookies.add(CookieUtils.newCookieWithDefaultPath(url, "WEBQROOM_APP_VERSION_CODE",
                String.valueOf(DeviceInfo.getInstance().getVersionCode()), null));
        // The device ID is sent only as its SHA-1 hash.
        cookies.add(CookieUtils.newCookieWithDefaultPath(url, "WEBQROOM_DEVICE_ID",
                Sha1Hasher.hashSha1(DeviceInfo.getInstance().getDeviceId()), null));

        // The server mode cookie is added only outside production, so production gets six cookies
        // and other environments seven.
        if (((Ffjm) activity.getGameConfig()).getServerEnvironment() != Environment.PRODUCTION) {
            cookies.add(CookieUtils.newCookieWithDefaultPath(url, "WEBQROOM_SERVER_MODE",
                    String.valueOf(((Ffjm) activity.getGameConfig()).getServerEnvironment()), null));
        }
        return cookies;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        String path = Uri.parse(url).getPath();
        // Requests with no path or outside the prefix load normally; command requests are not
        // passed to the parent, so they are not loaded as resources.
        if (path == null || !path.startsWith(commandPrefix)) {
            super.onLoadResource(view, url);
            return;
        }
        String dispatchUrl = "";
        // replace removes every occurrence of the prefix, not only the leading one.
        path = path.replace(commandPrefix, "");
        // enable_game_footer commands go to the ffjm scheme and sound commands to the webqroom
        // scheme, with the remaining path kept after the three slashes.
        if (path.startsWith("enable_game_footer")) {
            dispatchUrl = "ffjm:///" + path;
        }
        else if (path.startsWith("sound")) {
            dispatchUrl = "webqroom:///" + path;
        }

        if (dispatchUrl != null) {
            try {
                dispatchCommand(dispatchUrl);
            } catch (ShareException e) {
                // unsupported commands are ignored
            }
        }
    }
}
