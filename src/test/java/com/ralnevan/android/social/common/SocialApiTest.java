/*
 * Every test gets a fresh StandInPlatform in setUp, so each one runs with the SDK initialised
 * against a newly started server and a newly created signed-in user, and tearDown stops that
 * server again. Each job's callback interface is turned into a proxy by a Reply, which records
 * only the first call. Reply.await then polls until the network thread has answered and the main
 * looper has delivered the callback, checks the method name and returns the first argument for the
 * test to cast. Some tests chain jobs, so that one job's result is what the next job reads.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.StandInPlatform;
import com.ralnevan.android.social.StandInPlatform.Reply;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.jp.Textdata;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The social JSON-RPC jobs, each through its public class, against the stand-in platform. */
@RunWith(RobolectricTestRunner.class)
public class SocialApiTest {
    /**
     * Replaced before every test, so no user, token or server state carries from one test to the
     * next.
     */
    private StandInPlatform platform;

    @Before
    public void setUp() throws Exception {
        // The constructor writes the debug config, initialises the SDK, creates the user and
        // installs its id and token in UserManager. Every job below depends on that, so the
        // platform must exist before any job is called.
        platform = new StandInPlatform();
    }

    @After
    public void tearDown() {
        // Stops this test's server so it does not outlive the test.
        platform.stop();
    }

    @Test
    public void peopleGivesTheCurrentUserAndFriends() throws Exception {
        Reply me = new Reply();
        // await hands back the callback's first argument, here the User, so its id can be compared
        // with the user the platform created.
        People.getCurrentUser(new User.Field[] {User.Field.NICKNAME}, me.as(People.OnGetUserComplete.class));
        assertEquals(platform.user.id, ((User) me.await("onSuccess")).getId());

        Reply friends = new Reply();
        // Only the first entry's nickname is checked, so the assertion depends on the order in
        // which the server lists friends.
        People.getFriendsWithGame(platform.user.id, null, new PagingOption(), friends.as(People.OnGetUsersComplete.class));
        assertEquals("ともだち", ((List<User>) friends.await("onSuccess")).get(0).getNickname());
    }

    @Test
    public void peopleRejectsAnInvalidIdOnceAndSendsNothing() throws Exception {
        // A plain list behind a synchronized wrapper, because the callback may run on a thread
        // other than the test's. A Reply is not used here because it records only the first call,
        // and this test must prove that no second call follows the error.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        People.getUsers(new ArrayList<String>(Arrays.asList("abc")), null, new People.OnGetUsersComplete() {
            public void onSuccess(ArrayList<User> users, com.ralnevan.android.social.PagingResult paging) {
                calls.add("success");
            }

            public void onError(com.ralnevan.android.Error error) {
                calls.add("error");
            }
        });
        // With nothing to poll for, a fixed wait gives any late second callback time to arrive
        // before the main looper is drained. The list must then hold exactly one "error" and no
        // "success".
        Thread.sleep(300);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("error"), calls);
    }

    @Test
    public void authorizeTokenGivesTheVerifier() throws Exception {
        String token;
        // The request token is read straight from the server's authorize endpoint over HTTP,
        // outside the SDK, and taken from the "oauth_token" field of the JSON body.
        try (InputStream in = new URL(platform.server.getBaseUrl() + "/_oauth_authorize").openStream()) {
            token = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("oauth_token");
        }
        Reply verifier = new Reply();
        Auth.authorizeToken(token, verifier.as(Auth.OnAuthorizeTokenComplete.class));
        // Only a non-empty verifier is required; its value is not checked.
        assertFalse(((String) verifier.await("onSuccess")).isEmpty());
    }

    @Test
    public void pushSettingsAndSend() throws Exception {
        Reply set = new Reply();
        // The set must finish before the get starts, because the get reads the flag the set
        // stored; the boxed Boolean is compared with false.
        RemoteNotification.setRemoteNotificationsEnabled(false, set.as(RemoteNotification.OnSetRemoteNotificationsEnabledComplete.class));
        set.await("onSuccess");
        Reply get = new Reply();
        RemoteNotification.getRemoteNotificationsEnabled(get.as(RemoteNotification.OnGetRemoteNotificationsEnabledComplete.class));
        assertEquals(false, get.await("onSuccess"));

        Reply sent = new Reply();
        RemoteNotification.send("10000", new RemoteNotificationPayload("hello"), sent.as(RemoteNotification.OnSendComplete.class));
        // The response carries the payload back, so the message sent ("hello") is what is read
        // out.
        assertEquals("hello", ((RemoteNotificationResponse) sent.await("onSuccess")).getPayload().getMessage());
    }

    @Test
    public void leaderboardScoresAreUpdatedAndRanked() throws Exception {
        Reply update = new Reply();
        Leaderboard.updateCurrentUserScore("1", 1500, update.as(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
        // Scoring 1500 puts the user at rank 1.
        assertEquals(1, ((LeaderboardTopScore) update.await("onSuccess")).getRank());

        Reply top = new Reply();
        Leaderboard.getTopScoresList("1", null, new PagingOption(), top.as(Leaderboard.OnGetTopScoresListComplete.class));
        List<LeaderboardTopScore> scores = (List<LeaderboardTopScore>) top.await("onSuccess");
        // Two entries are expected, with the second worth 1200. So 1500 sorts first, above a score
        // of 1200 that the server already holds.
        assertEquals(2, scores.size());
        // A delta of 0 demands exactly 1200.0.
        assertEquals(1200.0, scores.get(1).getValue(), 0);
    }

    @Test
    public void profanityBlacklistAppdataAndTextdata() throws Exception {
        Reply profane = new Reply();
        Profanity.checkProfanity("you badword", profane.as(Profanity.OnCheckProfanityComplete.class));
        // The server's answer for this text is false.
        assertEquals(false, profane.await("onSuccess"));

        Reply blacklist = new Reply();
        Blacklist.checkBlacklist("@me", "9999", null, blacklist.as(Blacklist.OnCheckBlacklistComplete.class));
        // Only the length of the returned list, one entry, is checked.
        assertEquals(1, ((List<?>) blacklist.await("onSuccess")).size());

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("stage", "3");
        Reply update = new Reply();
        // Values are strings, so the read below must return "3", not a number.
        Appdata.updateEntries(values, update.as(Appdata.OnUpdateEntriesComplete.class));
        update.await("onSuccess");
        Reply entries = new Reply();
        // The update must complete first; otherwise the read could miss the "stage" key.
        Appdata.getEntries(new ArrayList<String>(Arrays.asList("stage")), entries.as(Appdata.OnGetEntriesComplete.class));
        assertEquals("3", ((HashMap<?, ?>) entries.await("onSuccess")).get("stage"));

        Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
        entry.setData("hello board");
        Reply created = new Reply();
        Textdata.createEntry("board", entry, created.as(Textdata.OnCreateEntryComplete.class));
        // The id the server assigned on create is the only handle used to read the entry back.
        String id = ((Textdata.TextdataEntry) created.await("onSuccess")).getEntryId();
        Reply read = new Reply();
        Textdata.getEntries("board", new ArrayList<String>(Arrays.asList(id)), read.as(Textdata.OnGetEntriesComplete.class));
        assertTrue(((List<Textdata.TextdataEntry>) read.await("onSuccess")).get(0).getData().equals("hello board"));
    }
}
