/*
 * Passes strings and bytes straight through to android.util.Base64, so callers use the same flags
 * and get the same output.
 */
package cn.sybedor.android.utils;

/**
 * Base64 with the flags of android.util.Base64.
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
