package jp.obdelor.webqroom.notification;

import android.content.Intent;
import android.os.Bundle;

import jp.obdelor.webqroom.sdk.SdkFactory;

import org.json.JSONException;
import org.json.JSONObject;

// Stores a PushMessage as a JSON string in an Intent extra and reads it back.
public class NotificationPayload {
  private static final String TAG = NotificationPayload.class.getSimpleName();
  protected static final String EXTRA_KEY = NotificationPayload.class.getPackage().getName() + ".remoteNotificationPayload";

  private NotificationPayload() {
  }

  public static void attachTo(final Intent intent, final PushMessage payload) {
    try {
      intent.putExtra(EXTRA_KEY, payload.toJson().toString());
    } catch (JSONException e) {
      // The payload is not attached if it can't be serialized.
    }
  }

  public static PushMessage extractFrom(final Intent intent) {
    PushMessage msg = null;
    final Bundle bundle = intent.getExtras();
    if (bundle != null) {
      String json = bundle.getString(EXTRA_KEY);
      if (json != null) {
        try {
          msg = SdkFactory.getNotificationService().parseFromJson(new JSONObject(json));
        } catch (JSONException e) {
          // An unparsable payload yields null.
        }
      }
    }
    return msg;
  }

  public static boolean hasPayload(final Intent intent) {
    boolean hasPayload = false;
    final Bundle bundle = intent.getExtras();
    if (bundle != null && bundle.getString(EXTRA_KEY) != null) {
      hasPayload = true;
    }
    return hasPayload;
  }
}
