/*
 * Sends text to the "profanity.check" RPC and passes the boolean "valid" from the reply to an
 * OnCheckProfanityComplete callback. checkProfanity builds and sends the request, and
 * ProfanityResponseHandler maps a normal reply, an unreadable reply, a transport failure and a
 * server error to exactly one onSuccess or onError call each.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfanityApi {
	
	/**
	 * Reads one boolean from the reply and converts every failure path into an Error for the
	 * callback.
	 */
	final protected static class ProfanityResponseHandler extends JsonResponseHandler {
		protected Profanity.OnCheckProfanityComplete callback;
		
		ProfanityResponseHandler(Profanity.OnCheckProfanityComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug("RalnevanJsonHttpResponseHandler", "checkProfanity response from server:" + response);
			try {
				// A missing or non-boolean "valid" key throws JSONException, which becomes
				// SERVER_UNEXPECTED_RESPONSE instead of a guessed result.
				final boolean valid = response.getBoolean("valid");
				callback.onSuccess(valid);
			} catch (final JSONException e) {
				Logger.error("JPProfanity", "checkProfanity - response from server had invalid data: " + response, e);
				final Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
				callback.onError(error);
			}
		}

		@Override
		public final void onFailure(Throwable e, String response) {
			// A transport failure maps to NETWORK_UNAVAILABLE, while server-side errors below are
			// forwarded as received.
			Logger.error("RalnevanJsonHttpResponseHandler", "checkProfanity - request failure due to not connecting to the server: " + e.getMessage());
			final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE, e);
			callback.onError(error);
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			Logger.error("RalnevanJsonHttpResponseHandler", "checkProfanity - request failure" + error.getCode() + " - " + error.getDescription());
			callback.onError(error);
		}
	}

	public static void checkProfanity(String str, Profanity.OnCheckProfanityComplete checkProfanityComplete) {
		try {
			// Null is replaced so the request always carries a "text" key.
			if (str == null)
				str = "";

			// If client creation throws SDKException, no request is made and the callback gets
			// RALNEVAN_NOT_INITIALIZED.
			final RpcClient client = HtmlBuilder.createApiClient(false);
			final JsonResponseHandler responseHandler = new ProfanityResponseHandler(checkProfanityComplete);
			final JSONObject arg = new JSONObject();
			arg.put("text", str);
			client.callJsonRpc(JSON_RPC_METHOD_CHECK_PROFANITY, arg, responseHandler);
		} catch (JSONException e) {
			final Error error = new Error(ErrorMap.BAD_REQUEST, e);
			checkProfanityComplete.onError(error);
		} catch (final SDKException e) {
			final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
			checkProfanityComplete.onError(error);
		}
	}

	/**
	 * The RPC method name used by checkProfanity.
	 */
	private static final String JSON_RPC_METHOD_CHECK_PROFANITY = "profanity.check";
}
