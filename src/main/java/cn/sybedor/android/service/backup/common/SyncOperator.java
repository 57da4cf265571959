/*
 * Runs one sync operation at a time and fans its results and progress out to remote callbacks.
 * setCurrentOperation installs an operation, closing any previous one, and beginOperation sets its
 * step count. dispatchProgress then advances the step and broadcasts a percentage to the progress
 * receivers. The dispatchResult and dispatchError variants wrap a payload in an OperationResult
 * under the RECEIVER key and send it to the operation's own callbacks first. Only when it has none
 * do they go to the progress receivers, after which the operation is optionally completed. The
 * call-log and SMS methods are empty defaults for subclasses.
 */
package cn.sybedor.android.service.backup.common;

import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.service.aidl.ISyncOperationCallback;
import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncOperator {

	/**
	 * Null means idle; isRunning, isCanceled and dispatchCurrentStatus all read this.
	 */
	protected SyncOperation mCurrentOperation;

	public static final String RECEIVER = "receiver";
	/**
	 * isCurrentAccount treats this value as matching any non-empty current account.
	 */
	public static final String SPECIAL_ACCOUNT = "00005aadbc154470960bfe40f06e32cb";

	/**
	 * These callbacks get every progress and network broadcast. They get results only when the
	 * current operation has no callbacks of its own.
	 */
	protected RemoteCallbackList<ISyncOperationCallback> mProgressReceiver = null;
	protected OperationQueue mOpQueue = null;
	protected DataCacheManager mCache = null;

	/**
	 * ID of the operation installed last. dispatchResult(Object, ResultType) delivers only while
	 * the current operation still carries it. cleanCache resets it to 0, which no
	 * millisecond-based ID matches.
	 */
	protected long mOpID = 0;
	protected Integer mStatusCoCurrent = 0;
	/**
	 * A single thread, so status jobs run one at a time in submission order.
	 */
	protected ExecutorService mStatusExec;
	protected BaseBackupInstance mInstance;
	protected String mAccount;

	public SyncOperator() {
		mProgressReceiver = new RemoteCallbackList<ISyncOperationCallback>();
		mCache = new DataCacheManager();
		mStatusExec = Executors.newSingleThreadExecutor();
	}

	public void setCurrentOperation(SyncOperation oper) {
		// A previous operation still in place is closed first, killing its callbacks so they
		// receive nothing more.
		if (mCurrentOperation != null) {
			completeOperation();
			Log.i(this.getClass().getSimpleName(), "mCurrentOperation != null ");
		}
		mOpID = oper.getOpID();
		mCurrentOperation = oper;
	}

	/**
	 * Must follow setCurrentOperation, since the current operation is read without a null check.
	 */
	public void beginOperation(int serviceCount) {
		SyncProgress progress = mCurrentOperation.getProgress();
		progress.mTotalStep = serviceCount;
		// Starting at -1 makes the first dispatchProgress land on step 0 and report 0 percent.
		progress.mCurrentStep = -1;
	}

	public void setOpQueue(OperationQueue queue) {
		mOpQueue = queue;
	}

	public boolean isCurrentAccount(String account) {
		// Both strings must be non-empty, so an empty current account rejects even
		// SPECIAL_ACCOUNT.
		if (!TextUtils.isEmpty(account)
				&& !TextUtils.isEmpty(mAccount)) {
			if (account.equals(SPECIAL_ACCOUNT))
				return true;
			return account.equals(mAccount);
		}
		return false;
	}

	public synchronized Boolean isRunning() {
		return mCurrentOperation != null ? true : false;
	}

	public void regProgressReceiver(ISyncOperationCallback receiver) {
		if (mProgressReceiver == null) {
			mProgressReceiver = new RemoteCallbackList<ISyncOperationCallback>();
		}
		mProgressReceiver.register(receiver);
	}

	public boolean unregProgressReceiver(ISyncOperationCallback receiver) {
		if (mProgressReceiver != null) {
			return mProgressReceiver.unregister(receiver);
		}
		// With no list there is nothing to remove, and this reports success.
		return true;

	}

	public synchronized void cancel(long opid) {
		// For the running operation only a flag is set, and it is read back through isCanceled.
		// Any other ID is passed to the queue, so setOpQueue must have been called.
		if (mCurrentOperation != null && mCurrentOperation.getOpID() == opid) {
			mCurrentOperation.setCanceled(true);
		} else {
			mOpQueue.cancel(opid);
		}
	}

	public boolean isCanceled() {
		return mCurrentOperation != null ? mCurrentOperation.mCanceled : false;
	}

	public void setBackupAutomatically(String type, boolean value) {
		LocalDatabaseProcessor.getInstance().setAutoBackup(type, value);
	}

	public void setBackupWifiOnly(String type, boolean value) {
		LocalDatabaseProcessor.getInstance().setOnlyWifi(type, value);
	}

	/**
	 * The bundle goes to the operation's own callbacks first. The progress receivers get it only
	 * if the operation had none registered or had already been closed.
	 */
	protected synchronized void dispatchResult(OperationResult res, boolean complete) {
		if (mCurrentOperation != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable(RECEIVER, res);
			boolean dispatched = mCurrentOperation.dispatchResult(bundle);
			if ((!dispatched) && mProgressReceiver != null) {
				try {
					int i = mProgressReceiver.beginBroadcast();
					while (i > 0) {
						i--;
						try {
							ISyncOperationCallback voice = mProgressReceiver
									.getBroadcastItem(i);
							voice.complete(bundle);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} finally {
					mProgressReceiver.finishBroadcast();
				}
			}
			// Completing closes the operation, so it receives no further results.
			if (complete)
				completeOperation();
		}
	}

	public synchronized void dispatchResult(Object result,
			OperationResult.ResultType resultType) {
		// Results from an operation that is no longer the one last installed are dropped here.
		// Delivered ones carry SYNC_OK and complete the operation.
		if (mCurrentOperation != null
				&& mCurrentOperation.getOpID() == mOpID) {
			dispatchResult(result, resultType, SyncErrorCode.SYNC_OK);
		}
	}

	public void dispatchResult(Object result,
			OperationResult.ResultType resultType, SyncErrorCode errorCode) {
		dispatchResult(result, resultType, errorCode, true);
	}

	public void dispatchResult(Object result,
			OperationResult.ResultType resultType, SyncErrorCode errorCode,
			boolean complete) {
		OperationResult res = new OperationResult();
		res.setSyncResult(result, resultType);
		res.setErrorCode(errorCode);
		dispatchResult(res, complete);
	}

	/**
	 * Same as the four-argument dispatchResult with complete set to false, so the operation stays
	 * current for further results.
	 */
	public void dispatchInterResult(Object result,
			OperationResult.ResultType resultType, SyncErrorCode errorCode) {
		OperationResult res = new OperationResult();
		res.setSyncResult(result, resultType);
		res.setErrorCode(errorCode);
		dispatchResult(res, false);
	}

	/**
	 * Goes straight to one callback, bypassing the current operation and leaving it in place.
	 */
	public void dispatchResult(Object result,
			OperationResult.ResultType resultType,
			ISyncOperationCallback resultReceiver) {
		OperationResult res = new OperationResult();
		res.setSyncResult(result, resultType);
		res.setErrorCode(SyncErrorCode.SYNC_OK);
		Bundle args = new Bundle();
		args.putParcelable(SyncOperator.RECEIVER, res);
		try {
			resultReceiver.complete(args);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answers a single caller: RT_NULL with SYNC_SERVICE_IDLE when idle, otherwise the live
	 * progress object with SYNC_PROGRESS.
	 */
	protected void dispatchCurrentStatus(ISyncOperationCallback resultReceiver) {
		OperationResult res = new OperationResult();

		if (mCurrentOperation == null) {
			res.setSyncResult(null, OperationResult.ResultType.RT_NULL);
			res.setErrorCode(SyncErrorCode.SYNC_SERVICE_IDLE);
		} else {
			res.setSyncResult(mCurrentOperation.getProgress(),
					OperationResult.ResultType.RT_PROGRESS);
			res.setErrorCode(SyncErrorCode.SYNC_PROGRESS);
		}

		Bundle args = new Bundle();
		args.putParcelable(SyncOperator.RECEIVER, res);
		try {
			resultReceiver.complete(args);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void dispatchError(SyncErrorCode errorCode,
 ISyncOperationCallback voice) {
		OperationResult res = new OperationResult();
		res.setSyncResult("", OperationResult.ResultType.RT_DEFAULT);
		res.setErrorCode(errorCode);
		Bundle bundle = new Bundle();
		bundle.putParcelable(SyncOperator.RECEIVER, res);
		try {
			voice.complete(bundle);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void dispatchError(SyncErrorCode errorCode) {
		OperationResult res = new OperationResult();
        // A null or empty cached message becomes "", and the error always completes the operation.
        String msg = StatusCache.getMsg();
		
		res.setSyncResult(TextUtils.isEmpty(msg) ? "" : msg,
				OperationResult.ResultType.RT_DEFAULT);
		res.setErrorCode(errorCode);
		dispatchResult(res, true);
	}

	protected void dispatchError(Object result, SyncErrorCode errorCode) {
		OperationResult res = new OperationResult();
		res.setSyncResult(result, OperationResult.ResultType.RT_DEFAULT);
		res.setErrorCode(errorCode);
		dispatchResult(res, true);
	}

	public void dispatchProgress() {
		dispatchProgress(SyncErrorCode.SYNC_PROGRESS);
	}

	/**
	 * With 4 steps after beginOperation, the first call reaches step 0 (0%), the fourth step 3
	 * (75%) and the fifth step 4 (100%). Integer division rounds down, so 1 of 3 steps gives 33. A
	 * total of 0 reports 100 at once, and extra calls are clamped at 100. Only the progress
	 * receivers are told.
	 */
	public synchronized void dispatchProgress(SyncErrorCode errorCode) {
		if (mCurrentOperation != null) {
			SyncProgress progress = mCurrentOperation.getProgress();
			progress.mCurrentStep++;
			if (progress.mTotalStep == 0) {
				progress.mPercent = 100;
			} else {
				progress.mPercent = (progress.mCurrentStep * 100)
						/ progress.mTotalStep;
				if (progress.mPercent > 100) {
					progress.mPercent = 100;
				}
			}
			// Reaching 100 replaces whatever code was passed with SYNC_OK.
			SyncErrorCode newErrorCode = (progress.mPercent == 100) ? SyncErrorCode.SYNC_OK
					: errorCode;

			OperationResult res = new OperationResult();
			res.setSyncResult(progress, OperationResult.ResultType.RT_PROGRESS);
			res.setErrorCode(newErrorCode);
			Bundle bundle = new Bundle();
			bundle.putParcelable(SyncOperator.RECEIVER, res);

			if (mProgressReceiver != null) {
				try {
					int i = mProgressReceiver.beginBroadcast();
					while (i > 0) {
						i--;
						try {
							ISyncOperationCallback voice = mProgressReceiver
									.getBroadcastItem(i);
							voice.complete(bundle);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} finally {
					mProgressReceiver.finishBroadcast();
				}
			}
		}
	}

	/**
	 * Broadcast to the progress receivers whether or not an operation is running, with the network
	 * type as the payload.
	 */
	public synchronized void notifyNetworkChanged(int netType,
			SyncErrorCode errorCode) {
		OperationResult res = new OperationResult();
		res.setSyncResult(netType, OperationResult.ResultType.RT_DEFAULT);
		res.setErrorCode(errorCode);
		Bundle bundle = new Bundle();
		bundle.putParcelable(SyncOperator.RECEIVER, res);
		if (mProgressReceiver != null) {
			try {
				int i = mProgressReceiver.beginBroadcast();
				while (i > 0) {
					i--;
					try {
						ISyncOperationCallback voice = mProgressReceiver
								.getBroadcastItem(i);
						voice.complete(bundle);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} finally {
				mProgressReceiver.finishBroadcast();
			}
		}
	}

	synchronized void completeOperation() {
		if (mCurrentOperation != null) {
			mCurrentOperation.close();
			mCurrentOperation = null;
		}
	}

	/**
	 * Only an existing cache entry is updated, and it is cast to SyncStatus. A count of 0 or less
	 * leaves both totals alone. Diff counts are always reset to 0 and the timestamp is replaced.
	 */
	protected void updateSyncStatus(int type, long time, int count) {
		SyncStatus status = (SyncStatus) mCache.getDataCache(type);
		if (status != null) {
			if (count > 0) {
				status.mCloudTotalCount = count;
				status.mLocalTotalCount = count;
			}
			status.mCloudDiffCount = 0;
			status.mLocalDiffCount = 0;

			status.mSyncTimestamp = time;
		} 

	}

	/**
	 * The running operation is only flagged as canceled, not closed. The progress list is killed
	 * and dropped; regProgressReceiver builds a new one on the next registration. Any exception
	 * from kill is ignored.
	 */
	public void cleanCache() {
		if(mCache != null){
		    mCache.clear();
		}
		if (mCurrentOperation != null)
			mCurrentOperation.setCanceled(true);

		try {
		    if(mProgressReceiver != null){
		        mProgressReceiver.kill();
		    }
			mProgressReceiver = null;
		} catch (Exception e) {

		}
		
		mOpID = 0;
		mAccount = null;
	}

	/**
	 * Submits only while the counter is 0, then raises it. A later call submits again only once
	 * the counter is back at 0.
	 */
	protected void updateSyncStatus(Runnable run) {
		synchronized (mStatusCoCurrent) {
			if (mStatusCoCurrent == 0) {
				mStatusCoCurrent++;
				mStatusExec.execute(run);
			}
		}
	}

	public void setAccount(String account) {
		mAccount = account;
		// The account is also pushed to SyncEnvironment.
		SyncEnvironment.setAccount(account);
	}

	public String getAccount() {
		return mAccount;
	}

	/*
	 * Call-log and SMS operations: CommSyncOperator carries them out; other operators do
	 * nothing or answer false and 0.
	 */
	public void getCurrentWorkingStatus(ISyncOperationCallback receiver) {
	}

	public boolean isCalllogBackupAuto() {
		return false;
	}

	public void setCalllogBackupAuto(String path, boolean value) {
	}

	public boolean isCalllogBackupWifi() {
		return false;
	}

	public void setCalllogBackupWifi(String path, boolean value) {
	}

	public long getCalllogLastSyncTime() {
		return 0;
	}

	public long getCalllogUserLastSyncTime() {
		return 0;
	}

	public void uploadCalllogDiff() {
	}

	public void beginCalllogPaging() {
	}

	public void getCloudCalllog() {
	}

	public void getLocalCalllog(int version, ISyncOperationCallback receiver) {
	}

	public void getCalllogSyncStatus(ISyncOperationCallback receiver) {
	}

	public void getAccountDevices() {
	}

	public void uploadSmsDiff() {
	}

	public void getCloudSmsThreadsDigest() {
	}

	public void getLocalSmsThreadsDigest() {
	}

	public void getCloudSmsThreadDetail() {
	}

	public void getLocalSmsThreadDetail() {
	}

	public boolean isSmsBackupAuto() {
		return false;
	}

	public void setSmsBackupAuto(String path, boolean value) {
	}

	public boolean isSmsBackupWifi() {
		return false;
	}

	public void setSmsBackupWifi(String path, boolean value) {
	}

	public long getSmsLastSyncTime() {
		return 0;
	}

	public long getSmsUserLastSyncTime() {
		return 0;
	}

	public void setBackupPersons(String[] paths) {
	}

	public void getSmsSyncStatus(ISyncOperationCallback receiver) {
	}

	public void beginSmsPaging() {
	}

	public void beginSmsThreadPaging() {
	}
}
