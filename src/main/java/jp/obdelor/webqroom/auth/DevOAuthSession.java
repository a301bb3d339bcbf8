/*
 * Logs in through the inherited OAuth flow after seeding the HTTP cookie store shared with the
 * client. In production only the WebView's cookies for the configured cookie domain are copied.
 * Otherwise two cookies built from the game JSON's developmentUserID and the configured game id
 * are added as well, and then the inherited login runs.
 */
package jp.obdelor.webqroom.auth;

import android.webkit.CookieManager;

import java.util.List;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.net.CookieUtils;
import jp.obdelor.webqroom.sdk.Environment;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class DevOAuthSession extends OAuthSession {

    private static final String TAG3 = DevOAuthSession.class.getSimpleName();

    public DevOAuthSession(BaseGameActivity activity, String authorizeUrl, String sessionUrl) {
        super(activity, authorizeUrl, sessionUrl);
    }

    @Override
    public void login(final SessionListener listener) {
        String domain = activity.getGameConfig().getCookieDomain();

        if (activity.getGameConfig().getEnvironment() == Environment.PRODUCTION) {
            applyWebViewCookies(domain);
            loginRemote(listener);
        }
        else {
            JSONObject developmentUser = activity.getGameJson();
            List<Cookie> cookies = null;
            try {
                String userIdCookie = "; SP=" + developmentUser.getString("developmentUserID");
                userIdCookie += "; SP_SDK_GAME_ID=" + activity.getGameConfig().getGameId();

                cookies = parseCookies(userIdCookie);
            }
            catch (JSONException e) {
                // no development user: only the WebView cookies are applied
            }

            applyCookies(domain, cookies);

            loginRemote(listener);
        }
    }

    private void applyWebViewCookies(String domain) {
        applyCookies(domain, null);
    }

    /**
     * Cookies go into the store shared with the HTTP client, WebView ones first and then the extra
     * ones.
     */
    private void applyCookies(String domain, List<Cookie> extra) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(domain);
        for (Cookie cookie : parseCookies(cookieString)) {
            cookieStore.addCookie(cookie);
        }

        if (extra != null) {
            for (Cookie cookie : extra) {
                cookieStore.addCookie(cookie);
            }
        }
    }

    private List<Cookie> parseCookies(String setCookieValue) {
        // Every parsed cookie gets the API domain and an expiry one year ahead. 365L*24*3600*1000
        // is 31,536,000,000 ms, which is past the int limit of 2,147,483,647, so the L is needed
        // for long arithmetic.
        return CookieUtils.parseSetCookies(setCookieValue, activity.getGameConfig().getApiDomain(), System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
    }

    private void loginRemote(SessionListener listener) {
        super.login(listener);
    }

}
