/*
 * Closes a Cursor, AssetFileDescriptor or other Closeable while swallowing close failures, logging
 * a warning only under a non-empty tag; a null target is ignored.
 */
package cn.sybedor.android.utils;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class MoreCloseables {
    public static void closeQuietly(String logStr, Cursor cur) {
        if (cur != null) {
            try {
                cur.close();
            } catch (Throwable throwable) {
                if (!TextUtils.isEmpty(logStr))
                    Log.w(logStr, "Error on close.", throwable);
            }
        }
    }

    public static void closeQuietly(String logStr, AssetFileDescriptor assetFd) {
        if (assetFd != null) {
            try {
                assetFd.close();
            } catch (IOException e) {
                if (!TextUtils.isEmpty(logStr))
                    Log.w(logStr, "Error on close.", e);
            }
        }
    }

    public static void closeQuietly(String logStr, Closeable cl) {
        if (cl != null) {
            try {
                cl.close();
            } catch (IOException e) {
                if (!TextUtils.isEmpty(logStr))
                    Log.w(logStr, "Error on close.", e);
            }
        }
    }
}
