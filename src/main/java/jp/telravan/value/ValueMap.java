/*
 * Maps names to Values drawn from a ValuePool. get hands out a pooled copy rather than the stored
 * object. put gives the replaced value back to the pool. putString rewrites an existing value in
 * place.
 */
package jp.telravan.value;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.b.a.render.RenderContext;

public class ValueMap<K> {
    private Map<K, Value> values = new HashMap<K, Value>();
    private ValuePool pool;

    
    public ValueMap(ValuePool pool) {
        this.pool = pool;
    }

    public Set<Map.Entry<K, Value>> entries() {
        // This is the map's live entry set, so it exposes the stored Values themselves, not
        // copies.
        return values.entrySet();
    }

    public Value get(K name) {
        // A missing key gives null, since copy passes null through.
        return this.pool.copy(values.get(name));
    }

    public String getText(RenderContext render, K name) {
        Value value = values.get(name);
        return (value == null) ? null : value.toText(render);
    }

    public void put(K name, Value value) {
        Value value2 = values.get(name);
        if (value2 != null) {
            // The old value goes back to the pool and may be reused, so earlier holders of it must
            // stop using it.
            this.pool.give(value2);
        }
        values.put(name, value);
    }

    public void putString(K name, String value) {
        Value value2 = values.get(name);
        if (value2 == null) {
            values.put(name, this.pool.newString(value));
        }
        else {
            // Reuses the stored object, so no pool traffic happens.
            value2.setString(value);
        }
    }

    public boolean containsKey(K name) {
        return values.containsKey(name);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
