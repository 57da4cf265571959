/*
 * Helpers for files on external storage: a MIME type from the text after the last dot, deleting
 * everything under a folder, writing text to one fixed file and returning its file Uri, and
 * building a share Intent from transfer records. buildSendFile falls back to getMimeType when a
 * record carries no usable type.
 */
package com.miui.transfer.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.lenovo.channel.base.ShareRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public final class FileUtils {

	public static String getMimeType(File file) {
		return getMimeType(file.getName());
	}
	
	/**
	 * Returns whatever MimeTypeMap gives for the extension, which is null when nothing matches,
	 * for example for a name without a dot.
	 */
	public static String getMimeType(String fileName) {
		String ext = getExtension(fileName);
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return mimetype;
	}
	
    public static String getExtension(String uri) {
        if (uri == null) {
            return "";
        }

        // The last dot counts, so "a.tar.gz" gives "gz" and a trailing dot gives an empty string;
        // the search covers the whole string, so a dot in a folder name of a path whose file has
        // no extension yields the text after that dot.
        int dot = uri.lastIndexOf(".");
        return dot == -1 ? "" : uri.substring(dot + 1);
    }

    /**
     * Deletes every file and subfolder below file depth first, so each folder is already empty
     * when its delete runs, but file itself is kept.
     */
    public final static void removeFolderDescents(File file){
        if(file != null && file.exists()){
            for(File f: file.listFiles()){
                if(f.isDirectory()){
                    removeFolderDescents(f);
                }
                f.delete();
            }
        }
    }


    /**
     * Always writes to the same path, so each call replaces the previous content. Makes the .tmp
     * directory when it does not exist yet. Returns null on any IOException.
     */
    public static Uri createTempFile(String content) {
        Uri fileUri = null;
		final String TEMP_TXT_PATH="MIUI/Transfer/.tmp/temp.txt";

        try {
            File file = new File(Environment.getExternalStorageDirectory(), TEMP_TXT_PATH);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            BufferedWriter output = new BufferedWriter(new FileWriter(file));
            try {
                output.write(content);
            } finally {
                output.close();
            }

            fileUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
		return fileUri;
	}

    public static Intent buildSendFile(ArrayList<ShareRecord> records) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
        String mimeType = "*/*";

		// Directories are skipped, and mimeType ends up holding the type of the last non-directory
		// record, which only matters when exactly one file remains.
		for (ShareRecord r : records) {
            String fp = r.getItem().getFilePath();
            File file = new File(fp);
            if (file.isDirectory()) continue;

            mimeType = r.getMimeType();
            // The literal "null" check catches types that ShareRecordSqliteHelper stored through
            // String.valueOf and read back as text.
            if (mimeType == null || mimeType.isEmpty() || mimeType.equalsIgnoreCase("null")) {
                mimeType = FileUtils.getMimeType(file);
            }

            Uri u = Uri.fromFile(file);
            uris.add(u);
        }

        Intent intent = null;
        // With no file left, for example an empty list or only directories, the method returns
        // null rather than an Intent.
        if (uris.size() != 0) {
            boolean multiple = uris.size() > 1;

            intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            // Several files go as a Uri list under the wildcard type, since their types can
            // differ; a single file goes as one Uri with its own type.
            if (multiple) {
                intent.setType("*/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
        }

        return intent;
    }
}
