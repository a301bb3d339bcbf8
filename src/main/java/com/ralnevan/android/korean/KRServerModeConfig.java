/*
 * Supplies the Korea-region server endpoints for each server mode by extending a Japan-region
 * config class and overriding only the region and the per-mode field values. applyServerMode
 * writes fields declared in a superclass: the web domain, plain and SSL web URLs, purchase API
 * URL, platform API domain and, in two modes, the analytics URL, plus usage and environment tags.
 * In every case the base URL is plain http on the web domain. The SSL and purchase URLs vary by
 * mode between the bare domain and an ssl. prefixed host, over http or https.
 */
package com.ralnevan.android.korean;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.jp.JPServerConfig;

/**
 * Server config class for Korea region.
 */
public final class KRServerModeConfig extends JPServerConfig
{
  /**
   * Always reports KR, whatever server mode is applied.
   */
  @Override
  public final Ralnevan.Region getRegion()
  {
    return Ralnevan.Region.KR;
  }

  @Override
  protected final void applyServerMode(Ralnevan.ServerMode serverMode)
  {
    // A null serverMode makes this switch throw NullPointerException before any field changes. A
    // field that a case does not assign keeps the value it held before the call.
    switch (serverMode) {
      case PRODUCTION:
        this.spWebDomain = "gameportal.example";
        this.spWebBaseUrl = "http://" + this.spWebDomain;
        this.spWebSslUrl = "https://ssl." + this.spWebDomain;
        this.iapApiUrl = "https://ssl." + this.spWebDomain;
        this.pfApiDomain = "sp.gameapi.example";
        // Only PRODUCTION and SANDBOX set analyticsUrl; every other mode leaves it as it was.
        this.analyticsUrl = "https://collector.metrics.example";
        this.serverUsage = ServerConfig.ServerUsage.Service;
        this.serverEnv = ServerConfig.ServerEnv.Prod;
        break;
      // The sandbox modes (this one and RESERVED4 to RESERVED6) all use the bare web domain over
      // http for the base, SSL and purchase URLs and tag usage as Sandbox.
      case SANDBOX:
        this.spWebDomain = "sb.gameportal.example";
        this.spWebBaseUrl = "http://" + this.spWebDomain;
        this.spWebSslUrl = "http://" + this.spWebDomain;
        this.iapApiUrl = "http://" + this.spWebDomain;
        this.pfApiDomain = "sp.sb.gameapi.example";
        this.analyticsUrl = "https://collector.sb.metrics.example";
        this.serverUsage = ServerConfig.ServerUsage.Sandbox;
        this.serverEnv = ServerConfig.ServerEnv.Prod;
        break;
      // Example: here the SSL URL is http on the ssl. prefixed host but the purchase URL is http
      // on the bare domain, so this is the only mode whose purchase host differs from its SSL
      // host.
      case RESERVED0: // DEV
        this.spWebDomain = "st.dev.gameportal.example";
        this.spWebBaseUrl = "http://" + this.spWebDomain;
        this.spWebSslUrl = "http://ssl." + this.spWebDomain;
        this.iapApiUrl = "http://" + this.spWebDomain;
        this.pfApiDomain = "sp.st.dev.gameapi.example";
        this.serverUsage = ServerConfig.ServerUsage.Service;
        this.serverEnv = ServerConfig.ServerEnv.Dev;
        break;
      // Both the SSL and purchase URLs point at the same ssl. prefixed host over http.
      case RESERVED1: // TEST
        this.spWebDomain = "test.gameportal.example";
        this.spWebBaseUrl = "http://" + this.spWebDomain;
        this.spWebSslUrl = "http://ssl." + this.spWebDomain;
        this.iapApiUrl = "http://ssl." + this.spWebDomain;
        this.pfApiDomain = "sp.test.gameapi.example";
        this.serverUsage = ServerConfig.ServerUsage.Service;
        this.serverEnv = ServerConfig.ServerEnv.Test;
        break;
      // As in PRODUCTION, both the SSL and purchase URLs use https on the ssl. prefixed host.
      case RESERVED2: // STG
        this.spWebDomain = "stg.gameportal.example";
        this.spWebBaseUrl = "http://" + this.spWebDomain;
        this.spWebSslUrl = "https://ssl." + this.spWebDomain;
        this.iapApiUrl = "https://ssl." + this.spWebDomain;
        this.pfApiDomain = "sp.stg.gameapi.example";
        this.serverUsage = ServerConfig.ServerUsage.Service;
        this.serverEnv = ServerConfig.ServerEnv.Stg;
        break;
      // Uses the same domains as PRODUCTION but with environment Prod_ssl. The SSL web URL is http
      // on the ssl. host while the purchase URL is https on it, so the two differ only by scheme.
      case RESERVED3: // PROD SSL
        this.spWebDomain = "gameportal.example";
        this.spWebBaseUrl = "http://" + this.spWebDomain;
        this.spWebSslUrl = "http://ssl." + this.spWebDomain;
        this.iapApiUrl = "https://ssl." + this.spWebDomain;
        this.pfApiDomain = "sp.gameapi.example";
        this.serverUsage = ServerConfig.ServerUsage.Service;
        this.serverEnv = ServerConfig.ServerEnv.Prod_ssl;
        break;
      case RESERVED4 : // STG SB
        this.spWebDomain = "sb.stg.gameportal.example";
        this.spWebBaseUrl = "http://" + this.spWebDomain;
        this.spWebSslUrl = "http://" + this.spWebDomain;
        this.iapApiUrl = "http://" + this.spWebDomain;
        this.pfApiDomain = "sp.sb.stg.gameapi.example";
        this.serverUsage = ServerConfig.ServerUsage.Sandbox;
        this.serverEnv = ServerConfig.ServerEnv.Stg;
        break;
      case RESERVED5 : // TEST SB
        this.spWebDomain = "sb.test.gameportal.example";
        this.spWebBaseUrl = "http://" + this.spWebDomain;
        this.spWebSslUrl = "http://" + this.spWebDomain;
        this.iapApiUrl = "http://" + this.spWebDomain;
        this.pfApiDomain = "sp.sb.test.gameapi.example";
        this.serverUsage = ServerConfig.ServerUsage.Sandbox;
        this.serverEnv = ServerConfig.ServerEnv.Test;
        break;
      case RESERVED6 : // DEV SB
        this.spWebDomain = "sb.dev.gameportal.example";
        this.spWebBaseUrl = "http://" + this.spWebDomain;
        this.spWebSslUrl = "http://" + this.spWebDomain;
        this.iapApiUrl = "http://" + this.spWebDomain;
        this.pfApiDomain = "sp.sb.dev.gameapi.example";
        this.serverUsage = ServerConfig.ServerUsage.Sandbox;
        this.serverEnv = ServerConfig.ServerEnv.Dev;
        break;
      // Modes without a case reach here: only usage and environment become Unknown, and every URL
      // and domain field keeps its previous value.
      default:
        new RuntimeException(serverMode.name() +
          " in " + Ralnevan.Region.KR.name() + " is not implemented yet.");
        this.serverUsage = ServerConfig.ServerUsage.Unknown;
        this.serverEnv = ServerConfig.ServerEnv.Unknown;
        break;

    }
  }
}
