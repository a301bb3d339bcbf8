package jp.obdelor.webqroom.sdk;

public enum DialogResult {
  /** The operation has failed. */
  error,
  /** The operation has succeeded. */
  success,
  dismiss;
}
