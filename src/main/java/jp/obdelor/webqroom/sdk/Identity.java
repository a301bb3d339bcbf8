/*
 * Declares the user service from SdkFactory.getUserService, exposing the user's id and name.
 */
package jp.obdelor.webqroom.sdk;

public interface Identity {
  public String getUserId();

  public String getUserName();
}
