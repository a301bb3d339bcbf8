/*
 * Strips every character except ASCII letters and digits from the evid value, so "level_up 2!"
 * becomes "levelup2". Events without an evid key are left unchanged.
 */
package com.ralnevan.android.analytics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventIdFilter implements EventProcessor {

    final Set<String> keysToSanitize = new HashSet<String>();

    public EventIdFilter() {
        keysToSanitize.add("evid");
    }

    public final void process(final JSONObject json) throws JSONException {
        final Iterator<String> setIterator = this.keysToSanitize.iterator();
        while (setIterator.hasNext()) {
            final String key = setIterator.next();
            if (json.has(key)) {
                final String value = json.getString(key);
                String filtered = (value == null) ? null : value.replaceAll(
                        "[^a-zA-Z0-9]", "");
                // The cleaned value replaces the original in place, so the processors after this
                // one see the filtered string.
                json.put(key, filtered);
            }
        }
    }
}
