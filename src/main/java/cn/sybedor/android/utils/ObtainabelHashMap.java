package cn.sybedor.android.utils;

import java.util.HashMap;

/**
 * A JSON object of {@link JsonUtils#parser(java.io.Reader)}.
 */
public class ObtainabelHashMap<K, V> extends HashMap<K, V> implements IObtainable {
    private static final long serialVersionUID = 1L;

    /**
     * Empties the map and the containers held in it.
     */
    @Override
    public void recycle() {
        for (V value : values()) {
            if (value instanceof IObtainable) {
                ((IObtainable) value).recycle();
            }
        }
        clear();
    }
}
