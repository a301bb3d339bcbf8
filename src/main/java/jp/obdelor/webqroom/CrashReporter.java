/*
 * Starts Crittercism crash reporting only when a non-null settings key is given, and sets
 * initialized so that setUsername forwards names only after that setup.
 */
package jp.obdelor.webqroom;

import android.content.Context;

import com.crittercism.app.Crittercism;

public class CrashReporter {
    
    public static boolean initialized = false;
    
    public static void initCrashReporter(Context context, String settingsKey) {
        if (settingsKey != null) {
            Crittercism.init(context, settingsKey);
            initialized = true;
        }
    }
    
    public static void setUsername(String userid) {
        if (initialized) {
            Crittercism.setUsername(userid);
        }
    }
}
