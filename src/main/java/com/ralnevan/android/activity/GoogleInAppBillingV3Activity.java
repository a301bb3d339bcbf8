/*
 * Hosts one Google Play purchase screen: it reads a PendingIntent from the "BUY_INTENT" extra of
 * each intent it receives, starts it for a result, and passes the outcome to the
 * GoogleInAppBillingV3Controller singleton before finishing. The controller is only called when
 * its isCreated() returns true. resultDelivered tracks whether the controller has been answered
 * for the current launch. It is cleared on every launch and set once a result is forwarded.
 * onDestroy checks it and sends a cancel result when nothing arrived, while a failure to send the
 * intent is reported through the controller's handleError instead.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RemoteLogger;

/**
 * GoogleInAppBillingV3Activity Class.
 */
public class GoogleInAppBillingV3Activity extends Activity {

    /**
     * Purchase request code.
     */
    private static final int    REQ_CODE_PURCHASE = 0;

    /**
     * flags mask passed to startIntentSenderForResult.
     */
    private static final int    NO_ARGS = 0;

    /**
     * flags values passed to startIntentSenderForResult.
     */
    private static final int    NO_ARGS_REQ_CODE = 0;

    /**
     * extra flags passed to startIntentSenderForResult.
     */
    private static final int    NO_PENDING_INTENT_RESULT = 0;

    /**
     * result already delivered.
     */
    private boolean             resultDelivered;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("GoogleInAppBillingV3Activity", "onCreate()");
        super.onCreate(savedInstanceState);
        launchBuyIntent(getIntent());
    }

    /**
     * Runs the purchase flow again when an existing instance receives a new intent, resetting
     * resultDelivered for that launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.info("GoogleInAppBillingV3Activity", "onNewIntent()");
        launchBuyIntent(intent);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result is forwarded whatever its request code. When the controller is not created,
        // the activity stays open and resultDelivered stays false.
        Logger.info("GoogleInAppBillingV3Activity", "IABv3 onActivityResult()");

        // Only when the GoogleInAppBillingV3Controller exists
        if (GoogleInAppBillingV3Controller.isCreated()) {

            // Loop back to GoogleInAppBillingV3Controller
            GoogleInAppBillingV3Controller.getInstance().handleActivityResult(resultCode, data);

            Logger.info("GoogleInAppBillingV3Activity", 
                "onActivityResult handled by GoogleInAppBillingV3Controller.");

            // The flag is set before finish() so that onDestroy does not send a second, cancel
            // result on top of the real one.
            resultDelivered = true;
            finish();
        }
    }

    /**
     * Launch purchase flow.
     * 
     * @param intent
     *            the intent.
     */
    private void launchBuyIntent(Intent intent) {
        // Cleared first so that, if this launch never produces a result, onDestroy still answers
        // the controller.
        resultDelivered = false;
        try {
            // Retrieve the intent
            PendingIntent pendingIntent = intent.getParcelableExtra("BUY_INTENT");

            // Start purchase
            Logger.info("GoogleInAppBillingV3Activity", 
                "Launching buy intent. Request code: " + REQ_CODE_PURCHASE);

            // Send "03:invokeIAB" to remote logger.
            RemoteLogger.report(intent.getStringExtra("mbgaOrderId"), "03:invokeIAB"); 

            // The empty fill-in Intent and the zero mask, value and extra flags add nothing to the
            // sent intent. The result comes back to onActivityResult.
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQ_CODE_PURCHASE,
                new Intent(), Integer.valueOf(NO_ARGS).intValue(),
                Integer.valueOf(NO_ARGS_REQ_CODE).intValue(),
                Integer.valueOf(NO_PENDING_INTENT_RESULT).intValue());
        } catch (IntentSender.SendIntentException e) {
            Logger.error("GoogleInAppBillingV3Activity", "SendIntentException while launching purchase flow",
                e);

            // Neither finish() nor the flag is touched on this path, so resultDelivered stays
            // false and a later onDestroy with a created controller also sends the cancel result.
            if (GoogleInAppBillingV3Controller.isCreated()) {

                // error code for a failed intent send
                GoogleInAppBillingV3Controller.getInstance().handleError(
                    -1004, "Failed to send intent.");

            } else {
                Logger.warn("GoogleInAppBillingV3Activity", 
                    "GoogleInAppBillingV3Controller is not created yet.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info("GoogleInAppBillingV3Activity", "onDestroy()");
        // The fallback below covers the activity being destroyed before any result reached
        // onActivityResult.
        super.onDestroy();

        // If no result has been delivered yet, we need to manually trigger
        // onActivityResult in GoogleInAppBillingV3Controller
        if (!resultDelivered && GoogleInAppBillingV3Controller.isCreated()) {

            // Create a dummy intent with RESPONSE_CODE=BILLING_RESPONSE_RESULT_USER_CANCELED
            Intent dummyIntent = new Intent();
            // The code is paired with RESULT_CANCELED below so the controller treats the purchase
            // as abandoned.
            dummyIntent.putExtra("RESPONSE_CODE", Integer.valueOf(1));

            GoogleInAppBillingV3Controller.getInstance().handleActivityResult(Activity.RESULT_CANCELED, dummyIntent);

            Logger.info("GoogleInAppBillingV3Activity", "Sent dummy onActivityResult to "
                    + "GoogleInAppBillingV3Controller on finish.");
            // Recorded so the state stays consistent if anything checks the flag after this call.
            resultDelivered = true;
        }

    }

}
