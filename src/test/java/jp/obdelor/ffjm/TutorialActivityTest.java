/*
 * A GameFixture is set up and closed around each test. The first test follows the tutorial web
 * view from its start page to the login link, which starts V1WebqroomActivity and finishes the
 * tutorial. A second TutorialActivity then finishes at once and goes straight to the game, so the
 * finished state outlives the first activity. The second test also starts a StandInServer and
 * builds the game activity from the intent the tutorial started. Then, with BrowserEngine
 * shadowing the web view, it presses cancel on the platform's login page and waits for the game
 * activity to finish.
 */
package jp.obdelor.ffjm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import jp.obdelor.a11000023.lite.R;
import jp.obdelor.webqroom.GameFixture;
import jp.obdelor.webqroom.WebqroomApplication;
import jp.obdelor.webqroom.v1.V1WebqroomActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.BrowserEngine;
import standin.Screen;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = WebqroomApplication.class)
public class TutorialActivityTest {
    private GameFixture server;

    @Before
    public void setUp() throws Exception {
        server = new GameFixture();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void tutorialLeadsToTheGameAndIsSkippedOnceFinished() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        WebView webView = tutorial.findViewById(R.id.ffjm_start_tutorial_webview);
        // The tutorial opens on the game server's top page.
        assertEquals(server.base() + "/_ffjm_top", shadowOf(webView).getLastLoadedUrl());
        // False means a same-server page stays in the tutorial's own web view.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.base() + "/_ffjm_2"));
        // Following an ordinary page starts no activity.
        assertEquals(null, shadowOf(tutorial).getNextStartedActivity());

        // True means the login URL is consumed by the client, not loaded.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ffjm:///login_from_tutorial"));
        Intent game = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(V1WebqroomActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());

        // A new instance, in the same test, sees the tutorial as finished and moves straight on to
        // the game.
        TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(V1WebqroomActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = BrowserEngine.class)
    public void cancelOnThePlatformsLoginPageEndsTheGameScreen() throws Exception {
        StandInServer platform = StandInServer.start();
        // The platform's debug config is written to external storage before the tutorial starts,
        // as StandInPlatform also does.
        platform.writeDebugConfig(Environment.getExternalStorageDirectory());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        WebView webView = tutorial.findViewById(R.id.ffjm_start_tutorial_webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ffjm:///login_from_tutorial");
        // Built from the intent the tutorial started, so the game gets exactly the extras the
        // tutorial passed on.
        ActivityController<V1WebqroomActivity> game = Robolectric.buildActivity(V1WebqroomActivity.class,
                shadowOf(tutorial).getNextStartedActivity()).setup();
        try {
            // Waits up to 15000 ms for a web view whose URL matches either path followed by "?",
            // then presses the button labelled キャンセル.
            BrowserEngine.press(Screen.waitForWebView("/_(lg|sdk_remember_me)\\?", 15000), "キャンセル");
            GameFixture.waitFor(game.get()::isFinishing);
        } finally {
            // Runs even when the wait fails, so the activity is torn down and the server stopped.
            game.pause().stop().destroy();
            platform.stop();
        }
    }
}
