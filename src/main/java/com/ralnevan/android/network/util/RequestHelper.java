/*
 * Builds the JSON-RPC endpoint URL for a host from the platform region, the server environment and
 * whether a secure call is requested.
 */
package com.ralnevan.android.network.util;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

/**
 * Helper class for Ralnevan API requests.
 */
public final class RequestHelper {
    private static Boolean sslEnabled = true;

    /**
     * Given an endpoint host and protocol flag, it returns the full URL for executing an API call.
     * 
     * @param host The endpoint host; for secure calls in the production environment on some platforms an "ssl."
     * subdomain is prepended
     * @param isSecure If true, it will use the https scheme. Otherwise, it will use http or https, whichever the 
     * current platform desires
     * @return Full URL to execute the API call, includes scheme, host and the path specific to the current platform
     */
    public static String buildUrl(String host, boolean isSecure) {
        // In Japan and Korea, secure calls in production get "ssl." in front of the host; if
        // ServerConfig is not initialised, the error is logged and the host is used unchanged.
        if (Platform.isJapan() || Platform.isKorea()) {
            ServerConfig sc;
            try {
                sc = ServerConfig.getInstance();
                if (sc.getServerEnv() == ServerConfig.ServerEnv.Prod && isSecure) { // apply ssl only to the production environment
                    host = "ssl." + host;
                }
            } catch (SDKException e) {
                Logger.error("RalnevanRequestHelper", "Ralnevan is not initialized", e);
            }
        }
        // US builds always use https and no suffix; elsewhere the scheme follows isSecure and
        // ".03" is appended, so host H in Japan production with isSecure gives scheme https, host
        // ssl.H and a path ending in v2.03.
        final String scheme = isSecure ? "https" : Platform.isUs() ? "https" : "http";
        final String version = Platform.isUs() ? "" : ".03";
        return scheme + "://" + host + "/social/api/jsonrpc/v2" + version;
    }
}
