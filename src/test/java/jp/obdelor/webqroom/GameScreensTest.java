/*
 * Checks the game screen's own views with GameFixture: the splash and loading views until the
 * first page, the one-time EULA overlay, and the header buttons that act on the web view. Each
 * test gets a fresh fixture and closes it, which stops the server and ends the screens that test
 * started. Page loads are replayed through the web client's callbacks, so nothing is fetched.
 */
package jp.obdelor.webqroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import jp.obdelor.webqroom.v1.V1WebqroomActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = WebqroomApplication.class)
public class GameScreensTest {
    private GameFixture server;

    @Before
    public void setUp() throws Exception {
        // Built before any game screen, so the debug config names this server's port.
        server = new GameFixture();
    }

    @After
    public void tearDown() {
        // Ends the game screens so that they do not keep reacting in later tests.
        server.close();
    }

    @Test
    public void theFirstGamePageReplacesSplashAndLoadingView() {
        V1WebqroomActivity activity = GameFixture.startGame();
        assertNotNull(activity.findViewById(R.id.wq_gamesplashbg));
        WebView webView = activity.getGameView().getWebView();
        // The web view sits 45 dp below the top; e.g. at density 1.5 the margin is round(67.5) =
        // 68 px.
        assertEquals(Math.round(45 * activity.getResources().getDisplayMetrics().density),
                ((android.widget.LinearLayout.LayoutParams) webView.getLayoutParams()).topMargin);

        activity.loadGame();
        // loadGame is expected to load the game top on this server. The fixture has no answer for
        // that path, which does not matter because loadPage only replays the callbacks.
        String start = server.base() + "/_ffjm_top";
        assertEquals(start, GameFixture.lastLoadedUrl(activity));
        GameFixture.loadPage(activity, start);

        // Finishing the first page removes the splash from the view tree instead of hiding it.
        assertNull(activity.findViewById(R.id.wq_gamesplashbg));
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        // the bridge page got the ready event after the command scripts
        assertTrue(GameFixture.lastLoadedUrl(activity).contains("onSPHybridReady"));
    }

    @Test
    public void eulaFollowsTheSplashOnceAndATapDismissesIt() {
        V1WebqroomActivity activity = GameFixture.startGame();
        assertNull(activity.findViewById(R.id.wq_eulappbg));
        // Three seconds of main-looper time let the delayed EULA appear; it is absent right after
        // start.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        View eula = activity.findViewById(R.id.wq_eulappbg);
        assertNotNull(eula);

        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (1,1) is enough to dismiss it; no ACTION_DOWN comes before it.
        eula.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(activity.findViewById(R.id.wq_eulappbg));

        // A second game screen must not show the EULA again, so its dismissal is remembered beyond
        // the first activity.
        V1WebqroomActivity again = GameFixture.startGame();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(again.findViewById(R.id.wq_eulappbg));
    }

    @Test
    public void headerButtonsDriveTheGameView() {
        V1WebqroomActivity activity = GameFixture.startGame();
        WebView webView = activity.getGameView().getWebView();

        activity.findViewById(R.id.wq_game_home_button).performClick();
        assertEquals(server.base() + "/_ffjm_top", GameFixture.lastLoadedUrl(activity));
        activity.findViewById(R.id.wq_game_reload_button).performClick();
        // Reload goes to the web view itself rather than loading the start URL again.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        activity.findViewById(R.id.wq_game_back_button).performClick();
        // The shadow reports canGoBack as false by default, so back must do nothing at that point.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(true);
        activity.findViewById(R.id.wq_game_back_button).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
