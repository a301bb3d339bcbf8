/*
 * Routes incoming push messages to the user and handles taps on the notifications it posts.
 * onReceive parses the intent through the SdkFactory notification service. It then shows a
 * centered toast if BaseGameActivity reports a resumed activity, or posts a system notification
 * otherwise. That notification's tap intent carries TAP_ON_NOTIFICATION_ACTION, the target
 * activity and the message serialized by NotificationPayload; onTap reads the message back before
 * calling onTapNotification. onTapNotification, decorateNotification and getTargetComponent are
 * hooks that subclasses can override.
 */
package jp.obdelor.webqroom.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import jp.obdelor.webqroom.AppUtils;
import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.NotificationConstants;
import jp.obdelor.webqroom.sdk.SdkFactory;

public class NotificationHandler {
  private static String TAG = NotificationHandler.class.getSimpleName();

  public void onReceive(final Context context, final Intent intent) {
    final PushMessage msg = SdkFactory.getNotificationService().parseFromIntent(intent);
    if (msg == null) {
      // Nothing to handle.
    } else if (BaseGameActivity.isActivityResumed()) {
      handleWhenActive(context, intent, msg);
    } else {
      handleWhenInactive(context, intent, msg);
    }
  }

  public void handleWhenActive(final Context context, final Intent intent, final PushMessage msg) {
    showToast(context, msg);
  }

  public void handleWhenInactive(final Context context, final Intent intent, final PushMessage msg) {
    // Looks up a drawable named icon in the app's own package at run time; getIdentifier returns 0
    // when no such resource exists.
    final int iconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
    showNotification(context, intent, msg, iconId);
  }

  public void onTap(final Context context, final Intent intent) {
    final PushMessage msg = NotificationPayload.extractFrom(intent);
    if (msg != null && NotificationConstants.TAP_ON_NOTIFICATION_ACTION.equals(intent.getAction())) {
      // Taps that start a new task are not handled here.
      if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
        onTapNotification(context, msg);
      }
    }
  }

  /**
   * Empty by default; onTap calls it only after the payload, action and task-flag checks all pass.
   */
  public void onTapNotification(final Context context, final PushMessage msg) {
  }

  /////////////////////////////////////////////////////////////////////////////

  protected void showToast(final Context context, final PushMessage msg) {
    final Toast toast = Toast.makeText(context, msg.getTitle(), Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  protected void showNotification(final Context context, final Intent intent, final PushMessage msg,
      final int iconId) {
    final String title = msg.getTitle();
    final long when = System.currentTimeMillis();
    final String applicationName = AppUtils.getAppName(context);
    final String messageText = msg.getTitle();
    final Intent tapIntent = new Intent(NotificationConstants.TAP_ON_NOTIFICATION_ACTION);
    final ComponentName component = getTargetComponent(context);
    final PendingIntent contentIntent;

    // With no target activity the method returns early and posts nothing.
    if (component == null) {
      return;
    }
    tapIntent.setComponent(component);
    NotificationPayload.attachTo(tapIntent, msg);
    tapIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    // The post time truncated to int is the request code, so notifications posted in different
    // milliseconds get separate PendingIntents. Under FLAG_UPDATE_CURRENT, a matching intent with
    // the same code would have its extras overwritten by the newer payload.
    contentIntent = PendingIntent.getActivity(context, (int) when, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    Notification notification = new Notification(iconId, title, when);
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    // Boolean.valueOf is true only for the text true in any letter case: "TRUE" adds vibration,
    // while "1" or null does not.
    if (Boolean.valueOf(msg.getSoundFlag())) {
      notification.defaults |= Notification.DEFAULT_VIBRATE;
    }

    notification.setLatestEventInfo(context, applicationName, messageText, contentIntent);
    notification = decorateNotification(notification, msg);
    final NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The tag is the message id and the id is 0, so a later message with the same id replaces its
    // earlier notification instead of adding one.
    notificationManager.notify(msg.getId(), 0, notification);
  }

  protected Notification decorateNotification(final Notification notification, final PushMessage msg) {
    return notification;
  }

  protected ComponentName getTargetComponent(final Context context) {
    return AppUtils.getMainActivity(context);
  }
}
