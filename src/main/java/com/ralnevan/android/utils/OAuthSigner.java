/*
 * Produces OAuth 1.0 HMAC-SHA1 signatures in three ways: by adding the signature to a parameter
 * map, by adding it to an HttpRequest's query, or by building an Authorization header that also
 * carries a SHA-1 hash of the body. Each way collects encoded parameters into the sorted
 * parameters map, builds the signature base from the method, the URL and that map, and signs it
 * with the consumer secret and token secret. signRequest, signParameters and getAuthorizationHeader
 * clear the map first.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.Platform;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.network.HttpRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public class OAuthSigner {

	public OAuthSigner() {
		// signParameters and signRequest read the credentials, so setCredentials must be called
		// before them when this constructor is used.
		reset();
	}
	/*
	 * Creates a signer with a copy of the given credentials
	 */
	public OAuthSigner(OAuthCredentials credentials) {
		reset();
		setCredentials(credentials);
	}

	private void reset() {
		this.authorizationHeader = null;
		// TreeMap keeps keys in sorted string order, which gives the parameter order the signature
		// base relies on. Clearing the header lets getAuthorizationHeader build a new one.
		this.parameters = new TreeMap<String, String>();
	}

	public final String buildParameterString() {
		// Joins the current map in key order with no further encoding: {b=2, a=1} gives "a=1&b=2",
		// and an empty map gives an empty string.
		String paramString = "";
		int counter = 0;
		for (String key : this.parameters.keySet()) {
			if (counter != 0) {
				paramString += "&";
			}
			paramString += key + "=" + this.parameters.get(key);
			counter++;
		}
		return paramString;
	}

	public final void setCredentials(OAuthCredentials credentials) {
		// Stores a copy, so later setter calls on the caller's object do not change what this
		// signer signs with.
		this.credentials = new OAuthCredentials(credentials);
	}

	public final void signParameters(String httpMethod, String url,
			TreeMap<String, String> parameters) {
		try {
			this.parameters.clear();

			// Caller keys and values are encoded before they are stored. The fixed oauth_ entries
			// that follow overwrite any caller entry with the same name.
			for (String key : parameters.keySet()) {
				String value = parameters.get(key);
				this.parameters.put(urlEncode(key), urlEncode(value));
			}

			this.parameters.put("oauth_consumer_key",
					urlEncode(this.credentials.getConsumerKey()));
			this.parameters.put("oauth_nonce",
					urlEncode(generateNonce()));
			this.parameters.put("oauth_signature_method",
					urlEncode("HMAC-SHA1"));
			this.parameters.put("oauth_timestamp",
					urlEncode(getTimestamp()));
			this.parameters.put("oauth_token",
					urlEncode(this.credentials.getToken()));
			this.parameters.put("oauth_version",
					urlEncode("1.0"));

			// The signature is computed over everything present so far and only then added, so the
			// oauth_signature added here is not part of its own base.
			String base = buildSignatureBase(httpMethod, url, this.parameters);
			String signature = computeSignature(base);
			this.parameters.put("oauth_signature",
					urlEncode(signature));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void signWithBodyHash(String httpMethod, String url,
			TreeMap<String, String> parameters, String body) {
		// Unlike the other paths, this one signs with the current user's credentials from
		// UserManager, replacing whatever the signer held.
		this.credentials = UserManager.getInstance().getCredentials();
		try {

			for (String key : parameters.keySet()) {
				String value = parameters.get(key);
				this.parameters.put(urlEncode(key), urlEncode(value));
			}

			this.parameters.put("oauth_consumer_key",
					urlEncode(this.credentials.getConsumerKey()));
			this.parameters.put("oauth_nonce",
					urlEncode(generateNonce()));
			this.parameters.put("oauth_signature_method",
					urlEncode("HMAC-SHA1"));
			this.parameters.put("oauth_timestamp",
					urlEncode(getTimestamp()));
			this.parameters.put("oauth_token",
					urlEncode(this.credentials.getToken()));
			this.parameters.put("oauth_version",
					urlEncode("1.0"));
			
			// The body hash is added before the base is built, so the signature also covers the
			// body content.
			String hash = HashUtil.sha1Base64(body);
			this.parameters.put("oauth_body_hash", urlEncode(hash));
			
			String base = buildSignatureBase(httpMethod, url, this.parameters);
			String signature = computeSignature(base);
			this.parameters.put("oauth_signature",
					urlEncode(signature));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public final void signRequest(String url, HttpRequest request) {
		try {
			// Starts from an empty map, so parameters from an earlier request are not mixed into
			// this signature.
			this.reset();
			
			request.addQueryParam("oauth_consumer_key",
					this.credentials.getConsumerKey());
			request.addQueryParam("oauth_nonce",
					generateNonce());
			request.addQueryParam("oauth_signature_method",
					"HMAC-SHA1");
			request.addQueryParam("oauth_timestamp",
					getTimestamp());
			
			String token = this.credentials.getTokenAlias();
			// oauth_token is sent only when the token is non-null and non-empty.
			if (token != null && token.length() > 0) {
				request.addQueryParam("oauth_token",
						this.credentials.getTokenAlias());
			}

			request.addQueryParam("oauth_version",
					"1.0");

            ArrayList<Pair<String, String>> queryParams = request.getQueryParams();
            // Every query parameter of the request goes into the base, including any it held
            // before this call. Keys are stored as given, while values are URL-encoded.
            for (Pair<String, String> tuple: queryParams) {
	        	parameters.put(tuple.first, urlEncode(tuple.second));
            }

			String base = buildSignatureBase(request.getMethod(), url, parameters);
			String signature = computeSignature(base);
			// Add the signature to the query params
			request.addQueryParam("oauth_signature", signature);			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public final String getAuthorizationHeader(String httpMethod, String url, ArrayList<Pair<String, String>> nvps, HttpEntity entity) {
		// Each call builds a new header, with its own nonce and timestamp, for the method, URL,
		// parameters and entity it passes.
		reset();
		if (this.authorizationHeader == null) {
			TreeMap<String, String> paramMap = new TreeMap<String, String>();
			for (Pair<String, String> nvp : nvps) {
				paramMap.put(nvp.first, nvp.second);
			}
			String body = "";
			try {
				// If the entity cannot be read, the error is logged and signing goes on with an
				// empty body.
				body = EntityUtils.toString(entity);
			} catch (ParseException e) {
				Logger.error("OAuth", "could not stringfy request body:" + entity, e);
			} catch (IOException e) {
				Logger.error("OAuth", "could not stringfy request body:" + entity, e);
			}
				this.signWithBodyHash(httpMethod, url, paramMap, body);
				this.authorizationHeader = "OAuth ";
				int counter = 0;
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					// Parameters outside the oauth_ and xoauth_ namespaces still count toward the
					// signature computed above but are left out here; header entries take the form
					// key="value", joined by commas.
					if (key.startsWith("oauth_") || key.startsWith("xoauth_")) {
						// only OAuth parameters go into the header
						if (counter != 0) {
							this.authorizationHeader += ",";
						}
						try {
							// Values in the map are already URL-encoded, so with header encoding
							// enabled they are encoded a second time: a space stored as "%20" is
							// sent as "%2520".
							this.authorizationHeader += key
								+ "=\""
								+ (Platform.isOAuthHeaderEncodingEnabled() ? urlEncode(value) : value)
								+ "\"";
							counter++;
						} catch (UnsupportedEncodingException e) {
							Logger.error("OAuth", "could not encode header string:" + value, e);
						}
					}
				}
		}
		return this.authorizationHeader;
	}

	/*
	 * Returns a signature base string based on the input parameters
	 */
	private static String buildSignatureBase(String httpMethod, String url,
			TreeMap<String, String> parameters) {
		String paramString = "";
		int counter = 0;
		for (String key : parameters.keySet()) {
			if (counter != 0) {
				paramString += "&";
			}
			// Example: method GET with parameters a=1 and b=2 joins to "a=1&b=2", which becomes
			// "a%3D1%26b%3D2" in the base "GET&<encoded URL>&a%3D1%26b%3D2".
			paramString += key + "=" + parameters.get(key);
			counter++;
		}
		String signatureBase = "";
		try {
			signatureBase = urlEncode(httpMethod) + "&";
			signatureBase += urlEncode(url) + "&";
			signatureBase += urlEncode(paramString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return signatureBase;
	}

	/*
	 * Returns a signature based on the input signatureBase
	 */
	private String computeSignature(String signatureBase) {
		// The HMAC key is the consumer secret, then '&', then the token secret, both used as
		// stored: "cs" and "ts" give "cs&ts".
		String hash = HashUtil.hmacSha1Base64(this.credentials
				.getConsumerSecret()
				+ "&" + this.credentials.getTokenSecret(), signatureBase);
		return hash;
	}

	/*
	 * Returns a random nonce value
	 */
	private static String generateNonce() {
		StringBuffer nonce = new StringBuffer(6);
		// Six characters are drawn with SecureRandom from the 62 letters and digits, which gives
		// 62^6 possible nonces.
		for (int i = 0; i < 6; i++) {
			nonce.append(NONCE_CHARSET.charAt(NONCE_RANDOM.nextInt(NONCE_CHARSET.length())));
		}
		return new String(nonce);
	}

	/*
	 * Returns the timestamp value in epoch seconds
	 */
	private String getTimestamp() {
		// A non-null override is returned in place of the clock value.
		if (timestampOverride != null) {
			return timestampOverride;
		}
		long ms = new Date().getTime();
		// Milliseconds are truncated to whole seconds, so 5999 ms gives "5".
		return Long.toString(TimeUnit.SECONDS.convert(ms,
				TimeUnit.MILLISECONDS));
	}

	/**
	 * Getter of property
	 * @return a OAuthCredentials
	 */
	public final OAuthCredentials getCredentials() {
		return credentials;
	}

	/*
	 * Returns the value URL-encoded as UTF-8, or null for null
	 */
	private static String urlEncode(String value)
			throws UnsupportedEncodingException {
		// Spaces become "%20" rather than the "+" URLEncoder gives, and a null value comes back as
		// null, which the TreeMap accepts as a value.
		return value == null ? null : URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	private TreeMap<String, String> parameters;
	private OAuthCredentials credentials;
	private String timestampOverride;
	private String authorizationHeader;
	
	private static final String NONCE_CHARSET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "0123456789";

	private static final SecureRandom NONCE_RANDOM = new SecureRandom();

}
