/*
 * Keeps a bounded map that evicts the least recently used entry. All three methods are
 * synchronized, because even get changes the order.
 */
package cn.sybedor.android.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most a given number of objects, dropping the least recently used.
 */
public class ObjectCache<K, V> {
    private final LinkedHashMap<K, V> mMap;

    public ObjectCache(final int maxSize) {
        // Access order is set by the third argument, so get and put move an entry to the newest
        // end.
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insert: with maxSize 2, putting a third key removes the key
                // read or written longest ago.
                return size() > maxSize;
            }
        };
    }

    public synchronized V put(K key, V value) {
        return mMap.put(key, value);
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized V remove(K key) {
        return mMap.remove(key);
    }
}
