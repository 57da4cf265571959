/*
 * Drives gallery backup by sending numeric commands to mInstance.fire, reporting results and
 * progress through the SyncOperator dispatch methods, and keeping the gallery SyncStatus cached in
 * mCache under the OP_SYNC_GET_GALLARY_STATUS ordinal up to date. uploadLocalDiffImage starts an
 * upload and seeds the current operation's progress. updateProgress adds per-batch counts and, at
 * 100 percent, records the finish time and refreshes the status. ImageStatusRunnable fills in the
 * status and broadcasts it as a "sync.status.action" intent; it recounts local images only when no
 * operation is running. Setting changes update the stored flags and the cached status together.
 */
package cn.sybedor.android.service.backup.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sybedor.android.service.aidl.ISyncOperationCallback;
import cn.sybedor.android.service.backup.common.OperationCat;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.OperationStep;
import cn.sybedor.android.service.backup.common.OperationType;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.backup.common.SyncOperator;
import cn.sybedor.android.service.backup.common.SyncProgress;
import cn.sybedor.android.service.backup.common.SyncStatus;

public class ImageSyncOperator extends SyncOperator {
	SyncProgress mTotalProgress;
	Context mContext;

	public ImageSyncOperator(ImageSyncInstance instance, Context ctx) {
		super();
		this.mInstance = instance;
		this.mContext = ctx;
	}

	/**
	 * Reports the scanning state first, then fires command 303, whose Integer result is the number
	 * of items to upload, or -1 on failure; that total seeds both the step count and the item
	 * count.
	 */
	public void uploadLocalDiffImage() {
		dispatchResult("", OperationResult.ResultType.RT_DEFAULT,
				SyncErrorCode.SYNC_SCANING, false);
		Integer total = (Integer)mInstance.fire(303);
		if (total == -1) {
			dispatchError(SyncErrorCode.SYNC_UPLOAD_IMAGE_ERROR);
		} else {
			SyncProgress progress = mCurrentOperation.getProgress();
			progress.mOpCategory = OperationCat.OP_GALLARY.ordinal();
			progress.mOpID = OperationType.OP_SYNC_GALLARY_UPLOAD.ordinal();
			progress.mStepID = OperationStep.OP_GALLARY_SCANING.ordinal();
			progress.mTotalStep = total;
			progress.mCurrentStep = -1;
			progress.mTotalItems = total;
			progress.mFailedItems = 0;
			progress.mSuccItems = 0;
			// Overwrites the scanning step set above, so the first progress dispatched already
			// shows the transport step.
			progress.mStepID = OperationStep.OP_GALLARY_TRANSPORTING.ordinal();
			// Adds no counts; it only pushes the freshly seeded progress out through
			// dispatchProgress.
			updateProgress(0, 0);
		}
	}

	public void uploadLocalDiffImageAuto() {
		uploadLocalDiffImage();
	}

	/**
	 * Stores the list with command 305, then broadcasts a refreshed status so listeners see the
	 * change.
	 */
	public void setBackupExcludedFolders(String[] exlist) {
		mInstance.fire(305, exlist);
		updateSyncStatus();
	}

	/**
	 * Command 304 returns the list; null becomes an empty array so callers can loop over the
	 * result without checking.
	 */
	public String[] getBackupExcludedFolders() {
		String[] exlist = (String[]) mInstance.fire(304);
		if(exlist == null) exlist = new String[0];
		return exlist;
	}

	public void updateImageCache(String filename, String sha1, boolean upload) {
		mInstance.fire(306, filename, sha1, upload);
	}

	/**
	 * Command 308 returns the folder list; a null result is reported as a configuration error
	 * instead of a result.
	 */
	public void getGallaryFolders() {
		Object obj = mInstance.fire(308);
		if (obj == null) {
			dispatchError(SyncErrorCode.SYNC_GET_CONFIGURATION_ERROR);
		} else {
			dispatchResult(obj, OperationResult.ResultType.RT_FOLDERLIST);
		}
	}

	/**
	 * Adds complete and failed to the running totals and dispatches the progress; the cached diff
	 * count drops by both, so 10 with complete=3 and failed=1 becomes 6. At 100 percent it zeroes
	 * the diff count and stamps the time into the DB helper, StatusCache and the status, then
	 * returns true. It returns false while unfinished or when no operation is current.
	 */
	public boolean updateProgress(int complete, int failed) {
		boolean bComplete = false;
		if (mCurrentOperation != null) {
			SyncProgress progress = mCurrentOperation.getProgress();
			progress.mFailedItems += failed;
			progress.mSuccItems += complete;
			progress.mOpCategory = OperationCat.OP_GALLARY.ordinal();
			progress.mOpID = OperationType.OP_SYNC_GALLARY_UPLOAD.ordinal();
			progress.mSyncTimestamp = getUserLastSyncTime();
			dispatchProgress();
			// Milliseconds; this is the value written as the user timestamp, which
			// getUserLastSyncTime returns without scaling.
			long timestamp = System.currentTimeMillis();
			SyncStatus status = (SyncStatus) mCache
					.getDataCache(OperationType.OP_SYNC_GET_GALLARY_STATUS
							.ordinal());
			if (status != null) {
				if (progress.mPercent == 100) {
					status.mLocalDiffCount = 0;
					status.mSyncTimestamp = timestamp;
				} else {
					status.mLocalDiffCount -= complete;
					status.mLocalDiffCount -= failed;
				}
			}

			if (progress.mPercent == 100) {
				ImageSyncCacheProcessor.getInstance().getDBHelper()
						.updateUserTimestamp(timestamp);
				StatusCache.setGallaryUserTimestamp(timestamp);
				dispatchResult("", OperationResult.ResultType.RT_DEFAULT);
				updateSyncStatus(new ImageStatusRunnable(status));
				bComplete = true;
			}
		}
		return bComplete;
	}

	/**
	 * The stored sync timestamp is multiplied by 1000, so it is treated as seconds and returned in
	 * milliseconds; for example, 1700 becomes 1700000.
	 */
	public long getLastSyncTime() {
		long time = ImageSyncCacheProcessor.getInstance().getDBHelper()
				.getSyncTimestamp();
		return time * 1000L;
	}

	public long getUserLastSyncTime() {
		long time = ImageSyncCacheProcessor.getInstance().getDBHelper()
				.getUserSyncTimestamp();
		return time;
	}

	public void getCurrentWorkingStatus(ISyncOperationCallback receiver) {
		dispatchCurrentStatus(receiver);
	}
	
	/**
	 * If nothing is cached, an empty SyncStatus is created and cached. The receiver is answered at
	 * once with an RT_STATUS result under the key "receiver". Exceptions from the callback are
	 * swallowed, so the refresh at the end still runs.
	 */
	public void getSyncStatus(ISyncOperationCallback receiver){
		SyncStatus status = (SyncStatus) mCache
		.getDataCache(OperationType.OP_SYNC_GET_GALLARY_STATUS.ordinal());
		if (status == null) {
			status = new SyncStatus();
			mCache.addDataCache(
					OperationType.OP_SYNC_GET_GALLARY_STATUS.ordinal(), status);
		}
		OperationResult result = new OperationResult();
		result.setSyncResult(status, OperationResult.ResultType.RT_STATUS);
		result.setErrorCode(SyncErrorCode.SYNC_OK);
		Bundle bundle = new Bundle();
		bundle.putParcelable("receiver", result);
		try {
			receiver.complete(bundle);
		} catch (Exception e) {
		}
		updateSyncStatus(new ImageStatusRunnable(status));
	}

	int getLocalImageDiffCount(boolean diff) {
		// 301 asks for the count of images changed since the last sync, and 302 for the full
		// count; the runnable treats -1 from either as a failure.
		int cmd = diff ? 301 : 302;
		int count = (Integer) mInstance.fire(cmd);
		return count;
	}

	public boolean isBackupAutomatically() {
		return SyncEnvironment.isGallaryAuto();
	}

	public boolean isBackupWifiOnly() {
		return SyncEnvironment.isGallaryWifiOnly();
	}

	@Override
	public void setBackupAutomatically(String account, boolean auto) {
		// The provider switches the content observers on or off and stores the flag, the cached
		// status mirrors it, and then the base class applies the account-level change.
		ImageSyncProvider provider = (ImageSyncProvider) mInstance
				.getDataProvider();
		provider.setBackupAutomatically(auto);
		SyncStatus status = (SyncStatus) mCache
				.getDataCache(OperationType.OP_SYNC_GET_GALLARY_STATUS
						.ordinal());
		if (status != null) {
			status.mAuto = auto;
		}
		super.setBackupAutomatically(account, auto);
	}

	@Override
	public void setBackupWifiOnly(String account, boolean enabled) {
		// Updates the environment flag and any cached status before the base class handles the
		// account-level change.
		SyncEnvironment.setGallaryWifiOnly(enabled);
		SyncStatus status = (SyncStatus) mCache
				.getDataCache(OperationType.OP_SYNC_GET_GALLARY_STATUS
						.ordinal());
		if (status != null) {
			status.mWifi = enabled;
		}
		super.setBackupWifiOnly(account, enabled);
	}

	public void initExcludedFolders() {
		ImageSyncProvider provider = (ImageSyncProvider) mInstance
				.getDataProvider();
		// Never null here, because getBackupExcludedFolders replaces null with an empty array;
		// excluded folders are applied before the temp folders are read back from the DB helper.
		String[] exclude = getBackupExcludedFolders();
		provider.updateExcludedFolders(exclude);
		exclude = provider.getBackupTempFolders();
		provider.updateTempFolders(exclude);
		// Runs last, after folder filtering is in place, so failed files are added to the data
		// processor's map.
		loadFailedFiles();	// 启动时加载上传失败的图片
	}

	public void updateSyncStatus() {
		SyncStatus status = (SyncStatus) mCache.getDataCache(OperationType.OP_SYNC_GET_GALLARY_STATUS.ordinal());
		// The cached status may be null; the runnable then creates and caches a new one.
		updateSyncStatus(new ImageStatusRunnable(status));
	}

	/**
	 * Refreshes one SyncStatus and broadcasts it; updateSyncStatus hands it to the base class's
	 * updateSyncStatus(Runnable).
	 */
	class ImageStatusRunnable implements Runnable {

		SyncStatus mStatus;

		public ImageStatusRunnable(SyncStatus status) {
			this.mStatus = status;
		}

		public void run() {
			// A missing status is replaced in the cache by a fresh one, so later lookups find the
			// same object this run fills in.
			if (mStatus == null) {
				mStatus = new SyncStatus();
				mCache
						.deleteDataCache(OperationType.OP_SYNC_GET_GALLARY_STATUS
								.ordinal());
				mCache
						.addDataCache(
								OperationType.OP_SYNC_GET_GALLARY_STATUS
										.ordinal(), mStatus);
			}

			mStatus.mSyncTimestamp = getUserLastSyncTime();
			mStatus.mAuto = isBackupAutomatically();
			mStatus.mWifi = isBackupWifiOnly();
			Bundle bundle = new Bundle();
			bundle.putInt("status_type", 2);
			bundle.putParcelable("status_data", mStatus);
			Intent intent = new Intent("sync.status.action");
			intent.putExtra("status_key", bundle);
			// The first broadcast carries the new timestamp and flags with the counts the status
			// already had.
			mContext.sendBroadcast(intent);

			// Recounts only while idle, when no upload is adjusting the counts. The cache is
			// marked valid only if both counts succeeded, that is, neither is -1, but the second
			// broadcast is sent either way.
			if (mCurrentOperation == null) {
				mStatus.mLocalDiffCount = getLocalImageDiffCount(true);
				mStatus.mLocalTotalCount = getLocalImageDiffCount(false);
				if (mStatus.mLocalDiffCount != -1
						&& mStatus.mLocalTotalCount != -1) {
					mCache.setCacheValidate(
							OperationType.OP_SYNC_GET_GALLARY_STATUS.ordinal(),
							true);
				}
				mContext.sendBroadcast(intent);
			}

			synchronized (mStatusCoCurrent) {
				// Sets mStatusCoCurrent back to 0 at the end of every run.
				mStatusCoCurrent = 0;
			}
		}
	}

	@Override
	public void cleanCache() {
		super.cleanCache();
		// After the base class clears its cache, the current operation is dropped too, so
		// updateProgress does nothing and the next status refresh recounts.
		this.mCurrentOperation = null;
	}

	/**
	 * The provider records the file both in the in-memory failed map and in the persisted
	 * ':'-joined list.
	 */
	public void updateFailedFiles(String file) {
		ImageSyncProvider provider = (ImageSyncProvider) mInstance
				.getDataProvider();
		provider.updateFailedFiles(file);
	}

	/**
	 * 加载上传失败的图片
	 */
	private void loadFailedFiles(){
		ImageSyncProvider provider = (ImageSyncProvider) mInstance
				.getDataProvider();
		String failedfiles = provider.getBackupFiledFiles();
		// A null or empty stored list loads nothing; otherwise "a.jpg:b.jpg" adds two entries,
		// each with value 0.
		if(!TextUtils.isEmpty(failedfiles)){
			String[] files = failedfiles.split(":");
			for(String file:files){
				provider.mImageSyncEngine.getGallaryDataProcessor().getFailedFiles().put(file, 0);
			}
		}
	}
}
