package jp.obdelor.webqroom.sdk;

// Status of a flow:
//
// * cancel: user canceled operation
// * error: action failed somehow
// * success: action succeeded
//
public enum Status {
  cancel,
  error,
  success;
}
