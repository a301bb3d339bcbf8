/*
 * The checked exception of the SDK: thrown when a singleton it needs (Platform, ServerConfig, the
 * login or dialog controllers, UserManager) is not set up yet, or when a request cannot be built.
 */
package com.ralnevan.android.lang;

public class SDKException extends Exception {

    private static final long serialVersionUID = 1L;

    public SDKException() {
        super();
    }

    public SDKException(String message) {
        super(message);
    }

    public SDKException(String message, Throwable cause) {
        super(message, cause);
    }

    public SDKException(Throwable cause) {
        super(cause);
    }
}
