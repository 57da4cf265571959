package cn.sybedor.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void selectionsNestAndSkipEmptyParts() {
        assertEquals("(a=?) AND ((b=?) OR (c=?))",
                SQLUtility.and(SQLUtility.getSelection("a"),
                        SQLUtility.or(SQLUtility.getSelection("b"), SQLUtility.getSelection("c"))));
        assertEquals("(x>?)", SQLUtility.and(null, "", SQLUtility.getSelectionWithTemplete("%s>?", "x")));
        assertNull(SQLUtility.or(null, ""));
        assertEquals("p=? AND t=?", SQLUtility.getSelectionAnd("p", "t"));
        assertArrayEquals(new String[] {"1", "2", "3"},
                SQLUtility.mergeSelectionArg(new String[] {"1"}, new String[] {"2", "3"}));
        assertArrayEquals(new String[] {"2"}, SQLUtility.mergeSelectionArg(null, new String[] {"2"}));
    }

    @Test
    public void selectionsSelectTheRowsTheySay() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        SQLUtility.createTable(db, "t", "_id INTEGER PRIMARY KEY, name TEXT, size INTEGER");
        db.execSQL("INSERT INTO t VALUES (1, 'it''s', 10), (2, 'b', 20), (3, 'c', 30), (4, 'd', 40)");
        // strings quoted and escaped, numbers bare, trailing nulls of a padded chunk left out
        String in = SQLUtility.getSelectionWithTemplete("%s IN ( %s )", "name",
                SQLUtility.genInValue(new Object[] {"it's", "c", null, null}));
        assertEquals("name IN ( 'it''s','c' )", in);
        assertEquals(Arrays.asList(1L, 3L), ids(db, in, null));

        String notIn = SQLUtility.getSelectionWithTemplete("%s NOT IN ( %s )", "_id",
                SQLUtility.genInValue(4, 1));
        String where = SQLUtility.and(notIn, SQLUtility.or(SQLUtility.getSelection("name"),
                SQLUtility.getSelectionWithTemplete("%s>?", "size")));
        // the arguments follow the placeholders in the order the parts were joined
        assertEquals(Arrays.asList(2L, 3L), ids(db, where, new String[] {"b", "25"}));
    }

    private static List<Long> ids(SQLiteDatabase db, String where, String[] args) {
        Cursor c = db.query("t", new String[] {"_id"}, where, args, null, null, "_id");
        try {
            Long[] result = new Long[c.getCount()];
            while (c.moveToNext()) {
                result[c.getPosition()] = c.getLong(0);
            }
            return Arrays.asList(result);
        } finally {
            c.close();
        }
    }

    @Test
    public void sha1OfAFile() throws Exception {
        File file = tmp.newFile("abc.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("abc".getBytes("US-ASCII"));
        out.close();
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Encode.SHA1Encode(file));
        assertEquals(Encode.SHA1Encode(file), Encode.SHA1Encode(file, true));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", Encode.SHA1Encode(new byte[0]));
        assertNull(Encode.SHA1Encode(new File(tmp.getRoot(), "missing")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jsonTreeParser() throws Exception {
        ObtainabelHashMap<String, Object> root = (ObtainabelHashMap<String, Object>) JsonUtils.parser(
                new StringReader("{\"list\":[7, 5000000000, 1.5, \"s\", true, null],"
                        + "\"obj\":{\"k\":\"v\"}}"));
        ObtainabelList<Object> list = (ObtainabelList<Object>) root.get("list");
        assertEquals(Arrays.<Object>asList(7, 5000000000L, 1.5, "s", true, null), list);
        ObtainabelHashMap<String, Object> obj = (ObtainabelHashMap<String, Object>) root.get("obj");
        assertEquals("v", obj.get("k"));

        root.recycle();
        assertTrue(root.isEmpty() && list.isEmpty() && obj.isEmpty());
    }

    @Test
    public void sortableMapKeepsOneEntryPerKey() {
        SortableMap<String, Long> map = new SortableMap<String, Long>();
        map.put("a", 1L);
        map.put("b", 2L);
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
