/*
 * Mutable app configuration: id, secret, redirect URI, scope and timeout, all set through setters;
 * SessionHolder carries it.
 */
package jp.obdelor.webqroom.sdk;

public class SdkSettings {
  private String appId;
  private String appSecret;
  private String redirectUri;
  private String scope;
  private int timeout;

  public void setAppId(String s) {
    appId = s;
  }

  public void setAppSecret(String s) {
    appSecret = s;
  }

  public void setRedirectUri(String s) {
    redirectUri = s;
  }

  public void setScope(String s) {
    scope = s;
  }

  public void setTimeout(int i) {
    timeout = i;
  }
}
