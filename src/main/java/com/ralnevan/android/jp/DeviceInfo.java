/*
 * Holds four strings that describe a device and turns them into a JSONObject whose keys match the
 * field names. The no-argument constructor sets every field to an empty string. The four-argument
 * constructor stores whatever it is given, so a field can be null.
 */
package com.ralnevan.android.jp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device information for identifying Japanese G&amp;A device
 */
public final class DeviceInfo {

    /**
     * Device Info.
     */
    private String value;

    /**
     * Device Identifier.
     */
    private String deviceIdentifier;

    /**
     * Bundle Identifier.
     */
    private String bundleIdentifier;

    /**
     * Type of Device Info.
     */
    private String type;

    /**
     * Default Constructor.
     */
    public DeviceInfo() {
        value = "";
        deviceIdentifier = "";
        bundleIdentifier = "";
        type = "";
    }

    /**
     * Constructor.
     */
    public DeviceInfo(String value, String deviceIdentifier, String bundleIdentifier, String type) {
        this.value = value;
        this.deviceIdentifier = deviceIdentifier;
        this.bundleIdentifier = bundleIdentifier;
        this.type = type;
    }

    /**
     * @return JSONObject representation.
     */
    public final JSONObject toJson() {
        // With Android's org.json, putting a null value removes that key instead of storing it, so
        // a null field leaves its key out of the result.
        JSONObject json = new JSONObject();
        try {
            json.put("value", value);
            json.put("deviceIdentifier", deviceIdentifier);
            json.put("bundleIdentifier", bundleIdentifier);
            json.put("type", type);
        } catch (JSONException e) {
            // A failed put is only printed, so the caller still gets the object with the keys
            // added before the failure.
            e.printStackTrace();
        }
        return json;
    }

}
