package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.leaderboard.AuthRequests;

public final class Auth {

	/**
	 * Exchange Client Token with Access Token.
	 * 
	 * @param token			Client Token.
	 * @param onComplete	It returns the Access Token.
	 */
	public static void authorizeToken(String token, 
			OnAuthorizeTokenComplete onComplete) {
		if (Platform.isJapan()) {
			AuthRequests.authorizeToken(token, onComplete);
		} else if (Platform.isKorea()) {
			AuthRequests.authorizeToken(token, onComplete);
		}
	}
	
	/**
	 * Listener for authorizeToken.
	 */
	public interface OnAuthorizeTokenComplete {
		public abstract void onSuccess(String accessToken);

		public abstract void onError(Error error);
	}
}
