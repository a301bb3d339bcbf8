/*
 * Declares the notification service that SdkFactory hands out, which turns a received Intent or a
 * JSON object into a PushMessage and reports results through two callback types.
 * NotificationHandler calls parseFromIntent on receipt, and NotificationPayload calls
 * parseFromJson to rebuild a message stored in a tap intent. ResultListener also receives a flag
 * saying whether a view should be shown.
 */
package jp.obdelor.webqroom.notification;

import android.content.Intent;

import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.Outcome;

import org.json.JSONObject;

public interface PayloadParser {
  //------------------------------------------------------------
  // Classes to be used as callback
  //------------------------------------------------------------
  public static interface ResultListener {
    void onResult(Outcome outcome, SdkError sdkError, boolean needsToShowView);
  }

  //------------------------------------------------------------
  // Callbacks
  //------------------------------------------------------------
  public static interface CompletionListener {
    void onComplete(Outcome outcome, SdkError sdkError);
  }

  //------------------------------------------------------------
  // PayloadParser methods
  //------------------------------------------------------------
  public void registerListener(ResultListener listener);

  public void confirm(boolean token, CompletionListener listener);

  public PushMessage parseFromIntent(Intent intent);

  public PushMessage parseFromJson(JSONObject json);
}
