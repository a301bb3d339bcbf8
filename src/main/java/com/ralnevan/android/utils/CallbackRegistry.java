/*
 * Process-wide store that maps decimal-string ids to listener objects, so code can pass an int id
 * around and fetch the listener later. createInstance must run before getInstance; push hands out
 * ids 1, 2, 3 and so on, and pop both returns and removes an entry.
 */
package com.ralnevan.android.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CallbackRegistry {
    private static CallbackRegistry instance = null;

    private int lastId = 0;
    private Map<String, Object> callbacks;
    
    private CallbackRegistry() {
        callbacks = Collections.synchronizedMap(new HashMap<String, Object>());
    }

    public static CallbackRegistry createInstance() {
        // Calling this again replaces the singleton, which drops every listener pushed so far and
        // restarts ids at 1.
        return instance = new CallbackRegistry();
    }

    public static boolean isCreatedInstance() {
        return instance != null;
    }

    public static CallbackRegistry getInstance() {
        // Before createInstance has run, this logs a warning with a stack trace and still returns
        // null.
        if (instance == null) {
            Logger.warn("CallbackRegistry", "CallbackRegistry's instance is not created yet.", new IllegalStateException());
        }
        return instance;
    }

    public synchronized int push(Object listener) {
        lastId++;
        callbacks.put(Integer.toString(lastId), listener);
        return lastId;
    }
    
    public synchronized Object pop(String requestId) {
        return callbacks.remove(requestId);
    }

    public synchronized Object get(String requestId) {
        return callbacks.get(requestId);
    }
}
