/*
 * Timer task that refreshes the balance buttons. Timer tasks run off the UI thread, and Android
 * views may only be touched on the main thread, so the update is posted through the current
 * activity.
 */
package com.ralnevan.android;

import com.ralnevan.android.jp.BalanceController;

import java.util.TimerTask;

final class GoogleInAppBillingV3ControllerClosure3 extends TimerTask
{
    final GoogleInAppBillingV3Controller controller;

    GoogleInAppBillingV3ControllerClosure3(final GoogleInAppBillingV3Controller controller) {
        this.controller = controller;
    }
    
    @Override
    public final void run() {
        // Uses whichever activity is current when the timer fires, not the one present when the
        // task was scheduled.
        ActivityStorage.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                BalanceController.getInstance().updateButtons();
            }
        });
    }
}
