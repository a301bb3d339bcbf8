package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LeaderboardApi {

	/**
	 * Gets a Leaderboard given its unique leaderboard id through an RPC
	 * request.
	 * 
	 * @param leaderboardId
	 *            unique identifier for a Leaderboard.
	 * @param fields
	 *            The fields to be requested.
	 * @param callback
	 *            returns error or Leaderboard object for the specified
	 *            leaderboard id.
	 */
	public static void getLeaderboard(String leaderboardId,
			Leaderboard.Field fields[], Leaderboard.OnGetLeaderboardComplete callback) {
		if (leaderboardId == null) {
			callback.onError(new Error(ErrorMap.BAD_REQUEST));
		} else {
			try {
				RpcClient rpcClient = HtmlBuilder
						.createApiClient(false);
				JSONObject params = new JSONObject();
				params.put("appId", "@app");
				params.put("leaderboardId", leaderboardId);
				params.put("fields", buildFieldsJson(fields));
				rpcClient.callJsonRpc("leaderboards.get", params,
						new GetLeaderboardHandler(callback));
			} catch (JSONException e) {
				callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
			} catch (SDKException e) {
				callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
			}
		}
	}

	/**
	 * Gets an array of Leaderboards given their unique leaderboard ids through
	 * an RPC request.
	 * 
	 * @param leaderboardIds
	 *            for the Leaderboards
	 * @param fields
	 *            The fields to be requested.
	 * @param callback
	 *            returned error or ArrayList of Leaderboard objects for the
	 *            specified leaderboard ids.
	 */
	public static void getLeaderboards(ArrayList<String> leaderboardIds,
			Leaderboard.Field fields[], Leaderboard.OnGetLeaderboardsComplete callback) {
		try {
			RpcClient rpcClient = HtmlBuilder
					.createApiClient(false);
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			JSONArray jsonArray = new JSONArray(leaderboardIds);
			params.put("leaderboardId", jsonArray);
			params.put("fields", buildFieldsJson(fields));
			rpcClient.callJsonRpc("leaderboards.get", params,
					new GetLeaderboardsHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Gets a list of Leaderboards through an RPC request.
	 * 
	 * @param fields
	 *            The fields to be requested.
	 * @param callback
	 *            returned error or ArrayList of Leaderboard objects for the app
	 *            leaderboards.
	 */
	public static void getAllLeaderboards(Leaderboard.Field fields[],
			Leaderboard.OnGetAllLeaderboardsComplete callback) {
		try {
			RpcClient rpcClient = HtmlBuilder
					.createApiClient(false);
			JSONObject params = new JSONObject();
			params.put("fields", buildFieldsJson(fields));
			params.put("appId", "@app");
			rpcClient.callJsonRpc("leaderboards.get", params,
					new GetAllLeaderboardsHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Gets application top scores through an RPC request.
	 * 
	 * @param leaderboardId
	 *            leaderboard identifier
	 * @param fields
	 *            The fields to be requested.
	 * @param opts
	 *            start index and count of the requested page
	 * @param callback
	 *            returned error or ArrayList of LeaderboardTopScore objects
	 *            containing ranks and scores for all users of the app.
	 */

	public static void getTopScoresList(String leaderboardId,
			Leaderboard.Field fields[], PagingOption opts,
			Leaderboard.OnGetTopScoresListComplete callback) {
		try {
			RpcClient rpcClient = HtmlBuilder
					.createApiClient(false);
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			params.put("userId", "@me");
			params.put("groupId", "@all");
			params.put("startIndex", opts.start);
			params.put("count", opts.count);
			params.put("fields", buildFieldsJson(fields));
			rpcClient.callJsonRpc("scores.get", params, new GetTopScoresListHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Gets friends scores through an RPC request.
	 * 
	 * @param leaderboardId
	 *            leaderboard identifier
	 * @param fields
	 *            The fields to be requested.
	 * @param opts
	 *            start index and count of the requested page
	 * @param callback
	 *            returned error or ArrayList of LeaderboardTopScore objects for
	 *            the friends scores.
	 */
	public static void getFriendsScoresList(String leaderboardId,
			Leaderboard.Field fields[], PagingOption opts,
			Leaderboard.OnGetFriendsScoresListComplete callback) {
		try {
			RpcClient rpcClient = HtmlBuilder
					.createApiClient(false);
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			params.put("userId", "@me");
			params.put("groupId", "@friends");
			params.put("startIndex", opts.start);
			params.put("count", opts.count);
			params.put("fields", buildFieldsJson(fields));
			rpcClient.callJsonRpc("scores.get", params, new GetFriendsScoresListHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Gets a user score on the leaderboard with the given leaderboard id
	 * through an RPC request.
	 * 
	 * @param leaderboardId
	 *            leaderboard identifier
	 * @param userId
	 *            Ralnevan userId
	 * @param fields
	 *            The fields to be requested.
	 * @param callback
	 *            returned error or LeaderboardTopScore object for the specified
	 *            userId.
	 */
	public static void getScore(String leaderboardId, String userId,
			Leaderboard.Field fields[],
			Leaderboard.OnGetScoreComplete callback) {
		try {
			RpcClient rpcClient = HtmlBuilder
					.createApiClient(false);
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			params.put("userId", userId);
			params.put("groupId", "@self");
			params.put("fields", buildFieldsJson(fields));
			rpcClient.callJsonRpc("scores.get", params, new GetScoreHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Updates the current user score on the leaderboard associated with the
	 * leaderboard id through an RPC request.
	 * 
	 * @param leaderboardId
	 *            leaderboard identifier
	 * @param userScore
	 *            double indicating the value of the score
	 * @param callback
	 *            returned error or LeaderboardTopScore object for the specified
	 *            user.
	 */
	public static void updateCurrentUserScore(String leaderboardId,
			double userScore,
			Leaderboard.OnUpdateCurrentUserScoreComplete callback) {
		try {
			RpcClient rpcClient = HtmlBuilder
					.createApiClient(false);
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			params.put("userId", "@me");
			params.put("groupId", "@self");

			JSONObject score = new JSONObject();
			JSONArray jsonArray = new JSONArray();

			score.put("value", userScore);
			jsonArray.put("value");

			params.put("score", score);
			params.put("fields", jsonArray);

			rpcClient.callJsonRpc("scores.update", params,
					new UpdateCurrentUserScoreHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Deletes the current user score on the leaderboard associated with the
	 * leaderboard id through an RPC request.
	 * 
	 * @param leaderboardId
	 *            leaderboard identifier
	 * @param callback
	 *            returned error
	 */
	public static void deleteCurrentUserScore(String leaderboardId,
			Leaderboard.OnDeleteCurrentUserScoreComplete callback) {
		try {
			RpcClient rpcClient = HtmlBuilder
					.createApiClient(false);
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			params.put("userId", "@me");
			params.put("groupId", "@self");
			rpcClient.callJsonRpc("scores.delete", params, new DeleteCurrentUserScoreHandler(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Returns a Json array of the keys of the requested fields.
	 * 
	 * @param fields
	 */
	private static JSONArray buildFieldsJson(Leaderboard.Field fields[]) {
		JSONArray fieldsJson = new JSONArray();
		if (fields == null) {
			// return all fields by default
			fields = new Leaderboard.Field[] {
					Leaderboard.Field.ID,
					Leaderboard.Field.APP_ID,
					Leaderboard.Field.TITLE,
					Leaderboard.Field.FORMAT,
					Leaderboard.Field.PRECISION,
					Leaderboard.Field.ICON_URL,
					Leaderboard.Field.ALLOW_LOWER_SCORE,
					Leaderboard.Field.REVERSE,
					Leaderboard.Field.DEFAULT_SCORE,
					Leaderboard.Field.ARCHIVED,
					Leaderboard.Field.PUBLISHED,
					Leaderboard.Field.UPDATED, };
		}
		for (Leaderboard.Field key : fields) {
			fieldsJson.put(key
					.getKey());
		}
		return fieldsJson;
	}

	/**
	 * ResponseHandler for getLeaderboard()
	 */
	protected static final class GetLeaderboardHandler extends
	JsonResponseHandler {

		protected Leaderboard.OnGetLeaderboardComplete callback;

		GetLeaderboardHandler(Leaderboard.OnGetLeaderboardComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {

			Logger.debug("RalnevanJsonHttpResponseHandler",
			"getLeaderboard - response from server:" + response);
			LeaderboardResponse lbResponse = new LeaderboardResponse(response);
			this.callback.onSuccess(lbResponse);
		}

		@Override
		public final void onFailure(Throwable e, String errorResponse) {
			Logger.e("JPLeaderboard",
			"getLeaderboard - request failure due to not connecting to the server: "
			+ e.getMessage());
			this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error e, JSONObject jsonObject) {
			Logger.e("JPLeaderboard",
			"getLeaderboard - request failure" + e.getCode() + " - "
			+ e.getDescription());
			this.callback.onError(e);
		}
	}

	/**
	 * ResponseHandler for getLeaderboards()
	 */
	protected static final class GetLeaderboardsHandler extends
	JsonResponseHandler {

		protected Leaderboard.OnGetLeaderboardsComplete callback;

		GetLeaderboardsHandler(Leaderboard.OnGetLeaderboardsComplete callback) {
			super(callback);
			this.callback = callback;
		}

		/**
		 * Called when the leaderboard data has been loaded successfully from
		 * the server.
		 * 
		 * @param response
		 *            A JSON object data structure containing one or more
		 *            leaderboards.
		 */
		@Override
		public final void onSuccess(JSONObject response) {

			Logger.debug("RalnevanJsonHttpResponseHandler",
			"getLeaderboards - response from server:" + response);
			ArrayList<LeaderboardResponse> lbArray = new ArrayList<LeaderboardResponse>();
			try {
				JSONArray jsonArray;
				if (response.has("entry")
						&& (response.optJSONArray("entry") != null)) {
					jsonArray = response.getJSONArray("entry");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						lbArray.add(new LeaderboardResponse(jsonObject));
					}
				} else {
					LeaderboardResponse temp = new LeaderboardResponse(response);
					if (temp.getId().length() > 0) {
						lbArray.add(temp);
					}
				}
				PagingResult result = new PagingResult();
				result.setFromResponseJson(response);
				this.callback.onSuccess(lbArray, result);
			} catch (JSONException e) {
				this.callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
			}
		}

		@Override
		public final void onFailure(Throwable e, String errorResponse) {
			Logger.e("JPLeaderboard",
			"getLeaderboards - request failure due to not connecting to the server: "
			+ e.getMessage());
			this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error e, JSONObject jsonObject) {
			Logger.e("JPLeaderboard",
			"getLeaderboards - request failure" + e.getCode()
			+ e.getDescription());
			this.callback.onError(e);
		}
	}

	/**
	 * ResponseHandler for getAllLeaderboards()
	 */
	protected static final class GetAllLeaderboardsHandler extends
	JsonResponseHandler {

		protected Leaderboard.OnGetAllLeaderboardsComplete callback;

		GetAllLeaderboardsHandler(
				Leaderboard.OnGetAllLeaderboardsComplete callback) {
			super(callback);
			this.callback = callback;
		}

		/**
		 * Called when the leaderboard data has been loaded successfully from
		 * the server.
		 * 
		 * @param response
		 *            A JSON object data structure containing one or more
		 *            leaderboards.
		 */
		@Override
		public final void onSuccess(JSONObject response) {

			Logger.debug("JPLeaderboard",
			"getAllLeaderboards - response from server:" + response);
			ArrayList<LeaderboardResponse> lbArray = new ArrayList<LeaderboardResponse>();

			try {
				JSONArray jsonArray;
				if (response.has("entry")
						&& (response.optJSONArray("entry") != null)) {
					jsonArray = response.getJSONArray("entry");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						lbArray.add(new LeaderboardResponse(jsonObject));
					}
				} else {
					LeaderboardResponse temp = new LeaderboardResponse(response);
					if (temp.getId().length() > 0) {
						lbArray.add(temp);
					}
				}
				PagingResult result = new PagingResult();
				result.setFromResponseJson(response);
				this.callback.onSuccess(lbArray, result);
			} catch (JSONException e) {
				this.callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
			}
		}

		@Override
		public final void onFailure(Throwable e, String errorResponse) {
			Logger.e("JPLeaderboard",
			"getAllLeaderboards request failure due to not connecting to the server: "
			+ e.getMessage());
			this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error e, JSONObject jsonObject) {
			Logger.e("JPLeaderboard",
			"getAllLeaderboards request failure" + e.getCode() + e.getDescription());
			this.callback.onError(e);
		}
	}

	/**
	 * ResponseHandler for getTopScoresList()
	 */
	protected static final class GetTopScoresListHandler extends
	JsonResponseHandler {

		protected Leaderboard.OnGetTopScoresListComplete callback;

		GetTopScoresListHandler(
				Leaderboard.OnGetTopScoresListComplete callback) {
			super(callback);
			this.callback = callback;
		}

		/**
		 * Called when the score data has been loaded successfully from the
		 * server.
		 * 
		 * @param response
		 *            A JSON object data structure containing one or more
		 *            scores.
		 */
		@Override
		public final void onSuccess(JSONObject response) {

			Logger.debug("JPLeaderboard",
			"getTopScoresList - response from server:" + response);
			ArrayList<LeaderboardTopScore> topScoreArray = new ArrayList<LeaderboardTopScore>();
			try {
				JSONArray jsonArray;
				if (response.has("entry")
						&& (response.optJSONArray("entry") != null)) {
					jsonArray = response.getJSONArray("entry");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						topScoreArray.add(new LeaderboardTopScore(jsonObject));
					}
				} else {
					LeaderboardTopScore temp = new LeaderboardTopScore(response);
					if (temp.getUserId().length() > 0) {
						topScoreArray.add(temp);
					}
				}
				PagingResult result = new PagingResult();
				result.setFromResponseJson(response);
				this.callback.onSuccess(topScoreArray, result);
			} catch (JSONException e) {
				this.callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
			}
		}

		@Override
		public final void onFailure(Throwable e, String errorResponse) {
			Logger.e("JPLeaderboard",
			"getTopScoresList request failure due to not connecting to the server: "
			+ e.getMessage());
			this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error e, JSONObject jsonObject) {
			Logger.e("JPLeaderboard",
			"getTopScoresList request failure" + e.getCode() + e.getDescription());
			this.callback.onError(e);
		}
	}

	/**
	 * ResponseHandler for getFriendsScoresList()
	 */
	protected static final class GetFriendsScoresListHandler extends
	JsonResponseHandler {

		protected Leaderboard.OnGetFriendsScoresListComplete callback;

		GetFriendsScoresListHandler(
				Leaderboard.OnGetFriendsScoresListComplete callback) {
			super(callback);
			this.callback = callback;
		}

		/**
		 * Called when the score data has been loaded successfully from the
		 * server.
		 * 
		 * @param response
		 *            A JSON object data structure containing one or more
		 *            scores.
		 */
		@Override
		public final void onSuccess(JSONObject response) {

			Logger.debug("JPLeaderboard",
			"getFriendsScoresList - response from server:" + response);
			ArrayList<LeaderboardTopScore> topScoreArray = new ArrayList<LeaderboardTopScore>();
			try {
				JSONArray jsonArray;
				if (response.has("entry")
						&& (response.optJSONArray("entry") != null)) {
					jsonArray = response.getJSONArray("entry");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						topScoreArray.add(new LeaderboardTopScore(jsonObject));
					}
				} else {
					LeaderboardTopScore temp = new LeaderboardTopScore(response);
					if (temp.getUserId().length() > 0) {
						topScoreArray.add(temp);
					}
				}
				PagingResult result = new PagingResult();
				result.setFromResponseJson(response);
				this.callback.onSuccess(topScoreArray, result);
			} catch (JSONException e) {
				this.callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
			}
		}

		@Override
		public final void onFailure(Throwable e, String errorResponse) {
			Logger.e("JPLeaderboard",
			"getFriendsScoresList request failure due to not connecting to the server: "
			+ e.getMessage());
			this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error e, JSONObject jsonObject) {
			Logger.e("JPLeaderboard",
			"getFriendsScoresList request failure" + e.getCode() + e.getDescription());
			this.callback.onError(e);
		}
	}

	/**
	 * ResponseHandler for getScore()
	 */
	protected static final class GetScoreHandler extends JsonResponseHandler {

		protected Leaderboard.OnGetScoreComplete callback;

		GetScoreHandler(Leaderboard.OnGetScoreComplete callback) {
			super(callback);
			this.callback = callback;
		}
		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug("JPLeaderboard",
			"getScore - response from server:" + response);
			LeaderboardTopScore topScore = new LeaderboardTopScore(response);
			this.callback.onSuccess(topScore);
		}

		@Override
		public final void onFailure(Throwable e, String errorResponse) {
			Logger.e("JPLeaderboard",
			"getScore request failure due to not connecting to the server: "
			+ e.getMessage());
			this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error e, JSONObject jsonObject) {
			Logger.e("JPLeaderboard",
			"getScore request failure" + e.getCode() + e.getDescription());
			this.callback.onError(e);
		}
	}

	/**
	 * ResponseHandler for updateCurrentUserScore()
	 */
	protected static final class UpdateCurrentUserScoreHandler extends
	JsonResponseHandler {

		protected Leaderboard.OnUpdateCurrentUserScoreComplete callback;

		UpdateCurrentUserScoreHandler(
				Leaderboard.OnUpdateCurrentUserScoreComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug("JPLeaderboard",
			"updateCurrentUserScore - response from server:" + response);
			LeaderboardTopScore topScore = new LeaderboardTopScore(response);
			this.callback.onSuccess(topScore);
		}

		@Override
		public final void onFailure(Throwable e, String errorResponse) {
			Logger.e(
			"JPLeaderboard",
			"updateCurrentUserScore request failure due to not connecting to the server: "
			+ e.getMessage());
			this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error e, JSONObject jsonObject) {
			Logger.e("JPLeaderboard",
			"updateCurrentUserScore request failure" + e.getCode() + e.getDescription());
			this.callback.onError(e);
		}
	}

	/**
	 * ResponseHandler for deleteCurrentUserScore()
	 */
	protected static final class DeleteCurrentUserScoreHandler extends
	JsonResponseHandler {

		protected Leaderboard.OnDeleteCurrentUserScoreComplete callback;

		DeleteCurrentUserScoreHandler(
				Leaderboard.OnDeleteCurrentUserScoreComplete callback) {
			super(callback);
			this.callback = callback;
		}

		@Override
		public final void onSuccess(JSONObject response) {
			Logger.debug("JPLeaderboard",
			"deleteCurrentUserScore - response from server:" + response);
			this.callback.onSuccess();
		}

		@Override
		public final void onFailure(Throwable e, String errorResponse) {
			Logger.e("JPLeaderboard",
			"deleteCurrentUserScore request failure due to not connecting to the server: "
			+ e.getMessage());
			this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, e));
		}

		@Override
		public final void onError(Error e, JSONObject jsonObject) {
			Logger.e("JPLeaderboard",
			"deleteCurrentUserScore request failure" + e.getCode() + e.getDescription());
			this.callback.onError(e);
		}
	}
}
