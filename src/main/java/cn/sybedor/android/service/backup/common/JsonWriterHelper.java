/*
 * Creates a temporary .dat file in a json folder under the app cache directory, named by the
 * current time in milliseconds. It opens a FileWriter on that file and exposes its path. close
 * shuts the writer and deletes the file, but only when this object created the file. Errors during
 * setup are printed, leaving later fields unset.
 */
package cn.sybedor.android.service.backup.common;

import android.content.Context;

import cn.sybedor.android.json.JsonWriter;
import cn.sybedor.android.utils.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class JsonWriterHelper implements Closeable {
	protected File mJsonFile = null;
	protected JsonWriter mJsonWriter;
	protected Writer mWriter = null;
	private String mJsonFilePath = null;
	private boolean mFileCache = false;
	
	public JsonWriterHelper() {
		
	}
	
	public JsonWriterHelper(Context context) {
		try {
			Long current = System.currentTimeMillis();
			File cacheDir = FileUtils.getCacheDir(context, true);
			// Falls back to the other cache location when the first is null or does not exist.
			if (cacheDir == null || !cacheDir.exists()) {
				cacheDir = FileUtils.getCacheDir(context, false);
			}
			
			File jsonCacheDir = new File(cacheDir, "json");
			jsonCacheDir.mkdirs();
			mJsonFile = new File(jsonCacheDir, current.toString() + ".dat");
			
			// If a file with the same millisecond name already exists, no writer is opened and
			// mFileCache stays false, so close leaves that file in place.
			if (!mJsonFile.exists()) {
				mJsonFile.createNewFile();
				mWriter = new FileWriter(mJsonFile);
				mFileCache = true;
			}
			mJsonFilePath = mJsonFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getJsonFilePath() {
		return mJsonFilePath;
	}
	
	public File getJsonFile() {
		return mJsonFile;
	}
	
	public void close() throws IOException {
		if (mFileCache) {
			if (mWriter != null) {
				mWriter.close();
				mWriter = null;
			}

			if (mJsonFile != null) {
				mJsonFile.delete();
				mJsonFile = null;
			}
		}
	}
}
