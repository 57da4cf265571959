package cn.sybedor.android.sdk.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;

/**
 * A flat answer read by key.
 */
public class CommonData extends AbsKscData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps every value of the map; a required key without a value is a DataFormatException.
     */
    public static final IKscData.Parser<CommonData> PARSER = new IKscData.Parser<CommonData>() {
        @Override
        public CommonData parserMap(Map<String, Object> map, String... require)
                throws DataFormatException {
            return fill(new CommonData(), map, require);
        }
    };

    private final HashMap<String, Object> mValues = new HashMap<String, Object>();

    protected static <T extends CommonData> T fill(T data, Map<String, Object> map,
            String... require) throws DataFormatException {
        if (require != null) {
            for (String key : require) {
                if (map == null || map.get(key) == null) {
                    throw new DataFormatException("Missing value of " + key);
                }
            }
        }
        if (map != null) {
            ((CommonData) data).mValues.putAll(map);
        }
        return data;
    }

    public void put(String key, Object value) {
        mValues.put(key, value);
    }

    public String getString(String key) {
        return asString(mValues, key);
    }

    /**
     * The value as an int; 0 when it is missing or not a number.
     */
    public int getInt(String key) {
        return asNumber(mValues.get(key), 0).intValue();
    }
}
