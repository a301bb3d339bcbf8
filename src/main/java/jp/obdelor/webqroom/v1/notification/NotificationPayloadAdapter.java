/*
 * Exposes a RemoteNotificationPayload through the PushMessage interface by forwarding each
 * accessor to the wrapped payload. The collapse key serves as the id, the message serves as the
 * title, and the sound flag is read out of the extras map.
 */
package jp.obdelor.webqroom.v1.notification;

import com.ralnevan.android.social.common.RemoteNotificationPayload;

import java.util.Map;

import jp.obdelor.webqroom.notification.PushMessage;

import org.json.JSONObject;

/**
 * RemoteNotificationPayloadをPushMessage I/Fに適合させるアダプタ.
 *
 */
public class NotificationPayloadAdapter implements PushMessage {
	
	/**
	 * Null is accepted by the constructor, but only toString checks for it; every other accessor
	 * dereferences the payload directly.
	 */
	private RemoteNotificationPayload payload;
	
	public NotificationPayloadAdapter(RemoteNotificationPayload payload) {
		this.payload = payload;
	}
	
	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		if (payload != null) {
			JSONObject json = toJson();
			if (json != null) return json.toString();
		}
		// Returned both when there is no payload and when the payload serializes to a null JSON
		// object.
		return "(null)";
	}
	
	/*
	 * @see jp.obdelor.webqroom.notification.PushMessage#getId()
	 */
	@Override
	public String getId() {
		return payload.getCollapseKey();
	}
	
	/*
	 * @see jp.obdelor.webqroom.notification.PushMessage#getExtras()
	 */
	@Override
	public Map<String, String> getExtras() {
		return payload.getExtras();
	}
	
	/*
	 * @see jp.obdelor.webqroom.notification.PushMessage#getTitle()
	 */
	@Override
	public String getTitle() {
		return payload.getMessage();
	}
	
	/*
	 * @see jp.obdelor.webqroom.notification.PushMessage#getSoundFlag()
	 */
	@Override
	public String getSoundFlag() {
		// The sound flag is the extras entry under "vibrate". It is null when the map is missing
		// or has no such key.
		Map<String, String> extras = payload.getExtras();
		if (extras == null) return null;
		return extras.get("vibrate");
	}
	
	/*
	 * @see jp.obdelor.webqroom.notification.PushMessage#toJson()
	 */
	@Override
	public JSONObject toJson() {
		return payload.toJsonObject();
	}
}
