/*
 * Front for leaderboard requests: each static method passes its arguments unchanged to the
 * matching LeaderboardApi call, and the result comes back later through one of the listener
 * interfaces declared here. The region checks choose a branch, but both branches make the same
 * call; if neither check is true, no call is made and the listener is never invoked. The Field
 * enum supplies the JSON key names for leaderboard and score data. The list queries return a
 * PagingResult with their items.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.leaderboard.LeaderboardApi;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

public class Leaderboard {

	/**
	 * Leaderboard and score fields.
	 */
	public enum Field {
	    /**
	     * The first twelve keys are leaderboard properties and match the keys
	     * LeaderboardResponse.fromJsonObject reads; USER_ID through RANK describe a score entry
	     * and are the keys LeaderboardTopScore.fromJsonObject reads.
	     */
	    ID("id"),
	    APP_ID("appId"),
	    TITLE("title"),
	    /**
	     * FORMAT and PRECISION map to keys with a score prefix, so the key must come from getKey,
	     * not from the constant name.
	     */
	    FORMAT("scoreFormat"),
	    PRECISION("scorePrecision"),
	    ICON_URL("iconUrl"),
	    ALLOW_LOWER_SCORE("allowLowerScore"),
	    REVERSE("reverse"),
	    DEFAULT_SCORE("defaultScore"),
	    ARCHIVED("archived"),
	    PUBLISHED("published"),
	    UPDATED("updated"),
	    USER_ID("userId"),
	    VALUE("value"),
	    DISPLAY_VALUE("displayValue"),
	    RANK("rank");
	            
	    private String mKey;
	    private Field( String key ) {
	        mKey = key;
	    }
	    public final String getKey() {
	        return mKey;
	    }
	}
	
	/**
	 * Get leaderboard for a specific Leaderboard ID.
	 */
    public static void getLeaderboard(String leaderboardId, Field[] fields,
            OnGetLeaderboardComplete onComplete) {
		// The ID and the fields array are passed through untouched; success hands one
		// LeaderboardResponse to OnGetLeaderboardComplete.
		if (Platform.isJapan()) {
			LeaderboardApi.getLeaderboard(leaderboardId, fields, onComplete);
		} else if (Platform.isKorea()) {
			LeaderboardApi.getLeaderboard(leaderboardId, fields, onComplete);
		}
    }

    /**
     * Get leaderboards for a set of Leaderboard IDs.
     */
    public static void getLeaderboards(ArrayList<String> arrayLeaderboardIds,
            Field[] fields, OnGetLeaderboardsComplete onComplete) {
		// Success delivers a list of LeaderboardResponse together with a PagingResult.
		if (Platform.isJapan()) {
			LeaderboardApi.getLeaderboards(arrayLeaderboardIds, fields, onComplete);
		} else if (Platform.isKorea()) {
			LeaderboardApi.getLeaderboards(arrayLeaderboardIds, fields, onComplete);
		}
    }

    /**
     * Get all leaderboards.
     */
    public static void getAllLeaderboards(Field[] fields, 
            OnGetAllLeaderboardsComplete onComplete) {
		// Takes no IDs and no paging option, yet its success callback still includes a
		// PagingResult.
		if (Platform.isJapan()) {
			LeaderboardApi.getAllLeaderboards(fields, onComplete);
		} else if (Platform.isKorea()) {
			LeaderboardApi.getAllLeaderboards(fields, onComplete);
		}
    }

    /**
     * Get the top scores of a leaderboard.
     */
    public static void getTopScoresList(String leaderboardId, Field[] fields,
            PagingOption pagingOption, OnGetTopScoresListComplete onComplete) {
		// pagingOption carries the start offset and count (0 and 10 by default); entries come back
		// as LeaderboardTopScore items with a PagingResult.
		if (Platform.isJapan()) {
			LeaderboardApi.getTopScoresList(leaderboardId, fields, pagingOption, onComplete);
		} else if (Platform.isKorea()) {
			LeaderboardApi.getTopScoresList(leaderboardId, fields, pagingOption, onComplete);
		}
    }

    /**
     * Get friends that are in the leader board.
     */
    public static void getFriendsScoresList(String leaderboardId, Field[] fields,
            PagingOption pagingOption, OnGetFriendsScoresListComplete onComplete) {
		// Same argument and result shapes as getTopScoresList.
		if (Platform.isJapan()) {
			LeaderboardApi.getFriendsScoresList(leaderboardId, fields, pagingOption, onComplete);
		} else if (Platform.isKorea()) {
			LeaderboardApi.getFriendsScoresList(leaderboardId, fields, pagingOption, onComplete);
		}
    }

    /**
     * Get the score for a specific user.
     */
    public static void getScore(String leaderboardId, String userId, Field[] fields,
    		OnGetScoreComplete onComplete) {
		// Takes an explicit userId, unlike the update and delete calls, which take none.
		if (Platform.isJapan()) {
			LeaderboardApi.getScore(leaderboardId, userId, fields, onComplete);
		} else if (Platform.isKorea()) {
			LeaderboardApi.getScore(leaderboardId, userId, fields, onComplete);
		}
    }

    /**
     * Update the score for the current user.
     *
     * Takes in leaderboard ID and score value.
     */
    public static void updateCurrentUserScore(String leaderboardId, double score, 
    		OnUpdateCurrentUserScoreComplete onComplete) {
		// score is passed as a double; success returns one LeaderboardTopScore.
		if (Platform.isJapan()) {
			LeaderboardApi.updateCurrentUserScore(leaderboardId, score, onComplete);
		} else if (Platform.isKorea()) {
			LeaderboardApi.updateCurrentUserScore(leaderboardId, score, onComplete);
		}
    }

    /**
     * Delete the score for the current user.
     */
    public static void deleteCurrentUserScore(String leaderboardId,
    		OnDeleteCurrentUserScoreComplete onComplete) {
		if (Platform.isJapan()) {
			LeaderboardApi.deleteCurrentUserScore(leaderboardId, onComplete);
		} else if (Platform.isKorea()) {
			LeaderboardApi.deleteCurrentUserScore(leaderboardId, onComplete);
		}
    }
    
	/**
	 * Listener for Leaderboard.getLeaderboard method.
	 */
	public interface OnGetLeaderboardComplete {
		public abstract void onSuccess(LeaderboardResponse leaderboardResponse);

		public abstract void onError(Error error);
	}

	/**
	 * Listener for Leaderboard.getLeaderboards method.
	 */
	public interface OnGetLeaderboardsComplete {
		public abstract void onSuccess(ArrayList<LeaderboardResponse> leaderboardResponses,
				PagingResult pagingResult);

		public abstract void onError(Error error);
	}

	/**
	 * Listener for Leaderboard.getAllLeaderboards method.
	 */
	public interface OnGetAllLeaderboardsComplete {
		public abstract void onSuccess(ArrayList<LeaderboardResponse> leaderboardResponses,
				PagingResult pagingResult);

		public abstract void onError(Error error);
	}

	/**
	 * Listener for Leaderboard.getTopScoresList method.
	 */
	public interface OnGetTopScoresListComplete {
		public abstract void onSuccess(ArrayList<LeaderboardTopScore> leaderboardTopScores,
				PagingResult pagingResult);

		public abstract void onError(Error error);
	}

	/**
	 * Listener for Leaderboard.getFriendsScoresList method.
	 */
	public interface OnGetFriendsScoresListComplete {
		public abstract void onSuccess(ArrayList<LeaderboardTopScore> leaderboardTopScores,
				PagingResult pagingResult);

		public abstract void onError(Error error);
	}

	/**
	 * Listener for Leaderboard.getScore method.
	 */
	public interface OnGetScoreComplete {
		public abstract void onSuccess(LeaderboardTopScore leaderboardTopScore);

		public abstract void onError(Error error);
	}

	/**
	 * Listener for Leaderboard.updateCurrentUserScore method.
	 */
	public interface OnUpdateCurrentUserScoreComplete {
		public abstract void onSuccess(LeaderboardTopScore leaderboardTopScore);

		public abstract void onError(Error error);
	}
	
	/**
	 * Listener for Leaderboard.deleteCurrentUserScore method.
	 */
	public interface OnDeleteCurrentUserScoreComplete {
		/**
		 * Deleting yields no payload, so success has no arguments.
		 */
		public abstract void onSuccess();

		public abstract void onError(Error error);
	}		
}
