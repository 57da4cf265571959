package cn.sybedor.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OAuthTimeUtils {

    /**
     * Now, in ms.
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The time (ms) as "yyyy-MM-dd HH:mm:ss".
     */
    public static String toString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
