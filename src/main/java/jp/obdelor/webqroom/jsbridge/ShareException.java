/*
 * Checked exception with an optional detail message.
 */
package jp.obdelor.webqroom.jsbridge;

public class ShareException extends Exception {

    public ShareException() {
        // do nothing
    }

    public ShareException(String detailMessage) {
        super(detailMessage);
    }

}
