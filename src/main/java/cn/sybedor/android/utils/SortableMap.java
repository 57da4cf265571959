/*
 * Keeps key-value pairs in a HashMap beside a list of the values, so values can be sorted and read
 * back as keys page by page. put keeps the list in step with the map, sort reorders only the list,
 * and getKeys maps each listed value back to a key by reference.
 */
package cn.sybedor.android.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SortableMap<K, V> {
    private final HashMap<K, V> mMap;
    private final ArrayList<V> mList;

    public SortableMap() {
        mMap = new HashMap<K, V>();
        mList = new ArrayList<V>();
    }

    public V put(K key, V value) {
        // A repeated key replaces its list entry, so the list holds one value per key.
        if (!mMap.containsKey(key)) {
            mList.add(value);
        } else {
            mList.set(indexOf(mMap.get(key)), value);
        }

        return mMap.put(key, value);
    }

    public int size() {
        return mMap.size();
    }

    public void sort(Comparator<? super V> comparator) {
        Collections.sort(mList, comparator);
    }

    public List<K> getKeys(int start, int maxCount) {
        // Null when start is at or past the end or maxCount is not positive; e.g. size 5, start 3,
        // maxCount 10 gives 2 keys.
        maxCount = Math.min(maxCount, size() - start);
        if (maxCount <= 0) {
            return null;
        }
        List<K> result = new ArrayList<K>(maxCount);

        // Working on a copy lets getFirstKey remove each matched entry, so two keys sharing one
        // value object come out as two different keys.
        HashMap<K, V> map = new HashMap<K, V>(mMap);
        for (int i = 0; i < maxCount; ++i) {
            V value = mList.get(i + start);
            K key = getFirstKey(map, value);
            result.add(key);
        }

        return result;
    }

    /**
     * Matches by reference, not equals; -1 when absent.
     */
    private int indexOf(V value) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i) == value) {
                return i;
            }
        }
        return -1;
    }

    private K getFirstKey(HashMap<K, V> map, V value) {
        K key = null;
        Set<Map.Entry<K, V>> entryset = map.entrySet();
        Iterator<Map.Entry<K, V>> iter = entryset.iterator();
        while (iter.hasNext()) {
            Map.Entry<K, V> entry = iter.next();
            V val = entry.getValue();
            if (val == value) {
                key = entry.getKey();
                iter.remove();
                break;
            }
        }
        return key;
    }
}
