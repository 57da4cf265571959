/*
 * Implements the call-log and SMS side of a sync operator. Each request becomes one or more
 * numbered mInstance.fire calls, whose results are checked for null or -1 and reported through the
 * inherited dispatchProgress, dispatchResult and dispatchError helpers. Per-category SyncStatus
 * objects live in the inherited mCache, keyed by the ordinal of the matching OperationType. The
 * flag setters write both SyncEnvironment and any cached status so the two agree. Two inner
 * Runnables, handed to updateSyncStatus, refresh a cached status in stages and broadcast it after
 * each stage, while setBackupPersons keeps SmsDataProcessor's static number sets and their
 * persisted copies in LocalDatabaseProcessor in step.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.sybedor.android.sdk.model.sync.DeviceData;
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
import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;

import java.util.ArrayList;
import java.util.HashMap;

public class CommSyncOperator extends SyncOperator {

	/**
	 * Used only to send the status broadcasts from the inner Runnables.
	 */
	Context mContext;
	/**
	 * Stores the instance in the inherited mInstance field, which every fire call below goes
	 * through.
	 */
	public CommSyncOperator(CommSyncInstance instance, Context context) {
		mInstance = instance;
		mContext = context;
	}

	@Override
	public void getCurrentWorkingStatus(ISyncOperationCallback receiver) {
		dispatchCurrentStatus(receiver);
	}
	
	//////////////////////////////////////////////////////////////////
	//    Calllog
	//////////////////////////////////////////////////////////////////
	@Override
	public boolean isCalllogBackupAuto(){
		return SyncEnvironment.isCalllogAuto();
	}
	@Override
	public void setCalllogBackupAuto(String path, boolean value){
		SyncEnvironment.setCalllogAuto(value);
		
		// Patches the cached status so a status query before the next refresh already shows the
		// new flag; it is null until a call-log status has been requested or refreshed.
		SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_CALLLOG_STATUS.ordinal());
		if(status != null)
			status.mAuto = value;
		
		super.setBackupAutomatically(path, value);
	}
	
	@Override
	public boolean isCalllogBackupWifi(){
		return SyncEnvironment.isCalllogWifiOnly();
	}
	@Override
	public void setCalllogBackupWifi(String path, boolean value){
		SyncEnvironment.setCalllogWifiOnly(value);
		
		// Reads the flag back from SyncEnvironment after the write instead of copying the
		// argument.
		SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_CALLLOG_STATUS.ordinal());
		if(status != null)
			status.mWifi = isCalllogBackupWifi();
		
		super.setBackupWifiOnly(path, value);
	}
	@Override
	public long getCalllogLastSyncTime(){
		return StatusCache.getCalllogTimestamp();
	}
	@Override
	public long getCalllogUserLastSyncTime(){
		return StatusCache.getCalllogUserTimestamp();
	}
	
	@Override
	public void uploadCalllogDiff(){
		// One progress object is mutated through every step and is also the object dispatched as
		// the final result.
		SyncProgress progress = mCurrentOperation.getProgress();
		
		progress.mOpCategory = OperationCat.OP_CALLLOG.ordinal();
		progress.mOpID = OperationType.OP_SYNC_CALLLOG_UPLOAD.ordinal();
		progress.mStepID = OperationStep.OP_GET_CALLLOG.ordinal();
		
		dispatchProgress();
		
		// The value from fire(201, 1) is passed on as a string to the upload; a null return stops
		// the method before anything is uploaded.
		Object rootPath = mInstance.fire(201, 1);
		if(rootPath == null){ //异常
			dispatchError(SyncErrorCode.SYNC_BEGIN_REQUEST_ERROR);
			return;
		}
		dispatchProgress();
		
		//上传通话记录差异数据
		Integer count = (Integer)mInstance.fire(203, rootPath.toString());
		// -1 is the failure marker; any other value is treated as the number of uploaded items.
		if(count == -1) //异常
			dispatchError(SyncErrorCode.SYNC_UPLOAD_CALLLOG_ERROR);
		else{
			// The user timestamp advances only when at least one item went up, so a zero-count
			// upload keeps the previous time.
			if(count > 0)
				StatusCache.setCalllogUserTimestamp(System.currentTimeMillis());
			progress.mStepID = OperationStep.OP_GET_CALLLOG.ordinal();
			// Total and success counts are both set to the single count returned, so a successful
			// upload always reports 100 percent.
			progress.mTotalItems = count;
			progress.mSuccItems = count;
			
			progress.mSyncTimestamp = getCalllogUserLastSyncTime();
			dispatchProgress();
			
			SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_CALLLOG_STATUS.ordinal());
			
			// The result is dispatched before the status refresh is queued; the SMS path does the
			// reverse.
			dispatchResult(progress, OperationResult.ResultType.RT_PROGRESS);
			// The status may be null here; the Runnable then creates and caches a fresh one.
			updateSyncStatus(new CalllogStatusRunnable(status));
		}
	}
	@Override
	public void beginCalllogPaging(){
		// Scales milliseconds by one million, e.g. 1,700,000,000,000 ms becomes 1.7e18, which
		// still fits in a long (max about 9.22e18).
		StatusCache.setCalllogID(System.currentTimeMillis() * 1000 * 1000);
	}
	@Override
	public void getCloudCalllog(){
		// The message object must be a Bundle carrying ints "p1" and "p2"; Bundle.getInt returns 0
		// for a missing key.
		Bundle bundle = (Bundle)mCurrentOperation.getMsgObj();
		CalllogData data = (CalllogData)mInstance.fire(204,
				bundle.getInt("p1"),
				bundle.getInt("p2"));
		if(data == null)
			dispatchError(SyncErrorCode.SYNC_GET_NEWEST_CALLLOG_ERROR);
		else
			dispatchResult(data.getCalllogs(), OperationResult.ResultType.RT_CALLLOGLIST);
	}
	@Override
	public void getLocalCalllog(int version, ISyncOperationCallback receiver){
		CalllogData data = (CalllogData)mInstance.fire(206, version);
		if(data == null)
			dispatchError(SyncErrorCode.SYNC_GET_LOCAL_CALLLOG_ERROR);
		else
			dispatchResult(data.getCalllogs(), OperationResult.ResultType.RT_CALLLOGLIST, receiver);
	}
	
	@Override
	public void getCalllogSyncStatus(ISyncOperationCallback receiver){
		SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_CALLLOG_STATUS.ordinal());
		// A missing status is replaced by an empty SyncStatus and cached, so the caller always
		// gets a non-null status right away.
		boolean isValidate = status != null;
		if(!isValidate){
			status = new SyncStatus();
			mCache.addDataCache(OperationType.OP_SYNC_GET_CALLLOG_STATUS.ordinal(), status);
		}
		
		OperationResult result = new OperationResult();
		result.setSyncResult(status, OperationResult.ResultType.RT_STATUS);
		result.setErrorCode(SyncErrorCode.SYNC_OK);
		Bundle bundle = new Bundle();
		bundle.putParcelable("receiver", result);
		// Any exception from the callback is swallowed so the refresh below still starts.
		try {
			receiver.complete(bundle);
		} catch (Exception e) {
		}
		
		// Refreshes the same object that was just sent and cached, so later broadcasts carry the
		// filled-in counts.
		updateSyncStatus(new CalllogStatusRunnable(status));
	}
	
	@Override
	public void getAccountDevices(){
		// The same value is compared against each device's sid below.
		Object rootPath = mInstance.fire(201, 1);
		if(rootPath == null){ //异常
			dispatchError(SyncErrorCode.SYNC_GET_ACCOUNT_DEVICES_ERROR);
			return;
		}
		
		@SuppressWarnings("unchecked")
		ArrayList<DeviceData> lists = (ArrayList<DeviceData>)mInstance.fire(212);
		if(lists != null){
			// Removing inside the for-each loop is only allowed because of the break right after;
			// with no match, the list keeps its order.
			for(DeviceData dd : lists){//置当前设备为第一个
				if(dd.getSid().equals(rootPath)){
					lists.remove(dd);
					lists.add(0, dd);
					break;
				}
			}
			
			dispatchResult(lists, OperationResult.ResultType.RT_DEVICELIST);
		}
		else
			dispatchError(SyncErrorCode.SYNC_GET_ACCOUNT_DEVICES_ERROR);
	}
	
	//////////////////////////////////////////////////////////////////
	//    SMS
	//////////////////////////////////////////////////////////////////
	@Override
	public void uploadSmsDiff(){
		SyncProgress progress = mCurrentOperation.getProgress();
		
		progress.mOpCategory = OperationCat.OP_SMS.ordinal();
		progress.mOpID = OperationType.OP_SYNC_SMS_UPLOAD.ordinal();
		progress.mStepID = OperationStep.OP_GET_SMS.ordinal();
		
		dispatchProgress();
		
		Object rootPath = mInstance.fire(201, 1);
		if(rootPath == null){ //异常
			dispatchError(SyncErrorCode.SYNC_BEGIN_REQUEST_ERROR);
			return;
		}
		dispatchProgress();
		
		// Same flow as the call-log upload, with the SMS codes, timestamps and error code.
		Integer count = (Integer)mInstance.fire(208, rootPath.toString());
		if(count == -1) //异常
			dispatchError(SyncErrorCode.SYNC_UPLOAD_SMS_ERROR);
		else{
			if(count > 0)
				StatusCache.setSmsUserTimestamp(System.currentTimeMillis());
			progress.mStepID = OperationStep.OP_GET_SMS.ordinal();
			progress.mTotalItems = count;
			progress.mSuccItems = count;
			
			progress.mSyncTimestamp = getSmsUserLastSyncTime();
			dispatchProgress();
			
			SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_SMS_STATUS.ordinal());
			
			// The status refresh is queued before the result is dispatched, the opposite order to
			// uploadCalllogDiff.
			updateSyncStatus(new SmsStatusRunnable(status));
			dispatchResult(progress, OperationResult.ResultType.RT_PROGRESS);
		}
	}
	@Override
	public void getCloudSmsThreadsDigest(){
		Bundle bundle = (Bundle)mCurrentOperation.getMsgObj();
		// Takes only "p1" from the message Bundle, unlike the two-argument call-log query.
		SmsData data = (SmsData)mInstance.fire(210,
				bundle.getInt("p1"));
		if(data == null)
			dispatchError(SyncErrorCode.SYNC_GET_SMS_THREADS_DIGEST_ERROR);
		else
			dispatchResult(data.getThreads(), OperationResult.ResultType.RT_SMSTHREADLIST);
	}
	@Override
	public void getLocalSmsThreadsDigest(){
		SmsData data = (SmsData)mInstance.fire(209);
		if(data == null)
			dispatchError(SyncErrorCode.SYNC_GET_SMS_THREADS_DIGEST_ERROR);
		else
			dispatchResult(data.getThreads(), OperationResult.ResultType.RT_SMSTHREADLIST);
	}
	@Override
	public void getCloudSmsThreadDetail(){
		Bundle bundle = (Bundle)mCurrentOperation.getMsgObj();
		
		SmsThread data = (SmsThread)mInstance.fire(211,
				bundle.getInt("p1"),
				bundle.getInt("p2"));
		if(data == null)
			dispatchError(SyncErrorCode.SYNC_GET_SMS_THREAD_DETAIL_ERROR);
		else
			dispatchResult(data, OperationResult.ResultType.RT_SMS);
	}
	
	@Override
	public boolean isSmsBackupAuto(){
		return SyncEnvironment.isSmsAuto();
	}
	@Override
	public void setSmsBackupAuto(String path, boolean value){
		SyncEnvironment.setSmsAuto(value);
		
		SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_SMS_STATUS.ordinal());
		if(status != null)
			status.mAuto = value;
		
		super.setBackupAutomatically(path, value);
	}
	@Override
	public boolean isSmsBackupWifi(){
		return SyncEnvironment.isSmsWifiOnly();
	}
	@Override
	public void setSmsBackupWifi(String path, boolean value){
		SyncEnvironment.setSmsWifiOnly(value);
		
		SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_SMS_STATUS.ordinal());
		if(status != null)
			status.mWifi = isSmsBackupWifi();
		
		super.setBackupWifiOnly(path, value);
	}
	@Override
	public long getSmsLastSyncTime(){
		return StatusCache.getSmsTimestamp();
	}
	@Override
	public long getSmsUserLastSyncTime(){
		return StatusCache.getSmsUserTimestamp();
	}
	@Override
	public void setBackupPersons(String[] paths){
		// allNumbers holds every number from fire(216); orginNumbers is a snapshot of the include
		// set before this call, cloned so the reassignments below do not change it.
		HashMap<String, Integer> allNumbers = (HashMap<String, Integer>)mInstance.fire(216);
		HashMap<String, Integer> orginNumbers = (SmsDataProcessor.sIncludedNumbers != null) ?
				(HashMap<String, Integer>)SmsDataProcessor.sIncludedNumbers.clone() : null;
		
		// A non-empty paths array lists the numbers to exclude; everything else in allNumbers ends
		// up included.
		if(paths != null && paths.length != 0){
			if(SmsDataProcessor.sExcludedNumbers == null)
				SmsDataProcessor.sExcludedNumbers = new HashMap<String, Integer>();
			else
				SmsDataProcessor.sExcludedNumbers.clear();
			
			StringBuilder stringBuilder = new StringBuilder();
			for(String v : paths){
				if(stringBuilder.length() > 0)
					stringBuilder.append(',');
				stringBuilder.append(v);
				
				// Each excluded number is recorded with the value 0 and taken out of allNumbers,
				// which leaves only the included numbers.
				SmsDataProcessor.sExcludedNumbers.put(v, Integer.valueOf(0));
				allNumbers.remove(v);
			}
			
			//保存备份号码数据
			LocalDatabaseProcessor.getInstance().setValue("bk_persons",
					stringBuilder.toString());

			
			// Keys are joined with commas in HashMap order, so the stored string's order is not
			// fixed.
			if(allNumbers.size() > 0){
				stringBuilder = new StringBuilder();
				for(String v : allNumbers.keySet()){
					if(stringBuilder.length() > 0)
						stringBuilder.append(',');
					stringBuilder.append(v);
				}
				LocalDatabaseProcessor.getInstance().setValue("bk_persons2",
						stringBuilder.toString());

				SmsDataProcessor.sIncludedNumbers = allNumbers;
			}
			else{
				LocalDatabaseProcessor.getInstance().setValue("bk_persons2",
						(String)null);
				SmsDataProcessor.sIncludedNumbers = null;
			}
			
			// sTempNumbers becomes the numbers newly included by this call. Example: allNumbers
			// {a,b,c}, paths {a}, old includes {b} gives excludes {a}, includes {b,c} and temp
			// {c}, stored as "a", "b,c" or "c,b", and "c".
			SmsDataProcessor.sTempNumbers = null;
			//保存临时备份线程数据
			if(SmsDataProcessor.sIncludedNumbers != null){
				SmsDataProcessor.sTempNumbers = (HashMap<String, Integer>)SmsDataProcessor.sIncludedNumbers.clone();
				if(orginNumbers != null){
					for(String v : orginNumbers.keySet()){
						SmsDataProcessor.sTempNumbers.remove(v);
					}
				}
				
				stringBuilder = new StringBuilder();
				for(String v : SmsDataProcessor.sTempNumbers.keySet()){
					if(stringBuilder.length() > 0)
						stringBuilder.append(',');
					stringBuilder.append(v);
				}
				LocalDatabaseProcessor.getInstance().setValue("sms_temp_threads",
						stringBuilder.toString());

			}
			else{
				LocalDatabaseProcessor.getInstance().setValue("sms_temp_threads",
						(String)null);
			}
			
			// Copies fresh local counts into the cached SMS status only. When fire(215) returns
			// null the method returns early, leaving the old counts, and no broadcast is sent
			// here.
			SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_SMS_STATUS.ordinal());
			if(status != null){
				SyncStatus orginStatus = (SyncStatus)mInstance.fire(215);
				if(orginStatus == null)
					return;
				
				status.mLocalDiffCount = orginStatus.mLocalDiffCount;
				status.mLocalTotalCount = orginStatus.mLocalTotalCount;
			}
		}
		else{
			// With no paths, no number is excluded and all of allNumbers is included; sTempNumbers
			// and "sms_temp_threads" are left as they were.
			LocalDatabaseProcessor.getInstance().setValue("bk_persons",
					(String)null);

			SmsDataProcessor.sExcludedNumbers = null;
			
			if(allNumbers.size() > 0){
				StringBuilder stringBuilder = new StringBuilder();
				for(String v : allNumbers.keySet()){
					if(stringBuilder.length() > 0)
						stringBuilder.append(',');
					stringBuilder.append(v);
				}
				LocalDatabaseProcessor.getInstance().setValue("bk_persons2",
						stringBuilder.toString());

				SmsDataProcessor.sIncludedNumbers = allNumbers;
			}
			else{
				LocalDatabaseProcessor.getInstance().setValue("bk_persons2",
						(String)null);
				SmsDataProcessor.sIncludedNumbers = null;
			}
		}
	}
	@Override
	public void getLocalSmsThreadDetail(){
		Bundle bundle = (Bundle)mCurrentOperation.getMsgObj();
		// Takes a single int "p1", while the cloud detail query takes two.
		SmsThread data = (SmsThread)mInstance.fire(213,
				bundle.getInt("p1"));
		if(data == null)
			dispatchError(SyncErrorCode.SYNC_GET_SMS_THREAD_DETAIL_ERROR);
		else
			dispatchResult(data, OperationResult.ResultType.RT_SMS);
	}
	
	@Override
	public void getSmsSyncStatus(ISyncOperationCallback receiver){
		SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_SMS_STATUS.ordinal());
		boolean isValidate = status != null;
		if(!isValidate){
			status = new SyncStatus();
			// Same immediate-reply-then-refresh flow as getCalllogSyncStatus, keyed by the SMS
			// status entry.
			mCache.addDataCache(OperationType.OP_SYNC_GET_SMS_STATUS.ordinal(), status);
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
		
		updateSyncStatus(new SmsStatusRunnable(status));
	}
	
	@Override
	public void beginSmsPaging(){
		// Same scaling as beginCalllogPaging, for the SMS id.
		StatusCache.setSmsID(System.currentTimeMillis() * 1000 * 1000);
	}
	
	@Override
	public void beginSmsThreadPaging(){
		// Same scaling again, for the SMS thread id.
		StatusCache.setSmsThreadID(System.currentTimeMillis() * 1000 * 1000);
	}
	
	/**
	 * Runs the same upload as a manual request, so mCurrentOperation must already hold a progress
	 * object.
	 */
	public void uploadCallLogDiffAutomatically(){
		uploadCalllogDiff();
	}
	
	/**
	 * Refreshes whatever status is cached, or creates one inside the Runnable if the cache is
	 * empty.
	 */
	public void updateSmsSyncStatus(){
		SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_SMS_STATUS.ordinal());
		updateSyncStatus(new SmsStatusRunnable(status));
	}
	
	public void updateCalllogSyncStatus(){
		SyncStatus status = (SyncStatus)mCache.getDataCache(OperationType.OP_SYNC_GET_CALLLOG_STATUS.ordinal());
		updateSyncStatus(new CalllogStatusRunnable(status));
	}
	
	/**
	 * Fills a SyncStatus in three stages (settings, local counts, cloud counts) and sends the same
	 * broadcast after each, so receivers see partial data first.
	 */
	class SmsStatusRunnable implements Runnable{
		SyncStatus mStatus;
		public SmsStatusRunnable(SyncStatus status){
			mStatus = status;
		}
		
		@Override
		public void run() {
			boolean isValidate = true;
			
			// With no status given, a new one replaces any cache entry so the cache and this
			// Runnable share the object.
			if(mStatus == null){
				mStatus = new SyncStatus();
				mCache.deleteDataCache(OperationType.OP_SYNC_GET_SMS_STATUS.ordinal());
				mCache.addDataCache(OperationType.OP_SYNC_GET_SMS_STATUS.ordinal(), mStatus);
			}
			
			mStatus.mSyncTimestamp = getSmsUserLastSyncTime();
			mStatus.mAuto = isSmsBackupAuto();
			mStatus.mWifi = isSmsBackupWifi();
			
			Bundle bundle = new Bundle();
			// Type 3 lets receivers tell this broadcast from the call-log one, which uses 4.
			bundle.putInt("status_type", 3);
			bundle.putParcelable("status_data", mStatus);
			Intent intent = new Intent("sync.status.action");
			intent.putExtra("status_key", bundle);
			// First broadcast: only the timestamp and flags are fresh; the counts are whatever the
			// object already held.
			mContext.sendBroadcast(intent);
			
			//本地更新状态
			SyncStatus tmp = (SyncStatus)mInstance.fire(215);
			if(tmp != null){
				mStatus.mLocalDiffCount = tmp.mLocalDiffCount;
				mStatus.mLocalTotalCount = tmp.mLocalTotalCount;
			}
			else
				isValidate = false;
			// The same intent is sent again so receivers get mStatus with the local counts just
			// copied in.
			mContext.sendBroadcast(intent);
			
			//云端更新
			Object rootPath = mInstance.fire(201, 1);
			// When no root path comes back, the cloud counts are not touched and isValidate is not
			// cleared.
			if(rootPath != null){
				tmp = (SyncStatus)mInstance.fire(214, rootPath.toString());
				if(tmp != null){
					mStatus.mCloudDiffCount = tmp.mCloudDiffCount;
					mStatus.mCloudTotalCount = tmp.mCloudTotalCount;
				}
				else
					isValidate = false;
			}
			
			// The entry is marked valid only when neither fetch that ran returned null.
			mCache.setCacheValidate(OperationType.OP_SYNC_GET_SMS_STATUS.ordinal(), isValidate);
			
			mContext.sendBroadcast(intent);
			
			// Resets mStatusCoCurrent to 0 once the refresh has finished all its stages.
			synchronized(mStatusCoCurrent){
				mStatusCoCurrent = 0;
			}
		}
		
	}
	
	/**
	 * Same three-stage refresh as SmsStatusRunnable, using the call-log cache key, fire codes 207
	 * and 205, and status type 4.
	 */
	class CalllogStatusRunnable implements Runnable{
		SyncStatus mStatus;
		public CalllogStatusRunnable(SyncStatus status){
			mStatus = status;
		}
		
		@Override
		public void run() {
			boolean isValidate = true;
			
			if(mStatus == null){
				mStatus = new SyncStatus();
				mCache.deleteDataCache(OperationType.OP_SYNC_GET_CALLLOG_STATUS.ordinal());
				mCache.addDataCache(OperationType.OP_SYNC_GET_CALLLOG_STATUS.ordinal(), mStatus);
			}
			
			mStatus.mSyncTimestamp = getCalllogUserLastSyncTime();
			mStatus.mAuto = isCalllogBackupAuto();
			mStatus.mWifi = isCalllogBackupWifi();
			
			Bundle bundle = new Bundle();
			bundle.putInt("status_type", 4);
			bundle.putParcelable("status_data", mStatus);
			Intent intent = new Intent("sync.status.action");
			intent.putExtra("status_key", bundle);
			mContext.sendBroadcast(intent);
			
			//本地更新状态
			SyncStatus tmp = (SyncStatus)mInstance.fire(207);
			if(tmp != null){
				mStatus.mLocalDiffCount = tmp.mLocalDiffCount;
				mStatus.mLocalTotalCount = tmp.mLocalTotalCount;
			}
			else
				isValidate = false;
			mContext.sendBroadcast(intent);
			
			//云端更新
			Object rootPath = mInstance.fire(201, 1);
			if(rootPath != null){
				tmp = (SyncStatus)mInstance.fire(205, rootPath.toString());
				if(tmp != null){
					mStatus.mCloudDiffCount = tmp.mCloudDiffCount;
					mStatus.mCloudTotalCount = tmp.mCloudTotalCount;
				}
				else
					isValidate = false;
			}
			
			mCache.setCacheValidate(OperationType.OP_SYNC_GET_CALLLOG_STATUS.ordinal(), isValidate);
			
			mContext.sendBroadcast(intent);
			
			synchronized(mStatusCoCurrent){
				mStatusCoCurrent = 0;
			}
		}
		
	}
	
}
