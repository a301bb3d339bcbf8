package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import org.json.JSONObject;

/**
 * Holds information about the server environment.
 */
public abstract class ServerConfig {
	
	private static ServerConfig instance = null;
    
    public enum ServerEnv {
        Unknown,
        Dev,
        Test,
        Stg,
        Prod,
        Prod_ssl
    }

    public enum ServerUsage {
        Unknown,
        Service,
        Sandbox     // for testing and development
    }
    
    public static ServerConfig getInstance() throws SDKException {
		if (instance == null) {
			throw new SDKException("ServerConfig is not initialized yet.");
		}
		return instance;
	}
	
	public static void setInstance(ServerConfig instance) {
		ServerConfig.instance = instance;
	}
    
    public abstract ServerUsage getServerUsage();
    public abstract ServerEnv getServerEnv();
    public abstract Ralnevan.Region getRegion();

    /** The web portal's host name, e.g. "sp.portal.example". */
    public abstract String getSpWebDomain();
    /** The web portal's base URL over http. */
    public abstract String getSpWebBaseUrl();
    /** The web portal's base URL for secure pages (login, SSO, upgrade). */
    public abstract String getSpWebSslUrl();
    /** The base URL of the in-app purchase API. */
    public abstract String getIapApiUrl();
    /** The host of the JSON-RPC platform API. */
    public abstract String getPfApiDomain();
    /** The base URL of the analytics server, or null where there is none. */
    public abstract String getAnalyticsUrl();

    /** Replaces the hosts with those a development config names. */
    public abstract void loadConfigFromJson(JSONObject hostConfig);

    // The names callers also use for the values above.
    public final String getBaseUrl() { return getSpWebBaseUrl(); }
    public final String getHttpBaseUrl() { return getSpWebBaseUrl(); }
    public final String getUrl() { return getSpWebBaseUrl(); }
    public final String getServerUrl() { return getSpWebBaseUrl(); }
    public final String getDashboardUrl() { return getSpWebBaseUrl(); }
    public final String getApiHost() { return getSpWebBaseUrl(); }
    public final String getSecureBaseUrl() { return getSpWebSslUrl(); }
    public final String getUpgradeBaseUrl() { return getSpWebSslUrl(); }
    public final String getDomain() { return getSpWebDomain(); }
    public final String getServerHost() { return getSpWebDomain(); }
    public final String getWebHost() { return getSpWebDomain(); }
}
