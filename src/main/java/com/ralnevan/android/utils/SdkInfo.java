/*
 * Holds the build constants and reads the SDK type and version from optional string resources in
 * the current activity's package. initialize must run before the getters are used; until then
 * getTarget, getTargetWithOs and getSdkVersion return null.
 */
package com.ralnevan.android.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.ralnevan.android.ActivityStorage;

public final class SdkInfo {

    public static final String RALNEVAN_CLIENT_VERSION = "1.4.8";
    public static final String RALNEVAN_CLIENT_TYPE = "nativesdk";
    public static final String RALNEVAN_CLIENT_BUILD_HASH = "g36c5440";
    public static final String RALNEVAN_CLIENT_BUILD_CONFIG = "release";
    public static final boolean RALNEVAN_CLIENT_USE_FOX = true;

    private static String target;
    private static String targetWithOs;
    private static String sdkVersion;

    /**
     * Needs a current activity in ActivityStorage. getIdentifier returns 0 for a missing resource,
     * which explains the > 0 tests. A "RalnevanSDKType" string is used as-is for both target
     * values; without it target is "native" and targetWithOs is "native-android". A missing
     * "RalnevanSDKVersion" falls back to RALNEVAN_CLIENT_VERSION.
     */
    public static void initialize() {
        Activity activity = ActivityStorage.getInstance().getCurrentActivity();
        Resources r = activity.getResources();
        int resId = r.getIdentifier("RalnevanSDKType", "string", activity.getPackageName());
        if (resId > 0) {
            target = r.getString(resId);
            targetWithOs = target;
        } else {
            target = "native";
            targetWithOs = target + "-android";
        }

        resId = r.getIdentifier("RalnevanSDKVersion", "string", activity.getPackageName());
        if (resId > 0) {
            sdkVersion = r.getString(resId);
        } else {
            sdkVersion = RALNEVAN_CLIENT_VERSION;
        }
    }

    public static String getTarget() {
        return target;
    }

    public static String getTargetWithOs() {
        return targetWithOs;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static String getBuildHash() {
        return RALNEVAN_CLIENT_BUILD_HASH;
    }
    
    /**
     * True only when the constant build config is exactly "debug"; with "release" it returns
     * false.
     */
    public static boolean isDebugBuild() {
        return RALNEVAN_CLIENT_BUILD_CONFIG.equals("debug");
    }
    
    public static boolean useBuiltInFox() {
        return RALNEVAN_CLIENT_USE_FOX ? true : false;
    }
}
