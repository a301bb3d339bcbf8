/*
 * Robolectric tests that drive GoogleInAppBillingV3Controller against an in-process
 * IInAppBillingService that treats every purchase as paid, while RpcRecorder captures the calls
 * made to the platform. Each test binds that store to the Play billing component, initializes the
 * controller on the platform's activity and drains the main looper before acting. One test follows
 * a purchase through the billing activity's result, a refused receipt upload, a retry from the
 * dialog and the final consume. The other plants an owned but unconsumed item and checks that it
 * is resent and consumed, and that a second check finds nothing.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.social.StandInPlatform;
import com.ralnevan.android.social.StandInPlatform.Reply;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Coin purchases through Google Play billing, from a store the test makes pay. */
@RunWith(RobolectricTestRunner.class)
public class GoogleInAppBillingV3ControllerTest {
    private StandInPlatform platform;
    private RpcRecorder rpc;
    /**
     * Comes from getInstance, so tearDown disposes it after every test.
     */
    private final GoogleInAppBillingV3Controller controller = GoogleInAppBillingV3Controller.getInstance();

    @Before
    public void setUp() throws Exception {
        platform = new StandInPlatform();
        rpc = new RpcRecorder();
    }

    @After
    public void tearDown() {
        controller.dispose();
        rpc.stop();
        platform.stop();
    }

    /** Google Play as the test plays it: every purchase is paid. */
    static final class PaidStore extends IInAppBillingService.Stub {
        /**
         * Purchase JSON of paid items not yet consumed; a CopyOnWriteArrayList lets
         * consumePurchase remove an item while looping over the list.
         */
        final List<String> owned = new CopyOnWriteArrayList<String>();
        final List<String> consumed = new CopyOnWriteArrayList<String>();
        /**
         * Purchase JSON from the last getBuyIntent, which pay() then records as owned.
         */
        String onScreen;

        /**
         * The order id travels as developerPayload and the token is "token-" plus that id, so
         * order-2 gives token-order-2.
         */
        static String purchaseData(String sku, String orderId) throws Exception {
            return new JSONObject().put("productId", sku).put("developerPayload", orderId)
                    .put("purchaseToken", "token-" + orderId).toString();
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is Play's OK response code, so billing is reported as supported.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            try {
                onScreen = purchaseData(sku, payload);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Bundle answer = new Bundle();
            // The test opens the billing activity itself and returns payment through pay(), so
            // this PendingIntent only has to exist.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("play.buy"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        /** The buyer pays on the purchase screen. */
        Intent pay() {
            owned.add(onScreen);
            // The signature is "signed:" plus the data's hashCode, which the receipt assertion
            // later works out again.
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", onScreen)
                    .putExtra("INAPP_DATA_SIGNATURE", "signed:" + onScreen.hashCode());
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String data : owned) {
                signatures.add("signed:" + data.hashCode());
            }
            // The two lists pair up by index, since the signatures are built in the order of
            // owned.
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (String data : owned) {
                // Matching the token as a quoted JSON value keeps token-order-2 from matching
                // inside a longer token such as token-order-20.
                if (data.contains("\"" + purchaseToken + "\"")) {
                    owned.remove(data);
                    consumed.add(purchaseToken);
                    return 0;
                }
            }
            // 8 is Play's item-not-owned code, returned when no owned purchase carries the token.
            return 8;
        }
    }

    private PaidStore bindPaidStore() {
        PaidStore store = new PaidStore();
        // Sends the controller's bindService for the Play billing component to this store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        controller.initialize(platform.activity);
        // Runs queued main-thread work, such as the service connection callback, before the test
        // goes on.
        ShadowLooper.idleMainLooper();
        return store;
    }

    @Test
    public void aPaidPurchaseSendsItsReceiptThenConsumesTheItem() throws Exception {
        PaidStore store = bindPaidStore();
        Reply result = new Reply();
        controller.purchase("order-2", "coin_100", "0.99", result.as(GoogleInAppBillingV3Controller.PurchaseCallback.class));

        Intent screen = shadowOf(platform.activity).getNextStartedActivity();
        assertEquals(GoogleInAppBillingV3Activity.class.getName(), screen.getComponent().getClassName());
        Activity billing = Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, screen).setup().get();
        // Makes the platform refuse the first bankreceipt.create so that the retry path runs.
        rpc.refuse = true;
        // Request code 0 and RESULT_OK with the pay() intent act as Play returning from a paid
        // purchase.
        shadowOf(billing).callOnActivityResult(0, Activity.RESULT_OK, store.pay());

        // The platform cannot take the receipt: the user retries, and it does.
        JSONObject receipt = rpc.await("bankreceipt.create", 1);
        // No item is consumed while the receipt is still unaccepted.
        assertTrue(store.consumed.isEmpty());
        rpc.refuse = false;
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // The retry must send exactly the receipt body that was refused the first time.
        assertEquals(receipt.toString(), rpc.await("bankreceipt.create", 2).toString());
        result.await("onSuccess");

        assertEquals("order-2", receipt.getString("orderId"));
        assertEquals(PaidStore.purchaseData("coin_100", "order-2"), receipt.getString("purchaseData"));
        assertEquals("signed:" + receipt.getString("purchaseData").hashCode(), receipt.getString("signature"));
        assertEquals(List.of("token-order-2"), store.consumed);
    }

    @Test
    public void anOrphanedReceiptIsResentAndItsItemConsumed() throws Exception {
        PaidStore store = bindPaidStore();
        // A paid item left owned, as if its receipt had never reached the platform.
        store.owned.add(PaidStore.purchaseData("coin_500", "order-3"));
        Reply result = new Reply();
        controller.checkOrphanedReceipt(result.as(GoogleInAppBillingV3Controller.OrphanedReceiptCallback.class));

        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        result.await("onConsumed");
        assertEquals("order-3", rpc.await("bankreceipt.create", 1).getString("orderId"));
        assertEquals(List.of("token-order-3"), store.consumed);

        Reply again = new Reply();
        controller.checkOrphanedReceipt(again.as(GoogleInAppBillingV3Controller.OrphanedReceiptCallback.class));
        // Once the item is consumed, the second check ends in onResult with -4 and shows no
        // dialog.
        assertEquals(-4, again.await("onResult"));
    }

    private static void clickLatestDialog(int button) throws InterruptedException {
        // Polls up to 400 times at 10 ms, about 4 seconds, and drains the looper each round so
        // that posted work can create the dialog.
        for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
