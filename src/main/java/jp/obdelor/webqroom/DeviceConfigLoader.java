/*
 * Chooses per-device settings at startup. loadDeviceConfig reads a JSON array from an asset file
 * and takes the first entry whose manufacturer, model and release-version constraints all match
 * this device. It then turns that entry's "flags" into a DeviceConfig. The result lives in static
 * state that getCurrentConfig returns, so loadDeviceConfig must run before any read; before that,
 * getCurrentConfig returns null. With no match, or a JSON error while scanning, the default config
 * is used, which leaves hardware acceleration as is.
 */
package jp.obdelor.webqroom;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigLoader {


    private static final String LOG_TAG = DeviceConfigLoader.class.getSimpleName();
    private static DeviceConfig currentConfig;
    private static DeviceConfig defaultConfig = new DeviceConfig();
    private static String DEVICE_LIST_FILE = "devicelist.json";

    public static void loadDeviceConfig(Context context) {
    	// The field is reset to the default first, so a repeated call that finds no match does not
    	// keep an earlier match.
    	currentConfig = defaultConfig;
        DeviceSpecs deviceInfo = new DeviceSpecs();
        JSONArray deviceList = readDeviceList(context);
        if (deviceList != null) {
            DeviceConfig cfg = findMatchingConfig(deviceList, deviceInfo);
            if (cfg != null) {
                currentConfig = cfg;
            }
        }
        reportDevice(currentConfig, deviceInfo);
    }

    /**
     * この端末に合う設定 (loadDeviceConfig で決まったもの) を返します。
     */
    public static DeviceConfig getCurrentConfig() {
        return currentConfig;
    }

    private static JSONArray readDeviceList(Context context) {
        // Any failure to open, read or parse the asset becomes a RuntimeException, so startup
        // fails instead of running without a device list.
        try {
            final InputStream is = context.getAssets().open(DEVICE_LIST_FILE);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String data = new String(buffer, "UTF-8");
            return new JSONArray(data);
        } catch (Exception e) {
            throw new RuntimeException("You must put assets/" + DEVICE_LIST_FILE + " in your application project", e);
        }
    }

    private static DeviceConfig findMatchingConfig(JSONArray deviceList, DeviceSpecs deviceInfo) {
        try {
            // Entries are tried in order and the first match wins, so specific entries must come
            // before general ones. A JSONException on any entry aborts the whole scan and returns
            // null, which means the default config is kept.
            for (int i = 0; i < deviceList.length(); i++) {
                final JSONObject entry = deviceList.getJSONObject(i);
                if (matchesDevice(entry, deviceInfo)) {
                    return parseConfig(entry);
                }
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Each key that is present narrows the match, and an entry with none of these keys matches
     * every device. Manufacturer and model match as case-insensitive substrings, so "nexus"
     * matches the model "Nexus 7".
     */
    private static boolean matchesDevice(JSONObject entry, DeviceSpecs deviceInfo) throws JSONException {
        if (entry.has("manufacturer")) {
            final String need = normalize(entry.getString("manufacturer"));
            if (!normalize(deviceInfo.manufacturer).contains(need)) {
                return false;
            }
        }
        if (entry.has("model")) {
            final String need = normalize(entry.getString("model"));
            if (!normalize(deviceInfo.model).contains(need)) {
                return false;
            }
        }
        if (entry.has("releaseversion")) {
            final String need = entry.getString("releaseversion");
            final String real = deviceInfo.releaseVersion;
            // Example: ">=4.1" matches release 4.1.2 and 4.4 but not 4.0.4.
            if (need.startsWith(">=")) {
                if (compareVersions(real, need.substring(2)) < 0) {
                    return false;
                }
            } else {
                // Only ">=" comparisons are supported.
                return false;
            }
        }
        return true;
    }

    private static DeviceConfig parseConfig(JSONObject entry) throws JSONException {
        DeviceConfig config = new DeviceConfig();
        final JSONObject flags = entry.optJSONObject("flags");
        if (flags != null) {
            // optInt returns 0 for a missing key, so only a non-zero value sets a flag. When both
            // flags are set, disabling wins.
            if (flags.optInt("hardwareAccelerationDisabled") != 0) {
            	config.hardwareAcceleration = TriState.FALSE;
            } else if (flags.optInt("hardwareAccelerationEnabled") != 0) {
            	config.hardwareAcceleration = TriState.TRUE;
            }
        }
        return config;
    }

    private static String normalize(String name) {
        // A null Build field becomes "" so contains still works. The English locale keeps
        // lower-casing the same whatever the device language is.
        return name == null ? "" : name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Dot-separated versions are compared part by part, treating missing parts as 0. "4.1" against
     * "4.1.0" gives 0, and "4.0.4" against "4.1" gives -1 at the second part.
     */
    private static int compareVersions(String a, String b) {
        final String[] pa = a.split("\\.");
        final String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            final long x = i < pa.length ? leadingNumber(pa[i]) : 0;
            final long y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Only the leading digits are read, so "3-beta" gives 3 and "rc1" gives 0.
     */
    private static long leadingNumber(String part) {
        long n = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            n = n * 10 + (part.charAt(i) - '0');
        }
        return n;
    }

    private static void reportDevice(DeviceConfig config, DeviceSpecs deviceInfo) {
    }

    public static class DeviceConfig {
    	/**
    	 * AS_IS leaves the activity's acceleration setting unchanged unless a matching entry's
    	 * flags override it.
    	 */
    	public TriState hardwareAcceleration = TriState.AS_IS;
        @Override
        public String toString() {
            return "hardwareAccelerationEnabled: " + hardwareAcceleration;
        }
    }

    private static class DeviceSpecs {
        public String manufacturer;
        public String model;
        public String releaseVersion;

        public DeviceSpecs() {
            // Snapshot of the Build fields that matchesDevice compares against.
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
            releaseVersion = Build.VERSION.RELEASE;
        }

        @Override
        public String toString() {
            return "manufacturer=" + manufacturer
                    + ", model=" + model
                    + ", releaseversion=" + releaseVersion;
        }
    }
}
