/*
 * Two-tier cache under one lock: an access-ordered map of strong entries and a map of weak
 * references. Entries move to the weak tier when the strong tier overflows, on putWeak, shrink or
 * release, and move back to the strong tier when get finds them there. A key is kept in only one
 * tier at a time.
 */
package com.ss.android.common.load;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache with a strong least-recently-used part of a fixed size; entries pushed out of it (or put
 * with putWeak, or all of them on release) are kept through weak references until collected.
 */
public class LRUWeakCache<K, V> {

    private final int mMaxSize;
    private final HashMap<K, WeakReference<V>> mWeak = new HashMap<K, WeakReference<V>>();
    private final LinkedHashMap<K, V> mStrong;

    public LRUWeakCache(int maxSize) {
        // A non-positive size becomes 1.
        mMaxSize = maxSize > 0 ? maxSize : 1;
        mStrong = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Runs after each put into the strong map; the evicted eldest entry is kept weakly
                // instead of being dropped.
                if (size() > mMaxSize) {
                    keepWeak(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /** Looks in the strong part, then in the weak part; a weak hit becomes strong again. */
    public synchronized V get(K key) {
        V value = mStrong.get(key);
        if (value != null) {
            return value;
        }
        // Removed from the weak tier before promotion, so the key ends up in one tier; a reference
        // already cleared is dropped here too.
        WeakReference<V> ref = mWeak.remove(key);
        value = ref == null ? null : ref.get();
        if (value != null) {
            mStrong.put(key, value);
        }
        return value;
    }

    public synchronized void put(K key, V value) {
        if (key == null || value == null) {
            return;
        }
        // Drops any weak copy, so a later get cannot return an older value.
        mWeak.remove(key);
        mStrong.put(key, value);
    }

    public synchronized void putWeak(K key, V value) {
        if (key == null || value == null) {
            return;
        }
        // Taken out of the strong tier, so the value can be collected once nothing else holds it.
        mStrong.remove(key);
        keepWeak(key, value);
    }

    /** Moves the least recently used entries to the weak part until at most size stay strong. */
    public synchronized void shrink(int size) {
        Iterator<Map.Entry<K, V>> it = mStrong.entrySet().iterator();
        int count = mStrong.size();
        // Iteration runs from least to most recently used, so with 5 strong entries shrink(2)
        // moves the 3 oldest; a negative size counts as 0.
        while (count > Math.max(size, 0) && it.hasNext()) {
            Map.Entry<K, V> e = it.next();
            keepWeak(e.getKey(), e.getValue());
            it.remove();
            count--;
        }
    }

    /** Moves every entry to the weak part. */
    public synchronized void release() {
        shrink(0);
    }

    public synchronized void clear() {
        mStrong.clear();
        mWeak.clear();
    }

    private void keepWeak(K key, V value) {
        // Cleared references are pruned only once the weak map reaches maxSize * 4 + 16 entries
        // (144 for size 32); live entries are kept, so the map can still grow past that.
        if (mWeak.size() >= mMaxSize * 4 + 16) {
            Iterator<WeakReference<V>> it = mWeak.values().iterator();
            while (it.hasNext()) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
        }
        mWeak.put(key, new WeakReference<V>(value));
    }
}
