/*
 * Reads, writes and deletes string key/value app data through the JSON-RPC methods "appdata.get",
 * "appdata.update" and "appdata.delete", each sent with the fixed "@app", "@me" and "@self"
 * values. Each static method checks or normalizes its input, builds params, and gives the RPC
 * client a matching handler that turns the reply into the callback's result. The update and delete
 * handlers keep the caller's input and report those keys on success, without reading them from the
 * reply. Errors raised while building a request reach the callback rather than being thrown.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppdataRequests {

  public static void getEntries(ArrayList<String> keys,
      final Appdata.OnGetEntriesComplete callback) {
    // A null key list is treated as empty, so the request still goes out with an empty "keys"
    // array instead of failing.
    if (keys == null) {
      keys = new ArrayList<String>();
    }
    try {
      JSONArray keyArray = new JSONArray();
      for (String key : keys) {
        keyArray.put(key);
      }
      RpcClient rpcClient = HtmlBuilder.createApiClient(false);
      JSONObject params = new JSONObject();
      params.put("keys", keyArray);
      params.put("appId", "@app");
      params.put("userId", "@me");
      params.put("groupId", "@self");
      rpcClient.callJsonRpc("appdata.get", params,
          new GetEntriesHandler(callback));
    } catch (JSONException e) {
      callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }    
  }

  public static void updateEntries(HashMap<String, String> entries,
      final Appdata.OnUpdateEntriesComplete callback) {
    // An empty or null map counts as success with a null result, and no request is sent; delete
    // treats the same case as an error.
    if (entries == null || entries.isEmpty()) {
      Logger.warn("JPAppdata", "Entries for update is not specified.");
      callback.onSuccess(null);
      return;
    }
    try {
      RpcClient rpcClient = HtmlBuilder.createApiClient(false);
      JSONObject params = new JSONObject();
      JSONArray items = new JSONArray();
      JSONObject data = new JSONObject();
      String key, value;
      // Each key goes into both the "fields" list and the "data" object, so {"a":"1"} sends fields
      // ["a"] and data {"a":"1"}; the order follows HashMap iteration and is not fixed.
      for (Map.Entry<String, String> entry : entries.entrySet()) {
        key = entry.getKey();
        value = entry.getValue();
        items.put(key);
        data.put(key, value);
      }
      params.put("fields", items);
      params.put("data", data);
      params.put("appId", "@app");
      params.put("userId", "@me");
      params.put("groupId", "@self");
      rpcClient.callJsonRpc("appdata.update", params,
          new UpdateEntriesHandler(callback, entries));
    } catch (JSONException e) {
      callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  public static void deleteEntries(ArrayList<String> keys,
      final Appdata.OnDeleteEntriesComplete callback) {
    // Having nothing to delete is reported as BAD_REQUEST with no cause, and no request is sent.
    if (keys == null || keys.isEmpty()) {
      Logger.warn("JPAppdata", "Keys for delete is not specified.");
      callback.onError(new Error(ErrorMap.BAD_REQUEST));
      return;
    }
    try {
      RpcClient rpcClient = HtmlBuilder.createApiClient(false);
      JSONObject params = new JSONObject();
      // The keys are copied into the array here, and the same list goes to the handler below for
      // the success result.
      JSONArray items = new JSONArray(keys);
      params.put("keys", items);
      params.put("appId", "@app");
      params.put("userId", "@me");
      params.put("groupId", "@self");
      rpcClient.callJsonRpc("appdata.delete", params,
          new DeleteEntriesHandler(callback, keys));
    } catch (JSONException e) {
      callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  protected final static class GetEntriesHandler
                               extends JsonResponseHandler {
    protected Appdata.OnGetEntriesComplete callback;

    GetEntriesHandler(Appdata.OnGetEntriesComplete callback) {
      super(callback);
      this.callback = callback;
    }

    /**
     * The suppression covers the keys() iterators used as Iterator<String> below.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void onSuccess(JSONObject json) {
      try {
        Logger.debug("JPAppdata", "getEntries - response from server:" + json);
        // Every inner object under "entry" is merged into one flat map, so
        // {"entry":{"u1":{"a":"1"}}} gives {a=1}; if two inner objects share a key, the one
        // iterated later wins.
        JSONObject jsonEntries = json.getJSONObject("entry");
        String key, innerKey;
        JSONObject entry;
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = jsonEntries.keys();
        while (keys.hasNext()) {
          key = keys.next();
          entry = jsonEntries.getJSONObject(key);
          Iterator<String> keys2 = entry.keys();
          while (keys2.hasNext()) {
            innerKey = keys2.next();
            map.put(innerKey, entry.getString(innerKey));
          }
        }
        callback.onSuccess(map);
      } catch (JSONException e) {
        Logger.error("JPAppdata",
            "getEntries - response from server had invalid data: " + json, e);
        callback.onError(new Error(ErrorMap.INVALID_DATA, e));
      }
    }

    @Override
    public final void onFailure(Throwable e, String errorResponse) {
      Logger.error("JPAppdata",
          "getEntries - request failure due to not connecting to the server: " +
          e.getMessage());
      // A failure to reach the server becomes NETWORK_UNAVAILABLE, and errorResponse is not used.
      callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
    }

    @Override
    public final void onError(Error error, JSONObject responseBody) {
      Logger.error("JPAppdata",
          "getEntries - request failure" + error.getCode() + " - " +
              error.getDescription());
      // Errors the server reports are logged and forwarded unchanged, as in the other handlers.
      callback.onError(error);
    }
  }

  protected final static class UpdateEntriesHandler
                               extends JsonResponseHandler {
    protected Appdata.OnUpdateEntriesComplete callback;
    protected Map<String, String> entries;

    UpdateEntriesHandler(Appdata.OnUpdateEntriesComplete callback,
        Map<String, String> entries) {
      super(callback);
      this.callback = callback;
      this.entries = entries;
    }

    @Override
    public final void onSuccess(JSONObject json) {
      Logger.debug("JPAppdata",
          "updateEntries response from server:" + json);
      // The keys reported come from the request map, not the reply; copying them gives the
      // callback its own list.
      callback.onSuccess(new ArrayList<String>(entries.keySet()));
    }

    @Override
    public final void onFailure(Throwable e, String errorResponse) {
      Logger.error("JPAppdata",
          "updateEntries request failure due to not connecting to the server: " +
          e.getMessage());
      callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
    }

    @Override
    public final void onError(Error error, JSONObject responseBody) {
      Logger.error("JPAppdata",
          "updateEntries request failure" + error.getCode() + " - " +
          error.getDescription());
      callback.onError(error);
    }
  }

  protected final static class DeleteEntriesHandler
                               extends JsonResponseHandler {
    protected Appdata.OnDeleteEntriesComplete callback;
    protected List<String> keys;

    DeleteEntriesHandler(Appdata.OnDeleteEntriesComplete callback,
        List<String> keys) {
      super(callback);
      this.callback = callback;
      this.keys = keys;
    }

    @Override
    public final void onSuccess(JSONObject json) {
      Logger.debug("JPAppdata",
          "deleteEntries response from server:" + json);
      // Reports a fresh copy of the requested keys as deleted, whatever the reply body contains.
      ArrayList<String> deletedKeys = new ArrayList<String>();
      for (String key : keys) {
        deletedKeys.add(key);
      }
      callback.onSuccess(deletedKeys);
    }

    @Override
    public final void onFailure(Throwable e, String errorResponse) {
      Logger.error("JPAppdata",
          "deleteEntries request failure due to not connecting to the server: " +
          e.getMessage());
      callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
    }

    @Override
    public final void onError(Error error, JSONObject responseBody) {
      Logger.error("JPAppdata",
          "deleteEntries request failure" + error.getCode() + " - " +
              error.getDescription());
      callback.onError(error);
    }
  }
}
