/*
 * Runs in-app debit purchases against a JSON-RPC bank service and reports results to a
 * caller-supplied OnProcessTransactionWithDialogComplete as onSuccess, onError or onCancel.
 * startPurchase and purchaseItems each build a flow object that creates all its callbacks up
 * front. Those callbacks then chain asynchronous steps: bankstatus.get, then a transaction lookup
 * (PurchaseFlow) or an inventory lookup (ItemPurchaseFlow), then a balance check, a confirmation
 * dialog, and finally bankdebit.update or bankdebit.create followed by bankdebit.get. The flow
 * object holds the state its callbacks share: billing item, quantity and comment. The other static
 * methods are single RPCs that read or change one transaction's state and relay the parsed
 * Transaction or Error.
 */
package com.ralnevan.android.jp.debit;

import android.text.TextUtils;

import com.ralnevan.android.DialogManager;
import com.ralnevan.android.DialogManager.ChoiceCallback;
import com.ralnevan.android.Error;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Debit.BillingItem;
import com.ralnevan.android.bank.Debit.OnProcessTransactionComplete;
import com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete;
import com.ralnevan.android.bank.Debit.Transaction;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.jp.BalanceFactory.Balance;
import com.ralnevan.android.jp.BalanceFactory.OnGetBalanceComplete;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Text;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and is not instantiated in this code, so all per-purchase state lives in
 * the nested flow objects rather than in BankDebit.
 */
public final class BankDebit {

    /**
     * Handles the bankstatus.get reply for PurchaseFlow. When sales are enabled it looks up the
     * transaction whose id is the flow's comment string and hands the result to the flow's
     * TransactionCallback. Otherwise it shows the sales-stopped dialog and fails the flow with
     * 503.
     */
    public static final class BankStatusCallback extends BankStatusBaseCallback {
        protected PurchaseFlow flow;

        BankStatusCallback(PurchaseFlow flow) {
            this.flow = flow;
        }

        @Override
        public final void onSuccess(JSONObject obj) {
            Logger.debug("JPDebit", (new StringBuilder("getBankStatus - response from server:")).append(obj).toString());
            if (isEnabled(obj))
                getTransaction(flow.getComment(), flow.getTransactionCallback());
            else {
                // The error is reported right away rather than on dismissal; the dialog has no
                // callback, so the caller is not told when the user closes it.
                showSalesStoppedDialog();
                flow.getComplete().onError(new Error(503, "service unavailable"));
            }
        }

        /**
         * A server-reported error is forwarded unchanged to the flow's completion callback.
         */
        @Override
        public final void onError(Error error, JSONObject obj) {
            Logger.e("JPDebit", (new StringBuilder("getBankStatus - request failure: ")).append(error.getCode()).append(error.getDescription()).toString());
            flow.getComplete().onError(error);
        }

        /**
         * A connection failure has no server Error, so the Throwable is wrapped as
         * NETWORK_UNAVAILABLE before it is forwarded.
         */
        @Override
        public final void onFailure(Throwable error, String arg1) {
            Logger.e("JPDebit", (new StringBuilder("getBankStatus - request failure due to not connecting to the server: ")).append(error.getMessage()).toString());
            flow.getComplete().onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
        }
    }

    /**
     * Handles the bankstatus.get reply for ItemPurchaseFlow. After the enabled check it validates
     * the billing item given to purchaseItems and asks bankinventory.get for that item's price,
     * image URL and name, with the reply going to GetItemCallback.
     */
    public static final class BankStatusItemCallback extends BankStatusBaseCallback {
        protected ItemPurchaseFlow flow;

        BankStatusItemCallback(ItemPurchaseFlow flow) {
            this.flow = flow;
        }

        @Override
        public final void onSuccess(JSONObject obj) {
            Logger.debug("JPDebit", (new StringBuilder("getBankStatus - response from server:")).append(obj).toString());
            if (!isEnabled(obj)) {
                showSalesStoppedDialog();
                flow.getComplete().onError(new Error(503, "service unavailable"));
                return;
            }
            
            // The item is validated only after the status reply arrives. A null item, null
            // ItemData or empty id goes through this class's onError, which logs and forwards to
            // the flow; null is passed because there is no server body.
            BillingItem billingItem = flow.getBillingItem();
            if (billingItem == null) {
                onError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, new IllegalArgumentException("BillingItem is null.")), null);
                return;
            }
            ItemData itemData = billingItem.getItem();
            if (itemData == null) {
                onError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, new IllegalArgumentException("BillingItem.ItemData is null.")), null);
                return;
            }
            if (TextUtils.isEmpty(itemData.getId())) {
                onError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, new IllegalArgumentException("BillingItem.ItemData.id is null or empty string.")), null);
                return;
            }

            JSONObject obj1;
            JSONArray array;

            try {
                // createApiClient can throw SDKException when the SDK is not set up; that case is
                // mapped to RALNEVAN_NOT_INITIALIZED below.
                RpcClient rpcClient = HtmlBuilder.createApiClient(false);
                obj1 = new JSONObject();
                obj1.put("itemId", itemData.getId());
                array = new JSONArray();
                // The request body is {itemId: id, fields: ["price","imageUrl","name"]}.
                // GetItemCallback builds ItemData from whatever those fields return.
                array.put("price").put("imageUrl").put("name");
                obj1.put("fields", array);
                // The quantity is copied onto the flow because GetItemCallback replaces the flow's
                // BillingItem with a new one and reads the quantity from the flow.
                flow.setQuantity(billingItem.getQuantity());
                rpcClient.callJsonRpc("bankinventory.get", obj1, flow.getGetItemCallback());
            } catch (JSONException ex) {
                // A JSONException while building the request is reported as BAD_REQUEST, and no
                // RPC is sent.
                onError(new Error(ErrorMap.BAD_REQUEST, ex), null);
                return;
            } catch (SDKException ex) {
                onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex), null);
                return;
            }
        }

        @Override
        public final void onError(Error error, JSONObject obj) {
            Logger.e("JPDebit", (new StringBuilder("getBankStatus - request failure: ")).append(error.getCode()).append(error.getDescription()).toString());
            flow.getComplete().onError(error);
        }

        @Override
        public final void onFailure(Throwable error, String arg1) {
            Logger.e("JPDebit", (new StringBuilder("getBankStatus - request failure due to not connecting to the server: ")).append(error.getMessage()).toString());
            flow.getComplete().onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
        }
    }

    /**
     * Shared helpers for both bankstatus callbacks. super(null) passes null to
     * JsonResponseHandler, as the other handlers in this file also do.
     */
    protected static abstract class BankStatusBaseCallback extends JsonResponseHandler {
        BankStatusBaseCallback() {
            super(null);
        }

        /**
         * Shows a one-button confirm dialog with translated title, message and button label and no
         * callback. If the SDK is not initialized, the dialog is skipped and only logged, so
         * callers still go on to report their error.
         */
        protected static void showSalesStoppedDialog() {
            String title = Text.translate("\u8CA9\u58F2\u505C\u6B62");
            String message = Text.translate("\u73FE\u5728\u3053\u306E\u30B2\u30FC\u30E0\u3067\u306F\u30A2\u30A4\u30C6\u30E0\u8CA9\u58F2\u3092\u505C\u6B62\u3057\u3066\u304A\u308A\u307E\u3059");
            String buttonLabel = Text.translate("\u9589\u3058\u308B");
            try {
                DialogManager.getInstance().showConfirm(title, message, buttonLabel, null);
            } catch (SDKException ex) {
                Logger.e("JPDebit", "Ralnevan is not initialized.", ex);
            }
        }

        /**
         * bankstatus の応答で "enabled" が true であるかのチェック
         */
        protected static boolean isEnabled(JSONObject obj) {
            // Starts false, so a null response, a missing key, or a value that cannot be read as a
            // boolean all count as sales stopped.
            boolean enabled = false;
            if (obj != null && obj.has("enabled")) {
                try {
                    enabled = obj.getBoolean("enabled");
                } catch (JSONException ex) {
                    Logger.e("JPDebit", "cannot fetch \"enabled\" value as boolean value.", ex);
                }
            }
            return enabled;
        }
    }

    /**
     * Buttons of PurchaseFlow's buy-confirmation dialog. Negative ends the flow with onCancel;
     * positive calls continueTransaction, which moves the existing transaction to authorized.
     */
    public static final class ContinueDialogListener implements ChoiceCallback {
        protected PurchaseFlow flow;

        public ContinueDialogListener(PurchaseFlow flow) {
            this.flow = flow;
        }

        @Override
        public final void onNegative() {
            flow.getComplete().onCancel();
        }

        @Override
        public final void onPositive() {
            flow.continueTransaction();
        }
    }
    
    /**
     * Handles the bankinventory.get reply for ItemPurchaseFlow. It rebuilds the flow's BillingItem
     * from the returned item data plus the quantity saved earlier, then requests the balance,
     * whose reply goes to ItemBalanceCallback.
     */
    public static final class GetItemCallback extends JsonResponseHandler {
        protected ItemPurchaseFlow flow;

        GetItemCallback(ItemPurchaseFlow flow) {
            super(null);
            this.flow = flow;
        }

        @Override
        public final void onError(Error error, JSONObject obj) {
            Logger.e("JPDebit", (new StringBuilder("getItem - request failure: ")).append(error.getCode()).append(error.getDescription()).toString());
            flow.getComplete().onError(error);
        }

        @Override
        public final void onSuccess(JSONObject obj) {
            Logger.debug("JPDebit", (new StringBuilder("getItem - response from server:")).append(obj).toString());
            BillingItem item = new BillingItem();
            // The server's item data replaces the item passed to purchaseItems, so the price and
            // name used in the balance check and dialogs come from this reply, not from the
            // caller.
            ItemData itemData = ItemData.createFromJson(obj);
            item.setItem(itemData);
            item.setQuantity(flow.getQuantity());
            flow.setBillingItem(item);

            (BalanceFactory.create(this)).getBalance(flow.getBalanceCallback());
        }

        @Override
        public final void onFailure(Throwable error, String arg1) {
            Logger.e("JPDebit", (new StringBuilder("getItem - request failure due to not connecting to the server: ")).append(error.getMessage()).toString());
            flow.getComplete().onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
        }
    }

    /**
     * Adapts a bankdebit.get JSON reply to OnProcessTransactionComplete by parsing it into a
     * Transaction. getTransaction and getPendingTransaction both use it.
     */
    protected static final class GetTransactionCallback extends JsonResponseHandler {
        protected OnProcessTransactionComplete complete;
        GetTransactionCallback(OnProcessTransactionComplete complete) {
            super(null);
            this.complete = complete;
        }
        
        @Override
        public final void onSuccess(JSONObject response) {
            Logger.debug("JPDebit", (new StringBuilder("getTransaction - response from server:")).append(response).toString());
            complete.onSuccess(com.ralnevan.android.bank.Debit.Transaction.createFromJson(response));
        }

        @Override
        public final void onError(Error error, JSONObject obj) {
            Logger.e("JPDebit", (new StringBuilder("getTransaction - request failure: ")).append(error.getCode()).append(error.getDescription()).toString());
            complete.onError(error);
        }

        @Override
        public final void onFailure(Throwable th, String arg1) {
            Logger.e("JPDebit", (new StringBuilder("getTransaction - request failure due to not connecting to the server: ")).append(th.getMessage()).toString());
            complete.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, th));
        }
    }
    
    /**
     * Buttons of ItemPurchaseFlow's not-enough-balance dialog. completeListener must be set before
     * the dialog is shown, as showNotEnoughBalanceWarning does; negative cancels the flow at once.
     */
    public static final class ItemDialogListener implements ChoiceCallback {
        protected ItemPurchaseFlow flow;
        protected OnDialogComplete completeListener;

        public ItemDialogListener(ItemPurchaseFlow flow) {
            this.flow = flow;
        }

        @Override
        public final void onNegative() {
            flow.getComplete().onCancel();
        }

        @Override
        public final void onPositive() {
            // The flow is not completed here. The OnDialogComplete set by
            // showNotEnoughBalanceWarning calls onCancel when the bank UI reports dismissal.
            Service.showBankUi(completeListener);
        }

        public final void setCompleteListener(OnDialogComplete completeListener) {
            this.completeListener = completeListener;
        }
    }

    /**
     * Chooses what to show after the balance lookup for ItemPurchaseFlow: a restricted-balance
     * error, a not-enough-balance choice, or the buy confirmation whose positive button creates
     * the transaction.
     */
    public static final class ItemBalanceCallback implements OnGetBalanceComplete {
        protected ItemPurchaseFlow flow;

        public ItemBalanceCallback(ItemPurchaseFlow flow) {
            this.flow = flow;
        }

        @Override
        public final void onError(Error error) {
            flow.getComplete().onError(error);
        }

        @Override
        public final void onSuccess(Balance balanc) {
            // Any state other than exactly "enabled" counts as restricted. The 409 error is
            // reported whether or not the warning dialog could be shown.
            if (!balanc.state.equals("enabled")) {
                try {
                    showBalanceStateWarning();
                    flow.getComplete().onError(new Error(409, "User's balance is restricted"));
                } catch (SDKException ex) {
                    Logger.e("JPDebit", "could not execute showBalanceStateWarning()", ex);
                    flow.getComplete().onError(new Error(409, "User's balance is restricted"));
                }
            }
            else {
                BillingItem item = flow.getBillingItem();
                // The total is unit price times quantity. For example, price 120 and quantity 3
                // give 360: a balance of 300 takes the warning branch, while a balance of 360 or
                // 500 reaches the confirm dialog.
                int necessaryAmount = item.getItem().getPrice() * item.getQuantity();
                if (balanc.balance < necessaryAmount) {
                    try {
                        // When the dialog is shown, the flow stays open until the user picks a
                        // button. Only when it cannot be shown is the flow cancelled here.
                        showNotEnoughBalanceWarning();
                    } catch (SDKException ex) {
                        Logger.e("JPDebit", "could not execute showNotEnoughBalanceWarning()", ex);
                        flow.getComplete().onCancel();
                    }
                }
                else {
                    try {
                        showBuyConfirmDialog(item.getItem().getName(), item.getQuantity(), necessaryAmount, balanc.balance);
                    } catch (SDKException ex) {
                        Logger.e("JPDebit", "could not show ItemPurchaseConfirmation dialog.", ex);
                        // Falls back to the confirm listener's negative button, so the flow ends
                        // with onCancel, the same as the user pressing cancel.
                        flow.getConfirmListener().onNegative();
                    }
                }
            }
        }

        /**
         * Dialog has no callback. It throws SDKException instead of catching it, so onSuccess can
         * still report the 409 error in its catch.
         */
        private void showBalanceStateWarning() throws SDKException {
            String title = Text.translate("\u8CFC\u5165\u5236\u9650");
            String message = Text.translate("\u8CFC\u5165\u5236\u9650\u306E\u305F\u3081\u8CFC\u5165\u3059\u308B\u4E8B\u304C\u3067\u304D\u307E\u305B\u3093");
            String buttonLabel = Text.translate("\u9589\u3058\u308B");
            DialogManager.getInstance().showConfirm(title, message, buttonLabel, null);
        }
        
        private void showNotEnoughBalanceWarning() throws SDKException {
            // Handed to ItemDialogListener so the flow ends with onCancel when the bank UI reports
            // dismissal. Nothing here re-runs the balance check after the user returns.
            OnDialogComplete listener = new OnDialogComplete() {
                @Override
                public final void onDismiss() {
                    flow.getComplete().onCancel();
                }
            };
            String title = Text.translate("\u8CFC\u5165");
            // The SDK's currency name is placed in front of the translated message text.
            String message = RalnevanSdk.getInstance().getCurrencyName() + Text.translate("\u304C\u8DB3\u308A\u306A\u3044\u305F\u3081\u8CFC\u5165\u3059\u308B\u4E8B\u304C\u3067\u304D\u307E\u305B\u3093");
            String positiveButtonLabel = Text.translate("\u8CFC\u5165\u30DA\u30FC\u30B8\u3078");
            String negativeButtonLabel = Text.translate("\u9589\u3058\u308B");
            ItemDialogListener dialogListener = flow.getDialogListener();
            dialogListener.setCompleteListener(listener);
            // The same ItemDialogListener instance is reused, so its completeListener is
            // overwritten each time this dialog is shown.
            DialogManager.getInstance().showChoice(title, message, positiveButtonLabel, negativeButtonLabel, dialogListener);
        }
        
        /**
         * String.format fills positional specifiers %1$s to %6$s with name, quantity, total,
         * currency unit, balance and currency unit again. A translation that drops or reorders
         * them changes which value appears where.
         */
        private void showBuyConfirmDialog(String name, int quantity, int totalPrice, int myBalance) throws SDKException {
            String title = Text.translate("\u30A2\u30A4\u30C6\u30E0\u8CFC\u5165\u78BA\u8A8D");
            String currency = RalnevanSdk.getInstance().getCurrencyUnit();
            String message = String.format(Text
                    .translate("\u300C%1$s\u300D%2$d\u500B\u3092%3$d %4$s\u3067\u8CFC\u5165\u3057\u307E\u3059\u3002\n\u73FE\u5728\u306E\u6B8B\u9AD8\uFF1A%5$d %6$s"),
                    name, quantity, totalPrice, currency, myBalance, currency);
            String positiveButtonLabel = Text.translate("\u8CFC\u5165"); 
            String negativeButtonLabel = Text.translate("\u30AD\u30E3\u30F3\u30BB\u30EB");
            
            // The positive button goes to ConfirmDialogListener, which calls createTransaction;
            // the negative button cancels.
            DialogManager.getInstance().showChoice(title, message, positiveButtonLabel, negativeButtonLabel, flow.getConfirmListener());
        }
        
    }

    /**
     * Holds per-call state for purchaseItems. It owns one instance of each callback, all pointing
     * back at this flow, so the asynchronous steps share billingItem, quantity and comment. Order:
     * bankstatus.get, bankinventory.get, balance, confirmation dialog, bankdebit.create, then
     * bankdebit.get for the new id.
     */
    public static final class ItemPurchaseFlow {
        protected CreateTransactionCallback createCallback;
        protected BillingItem billingItem;
        protected ItemBalanceCallback balanceCallback;
        protected BankStatusItemCallback bankStatusCallback;
        /**
         * Despite the name, this holds the bankinventory.get handler, which getGetItemCallback
         * returns.
         */
        protected GetItemCallback transactionCallback;
        protected ForwardingTransactionCallback forwardCallback;
        protected ItemDialogListener dialogListener;
        protected ConfirmDialogListener confirmListener;
        protected String comment;
        /**
         * Kept apart from billingItem because GetItemCallback replaces billingItem and takes the
         * quantity from here.
         */
        protected int quantity;
        protected com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete complete;

        ItemPurchaseFlow(com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete complete) {
            this.complete = complete;
            bankStatusCallback = new BankStatusItemCallback(this);
            transactionCallback = new GetItemCallback(this);
            balanceCallback = new ItemBalanceCallback(this);
            confirmListener = new ConfirmDialogListener(this);
            dialogListener = new ItemDialogListener(this);
            createCallback = new CreateTransactionCallback(this);
            forwardCallback = new ForwardingTransactionCallback(this);
        }

        public final com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete getComplete() {
            return this.complete;
        }

        public final BillingItem getBillingItem() {
            return billingItem;
        }

        public final void setBillingItem(BillingItem billingItem) {
            this.billingItem = billingItem;
        }

        public final GetItemCallback getGetItemCallback() {
            return this.transactionCallback;
        }

        public final BankStatusItemCallback getBankStatusCallback() {
            return bankStatusCallback;
        }

        public final ForwardingTransactionCallback getForwardCallback() {
            return this.forwardCallback;
        }

        public final ItemBalanceCallback getBalanceCallback() {
            return balanceCallback;
        }

        public final int getQuantity() {
            return quantity;
        }

        public final void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public final void setComment(String comment) {
            this.comment = comment;
        }

        public final ConfirmDialogListener getConfirmListener() {
            return confirmListener;
        }

        public final ItemDialogListener getDialogListener() {
            return dialogListener;
        }

        /**
         * 購買取引の作成を行う
         */
        protected final void createTransaction() {
            // Builds {transaction: {items: [{item: {id}, quantity}], comment, state:
            // "authorized"}} from the server-fetched item. A null comment leaves that key out,
            // since org.json's put removes a key given null.
            try {
                RpcClient rpcClient = HtmlBuilder.createApiClient(false);
                JSONObject obj = new JSONObject();
                obj.put("id", billingItem.getItem().getId());
                JSONObject itemObj = new JSONObject();
                itemObj.put("item", obj);
                itemObj.put("quantity", billingItem.getQuantity());
                JSONArray itemsArray = new JSONArray();
                itemsArray.put(itemObj);
                JSONObject json = new JSONObject();
                json.put("items", itemsArray);
                json.put("comment", comment);
                json.put("state", "authorized");
                JSONObject createObj = new JSONObject();
                createObj.put("transaction", json);
                rpcClient.callJsonRpc("bankdebit.create", createObj, createCallback);
            } catch (JSONException ex) {
                // Build and SDK failures end the flow directly through complete, without creating
                // a transaction.
                complete.onError(new Error(ErrorMap.BAD_REQUEST, ex));
            } catch (SDKException ex) {
                complete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex));
            }
        }

        /**
         * 購買取引作成のコールバック
         */
        public static final class CreateTransactionCallback extends JsonResponseHandler {
            /**
             * Flow whose completion callback receives create errors, and whose
             * ForwardingTransactionCallback receives the follow-up lookup.
             */
            protected ItemPurchaseFlow flow;

            CreateTransactionCallback(ItemPurchaseFlow flow) {
                super(null);
                this.flow = flow;
            }

            @Override
            public final void onError(Error error, JSONObject obj) {
                Logger.e("JPDebit", (new StringBuilder("executeCreateTransaction - request failure: ")).append(error.getCode()).append(error.getDescription()).toString());
                flow.getComplete().onError(error);
            }

            @Override
            public final void onSuccess(JSONObject response) {
                String transactionId;
                Logger.debug("JPDebit", (new StringBuilder("executeCreateTransaction - response from server:")).append(response).toString());
                try {
                    // The create reply's "result" string is taken as the new transaction's id. If
                    // it is missing or not readable, the flow fails with
                    // SERVER_UNEXPECTED_RESPONSE and no lookup is made.
                    transactionId = response.getString("result");
                } catch (JSONException ex) {
                    Logger.e("JPDebit", (new StringBuilder("executeCreateTransaction - request failure due to not connecting to the server: ")).append(ex.getMessage()).toString());
                    flow.getComplete().onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, ex));
                    return;
                }
                /* 作成に成功した場合引き続き取引データを取得 */
                getTransaction(transactionId, flow.getForwardCallback());
            }

            @Override
            public final void onFailure(Throwable error, String arg1) {
                Logger.e("JPDebit", (new StringBuilder("executeCreateTransaction - request failure due to not connecting to the server: ")).append(error.getMessage()).toString());
                flow.getComplete().onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
            }
        }
        
        /**
         * Last step of ItemPurchaseFlow: passes the fetched transaction straight to the caller's
         * onSuccess. Unlike TransactionCallback, it checks neither state nor item count.
         */
        public static final class ForwardingTransactionCallback implements OnProcessTransactionComplete {
            protected ItemPurchaseFlow flow;

            ForwardingTransactionCallback(ItemPurchaseFlow flow) {
                this.flow = flow;
            }

            @Override
            public final void onError(Error error) {
                Logger.e("JPDebit", (new StringBuilder("getTransaction - request failure: ")).append(error.getCode()).append(error.getDescription()).toString());
                flow.getComplete().onError(error);
            }

            @Override
            public final void onSuccess(Transaction transaction) {
                Logger.debug("JPDebit", (new StringBuilder("getTransaction - response from server:")).append(transaction).toString());
                flow.getComplete().onSuccess(transaction);
            }
        }
        
        /**
         * Buttons of ItemPurchaseFlow's buy confirmation. Negative ends with onCancel; positive
         * starts bankdebit.create through createTransaction.
         */
        public static final class ConfirmDialogListener implements ChoiceCallback {
            protected ItemPurchaseFlow flow;

            public ConfirmDialogListener(ItemPurchaseFlow flow) {
                this.flow = flow;
            }

            @Override
            public final void onNegative() {
                flow.getComplete().onCancel();
            }

            @Override
            public final void onPositive() {
                flow.createTransaction();
            }
        }
    }
    
    /**
     * Buttons of PurchaseFlow's not-enough-balance dialog. It works like ItemDialogListener:
     * negative cancels, and positive opens the bank UI with the listener that cancels on
     * dismissal.
     */
    public static final class PurchaseDialogListener implements ChoiceCallback {
        protected PurchaseFlow flow;
        protected OnDialogComplete completeListener;

        public PurchaseDialogListener(PurchaseFlow flow) {
            this.flow = flow;
        }

        @Override
        public final void onNegative() {
            flow.getComplete().onCancel();
        }

        @Override
        public final void onPositive() {
            Service.showBankUi(completeListener);
        }

        public final void setCompleteListener(OnDialogComplete completelistener) {
            completeListener = completelistener;
        }
    }

    /**
     * Holds per-call state for startPurchase, where the comment string names an existing
     * transaction. Order: bankstatus.get, bankdebit.get for that id, TransactionCallback
     * validation, balance check, confirm dialog, then bankdebit.update to authorized.
     */
    public static final class PurchaseFlow {
        protected BankStatusCallback bankStatusCallback;
        protected TransactionCallback transactionCallback;
        protected BillingItem billingItem;
        protected BalanceCallback balanceCallback;
        protected ContinueTransactionCallback continueHandler;
        /**
         * Sent as the transaction id both by BankStatusCallback's lookup and by
         * continueTransaction, so both requests address the same transaction.
         */
        protected String comment;
        protected com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete complete;
        protected ContinueDialogListener continueListener;
        protected PurchaseDialogListener purchaseListener;

        PurchaseFlow(com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete complete) {
            this.complete = complete;
            bankStatusCallback = new BankStatusCallback(this);
            transactionCallback = new TransactionCallback(this);
            balanceCallback = new BalanceCallback(this);
            continueListener = new ContinueDialogListener(this);
            purchaseListener = new PurchaseDialogListener(this);
            continueHandler = new ContinueTransactionCallback(this);
        }

        public final com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete getComplete() {
            return this.complete;
        }

        public final BankStatusCallback getBankStatusCallback() {
            return bankStatusCallback;
        }

        public final ContinueDialogListener getContinueListener() {
            return this.continueListener;
        }

        public final PurchaseDialogListener getPurchaseListener() {
            return this.purchaseListener;
        }

        public final TransactionCallback getTransactionCallback() {
            return this.transactionCallback;
        }

        public final BalanceCallback getBalanceCallback() {
            return this.balanceCallback;
        }

        public final String getComment() {
            return comment;
        }

        public final BillingItem getBillingItem() {
            return billingItem;
        }

        public final void setBillingItem(BillingItem billingItem) {
            this.billingItem = billingItem;
        }

        public final void setComment(String comment) {
            this.comment = comment;
        }

        /**
         * Moves the transaction named by comment to state authorized. ContinueTransactionCallback
         * parses the reply, and that parsed Transaction is the flow's success result.
         */
        protected final void continueTransaction() {
            try {
                RpcClient rpcClient = HtmlBuilder.createApiClient(false);
                JSONObject obj = new JSONObject();
                obj.put("transactionId", comment);
                JSONObject json = new JSONObject();
                json.put("state", "authorized");
                obj.put("transaction", json);
                rpcClient.callJsonRpc("bankdebit.update", obj, continueHandler);
            } catch (JSONException ex) {
                complete.onError(new Error(ErrorMap.BAD_REQUEST, ex));
            } catch (SDKException ex) {
                complete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex));
            }
        }
        /**
         * Makes the same decisions as ItemBalanceCallback, but the confirmation goes to
         * ContinueDialogListener, so accepting authorizes the existing transaction instead of
         * creating one.
         */
        public static final class BalanceCallback implements OnGetBalanceComplete {
            protected PurchaseFlow flow;

            public BalanceCallback(PurchaseFlow flow) {
                this.flow = flow;
            }

            @Override
            public final void onError(Error error) {
                flow.getComplete().onError(error);
            }

            @Override
            public final void onSuccess(Balance balanc) {
                // Any state but "enabled" fails with 409, even if the warning dialog could not be
                // shown.
                if (!balanc.state.equals("enabled")) {
                    try {
                        showBalanceStateWarning();
                        flow.getComplete().onError(new Error(409, "User's balance is restricted"));
                    } catch (SDKException ex) {
                        Logger.e("JPDebit", "could not execute showBalanceStateWarning()", ex);
                        flow.getComplete().onError(new Error(409, "User's balance is restricted"));
                    }
                }
                else {
                    BillingItem item = flow.getBillingItem();
                    // Price and quantity here come from the transaction's single item stored by
                    // TransactionCallback. For example, price 50 and quantity 2 need 100, so a
                    // balance of 99 shows the warning.
                    int necessaryAmount = item.getItem().getPrice() * item.getQuantity();
                    if (balanc.balance < necessaryAmount) {
                        try {
                            showNotEnoughBalanceWarning();
                        } catch (SDKException ex) {
                            Logger.e("JPDebit", "could not execute showNotEnoughBalanceWarning()", ex);
                            flow.getComplete().onCancel();
                        }
                    }
                    else {
                        try {
                            showBuyConfirmDialog(item.getItem().getName(), item.getQuantity(), necessaryAmount, balanc.balance);
                        } catch (SDKException ex) {
                            Logger.e("JPDebit", "could not show ItemPurchaseConfirmation dialog.", ex);
                            // Same outcome as the user pressing cancel: onCancel on the caller's
                            // callback.
                            flow.getContinueListener().onNegative();
                        }
                    }
                }
            }

            private void showBalanceStateWarning() throws SDKException {
                String title = Text.translate("\u8CFC\u5165\u5236\u9650");
                String message = Text.translate("\u8CFC\u5165\u5236\u9650\u306E\u305F\u3081\u8CFC\u5165\u3059\u308B\u4E8B\u304C\u3067\u304D\u307E\u305B\u3093");
                String buttonLabel = Text.translate("\u9589\u3058\u308B");
                DialogManager.getInstance().showConfirm(title, message, buttonLabel, null);
            }
            
            private void showNotEnoughBalanceWarning() throws SDKException {
                // Ends the flow with onCancel once the bank UI opened from this dialog reports
                // dismissal.
                OnDialogComplete listener = new OnDialogComplete() {
                    @Override
                    public final void onDismiss() {
                        flow.getComplete().onCancel();
                    }
                };
                String title = Text.translate("\u8CFC\u5165");
                String message = RalnevanSdk.getInstance().getCurrencyName() + Text.translate("\u304C\u8DB3\u308A\u306A\u3044\u305F\u3081\u8CFC\u5165\u3059\u308B\u4E8B\u304C\u3067\u304D\u307E\u305B\u3093");
                String positiveButtonLabel = Text.translate("\u8CFC\u5165\u30DA\u30FC\u30B8\u3078");
                String negativeButtonLabel = Text.translate("\u9589\u3058\u308B");
                // The shared PurchaseDialogListener gets its completeListener set here, before the
                // dialog can call onPositive.
                PurchaseDialogListener dialogListener = flow.getPurchaseListener();
                dialogListener.setCompleteListener(listener);
                DialogManager.getInstance().showChoice(title, message, positiveButtonLabel, negativeButtonLabel, dialogListener);
            }
            
            private void showBuyConfirmDialog(String name, int quantity, int totalPrice, int myBalance) throws SDKException {
                String title = Text.translate("\u30A2\u30A4\u30C6\u30E0\u8CFC\u5165\u78BA\u8A8D");
                String currency = RalnevanSdk.getInstance().getCurrencyUnit();
                String message = String.format(Text
                        .translate("\u300C%1$s\u300D%2$d\u500B\u3092%3$d %4$s\u3067\u8CFC\u5165\u3057\u307E\u3059\u3002\n\u73FE\u5728\u306E\u6B8B\u9AD8\uFF1A%5$d %6$s"),
                        name, quantity, totalPrice, currency, myBalance, currency);
                String positiveButtonLabel = Text.translate("\u8CFC\u5165"); 
                String negativeButtonLabel = Text.translate("\u30AD\u30E3\u30F3\u30BB\u30EB");
                
                // Positive leads to continueTransaction; negative leads to onCancel.
                DialogManager.getInstance().showChoice(title, message, positiveButtonLabel, negativeButtonLabel, flow.getContinueListener());
            }
        }
        
        /**
         * Handles the bankdebit.update reply from continueTransaction. The parsed Transaction is
         * the flow's final success value.
         */
        public static final class ContinueTransactionCallback extends JsonResponseHandler {
            protected PurchaseFlow flow;

            ContinueTransactionCallback(PurchaseFlow flow) {
                super(null);
                this.flow = flow;
            }

            @Override
            public final void onSuccess(JSONObject obj) {
                Logger.debug("JPDebit", (new StringBuilder("executeContinueTransaction - response from server:"))
                        .append(obj).toString());
                flow.getComplete().onSuccess(Debit.Transaction.createFromJson(obj));
            }

            @Override
            public final void onError(Error error, JSONObject obj) {
                Logger.e("JPDebit", (new StringBuilder("executeContinueTransaction - request failure: ")).append(error.getCode()).append(error.getDescription()).toString());
                flow.getComplete().onError(error);
            }

            @Override
            public final void onFailure(Throwable error, String arg1) {
                Logger.e("JPDebit", (new StringBuilder("executeContinueTransaction - request failure due to not connecting to the server: ")).append(error.getMessage()).toString());
                flow.getComplete().onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
            }
        }
        /**
         * Validates the transaction fetched for PurchaseFlow before any balance request. The flow
         * can go on only if the state is "new" and there is exactly one item.
         */
        public static final class TransactionCallback implements OnProcessTransactionComplete {
            protected PurchaseFlow flow;

            TransactionCallback(PurchaseFlow flow) {
                this.flow = flow;
            }

            @Override
            public final void onError(Error error) {
                Logger.e("JPDebit", (new StringBuilder("getTransaction - request failure: ")).append(error.getCode()).append(error.getDescription()).toString());
                flow.getComplete().onError(error);
            }

            @Override
            public final void onSuccess(Transaction transaction) {
                Logger.debug("JPDebit", (new StringBuilder("getTransaction - response from server:")).append(transaction).toString());

                // For example, a transaction already in another state fails with 409 naming that
                // state, and one with two items fails with 400.
                if (!transaction.getState().equals("new"))
                    flow.getComplete().onError(new Error(409, (new StringBuilder("Transaction State should be \"new\" and was ")).append(transaction.getState()).toString()));
                else if (transaction.getItems().size() != 1)
                    flow.getComplete().onError(new Error(400, "Invalid Transaction. only one item can be bought per transaction"));
                else {
                    // The single item, cast to BillingItem, becomes the flow's item, which
                    // BalanceCallback reads for price, quantity and name.
                    flow.setBillingItem((BillingItem) transaction.getItems().get(0));
                    BalanceFactory.create(this).getBalance(flow.getBalanceCallback());
                }
            }
        }
    }
    
    /**
     * BillingItem で複数個商品がある場合はエラーとなる<br />
     */
    public static void purchaseItems(ArrayList<BillingItem> billingitems, String comment, OnProcessTransactionWithDialogComplete complete) {
        // Exactly one item is accepted. A null list or any other size fails with 400 before any
        // request is sent.
        if(billingitems == null || billingitems.size() != 1) {
            complete.onError(new Error(400, "Invalid Parameter. size of BillingItems must be 1 for now."));
            return;
        }

        try {
            // The client is created before the item's null check, so an uninitialized SDK is
            // reported even when the item is null.
            RpcClient rpcClient = HtmlBuilder.createApiClient(false);
            BillingItem billingItem = billingitems.get(0);
            if(billingItem == null) {
                complete.onError(new Error(400, "Invalid Parameter. BillingItem instance is null."));
                return;
            }

            JSONObject obj = new JSONObject();
            obj.put("appId", "@app");
            // Quantity, comment and item are stored on a new flow. The item's fields are validated
            // only when BankStatusItemCallback receives the status reply.
            ItemPurchaseFlow flowHandler = new ItemPurchaseFlow(complete);
            flowHandler.setQuantity(billingItem.getQuantity());
            flowHandler.setComment(comment);
            flowHandler.setBillingItem(billingItem);
            rpcClient.callJsonRpc("bankstatus.get", obj, flowHandler.getBankStatusCallback());
        } catch (JSONException ex) {
            complete.onError(new Error(ErrorMap.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            complete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Starts a PurchaseFlow that uses comment as the id of a transaction that must already be in
     * state "new". No arguments are checked before bankstatus.get is sent.
     */
    public static void startPurchase(String comment, OnProcessTransactionWithDialogComplete complete) {
        try {
            RpcClient client = HtmlBuilder.createApiClient(false);
            PurchaseFlow flowHandler = new PurchaseFlow(complete);
            flowHandler.setComment(comment);
            JSONObject obj = new JSONObject();
            obj.put("appId", "@app");
            client.callJsonRpc("bankstatus.get", obj, flowHandler.getBankStatusCallback());
        } catch (JSONException ex) {
            complete.onError(new Error(ErrorMap.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            complete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Sets the given transaction's state to canceled through bankdebit.update;
     * ProcessTransactionCallback parses the reply.
     */
    public static void cancelTransaction(String transactionId, OnProcessTransactionComplete complete) {
        try {
            RpcClient rpcClient = HtmlBuilder.createApiClient(false);
            JSONObject obj = new JSONObject();
            obj.put("transactionId", transactionId);
            JSONObject json = new JSONObject();
            json.put("state", "canceled");
            obj.put("transaction", json);
            rpcClient.callJsonRpc("bankdebit.update", obj, new ProcessTransactionCallback(complete));
        } catch (JSONException ex) {
            complete.onError(new Error(ErrorMap.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            complete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Sets the given transaction's state to closed through bankdebit.update, with the same reply
     * handling as cancelTransaction.
     */
    public static void closeTransaction(String transactionId, OnProcessTransactionComplete complete) {
        try {
            RpcClient rpcClient = HtmlBuilder.createApiClient(false);
            JSONObject obj = new JSONObject();
            obj.put("transactionId", transactionId);
            JSONObject json = new JSONObject();
            json.put("state", "closed");
            obj.put("transaction", json);
            rpcClient.callJsonRpc("bankdebit.update", obj, new ProcessTransactionCallback(complete));
        } catch (JSONException ex) {
            complete.onError(new Error(ErrorMap.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            complete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * 取引データの取得を行う
     */
    public static void getTransaction(String transactionId, OnProcessTransactionComplete complete) {
        // Besides the id, the request carries a transaction object with state "open". Both flows
        // reach their transaction through this method.
        try {
            RpcClient rpcClient = HtmlBuilder.createApiClient(false);
            JSONObject obj = new JSONObject();
            obj.put("transactionId", transactionId);
            JSONObject json = new JSONObject();
            json.put("state", "open");
            obj.put("transaction", json);
            rpcClient.callJsonRpc("bankdebit.get", obj, new GetTransactionCallback(complete));
        } catch (JSONException ex) {
            complete.onError(new Error(ErrorMap.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            complete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * ユーザーの open 状態の取引を取得する
     */
    public static void getPendingTransaction(OnProcessTransactionComplete complete) {
        // Same request as getTransaction but without a transactionId, leaving only the state
        // object.
        try {
            RpcClient rpcClient = HtmlBuilder.createApiClient(false);
            JSONObject obj = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("state", "open");
            obj.put("transaction", json);
            rpcClient.callJsonRpc("bankdebit.get", obj, new GetTransactionCallback(complete));
        } catch (JSONException ex) {
            complete.onError(new Error(ErrorMap.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            complete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * 取引の状態を open に更新する
     */
    public static void reopenTransaction(String transactionId, OnProcessTransactionComplete complete) {
        // Sends the same update shape as cancelTransaction and closeTransaction, with state
        // "open".
        try {
            RpcClient rpcClient = HtmlBuilder.createApiClient(false);
            JSONObject obj = new JSONObject();
            obj.put("transactionId", transactionId);
            JSONObject json = new JSONObject();
            json.put("state", "open");
            obj.put("transaction", json);
            rpcClient.callJsonRpc("bankdebit.update", obj, new ProcessTransactionCallback(complete));
        } catch (JSONException ex) {
            complete.onError(new Error(ErrorMap.BAD_REQUEST, ex));
        } catch (SDKException ex) {
            complete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex));
        }
    }

    /**
     * Shared by the three bankdebit.update helpers. It parses the reply into a Transaction for
     * onSuccess, forwards server errors unchanged, and wraps connection failures as
     * NETWORK_UNAVAILABLE.
     */
    protected static final class ProcessTransactionCallback extends JsonResponseHandler {
        protected OnProcessTransactionComplete complete;
        
        ProcessTransactionCallback(OnProcessTransactionComplete complete) {
            super(null);
            this.complete = complete;
        }

        @Override
        public final void onSuccess(JSONObject response) {
            Logger.debug("JPDebit", (new StringBuilder("processTransaction - response from server:")).append(response).toString());
            complete.onSuccess(com.ralnevan.android.bank.Debit.Transaction.createFromJson(response));
        }

        @Override
        public final void onError(Error error, JSONObject obj) {
            Logger.e("JPDebit", (new StringBuilder("processTransaction - request failure: ")).append(error.getCode()).append(error.getDescription()).toString());
            complete.onError(error);
        }

        @Override
        public final void onFailure(Throwable th, String arg1) {
            Logger.e("JPDebit", (new StringBuilder("processTransaction - request failure due to not connecting to the server: ")).append(th.getMessage()).toString());
            complete.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, th));
        }
    }
}
