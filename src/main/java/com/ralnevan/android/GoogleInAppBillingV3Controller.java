/*
 * Google Play in-app billing (v3) for coin purchases. As a PlatformPlugin it binds Google Play's
 * billing service when JPPlatform starts it. purchase asks the service for the buy intent of the
 * product, with the platform's order id as developer payload, and starts GoogleInAppBillingV3Activity
 * with it; the activity hands the result back to handleActivityResult. A paid purchase's receipt
 * (the signed purchase data) is sent to the platform (JSON-RPC bankreceipt.create), and once the
 * platform has it the item is consumed, so that it can be bought again. When the receipt cannot be
 * sent the user may retry. checkOrphanedReceipt looks for an item that was paid but never consumed
 * (its receipt was lost) and resends its receipt. Each outcome goes to the one waiting callback; the
 * result pages the callers load afterwards are the get*Path values.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleInAppBillingV3Controller implements PlatformPlugin {

    static final String TAG = "GoogleInAppBillingV3Controller";

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /* Google Play's response codes. */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /* This controller's own errors. */
    static final int ERROR_NO_UNCONSUMED_ITEM = -4;
    static final int ERROR_BILLING_UNAVAILABLE = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_REMOTE_EXCEPTION = -1003;
    static final int ERROR_SEND_INTENT_FAILED = -1004;
    static final int ERROR_SERVICE_DISCONNECTED = -1005;
    /** Another purchase or check is still running (e.g. a second tap on the buy button). */
    static final int ERROR_BUSY = -1012;

    /** Time the platform is given to credit the coins before the balance buttons refresh. */
    private static final long BALANCE_UPDATE_DELAY_MS = 1000L;

    private static GoogleInAppBillingV3Controller instance = null;

    /** The order id the remote purchase log files the steps under. */
    String reportTag;
    IInAppBillingService billingService;
    boolean billingSupported;
    boolean serviceConnected;

    private Context context;
    private ServiceConnection connection;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /* The one waiting operation: a purchase or an orphaned-receipt check. */
    private PurchaseCallback purchaseCallback;
    private OrphanedReceiptCallback orphanedReceiptCallback;
    private String price;

    /**
     * Told how a purchase ended: paid (receipt sent and item consumed), not paid (the buyer
     * cancelled; Google Play's response code), or failed (a response code or one of this
     * controller's negative error codes, and a message).
     */
    public interface PurchaseCallback {
        void onSuccess();

        void onFailure(int response);

        void onError(int response, String message);
    }

    /**
     * Told how an orphaned-receipt check ended: the receipt was resent and the item consumed; the
     * receipt was resent but the item not consumed (Google Play's response code), or no orphaned
     * item was found (-4); or an error.
     */
    public interface OrphanedReceiptCallback {
        void onConsumed();

        void onResult(int response);

        void onError(int response, String message);
    }

    private GoogleInAppBillingV3Controller() {
    }

    public static synchronized GoogleInAppBillingV3Controller getInstance() {
        if (instance == null) {
            instance = new GoogleInAppBillingV3Controller();
        }
        return instance;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    public static boolean hasInstance() {
        return isCreated();
    }

    /**
     * @return whether the billing service is bound
     */
    public static boolean isAvailable() {
        return instance != null && instance.serviceConnected;
    }

    /**
     * @return whether the bound billing service supports in-app items
     */
    public static boolean isEnabled() {
        return isAvailable() && instance.billingSupported;
    }

    /* Result pages under the platform's web base URL. */
    public static String getSuccessPath() {
        return "/_vc_iab_done";
    }

    public static String getCancelPath() {
        return "/_vc_iab_cancel";
    }

    public static String getErrorPath() {
        return "/_vc_iab_error";
    }

    public static String getFailurePath() {
        return getCancelPath();
    }

    public static String getOrphanConsumedPath() {
        return "/_vc_iab_orphan_done";
    }

    public static String getOrphanResultPath() {
        return "/_vc_iab_orphan_result";
    }

    public static String getOrphanErrorPath() {
        return "/_vc_iab_orphan_error";
    }

    static String localize(String text) {
        return Text.translate(text);
    }

    /**
     * Binds Google Play's billing service; GoogleInAppBillingV3ControllerClosure5 hears it connect.
     */
    @Override
    public void initialize(Activity activity) {
        if (connection != null) {
            Logger.debug(TAG, "Billing service is already bound.");
            return;
        }
        context = activity.getApplicationContext();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        connection = new GoogleInAppBillingV3ControllerClosure5(this, context);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Logger.warn(TAG, "Google Play billing service is not available.");
            connection = null;
        }
    }

    /**
     * Unbinds the billing service; a waiting operation hears nothing more.
     */
    public void dispose() {
        Logger.debug(TAG, "Disposing.");
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        billingService = null;
        billingSupported = false;
        serviceConnected = false;
        purchaseCallback = null;
        orphanedReceiptCallback = null;
    }

    /**
     * Buys one product for a platform order: starts Google Play's purchase screen through
     * GoogleInAppBillingV3Activity, or tells the callback at once why not.
     */
    public void purchase(String orderId, String productId, String price, PurchaseCallback callback) {
        Logger.info(TAG, "purchase: order " + orderId + ", product " + productId + ", price " + price);
        if (isBusy()) {
            callback.onError(ERROR_BUSY, "Another purchase is in progress.");
            return;
        }
        purchaseCallback = callback;
        reportTag = orderId;
        this.price = price;
        if (!isEnabled()) {
            handleError(ERROR_BILLING_UNAVAILABLE, "Google in-app billing is not available.");
            return;
        }
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(API_VERSION, context.getPackageName(), productId,
                    ITEM_TYPE_INAPP, orderId);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                handleError(response, "Unable to buy item: " + describeResponse(response));
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            Activity activity = ActivityStorage.getInstance().getCurrentActivity();
            activity.startActivity(new Intent(activity, GoogleInAppBillingV3Activity.class)
                    .putExtra("BUY_INTENT", pendingIntent).putExtra("mbgaOrderId", orderId));
        } catch (RemoteException e) {
            Logger.error(TAG, "Cannot get the buy intent.", e);
            handleError(ERROR_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
    }

    /**
     * The result of Google Play's purchase screen, from GoogleInAppBillingV3Activity: a paid
     * purchase's receipt is sent, anything else ends the purchase.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        if (purchaseCallback == null) {
            Logger.warn(TAG, "No purchase is waiting for a result.");
            return;
        }
        if (data == null) {
            handleError(ERROR_BAD_RESPONSE, "No data in the purchase result.");
            return;
        }
        int response = getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            if (response == BILLING_RESPONSE_RESULT_OK) {
                response = BILLING_RESPONSE_RESULT_USER_CANCELED;
            }
            handleError(response, "Purchase not completed: " + describeResponse(response));
            return;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (JSONException e) {
            handleError(ERROR_BAD_RESPONSE, "Purchase data is missing or broken.");
            return;
        }
        Logger.info(TAG, "Paid: " + purchase.productId + " for order " + purchase.developerPayload);
        sendReceipt(purchase);
    }

    /**
     * Ends the waiting purchase or check with an error; a purchase the buyer cancelled ends as not
     * paid, a check that found nothing with its result -4.
     */
    public void handleError(final int code, final String message) {
        Logger.error(TAG, "IAB error " + code + " (" + describeResponse(code) + "): " + message);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PurchaseCallback purchaseCb = purchaseCallback;
                OrphanedReceiptCallback orphanCb = orphanedReceiptCallback;
                purchaseCallback = null;
                orphanedReceiptCallback = null;
                if (purchaseCb != null) {
                    if (code == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                        purchaseCb.onFailure(code);
                    } else {
                        purchaseCb.onError(code, message);
                    }
                } else if (orphanCb != null) {
                    if (code == ERROR_NO_UNCONSUMED_ITEM) {
                        orphanCb.onResult(code);
                    } else {
                        orphanCb.onError(code, message);
                    }
                }
            }
        });
    }

    /**
     * Looks for a paid item that was never consumed and resends its receipt; the query runs on a
     * thread of its own (GoogleInAppBillingV3ControllerClosure).
     */
    public void checkOrphanedReceipt(OrphanedReceiptCallback callback) {
        if (isBusy()) {
            callback.onError(ERROR_BUSY, "Another purchase is in progress.");
            return;
        }
        orphanedReceiptCallback = callback;
        reportTag = null;
        price = null;
        if (!isEnabled()) {
            handleError(ERROR_BILLING_UNAVAILABLE, "Google in-app billing is not available.");
            return;
        }
        new Thread(new GoogleInAppBillingV3ControllerClosure(this)).start();
    }

    /**
     * @return the paid items not yet consumed
     */
    List<Purchase> requestUnconsumedItems() throws IabException {
        List<Purchase> items = new ArrayList<Purchase>();
        String continuationToken = null;
        do {
            IInAppBillingService service = billingService;
            if (service == null) {
                throw new IabException(ERROR_SERVICE_DISCONNECTED, "Billing service disconnected.");
            }
            Bundle owned;
            try {
                owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            } catch (RemoteException e) {
                throw new IabException(ERROR_REMOTE_EXCEPTION, "Remote exception while querying purchases.");
            }
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Cannot query owned items.");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                throw new IabException(ERROR_BAD_RESPONSE, "Owned items come without their data.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                try {
                    items.add(new Purchase(dataList.get(i), signatureList.get(i)));
                } catch (JSONException e) {
                    throw new IabException(ERROR_BAD_RESPONSE, "Purchase data is missing or broken.");
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return items;
    }

    /**
     * The query of unconsumed items has ended.
     */
    void onQueryFinished() {
        Logger.debug(TAG, "Owned items queried.");
    }

    /**
     * An orphaned item was found: the user is told that its receipt is resent
     * (GoogleInAppBillingV3ControllerClosure2), then it is.
     */
    void processUnconsumedPurchase(final Purchase purchase) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                reportTag = purchase.developerPayload;
                Logger.info(TAG, "Found the unsent receipt of order " + reportTag);
                // "Purchase data" / "Purchase data that was not sent was found.\nIt is sent again."
                String title = localize("\u8cfc\u5165\u30c7\u30fc\u30bf");
                String message = localize("\u9001\u4fe1\u3055\u308c\u3066\u3044\u306a\u3044\u8cfc\u5165\u30c7\u30fc\u30bf\u304c\u3042\u308a\u307e\u3059\u3002\n\u518d\u9001\u4fe1\u3057\u307e\u3059\u3002");
                try {
                    DialogManager.getInstance().showConfirm(title, message, localize("OK"),
                            new GoogleInAppBillingV3ControllerClosure2(GoogleInAppBillingV3Controller.this, purchase));
                } catch (SDKException e) {
                    Logger.warn(TAG, "could not show the resend dialog.", e);
                    sendReceipt(purchase);
                }
            }
        });
    }

    /**
     * Sends the purchase's receipt to the platform; once it has it, the item is consumed. If it
     * cannot be sent, the user may retry (GoogleInAppBillingV3ControllerCClosure).
     */
    void sendReceipt(final Purchase purchase) {
        Logger.info(TAG, "Sending the receipt of order " + purchase.developerPayload);
        try {
            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("orderId", purchase.developerPayload);
            params.put("productId", purchase.productId);
            params.put("price", price);
            params.put("purchaseData", purchase.originalJson);
            params.put("signature", purchase.signature);
            HtmlBuilder.createApiClient(false).callJsonRpc("bankreceipt.create", params, new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    Logger.debug(TAG, "Receipt accepted: " + response);
                    consume(purchase);
                }

                @Override
                public void onError(com.ralnevan.android.Error e, JSONObject response) {
                    Logger.warn(TAG, "Receipt not sent: " + e.getCode() + ":" + e.getDescription());
                    askRetry(purchase, new FailureInfo(e.getCode(), e.getDescription()));
                }
            });
        } catch (JSONException e) {
            handleError(ERROR_BAD_RESPONSE, "Cannot build the receipt.");
        } catch (SDKException e) {
            Logger.error(TAG, "Cannot send the receipt.", e);
            askRetry(purchase, new FailureInfo(ERROR_BILLING_UNAVAILABLE, "Ralnevan system is not ready."));
        }
    }

    private void askRetry(Purchase purchase, FailureInfo failure) {
        // "Network error" / "Purchase data could not be sent.\nSend it again?" / "Resend" / "Cancel"
        String title = localize("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30a8\u30e9\u30fc");
        String message = localize("\u8cfc\u5165\u30c7\u30fc\u30bf\u304c\u9001\u4fe1\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\n\u518d\u9001\u4fe1\u3057\u307e\u3059\u304b\uff1f");
        try {
            DialogManager.getInstance().showChoice(title, message, localize("\u518d\u9001\u4fe1"),
                    localize("\u30ad\u30e3\u30f3\u30bb\u30eb"),
                    new GoogleInAppBillingV3ControllerCClosure(new RetryAction(this, purchase), failure));
        } catch (SDKException e) {
            Logger.warn(TAG, "could not show the retry dialog.", e);
            handleError(failure.code, failure.message);
        }
    }

    /**
     * The platform has the receipt: the item is consumed and the waiting operation ends paid.
     */
    private void consume(Purchase purchase) {
        int response;
        try {
            response = billingService == null ? ERROR_SERVICE_DISCONNECTED
                    : billingService.consumePurchase(API_VERSION, context.getPackageName(), purchase.purchaseToken);
        } catch (RemoteException e) {
            response = ERROR_REMOTE_EXCEPTION;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            Logger.warn(TAG, "Item not consumed: " + describeResponse(response));
        }
        PurchaseCallback purchaseCb = purchaseCallback;
        OrphanedReceiptCallback orphanCb = orphanedReceiptCallback;
        purchaseCallback = null;
        orphanedReceiptCallback = null;
        new Timer(true).schedule(new GoogleInAppBillingV3ControllerClosure3(this), BALANCE_UPDATE_DELAY_MS);
        if (purchaseCb != null) {
            purchaseCb.onSuccess();
        } else if (orphanCb != null) {
            if (response == BILLING_RESPONSE_RESULT_OK) {
                orphanCb.onConsumed();
            } else {
                orphanCb.onResult(response);
            }
        }
    }

    /**
     * The billing service went away: a waiting operation ends with an error.
     */
    void onServiceLost() {
        billingSupported = false;
        if (isBusy()) {
            handleError(ERROR_SERVICE_DISCONNECTED, "Billing service disconnected.");
        }
    }

    private boolean isBusy() {
        return purchaseCallback != null || orphanedReceiptCallback != null;
    }

    private void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * @return the RESPONSE_CODE of a billing answer; Google Play leaves it out when it is 0
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        Logger.error(TAG, "Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
        return ERROR_BAD_RESPONSE;
    }

    static String describeResponse(int code) {
        switch (code) {
        case 0: return "OK";
        case 1: return "User canceled";
        case 2: return "Service unavailable";
        case 3: return "Billing unavailable";
        case 4: return "Item unavailable";
        case 5: return "Developer error";
        case 6: return "Error";
        case 7: return "Item already owned";
        case 8: return "Item not owned";
        case ERROR_NO_UNCONSUMED_ITEM: return "No unconsumed item";
        case ERROR_BILLING_UNAVAILABLE: return "Billing not available";
        case ERROR_BAD_RESPONSE: return "Bad response";
        case ERROR_REMOTE_EXCEPTION: return "Remote exception";
        case ERROR_SEND_INTENT_FAILED: return "Send intent failed";
        case ERROR_SERVICE_DISCONNECTED: return "Service disconnected";
        case ERROR_BUSY: return "Busy";
        default: return "Unknown response " + code;
        }
    }

    /**
     * One paid item as Google Play signed it: the purchase data (JSON) and its signature.
     */
    static final class Purchase {
        final String originalJson;
        final String signature;
        final String productId;
        final String purchaseToken;
        /** The platform's order id. */
        final String developerPayload;

        Purchase(String purchaseData, String signature) throws JSONException {
            if (purchaseData == null || signature == null) {
                throw new JSONException("no purchase data or signature");
            }
            JSONObject json = new JSONObject(purchaseData);
            this.originalJson = purchaseData;
            this.signature = signature;
            this.productId = json.getString("productId");
            this.purchaseToken = json.getString("purchaseToken");
            this.developerPayload = json.optString("developerPayload");
        }
    }

    static final class IabException extends Exception {
        final int response;
        final String message;

        IabException(int response, String message) {
            super(message);
            this.response = response;
            this.message = message;
        }
    }

    /** What a retry resends. */
    static final class RetryAction {
        final GoogleInAppBillingV3Controller controller;
        final Purchase purchase;

        RetryAction(GoogleInAppBillingV3Controller controller, Purchase purchase) {
            this.controller = controller;
            this.purchase = purchase;
        }
    }

    /** Why the receipt could not be sent. */
    static final class FailureInfo {
        final int code;
        final String message;

        FailureInfo(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
