package com.ralnevan.android.social.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains a message's sender id, timestamp, and payload.
 * 
 * @param senderId
 *            The id of the sender of the remote notification.
 * @param publishedTimestamp
 *            Timestamp of when the notification was published.
 * @param payload
 *            The RemoteNotificationPayload instance packing message.
 */
public class RemoteNotificationResponse {
	private String senderId;
	private String publishedTimestamp;
	private RemoteNotificationPayload payload;

	/**
	 * Initialize the message's sender ID, timestamp, and payload
	 */
	public RemoteNotificationResponse() {
		senderId = "";
		publishedTimestamp = "";
		payload = new RemoteNotificationPayload();
	}

	/**
	 * Initialize the message's sender ID, timestamp, and payload
	 *
	 * @param id Associated with the push notification
   * @param timestamp Associated with the push notification
   * @param payload Associated with the push notification
	 */
	public RemoteNotificationResponse(String id, String timestamp, RemoteNotificationPayload payload) {
		this.senderId = id;
		this.publishedTimestamp = timestamp;
		this.payload = payload;
	}

	/**
	 * Set up the response from a JSON object.
	 *
	 * @param jobj The JSONObject containing a push notification response.
	 */
	public RemoteNotificationResponse(JSONObject jobj) {
		fromJsonObject(jobj);
	}

	/**
	 * Load a JSON object into this RemoteNotificationResponse
	 * 
	 * @param jobj
	 *            The JSON object of a push notification response
	 * 
	 */
	public void fromJsonObject(JSONObject jobj) {
		senderId = jobj.optString("senderId");
		publishedTimestamp = jobj.optString("published");
		payload = new RemoteNotificationPayload();
		if (jobj.optJSONObject("payload") != null) {
			payload.fromJsonObject(jobj.optJSONObject("payload"));
		}
	}

	/**
	 * Convert RemoteNotificationResponse object into a serialized Json object.
	 * 
	 * @return RemoteNotificationResponse object in a serialized Json object.
	 */
	public JSONObject toJsonObject() {
		JSONObject o = new JSONObject();
		try {
			o.put("senderId", senderId);
			o.put("published", publishedTimestamp);
			o.put("payload", payload.toJsonObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * Get ID of the sender of the push notification
	 * 
	 * @return String containing the sender's ID
	 */
	public String getId() {
		return senderId;
	}

	/**
	 * Get a RemoteNotificationPayload instance of this RemoteNotificationResponse
	 * 
	 * @return RemoteNotificationPayload instance
	 */
	public RemoteNotificationPayload getPayload() {
		return payload;
	}

	/**
	 * Get a publishedTimestamp of this RemoteNotificationResponse
	 * 
	 * @return String containing the published timestamp
	 */
	public String getPublishedTimestamp() {
		return publishedTimestamp;
	}

	/**
	 * Set an ID of the sender of the push notification
	 * 
	 * @param id String containing the ID of the sender
	 */
	public void setId(String id) {
		this.senderId = id;
	}

	/**
	 * Set an instance of RemoteNotificationPayload
	 * 
	 * @param payload Set of data passed with push notification
	 */
	public void setPayload(RemoteNotificationPayload payload) {
		this.payload = payload;
	}

	/**
	 * Set a value containing the timestamp for when the notification was published
	 * 
	 * @param publishedTimestamp The timestamp for when the notification was published
	 */
	public void setPublishedTimestamp(String publishedTimestamp) {
		this.publishedTimestamp = publishedTimestamp;
	}

	/**
	 * Prepare a log message that has all inner vars of this RemoteNotificationResponse.
	 * 
	 * @return String content of this vars
	 */
	@Override
	public String toString() {
		return "RemoteNotificationResponse" + " senderId[" + senderId + "]" + " publishedTimestamp[" + publishedTimestamp + "]" + " payload[" + payload.toString() + "]";
	}
}
