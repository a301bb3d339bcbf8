/*
 * Checks two push paths under Robolectric. In the first, a login callback whose feedback asks for
 * a token update makes the SDK send remotenotification.updateToken carrying the GCM registration
 * id. In the second, a C2DM RECEIVE broadcast handled by C2DMBaseReceiver posts a status-bar
 * notification whose tap intent carries the message and the extras. The first test runs against a
 * StandInPlatform and an RpcRecorder, which points the platform API at its own local server. The
 * second needs only ActivityStorage and the application context.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;
import com.ralnevan.android.social.StandInPlatform;

import jp.obdelor.webqroom.GameFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: GCM registration up to the token upload, and a message shown in the status bar. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void registrationReachesTheTokenUpload() throws Exception {
        // Both are created before the try so that the finally can stop their local servers even
        // when an assertion fails.
        StandInPlatform platform = new StandInPlatform();
        RpcRecorder rpc = new RpcRecorder();
        try {
            // Initialisation registered with GCM (its answer reaches the app's C2DM receiver); the platform
            // asks for the push token at login.
            String credentials = "{\"credentials\":{\"oauth_token\":\"t\",\"oauth_token_secret\":\"s\"}}";
            // The callback fragment carries the OAuth credentials and a feedback list of type
            // remote_notification_token_update, each Uri-encoded so its JSON survives inside the
            // URL.
            RalnevanSdk.getInstance().handleLoginCallback("ngcore:///session_callback#logged_in=1&credentialsInfo="
                    + Uri.encode(credentials) + "&feedbacks=" + Uri.encode("[{\"type\":\"remote_notification_token_update\"}]"));
            Application app = RuntimeEnvironment.getApplication();
            // Blocks until the first updateToken call is recorded, then reads the token object
            // from that call's params.
            JSONObject token = rpc.await("remotenotification.updateToken", 1).getJSONObject("token");
            assertEquals(GCMRegistrar.getRegistrationId(app), token.getString("value"));
            // The receiver must have stored the same id, so the uploaded token and the stored one
            // agree.
            assertEquals(GCMRegistrar.getRegistrationId(app), C2DMBaseReceiver.getStoredRegistrationId());
        } finally {
            rpc.stop();
            platform.stop();
        }
    }

    @Test
    public void aMessageWhileNoActivityRunsIsShownInTheStatusBar() {
        // Sets up ActivityStorage without starting any activity, which is the case this test
        // covers.
        ActivityStorage.create();
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Your stamina is full").putExtra("collapseKey", "stamina")
                .putExtra("extras", "{\"event\":\"stamina\"}");
        // Registering the receiver at runtime for the RECEIVE action lets sendBroadcast reach it
        // without a manifest entry.
        context.registerReceiver(new C2DMBaseReceiver(), new IntentFilter(push.getAction()));
        context.sendBroadcast(push);

        // the notification is built off the main thread, where its icon may be downloaded
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag "stamina", the collapseKey, and id 1. Polling
        // through GameFixture.waitFor allows for the build running off the main thread.
        GameFixture.waitFor(() -> shadowOf(manager).getNotification("stamina", 1) != null);
        Notification notification = shadowOf(manager).getNotification("stamina", 1);
        assertNotNull(notification);
        assertEquals("Your stamina is full", notification.tickerText);
        // getSavedIntent returns the Intent wrapped in the PendingIntent, so the tap hands the
        // message and the raw extras JSON back to the app.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Your stamina is full", tap.getStringExtra("message"));
        assertEquals("{\"event\":\"stamina\"}", tap.getStringExtra("extras"));
    }
}
