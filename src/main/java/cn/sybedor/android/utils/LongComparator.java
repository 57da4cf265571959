/*
 * Orders Long values ascending or descending through two lazily cached instances, placing null
 * after any number in either order.
 */
package cn.sybedor.android.utils;

import java.util.Comparator;

import org.apache.http.util.LangUtils;

public class LongComparator implements Comparator<Long> {
    private static LongComparator sAsceInstance;
    private static LongComparator sDesceInstance;

    public static LongComparator getInstance(boolean isDesc) {
        LongComparator instance = isDesc ? sDesceInstance : sAsceInstance;
        if (instance == null) {
            instance = new LongComparator(isDesc);
            if (isDesc) {
                sDesceInstance = instance;
            } else {
                sAsceInstance = instance;
            }
        }
        return instance;
    }

    final boolean desce;

    private LongComparator(boolean isDesc) {
        super();
        desce = isDesc;
    }

    @Override
    public int compare(Long object1, Long object2) {
        int result = 0;
        // Equal values or two nulls give 0; otherwise a null sorts last, e.g. compare(null, 5L)
        // returns 1.
        if (!LangUtils.equals(object1, object2)) {
            if (object1 == null) {
                result = 1;
            } else if (object2 == null) {
                result = -1;
            } else {
                // Descending swaps the operands: compare(3L, 5L) becomes 5 against 3, giving 1, so
                // 3 sorts after 5.
                long sy = desce ? object2.compareTo(object1) : object1.compareTo(object2);
                if (sy != 0)
                    result = sy > 0 ? 1 : -1;
            }
        }
        return result;
    }
}
