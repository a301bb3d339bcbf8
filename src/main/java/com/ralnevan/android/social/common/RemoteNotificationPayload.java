package com.ralnevan.android.social.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload of a remote notification.
 * 
 * @param message
 *            Push notification message.
 * @param collapseKey
 *            Optional: Collapse key to specify the type of push notification
 * @param style
 *            Optional: Notification style
 * @param iconUrl
 *            Optional: If set, the notification displays an icon
 * @param sound
 *            Optional: The sound that will be attached to the push notification
 * @param extras
 *            Optional: A map of <String,String> entries to be sent over push notifications
 */
public class RemoteNotificationPayload {
	private String message = "";
	private String collapseKey = "";
	private String style = "";
	private String sound = "";
	private String iconUrl = "";
	private Map<String, String> extras = new Hashtable<String, String>();

	/**
	 * Initialize the push notification message.
	 */
	public RemoteNotificationPayload() {
	}

	/**
	 * Set up the base push notification message.
	 *
	 * @param message The content of the push notification message.
	 */
	public RemoteNotificationPayload(String message) {
		this.message = message;
	}

	/**
	 * Set up the push notification message from a JSON object.
	 *
	 * @param jobj The JSONObject containing a push notification.
	 */
	public RemoteNotificationPayload(JSONObject jobj) {
		fromJsonObject(jobj);
	}

	/**
	 * Load a JSON object into this RemoteNotificationPayload
	 * 
	 * @param jobj
	 *            The JSON object of a push notification
	 * 
	 */
	public void fromJsonObject(JSONObject jobj) {
		message = jobj.optString("message");
		collapseKey = jobj.optString("collapseKey");
		style = jobj.optString("style");
		sound = jobj.optString("sound");
		iconUrl = jobj.optString("iconUrl");

		try {
			final JSONObject extras = jobj.optJSONObject("extras");
			if (extras != null) {
				// retrieve each key-value pair and store inside hashtable
				for (Iterator<String> i = extras.keys(); i.hasNext();) {
					String key = i.next();
					String value = extras.getString(key);
					this.extras.put(key, value);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Convert RemoteNotificationPayload object into a serialized Json object.
	 * 
	 * @return RemoteNotificationPayload object in a serialized Json object.
	 */
	public JSONObject toJsonObject() {
		JSONObject o = new JSONObject();
		try {
			o.put("message", message);

			if (collapseKey.length() > 0) {
				o.put("collapseKey", collapseKey);
			}

			if (iconUrl.length() > 0) {
				o.put("iconUrl", iconUrl);
			}

			if (style.length() > 0) {
				o.put("style", style);
			} else if (style.length() == 0 && iconUrl.length() > 0) {
				o.put("style", "normal");
			}

			if (sound.length() > 0) {
				o.put("sound", sound);
			}
			if (extras.size() > 0) {
				final JSONObject e = new JSONObject();

				Set<String> keySet = extras.keySet();
				for (String key : keySet) {
					e.put(key, extras.get(key));
				}

				o.put("extras", e);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * Get the Push Notification message.
	 * 
	 * @return The Push Notification message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Get a collapse key.
	 * 
	 * @return String of a collapse key
	 */
	public String getCollapseKey() {
		return collapseKey;
	}

	/**
	 * Get a style of the notification.
	 * 
	 * @return String of a notification style.
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * Get a sound.
	 * 
	 * @return String of a sound.
	 */
	public String getSound() {
		return sound;
	}

	/**
	 * Set a sound.
	 * 
	 * @param sound
	 *            String of a sound
	 */
	public void setSound(String sound) {
		this.sound = sound;
	}

	/**
	 * Get an icon URL.
	 * 
	 * @return String of an icon URL.
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * Get all extra payload messages as a set of String with key-value pair.
	 * 
	 * @return All extra payload messages in a key-value pair of Strings
	 */
	public Map<String, String> getExtras() {
		return extras;
	}

	/**
	 * Set a main body of push notification to be displayed
	 * 
	 * @param message
	 *            String containing a push notification message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Set a collapse key
	 * 
	 * @param collapseKey
	 *            String containing a collapse key.
	 */
	public void setCollapseKey(String collapseKey) {
		this.collapseKey = collapseKey;
	}

	/**
	 * Set a push notification style
	 * 
	 * @param style
	 *            String containing a style of push notification
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * Set an iconUrl location
	 * 
	 * @param iconUrl
	 *            String containing an icon URL
	 */
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * Set some extra payload to be sent with the push notification
	 * 
	 * @param extras
	 *            Map containing a set of key-value (String, String) pair extra payload messages.
	 */
	public void setExtras(Map<String, String> extras) {
		this.extras = extras;
	}

	/**
	 * Prepare a log message that has all inner vars of this RemoteNotificationPayload
	 * 
	 * @return String content of this vars
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");

		// concat content of extras
		Set<String> keySet = extras.keySet();
		for (Iterator<String> i = keySet.iterator(); i.hasNext();) {
			String key = i.next();
			buf.append(key + ":" + extras.get(key));

			if (i.hasNext()) {
				buf.append(",");
			}
		}
		buf.append("}");

		return "RemoteNotificationPayload" + " message[" + message + "]" + " collapseKey[" + collapseKey + "]" + " style[" + style + "]" + " iconUrl[" + iconUrl + "]" + " extras[" + buf.toString()
				+ "]" + " sound[" + sound + "]";
	}
}
