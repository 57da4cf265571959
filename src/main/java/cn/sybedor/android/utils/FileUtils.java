package cn.sybedor.android.utils;

import android.content.Context;
import android.os.Environment;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files and folders of the service library.
 */
public class FileUtils {

    /**
     * True when child is parent or lies under it.
     */
    public static boolean isChildPath(String parent, String child) {
        if (parent == null || child == null) {
            return false;
        }
        String dir = parent.endsWith("/") ? parent : parent + "/";
        return child.equals(parent) || child.startsWith(dir) || (child + "/").equals(dir);
    }

    /**
     * The app's folder on external storage, made when mkdir.
     */
    public static File getExternalDataDir(Context context, boolean mkdir) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + context.getPackageName());
        if (mkdir) {
            mkdirs(dir.getPath());
        }
        return dir;
    }

    public static File getCacheDir(Context context, boolean external) {
        return getCacheDir(context, external, true);
    }

    /**
     * The app's cache folder, on external storage or internal; with mkdir, null when it can't be
     * made.
     */
    public static File getCacheDir(Context context, boolean external, boolean mkdir) {
        File dir = external ? new File(getExternalDataDir(context, false), "cache") : context
                .getCacheDir();
        return !mkdir || mkdirs(dir.getPath()) ? dir : null;
    }

    /**
     * The sub folder of the cache folder, made; null when it can't be made.
     */
    public static File getCacheDir(Context context, String sub, boolean external) {
        File dir = getCacheDir(context, external, true);
        if (dir == null) {
            return null;
        }
        dir = new File(dir, sub);
        return mkdirs(dir.getPath()) ? dir : null;
    }

    public static boolean mkdirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * chmod; uid and gid of -1 are left as they are. 0 on success, else -1.
     */
    public static int setPermissions(String path, int mode, int uid, int gid) {
        try {
            Os.chmod(path, mode);
            if (uid >= 0 || gid >= 0) {
                Os.chown(path, uid, gid);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Free bytes of the volume holding path.
     */
    public static long getFreeSize(String path) {
        return new File(path).getUsableSpace();
    }

    /**
     * Bytes of a file, or of all files under a folder.
     */
    public static long getSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    /**
     * Deletes a file or a whole folder; true when nothing is left.
     */
    public static boolean deletes(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deletes(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Renames, or copies and deletes across volumes; the destination's folder is made first.
     */
    public static boolean move(File src, File dst) {
        File parent = dst.getParentFile();
        if (parent != null) {
            mkdirs(parent.getPath());
        }
        return src.renameTo(dst) || (copyFiles(src, dst) && deletes(src));
    }

    /**
     * Copies a file, or a folder with all it holds.
     */
    public static boolean copyFiles(File src, File dst) {
        String[] names = src.list();
        if (names != null) {
            boolean ok = mkdirs(dst.getPath());
            for (String name : names) {
                ok = copyFiles(new File(src, name), new File(dst, name)) && ok;
            }
            return ok;
        }
        try {
            InputStream in = new FileInputStream(src);
            try {
                writeTo(in, dst);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the stream to the file; the stream is left open.
     */
    public static void writeTo(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the file to the stream; the stream is left open.
     */
    public static void writeTo(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Keeps the newest keepCount entries of the folder and deletes the others.
     */
    public static void cleanTo(File dir, int keepCount) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= keepCount) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        for (int i = keepCount; i < files.length; i++) {
            deletes(files[i]);
        }
    }
}
