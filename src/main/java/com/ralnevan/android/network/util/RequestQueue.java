/*
 * Holds the request database and runs payload consolidation off the calling thread.
 */
package com.ralnevan.android.network.util;

import android.content.Context;

import java.util.concurrent.Semaphore;

/**
 * Request queue backed by a persistent database.
 */
public final class RequestQueue {
    /**
     * Database helper for persistent storage
     */
    private RequestDatabase database;

    /**
     * Send locking semaphore
     */
    private Semaphore sendLock = new Semaphore(1);

    public RequestQueue(Context context) {
        database = new RequestDatabase(context);
    }

    /**
     * Redistributes database entries into larger batches on a background thread
     */
    public final void consolidateInBackground(final String type) {
        // Each call starts a new thread; because consolidatePayloads is synchronized, overlapping
        // calls run one after another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                database.consolidatePayloads(type);
            }
        }).start();
    }
}
