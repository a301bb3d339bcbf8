/*
 * Pairs an SdkSettings with an integer code; AuthParams keeps a list of these.
 */
package jp.obdelor.webqroom.sdk;

public class SessionHolder {
  private SdkSettings session;
  private int code;

  public void setSession(SdkSettings c) {
    session = c;
  }

  public void setCode(int c) {
    code = c;
  }
}
