/*
 * Serves thumbnail lookups and loads through the binder stub. It is backed by three count- and
 * size-limited stores: an internal cache, an external cache, and an "original" store under the
 * external cache directory. A lookup first asks the local_file sub-service for a readable file at
 * the account and path. Otherwise it searches the stores by sha1 and accepts a cached file only
 * when the dimensions in its name are large enough; misses are queued on the task handler. Limits,
 * network policy and default thumb size share one SharedPreferences file, and all stores share one
 * looper created in the constructor and quit in onDestroy.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IThumbService;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.NetworkHelpers;

import java.io.File;

public class KscThumbService extends IThumbService.Stub implements IKscService, IAccountServiceDef, IFileInfoServiceDef, IThumbServiceDef{
	private static final String PREF_NAME = "ksc_thumb_serv";
	private static final String PREF_KEY_INT_CACHE_COUNT = "int_cache_count";
	private static final String PREF_KEY_INT_CACHE_SIZE = "int_cache_size";
	private static final String PREF_KEY_EXT_CACHE_COUNT = "ext_cache_count";
	private static final String PREF_KEY_EXT_CACHE_SIZE = "ext_cache_size";
	private static final String PREF_KEY_ORIG_CACHE_COUNT = "orig_cache_count";
	private static final String PREF_KEY_ORIG_CACHE_SIZE = "orig_cache_size";
	private static final String PREF_KEY_NORMAL_NETWORK = "normal_network";
	private static final String PREF_KEY_SYNC_NETWORK = "sync_network";
	private static final String PREF_KEY_DEF_THUMB_WIDTH = "def_thumb_width";
	private static final String PREF_KEY_DEF_THUMB_HEIGHT = "def_thumb_height";
	
	/**
	 * Defaults used when no limit is saved: internal 30 files or 200 * 1024 = 204,800 bytes,
	 * external 3000 files or 20,971,520 bytes, original 500 files or 31,457,280 bytes.
	 */
	private static final int DEF_INT_CACHE_COUNT = 30;
	private static final int DEF_EXT_CACHE_COUNT = 3000;
	private static final int DEF_ORIG_CACHE_COUNT = 500;
	private static final long DEF_INT_CACHE_SIZE = 200 * 1024L;
	private static final long DEF_EXT_CACHE_SIZE = 20 * 1024 * 1024L;
	private static final long DEF_ORIG_CACHE_SIZE = 30 * 1024 * 1024L;
	/**
	 * Network levels are read by checkNetwork, which allows only 1 to 4; the normal default of 4
	 * allows any connected type, and the sync default of 2 rejects types -1 and 0.
	 */
	private static final int DEF_NORMAL_NETWORK = 4;
	private static final int DEF_SYNC_NETWORK = 2;
	private static final int DEF_THUMB_WIDTH = 240;
	private static final int DEF_THUMB_HEIGHT = 240;
	
	private static final String THUMB_SUB_PATH = "thumb_cache";
	private static final String THUMB_ORIG_PATH = "thumb_orig";
	
	/**
	 * Priority passed into each ThumbTask; the binder loadThumb always uses LEVEL_UI.
	 */
	public static final int LEVEL_UI = 0;
	public static final int LEVEL_BACKGOUND = 1;
	public static final int LEVEL_SYNC = 2;
	
	private final KscService mService;
	private final SharedPreferences mPreferences;
	private final ThumbStore mInternal;
	private final ThumbStore mExternal;
	private final ThumbStore mOriginal;
	private final ThumbTaskHandler mHandler;
	private Looper mServiceLooper;
	
	/**
	 * Names of the sub-services this one fetches through getSubService: "account" in cleanData and
	 * "local_file" in fatchThumb.
	 */
	public static String[] getDepends(){
		return new String[]{"account", "local_file"};
	}
	
	public KscThumbService(KscService service){
		mService = service;
		mPreferences = service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		int internalCount = mPreferences.getInt(PREF_KEY_INT_CACHE_COUNT, DEF_INT_CACHE_COUNT);
		long internalSize = mPreferences.getLong(PREF_KEY_INT_CACHE_SIZE, DEF_INT_CACHE_SIZE);
		int externalCount = mPreferences.getInt(PREF_KEY_EXT_CACHE_COUNT, DEF_EXT_CACHE_COUNT);
		long externalSize = mPreferences.getLong(PREF_KEY_EXT_CACHE_SIZE, DEF_EXT_CACHE_SIZE);
		int originalCount = mPreferences.getInt(PREF_KEY_ORIG_CACHE_COUNT, DEF_ORIG_CACHE_COUNT);
		long originalSize = mPreferences.getLong(PREF_KEY_ORIG_CACHE_SIZE, DEF_ORIG_CACHE_SIZE);
		// The thread is started before getLooper so the stores receive a running looper; the
		// directories are resolved with mkdir false, so nothing is created on disk here.
		HandlerThread thread = new HandlerThread("Servic - Thumb (DB)");
		thread.start();
		mServiceLooper = thread.getLooper();
		mInternal = new ThumbStore(service, mServiceLooper, getCacheDir(false, false), internalCount, internalSize);
		mExternal = new ThumbStore(service, mServiceLooper, getCacheDir(true, false), externalCount, externalSize);
		mOriginal = new ThumbStore(service, mServiceLooper, getOriginalDir(false), originalCount, originalSize);
		mHandler = new ThumbTaskHandler(this);
	}
	@Override
	public void onCreate() {
		// Stores are initialised here, after the constructor, and the listeners registered here
		// are removed again in onDestroy.
		mService.registerEventListener("KscService.MOUNT_STATE", this);
		mService.registerEventListener("IAccountService.GET_DATA_SIZE", this);
		mService.registerEventListener("IAccountService.CLEAN_DATA", this);
		mInternal.init();
		mExternal.init();
		mOriginal.init();
	}
	
	@Override
	public void onStart() {}

	@Override
	public void onDestroy() {
		mInternal.close();
		mExternal.close();
		mOriginal.close();
		// The null check lets a second onDestroy skip quitting the looper.
		if (mServiceLooper != null){
			mServiceLooper.quit();
			mServiceLooper = null;
		}
		mService.unregisterEventListener("KscService.MOUNT_STATE", this);
		mService.unregisterEventListener("IAccountService.GET_DATA_SIZE", this);
		mService.unregisterEventListener("IAccountService.CLEAN_DATA", this);
	}
	@Override
	public long needKeepService() {
		return 0;
	}

	@Override
	public void onReceiveEvent(IKscService sender, Intent intent) {
		String action = intent.getAction();
		// Only the external and original stores follow the mount state, because both live under
		// the external cache directory; the internal store is left alone.
		if (TextUtils.equals("KscService.MOUNT_STATE", action)){
			String state = Environment.getExternalStorageState();
			if (TextUtils.equals(Environment.MEDIA_MOUNTED, state)){
				mExternal.init();
				mOriginal.init();
			}else{
				mExternal.close();
				mOriginal.close();
			}
		}else if (TextUtils.equals("IAccountService.CLEAN_DATA", action)){
			String account = intent.getStringExtra("IKscService.ACCOUNT");
			cleanData(account);
		}else if (TextUtils.equals(action, "IAccountService.GET_DATA_SIZE")){
			String account = intent.getStringExtra("IKscService.ACCOUNT");
			long size = computeUserDataSize(account);
			// Adds to whatever size earlier listeners put in the same intent, treating a negative
			// value as 0; e.g. an incoming 1000 plus 5000 from the stores writes back 6000.
			size += Math.max(0, intent.getLongExtra("IAccountService.SIZE", 0));
			intent.putExtra("IAccountService.SIZE", size);
		}
	}

	@Override
	public void onEventSent(Intent intent) {}

	@Override
	public void onReceiveAction(Intent intent) {}
	
	@Override
	public void configCacheSize(boolean internal, long size, int count) {
		// Limits are committed first and then applied to the live store; the original store's
		// limits cannot be changed through this method, and no range check is done.
		if (internal){
			mPreferences.edit()
			.putLong(PREF_KEY_INT_CACHE_SIZE, size)
			.putInt(PREF_KEY_INT_CACHE_COUNT, count)
			.commit();
			mInternal.updateLimit(count, size);
		}else{
			mPreferences.edit()
			.putLong(PREF_KEY_EXT_CACHE_SIZE, size)
			.putInt(PREF_KEY_EXT_CACHE_COUNT, count)
			.commit();
			mExternal.updateLimit(count, size);
		}
	}
	
	@Override
	public void configDefaultThumbSize(int width, int height) {
		// A non-positive side falls back to 240, so (0, 320) is saved as 240x320; the values are
		// read back only through getDefaultWidth and getDefaultHeight.
		width = width > 0 ? width : DEF_THUMB_WIDTH;
		height = height > 0 ? height : DEF_THUMB_HEIGHT;
		mPreferences.edit().putInt(PREF_KEY_DEF_THUMB_WIDTH, width)
		.putInt(PREF_KEY_DEF_THUMB_HEIGHT, height)
		.commit();
	}
	
	@Override
	public void configNetwork(int normal, int sync) {
		// An out-of-range value leaves that saved setting unchanged, while the other value is
		// still written in the same commit.
		SharedPreferences.Editor editor = mPreferences.edit();
		if (normal >= 0 && normal <= 4)
			editor.putInt(PREF_KEY_NORMAL_NETWORK, normal);
		if (sync >= 0 && sync <= 4)
			editor.putInt(PREF_KEY_SYNC_NETWORK, sync);
		editor.commit();
	}
	
	@Override
	public String fetchThumb(String account, String path, String sha1,
			int width, int height) {
		return fatchThumb(account, path, sha1, width, height, true);
	}
	
	/**
	 * A readable local file from local_file wins even though its size is not checked against width
	 * and height; this step runs only when account and path are both non-empty.
	 */
	String fatchThumb(String account, String path, String sha1, int width, int height, boolean updateAccessTime){
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(path)){
			KscLocalFileService serv = (KscLocalFileService) mService.getSubService("local_file");
			FileStoreInfo info = serv.getInfo(account, path);
			String filePath =  info == null ? null : info.getPath();
			File cacheFile = TextUtils.isEmpty(filePath) ? null : new File(filePath);
			if (cacheFile != null && cacheFile.exists() && cacheFile.isFile() && cacheFile.canRead()){
				return filePath;
			}
		}
		String result = null;
		if (!TextUtils.isEmpty(sha1)){
			File file = getFromCache(sha1, updateAccessTime);
			if (file != null && file.exists() && file.isFile() && file.canRead()){
				// cached file name carries its size as "<sha1>_<width>_<height>.xxx"
				String name = file.getName();
				// Drops the last four characters, meant for the extension, then splits on
				// underscores; e.g. "abc_240_180.jpg" becomes "abc_240_180", giving width 240 and
				// height 180.
				String dims[] = name.substring(0, name.length() - 4).split("_");
				int fileWidth = Integer.parseInt(dims[1]);
				int fileHeight = Integer.parseInt(dims[2]);
				// A non-positive requested side accepts any stored size; e.g. asking for 200x300
				// against a 240x180 file fails on height, so null is returned.
				if ((fileWidth >= width || width <= 0) && (fileHeight >= height || height <= 0)){
					result = file.getAbsolutePath();
				}
			}
		}
		return result;
	}
	
	@Override
	public void loadThumb(String account, String path, String sha1, int width,
			int height, Bundle extra, ICallback callback) {
		loadThumb(account, path, sha1, width, height, extra, callback, LEVEL_UI);
	}
	
	public void loadThumb(String account, String path, String sha1, int width,
			int height, Bundle extra, ICallback callback, int level) {
		// The task is built first so that a hit can be reported at once through its callback on
		// the calling thread; only a miss is queued.
		ThumbTaskHandler.ThumbTask task = mHandler.new ThumbTask(mService, account, path, sha1, width, height, extra, callback, level);
		String file = fetchThumb(account, path, sha1, width, height);
		if (!TextUtils.isEmpty(file)){
			task.callback(file, null);
		}else{
			mHandler.addTask(task, true);
		}
	}
	
	private File mExternalCacheDir = null;
	private File mInternalCacheDir = null;
	private File mOriginalImageDir = null;
	
	/**
	 * The resolved path is kept in a field and reused. With mkdir, a non-directory at that path is
	 * deleted, and null is returned if that deletion or mkdirs fails or anything throws.
	 */
	private File getCacheDir(boolean external, boolean mkdir){
		File dir = external ? mExternalCacheDir : mInternalCacheDir;
		try {
			if (dir == null){
				dir = new File(FileUtils.getCacheDir(mService, external, false), THUMB_SUB_PATH);
				if (external) mExternalCacheDir = dir;
				else mInternalCacheDir = dir;
			}
			if (!mkdir) return dir;
			if (dir.exists() && !dir.isDirectory() && !dir.delete()){
				dir = null;
			}
			if (dir != null && !dir.exists() && !dir.mkdirs()){
				return null;
			}
			return dir;
		} catch (Exception e) {
			return null;
		}
	}
	
	private File getOriginalDir(boolean mkdir){
		File dir = mOriginalImageDir;
		try {
			if (dir == null){
				dir = new File(FileUtils.getCacheDir(mService, true, false), THUMB_ORIG_PATH);
				mOriginalImageDir = dir;
			}
			if (!mkdir) return dir;
			if (dir.exists() && !dir.isDirectory() && !dir.delete()){
				dir = null;
			}
			if (dir != null && !dir.exists() && !dir.mkdirs()){
				return null;
			}
			return dir;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Synchronized on this like getFromCache, so store lookups run one at a time; the access time
	 * is not updated.
	 */
	public synchronized File fetchFromOriginal(String sha1){
		return mOriginal.fetch(sha1, false);
	}
	
	/**
	 * The original store is searched first, then external, then internal, and the first hit is
	 * returned.
	 */
	private synchronized File getFromCache(String sha1, boolean updateAccessTime){
		File file = mOriginal.fetch(sha1, updateAccessTime);
		if (file != null) return file;
		file = mExternal.fetch(sha1, updateAccessTime);
		if (file != null) return file;
		file = mInternal.fetch(sha1, updateAccessTime);
		return file;
	}
	
	/**
	 * Totals the three stores' sizes.
	 */
	private long computeUserDataSize(String account){
		return mInternal.size() + mExternal.size() + mOriginal.size();
	}
	
	/**
	 * Nothing is cleaned unless the account service reports this account as logged in; then all
	 * three stores are cleaned.
	 */
	private void cleanData(String account){
		KscAccountService serv = (KscAccountService) mService.getSubService("account");
		String current = serv.isLogined(account) ? account : null;
		if (current == null) return ;
		mInternal.clean();
		mExternal.clean();
		mOriginal.clean();
	}

	/**
	 * Background callers use the sync setting, others the normal one. Level 1 rejects types -1, 0
	 * and 1, level 2 rejects -1 and 0, levels 3 and 4 reject only -1, and any other level returns
	 * false. E.g. the sync default 2 with type 1 returns true.
	 */
	public boolean checkNetwork(boolean background){
		int network = mPreferences.getInt(background ? PREF_KEY_SYNC_NETWORK : PREF_KEY_NORMAL_NETWORK,
				background ? DEF_SYNC_NETWORK : DEF_NORMAL_NETWORK);
		int currentNet = NetworkHelpers.getCurrentNetType(mService);
		boolean state = false;
		switch (network) {
		case 1:
			state = currentNet != -1
			&& currentNet != 0
			&& currentNet != 1;
			break;
		case 2:
			state = currentNet != -1
			&& currentNet != 0;
			break;
		case 3:
		case 4:
			state = currentNet != -1;
			break;
		default:
			break;
		}
		return state;
	}

	/**
	 * Picks the external or internal store and returns whatever its moveIn returns.
	 */
	File moveToCache(String sha1, int width, int height, File file, boolean external){
		return (external ? mExternal : mInternal).moveIn(sha1, width, height, file);
	}
	
	/**
	 * Originals are stored with 0x0 as their dimensions.
	 */
	File moveToOrig(String sha1, File file){
		return mOriginal.moveIn(sha1, 0, 0, file);
	}
	
	/**
	 * Reports success as a non-null result from moveOut.
	 */
	boolean moveOutOriginal(String sha1, File file){
		return mOriginal.moveOut(sha1, file) != null;
	}
	
	/**
	 * Falls back to 240 when no default has been saved.
	 */
	int getDefaultHeight(){
		return mPreferences.getInt(PREF_KEY_DEF_THUMB_HEIGHT, DEF_THUMB_HEIGHT);
	}
	
	int getDefaultWidth(){
		return mPreferences.getInt(PREF_KEY_DEF_THUMB_WIDTH, DEF_THUMB_WIDTH);
	}
}
