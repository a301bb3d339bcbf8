/*
 * Thrown by RpcClient when the OAuth credentials it is given cannot sign a request (no consumer
 * key or secret).
 */
package com.ralnevan.android.network.lang;

public class InvalidCredentialsConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidCredentialsConfigurationException() {
        super("Invalid OAuth credentials configuration");
    }
}
