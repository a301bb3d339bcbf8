/*
 * Gives a fixed set of caller classes a provider that asks the server for the virtual currency
 * balance over JSON-RPC. The caller check happens once, in create. Each getBalance call then
 * builds a new client and request, and BalanceResponseHandler turns the reply into a Balance or an
 * Error for the caller's OnGetBalanceComplete. Failures while building the request are reported
 * through that same callback instead of being thrown.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Platform;
import com.ralnevan.android.bank.Account;
import com.ralnevan.android.jp.debit.BankDebit.GetItemCallback;
import com.ralnevan.android.jp.debit.BankDebit.PurchaseFlow.TransactionCallback;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class BalanceFactory
{
    
    /**
     * Virtual currency balance returned by the server.
     */
    public static class Balance
    {
        public int    balance;
        public int    limitation;
        public String state;
        
        /**
         * 
         * @param jsonResult
         *            the server response
         * @return a new balance filled from the response
         */
        public static Balance createFromJson(JSONObject jsonResult)
        {
            // Builds a fresh Balance for each response, so every callback gets its own object.
            Balance b = new Balance();
            b.setFromJson(jsonResult);
            return b;
        }
        
        /**
         * 
         * @param jsonResult
         *            the server response
         */
        public void setFromJson(JSONObject jsonResult)
        {
            // Missing keys fall back to the optX defaults: an empty string for state and 0 for
            // limitation and balance, so a reply without them reads as a zero balance.
            this.state = jsonResult.optString("state");
            this.limitation = jsonResult.optInt("limitation");
            this.balance = jsonResult.optInt("balance");
        }
    }
    
    /**
     * Callback for the balance request.
     */
    public static interface OnGetBalanceComplete
    {
        
        /**
         * 
         * @param balance
         */
        public abstract void onSuccess(Balance balance);
        
        /**
         * 
         * @param error
         */
        public abstract void onError(com.ralnevan.android.Error error);
    }
    
    /**
     * Requests the virtual currency balance.
     */
    public interface BalanceProvider
    {
        
        /**
         * 
         * @param callback
         */
        public void getBalance(OnGetBalanceComplete callback);
    }
    
    /**
     * 
     * @param caller
     *            the object asking for access to the balance
     * @return a balance provider for the caller
     */
    public static BalanceProvider create(Object caller)
    {
        // Only specified caller classes are allowed to access the balance.
        ArrayList<Class<?>> allowedCallers = new ArrayList<Class<?>>() {
            {
                // The check compares exact runtime classes, so subclasses or anonymous
                // implementations of these types are refused.
                add(JPBalanceButton.class);
                add(GetItemCallback.class);
                add(TransactionCallback.class);
                add(Account.class);
            }
        };
        
        // A null caller fails here with a NullPointerException from getClass, before any check.
        if (!allowedCallers.contains(caller.getClass()))
        {
            final String message = caller.getClass().getCanonicalName()
                    + " is not allowed to access to the virtual currency balance.";
            Logger.debug("BalanceFactory", message);
            throw new UnsupportedOperationException(message);
        }
        
        // A new provider is returned for each allowed call; it keeps no state between getBalance
        // calls.
        final BalanceProvider provider = new BalanceProvider() {
            
            @Override
            public final void getBalance(OnGetBalanceComplete callback)
            {
                try {
                    RpcClient rpcClient = HtmlBuilder.createApiClient(false);
                    
                    JSONObject params = new JSONObject();
                    params.put("appId", "@app");
                    // The currency id depends on the store: "virtual_currency" for Google Market
                    // builds, "coin" otherwise.
                    params.put("currencyId", Platform.isGoogleMarket() ? "virtual_currency" : "coin");
                    // The reply comes back through the handler, which holds this request's
                    // callback; getBalance itself returns nothing.
                    rpcClient.callJsonRpc("bankbalance.get", params, new BalanceResponseHandler(
                            callback));
                    
                } catch (JSONException e)
                {
                    // request could not be built.
                    callback.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
                } catch (SDKException e)
                {
                    // ralnevan not initialized.
                    callback.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
                }
            }
        };
        
        return provider;
    }
    
    /**
     * Passes the balance response on to the callback.
     */
    protected static final class BalanceResponseHandler extends JsonResponseHandler
    {
        
        protected OnGetBalanceComplete callback;
        
        /**
         * 
         * @param callback
         */
        BalanceResponseHandler(OnGetBalanceComplete callback)
        {
            // The callback is also handed to the base handler, besides being kept here for the
            // overrides below.
            super(callback);
            this.callback = callback;
        }
        
        @Override
        public final void onSuccess(JSONObject response)
        {
            Logger.debug("BalanceFactory", "getBalance - response from server:" + response);
            // Even an empty response object yields a Balance, filled with the defaults from
            // setFromJson.
            final Balance balance = Balance.createFromJson(response);
            callback.onSuccess(balance);
        }
        
        @Override
        public final void onFailure(Throwable e, String errorResponse)
        {
            // Any transport failure reaches the callback as NETWORK_UNAVAILABLE, carrying the
            // throwable.
            Logger.error("BalanceFactory", "getBalance - request failure due to not connecting to the server: "
                    + e.getMessage());
            callback.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, e));
        }
        
        @Override
        public final void onError(com.ralnevan.android.Error error, JSONObject response)
        {
            // A server-side error is forwarded to the callback unchanged, after its code and
            // description are logged.
            Logger.error("BalanceFactory", "getBalance - request failure" + error.getCode() + error.getDescription());
            callback.onError(error);
        }
    }
    
}
