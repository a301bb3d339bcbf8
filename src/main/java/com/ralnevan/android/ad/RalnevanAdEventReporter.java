/*
 * Sends a named custom event to the server as a JSON-RPC call and reports the outcome through a
 * two-method callback. sendCustomEvent checks the event id and builds a parameter object holding
 * the device identifier from Platform. It hands that object to an RpcClient together with a
 * private response handler. The handler turns server success, transport failure and server error
 * into onSuccess or onError on the caller's listener. Failures while building the request reach
 * the same listener on the calling thread.
 */
package com.ralnevan.android.ad;

import android.text.TextUtils;

import com.ralnevan.android.Platform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class RalnevanAdEventReporter {
    
    public interface OnSendCustomEventComplete {
        
        public void onSuccess();
        
        public void onError(com.ralnevan.android.Error error);
    }
    
    /**
     * A null or empty eventId throws before any request is built. The listener must be non-null,
     * because every outcome, including local failures, calls it without a check.
     */
    public static void sendCustomEvent(String eventId, final OnSendCustomEventComplete completionListener) {
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId has no content.");
        }
        
        String duid = Platform.getInstance().getUuid();

        try {
            RpcClient requester = HtmlBuilder.createApiClient(false);
            JSONObject params = new JSONObject();
            params.put("appId", "@app");
            params.put("duid", duid);
            params.put("eventId", eventId);
            requester.callJsonRpc("app.fireCustomEvent", params,
                    new CustomEventResponseHandler(completionListener));
        } catch (JSONException e) {
            // Request-building errors go to the listener instead of being thrown, so callers
            // handle local and server failures in one place. A JSONException becomes BAD_REQUEST,
            // and an SDKException becomes RALNEVAN_NOT_INITIALIZED.
            completionListener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
        }  catch (SDKException e) {
            completionListener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }
    
    private static final class CustomEventResponseHandler extends JsonResponseHandler {
        protected OnSendCustomEventComplete completionListener;
        
        CustomEventResponseHandler(OnSendCustomEventComplete completionListener) {
            super(completionListener);
            this.completionListener = completionListener;
        }
        
        @Override
        public final void onSuccess(JSONObject response) {
            Logger.debug("RalnevanJsonHttpResponseHandler", "sendCustomEvent - response from server:" + response);
            completionListener.onSuccess();
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            Logger.error("RalnevanJsonHttpResponseHandler", "sendCustomEvent - request failure due to not connecting to the server: " + error.getMessage());
            // A failure to reach the server becomes NETWORK_UNAVAILABLE, while server-reported
            // errors below reach the listener unchanged.
            completionListener.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public final void onError(com.ralnevan.android.Error serverError, JSONObject jsonObject) {
            Logger.error("RalnevanJsonHttpResponseHandler", "sendCustomEvent - request failure" + serverError.getCode() + " - "+ serverError.getDescription());
            completionListener.onError(serverError);
        }
    }
}
