/*
 * Push message data, including the JSON form that NotificationPayload stores in tap intents and
 * parses back.
 */
package jp.obdelor.webqroom.notification;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface PushMessage {
  public String getId();
  public String getTitle();
  public String getSoundFlag();
  public Map<String, String> getExtras();
  public JSONObject toJson() throws JSONException;
}
