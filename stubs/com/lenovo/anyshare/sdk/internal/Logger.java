// Stand-in for the tone codec's logger, on android.util.Log.
package com.lenovo.anyshare.sdk.internal;

public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String message) {
        LogUtils.debug(tag, message);
    }

    public static void e(String tag, String message) {
        LogUtils.e(tag, message);
    }
}
