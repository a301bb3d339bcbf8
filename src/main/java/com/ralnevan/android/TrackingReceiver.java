/*
 * Receives com.android.vending.INSTALL_REFERRER when the app is installed from the store and keeps
 * its "referrer" extra, so the login cookies and the analytics events can report where the install
 * came from.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.android.utils.Logger;

public class TrackingReceiver extends BroadcastReceiver {

    private static final String PREFS_NAME = "com.ralnevan.android.TrackingReceiver";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra(KEY_REFERRER);
        Logger.debug("TrackingReceiver", "install referrer:" + referrer);
        if (referrer != null) {
            prefs(context).edit().putString(KEY_REFERRER, referrer).commit();
        }
    }

    /**
     * @return the stored install referrer, or null if none was received.
     */
    public static String getInstallReferrer(Context context) {
        if (context == null) {
            return null;
        }
        return prefs(context).getString(KEY_REFERRER, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
