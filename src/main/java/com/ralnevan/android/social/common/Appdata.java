package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.leaderboard.AppdataRequests;

import java.util.ArrayList;
import java.util.HashMap;

public final class Appdata {

	/**
	 * Get App data using keys.
	 * 
	 * @param keys List of keys to request values for.
	 * @param onComplete It returns HashMap<string, string> of key-values. 
	 */
	public static void getEntries(ArrayList<String> keys,
			OnGetEntriesComplete onComplete) {
		if (Platform.isJapan()) {
			AppdataRequests.getEntries(keys, onComplete);
		} else if (Platform.isKorea()) {
			AppdataRequests.getEntries(keys, onComplete);
		}
	}

	/**
	 * Update App data for a set of keys.
	 * 
	 * @param key_values HashMap<string, string> containing set of key-values to be updated.
	 * @param onComplete It returns an array of keys that have updated values.
	 */
	public static void updateEntries(HashMap<String, String> key_values,
			OnUpdateEntriesComplete onComplete) {
		if (Platform.isJapan()) {
			AppdataRequests.updateEntries(key_values, onComplete);
		} else if (Platform.isKorea()) {
			AppdataRequests.updateEntries(key_values, onComplete);
		}
	}

	/**
	 * Delete App data using keys.
	 * 
	 * @param keys List of keys.
	 * @param onComplete It returns an array of delete keys.
	 */
	public static void deleteEntries(ArrayList<String> keys,
			OnDeleteEntriesComplete onComplete) {
		if (Platform.isJapan()) {
			AppdataRequests.deleteEntries(keys, onComplete);
		} else if (Platform.isKorea()) {
			AppdataRequests.deleteEntries(keys, onComplete);
		}
	}

	/**
	 * Listener for getEntries.
	 */
	public interface OnGetEntriesComplete {
		public abstract void onSuccess(HashMap<String, String> arrayKeyValues);

		public abstract void onError(Error error);
	}

	/**
	 * Listener for updateEntries.
	 */
	public interface OnUpdateEntriesComplete {
		public abstract void onSuccess(ArrayList<String> arrayUpdateKeys);

		public abstract void onError(Error error);
	}
	
	/**
	 * Listener for deleteEntries.
	 */
	public interface OnDeleteEntriesComplete {
		public abstract void onSuccess(ArrayList<String> arrayDeleteKeys);

		public abstract void onError(Error error);
	}
}
