/*
 * Keeps the JP region's server endpoints and swaps them as one set by server mode, with optional
 * field-by-field overrides read from JSON. setServerMode records the mode and assigns the URL
 * fields plus the usage and environment tags. Until it runs, the URL fields are null and both tags
 * are Unknown, even though serverMode starts as SANDBOX. loadConfigFromJson replaces only the
 * fields present in the JSON, and a later setServerMode call overwrites them again. The getters
 * return the stored fields unchanged.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

/**
 * Server configurations for Japanese G&amp;A Platform.
 */
public class JPServerConfig extends ServerConfig
{
    /**
     * This starting value is not applied to the URL fields; only setServerMode fills them.
     */
    protected Ralnevan.ServerMode serverMode = Ralnevan.ServerMode.SANDBOX;

    protected String spWebDomain = null;
    protected String spWebBaseUrl = null;
    protected String spWebSslUrl = null;
    protected String iapApiUrl = null;
    protected String pfApiDomain = null;
    /**
     * Only PRODUCTION and SANDBOX assign analyticsUrl; every other mode keeps its earlier value,
     * which is null if neither was ever applied.
     */
    protected String analyticsUrl = null;

    protected ServerUsage serverUsage = ServerUsage.Unknown;
    protected ServerEnv serverEnv = ServerEnv.Unknown;

    public JPServerConfig() {
        // Intentionally Blank
    }

    protected void applyServerMode(Ralnevan.ServerMode mode) {
        switch (mode) {
        case PRODUCTION:
            spWebDomain = "sp.portal.example";
            spWebBaseUrl = "http://" + spWebDomain;
            spWebSslUrl = "https://ssl." + spWebDomain;
            iapApiUrl = "https://iap.portal.example";
            pfApiDomain = "sp.platform.example";
            analyticsUrl = "https://pipes.analytics.portal.example";
            serverUsage = ServerUsage.Service;
            serverEnv = ServerEnv.Prod;
            break;
        case SANDBOX:
            spWebDomain = "sb-sp.portal.example";
            spWebBaseUrl = "http://" + spWebDomain;
            spWebSslUrl = "http://" + spWebDomain;
            iapApiUrl = "http://sb.portal.example";
            pfApiDomain = "sb.sp.platform.example";
            analyticsUrl = "https://pipes.sb.analytics.portal.example";
            serverUsage = ServerUsage.Sandbox;
            serverEnv = ServerEnv.Prod;
            break;
        case RESERVED0:
            spWebDomain = "sp.test.portal.example";
            spWebBaseUrl = "http://" + spWebDomain;
            spWebSslUrl = "https://ssl." + spWebDomain;
            iapApiUrl = "https://currency.test.portal.example";
            pfApiDomain = "mstg.sp.platform.example";
            serverUsage = ServerUsage.Service;
            serverEnv = ServerEnv.Dev;
            break;
        case RESERVED1:
            spWebDomain = "sp.dev.corp.example";
            spWebBaseUrl = "http://" + spWebDomain;
            spWebSslUrl = "http://ssl." + spWebDomain;
            iapApiUrl = "http://dev.corp.example";
            pfApiDomain = "mstg.sp.platform.example";
            serverUsage = ServerUsage.Service;
            serverEnv = ServerEnv.Dev;
            break;
        case RESERVED2:
            spWebDomain = "sp.stg.portal.example";
            spWebBaseUrl = "http://" + spWebDomain;
            spWebSslUrl = "http://ssl." + spWebDomain;
            iapApiUrl = "https://iap.portal.example";
            pfApiDomain = "sp.platform.example";
            serverUsage = ServerUsage.Service;
            serverEnv = ServerEnv.Stg;
            break;
        case RESERVED3:
            spWebDomain = "sp.portal.example";
            spWebBaseUrl = "http://" + spWebDomain;
            spWebSslUrl = "http://ssl." + spWebDomain;
            iapApiUrl = "https://iap.portal.example";
            pfApiDomain = "sp.platform.example";
            serverUsage = ServerUsage.Service;
            serverEnv = ServerEnv.Prod_ssl;
            break;
        case RESERVED4:
            spWebDomain = "dev-sb-sp.test.portal.example";
            spWebBaseUrl = "http://" + spWebDomain;
            spWebSslUrl = "http://" + spWebDomain;
            iapApiUrl = "http://sbdev.corp.example";
            pfApiDomain = "sbdev.sp.platform.example";
            serverUsage = ServerUsage.Sandbox;
            serverEnv = ServerEnv.Dev;
            break;
        case RESERVED5:
            spWebDomain = "sp.sb.stg.portal.example";
            spWebBaseUrl = "http://" + spWebDomain;
            spWebSslUrl = "http://" + spWebDomain;
            iapApiUrl = "http://sb.portal.example";
            pfApiDomain = "sb.sp.platform.example";
            serverUsage = ServerUsage.Sandbox;
            serverEnv = ServerEnv.Stg;
            break;
        // For any other mode the URL fields keep their previous values, and only the usage and
        // environment tags return to Unknown.
        default:
            RuntimeException exception = new RuntimeException(
                    mode.name() + " in " + getRegion().name() + " is not implemented yet.");
            serverUsage = ServerUsage.Unknown;
            serverEnv = ServerEnv.Unknown;
            break;
        }
    }

    /**
     * Reapplying the mode discards earlier JSON overrides of every field the chosen case assigns.
     */
    public final void setServerMode(Ralnevan.ServerMode mode) {
        serverMode = mode;
        applyServerMode(mode);
    }

    @Override
    public final String getSpWebDomain() {
        return spWebDomain;
    }

    @Override
    public final String getSpWebBaseUrl() {
        return spWebBaseUrl;
    }

    @Override
    public final String getSpWebSslUrl() {
        return spWebSslUrl;
    }

    @Override
    public final String getIapApiUrl() {
        return iapApiUrl;
    }

    @Override
    public final String getPfApiDomain() {
        return pfApiDomain;
    }

    @Override
    public final String getAnalyticsUrl() {
        return analyticsUrl;
    }

    /**
     * The region is fixed to JP whatever the mode.
     */
    @Override
    public Ralnevan.Region getRegion() {
        return Ralnevan.Region.JP;
    }

    @Override
    public final void loadConfigFromJson(JSONObject jsonObject)
    {
        // optString returns the null fallback when a key is absent, and a null below leaves that
        // field untouched; the SSL override key is spelled spWebSSLUrl.
        String spWebD = jsonObject.optString("spWebDomain", null);
        String spWebSSLUrl = jsonObject.optString("spWebSSLUrl", null);
        String pfApi = jsonObject.optString("pfApiDomain", null);
        // iapApiUrlV takes priority; iapApiUrl is read only when iapApiUrlV is missing.
        String iapApiUrl_ = jsonObject.optString("iapApiUrlV", null);
        if (iapApiUrl_ == null) {
            iapApiUrl_ = jsonObject.optString("iapApiUrl", null);
        }

        boolean replaced = false;
        if (spWebD != null) {
            Logger.debug("JPServerConfig", "Replacing spWebDomain:" + spWebDomain);
            Logger.debug("JPServerConfig", "Replacing spWebBaseUrl:" + spWebBaseUrl);
            spWebDomain = spWebD;
            spWebBaseUrl = "http://" + spWebDomain;
            Logger.debug("JPServerConfig", "New spWebDomain:" + spWebDomain);
            Logger.debug("JPServerConfig", "New spWebBaseUrl:" + spWebBaseUrl);
            replaced = true;
        }
        if (spWebSSLUrl != null) {
            Logger.debug("JPServerConfig", "Replacing spWebSSLUrl:" + spWebSslUrl);
            spWebSslUrl = spWebSSLUrl;
            Logger.debug("JPServerConfig", "New spWebSSLUrl:" + spWebSslUrl);
            replaced = true;
        }
        if (pfApi != null) {
            Logger.debug("JPServerConfig", "Replacing pfApiDomain:" + pfApiDomain);
            pfApiDomain = pfApi;
            Logger.debug("JPServerConfig", "New pfApiDomain:%s" + pfApiDomain);
            replaced = true;
        }
        if (iapApiUrl_ != null) {
            Logger.debug("JPServerConfig", "Replacing iapApiUrl:" + iapApiUrl);
            iapApiUrl = iapApiUrl_;
            Logger.debug("JPServerConfig", "New iapApiUrl:" + iapApiUrl);
            replaced = true;
        }
        // replaced is true once any one of the four overrides has been applied; when none applies,
        // the method only logs a warning containing the whole JSON.
        if (replaced == false) {
            Logger.warn("JPServerConfig", "Ralnevan::JPHostConfig::loadConfigFromJson(" +
                    jsonObject.toString() + ") has no effect.");
        }
    }

    @Override
    public final ServerUsage getServerUsage() {
        return serverUsage;
    }

    @Override
    public final ServerEnv getServerEnv() {
        return serverEnv;
    }
}
