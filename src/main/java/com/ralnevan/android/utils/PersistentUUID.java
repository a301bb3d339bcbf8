/*
 * Supplies a UUID that stays the same across app restarts. The singleton's getUuid caches the
 * value after the first call, which reads a JSON string from a private SharedPreferences file and
 * takes its "uuid" field. If nothing usable is stored, a random UUID is generated, wrapped as
 * {"uuid": ...} and written back, so later processes load the same value. With a null Context a
 * UUID is still returned but is neither read nor saved, so a later process gets a different one.
 */
package com.ralnevan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates PersistentUUID. First access to "uuid" stores the value in Shared
 * Preference.
 * 
 */
public final class PersistentUUID {
    private static final String TAG = "PersistentUUID";
    private static final String PREFNAME = "com.ralnevan.android.utils.persistentuuid";
    /**
     * The stored value is a JSON object string rather than the bare UUID text, saved under this
     * key inside the PREFNAME file.
     */
    private static final String KEY_UUID = PREFNAME + ".uuid";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PersistentUUID instance = new PersistentUUID();

    public static PersistentUUID getInstance() {
        return instance;
    }

    private PersistentUUID() {
    }

    private UUID uuid;

    /**
     * Synchronized so that concurrent first calls share a single UUID; once it is cached, the
     * context argument is ignored, even if it is null or different.
     */
    public synchronized UUID getUuid(Context context) {
        if (uuid == null) {
            uuid = loadOrCreateUuid(context);
        }
        return uuid;
    }

    /**
     * Every read failure is logged and treated as nothing stored: unparseable JSON, a malformed
     * UUID string (IllegalArgumentException from UUID.fromString) or any other exception. Any of
     * these falls through to generating a fresh UUID, which overwrites the stored entry.
     */
    private static UUID loadOrCreateUuid(Context context) {
        UUID r = null;
        try {
            JSONObject storedJson = readStoredJson(context);
            if (storedJson != null) {
                String uuid = storedJson.optString("uuid", null);
                if (uuid != null) {
                    r = UUID.fromString(uuid);
                }
            }
        } catch (JSONException e) {
            Logger.d(TAG, "Could not read valid data.");
            Logger.v(TAG, "The exceptios is:", e);
        } catch (IllegalArgumentException e) {
            Logger.v(TAG, "Loaded JSON data is not valid format.", e);
        } catch (NullPointerException e) {
            Logger.v(TAG, "Unexpected error.", e);
        } catch (Exception e) {
            Logger.v(TAG, "Unexpected error.", e);
        }

        if (r == null) {
            r = UUID.randomUUID();
            JSONObject data = new JSONObject();
            try {
                data.put("uuid", r.toString());
            } catch (JSONException e) {
                e.printStackTrace(); // shall not be happen.
            }

            try {
                if (context == null) {
                    Logger.i(TAG, "Could not write uuid to SharedPreference, the context is null");
                } else {
                    SharedPreferences pref = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString(KEY_UUID, data.toString());
                    // apply() writes asynchronously, so the returned UUID can be used at once,
                    // before the write reaches storage.
                    edit.apply();
                }
            } catch(Exception e) {
                Logger.d(TAG, "Could not write UUID to the shared preference.", e);
            }
        }
        return r;
    }

    /**
     * Returns null when the context is null, the key is absent, or the stored value is not a
     * String (ClassCastException). A string that is present but not valid JSON throws
     * JSONException to the caller.
     */
    private static JSONObject readStoredJson(Context context) throws JSONException {
        JSONObject r = null;
        if (context == null) {
            Logger.i(TAG, "Could not read uuid to SharedPreference, the context is null");
        } else {
            SharedPreferences pref = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
            try {
                String r_str = pref.getString(KEY_UUID, null);
                if (r_str != null) {
                    r = new JSONObject(r_str);
                }
            } catch(ClassCastException e) {
                Logger.i(TAG, "Could not read UUID from SharedPreference.", e);
            }
        }
        return r;
    }

}
