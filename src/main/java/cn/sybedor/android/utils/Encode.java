/*
 * Computes SHA-1 digests of a file or a byte array and renders them as lower-case hex. The file
 * form streams in 8 KB chunks and can stop early when its thread is interrupted. Failures give
 * null instead of an exception.
 */
package cn.sybedor.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encode {

    /**
     * The SHA-1 of the file as lower-case hex; null when it can't be read.
     */
    public static String SHA1Encode(File file) {
        return SHA1Encode(file, false);
    }

    /**
     * As {@link #SHA1Encode(File)}; when interruptible, null too once the thread is interrupted.
     */
    public static String SHA1Encode(File file, boolean interruptible) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the file, which stops the loop.
                while ((n = in.read(buffer)) > 0) {
                    // The check runs once per chunk, so an interrupt is noticed within one 8 KB
                    // read.
                    if (interruptible && Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                    digest.update(buffer, 0, n);
                }
            } finally {
                // Runs on every path, including the early interrupted return.
                in.close();
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String SHA1Encode(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        // SHA-1 gives 20 bytes, so the buffer fits the 40 hex characters exactly.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks keep negative bytes right: for 0xFF (-1), b >> 4 is -1, and & 0xf turns it
            // into 15, giving "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
