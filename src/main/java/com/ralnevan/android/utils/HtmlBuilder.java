/*
 * Builds the RPC client for API calls from the current user's OAuth credentials and the platform's
 * client id and versions, pointed at the payment host. Also composes small HTML pages for dialogs
 * to display. createApiClient reads the ServerConfig, UserManager and Platform singletons, so they
 * must be set up before it is called.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.android.network.util.RequestHelper;

/**
 * Helpers for creating the API client and for building simple HTML pages shown by HTML dialog classes.
 * 
 */
public final class HtmlBuilder {
	
	/**
	 * Creates an RPC API client to use for executing API calls.
	 * 
	 * @param singleSignOnMode Passed on when building the API URL.
	 * @return An HTTP API client instance set up with the current credentials and the API URL.
	 * @throws SDKException If the application credentials are invalid.
	 */
	public static RpcClient createApiClient(boolean singleSignOnMode) throws SDKException {
		String paymentHost = 
			ServerConfig.getInstance().getPfApiDomain();
			
		OAuthCredentials oAuthCredentials = UserManager.getInstance().getCredentials();
		String clientID = Platform.getInstance().getAppId();
		String appVersion = Platform.getInstance().getVersionName();
		Platform.getInstance();
		String sdkVersion = Platform.getSdkVersion();
			
		RpcClient rpcClient;
			
		try {
			// If the client rejects the credentials configuration, the error is logged and
			// rethrown as SDKException, the only checked exception this method declares.
			rpcClient = new RpcClient(
				oAuthCredentials, clientID, appVersion, sdkVersion);
		} catch (InvalidCredentialsConfigurationException e) {
			Logger.error("NetworkUtils", "Credentials are invalid", e);
			throw new SDKException("Credentials are invalid");
		}
		// By default, set a baseUrl.
		String baseUrl = RequestHelper.buildUrl(paymentHost, singleSignOnMode);
		
		Logger.debug("NetworkUtils", "API URL:" + baseUrl);
		
		// The base URL, which depends on singleSignOnMode, is set after construction, so every
		// client returned here already has one.
		rpcClient.setBaseUrl(baseUrl);
		
		return rpcClient;
	}	

	/**
	 * Attempts to generate a styled html page with the specified title and the description.
	 * @param title			The page title. Should be a localized string.
	 * @param description	The page description. Should be a localized string.
	 * @param dismissOnClick	Whether or not the window should be dismissed when a click happens. 		
	 * @return				The html string for the formatted page.
	 */
	public static String buildHtmlPage(String title, String description, boolean dismissOnClick) {
		// Title and description are placed into the markup as given, and the title appears twice:
		// in the head and as an h3. With dismissOnClick, a click anywhere on the body replaces the
		// page location with the dismiss-window callback URL. The onload script sets a white
		// background.
		String html = 
			"<html lang=\"ja\"><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"><title>" + title + "</title></head><body " + 
			(dismissOnClick ? "onClick=\"(function(){location.replace('ngcore:///dismiss_window');})();\"" : "" ) +
			"><div align=\"center\"><h3>" + title + "</h3><p>" + description + "</p></div>" + 
			"<script>window.onload = function(){document.body.style.backgroundColor='#ffffff';}</script></body></html>";

		return html;
	}
}
