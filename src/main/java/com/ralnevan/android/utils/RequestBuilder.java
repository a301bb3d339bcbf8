/*
 * The name the login controller uses for OAuthSigner when it signs the query of a login URL:
 * setRequest signs the parameters, getQueryString returns them joined for the URL.
 */
package com.ralnevan.android.utils;

import java.util.TreeMap;

public final class RequestBuilder extends OAuthSigner {

	public RequestBuilder() {
		super();
	}

	public RequestBuilder(OAuthCredentials credentials) {
		super(credentials);
	}

	public void setRequest(String httpMethod, String url, TreeMap<String, String> parameters) {
		signParameters(httpMethod, url, parameters);
	}

	public String getQueryString() {
		return buildParameterString();
	}
}
