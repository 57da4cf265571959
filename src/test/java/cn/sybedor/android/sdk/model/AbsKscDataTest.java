/*
 * Checks that ReceiveShareFileInfo.PARSER reads the SIZE entry of a file-type map as a long: the
 * string "5" gives 5, and once the entry is removed the size parses as 0 instead of failing.
 */
package cn.sybedor.android.sdk.model;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbsKscDataTest {

    @Test
    public void receivedFileSizeParsesWithOrWithoutValue() throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(ReceiveShareFileInfo.FTYPE, "file");
        map.put(ReceiveShareFileInfo.SIZE, "5");
        assertEquals(5L, ReceiveShareFileInfo.PARSER.parserMap(map).size);
        map.remove(ReceiveShareFileInfo.SIZE);
        assertEquals(0L, ReceiveShareFileInfo.PARSER.parserMap(map).size);
    }
}
