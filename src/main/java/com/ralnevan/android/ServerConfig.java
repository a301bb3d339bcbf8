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
    
    public abstract ServerUsage getUsage();
    public abstract ServerEnv getEnv();
    public abstract Ralnevan.Region getRegion();
    
    public abstract String getApiHost();
    public abstract String getAuthHost();
    public abstract String getCdnHost();
    public abstract String getPaymentHost();
    public abstract String getPortalHost();
    public abstract String getWebHost();
    
    public abstract void loadHostConfig(JSONObject hostConfig);
}
