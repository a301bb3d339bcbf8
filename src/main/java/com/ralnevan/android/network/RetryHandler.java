/*
 * Lets the HTTP client resend a request after an I/O error, up to a number of retries; a request
 * that was already sent is retried only when it is idempotent (not a POST), and an unknown host or
 * an interrupted thread is never retried.
 */
package com.ralnevan.android.network;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public final class RetryHandler implements HttpRequestRetryHandler {

    private final int maxRetries;

    public RetryHandler(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        if (executionCount > maxRetries) {
            return false;
        }
        if (exception instanceof UnknownHostException || exception instanceof InterruptedIOException
                || Thread.currentThread().isInterrupted()) {
            return false;
        }
        Object sent = context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
        if (Boolean.TRUE.equals(sent)) {
            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            return !(request instanceof HttpEntityEnclosingRequest);
        }
        return true;
    }
}
