/*
 * Builds "people.get" JSON-RPC requests for the current user, one user, a batch of users and a
 * user's friends, and turns the replies into User objects for callback interfaces. Each public
 * method first checks its input and, on bad input, calls callback.onError on the caller's thread
 * and returns without sending anything. Otherwise it creates an API client, picks a response
 * handler, fills an argument object and sends it. Single-user calls go through UserResponseHandler
 * and list calls through UsersResponseHandler, which also builds a PagingResult. Every field list
 * passes through addDefaultFields, a JSONException maps to BAD_REQUEST and an SDKException from
 * client creation maps to RALNEVAN_NOT_INITIALIZED.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PeopleApi {

	/**
	 * Turns a people.get reply that holds either a list of users under "entry" or one user object
	 * into a list plus paging data for OnGetUsersComplete.
	 */
	final protected static class UsersResponseHandler extends JsonResponseHandler {
		/**
		 * Kept as the typed interface so the two-argument onSuccess(list, result) can be called;
		 * the same object is also handed to the base class.
		 */
		protected People.OnGetUsersComplete callback;

		UsersResponseHandler(People.OnGetUsersComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			ArrayList<User> list = new ArrayList<User>();
			PagingResult result = new PagingResult();
			Logger.debug("RalnevanJsonHttpResponseHandler", "getUsers response from server:" + response);
			try {
				JSONArray users = null;
				// An "entry" array is parsed element by element; failing that, a top-level "id"
				// means the reply is a single user; with neither key the list stays empty.
				if (response.has("entry")) {
					users = response.getJSONArray("entry");
					for (int i = 0; i < users.length(); ++i) {
						final JSONObject friend = users.getJSONObject(i);
						User u = User.createFromJson(friend);
						list.add(u);
					}
				} else if (response.has("id")) {
					User u = User.createFromJson(response);
					list.add(u);
				}
				
				// Without "totalResults" the total is just the number of users parsed, so a
				// single-user reply gives 1 and a reply with no "entry" or "id" gives 0.
				if(response.has("totalResults")) {
					result.setFromResponseJson(response);
				} else {
					result.total = list.size();
				}
			} catch (final JSONException e) {
				final Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
				callback.onError(error);
				return;
			}
			callback.onSuccess(list, result);
		}

		@Override
		public final void onFailure(Throwable e, String response) {
			// A transport failure maps to NETWORK_UNAVAILABLE, and the raw response text is not
			// inspected.
			Logger.error("RalnevanJsonHttpResponseHandler", "getUsers request failure due to not connecting to the server: " + e.getMessage());
			final Error error = new Error(ErrorMap.NETWORK_UNAVAILABLE, e);
			callback.onError(error);
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			// Errors the server reports arrive already as an Error and are passed to the callback
			// unchanged.
			Logger.error("RalnevanJsonHttpResponseHandler", "getUsers request failure" + error.getCode() + error.getDescription());
			callback.onError(error);
		}
	}

	/**
	 * Expects the reply to be one user object and hands OnGetUserComplete exactly one User or one
	 * Error.
	 */
	protected final static class UserResponseHandler extends JsonResponseHandler {
		protected People.OnGetUserComplete callback;
		final private static String TAG = "JPPeople";

		UserResponseHandler(People.OnGetUserComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug(TAG, "getUser response from server:" + response);
			User user = User.createFromJson(response);
			// A reply whose parsed id is null or empty is reported as a 404 "not found", so
			// onSuccess only ever receives a user with an id.
			if (user.getId() != null && user.getId().length() != 0) {
				callback.onSuccess(user);
			} else {
				Error error = new Error(404, "The specified user was not found");
				callback.onError(error);
			}
		}

		@Override
		public final void onFailure(Throwable e, String response) {
			Logger.error(TAG, "getUser request failure due to not connecting to the server: " + e.getMessage());
			callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error error, JSONObject errorJson) {
			Logger.error(TAG, "getUser request failure" + error.getCode() + error.getDescription());
			callback.onError(error);
		}
	}

	/**
	 * Returns the caller's fields followed by whichever of the seven identifying fields are
	 * missing. For example, [NICKNAME] becomes [NICKNAME, ID, HAS_APP, THUMBNAIL_URL, IS_VERIFIED,
	 * IS_FAMOUS, GRADE].
	 */
	private static User.Field[] addDefaultFields(User.Field[] fields) {
		ArrayList<User.Field> fieldList = new ArrayList<User.Field>(0);
		
		// Only null falls back to DISPLAY_NAME; an empty array skips this and yields just the
		// seven defaults.
		if (fields == null) {
			fields = new User.Field[] { User.Field.DISPLAY_NAME };
		}
		
		User.Field[] newFields;
		for (User.Field f : fields) {
			fieldList.add(f);
		}
		
		newFields = new User.Field[] { User.Field.ID, User.Field.NICKNAME, User.Field.HAS_APP, User.Field.THUMBNAIL_URL, User.Field.IS_VERIFIED, User.Field.IS_FAMOUS, User.Field.GRADE };
		
		// Only the defaults are checked against the list, so duplicates the caller passed in stay,
		// and the caller's order comes first.
		for (User.Field f : newFields) {
			if (fieldList.contains(f))
				continue;
			else
				fieldList.add(f);
		}
		
		fields = new User.Field[fieldList.size()];
		fields = fieldList.toArray(fields);
		
		return fields;
	}

	public static void getCurrentUser(User.Field[] fields, People.OnGetUserComplete callback) {

		try {
			// Client creation can throw SDKException, which the second catch reports as
			// RALNEVAN_NOT_INITIALIZED.
			final RpcClient client = HtmlBuilder.createApiClient(false);
			final JsonResponseHandler responseHandler = new UserResponseHandler(callback);
			final JSONObject arg = new JSONObject();
			// The literal "@me" stands in for a numeric id, so no isValidUserId check applies on
			// this path.
			arg.put("userId", "@me");
			arg.put("fields", User.fieldsToJsonArray(addDefaultFields(fields)));
			client.callJsonRpc(JSON_RPC_METHOD_GET, arg, responseHandler);
		} catch (JSONException e) {
			final Error error = new Error(ErrorMap.BAD_REQUEST, e);
			callback.onError(error);
		} catch (final SDKException e) {
			final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
			callback.onError(error);
		}

	}

	public static void getUser(String userId, User.Field[] fields, People.OnGetUserComplete callback) {

		// Null and badly formed ids are both rejected with code 400 before any client is created.
		if(userId == null) {
			Error error = new Error();
			error.setCode(400);
		    error.setDescription("UserID is empty");
		    callback.onError(error);
		    return;
		}
		else if(!isValidUserId(userId)){
			Error error = new Error();
			error.setCode(400);
			error.setDescription("Illegal userId format");
			callback.onError(error);
			return;
		} else {
			try {
				final RpcClient client = HtmlBuilder.createApiClient(false);
				final JsonResponseHandler responseHandler = new UserResponseHandler(callback);
				final JSONObject arg = new JSONObject();
	
				arg.put("fields", User.fieldsToJsonArray(addDefaultFields(fields)));
				arg.put("userId", userId);
				client.callJsonRpc(JSON_RPC_METHOD_GET, arg, responseHandler);
			} catch (JSONException e) {
				final Error error = new Error(ErrorMap.BAD_REQUEST, e);
				callback.onError(error);
			} catch (final SDKException e) {
				final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
				callback.onError(error);
			}
		}
	}

	public static void getUsers(ArrayList<String> userIds, User.Field[] fields, People.OnGetUsersComplete callback) {

		// A null or empty list is rejected with code 400 and nothing is sent.
		if(userIds == null || userIds.isEmpty()) {
			Error error = new Error();
			error.setCode(400);
		    error.setDescription("UserIDs are empty");
		    callback.onError(error);
		    return;
		}

		JSONArray ids = new JSONArray();
		Iterator<String> idsIter = userIds.iterator();
		// At most the first 25 ids go into the request and the rest are dropped; for example, 30
		// ids send 25. Each id is checked with isValidUserId and a bad one is reported with its
		// index i.
		for(int i = 0; (idsIter.hasNext()) && (i < 25); i++){
			String id = idsIter.next();
			if(!isValidUserId(id)){
				Error error = new Error();
				error.setCode(400);
				error.setDescription("the \"userIds\" is invalid. (element[" + i + "] is not valid data)");
				callback.onError(error);
				return;
			}
			ids.put(id);
		}
		
		try {
			final RpcClient client = HtmlBuilder.createApiClient(false);
			final JsonResponseHandler responseHandler = new UsersResponseHandler(callback);
			final JSONObject arg = new JSONObject();
			// Here "userId" is a JSON array of ids, not the single string that getUser sends.
			arg.put("userId", ids);
			arg.put("fields", User.fieldsToJsonArray(addDefaultFields(fields)));
			client.callJsonRpc(JSON_RPC_METHOD_GET, arg, responseHandler);
		} catch (JSONException e) {
			final Error error = new Error(ErrorMap.BAD_REQUEST, e);
			callback.onError(error);
		} catch (final SDKException e) {
			final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
			callback.onError(error);
		}
	}

	public static void getFriends(String userId,User.Field[] fields, PagingOption pagingOption, People.OnGetUsersComplete callback) {
		if(userId == null) {
			Error error = new Error();
			error.setCode(400);
		    error.setDescription("UserID is empty");
		    callback.onError(error);
		    return;
		}
		else if(!isValidUserId(userId)){
			Error error = new Error();
			error.setCode(400);
			error.setDescription("Illegal userId format");
			callback.onError(error);
			return;
		} else {
			// A null option is replaced by a default, and a start of 0 becomes 1. This writes into
			// the caller's own PagingOption, so a reused object keeps start 1.
			if(pagingOption == null) pagingOption = new PagingOption();
			if(pagingOption.start == 0) pagingOption.start = 1;
			
			try {		
				final RpcClient client = HtmlBuilder.createApiClient(false);
				final JsonResponseHandler responseHandler = new UsersResponseHandler(callback);
				final JSONObject arg = new JSONObject();
				arg.put("startIndex", pagingOption.start);
				arg.put("count", pagingOption.count);
				arg.put("fields", User.fieldsToJsonArray(addDefaultFields(fields)));
				arg.put("userId", userId);
				// The "@friends" group together with userId asks for that user's friend list,
				// paged by startIndex and count.
				arg.put("groupId", "@friends");
				client.callJsonRpc(JSON_RPC_METHOD_GET, arg, responseHandler);
			} catch (JSONException e) {
				final Error error = new Error(ErrorMap.BAD_REQUEST, e);
				callback.onError(error);
			} catch (final SDKException e) {
				final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
				callback.onError(error);
			}
		}
		
	}
	
	public static void getFriendsWithApp(String userId, User.Field[] fields, PagingOption pagingOption, People.OnGetUsersComplete callback) {
		if(userId == null) {
			Error error = new Error();
			error.setCode(400);
		    error.setDescription("UserID is empty");
		    callback.onError(error);
		    return;
		}
		else if(!isValidUserId(userId)){
			Error error = new Error();
			error.setCode(400);
			error.setDescription("Illegal userId format");
			callback.onError(error);
			return;
		} else {
			if(pagingOption == null) pagingOption = new PagingOption();
			if(pagingOption.start == 0) pagingOption.start = 1;
			
			try {
				final RpcClient client = HtmlBuilder.createApiClient(false);
				final JsonResponseHandler responseHandler = new UsersResponseHandler(callback);
				final JSONObject arg = new JSONObject();
				arg.put("startIndex", pagingOption.start);
				arg.put("count", pagingOption.count);
				arg.put("fields", User.fieldsToJsonArray(addDefaultFields(fields)));
				arg.put("userId", userId);
				arg.put("groupId", "@friends");
				// Same request as getFriends plus a filter that keeps only entries whose hasApp
				// equals 1.
				arg.put("filterBy", "hasApp");
				arg.put("filterOp", "equals");
				arg.put("filterValue",1);
				client.callJsonRpc(JSON_RPC_METHOD_GET, arg, responseHandler);
			} catch (JSONException e) {
				final Error error = new Error(ErrorMap.BAD_REQUEST, e);
				callback.onError(error);
			} catch (final SDKException e) {
				final Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
				callback.onError(error);
			}
		}
	}

	/**
	 * The RPC method name shared by every request in this class.
	 */
	private static final String JSON_RPC_METHOD_GET = "people.get";
	   
    //UserId validation
    private static boolean isValidUserId(String userId){
    	// Accepts only the canonical decimal form of a long: the id is parsed, then printed back,
    	// and must match exactly. So "123" and "-5" pass, while "0123" prints back as "123" and
    	// fails.
    	boolean ret = false;
    	try{
	    	String notLong = String.valueOf(Long.parseLong(userId));
	    	if(notLong.equals(userId)) ret = true;
    	}
    	catch(NumberFormatException e)
		{
    		// Non-numeric input and values outside the long range land here and leave ret false.
    		Logger.debug("JPPeople","catch NumberFormatException");
    	}
		return ret;
    }
}
