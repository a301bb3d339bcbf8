/*
 * Fetches one inventory item by id over JSON-RPC and reports the outcome through an
 * Inventory.OnGetItemComplete callback. getItem checks the id, builds params naming the item and
 * the fields wanted, and sends "bankinventory.get" with a GetItemHandler. The handler turns a
 * successful body into ItemData or passes errors on. Errors raised while building the request also
 * reach the callback rather than being thrown.
 */
package com.ralnevan.android.jp.debit;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemRequests {
  public static void getItem(String itemId, final Inventory.OnGetItemComplete cb) {
    // check null param
    if (itemId == null || itemId.length() == 0) {
      // A null or empty id fails with a 400 error before any client is built, so no request is
      // sent.
      cb.onError(new Error(400,
              "Invalid Params : itemId is empty"));
      return;
    }

    try {
      // prepare the http client
      RpcClient rpcClient = HtmlBuilder.createApiClient(false);
      
      // prepare the http request
      JSONObject params = new JSONObject();
      params.put("itemId", itemId);
      JSONArray fields = new JSONArray();
      // Only these five fields are requested, so ItemData.createFromJson sees just these in the
      // reply.
      fields.put("id").put("price").put("imageUrl")
      .put("name").put("description");
      params.put("fields", fields);
      
      // http call
      rpcClient.callJsonRpc("bankinventory.get",
          params, new GetItemHandler(cb));
      
    } catch (JSONException e) {
      // A JSONException while building params becomes BAD_REQUEST, and an SDKException from
      // creating the client or making the call becomes the not-initialized error.
      cb.onError(new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      cb.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    } 
  }



  protected final static class GetItemHandler extends JsonResponseHandler {
    protected Inventory.OnGetItemComplete callback;

    GetItemHandler(Inventory.OnGetItemComplete callback) {
      super(callback);
      // Kept as the typed callback so onSuccess can hand it an ItemData; the same object also goes
      // to the superclass constructor.
      this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject json) {
      Logger.debug("JPInventory",
          "getItem - response from server:" + json);
      
      callback.onSuccess(ItemData.createFromJson(json));
    }

    @Override
    public final void onFailure(Throwable e, String errorResponse) {
      Logger.error("JPInventory",
          "getItem - request failure due to not connecting to the server: " +
          e.getMessage());
      // A failure to reach the server becomes NETWORK_UNAVAILABLE and errorResponse is dropped,
      // while errors the server reports arrive in onError and are forwarded unchanged.
      callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
    }

    @Override
    public final void onError(Error error, JSONObject responseBody) {
      Logger.error("JPInventory",
          "getItem - request failure" + error.getCode()
          + error.getDescription());
      callback.onError(error);
    }
  }
}
