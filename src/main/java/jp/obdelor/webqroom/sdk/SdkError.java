/*
 * Holds an error code, a message and an optional cause; the two-argument constructor leaves the
 * cause null. toString renders code 3 with message timeout as "(3) timeout".
 */
package jp.obdelor.webqroom.sdk;

public class SdkError {
  private int code;
  private String message;
  private Throwable cause;

  public SdkError(int c, String m) {
    this(c, m, null);
  }

  public SdkError(int c, String m, Throwable t) {
    code = c;
    message = m;
    cause = t;
  }

  @Override
  public String toString() {
    return "("+code+") "+message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
