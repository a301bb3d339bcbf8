package com.ralnevan.android.jp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.utils.Logger;

/**
 * C2DM registration ID retry broadcast receiver<br>
 * This class is like a listener class which listens registration ID handling event.
 * 
 */
final class RegistrationRetryReceiver extends BroadcastReceiver {
    /**
     * login controller reference.
     */
    final JPLoginController controller;

    /**
     * Constructor.
     * 
     * @param controller
     *            JPLoginController instance.
     */
    RegistrationRetryReceiver(final JPLoginController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        String regId = C2DMBaseReceiver.getStoredRegistrationId();
        String eventType = intent.getStringExtra("event_type");

        boolean isRegistered = eventType.equals("REGISTRATION");
        // Send to the server immediately if a token update is pending.
        if (isRegistered && (regId.length() > 0) && this.controller.pendingTokenUpdate) {
            Logger.verbose("JPLoginController", "Retry sending registration id to send to the server.");
            JPLoginController.sendNotificationToken(regId, new JPLoginController.TokenUpdateCallback());

            // Stop listening for further registration events.
            final Context appContext = ActivityStorage.getInstance().getCurrentActivity().getApplicationContext();
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this.controller.pushReceiver);

            this.controller.pendingTokenUpdate = false;
        }
    }
}
