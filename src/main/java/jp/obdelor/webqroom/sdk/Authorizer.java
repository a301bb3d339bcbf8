/*
 * Declares the service returned by SdkFactory.getSocialService, with three calls that each report
 * through their own listener. requestToken passes an Outcome and AuthParams, and
 * requestPermissions passes a list of permission strings. authorize, which needs an Activity and a
 * path, passes a Status with AuthParams. Every listener also receives an SdkError.
 */
package jp.obdelor.webqroom.sdk;

import android.app.Activity;

import java.util.List;

public interface Authorizer {
  //------------------------------------------------------------
  // Classes to be used as callback
  //------------------------------------------------------------
  public static interface TokenListener {
    void onToken(Outcome outcome, SdkError error, AuthParams params);
  }

  public static interface PermissionListener {
    void onPermissions(Outcome outcome, SdkError error, List<String> permissions);
  }

  public static interface StatusListener {
    void onStatus(Status status, SdkError error, AuthParams params);
  }

  //------------------------------------------------------------
  // Authorizer methods
  //------------------------------------------------------------
  public void requestToken(String url, TokenListener listener);
  public void requestPermissions(PermissionListener listener);
  public void authorize(Activity activity, String path, StatusListener listener);
}
