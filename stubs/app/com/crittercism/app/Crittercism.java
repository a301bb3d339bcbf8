package com.crittercism.app;

import android.content.Context;

/**
 * Stands in for the Crittercism crash-report agent, which no registry serves: it only keeps the
 * app id it was started with and the user name it was given; no report leaves the device.
 */
public final class Crittercism {
    private static String appId;
    private static String username;

    private Crittercism() {
    }

    public static synchronized void init(Context context, String id) {
        appId = id;
    }

    public static synchronized void setUsername(String name) {
        if (appId != null) {
            username = name;
        }
    }
}
