/*
 * Wraps the text data RPC methods get, create, update and delete. Each checks its arguments
 * locally, then sends a JSON-RPC call through a new API client from HtmlBuilder. Local check
 * failures, JSON build errors and SDK exceptions are reported at once through the caller's
 * callback; otherwise a response handler subclass later turns the reply into that callback's
 * onSuccess or onError. TextdataEntry is the value object on both sides: toJsonObject serializes
 * it for create and update, and createFromJson rebuilds it from server replies.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.Platform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text data storage service
 */
public final class Textdata {

    /**
     * A JSON compatible data object for text data service, used with Create and Update
     */
    public static class TextdataEntry {
        /**
         * All string fields start empty and status starts at 0, so an entry built with the
         * no-argument constructor serializes with only data and status.
         */
        String entryId = "";
        String groupName = "";
        String parentId = "";
        String writerId = "";
        String ownerId = "";
        String data = "";
        int status = 0;
        String publish = "";
        String updated = "";

        public String getEntryId() {
            return entryId;
        }

        public void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getWriterId() {
            return writerId;
        }

        public void setWriterId(String writerId) {
            this.writerId = writerId;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getPublish() {
            return publish;
        }

        public void setPublish(String publish) {
            this.publish = publish;
        }

        public String getUpdated() {
            return updated;
        }

        public void setUpdated(String updated) {
            this.updated = updated;
        }

        public TextdataEntry() {
        }

        /**
         * Builds a fresh entry and fills it from the object; with org.json opt getters, missing
         * keys give empty strings and 0 rather than an exception.
         */
        public static TextdataEntry createFromJson(JSONObject json) {
            TextdataEntry entry = new TextdataEntry();
            entry.setFromJson(json);
            return entry;
        }

        public void setFromJson(JSONObject json) {
            // Server keys differ from field names in two places: id maps to entryId, and published
            // maps to publish. toJsonObject writes the same keys back.
            this.setEntryId(json.optString("id"));
            this.setGroupName(json.optString("groupName"));
            this.setParentId(json.optString("parentId"));
            this.setWriterId(json.optString("writerId"));
            this.setOwnerId(json.optString("ownerId"));
            this.setData(json.optString("data"));
            this.setStatus(json.optInt("status"));
            this.setPublish(json.optString("published"));
            this.setUpdated(json.optString("updated"));
        }

        /**
         * Returns a JSON Object of this TextdataEntry
         * 
         * @return A JSON Object of this TextdataEntry for use in server requests
         */
        public JSONObject toJsonObject() {
            // convert TextdataEntry to JSON for the server request
            JSONObject params = new JSONObject();

            // data and status are always put, with status as a decimal string, so 7 becomes 7 in
            // quotes. Every other field is put only when it is non-null and non-empty; for
            // example, an empty entryId leaves the id key out entirely.
            try {
                params.put("data", getData());
                params.put("status", Integer.toString(getStatus()));

                if (getEntryId() != null && getEntryId().length() != 0)
                    params.put("id", getEntryId());
                if (getGroupName() != null && getGroupName().length() != 0)
                    params.put("groupName", getGroupName());
                if (getParentId() != null && getParentId().length() != 0)
                    params.put("parentId", getParentId());
                if (getWriterId() != null && getWriterId().length() != 0)
                    params.put("writerId", getWriterId());
                if (getOwnerId() != null && getOwnerId().length() != 0)
                    params.put("ownerId", getOwnerId());
                if (getPublish() != null && getPublish().length() != 0)
                    params.put("published", getPublish());
                if (getUpdated() != null && getUpdated().length() != 0)
                    params.put("updated", getUpdated());

            } catch (JSONException e) {
                // On a JSONException the stack trace is printed and the fields put before the
                // failure are still returned.
                e.printStackTrace();
            }

            return params;
        }
    }

    /**
     * Callback for when performing a Get operation with a list of one or more
     * Text Data Objects
     * 
     *        ----- - onSuccess() invoked when you receive an array of
     *        TextDataObjects, corresponding to those provided when calling
     *        getEntries()
     *        ----- - onError() invoked with error code and message on failure
     */
    public interface OnGetEntriesComplete {
        /**
         * The list holds one entry per record in the reply, in reply order; GetEntriesHandler
         * decides whether the reply is one record or many.
         */
        public void onSuccess(ArrayList<TextdataEntry> data);

        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Callback for createEntry(), determine whether or not this operation
     * succeeded
     * 
     *        ----- - onSuccess() invoked upon success, with the created Text Data Object
     *        ----- - onError() invoked with error code and message on failure
     */
    public interface OnCreateEntryComplete {
        /**
         * Receives the entry parsed from the create reply, so any id present in that reply is
         * available through getEntryId.
         */
        public void onSuccess(TextdataEntry dat);

        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Callback for Updating or Deleting TextData Objects, determine whether the
     * operation succeeded
     * 
     *        ----- - onSuccess() invoked upon success
     *        ----- - onError() invoked with error code and message on failure
     */
    public interface OnUpdateEntryComplete {
        /**
         * Shared by updateEntry and deleteEntry. onSuccess carries nothing because
         * UpdateEntryHandler never reads the reply body.
         */
        public void onSuccess();

        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Retrieves one or more entries matching the entryIds within the given
     * group. Your app is required to be authorized to access text data
     * feature.(Ralnevan Japan)
     * 
     * @param groupName
     *            of entries you want to retrieve (Max 32 characters)
     * @param entryIds
     *            specific id's of entries you need to fetch, must not be empty
     **/
    public static void getEntries(String groupName, ArrayList<String> entryIds, final OnGetEntriesComplete getEntriesComplete) {
        // Checks run in order and only the first failure is reported, with code 400, on the
        // caller's thread before any request is made. For example, a 33-character group name
        // errors even when entryIds is also empty.
        if (!isValidGroupName(groupName))
            getEntriesComplete.onError(new com.ralnevan.android.Error(400, "Illegal length of groupName"));
        else if (entryIds == null || entryIds.size() == 0)
            getEntriesComplete.onError(new com.ralnevan.android.Error(400, "Illegal length of entryIds parameter"));
        else {
            try {
                // A new client is built for every call, always with false. An SDKException thrown
                // anywhere in this block is reported as RALNEVAN_NOT_INITIALIZED instead of
                // propagating.
                RpcClient textdataService = HtmlBuilder.createApiClient(false);
                JSONObject params = new JSONObject();
                params.put("textdataGroupName", groupName);
                // The ids are sent as a JSON array, so a single id still goes as a one-element
                // array.
                params.put("textdataId", new JSONArray(entryIds));
                params.put("appId", "@app");

                textdataService.callJsonRpc("textdata.get", params, new GetEntriesHandler(getEntriesComplete));
            } catch (JSONException e) {
                // A JSONException while building params reaches the callback as BAD_REQUEST rather
                // than being thrown to the caller.
                getEntriesComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
            } catch (SDKException e) {
                getEntriesComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Creates a new entry within the given group. Your app is required to be
     * authorized to access text data feature.
     * 
     * @param groupName
     *            of the entry
     * @param entry
     *            you want to create
     **/
    public static void createEntry(String groupName, TextdataEntry entry, final OnCreateEntryComplete entryCreateComplete) {
        // The second check here is size rather than ids: isValidEntry serializes the entry, so it
        // counts exactly the fields that will be sent.
        if (!isValidGroupName(groupName))
            entryCreateComplete.onError(new com.ralnevan.android.Error(400, "Illegal length of groupName"));
        else if (!isValidEntry(entry))
            entryCreateComplete.onError(new com.ralnevan.android.Error(400, "Illegal length of entry data"));
        else {
            try {
                RpcClient textdataService = HtmlBuilder.createApiClient(false);
                JSONObject params = new JSONObject();
                params.put("textdataGroupName", groupName);
                // The entry is serialized again here, after isValidEntry did so once; both use
                // toJsonObject, so they see the same keys.
                params.put("textdata", entry.toJsonObject());
                params.put("appId", "@app");

                textdataService.callJsonRpc("textdata.create", params, new CreateEntryHandler(entryCreateComplete));
            } catch (JSONException e) {
                entryCreateComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
            } catch (SDKException e) {
                entryCreateComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Update the entry within the given group. Your app is required to be
     * authorized to access text data feature.(Ralnevan Japan)
     * 
     * @param groupName
     *            of the entry
     * @param entryId
     *            of the entry to update
     * @param entry
     *            to update.
     **/
    public static void updateEntry(String groupName, String entryId, TextdataEntry entry, final OnUpdateEntryComplete entryUpdateComplete) {
        if (!isValidGroupName(groupName))
            entryUpdateComplete.onError(new com.ralnevan.android.Error(400, "Illegal length of groupName"));
        else if (!isValidEntry(entry))
            entryUpdateComplete.onError(new com.ralnevan.android.Error(400, "Illegal length of entry data"));
        else {
            try {
                RpcClient textdataService = HtmlBuilder.createApiClient(false);
                JSONObject params = new JSONObject();
                params.put("textdataGroupName", groupName);
                // The target id goes as its own textdataId param; an id set inside the entry is
                // also sent within textdata when non-empty.
                params.put("textdataId", entryId);
                params.put("textdata", entry.toJsonObject());
                params.put("appId", "@app");

                // UpdateEntryHandler reports success without reading the reply.
                textdataService.callJsonRpc("textdata.update", params, new UpdateEntryHandler(entryUpdateComplete));
            } catch (JSONException e) {
                entryUpdateComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
            } catch (SDKException e) {
                entryUpdateComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Deletes the entry within the given group. Your app is required to be
     * authorized to access text data feature.(Ralnevan Japan)
     * 
     * @param groupName
     *            of entries you want to delete
     * @param entryId
     *            to be deleted.
     **/

    public static void deleteEntry(String groupName, String entryId, final OnUpdateEntryComplete entryDeleteComplete) {
        // Only the group name is checked here; entryId is sent as given, and there is no entry
        // body to size.
        if (!isValidGroupName(groupName))
            entryDeleteComplete.onError(new com.ralnevan.android.Error(400, "Illegal length of groupName"));
        else {
            try {
                RpcClient textdataService = HtmlBuilder.createApiClient(false);
                JSONObject params = new JSONObject();
                params.put("textdataGroupName", groupName);
                params.put("textdataId", entryId);
                params.put("appId", "@app");

                // Delete reuses UpdateEntryHandler, so its outcomes reach the same callback shape
                // as update.
                textdataService.callJsonRpc("textdata.delete", params, new UpdateEntryHandler(entryDeleteComplete));
            } catch (JSONException e) {
                entryDeleteComplete.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
            } catch (SDKException e) {
                entryDeleteComplete.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }
    
    

    /** HELPER METHODS **/
    private static boolean isValidGroupName(String groupName) {
        // Rejects null; the limit is inclusive, so 32 characters pass and 33 fail, and an empty
        // name passes.
        return groupName != null && groupName.length() <= 32;
    }

    private static boolean isValidEntry(TextdataEntry entry) {
        // Measures the whole serialized JSON, keys and quotes included, against a strict limit:
        // 400 characters when Platform.isUs() is true, 2048 otherwise. On US, a 399-character JSON
        // string passes and one of 400 fails.
        return entry.toJsonObject().toString().length() < (Platform.isUs() ? 400 : 2048);
    }

    /** RPC HANDLERS **/
    protected static final class GetEntriesHandler extends JsonResponseHandler {
        /**
         * Held alongside the value given to super so the typed onSuccess and onError can be called
         * directly.
         */
        protected OnGetEntriesComplete callback;

        GetEntriesHandler(OnGetEntriesComplete completeCallback) {
            super(completeCallback);

            this.callback = completeCallback;
        }

        @Override
        public final void onSuccess(JSONObject data) {

            ArrayList<TextdataEntry> entries = new ArrayList<TextdataEntry>();
            JSONArray jsonArray;
            // A reply with an entry key is read as an array of records; any other reply is taken
            // as one record itself. A reply whose entry holds two objects yields two entries,
            // while a bare object with an id yields one.
            try {
                // retrieve as array or single entry as appropriate
                if (data.has("entry")) { // if the service sends back multiple
                                         // records
                    jsonArray = data.getJSONArray("entry");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getJSONObject throws if an element is not an object; that skips
                        // onSuccess entirely, so the caller never gets a partial list.
                        entries.add(TextdataEntry.createFromJson(jsonArray.getJSONObject(i)));
                    }
                } else {
                    entries.add(TextdataEntry.createFromJson(data));
                }

                callback.onSuccess(entries);

            } catch (JSONException e) {
                // Also reached when entry is present but not an array; the code marks a reply of
                // unexpected shape, not a network problem.
                com.ralnevan.android.Error err = new com.ralnevan.android.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
                callback.onError(err);
            }
        }

        @Override
        public final void onFailure(Throwable t, String response) {
            Logger.error("Textdata", "getEntries request failure due to not connecting to the server: " + t.getMessage());
            // Going by its log message, this path covers failing to reach the server; the
            // throwable is wrapped as NETWORK_UNAVAILABLE.
            callback.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, t));
        }

        @Override
        public final void onError(com.ralnevan.android.Error error, JSONObject data) {
            Logger.error("Textdata", "getEntries request failure" + error.getCode() + error.getDescription());
            // The error handed to onError is passed on unchanged after its code and description
            // are logged.
            callback.onError(error);
        }
    }

    protected static final class CreateEntryHandler extends JsonResponseHandler {
        protected OnCreateEntryComplete callback;

        CreateEntryHandler(OnCreateEntryComplete completeCallback) {
            super(completeCallback);

            this.callback = completeCallback;
        }

        @Override
        public final void onSuccess(JSONObject data) {
            // setFromJson uses only opt getters, so this path cannot throw JSONException, and any
            // reply object yields an entry.
            TextdataEntry te = TextdataEntry.createFromJson(data);
            callback.onSuccess(te);
        }

        @Override
        public final void onFailure(Throwable t, String response) {
            Logger.error("Textdata", "createEntry request failure due to not connecting to the server: " + t.getMessage());
            callback.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, t));
        }

        @Override
        public final void onError(com.ralnevan.android.Error error, JSONObject data) {
            Logger.error("Textdata", "createEntry request failure" + error.getCode() + error.getDescription());
            callback.onError(error);
        }
    }

    protected static final class UpdateEntryHandler extends JsonResponseHandler {
        protected OnUpdateEntryComplete callback;

        UpdateEntryHandler(OnUpdateEntryComplete completeCallback) {
            super(completeCallback);

            this.callback = completeCallback;
        }

        @Override
        public final void onSuccess(JSONObject data) {
            // The reply object is ignored; reaching this method is itself the success signal for
            // both update and delete.
            callback.onSuccess();
        }

        @Override
        public final void onFailure(Throwable t, String response) {
            Logger.error("Textdata", "updateEntry request failure due to not connecting to the server: " + t.getMessage());
            callback.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, t));
        }

        @Override
        public final void onError(com.ralnevan.android.Error error, JSONObject data) {
            Logger.error("Textdata", "updateEntry request failure" + error.getCode() + error.getDescription());
            callback.onError(error);
        }
    }
}
