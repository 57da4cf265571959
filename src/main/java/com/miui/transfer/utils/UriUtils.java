/*
 * Turns shared URIs into share-item records for the transfer layer. The single-URI loadContent
 * picks a loader by the URI's string prefix: media store, plain file, contacts, or the notes-media
 * prefix. Each loader returns null when the prefix does not match or the lookup fails. On success
 * it builds a list of (ContentType, value) pairs and passes it to the ShareWrapper singleton's
 * createShareRecords. A multi-vCard contacts stream is first copied into a temp file, and that
 * file is shared. The list overload concatenates the per-URI results.
 */
package com.miui.transfer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.lenovo.channel.base.ShareRecord;
import com.lenovo.content.base.ContentType;
import com.lenovo.sharesdk.ShareWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UriUtils {
    /**
     * Returns a three-slot array filled from the first row's first three columns. The array is
     * always length 3. Slots stay null when the cursor is null or empty, or when the query throws.
     * Exceptions are only logged, never rethrown.
     */
    public static String[] queryString(Context context, Uri uri, String[] columns) {
        String[] ret = new String[3];
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ret[0] = cursor.getString(0);
                ret[1] = cursor.getString(1);
                ret[2] = cursor.getString(2);
            }
        } catch (Exception e) {
            Log.w("UriUtils", e);
        } finally {
            // Closing in finally releases the cursor even when a read throws; errors from close
            // itself are ignored.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Images, audio and video are shared by their media row id; any other MIME type is shared by
     * its file path.
     */
    public static List<ShareRecord.ItemShareRecord> loadMediaContent(Context context, Uri uri) {
        List<ShareRecord.ItemShareRecord> shareRecords = null;
        // Repeats the dispatcher's prefix check, so direct callers also get null for other URIs.
        if (!uri.toString().startsWith("content://media")) {
            return shareRecords;
        }
        // The column order fixes the slots used below: 0 is the path, 1 is the row id, 2 is the
        // MIME type.
        String[] columns = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE
        };
        String[] strings = UriUtils.queryString(context, uri, columns);

        Log.d("UriUtils", "path = " + strings[0] + "; id = " + strings[1] + "; mime = " + strings[2]);

        // A missing path ends with a toast and a null result, even when an id was found.
        if (strings[0] == null) {
            Toast.makeText(context, "fetch media failed", Toast.LENGTH_LONG).show();
        } else if (!TextUtils.isEmpty(strings[1])) {
            String mime = strings[2];
            // A null MIME type becomes "file", which matches none of the prefixes below, so the
            // row is shared as FILE by path.
            if (mime == null) mime = "file";

            try {
                List<Pair<ContentType, String>> urls = new ArrayList<>();
                // Matching is by prefix. For example, "image/jpeg" gives PHOTO with the id, and
                // "application/pdf" gives FILE with the path.
                if (mime.startsWith("image")) {
                    urls.add(new Pair<ContentType, String>(ContentType.PHOTO, strings[1]));
                } else if (mime.startsWith("audio")) {
                    urls.add(new Pair<ContentType, String>(ContentType.MUSIC, strings[1]));
                } else if (mime.startsWith("video")) {
                    urls.add(new Pair<ContentType, String>(ContentType.VIDEO, strings[1]));
                } else {
                    urls.add(new Pair<ContentType, String>(ContentType.FILE, strings[0]));
                }

                shareRecords = ShareWrapper.getInstance().createShareRecords(urls);

            } catch (Exception e) {
                // Any exception from building the pairs or the records is printed, and the result
                // stays null.
                e.printStackTrace();
            }
        }
        return shareRecords;
    }

    /**
     * Reads only the DATA path for the row and shares it as a FILE.
     */
    public static List<ShareRecord.ItemShareRecord> loadNotesMediaContent(Context context, Uri uri) {
        List<ShareRecord.ItemShareRecord> shareRecords = null;
        if (!uri.toString().startsWith("content://notes/data/media/")) {
            return shareRecords;
        }
        String[] columns = new String[]{
                MediaStore.Images.Media.DATA
        };
        String[] strings = UriUtils.queryString(context, uri, columns);

        Log.d("UriUtils", "path = " + strings[0]);

        if (strings[0] == null) {
            Toast.makeText(context, "fetch media failed", Toast.LENGTH_LONG).show();
        } else {
            try {
                List<Pair<ContentType, String>> urls = new ArrayList<>();
                urls.add(new Pair<ContentType, String>(ContentType.FILE, strings[0]));

                shareRecords = ShareWrapper.getInstance().createShareRecords(urls);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return shareRecords;
    }

    public static List<ShareRecord.ItemShareRecord> loadFileContent(Context context, Uri uri) {
        List<ShareRecord.ItemShareRecord> shareRecords = null;
        if (!uri.toString().startsWith("file://")) {
            return shareRecords;
        }

        String path = uri.getPath();
        if (path == null) return shareRecords;

        try {
            List<Pair<ContentType, String>> urls = new ArrayList<>();
            urls.add(new Pair<ContentType, String>(ContentType.FILE, path));

            shareRecords = ShareWrapper.getInstance().createShareRecords(urls);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return shareRecords;
    }

    /**
     * There are two routes. A URI whose second-to-last segment is as_multi_vcard is copied into a
     * temp file and shared as a FILE. Any other contacts URI is shared as a CONTACT by the _id of
     * its first row.
     */
    public static List<ShareRecord.ItemShareRecord> loadContactContent(Context context, Uri uri) {
        List<ShareRecord.ItemShareRecord> shareRecords = null;

        if (!uri.toString().startsWith("content://com.android.contacts/")) {
            return shareRecords;
        }

        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2) {
            String path = segments.get(segments.size() - 2);
            if ("as_multi_vcard".equalsIgnoreCase(path)) {
                // copy the vCard stream into a temp file and share that file
                String displayName = null;
                ContentResolver resolver = context.getContentResolver();
                String mimeType = resolver.getType(uri);
                Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null);
                long fileSize = 0;
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            displayName = cursor.getString(0);
                            fileSize = cursor.getLong(1);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // Every exit inside this branch returns, so a vCard URI never falls through to the
                // _id query below.
                if (displayName == null) {
                    return shareRecords;
                }

                // Keeps only the last name component, so the temp file name has no directory
                // parts; for example, "../x.vcf" becomes "x.vcf". An empty result, ".", and ".."
                // are rejected.
                displayName = new File(displayName).getName();
                if (TextUtils.isEmpty(displayName) || ".".equals(displayName) || "..".equals(displayName)) {
                    return shareRecords;
                }

                FileInputStream inStream;
                try {
                    inStream = (FileInputStream) resolver.openInputStream(uri);
                } catch (FileNotFoundException e) {
                    // If the stream cannot be opened, the result is null and nothing is written.
                    return shareRecords;
                }

                FileOutputStream tempFileOut = null;
                try {
                    RemoteFileStore remoteFileStore = new RemoteFileStore(context);
                    // The file returned here is the destination of the copy and is the path that
                    // gets shared.
                    File storeFile = remoteFileStore.createTempFileName(displayName);
                    tempFileOut = new FileOutputStream(storeFile);
                    byte[] buf = new byte[1024];
                    int bytesRead;
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while (true) {
                        bytesRead = inStream.read(buf);
                        if (bytesRead == -1) {
                            break;
                        }
                        tempFileOut.write(buf, 0, bytesRead);
                    }
                    // Both streams are closed before the records are built, so the file is
                    // complete when it is shared. The second close in finally has no effect on
                    // file streams that are already closed.
                    tempFileOut.close();
                    inStream.close();

                    List<Pair<ContentType, String>> urls = new ArrayList<>();
                    urls.add(new Pair<ContentType, String>(ContentType.FILE, storeFile.getAbsolutePath()));
                    shareRecords = ShareWrapper.getInstance().createShareRecords(urls);
                    return shareRecords;
                } catch (IOException e) {
                    e.printStackTrace();
                    return shareRecords;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return shareRecords;
                } finally {
                    if (tempFileOut != null) {
                        try {
                            tempFileOut.close();
                        } catch (IOException e) {
                        }
                    }
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        // Shares the first row's _id as a decimal string; an empty cursor yields null.
        Cursor c = context.getContentResolver().query(uri,
                new String[]{"_id"}, null, null, null);
        if (c == null) {
            return shareRecords;
        }

        try {
            if (c.moveToFirst()) {
                long contactId = c.getLong(0);
                List<Pair<ContentType, String>> urls = new ArrayList<>();
                urls.add(new Pair<ContentType, String>(ContentType.CONTACT, String.valueOf(contactId)));
                shareRecords = ShareWrapper.getInstance().createShareRecords(urls);
                return shareRecords;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return shareRecords;
        } finally {
            // Runs before the return inside the try takes effect, so the cursor is closed on every
            // path.
            c.close();
        }

        return shareRecords;
    }

    /**
     * A null URI, or one matching none of the four prefixes, yields null.
     */
    public static List<ShareRecord.ItemShareRecord> loadContent(Context context, Uri contentUri) {
        List<ShareRecord.ItemShareRecord> shareRecords = null;
        if (contentUri == null) return shareRecords;

        if (contentUri.toString().startsWith("content://media")) {
            shareRecords = loadMediaContent(context, contentUri);
        } else if (contentUri.toString().startsWith("file://")) {
            shareRecords = loadFileContent(context, contentUri);
        } else if (contentUri.toString().startsWith("content://com.android.contacts/")) {
            shareRecords = loadContactContent(context, contentUri);
        } else if (contentUri.toString().startsWith("content://notes/data/media/")) {
            shareRecords = loadNotesMediaContent(context, contentUri);
        }
        return shareRecords;
    }

    /**
     * Skips URIs whose loader returned null. The result is never null; an empty input list gives
     * an empty list.
     */
    public static List<ShareRecord.ItemShareRecord> loadContent(Context context, List<Uri> contentUriList) {
        List<ShareRecord.ItemShareRecord> shareRecords = new ArrayList<>();
        for (Uri contentUri : contentUriList) {
            List<ShareRecord.ItemShareRecord> records = loadContent(context, contentUri);
            if (records != null) {
                shareRecords.addAll(records);
            }
        }
        return shareRecords;
    }
}
