/*
 * Queries the blacklist entries for a user through "blacklist.get", optionally narrowed to one
 * sender and paged. checkBlacklist checks the user id, fills in defaults for the sender and
 * paging, and passes the paging option on to CheckBlacklistHandler. The handler accepts two reply
 * shapes, a list under "entry" or a single object with "targetId". It turns either one into
 * stripped user ids plus a PagingResult for the callback.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BlacklistRequests {
  public static void checkBlacklist(String userId, String senderId,
      PagingOption pagingOption,
      final Blacklist.OnCheckBlacklistComplete callback) {
    // A null or empty userId yields a 400 error built through setters, and no request is sent.
    if (userId == null || userId.length() == 0) {
      Error err = new Error();
      err.setCode(400);
      err.setDescription("userId should not be empty");
      callback.onError(err);
      return;
    }
    else if (senderId == null) { senderId = ""; }
    if (pagingOption == null) {
      // A missing option is replaced by a default PagingOption, whose start and count come from
      // that class.
      pagingOption = new PagingOption();
    }
    try {
      RpcClient rpcClient = HtmlBuilder.createApiClient(false);
      JSONObject params = new JSONObject();
      params.put("userId", userId);
      params.put("groupId", "@all");
      if (senderId.length() != 0) {
        params.put("personId", senderId);
      }
      params.put("startIndex", pagingOption.start);
      params.put("count", pagingOption.count);
      // The same option object goes to the handler so a single-object reply can echo the requested
      // paging.
      rpcClient.callJsonRpc("blacklist.get", params,
          new CheckBlacklistHandler(callback, pagingOption));
    } catch (JSONException e) {
      callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  protected final static class CheckBlacklistHandler
                               extends JsonResponseHandler {
    protected Blacklist.OnCheckBlacklistComplete callback;
    protected PagingOption option;

    CheckBlacklistHandler(Blacklist.OnCheckBlacklistComplete callback,
        PagingOption option) {
      super(callback);
      this.callback = callback;
      this.option = option;
    }

    @Override
    public final void onSuccess(JSONObject json) {
      Logger.debug("RalnevanJsonHttpResponseHandler",
          "checkBlacklist response from server:" + json);
      try {
        ArrayList<String> blacklisted = new ArrayList<String>();
        PagingResult result = new PagingResult();
        // List reply: each element's "targetId" is stripped and collected in order, and the paging
        // fields are left to setFromResponseJson.
        if (json.has("entry")) {
          JSONArray jsonUserId = json.getJSONArray("entry");
          for (int i = 0; i < jsonUserId.length(); ++i) {
            String userId = jsonUserId.getJSONObject(i).getString("targetId");
            blacklisted.add(User.stripUserId(userId));
          }
        }
        else {
          // Single-object reply: exactly one id, with paging set to the requested start and count
          // and total 1 before setFromResponseJson is applied to the same json.
          blacklisted.add(User.stripUserId(json.getString("targetId")));
          result.start = option.start;
          result.count = option.count;
          result.total = 1;
        }
        result.setFromResponseJson(json);
        callback.onSuccess(blacklisted, result);
      } catch (JSONException e) {
        Logger.error("JPBlacklist",
            "checkBlacklist - response from server had invalid data: " + json, e);
        // Malformed data, such as a missing "targetId", is reported as SERVER_UNEXPECTED_RESPONSE,
        // with the body logged.
        callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
      }
    }

    @Override
    public final void onFailure(Throwable e, String errorResponse) {
      Logger.error("RalnevanJsonHttpResponseHandler",
          "get blacklist request failure due to not connecting to the server: " +
          e.getMessage());
      callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
    }

    @Override
    public final void onError(Error error, JSONObject responseBody) {
      Logger.error("RalnevanJsonHttpResponseHandler",
          "get blacklist request failure" + error.getCode()
          + error.getDescription());
      // Errors the server reports are forwarded unchanged, while a failure to reach it becomes
      // NETWORK_UNAVAILABLE above.
      callback.onError(error);
    }
  }

}
