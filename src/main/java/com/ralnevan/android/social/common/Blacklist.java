package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.leaderboard.BlacklistRequests;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

public final class Blacklist {

	/**
	 * Check blacklist for a user.
	 * 
	 * @param userId		Ralnevan User ID.
	 * @param blacklist		Ralnevan User ID to check against the given user.
	 * @param pagingOption	PagingOption object to paginate responses. 
	 * @param onComplete	It returns an array of User IDs present in the blacklist.
	 */
	public static void checkBlacklist(String userId, String blacklist, 
			PagingOption pagingOption, OnCheckBlacklistComplete onComplete) {
		if (Platform.isJapan()) {
			BlacklistRequests.checkBlacklist(userId, blacklist, pagingOption, onComplete);
		} else if (Platform.isKorea()) {
			BlacklistRequests.checkBlacklist(userId, blacklist, pagingOption, onComplete);
		}
	}
	
	/**
	 * Listener for checkBlacklist.
	 */
	public interface OnCheckBlacklistComplete {
		public abstract void onSuccess(ArrayList<String> userIds, PagingResult result);

		public abstract void onError(Error error);
	}
}
