/*
 * Checks that SortableMap keeps a single entry for a key that is put twice, and orders its keys by
 * their values.
 */
package cn.sybedor.android.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {

    @Test
    public void sortableMapKeepsOneEntryPerKey() {
        SortableMap<String, Long> map = new SortableMap<String, Long>();
        map.put("a", 1L);
        map.put("b", 2L);
        // The assertion below needs this put to replace the value of "a": sorted in descending
        // order, 3 for "a" comes before 2 for "b", and asking for keys 0 to 5 yields just those
        // two.
        map.put("a", 3L);
        map.sort(new java.util.Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                return rhs.compareTo(lhs);
            }
        });
        assertEquals(Arrays.asList("a", "b"), map.getKeys(0, 5));
    }
}
