/*
 * Wraps three remote-notification RPCs: sending a notification to a recipient, reading whether
 * notifications are enabled, and changing that setting. Each public method builds its own argument
 * object and pairs with a handler class that turns the reply into one onSuccess or onError call.
 * The read asks only for the "state" field and the write sends the same key inside "config", so
 * the two stay symmetric. All three map a JSONException to BAD_REQUEST, an SDKException to
 * RALNEVAN_NOT_INITIALIZED and a transport failure to NETWORK_UNAVAILABLE.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteNotificationApi {

	/**
	 * Handles the reply to a send request for an OnSendComplete callback.
	 */
	final protected static class SendResponseHandler extends JsonResponseHandler {
		protected RemoteNotification.OnSendComplete callback;
		
		SendResponseHandler(RemoteNotification.OnSendComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug("JPRemoteNotification", "send response from server:" + response);
			// The whole reply is wrapped without checking any key; reading it is left to
			// RemoteNotificationResponse.
			final RemoteNotificationResponse remoteNotificationResponse = new RemoteNotificationResponse(response);
			callback.onSuccess(remoteNotificationResponse);
		}

		@Override
		public final void onFailure(Throwable e, String response) {
			Logger.error("JPRemoteNotification", "send - request failure due to not connecting to the server: " + e.getMessage());
			final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE, e);
			callback.onError(error);
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			Logger.error("JPRemoteNotification", "send - request failure" + error.getCode() + error.getDescription());
			callback.onError(error);
		}
	}

	public static void sendRemoteNotification(String userId, RemoteNotificationPayload remoteNotification, RemoteNotification.OnSendComplete sendComplete) {
		// A missing payload, or a null or empty message, is rejected with INVALID_DATA before any
		// client is created. userId itself is not checked here.
		if (remoteNotification == null || remoteNotification.getMessage() == null || remoteNotification.getMessage().length() == 0) {
			sendComplete.onError(new Error(ErrorMap.INVALID_DATA));
			return;
		}
		try {
			final RpcClient client = HtmlBuilder.createApiClient(false);
			final JsonResponseHandler responseHandler = new SendResponseHandler(sendComplete);

			final JSONObject arg = new JSONObject();
			arg.put("appId", "@app");
			// With org.json, putting a null userId removes the key instead of sending a JSON null.
			arg.put("recipientId", userId);
			arg.put("groupId", "@all"); // default to all

			final JSONObject remoteNotificationArg = new JSONObject();
			// The payload's JSON form is nested as remoteNotification.payload in the request.
			remoteNotificationArg.put("payload", remoteNotification.toJsonObject());

			arg.put("remoteNotification", remoteNotificationArg);

			client.callJsonRpc(JSON_RPC_METHOD_SEND, arg, responseHandler);
		} catch (JSONException e) {
			final Error error = new Error(ErrorMap.BAD_REQUEST, e);
			sendComplete.onError(error);
		} catch (final SDKException e) {
			final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
			sendComplete.onError(error);
		}
	}

	/**
	 * Reads the boolean "state" from a getConfig reply.
	 */
	final protected static class GetEnabledResponseHandler extends JsonResponseHandler {
		protected RemoteNotification.OnGetRemoteNotificationsEnabledComplete callback;

		GetEnabledResponseHandler(RemoteNotification.OnGetRemoteNotificationsEnabledComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug("JPRemoteNotification", "getRemoteNotificationsEnabled response from server:" + response);
			boolean enabled;
			try {
				// A missing or non-boolean "state" throws JSONException and is reported as
				// SERVER_UNEXPECTED_RESPONSE.
				enabled = response.getBoolean("state");
				callback.onSuccess(enabled);
			} catch (final JSONException e) {
				callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
			}
		}

		@Override
		public final void onFailure(Throwable e, String response) {
			Logger.error("JPRemoteNotification", "getRemoteNotificationsEnabled - request failure due to not connecting to the server: " + e.getMessage());
			final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE, e);
			callback.onError(error);
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			Logger.error("JPRemoteNotification", "getRemoteNotificationsEnabled - request failure" + error.getCode() + error.getDescription());
			callback.onError(error);
		}
	}
	public static void getRemoteNotificationsEnabled(RemoteNotification.OnGetRemoteNotificationsEnabledComplete getEnabledComplete) {
		try {
			final RpcClient client = HtmlBuilder.createApiClient(false);
			final JsonResponseHandler responseHandler = new GetEnabledResponseHandler(getEnabledComplete);

			// Limits the reply to the one field that GetEnabledResponseHandler reads.
			final JSONArray fields = new JSONArray();
			fields.put("state");

			final JSONObject arg = new JSONObject();
			arg.put("appId", "@app");
			arg.put("userId", "@me");
			arg.put("fields", fields);

			client.callJsonRpc(JSON_RPC_METHOD_GET_ENABLED, arg, responseHandler);
		} catch (JSONException e) {
			final Error error = new Error(ErrorMap.BAD_REQUEST, e);
			getEnabledComplete.onError(error);
		} catch (final SDKException e) {
			final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
			getEnabledComplete.onError(error);
		}
	}

	/**
	 * Reports success for any normal reply to an updateConfig request.
	 */
	final protected static class SetEnabledResponseHandler extends JsonResponseHandler {
		protected RemoteNotification.OnSetRemoteNotificationsEnabledComplete callback;

		SetEnabledResponseHandler(RemoteNotification.OnSetRemoteNotificationsEnabledComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug("JPRemoteNotification", "setRemoteNotificationsEnabled response from server:" + response);
			// The reply body is only logged; the callback gets no value back.
			callback.onSuccess();
		}

		@Override
		public final void onFailure(Throwable e, String response) {
			Logger.error("JPRemoteNotification", "setRemoteNotificationsEnabled - request failure due to not connecting to the server: " + e.getMessage());
			final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE, e);
			callback.onError(error);
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			Logger.error("JPRemoteNotification", "setRemoteNotificationsEnabled - request failure" + error.getCode() + error.getDescription());
			callback.onError(error);
		}
	}
	public static void setRemoteNotificationsEnabled(boolean enabled, RemoteNotification.OnSetRemoteNotificationsEnabledComplete setEnabledComplete) {
		try {
			final RpcClient client = HtmlBuilder.createApiClient(false);
			final JsonResponseHandler responseHandler = new SetEnabledResponseHandler(setEnabledComplete);

			final JSONObject config = new JSONObject();
			// Uses the same "state" key that getRemoteNotificationsEnabled asks for.
			config.put("state", enabled);

			final JSONObject arg = new JSONObject();
			arg.put("appId", "@app");
			arg.put("userId", "@me");
			arg.put("config", config);

			client.callJsonRpc(JSON_RPC_METHOD_SET_ENABLED, arg, responseHandler);
		} catch (JSONException e) {
			final Error error = new Error(ErrorMap.BAD_REQUEST, e);
			setEnabledComplete.onError(error);
		} catch (final SDKException e) {
			final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
			setEnabledComplete.onError(error);
		}
	}

	/**
	 * The RPC method names used by the send, update and read requests above.
	 */
	private final static String JSON_RPC_METHOD_SEND = "remotenotification.send";
	private final static String JSON_RPC_METHOD_SET_ENABLED = "remotenotification.updateConfig";
	private final static String JSON_RPC_METHOD_GET_ENABLED = "remotenotification.getConfig";
}
