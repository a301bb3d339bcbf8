/*
 * Rebuilds a push payload from the string extras of a received Intent. Each known field is read
 * with a fallback and copied onto a new RemoteNotificationPayload, and the JSON text under
 * "extras" is flattened into a string map. The result is wrapped in NotificationPayloadAdapter so
 * it can be handed out as a PushMessage.
 */
package jp.obdelor.webqroom.v1.notification;

import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.social.common.RemoteNotificationPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.obdelor.webqroom.notification.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 個別SDKのPush通知解析器(MBGA).
 *
 */
public class NotificationIntentParser {
    /**
     * Push通知ペイロードを解析.
     * @param intent Push通知Intent.
     * @return Push通知ペイロードを表現するPushMessageオブジェクト.
     */
    public static PushMessage parse(Intent intent) {
        RemoteNotificationPayload payload = buildPayload(intent);
        return payload == null ? null : new NotificationPayloadAdapter(payload);
    }

    private static RemoteNotificationPayload buildPayload(Intent intent) {
        // Intent.getExtras() returns null for an Intent without extras, and getStringOrDefault
        // calls getString on the bundle directly, so this method requires an Intent that carries
        // extras.
        Bundle bundle = intent.getExtras();
        String message = getStringOrDefault(bundle, "message", "");
        // A missing style falls back to "normal"; every other text field falls back to an empty
        // string.
        String style = getStringOrDefault(bundle, "style", "normal");
        String sound = getStringOrDefault(bundle, "sound", "");
        String collapseKey = getStringOrDefault(bundle, "collapseKey", "");
        String iconUrl = getStringOrDefault(bundle, "iconUrl", "");
        Map<String, String> extras = new HashMap<String, String>();

        RemoteNotificationPayload payload = new RemoteNotificationPayload(message);
        payload.setStyle(style);
        payload.setCollapseKey(collapseKey);
        payload.setIconUrl(iconUrl);
        payload.setSound(sound);
        
        // extrasのJSONを解析できない場合、extrasは空のまま設定される.
        try {
            // Example: extras text {"vibrate":"1","n":2} gives the map vibrate→"1", n→"2", because
            // optString turns non-string values into their text form. When the key is absent, "{}"
            // is parsed and the map stays empty.
            JSONObject oExtras = new JSONObject(getStringOrDefault(bundle, "extras", "{}"));
            Iterator<String> iterator = oExtras.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = oExtras.optString(key);
                if (value != null) extras.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The map is set on the payload even when it is empty.
        payload.setExtras(extras);

        return payload;
    }

    private static String getStringOrDefault(Bundle bundle, String key, String defaultValue) {
        // The default is returned when the key is absent or holds null. Bundle.getString also
        // reads a non-string value as null, so such a value falls back to the default too.
        String value = bundle.getString(key);
        return value != null ? value : defaultValue;
    }
}
