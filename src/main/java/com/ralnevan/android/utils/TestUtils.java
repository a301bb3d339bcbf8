/*
 * Lets manual tests log in directly with a username and password through the SDK singleton.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.lang.SDKException;

/**
 * A class with some helpers to assist during development and testing phase.
 * DO NOT CALL METHODS FROM THIS CLASS DIRECTLY.
 *
 */
public class TestUtils {

	private static String tag = "TestUtils";
	
    /**
     * Logs in with the specified username and password.
     * It is provided only for manual testing.
     * @param u           The username to log in with.
     * @param p           The password tied to the specified username.
     */
	public static void loginWithUsernameAndPassword(String u, String p) {
		try {
			// If the SDK rejects the call with SDKException, the failure is only logged and the
			// caller is not told.
			com.ralnevan.android.RalnevanSdk.getInstance().loginWithDebugAuth(u,p);
		} catch (SDKException e) {
			Logger.error(tag, "Ralnevan system is not ready.", e);
		}
	}
	
	
}
