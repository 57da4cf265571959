// Stand-in for the transfer SDK's checks: a failed check throws IllegalStateException.
package com.lenovo.anyshare.sdk.internal;

import android.content.pm.ActivityInfo;

public final class ActivityChecker {
    private ActivityChecker() {
    }

    public static void checkTrue(boolean condition) {
        assertTrue(condition, "check failed");
    }

    public static void checkFalse(boolean condition) {
        assertTrue(!condition, "check failed");
    }

    public static void checkNotNull(Object object) {
        assertTrue(object != null, "null not allowed");
    }

    public static void checkActivity(ActivityInfo activity) {
        assertTrue(activity != null, "no such activity");
    }

    public static void assertTrue(boolean condition) {
        assertTrue(condition, "assertion failed");
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertNotNull(Object object) {
        assertTrue(object != null, "null not allowed");
    }
}
