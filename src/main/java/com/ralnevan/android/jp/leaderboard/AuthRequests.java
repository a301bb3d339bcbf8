/*
 * Exchanges a token for a verifier through "accesstoken.authorizeToken". authorizeToken chooses
 * HTTPS or plain transport from the server configuration, sends the token, and
 * AuthorizeTokenHandler pulls "verifier" out of the reply for the callback. Errors from building
 * the request are sent to the callback rather than thrown.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthRequests {
  public static void authorizeToken(String token,
      final Auth.OnAuthorizeTokenComplete callback) {
    try {
      // A null token is sent as an empty string, with no check before the call.
      if (token == null) { token = ""; }
      // HTTPS is used only in Prod, and not even there for Sandbox usage in region KR: Prod with
      // Sandbox and KR gives false, Prod with Sandbox in another region gives true, and any other
      // environment gives false.
      boolean isHttps = ServerConfig.getInstance().getServerEnv() == ServerConfig.ServerEnv.Prod
          && !(ServerConfig.getInstance().getServerUsage() == ServerConfig.ServerUsage.Sandbox && 
              ServerConfig.getInstance().getRegion() == Ralnevan.Region.KR);      
      RpcClient rpcClient = HtmlBuilder.createApiClient(isHttps);
      JSONObject params = new JSONObject();
      params.put("token", token);
      rpcClient.callJsonRpc("accesstoken.authorizeToken",
          params, new AuthorizeTokenHandler(callback));
    } catch (JSONException e) {
      callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  protected final static class AuthorizeTokenHandler
                               extends JsonResponseHandler {
    protected Auth.OnAuthorizeTokenComplete callback;

    AuthorizeTokenHandler(Auth.OnAuthorizeTokenComplete callback) {
      super(callback);
      this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject json) {
      // the response carries the verifier, so its body is not logged
      Logger.debug("JPAuth",
          "authorizeToken response from server");
      try {
        // A reply without "verifier" is reported as a 401 "missing verifier" error, not as invalid
        // data.
        callback.onSuccess(json.getString("verifier"));
      } catch (JSONException e) {
        callback.onError(
            new Error(401, "missing verifier"));
      }
    }

    @Override
    public final void onFailure(Throwable e, String errorResponse) {
      Logger.error("JPAuth",
          "authorizeToken request failure due to not connecting to the server: " +
          e.getMessage());
      // A failure to reach the server becomes NETWORK_UNAVAILABLE, and errorResponse is ignored.
      callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
    }

    @Override
    public final void onError(Error error, JSONObject responseBody) {
      Logger.error("JPAuth",
          "authorizeToken request failure" + error.getCode() + " - " +
          error.getDescription());
      // Errors the server reports are forwarded unchanged after their code and description are
      // logged.
      callback.onError(error);
    }
  }
}
