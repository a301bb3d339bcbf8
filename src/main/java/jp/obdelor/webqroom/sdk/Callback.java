/*
 * Single result callback; NONE ignores every result, for callers that want no notification.
 */
package jp.obdelor.webqroom.sdk;

public interface Callback {
  public static Callback NONE = new Callback() {
    @Override public void onResult(Outcome outcome, SdkError error) {}
  };

  void onResult(Outcome outcome, SdkError error);
}
