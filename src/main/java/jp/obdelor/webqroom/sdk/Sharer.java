/*
 * Declares the service from SdkFactory.getPaymentService; share reports an Outcome, an SdkError
 * and a UserInfo to ShareListener.
 */
package jp.obdelor.webqroom.sdk;

import android.app.Activity;

public interface Sharer {
  public static interface ShareListener {
    void onShare(Outcome outcome, SdkError error, UserInfo info);
  }

  void share(Activity activity, ShareListener listener);
}
