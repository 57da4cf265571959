package cn.sybedor.android.utils;

/**
 * Reads the system's properties (the debug switches "ksc.mid.*").
 */
public class SystemProperties {

    /**
     * The property as a boolean; def when it is unset or can't be read.
     */
    public static boolean getBoolean(String key, boolean def) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("getBoolean", String.class, boolean.class).invoke(null, key, def);
            return (Boolean) value;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The property as text; def when it is unset or can't be read.
     */
    public static String get(String key, String def) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
