/*
 * Mutable holder for an authorization result: user id, access token, a list of SessionHolder
 * entries, redirect URL, a State value and scope. Fields are filled through setters, and only the
 * access token has a getter in this class. Authorizer's TokenListener and StatusListener receive
 * it.
 */
package jp.obdelor.webqroom.sdk;

import java.util.List;

public class AuthParams {
  public enum State {
    STATE_AUTHORIZED,
    STATE_CANCELED,
    STATE_CLOSED,
    STATE_INVALID,
    STATE_NEW,
    STATE_OPEN,
    STATE_SAME
  }

  private String userId;
  private String accessToken;
  private List<SessionHolder> items;
  private String redirectUrl;
  private State state;
  private String scope;

  public void setUserId(String id) {
    userId = id;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String token) {
    accessToken = token;
  }

  public void setItems(List<SessionHolder> list) {
    items = list;
  }

  public void setRedirectUrl(String url) {
    redirectUrl = url;
  }

  public void setState(State s) {
    state = s;
  }

  public void setScope(String s) {
    scope = s;
  }
}
