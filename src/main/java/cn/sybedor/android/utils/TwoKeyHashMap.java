package cn.sybedor.android.utils;

import java.util.HashMap;

/**
 * A map whose values are found by a pair of keys.
 */
public class TwoKeyHashMap<K1, K2, V> {
    private final HashMap<K1, HashMap<K2, V>> mMap = new HashMap<K1, HashMap<K2, V>>();

    public V put(K1 key1, K2 key2, V value) {
        HashMap<K2, V> inner = mMap.get(key1);
        if (inner == null) {
            inner = new HashMap<K2, V>();
            mMap.put(key1, inner);
        }
        return inner.put(key2, value);
    }

    public V get(K1 key1, K2 key2) {
        HashMap<K2, V> inner = mMap.get(key1);
        return inner == null ? null : inner.get(key2);
    }

    public void clear() {
        mMap.clear();
    }
}
