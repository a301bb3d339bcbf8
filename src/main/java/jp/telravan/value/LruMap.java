/*
 * An access-ordered LinkedHashMap that evicts its least recently accessed entry once an insertion
 * pushes its size past capacity.
 */
package jp.telravan.value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最も長く使われていないデータが削除される Map
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {
    private int capacity;

    public LruMap(int capacity, int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor, true);
        this.capacity = capacity;
    }

    public LruMap(int capacity) {
        this(capacity, capacity, 0.75F);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insertion. With capacity 2, adding a third key drops whichever key
        // was least recently read or written.
        return size() > this.capacity;
    }
}
