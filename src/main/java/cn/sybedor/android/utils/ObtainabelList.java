package cn.sybedor.android.utils;

import java.util.ArrayList;

/**
 * A JSON array of {@link JsonUtils#parser(java.io.Reader)}.
 */
public class ObtainabelList<E> extends ArrayList<E> implements IObtainable {
    private static final long serialVersionUID = 1L;

    /**
     * Empties the list and the containers held in it.
     */
    @Override
    public void recycle() {
        for (E value : this) {
            if (value instanceof IObtainable) {
                ((IObtainable) value).recycle();
            }
        }
        clear();
    }
}
