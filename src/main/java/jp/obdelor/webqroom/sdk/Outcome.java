package jp.obdelor.webqroom.sdk;

// Result code of an action:
//
// * error: action failed somehow
// * success: action succeeded
//
public enum Outcome {
  error,
  success;
}
