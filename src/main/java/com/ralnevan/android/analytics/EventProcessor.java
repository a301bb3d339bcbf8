/*
 * Contract for a step that edits an event's JSON in place before batching.
 */
package com.ralnevan.android.analytics;

import org.json.JSONObject;

public interface EventProcessor {
    public void process(JSONObject json) throws Exception;
}
