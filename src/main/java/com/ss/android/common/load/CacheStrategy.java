/*
 * Thread-safe least-recently-used map that drops its oldest entry once it holds more than maxSize
 * entries.
 */
package com.ss.android.common.load;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded least-recently-used cache.
 */
public class CacheStrategy<K, V> {

    private final LinkedHashMap<K, V> mMap;

    public CacheStrategy(final int maxSize) {
        // A non-positive size becomes 1.
        final int max = maxSize > 0 ? maxSize : 1;
        // Access order makes get count as a use, and removeEldestEntry runs after each put, so
        // with max 2, putting a third key evicts the least recently used.
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > max;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized void put(K key, V value) {
        // Nulls are never stored, so a null from get always means the key is absent.
        if (key == null || value == null) {
            return;
        }
        mMap.put(key, value);
    }

    public synchronized void clear() {
        mMap.clear();
    }
}
