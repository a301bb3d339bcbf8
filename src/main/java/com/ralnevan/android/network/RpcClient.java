/*
 * Sends JSON-RPC 2.0 calls over HTTP and attaches the authentication and session headers the
 * backend expects. The constructor checks the credentials, sets the User-Agent and starts at OAuth
 * version 1. callJsonRpc wraps a method and its params in a JSON-RPC envelope, posts it as a UTF-8
 * JSON body, and passes the request to prepareRequest with a handler that unwraps the reply.
 * prepareRequest picks the Authorization header from the current oauthVersion and adds
 * Accept-Language, and addSessionHeaders adds the stats and store-visit headers. The signer,
 * credentials, version, token and session identifiers are instance state that every request reads.
 */
package com.ralnevan.android.network;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.android.network.util.JsonStringEntity;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.OAuthCredentials;
import com.ralnevan.android.utils.OAuthSigner;
import com.ralnevan.android.utils.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facilitates communication with the backend Ralnevan services using OAuth v1.0, v2.0 and JSON-RPC.
 */
public final class RpcClient extends BaseHttpClient {
    /**
     * The store visit identifier.
     */
    private String storeVisitId;

    /**
     * The statistic's service session identifier.
     */
    private String statSessionId;

    /**
     * The OAuth signer.
     */
    private OAuthSigner signer;

    /**
     * The OAuth credentials.
     */
    private OAuthCredentials credentials;

    /**
     * The OAuth version. It can be 1 or 2.
     */
    private int oauthVersion;

    /**
     * The access token; only relevant in case of OAuth 2.0 usage.
     */
    private String accessToken;

    /**
     * When true, which is its starting value, prepareRequest builds the Authorization and
     * Accept-Language headers itself; when false it leaves signing to signer.signRequest and adds
     * neither header.
     */
    private boolean signRequests = true;

    /**
     * Initializes the RpcClient with the OAuth credentials, the application's name, version and Ralnevan's version.
     * 
     * @param credentials credentials to be used when executing REST/RPC calls.
     * @param applicationName The application's name.
     * @param applicationVersion The application's version.
     * @param RalnevanVersion The Ralnevan's version.
     */
    public RpcClient(OAuthCredentials credentials, String applicationName, String applicationVersion, String RalnevanVersion) throws InvalidCredentialsConfigurationException {
        // Besides the condition in the inner comment, credentials must be non-null, and the token
        // aliases count only when non-empty; if the check fails, the constructor throws before any
        // field is assigned.
        boolean credentialsValid = credentials != null &&
        // Any of consumer_key or consumer_secret or (token & token secret) is set, and consumer key and secret are not empty.
                (credentials.getConsumerKey() != null || credentials.getConsumerSecret() != null
                        || (credentials.getTokenAlias() != null && credentials.getTokenAlias().length() != 0) || (credentials
                        .getTokenSecretAlias() != null && credentials.getTokenSecretAlias().length() != 0))
                && credentials.getConsumerKey() != null && credentials.getConsumerKey().length() != 0
                && credentials.getConsumerSecret() != null && credentials.getConsumerSecret().length() != 0;

        if (!credentialsValid) {
            throw new InvalidCredentialsConfigurationException();
        }
        this.credentials = credentials;
        this.signer = new OAuthSigner(credentials);
        this.statSessionId = null;

        // Set our proprietary User-Agent
        if (Platform.isUs()) // US use different UA format
        {
            // Produces applicationName/applicationVersion, then the literal Ralnevan tag with
            // RalnevanVersion, then platformName/osVersion, with single spaces between the three
            // parts.
            final String UA = applicationName + "/" + applicationVersion + " " + "Ralnevan" + "/" + RalnevanVersion + " "
                    + Platform.getPlatformName() + "/" + Platform.getOsVersion();
            setUserAgent(UA);
        } else {
            // Other regions ignore the application name and versions passed in and send one fixed
            // SDK identifier string.
            final String UA = new StringBuilder().append("nativesdk-").append("android").append("/1.4.8").toString();
            setUserAgent(UA);
        }

        // Requests are signed with OAuth 1.0a until oauthVersion is changed; storeVisitId stays
        // null, so no X-Bank-StoreVisitId header is sent until it is set.
        this.oauthVersion = 1;
        this.storeVisitId = null;
    }

    /**
     * Builds the OAuth v1.0a header.
     * 
     * @param request The request whose query and posted parameters are signed.
     * @return The authentication header
     */
    private String buildOAuthHeader(HttpRequest request) {
        // Copies the request's query parameters, so the extra signing parameters added below go
        // only into the signature input and not into the request's own list.
        ArrayList<Pair<String, String>> fullQueryParams = new ArrayList<Pair<String, String>>(request.getQueryParams());
        if (!Platform.isUs()) {
            try {
                // Outside the US the requestor id and the URL-encoded carrier name are part of the
                // signature; if encoding failed, the requestor id would already be in the list but
                // the carrier would be absent.
                fullQueryParams.add(new Pair<String, String>("xoauth_requestor_id", UserManager.getInstance().getUserId()));
                fullQueryParams.add(new Pair<String, String>("xoauth_mobile_carrier", URLEncoder.encode(Platform.getInstance().getCarrierName(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                // UnsupportedEncodingException for UTF-8 should never happen
            }
        }

        // Only form-encoded bodies are unpacked into signed parameters, and a null value is signed
        // as an empty string; any other body, such as the JSON entity from callJsonRpc, goes to
        // the signer unparsed as the last argument.
        if (request.getBody() != null && request.getBody() instanceof UrlEncodedFormEntity) {
            UrlEncodedFormEntity body = (UrlEncodedFormEntity) request.getBody();
            try {
                for (final NameValuePair nvp : URLEncodedUtils.parse(body)) {
                    fullQueryParams.add(new Pair<String, String>(nvp.getName(), nvp.getValue() == null ? "" : nvp.getValue()));
                }
            }
            catch (IOException e) {
                // A body that cannot be read stops header building with an unchecked exception
                // instead of signing a partial parameter set.
                throw new RuntimeException("Unable to read request body", e);
            }
        }

        // The signature covers the method, the base URL with the request path appended, the merged
        // parameter list and the body.
        return signer.getAuthorizationHeader(request.getMethod(), this.getBaseUrl() + request.getPath(), fullQueryParams, request.getBody());
    }

    /**
     * Adds the session headers to the request, depending on whether the stats service or the Bank service is involved.
     * 
     * @param request the http request
     */
    @Override
    final void addSessionHeaders(HttpUriRequest request) {
        // The parent's headers go on first; each of the two extra headers is added only while its
        // identifier is non-null.
        super.addSessionHeaders(request);
        if (this.statSessionId != null) {
            request.addHeader("X-Stat-Session", this.statSessionId);
        }
        if (this.storeVisitId != null) {
            Logger.debug("RalnevanHttpClient", "Sending X-Bank-StoreVisitId: " + this.storeVisitId);
            request.addHeader("X-Bank-StoreVisitId", this.storeVisitId);
        }
    }

    /**
     * Prepares the request before sending it. Sets OAuth's Authorization header.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void prepareRequest(HttpRequest request, BaseResponseHandler responseHandler) {
        // A new signer is built from the stored credentials on every call, replacing the one made
        // in the constructor.
        this.signer = new OAuthSigner(credentials);

        if (signRequests) {
            String authHeader;
            // With version 2 the header carries the stored access token as is, and no signature is
            // computed.
            if (oauthVersion == 2) {
                authHeader = "bearer: " + accessToken;
            } else {
                // An unknown version is logged and overwritten with 1, so later requests also use
                // 1 unless the field is changed again; for example, oauthVersion 3 becomes 1 here
                // and is signed as 1.0a.
                if (oauthVersion != 1) {
                    Logger.error("RalnevanHttpClient", "Unimplemented oauth version used: " + oauthVersion + ". Default to v1");
                    oauthVersion = 1;
                }
                authHeader = buildOAuthHeader(request);
            }

            request.setHeader("Authorization", authHeader);
            Logger.debug("RalnevanHttpClient", "Authorization Header set");

            // Only the language part of the default locale is sent, so a French-Canada locale
            // yields "fr"; an empty language falls back to "en" and is logged as an error.
            String locale = Locale.getDefault().getLanguage();
            Logger.debug("RalnevanHttpClient", "RalnevanHttpClient - Using locale: " + locale);
            if (locale.length() == 0) {
                locale = "en";
                Logger.error("RalnevanHttpClient", "RalnevanHttpClient - Unable to get default locale for this device, using " + locale + " instead");
            }
            request.setHeader("Accept-Language", locale);
        } else {
            signer.signRequest(this.getBaseUrl() + request.getPath(), request);
        }

        super.prepareRequest(request, responseHandler);
    }

    /**
     * Sends a JSON-RPC request. It will send it as POST, with the method and params passed in as the payload of the
     * request. Processes the response: if it finds an error, it reports it through the handler's error callback.
     * 
     * @param method the request method
     * @param params the JSONObject containing the request parameters
     * @param handler callbacks that respond to specific events (success or failure) 
     */
    public final void callJsonRpc(final String method, final JSONObject params, final JsonResponseHandler handler) {
        // Builds the envelope with jsonrpc, method, id and params; a JSONException here, or an
        // encoding failure in the entity, goes to the caller's onError as BAD_REQUEST, and
        // prepareRequest is never reached.
        final JSONObject json = new JSONObject();
        try {
            json.put("jsonrpc", "2.0");
            json.put("method", method);

            // Request id is the current UNIX timestamp in seconds
            final long unix = (new Date().getTime() / 1000L);
            // The id is whole seconds since the epoch as a string; for example, getTime() of
            // 12345678 ms gives "12345".
            json.put("id", Long.toString(unix));
            json.put("params", params);

            final HttpRequest request = new HttpRequest();
            request.setBody(new JsonStringEntity(json.toString()));
            request.setMethod("POST");
            Logger.verbose("RalnevanHttpClient", "requestBody - " + json.toString());
            // The anonymous handler sits between JsonResponseHandler's parsing and the caller: it
            // unwraps the JSON-RPC result or error and forwards failures and onFinish unchanged.
            prepareRequest(request, new JsonResponseHandler() {

                @Override
                public void onSuccess(JSONObject response) {
                    // This runs only when JsonResponseHandler saw no error flag; an "error" member
                    // that holds an object makes its boolean check fail, so JSON-RPC errors arrive
                    // here. A null result yields null, an object result is passed alone, and any
                    // other result, such as {"result": 5}, passes the whole response.
                    if (response.has("result")) {
                        if (response.isNull("result")) {
                            handler.onSuccess((JSONObject) null);
                        } else {
                            JSONObject result = response.optJSONObject("result");
                            if (result != null) {
                                handler.onSuccess(result);
                            } else {
                                handler.onSuccess(response);
                            }
                        }
                    } else if (response.has("error")) {
                        Logger.debug("RalnevanJsonHttpResponseHandler", "The request returns some error:" + response.optString("error"));
                        onError10(response);
                    } else {
                        handler.onError(new Error(0, "no result"), null);
                    }

                }

                private void onError10(JSONObject response) {

                    if (response == null) {
                        Logger.debug("RalnevanJsonHttpResponseHandler", "response is null");
                        return;
                    }

                    // Codes become HTTP-like values: a positive code is kept, -32603 becomes 500,
                    // any other negative code becomes 400, and zero or a missing code becomes 200,
                    // so {"error":{"code":-32601}} reports 400. If "error" is not an object, the
                    // code stays 0 and the message stays null.
                    int code = 0;
                    String msg = null;
                    JSONObject err = response.optJSONObject("error");
                    if (err != null) {
                        code = err.optInt("code");
                        msg = err.optString("message");
                        if (code <= 0) {
                            if (code < 0) {
                                switch (code) {
                                case -32603:
                                    code = 500;
                                    break;
                                // all other negative codes -> 400
                                default:
                                    code = 400;
                                }
                            } else {
                                code = 200;
                            }
                        }
                    }
                    // The caller receives these errors with a null JSON object, not the raw
                    // response.
                    handler.onError(new Error(code, msg), null);

                }

                @Override
                public void onError(Error e, JSONObject obj) {
                    handler.onError(e, obj);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    handler.onFinish();

                }
            });
        }

        catch (JSONException e) {
            handler.onError(new Error(ErrorMap.BAD_REQUEST, e), null);
        } catch (UnsupportedEncodingException e) {
            handler.onError(new Error(ErrorMap.BAD_REQUEST, e), null);
        }

    }

}
