/*
 * Upper-cases the listed event fields and removes non-word characters and underscores, so a srcty
 * of "g-c_x" becomes "GCX". Keys that an event lacks are skipped.
 */
package com.ralnevan.android.analytics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class FieldNormalizer implements EventProcessor {

    final Set<String> keysToNormalize = new HashSet<String>();

    public FieldNormalizer() {
        // upper-case these fields and strip non-word characters and underscores
        this.keysToNormalize.add("afam");
        this.keysToNormalize.add("asku");
        this.keysToNormalize.add("srcty");
        this.keysToNormalize.add("evcl");
        this.keysToNormalize.add("evid");
        this.keysToNormalize.add("pltfmsku");
        this.keysToNormalize.add("carr");
        this.keysToNormalize.add("srv");
    }

    public final void process(final JSONObject json) throws JSONException {
        final Iterator<String> setIterator = this.keysToNormalize.iterator();
        while (setIterator.hasNext()) {
            final String key = setIterator.next();
            if (json.has(key)) {
                // Upper-casing runs before the strip, and the pattern [\W_]+ removes everything
                // outside [a-zA-Z0-9], so only capital ASCII letters and digits remain.
                json.put(key, json.getString(key).toUpperCase().replaceAll("[\\W_]+", ""));
            }
        }
    }
}
