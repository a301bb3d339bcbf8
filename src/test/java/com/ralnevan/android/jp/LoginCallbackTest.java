/*
 * Checks the SDK's login, session and nickname handling. It reads where the StandInPlatform's
 * pages redirect and passes those URLs to the SDK's web clients as if a page had navigated there.
 * location reads one redirect at a time and carries the session cookie from call to call, so a
 * later page sees a login made by an earlier one. feedLoginDialog hands a URL to the web client of
 * a new LoginDialog. Listener callbacks are caught with Reply proxies, and each test gets a fresh
 * platform.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.widget.WebClient;
import com.ralnevan.android.social.StandInPlatform;
import com.ralnevan.android.social.StandInPlatform.Reply;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.State;

/** Login and nickname registration, fed the ngcore:/// URLs the stand-in platform's pages send. */
@RunWith(RobolectricTestRunner.class)
public class LoginCallbackTest {
    private StandInPlatform platform;
    /**
     * Name=value of the last session cookie a page set, kept across location calls within one
     * test; it is null until a page sets one.
     */
    private String cookie;

    @Before
    public void setUp() throws Exception {
        platform = new StandInPlatform();
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    /** Where a platform page sends the browser (its redirect), keeping the session cookie it sets. */
    private String location(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(platform.server.getBaseUrl() + path).openConnection();
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        // Reading a header sends the request. The cookie is cut at its first ';' to keep only
        // name=value and drop attributes such as Path.
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.substring(0, set.indexOf(';'));
        }
        return c.getHeaderField("Location");
    }

    /** Hands a URL to the web client of the login dialog's hidden web view, as its page would. */
    private void feedLoginDialog(String url) throws Exception {
        LoginDialog dialog = new LoginDialog(platform.activity);
        // prepareWebView installs the client that the test then calls directly.
        WebClient client = dialog.prepareWebView(null);
        client.shouldOverrideUrlLoading(dialog.getWebView(1), url);
        // Runs whatever the client posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launchIsReportedToTheDebugConfigsHost() throws Exception {
        String report = "GET /_sdk_chk_initialize?on_launch=1";
        // Polls for up to 300 × 10 ms until the platform's request log holds the launch report
        // sent during initialisation.
        for (int i = 0; i < 300 && !platform.server.requests().contains(report); i++) {
            Thread.sleep(10);
        }
        assertTrue(platform.server.requests().toString(), platform.server.requests().contains(report));
    }

    @Test
    public void loginPagesCallbacksSignTheUserIn() throws Exception {
        Reply listener = new Reply();
        Ralnevan.addPlatformListener(platform.activity, listener.as(Ralnevan.PlatformListener.class));
        RalnevanSdk.getInstance().checkLoginStatus();

        // Two steps. /_lg logs in and sets the session cookie, then /_sdk_auth, sent with that
        // cookie, redirects to the oauth_callback URL given in its query.
        feedLoginDialog(location("/_lg?login=1"));
        feedLoginDialog(location("/_sdk_auth?oauth_callback=ngcore%3A%2F%2F%2Foauth_callback"));

        String userId = (String) listener.await("onLoginComplete");
        assertNotEquals(platform.user.id, userId);
        assertEquals(userId, UserManager.getInstance().getUserId());
        // The currency name equals the platform's State.VC_NAME, so the SDK picked up the
        // platform's currency after login.
        assertEquals(State.VC_NAME, RalnevanSdk.getInstance().getCurrencyName());
    }

    @Test
    public void deletingTheSessionErasesACookieWhoseValueHoldsAnEqualsSign() throws Exception {
        String url = "http://" + ServerConfig.getInstance().getDomain() + "/";
        // The value a=b holds an equals sign. After deleteUserSession(true), the cookie string for
        // the domain must no longer contain it.
        CookieManager.getInstance().setCookie(url, "session=a=b");
        ((JPLoginController) RalnevanSdk.getInstance()).deleteUserSession(true);
        assertFalse(CookieManager.getInstance().getCookie(url).contains("session=a=b"));
    }

    @Test
    public void pleaseLoginAsksTheAppForTheLoginDialog() throws Exception {
        Reply listener = new Reply();
        Ralnevan.addPlatformListener(platform.activity, listener.as(Ralnevan.PlatformListener.class));
        // The cookie field is still null in this test, so the redirect is fetched without a
        // session; fed to the login dialog, it must make the SDK call onLoginRequired.
        feedLoginDialog(location("/_sdk_chk_and_auth"));
        listener.await("onLoginRequired");
    }

    @Test
    public void nicknameRegistrationReportsItOnceAndThenKnowsIt() throws Exception {
        // Logs in first so the nickname pages have a session; the Location returned is not needed.
        location("/_lg?login=1");
        Reply registered = new Reply();
        WebDialogController.getInstance().registerNickname("hint", registered.as(Ralnevan.OnNicknameRegistrationComplete.class));
        // Lets registerNickname show its dialog, whose WebView is then found by searching the
        // decor view.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView view = findWebView(dialog.getWindow().getDecorView());
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location("/_sdk_nm_reg?nickname=taro"));
        // The first registration reports false. The second call below reports true without any
        // page step, since UserManager already has a nickname.
        assertEquals(false, registered.await("onSuccess"));
        assertTrue(UserManager.getInstance().hasNickname());

        Reply again = new Reply();
        WebDialogController.getInstance().registerNickname("hint", again.as(Ralnevan.OnNicknameRegistrationComplete.class));
        assertEquals(true, again.await("onSuccess"));
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree
     * holds none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
