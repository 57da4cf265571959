package cn.sybedor.android.http;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

/**
 * Hands out temporary files for network data, in the internal or external cache folder.
 */
public class NetCacheManager {
	private static final HashMap<String, NetCacheManager> sInstances = new HashMap<String, NetCacheManager>();

	private final File mDir;
	private long mNext;

	private NetCacheManager(File dir) {
		mDir = dir;
	}

	public static NetCacheManager getInstance(Context context, boolean external) {
		return getInstance(context, external, "net");
	}

	public static synchronized NetCacheManager getInstance(Context context, boolean external, String subDir) {
		File root = external ? context.getExternalCacheDir() : null;
		File dir = new File(root != null ? root : context.getCacheDir(), subDir);
		NetCacheManager manager = sInstances.get(dir.getPath());
		if (manager == null) {
			manager = new NetCacheManager(dir);
			sInstances.put(dir.getPath(), manager);
		}
		return manager;
	}

	/** A new file name in the cache folder; the file itself is not created. */
	public synchronized File assignCache() {
		mDir.mkdirs();
		File file;
		do {
			file = new File(mDir, System.currentTimeMillis() + "-" + (mNext++) + ".tmp");
		} while (file.exists());
		return file;
	}

	public void releaseCache(File cache) {
		if (cache != null) {
			cache.delete();
		}
	}
}
