package cn.sybedor.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OAuthTimeUtils {

    /** How far the server's clock is ahead of this device's, in ms. */
    private static volatile long sServerOffset;

    /**
     * Now, in ms, by the server's clock once it is known.
     */
    public static long currentTime() {
        return System.currentTimeMillis() + sServerOffset;
    }

    /**
     * Takes the server's present time (ms), as read from an answer.
     */
    public static void setServerTime(long serverTime) {
        sServerOffset = serverTime - System.currentTimeMillis();
    }

    /**
     * The time (ms) as "yyyy-MM-dd HH:mm:ss".
     */
    public static String toString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
