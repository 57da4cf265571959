package cn.sybedor.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;

public class Util {

    /**
     * Bytes as "512 B", "1.5 KB", "2.0 MB" or "1.2 GB".
     */
    public static String convertStorage(long size) {
        final long kb = 1024, mb = kb * 1024, gb = mb * 1024;
        if (size >= gb) {
            return String.format(Locale.US, "%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            return String.format(Locale.US, "%.1f MB", (float) size / mb);
        } else if (size >= kb) {
            return String.format(Locale.US, "%.1f KB", (float) size / kb);
        }
        return size + " B";
    }

    public static String getSdDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static boolean isSDCardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getNameFromFilepath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Copies the file into the folder, under a new name ("name_1", ...) when the name is taken.
     * The copy's path, or null on failure.
     */
    public static String copyFile(String src, String dstDir) {
        File from = new File(src);
        File to = new File(dstDir, from.getName());
        for (int i = 1; to.exists(); i++) {
            to = new File(dstDir, from.getName() + "_" + i);
        }
        return FileUtils.copyFiles(from, to) ? to.getPath() : null;
    }

    public static File getCachePath(Context context) {
        return context.getCacheDir();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The application's meta-data of that name as text, null when there is none.
     */
    public static String getAppMetadata(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
