/*
 * Bridges the framework's push-notification parser contract onto the com.ralnevan SDK. JSON
 * payloads and received Intents become PushMessage objects backed by a RemoteNotificationPayload,
 * with Intent parsing delegated to NotificationIntentParser. The two asynchronous methods read or
 * set whether remote notifications are enabled and pass the SDK's answer to the caller's listener,
 * converting SDK errors through ModelConverter.toError. The class keeps no state of its own.
 */
package jp.obdelor.webqroom.v1.notification;

import android.content.Intent;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;

import jp.obdelor.webqroom.notification.PayloadParser;
import jp.obdelor.webqroom.notification.PushMessage;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.v1.sdk.ModelConverter;

import org.json.JSONObject;

/**
 * Push通知メッセージ受信ハンドラ(MBGA).
 *
 */
public class NotificationAdapter implements PayloadParser {
	
	/*
	 * @see jp.obdelor.webqroom.notification.PayloadParser#parseFromJson(org.json.JSONObject)
	 */
	@Override
	public PushMessage parseFromJson(JSONObject payload) {
		// A null payload yields null rather than an empty message, so callers must check the
		// result.
		if (payload == null) return null;
		return new NotificationPayloadAdapter(new RemoteNotificationPayload(payload));
	}
	
	/*
	 * @see jp.obdelor.webqroom.notification.PayloadParser#parseFromIntent(android.content.Intent)
	 */
	@Override
	public PushMessage parseFromIntent(Intent intent) {
		if (intent == null) return null;
		return NotificationIntentParser.parse(intent);
	}
	
	/*
	 * @see jp.obdelor.webqroom.notification.PayloadParser#registerListener(jp.obdelor.webqroom.notification.PayloadParser.ResultListener)
	 */
	@Override
	public void registerListener(final ResultListener listener) {
		// The result comes through the SDK callback, not as a return value. On error the enabled
		// flag is reported as false, so the flag only means something when the outcome is success.
		RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.OnGetRemoteNotificationsEnabledComplete() {
			@Override
			public void onSuccess(boolean enabled) {
				listener.onResult(Outcome.success, null, enabled);
			}
			
			@Override
			public void onError(com.ralnevan.android.Error ex) {
				listener.onResult(Outcome.error, ModelConverter.toError(ex), false);
			}
		});
	}
	
	/*
	 * @see jp.obdelor.webqroom.notification.PayloadParser#confirm(boolean, jp.obdelor.webqroom.notification.PayloadParser.CompletionListener)
	 */
	@Override
	public void confirm(boolean enabled, final CompletionListener listener) {
		// Success passes no error object. A failure passes the SDK error converted to SdkError,
		// which is null if the SDK gave none.
		RemoteNotification.setRemoteNotificationsEnabled(
				enabled, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
					@Override
					public void onSuccess() {
						listener.onComplete(Outcome.success, null);
					}
					
					@Override
					public void onError(com.ralnevan.android.Error ex) {
						listener.onComplete(Outcome.error, ModelConverter.toError(ex));
					}
				});
	}
}
