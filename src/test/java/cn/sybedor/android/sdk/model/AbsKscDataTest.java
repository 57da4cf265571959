package cn.sybedor.android.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbsKscDataTest {

    @Test
    public void numbersFromValuesAndText() {
        assertEquals(12, AbsKscData.asNumber(" 12 ", 0));
        assertEquals(5000000000L, AbsKscData.asNumber("5000000000", 0));
        assertEquals(1.5, AbsKscData.asNumber("1.5", 0));
        assertEquals(42L, AbsKscData.asNumber(42L, 0));
        assertEquals(7, AbsKscData.asNumber("seven", 7));
        assertNull(AbsKscData.asNumber(null, null));
    }

    @Test
    public void stringsFromMaps() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("n", 3);
        assertEquals("3", AbsKscData.asString(map, "n"));
        assertNull(AbsKscData.asString(map, "missing"));
        assertNull(AbsKscData.asString(null, "n"));
        try {
            AbsKscData.asStringOrThrow(map, "missing");
            fail();
        } catch (NullPointerException expected) {
            // unchecked, so parsers without throws can use it
        }
    }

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
