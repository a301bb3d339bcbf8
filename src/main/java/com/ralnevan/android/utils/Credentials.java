/*
 * The name the login controller and UserManager use for OAuthCredentials.
 */
package com.ralnevan.android.utils;

public final class Credentials extends OAuthCredentials {

	public Credentials() {
		super();
	}

	public Credentials(OAuthCredentials clone) {
		super(clone);
	}
}
