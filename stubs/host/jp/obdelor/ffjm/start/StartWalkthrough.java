/*
 * The start (not part of the app, and not a test): runs the app from its launcher activity under
 * Robolectric, with the stand-in game and platform servers up and the debug config pointing the
 * app and the SDK at them, and walks through it as a user would: the tutorial and its login
 * button, the platform's login and nickname pages, the game page, and one press of each header
 * button. It prints what each screen shows and saves a screenshot of the last screen to
 * target/start/last-screen.png.
 *
 *   mvn -B test -Dtest=StartWalkthrough -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=NATIVE
 *
 * The screenshot needs Robolectric's native graphics, which it has on Linux x86_64 and macOS; elsewhere (Linux
 * on Arm) leave out -Drobolectric.graphicsMode=NATIVE: the walk-through runs the same, without the screenshot.
 */
package jp.obdelor.ffjm.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import jp.obdelor.a11000023.lite.R;
import jp.obdelor.ffjm.TutorialActivity;
import jp.obdelor.webqroom.WebqroomApplication;
import jp.obdelor.webqroom.v1.V1WebqroomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.BrowserEngine;
import standin.DisplaySurface;
import standin.Screen;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = WebqroomApplication.class, shadows = {BrowserEngine.class, DisplaySurface.class, DisplaySurface.Video.class})
public class StartWalkthrough {
    private static final int WAIT = 15000;
    private int step;

    private void show(String what, Activity activity) {
        System.out.println("\n== " + (++step) + ". " + what + " — activity " + activity.getClass().getSimpleName() + " ==");
        System.out.print(Screen.describe(activity));
    }

    private static WebView page(String urlPart) {
        WebView w = Screen.waitForWebView(urlPart, WAIT);
        assertNotNull("no WebView came to " + urlPart, w);
        return w;
    }

    /** The game WebView shows the game's top page (not the tutorial): the page after login. */
    private static boolean isGamePage(WebView w) {
        return w != null && w.isShown() && String.valueOf(w.getUrl()).contains("/_ffjm_top") && BrowserEngine.buttons(w).size() > 1;
    }

    /** An activity a button started: runs it, shows what it shows, and leaves it as the back key would. */
    @SuppressWarnings("unchecked")
    private void showStarted(Intent intent) throws ClassNotFoundException {
        System.out.println("   it started " + intent);
        if (intent.getComponent() == null) return;
        ActivityController<Activity> c = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        BrowserEngine.settle(1500);
        show("the started " + intent.getComponent().getShortClassName(), c.get());
        c.get().onBackPressed();
        c.pause().stop();
        BrowserEngine.settle(300);
    }

    @Test
    public void walkThrough() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            System.out.println("stand-in server at " + server.getBaseUrl() + ", debug config "
                    + server.writeDebugConfig(Environment.getExternalStorageDirectory()));

            Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
            WebView tutorialPage = page("/_ffjm_top");
            show("launcher: the tutorial", tutorial);

            String login = BrowserEngine.buttons(tutorialPage).keySet().iterator().next();
            System.out.println("\n>> press \"" + login + "\" on the tutorial page");
            BrowserEngine.press(tutorialPage, login);
            BrowserEngine.settle(500);
            Intent next = shadowOf(tutorial).getNextStartedActivity();
            assertNotNull("the tutorial's login button started no activity", next);
            Activity game = Robolectric.buildActivity(V1WebqroomActivity.class, next).setup().get();

            WebView loginPage = page("/_(lg|sdk_remember_me)\\?");
            show("game activity: the platform's login page", game);
            System.out.println("\n>> press \"ログイン\"");
            BrowserEngine.press(loginPage, "ログイン");

            WebView nicknamePage = page("/_sdk_nm_reg");
            show("nickname page", game);
            System.out.println("\n>> press \"登録\"");
            BrowserEngine.press(nicknamePage, "登録");

            WebView gamePage = game.findViewById(R.id.wq_game_webview);
            for (int waited = 0; !isGamePage(gamePage) && waited < WAIT; waited += 200) {
                BrowserEngine.settle(200);
            }
            show("the game page", game);
            assertTrue("the game page did not come", isGamePage(gamePage));

            View eula = game.findViewById(R.id.wq_eulappbg);
            if (eula != null && eula.isShown()) {
                System.out.println("\n>> tap the terms-of-use panel");
                Screen.tap(eula);
                BrowserEngine.settle(1500);
                show("after the terms-of-use panel", game);
            }

            int[] header = {R.id.wq_community_button, R.id.wq_game_back_button, R.id.wq_game_reload_button,
                    R.id.wq_game_logo_button, R.id.wq_game_home_button};
            for (int id : header) {
                View button = game.findViewById(id);
                if (button == null || !button.isShown()) {
                    System.out.println("\n>> header button " + game.getResources().getResourceEntryName(id) + " is not shown");
                    continue;
                }
                System.out.println("\n>> press header button " + game.getResources().getResourceEntryName(id));
                Screen.tap(button);
                BrowserEngine.settle(1500);
                for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
                    showStarted(started);
                }
                show("after " + game.getResources().getResourceEntryName(id), game);
            }
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                System.out.println("\nscreenshot: " + Screen.screenshot(new File("target/start/last-screen.png")).getAbsolutePath());
            } else {
                System.out.println("\nscreenshot: skipped (needs -Drobolectric.graphicsMode=NATIVE, Linux x86_64 or macOS)");
            }
            System.out.println("server saw " + server.requests().size() + " requests: " + server.requests());
        } finally {
            server.stop();
        }
    }
}
