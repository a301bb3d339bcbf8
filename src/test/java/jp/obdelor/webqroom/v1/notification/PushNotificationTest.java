/*
 * Sends push intents straight to V1WebqroomC2DMBaseReceiver while a game screen is paused, and
 * checks the notifications it posts through Robolectric's NotificationManager shadow. Each
 * notification is looked up with its collapse key as the tag and id 0. Its content intent is
 * unpacked with NotificationPayload to check the target activity, the action and the message. A
 * second push with another key checks that both notifications keep their own payload.
 */
package jp.obdelor.webqroom.v1.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;

import jp.obdelor.webqroom.NotificationConstants;
import jp.obdelor.webqroom.WebqroomApplication;
import jp.obdelor.webqroom.notification.NotificationPayload;
import jp.obdelor.webqroom.notification.PushMessage;
import jp.obdelor.webqroom.v1.V1WebqroomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = WebqroomApplication.class)
public class PushNotificationTest {

    @Test
    public void aPushWhileInBackgroundIsNotifiedAndItsTapOpensTheGameWithThePayload() {
        // The game went to the background (earlier tests in this sandbox may leave a game screen resumed).
        Robolectric.buildActivity(V1WebqroomActivity.class).setup().pause();
        Context context = RuntimeEnvironment.getApplication();
        // The GCM receive action, carrying the extras the receiver reads: the message text, the
        // collapse key and a JSON string of further flags.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "Your stamina is full");
        push.putExtra("collapseKey", "stamina");
        push.putExtra("extras", "{\"vibrate\":\"true\"}");
        // Called directly rather than broadcast, so the notification is posted before the next
        // line runs.
        new V1WebqroomC2DMBaseReceiver().onReceive(context, push);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        // The collapse key is the tag and the id is 0.
        Notification notification = shadowOf(manager).getNotification("stamina", 0);
        assertNotNull(notification);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(V1WebqroomActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(NotificationConstants.TAP_ON_NOTIFICATION_ACTION, tap.getAction());
        PushMessage message = NotificationPayload.extractFrom(tap);
        assertEquals("Your stamina is full", message.getTitle());
        // The only true in the push is the vibrate entry of its extras JSON, and it comes back as
        // the sound flag.
        assertEquals("true", message.getSoundFlag());

        // a second push, a second later: each shown notification opens the game with its own message
        SystemClock.sleep(1000);
        // The same Intent is reused, so extras stays as before and only the message and the key
        // change.
        push.putExtra("message", "A gift arrived");
        push.putExtra("collapseKey", "gift");
        new V1WebqroomC2DMBaseReceiver().onReceive(context, push);
        Notification gift = shadowOf(manager).getNotification("gift", 0);
        assertEquals("A gift arrived", NotificationPayload.extractFrom(shadowOf(gift.contentIntent).getSavedIntent()).getTitle());
        // The first notification's intent still carries its own title, so the second push did not
        // overwrite it.
        assertEquals("Your stamina is full", NotificationPayload.extractFrom(shadowOf(notification.contentIntent).getSavedIntent()).getTitle());
    }
}
