/*
 * Drives the ad classes against a StandInPlatform that is created fresh for each test and stopped
 * afterwards. Callbacks from the offerwall, the event reporter and the popup are captured through
 * Reply proxies. Each Reply.await blocks until the named listener method is called and returns the
 * value passed to it. The popup's web view runs under the BrowserEngine shadow so that its page
 * can load and be clicked. The offerwall's dashboard link is instead handed straight to its
 * WebViewClient by command.
 */
package com.ralnevan.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.social.StandInPlatform;
import com.ralnevan.android.social.StandInPlatform.Reply;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.BrowserEngine;

/** The ad count and custom event RPCs, a popup loaded from the stand-in's ad page, and the offerwall's dashboard command through its AdWebController. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * Replaced before every test by setUp, and its server is stopped in tearDown so that no test
     * sees another's state.
     */
    private StandInPlatform platform;

    @Before
    public void setUp() throws Exception {
        platform = new StandInPlatform();
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    /** The ad page sends a command to the surface's web view client. */
    private static void command(WebView view, String url) {
        // The shadow exposes the client the ad surface installed, so a URL can be handed to it as
        // though the page had navigated there.
        WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
        client.shouldOverrideUrlLoading(view, url);
        // Runs whatever the command posted to the main looper, so results are in place before the
        // test checks them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void adCountAndCustomEvent() throws Exception {
        Reply count = new Reply();
        new RalnevanAdOfferwall(platform.activity).getNumberOfAds(count.as(RalnevanAdOfferwall.OnGetNumberOfAdsComplete.class));
        // 3 is the number of ads the StandInPlatform serves for this offerwall.
        assertEquals(3, count.await("onSuccess"));

        Reply sent = new Reply();
        RalnevanAdEventReporter.sendCustomEvent("level_up", sent.as(RalnevanAdEventReporter.OnSendCustomEventComplete.class));
        sent.await("onSuccess");
    }

    @Test
    @Config(shadows = BrowserEngine.class)
    public void popupLoadsItsFrameIsReadyOnFillAndLeavesTheAppForItsLink() throws Exception {
        RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(platform.activity, RalnevanAd.FrameId.FRAME_1);
        Reply received = new Reply();
        popup.setAdListener(received.as(RalnevanAdListener.class));
        // loadAd starts loading the frame's page; the listener was set just before so that the
        // onReceiveAd call is caught.
        popup.loadAd();
        // onReceiveAd hands back the popup itself, and only after that is isReady expected to
        // hold.
        assertEquals(popup, received.await("onReceiveAd"));
        assertTrue(popup.isReady());
        // frame_id=1 in the loaded URL comes from FrameId.FRAME_1.
        assertTrue(popup.webView.getUrl().endsWith("/_xpromo_show_popup?frame_id=1"));

        Reply left = new Reply();
        popup.setAdListener(left.as(RalnevanAdListener.class));
        // The popup now has a second Reply as its listener. Clicking the link with this text must
        // make the popup report onLeaveApplication to it.
        BrowserEngine.press(popup.webView, "おすすめゲーム 1");
        assertEquals(popup, left.await("onLeaveApplication"));
    }

    @Test
    public void offerwallDashboardLinkReportsItsDismissal() throws Exception {
        RalnevanAdOfferwall offerwall = new RalnevanAdOfferwall(platform.activity);
        Reply listener = new Reply();
        offerwall.setAdListener(listener.as(RalnevanAdListener.class));
        // The dashboard URL is percent-encoded into the url= fragment of the ngcore command, so
        // its own slashes and query survive as one value.
        command(offerwall.webView, "ngcore:///open_dashboard#url=" + Uri.encode(platform.server.getBaseUrl() + "/_dashboard"));
        Intent started = Shadows.shadowOf(platform.activity).getNextStartedActivity();
        assertEquals(RalnevanDashboardActivity.class.getName(), started.getComponent().getClassName());

        // The dashboard's .Result broadcast carries the same response_id as the intent that
        // started it, which ties the result to this offerwall and lets it report onDismissScreen.
        LocalBroadcastManager.getInstance(platform.activity.getApplicationContext()).sendBroadcast(
                new Intent(RalnevanDashboardActivity.class.getCanonicalName() + ".Result")
                        .putExtra("response_id", started.getStringExtra("response_id")));
        assertEquals(offerwall, listener.await("onDismissScreen"));
    }
}
