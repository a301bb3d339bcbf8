/*
 * Runs the game activity against StandInServer, which serves both the platform's login pages and
 * the game server. Each bridge command is checked by handing its URL to the game view's web
 * client. Before each test it logs in by pressing the buttons of the login and registration pages,
 * waits for the game top, and looks up the logged-in user in the server's state, so tests can
 * compare that user with what the app did. Asynchronous work is awaited by settling BrowserEngine
 * in slices of 50 until a condition holds. Results reach the page as script URLs, read with
 * lastScript, and platform pages the game opens run as a separate dashboard activity in
 * runDashboard.
 */
package jp.obdelor.webqroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.crittercism.app.Crittercism;
import com.google.android.gcm.GCMRegistrar;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.social.BalanceButton;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import jp.obdelor.ffjm.Ffjm;
import jp.telravan.player.view.PlayerView;
import jp.obdelor.webqroom.v1.V1WebqroomActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.BrowserEngine;
import standin.DisplaySurface;
import standin.Screen;
import standin.StandInServer;
import standin.State;

/**
 * Bridge commands and header buttons that call the platform or the game server, each reached by its URL through
 * the game view's web client, in a game logged in through the platform's pages of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WebqroomApplication.class, shadows = {BrowserEngine.class, DisplaySurface.class, DisplaySurface.Video.class})
public class PlatformJobsTest {
    private StandInServer server;
    private ActivityController<V1WebqroomActivity> gameScreen;
    private V1WebqroomActivity game;
    private WebView page;
    private State.User user;

    @Before
    public void logIn() throws Exception {
        server = StandInServer.start();
        server.writeDebugConfig(Environment.getExternalStorageDirectory());
        gameScreen = Robolectric.buildActivity(V1WebqroomActivity.class).setup();
        game = gameScreen.get();
        // The pattern accepts either the login page or the remember-me page, whichever the
        // platform shows.
        BrowserEngine.press(Screen.waitForWebView("/_(lg|sdk_remember_me)\\?", 15000), "ログイン");
        // The registration page comes next; after its button is pressed, the game page is expected
        // to reach the game top.
        BrowserEngine.press(Screen.waitForWebView("/_sdk_nm_reg", 15000), "登録");
        page = game.getGameView().getWebView();
        settleUntil(() -> BrowserEngine.html(page).contains("ゲームトップ"));
        // The greedy .* keeps the last parenthesised run of digits, e.g. text ending in (1042)
        // gives 1042. If the text holds no such group, replaceAll returns it unchanged.
        user = server.state().user(BrowserEngine.text(page).replaceAll(".*\\((\\d+)\\).*", "$1"));
    }

    @After
    public void tearDown() {
        // Uses the field, so a test that replaced gameScreen has its newest screen ended here.
        gameScreen.pause().stop().destroy();
        server.stop();
    }

    private static void settleUntil(BooleanSupplier done) {
        // The condition is checked before each settle. After 300 slices of 50 (15000 in all)
        // without it, the assertion fails.
        for (int waited = 0; !done.getAsBoolean(); waited += 50) {
            assertTrue("timed out", waited < 15000);
            BrowserEngine.settle(50);
        }
    }

    private String lastScript() {
        // Script calls into the page show up as the last URL loaded into the game web view. Only
        // the newest one is kept, so a later script hides an earlier one.
        return shadowOf(page).getLastLoadedUrl();
    }

    /** The SDK's dashboard activity the game started: runs it over the game, shows the page, then the back key. */
    private void runDashboard(String urlPart) {
        // getNextStartedActivity also removes the intent, so each call waits for a new start and a
        // leftover intent cannot satisfy the next wait.
        settleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(RalnevanDashboardActivity.class.getName(), intent.getComponent().getClassName());
        // The order follows an activity switch: the game is paused before the dashboard starts,
        // and resumed only after the dashboard is paused.
        gameScreen.pause();
        ActivityController<RalnevanDashboardActivity> c = Robolectric.buildActivity(RalnevanDashboardActivity.class, intent).setup();
        // urlPart is a regex on the URL of the web view the dashboard shows, and it is also the
        // failure message.
        assertNotNull(urlPart, Screen.waitForWebView(urlPart, 15000));
        c.get().onBackPressed();
        c.pause();
        gameScreen.resume();
        c.stop().destroy();
    }

    private static boolean logged(String tag, String text) {
        // Matches any message of that tag that contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void crashReporterStartsWithTheGameAndIsGivenTheLoggedInUser() throws Exception {
        // Reads the library's private static fields, so the values are what the app passed to it.
        assertEquals("ffjm-sandbox-crash-report-key", crittercism("appId"));
        assertEquals(user.id, crittercism("username"));
    }

    private static Object crittercism(String name) throws Exception {
        // getDeclaredField finds private fields declared on Crittercism itself; get(null) works
        // because the field is static.
        Field field = Crittercism.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void balanceButtonBankCommunityAndDocumentsOpenFromThePage() {
        // The fragment gives the button's placement in pixels, which becomes the FrameLayout
        // margins and size.
        assertTrue(GameFixture.open(game, "sphybrid:///show_balance_button#left=10&top=20&width=100&height=40"));
        ViewGroup container = game.getGameContainer();
        // The button is expected as the newest child, on top of the container's other views.
        View button = container.getChildAt(container.getChildCount() - 1);
        assertTrue(button instanceof BalanceButton);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) button.getLayoutParams();
        assertEquals("10,20,100,40", at.leftMargin + "," + at.topMargin + "," + at.width + "," + at.height);
        // the button draws "---", then the balance the platform gives
        Drawable placeholder = button.getBackground();
        // Compares by identity, so any new Drawable counts as a redraw.
        settleUntil(() -> button.getBackground() != placeholder);

        // the bank page; once it is closed the button asks the platform again and draws the balance anew
        Drawable before = button.getBackground();
        // Balance requests are counted before the bank page, so the wait below needs a fresh one
        // after the page closes.
        int rpcs = count("POST /social");
        assertTrue(GameFixture.open(game, "sphybrid:///show_bank_ui"));
        runDashboard("/_coin_t\\?app_id=11000023");
        settleUntil(() -> button.getBackground() != before && count("POST /social") > rpcs);
        // A page start for the game top is what hides the balance button again.
        GameFixture.client(game).onPageStarted(page, server.getBaseUrl() + "/_ffjm_top", null);
        assertEquals(View.GONE, button.getVisibility());

        assertTrue(GameFixture.open(game, "sphybrid:///show_community_ui"));
        // The $ anchors the end of the URL, so only the bare dashboard page matches.
        runDashboard("/_dashboard$");
        game.findViewById(R.id.wq_community_button).performClick();
        runDashboard("/_dashboard$");
        assertTrue(GameFixture.open(game, "webqroom:///openPlatformDocument#type=1"));
        // Document type 1 is expected to open the inquiry path through the platform's redirect,
        // URL-encoded in the query.
        runDashboard("/_sdk_page_redirect\\?path=%2Fthisgame%2Finquiry&");
        // the friend picker is gone from the platform: nothing opens
        assertTrue(GameFixture.open(game, "sphybrid:///open_friend_picker"));
        BrowserEngine.settle(300);
        // The last runDashboard emptied the intent queue, so null means the command started
        // nothing.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void userUpgradeReadsTheUserFromThePlatformAndIsUnsupported() {
        assertTrue(GameFixture.open(game, "sphybrid:///execute_user_upgrade"));
        // Both log lines must appear: the user's grade is read, and the command reports that it is
        // unsupported.
        settleUntil(() -> logged("UserUpgradeCommand", "executeUserUpgrade error: This function is unsupported"));
        assertTrue(logged("UserUpgradeCommand", "User grade:"));
    }

    @Test
    public void remoteNotificationSettingGoesToThePlatformAndBackToThePage() {
        // cbid is the id the result carries back to the page, so 4 must come first in
        // dispatchCompleteEvent.
        assertTrue(GameFixture.open(game, "sphybrid:///set_remote_notifications_enabled#enable=false&cbid=4"));
        settleUntil(() -> lastScript().contains("setRemoteNotificationsEnabledCallback.dispatchCompleteEvent(4,0,"));
        // Checked on both sides: the server's record of the user and the activity's own flag.
        assertFalse(user.notificationsEnabled);
        assertFalse(game.isRemoteNotificationsEnabled());

        assertTrue(GameFixture.open(game, "sphybrid:///get_remote_notifications_enabled#cbid=5"));
        settleUntil(() -> lastScript().contains("getRemoteNotificationsEnabledCallback.dispatchCompleteEvent(5,0,"));
        // After the setting is turned off, the get call is expected to end with ,0,0); on failure
        // the message shows the whole script.
        assertTrue(lastScript(), lastScript().endsWith(",0,0);"));
        // an id that is no index into the page's registry is sent as null, not as script text
        assertTrue(GameFixture.open(game, "sphybrid:///get_remote_notifications_enabled#cbid=five"));
        settleUntil(() -> lastScript().contains("getRemoteNotificationsEnabledCallback.dispatchCompleteEvent(null,0,"));
    }

    @Test
    public void purchaseIsPaidInThePlatformDialogAndClosedOnTheGameServer() {
        // Buys two of item potion with callback id 2. The dialog is matched by the item name in
        // its message.
        assertTrue(GameFixture.open(game, "sphybrid:///purchase_item#item_id=potion&qty=2&cbid=2"));
        settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("回復薬"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleUntil(() -> lastScript().contains("purchaseCallback.dispatchCompleteEvent(2,"));
        // null sits where the failure case below puts the error code, right after the callback id.
        assertTrue(lastScript(), lastScript().contains("dispatchCompleteEvent(2,null,"));
        // The server state records the charge and the delivered items; 800 is the balance it holds
        // after this purchase.
        assertEquals(800, server.state().balance(user.id));
        assertEquals(Integer.valueOf(2), user.gameItems.get("potion"));
    }

    @Test
    public void purchaseOfAWrongOrEmptyItemGivesThePageTheServersErrorCode() {
        // An unknown id and an empty one; callback ids 5 and 6 keep the two results apart.
        String[] ids = {"elixir", ""};
        for (int k = 0; k < ids.length; k++) {
            // Declared inside the loop so that each round's lambda captures its own effectively
            // final value.
            String done = "purchaseCallback.dispatchCompleteEvent(" + (5 + k) + ",";
            assertTrue(GameFixture.open(game, "sphybrid:///purchase_item#item_id=" + ids[k] + "&qty=1&cbid=" + (5 + k)));
            settleUntil(() -> lastScript().contains(done));
            // The server's 400 reaches the page as the error code right after the callback id.
            assertTrue(lastScript(), lastScript().contains(done + "400,"));
        }
    }

    @Test
    public void pushTokenIsUploadedAtTheFirstLoginOnly() {
        String uploaded = "updateRemoteNotificationToken response from server";
        settleUntil(() -> logged("JPLoginController", uploaded));
        // The uploaded token is the GCM registration id the app holds.
        assertEquals(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()), user.pushToken);
        // the next start of the game screen logs in again, and the platform does not ask again
        gameScreen.pause().stop().destroy();
        // Counted after the old screen ends, so the wait needs the new screen's own auth check.
        int checks = count("GET /_sdk_chk_and_auth");
        gameScreen = Robolectric.buildActivity(V1WebqroomActivity.class).setup();
        game = gameScreen.get();
        // getGameView may still be null while the new screen logs in, hence the null check.
        settleUntil(() -> count("GET /_sdk_chk_and_auth") > checks && game.getGameView() != null
                && BrowserEngine.html(game.getGameView().getWebView()).contains("ゲームトップ"));
        // Extra settling gives a second upload time to show up before the count of exactly one.
        BrowserEngine.settle(500);
        assertEquals(1, ShadowLog.getLogsForTag("JPLoginController").stream()
                .filter(l -> l.msg.contains(uploaded)).count());
    }

    @Test
    public void reauthorizeMakesANewGameSessionAndShowsTheGameAgain() {
        // Hidden first so that the test can see reauthorize show it again.
        game.getGameView().setViewVisibility(View.INVISIBLE);
        assertFalse(gameShown());
        int sessions = count("POST /_oauth_session");
        assertTrue(GameFixture.open(game, "sphybrid:///reauthorize#url=x"));
        // Exactly one new session, not merely more than before.
        settleUntil(() -> count("POST /_oauth_session") == sessions + 1 && gameShown());
    }

    /** The game view as setViewVisibility leaves it: its header is shown with it. */
    private boolean gameShown() {
        // isShown is true only if the view and all its ancestors are visible and attached, so a
        // hidden game view also hides this header button.
        return game.findViewById(R.id.wq_game_home_button).isShown();
    }

    private int count(String request) {
        // Prefix match on the server's recorded requests, e.g. "GET /_logout" matches that request
        // whatever follows it.
        return (int) server.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    @Test
    public void logoutEndsThePlatformSessionAndAsksForLoginAgain() {
        assertTrue(GameFixture.open(game, "webqroom:///logout"));
        // After logout, the login or remember-me page is shown again.
        assertNotNull(Screen.waitForWebView("/_(lg|sdk_remember_me)\\?", 15000));
        assertEquals(1, count("GET /_logout"));
        assertFalse(gameShown());
    }

    @Test
    public void sleipnirPlaysTheGameServersSwfOverThePageThenGoesToTheNextPage() {
        int tops = count("GET /_ffjm_top");
        // swf and next are URL-encoded paths on the game server: /swf/opening.swf and /_ffjm_top.
        assertTrue(GameFixture.open(game, "ffjm:///sleipnir#swf=%2Fswf%2Fopening.swf&next=%2F_ffjm_top"));
        // The player view belongs to the game config's SWF player; the cast expects the game
        // config to be an Ffjm.
        PlayerView flash = ((Ffjm) game.getGameConfig()).getSwfPlayer().getFlashView();
        settleUntil(flash::isPlaying);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // Attached as well as visible, so the player is really in the window over the page.
        assertTrue(flash.isAttachedToWindow());
        assertEquals(View.GONE, game.findViewById(R.id.ffjm_loading).getVisibility());
        // the movie plays frame by frame and stops at its last; the player hides and the next page loads
        settleUntil(() -> !flash.isPlaying() && count("GET /_ffjm_top") > tops);
        // More than one frame drawn shows that the movie played through rather than being drawn
        // once.
        assertTrue(DisplaySurface.frames(flash) > 1);
        assertEquals(View.GONE, flash.getVisibility());
        // Fetched exactly once, however many frames are drawn.
        assertEquals(1, count("GET /swf/opening.swf"));
    }
}
