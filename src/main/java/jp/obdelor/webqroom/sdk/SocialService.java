/*
 * Declares the service from SdkFactory.getShareService, with five share calls that differ in what
 * they take and how they report back. Two answer through Callback, and one takes a request code
 * and a ShareOption. One also takes a result code and answers through SocialListener with a
 * ButtonBar, and the last takes ShareParams. ShareOption and ShareParams are empty marker
 * interfaces.
 */
package jp.obdelor.webqroom.sdk;

import android.app.Activity;

public interface SocialService {
  //------------------------------------------------------------
  // Classes to be parameter of share
  //------------------------------------------------------------
  public interface ShareOption {}

  public interface ShareParams {}

  //------------------------------------------------------------
  // Callbacks
  //------------------------------------------------------------
  public static interface SocialListener {
    void onSocialResult(Outcome outcome, SdkError sdkError, ButtonBar buttonBar);
  }

  //------------------------------------------------------------
  // SocialService methods
  //------------------------------------------------------------
  void shareSimple(Activity activity, Callback callback);
  void shareAsync(Activity activity, Callback callback);
  void shareWithOption(Activity activity, int requestCode, ShareOption option);
  void shareForResult(Activity activity, int requestCode, int resultCode, SocialListener listener);
  void shareWithParams(Activity activity, ShareParams params);
}
