/*
 * Lists the writable entries under /storage, or under /mnt when /storage does not exist, probing
 * each by creating and deleting a hidden directory.
 */
package cn.sybedor.android.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MountUtil {
    private static final File FILE_STORAGE = new File("/storage");
    private static final File FILE_MNT = new File("/mnt");

    public static List<File> getStorages() {
        File mntDir = FILE_STORAGE.exists() ? FILE_STORAGE : FILE_MNT;
        // listFiles gives null for an unreadable directory, which yields an empty list.
        File[] files = mntDir.listFiles();
        List<File> w = new ArrayList<File>(files == null ? 0 : files.length);
        if (files != null) {
            for (File tem : files) {
                if (canWrite(tem))
                    w.add(tem);
            }
        }
        return w;
    }

    public static boolean canWrite(File file) {
        boolean result = false;
        if (file != null && file.exists()) {
            String tmp = "." + System.currentTimeMillis();
            File testfile = new File(file, tmp);
            // The probe is a dot plus the current millisecond time; it is writable only if both
            // mkdir and delete succeed.
            result = testfile.mkdir();
            if (result) {
                result = testfile.delete();
            }
        }
        return result;
    }
}
