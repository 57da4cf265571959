/*
 * Gallery backup data provider that turns operator requests into calls on an ImageSyncEngine, its
 * gallery data processor, or its cache processor's DB helper. init must run first, because it
 * creates the engine that every other method uses. Settings are persisted as delimited strings:
 * excluded and temp folders joined with commas, failed files with ':'. When automatic backup is
 * on, content observers watch the external and internal MediaStore image tables.
 */
package cn.sybedor.android.service.backup.image;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.sybedor.android.service.backup.common.BaseBackupDataProvider;
import cn.sybedor.android.service.backup.common.BaseBackupInstance;
import cn.sybedor.android.service.backup.common.IBackupInstance;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;

import java.util.ArrayList;

public class ImageSyncProvider extends BaseBackupDataProvider {

	ImageSyncEngine mImageSyncEngine;
	Context mContext;
	GallaryObserver mExternalObserver = null;
	GallaryObserver mInternalObserver = null;
	PendingIntent mSender = null;
	
	public ImageSyncProvider(Context ctx) {
		this.mContext = ctx;
	}

	@Override
	public void init(IBackupInstance instance) {
		// Creates the engine and handler list; calling any other method before this fails on the
		// null engine.
		this.mInstance = (BaseBackupInstance) instance;
		mImageSyncEngine = new ImageSyncEngine(this.mContext, this.mInstance);
		this.mHandlers = new ArrayList<>();
	}
	
	public void regContactObserver() {
		// Unregistering first keeps repeated calls from leaving duplicate observers; both
		// registrations pass true, so changes under descendant URIs are reported too.
		unregContactObserver();
		ContentResolver resolver = mContext.getContentResolver();
		mExternalObserver = new GallaryObserver(null);
		resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				true, mExternalObserver);
		mInternalObserver = new GallaryObserver(null);
		resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, 
				true, mInternalObserver);
	}
	
	public void unregContactObserver() {
		ContentResolver resolver = mContext.getContentResolver();
		if(mExternalObserver != null) {
			resolver.unregisterContentObserver(mExternalObserver);
			mExternalObserver = null;
		}
		if(mInternalObserver != null) {
			resolver.unregisterContentObserver(mInternalObserver);
			mInternalObserver = null;
		}
	}
	
	public Object getLocalImageCountDiff() {
		// Uses the later of the user and gallery timestamps as the baseline: user 500 and gallery
		// 800 give 800, while user 900 and gallery 800 give 900.
		long timestamp = StatusCache.getGallaryUserTimestamp();
		if(timestamp <= StatusCache.getGallaryTimestamp())
			timestamp = StatusCache.getGallaryTimestamp();
		return mImageSyncEngine.getLocalImageCountDiff(timestamp);
	}

	public Object getLocalImageCountFull() {
		// A baseline of 0 counts every image.
		return mImageSyncEngine.getLocalImageCountDiff(0L);
	}

	public Integer uploadLocalDiffImage() {
		return mImageSyncEngine.uploadLocalDiffImage();
	}

	public void setBackupAutomatically(boolean auto) {
		SyncEnvironment.setGallaryAuto(auto);
		if(auto){
			regContactObserver();
		}else{
			unregContactObserver();
		}
	}

	public void setBackupWifiOnly(boolean enabled) {
		LocalDatabaseProcessor.getInstance().setOnlyWifi("gallary_onlywifi", enabled);
		SyncEnvironment.setGallaryWifiOnly(enabled);
	}

	/**
	 * exlist must be non-null. The names are saved as excluded folders, for example ["A","B"] as
	 * "A,B". Then the data processor's returned temp list is comma-joined, saved and applied. An
	 * empty array stores "".
	 */
	public void setBackupExcludedFolders(Object[] exlist) {
		StringBuilder sb = new StringBuilder();
		String[] exclude = new String[exlist.length];
		int index = 0;
		for (Object name : exlist) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			exclude[index ++] = name.toString();
			sb.append(name.toString());
		}
		mImageSyncEngine.getImageSyncCacheProcessor().getDBHelper()
				.setExcludedFolders(sb.toString());
		
		String[] temp = updateExcludedFolders(exclude);
		sb = new StringBuilder();
		for (String path : temp) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(path);
		}
		mImageSyncEngine.getImageSyncCacheProcessor().getDBHelper()
		.setTempFolders(sb.toString());
		updateTempFolders(temp);
	}

	public String[] updateExcludedFolders(String[] exclude) {
		return mImageSyncEngine.getGallaryDataProcessor()
				.updateExcludedFolders(exclude);
	}

	public String[] getBackupExcludedFolders() {
		String temp = mImageSyncEngine.getImageSyncCacheProcessor()
				.getDBHelper().getExcludedFolders();
		if(temp == null) return null;
		// When the stored string is empty, split returns one empty entry rather than an empty
		// array; null comes back only when nothing is stored.
		return temp.split(",");
	}
	
	public void updateTempFolders(String[] temp) {
		mImageSyncEngine.getGallaryDataProcessor().updateTempFolders(temp);
	}

	public String[] getBackupTempFolders() {
		String temp = mImageSyncEngine.getImageSyncCacheProcessor()
				.getDBHelper().getTempFolders();
		if(temp == null) return null;
		return temp.split(",");
	}
	
	public void updateImageCache(String name, String code, String succ) {
		// Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
		// text gives false.
		mImageSyncEngine.updateImageCache(name, code, Boolean
				.parseBoolean(succ));
	}

	public Object refreshImageCache() {
		return mImageSyncEngine.refreshImageCache();
	}

	public Object getGallaryFolders() {
		return mImageSyncEngine.getGallaryFolders();
	}
	
	public void updateFailedFiles(String file) {
		// Null or empty names are ignored. Otherwise the name goes into the in-memory map with
		// value 0 and is appended to the stored list, so "a" then "b" gives "a:b"; a repeated name
		// is appended again.
		if(!TextUtils.isEmpty(file)){
			mImageSyncEngine.getGallaryDataProcessor().getFailedFiles().put(file, 0);
			ImageSyncCacheProcessor processor = mImageSyncEngine.getImageSyncCacheProcessor();
			String oldFailedFiles = processor.getDBHelper().getFailedFiles();
			String newFailedFiles = "";
			if(!TextUtils.isEmpty(oldFailedFiles)){
				newFailedFiles = oldFailedFiles + ":" + file;
			}else{
				newFailedFiles = file;
			}
			processor.getDBHelper().setFailedFiles(newFailedFiles);
		}
	}
	
	public String getBackupFiledFiles() {
		ImageSyncCacheProcessor processor = mImageSyncEngine.getImageSyncCacheProcessor();
		// The raw ':'-joined string, which may be null or empty; loadFailedFiles in the operator
		// splits it.
		String files = processor.getDBHelper().getFailedFiles();
		return files;
	}

}
