/*
 * Stand-in for Google Cloud Messaging's client library class com.google.android.gcm.GCMRegistrar,
 * which no registry serves (and whose service is shut down). It holds only the two calls the SDK
 * makes. register does what the GCM service would do: it gives the app a registration id for its
 * sender ids and sends it as the REGISTRATION broadcast to the app's own C2DM receiver (an error
 * instead, when no sender id is given); getRegistrationId reads back the id it gave.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "regId";
    private static final String KEY_SENDER_IDS = "senderIds";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        String senders = senderIds == null ? "" : TextUtils.join(",", senderIds);
        if (senders.replace(",", "").trim().length() == 0) {
            intent.putExtra("error", "INVALID_SENDER");
        } else {
            // One id per app and set of senders; another set of senders gets a new id.
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_REGISTRATION_ID, "");
            if (id.length() == 0 || !senders.equals(prefs.getString(KEY_SENDER_IDS, ""))) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_REGISTRATION_ID, id).putString(KEY_SENDER_IDS, senders).commit();
            }
            intent.putExtra("registration_id", id);
        }
        context.sendBroadcast(intent);
    }

    /**
     * @return the registration id register gave this app, or "" before that
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }
}
