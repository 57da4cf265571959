package cn.sybedor.android.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipArchive {

    /**
     * Unpacks every entry of the zip under destDir.
     */
    public static void upZipFileTo(File zip, String destDir) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            String root = new File(destDir).getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (!FileUtils.isChildPath(root, target.getCanonicalPath())) {
                    throw new IOException("Entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.mkdirs(target.getPath());
                    continue;
                }
                FileUtils.mkdirs(target.getParent());
                InputStream in = zipFile.getInputStream(entry);
                try {
                    FileUtils.writeTo(in, target);
                } finally {
                    in.close();
                }
            }
        } finally {
            zipFile.close();
        }
    }
}
