/*
 * Mutable holder for the four OAuth values: the consumer key and secret, and the access token and
 * its secret. OAuthSigner reads them to build the request parameters and the HMAC key. Its
 * setCredentials takes a copy of this object, so later changes to the caller's instance do not
 * reach the signer.
 */
package com.ralnevan.android.utils;

/**
 * Holds the OAuth consumer and token credentials.
 */
public class OAuthCredentials {

	/**
	 * The default constructor
	 */
	public OAuthCredentials() {
		// All four values start as empty strings rather than null, so a new object can be
		// concatenated or length-checked without null checks.
		consumerKey = "";
		consumerSecret = "";
		token = "";
		tokenSecret = "";
	}

	/**
	 * The copy constructor
	 */
	public OAuthCredentials(OAuthCredentials clone) {
		// Copies the four references. String is immutable, so a setter called on one object never
		// changes the other.
		this.consumerKey = clone.consumerKey;
		this.consumerSecret = clone.consumerSecret;
		this.token = clone.token;
		this.tokenSecret = clone.tokenSecret;
	}

	/**
	 * Getter of property
	 * @return a java.lang.String
	 */
	public final String getConsumerKey() {
		return consumerKey;
	}

	/**
	 * Setter of property
	 * @param value
	 *            a java.lang.String
	 */
	public final void setConsumerKey(String value) {
		consumerKey = value;
	}

	/**
	 * Getter of property
	 * @return a java.lang.String
	 */
	public final String getConsumerSecret() {
		return consumerSecret;
	}

	public final void setConsumerSecret(String value) {
		this.consumerSecret = value;
	}

	/**
	 * Getter of property
	 * @return a java.lang.String
	 */
	public final String getToken() {
		return token;
	}

	/**
	 * Alias of {@link #getToken()}.
	 * 
	 * @return a java.lang.String
	 */
	public final String getTokenAlias() {
		// Returns the same field as getToken; OAuthSigner.signRequest reads the token through this
		// alias.
		return token;
	}

	/**
	 * Setter of property
	 * @param token
	 *            a java.lang.String
	 */
	public final void setToken(String token) {
		this.token = token;
	}

	/**
	 * Getter of property
	 * @return a java.lang.String
	 */
	public final String getTokenSecret() {
		return tokenSecret;
	}

	/**
	 * Alias of {@link #getTokenSecret()}.
	 * 
	 * @return a java.lang.String
	 */
	public final String getTokenSecretAlias() {
		return tokenSecret;
	}

	/**
	 * Setter of property
	 * @param tokenSecret
	 *            a java.lang.String
	 */
	public final void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	/* The names the login controller uses for the token and its secret. */
	public final String getOauthToken() {
		return getToken();
	}

	public final void setOauthToken(String token) {
		setToken(token);
	}

	public final String getOauthTokenSecret() {
		return getTokenSecret();
	}

	public final void setOauthTokenSecret(String tokenSecret) {
		setTokenSecret(tokenSecret);
	}

	/**
	 * The key that signs the SDK's HS256 tokens: the consumer secret.
	 */
	public final String getSigningKey() {
		return consumerSecret;
	}

	/**
	 * The consumer key, sent as "oauth_consumer_key"
	 */
	private String consumerKey;
	/**
	 * The consumer secret
	 */
	private String consumerSecret;
	/**
	 * The token, sent as "oauth_token"
	 */
	private String token;
	/**
	 * The token secret
	 */
	private String tokenSecret;
}
