/*
 * Each test starts a GameFixture and then a V1WebqroomActivity through GameFixture.startGame.
 * Commands are sent as URLs with GameFixture.open, which passes them to the game view's web client
 * and returns whether the client consumed them (true) or left them to the web view (false). The
 * server is scripted with answer, which sets a canned body for a path. The test then reads back
 * what the shell sent with request, which returns the recorded request text starting with a given
 * prefix. Effects that leave no public trace are read through the field helper, which reads
 * private fields of BgmPlayer, SoundEffectManager and their inner objects.
 */
package jp.obdelor.webqroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.obdelor.webqroom.v1.V1WebqroomActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import standin.BrowserEngine;
import standin.DisplaySurface;

/** Bridge commands of the three schemes, each reached by its URL through the game view's web client. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WebqroomApplication.class)
public class BridgeCommandsTest {
    private GameFixture server;
    private V1WebqroomActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new GameFixture();
        // The fixture must exist before the game starts, since the game loads from its server.
        activity = GameFixture.startGame();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Visibility is set on the container that holds the enter button, not on the button, so its
     * parent is what the tests check.
     */
    private View footer() {
        return (View) activity.findViewById(R.id.wq_game_footer_enter_button).getParent();
    }

    @Test
    public void footerFollowsEachPageRequest() {
        String page = server.base() + "/_ffjm_top";
        // Each page load hides the footer until the page sends its ready event.
        GameFixture.loadPage(activity, page);
        assertEquals(View.GONE, footer().getVisibility());
        assertTrue(GameFixture.open(activity, "webqroom:///dispatchSPHybridReadyDoneEvent"));
        assertEquals(View.VISIBLE, footer().getVisibility());

        GameFixture.loadPage(activity, page);
        // A disable sent before the ready event keeps the footer hidden through that event, and a
        // later enable shows it. Before the second load the footer was already visible, so the
        // state is reset by each page load and not carried over.
        assertTrue(GameFixture.open(activity, "ffjm:///disable_game_footer"));
        GameFixture.open(activity, "webqroom:///dispatchSPHybridReadyDoneEvent");
        assertEquals(View.GONE, footer().getVisibility());
        assertTrue(GameFixture.open(activity, "ffjm:///enable_game_footer"));
        assertEquals(View.VISIBLE, footer().getVisibility());
    }

    @Test
    public void aBlankPageAndTheDeveloperPageWithoutQueryAreLoadedInTheGameView() {
        GameFixture.loadPage(activity, "about:blank");
        // False means both URLs load in the game view, and are neither opened elsewhere nor
        // swallowed.
        assertFalse(GameFixture.open(activity, server.base() + "/_pf_developer"));
    }

    @Test
    public void purchaseErrorsOfTheGameServerReachUserAndPage() {
        // The error code in this answer is one that the test expects to lead to the dialog named
        // retry.
        server.answer("/_purchase_item", "{\"success\":false,\"errorCode\":120}");
        assertTrue(GameFixture.open(activity, "sphybrid:///purchase_item#item_id=7&qty=1&cbid=0"));
        String retry = activity.getString(ResourceIds.StringIds.Dialogs_12);
        // The purchase goes out asynchronously, so the test polls until the latest dialog shows
        // that message.
        GameFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && retry.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The recorded request holds the query string and the headers, so both the item id and the
        // cookie can be found in it.
        String request = server.request("GET /_purchase_item?");
        assertTrue(request, request.contains("item_id=7"));
        // the shell's cookies go with the game's own requests
        assertTrue(request, request.contains("WEBQROOM_APP_ID=11000023"));

        // With an error message in the answer, the page is called back with
        // dispatchCompleteEvent(cbid, errorCode, message), here (1,9,'sold out'). The same message
        // is shown in the dialog.
        server.answer("/_purchase_item", "{\"success\":false,\"errorCode\":9,\"errorMessage\":\"sold out\"}");
        GameFixture.open(activity, "sphybrid:///purchase_item#item_id=7&qty=1&cbid=1");
        GameFixture.waitFor(() -> String.valueOf(GameFixture.lastLoadedUrl(activity)).contains("dispatchCompleteEvent(1,9,'sold out')"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("sold out", String.valueOf(shadowOf(shown).getMessage()));
    }

    @Test
    public void reauthorizeLogsInOnTheGameServerWithTheGameCookies() {
        // The token answer is scripted first, and the test waits until the server has recorded the
        // authorize request.
        server.answer("/_oauth_authorize", "{\"oauth_token\":\"token-1\"}");
        assertTrue(GameFixture.open(activity, "sphybrid:///reauthorize#url=x"));
        GameFixture.waitFor(() -> server.request("GET /_oauth_authorize") != null);
        String cookies = server.request("GET /_oauth_authorize");
        // The request carries the SP cookie set to the fixture's development user, plus the app id
        // cookie.
        assertTrue(cookies, cookies.contains("SP=" + GameFixture.DEV_USER));
        assertTrue(cookies, cookies.contains("WEBQROOM_APP_ID=11000023"));
    }

    @Test
    public void tweetSharesTheTextAndTheAlertAnswerOnlyOnce() {
        // With text only, an ACTION_SEND intent carrying the text starts at once.
        assertTrue(GameFixture.open(activity, "webqroom:///tweet#text=hello"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));

        WebView webView = activity.getGameView().getWebView();
        // With an image name, the shell first runs JavaScript that looks up the element with that
        // id, and waits for the page's answer.
        GameFixture.open(activity, "webqroom:///tweet#text=hi&image=picture");
        assertTrue(GameFixture.lastLoadedUrl(activity).contains("getElementById('picture')"));
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The first alert after the request is taken as the answer and consumed (true). Since it
        // is not an image, the share goes out with the text alone.
        assertTrue(chrome.onJsAlert(webView, "", "no image", new JsResult(r -> { })));
        assertEquals("hi", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // A second alert is not consumed (false) and starts nothing, so only one answer is taken
        // per request.
        assertFalse(chrome.onJsAlert(webView, "", "a page alert", new JsResult(r -> { })));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tweetSharesTheTextWithTheImageThePageAnswers() throws Exception {
        // Base64 image bytes that the page hands back as a data URL.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
        assertTrue(GameFixture.open(activity, "webqroom:///tweet#text=hi&image=shot"));
        WebView webView = activity.getGameView().getWebView();
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "",
                "data:image/png;base64," + png, new JsResult(r -> { }));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("hi", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // the file stays the game's own: the app shared with gets the image through the game's provider
        assertEquals("content", image.getScheme());
        // The bytes read through the resolver must equal the decoded data URL, byte for byte.
        assertArrayEquals(Base64.getDecoder().decode(png), activity.getContentResolver().openInputStream(image).readAllBytes());
    }

    @Test
    public void testCrashReportCommandThrowsOnPurpose() {
        // what window.webqroom.testCrashReport() sends
        RuntimeException crash = assertThrows(RuntimeException.class,
                () -> GameFixture.open(activity, "webqroom:///test_crash_report"));
        assertEquals("Crash!!!", crash.getMessage());
    }

    @Test
    public void bgmLoopsByDefault() throws Exception {
        // Gives every media source a duration of 1000 ms and no preparation delay, so the player
        // can prepare and start in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // what window.webqroom.bgm.play('s02') sends
        assertTrue(GameFixture.open(activity, "webqroom:///bgm#type=play&name=s02&volume=1.0&loop=1.0"));
        // BgmPlayer keeps the playing track in a private "current" field; its "player" field holds
        // the MediaPlayer.
        Object track = field(BgmPlayer.getInstance(), "current");
        assertNotNull(track);
        // The URL's loop=1.0 leads to a looping player.
        assertTrue(((android.media.MediaPlayer) field(track, "player")).isLooping());
        GameFixture.open(activity, "webqroom:///bgm#type=stop");
        // Stop clears the current track.
        assertNull(field(BgmPlayer.getInstance(), "current"));
    }

    /**
     * getDeclaredField searches only the owner's own class, so a field declared in a superclass is
     * not found. setAccessible lets private fields be read.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void soundEffectIsLoadedAndPlayedAtTheGivenVolume() throws Exception {
        // what window.webqroom.sound.load('s02') and .play('s02', 0.5) send
        assertTrue(GameFixture.open(activity, "webqroom:///sound#type=load&name=s02"));
        // SoundEffectManager keys its loaded sounds by name, and each entry holds its own
        // SoundPool.
        Object entry = ((java.util.Map<?, ?>) field(SoundEffectManager.getInstance(), "sounds")).get("s02");
        ShadowSoundPool pool = shadowOf((android.media.SoundPool) field(entry, "pool"));
        // Loading alone must not play the sound.
        assertFalse(pool.wasResourcePlayed(jp.obdelor.a11000023.lite.R.raw.s02));
        GameFixture.open(activity, "webqroom:///sound#type=play&name=s02&volume=0.5");
        // The volume from the URL, 0.5, reaches the pool as the left channel volume, with no
        // tolerance.
        assertEquals(0.5f, pool.getResourcePlaybacks(jp.obdelor.a11000023.lite.R.raw.s02).get(0).leftVolume, 0f);
    }

    @Test
    public void soundPackageIsDownloadedForTheSoundPlayersAndDeleted() throws Exception {
        // A zip holding a single 3-byte entry under the bgm/ folder.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("bgm/theme.ogg"));
            out.write(new byte[] {1, 2, 3});
        }
        server.answer("/_sound_package", zip.toByteArray());
        SoundFileProvider provider = (SoundFileProvider) field(BgmPlayer.getInstance(), "soundProvider");
        // Before the download, the provider has no such file.
        assertNull(provider.getSoundFile("theme.ogg", SoundFileProvider.SoundType.BGM));

        assertTrue(GameFixture.open(activity, "ffjm:///sound_package#type=download"));
        // The download runs asynchronously, so the test polls until the file appears.
        GameFixture.waitFor(() -> provider.getSoundFile("theme.ogg", SoundFileProvider.SoundType.BGM) != null);
        File file = provider.getSoundFile("theme.ogg", SoundFileProvider.SoundType.BGM);
        // The entry's 3 bytes are unpacked as a BGM file, and the same name is not found as a
        // sound effect.
        assertEquals(3, file.length());
        assertNull(provider.getSoundFile("theme.ogg", SoundFileProvider.SoundType.SE));

        GameFixture.open(activity, "ffjm:///sound_package#type=delete");
        // The delete command removes the unpacked file from disk.
        assertFalse(file.exists());
    }

    @Test
    @Config(shadows = {BrowserEngine.class, DisplaySurface.class, DisplaySurface.Video.class})
    public void openingMovieCoversTheGameUntilItEndsOrIsSkipped() {
        // The ready event makes the footer visible before the movie starts.
        GameFixture.loadPage(activity, server.base() + "/_ffjm_top");
        GameFixture.open(activity, "webqroom:///dispatchSPHybridReadyDoneEvent");
        assertTrue(GameFixture.open(activity, "ffjm:///play_movie#name=opening"));
        VideoView video = activity.findViewById(jp.obdelor.a11000023.lite.R.id.videoView);
        // The video URI ends with "/" followed by the raw resource id of movie_opening.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + jp.obdelor.a11000023.lite.R.raw.movie_opening));
        assertTrue(video.isPlaying());
        View overlay = (View) video.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // While the movie plays, the footer is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, footer().getVisibility());
        // Completion is simulated by calling the listener directly, with no player passed.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, footer().getVisibility());

        assertTrue(GameFixture.open(activity, "ffjm:///play_movie#name=opening"));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Skipping stops the video and restores the overlay and footer just as completion does.
        activity.findViewById(jp.obdelor.a11000023.lite.R.id.videoSkipButton).performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, footer().getVisibility());
    }

    @Test
    public void unknownPathsOfABridgeSchemeAreSwallowedAndOtherSitesOpenInTheBrowser() {
        // An unknown command of a bridge scheme is consumed and starts nothing.
        assertTrue(GameFixture.open(activity, "sphybrid:///no_such_command"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The game server's top page stays in the game view, but its FAQ page and any other host
        // are opened with ACTION_VIEW.
        assertFalse(GameFixture.open(activity, server.base() + "/_ffjm_top"));
        assertTrue(GameFixture.open(activity, server.base() + "/_cs_faq_top"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(GameFixture.open(activity, "http://elsewhere.invalid/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
