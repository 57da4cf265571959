package cn.sybedor.android.sdk.model;

import java.util.Map;

/**
 * Base of the parsed results, with the helpers that read values of a parsed map.
 */
public abstract class AbsKscData implements IKscData {

    /**
     * The value of key as text, or null when the map or the value is missing.
     */
    public static String asString(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * As {@link #asString(Map, String)}, but a missing value throws NullPointerException.
     */
    public static String asStringOrThrow(Map<String, Object> map, String key) {
        String value = asString(map, key);
        if (value == null) {
            throw new NullPointerException("Missing value of " + key);
        }
        return value;
    }

    /**
     * A Number is returned as it is; text is parsed, as an Integer when it fits, else a Long, else
     * a Double. A missing or unparsable value gives def.
     */
    public static Number asNumber(Object value, Number def) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value == null) {
            return def;
        }
        String text = value.toString().trim();
        try {
            long l = Long.parseLong(text);
            if (l == (int) l) {
                return Integer.valueOf((int) l);
            }
            return Long.valueOf(l);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException e1) {
                return def;
            }
        }
    }
}
