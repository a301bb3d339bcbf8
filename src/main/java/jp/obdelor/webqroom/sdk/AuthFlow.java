/*
 * Declares the authentication service returned by SdkFactory.getAuthService. login runs against an
 * Activity and reports a Status with an SdkError. authorize takes a path and reports failures
 * through ErrorCallback as an Outcome, an error and a message.
 */
package jp.obdelor.webqroom.sdk;

import android.app.Activity;

public interface AuthFlow {
  //------------------------------------------------------------
  // Classes to be used as callback
  //------------------------------------------------------------
  public static interface AuthCallback {
    void onAuth(Status status, SdkError e);
  }

  public static interface ErrorCallback {
    void onError(Outcome outcome, SdkError error, String message);
  }

  //------------------------------------------------------------
  // AuthFlow methods
  //------------------------------------------------------------
  public void login(Activity activity, AuthCallback callback);
  public void authorize(String path, ErrorCallback callback);
}
