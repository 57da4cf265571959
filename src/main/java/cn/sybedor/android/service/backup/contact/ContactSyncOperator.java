/*
 * Serves contact backup requests by turning each operation into calls on the sync instance's fire
 * method and reporting outcomes through dispatchResult, dispatchError and dispatchProgress. Paged
 * reads of local, cloud and deleted contacts write up to PAGE_LIMIT contacts per call into the
 * contact cache provider, and StatusCache keeps the paging position and timestamps between calls,
 * so beginLocalPaging or beginCloudPaging must run before the first page. Whole-set operations
 * (upload-and-override, download-and-override, merge, recovery) step through a fixed sequence,
 * setting progress step IDs, checking isCanceled between steps and restoring saved timestamps on
 * failure. ContactStatusRunnable refreshes a cached SyncStatus and broadcasts it, and
 * mStatusCoCurrent is set to -1 during long operations and back to 0 afterwards.
 */
package cn.sybedor.android.service.backup.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.service.aidl.ISyncOperationCallback;
import cn.sybedor.android.service.backup.common.OperationCat;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.OperationStep;
import cn.sybedor.android.service.backup.common.OperationType;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncCacheProvider;
import cn.sybedor.android.service.backup.common.SyncCacheWriter;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.backup.common.SyncOperator;
import cn.sybedor.android.service.backup.common.SyncProgress;
import cn.sybedor.android.service.backup.common.SyncStatus;

import java.util.ArrayList;

/**
 * Relies on mInstance, mCache, mCurrentOperation and mStatusCoCurrent inherited from SyncOperator;
 * mCurrentOperation must be set before any method here that reads its progress or message object.
 */
public class ContactSyncOperator extends SyncOperator {
	private static final String TAG = "ContactSync";

	/**
	 * Page size for each cache write and cloud page request here; getCloudFullContact tops up a
	 * short cloud diff page to this size.
	 */
	static final int PAGE_LIMIT = 100;

	Context mContext;
	/**
	 * Local ContactData kept between paged calls: it is loaded when the local position is 0,
	 * reused for later pages and cleared by beginLocalPaging.
	 */
	ContactData mDataCache;

	public ContactSyncOperator(ContactSyncInstance instance, Context context) {
		mInstance = instance;
		mContext = context;
	}

	/**
	 * Answers at once with the cached SyncStatus, creating and caching an empty one if none
	 * exists, then passes a ContactStatusRunnable to updateSyncStatus. The caller may first see
	 * old values, and refreshed ones arrive later through the runnable's broadcasts.
	 */
	public void getSyncStatus(ISyncOperationCallback cb) {
		SyncStatus status = (SyncStatus) mCache
				.getDataCache(OperationType.OP_SYNC_GET_CONTACT_STATUS.ordinal());
		if (status == null) {
			status = new SyncStatus();
			mCache.addDataCache(
			        OperationType.OP_SYNC_GET_CONTACT_STATUS.ordinal(), status);
		}
		OperationResult or = new OperationResult();
		or.setSyncResult(status, OperationResult.ResultType.RT_STATUS);
		or.setErrorCode(SyncErrorCode.SYNC_OK);
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("receiver", or);
		// A failing callback is ignored, so the status refresh below still runs.
		try {
			cb.complete(bundle);
		} catch (Exception e) {
		}
		updateSyncStatus(new ContactStatusRunnable(status));
	}

	/**
	 * ContactStatusRunnable also sets this flag, from whether local data could be read.
	 */
	public void setDataCacheValidate(boolean value) {
		mCache.setCacheValidate(
		        OperationType.OP_SYNC_GET_CONTACT_STATUS.ordinal(), value);
	}

	/**
	 * Writes the next page of local contacts into the cache provider. At position 0 it loads fresh
	 * data into mDataCache, and later calls reuse it. Example: position 200 with insert returning
	 * 100 stores position 300 for the next call.
	 */
	public void getLocalDiffContact() {
		int mPosition = StatusCache.getLocalContactPos();
		if (mPosition == 0) {
			mDataCache = (ContactData) mInstance.fire(104, false);
			if (mDataCache == null) {
				dispatchError(SyncErrorCode.SYNC_GET_LOCAL_DIFF_ERROR);
				return;
			}
		}
		int count = SyncCacheWriter.insert(mContext,
				Uri.parse(SyncCacheProvider.CONTACT_CACHE_URI), 
				mDataCache,
				mPosition,
		        PAGE_LIMIT);

		// The count returned by insert advances the stored position past exactly the rows written.
		StatusCache.setLocalContactPos(mPosition + count);
		dispatchResult(SyncCacheProvider.CONTACT_CACHE_URI, OperationResult.ResultType.RT_DEFAULT);
	}

	/**
	 * Time of the previous log() call, used to print elapsed milliseconds between steps; it is
	 * static, so every instance shares it.
	 */
	static Long sPreTM = 0L;

	/**
	 * Pages the same way as getLocalDiffContact. When a page writes nothing it dispatches an empty
	 * string instead of the cache URI, which marks that no rows were added.
	 */
	public void getLocalFullContact() {
		int mPosition = StatusCache.getLocalContactPos();
		// Resets the log timer so the log lines that follow time this call.
		sPreTM = System.currentTimeMillis();
		if (mPosition == 0) {
			mDataCache = (ContactData) mInstance.fire(104, false);
			if (mDataCache == null) {
				dispatchError(SyncErrorCode.SYNC_GET_LOCAL_FULL_ERROR);
				return;
			}

			log("local contacts");
			// Removed entries are dropped from the loaded data on the first page, so the full
			// export writes only contacts that still exist.
			mDataCache.getRemovedContacts().clear();
		}

		int count = SyncCacheWriter.insert(mContext,
				Uri.parse(SyncCacheProvider.CONTACT_CACHE_URI), 
				mDataCache, 
				mPosition,
				PAGE_LIMIT);

		log("write to cache");
		StatusCache.setLocalContactPos(mPosition + count);
		if (count > 0) {
			dispatchResult(
			        SyncCacheProvider.CONTACT_CACHE_URI,
			        OperationResult.ResultType.RT_DEFAULT);
		} else {
			dispatchResult("", OperationResult.ResultType.RT_DEFAULT);
		}

	}

	/**
	 * Requests one page of cloud changes newer than the stored contact timestamp and writes it
	 * from offset 0. Unlike the full variants, it returns the cache URI even when nothing was
	 * written.
	 */
	public void getCloudDiffContact() {
		Long timestamp = StatusCache.getContactTimestamp();
		ContactData data = (ContactData) mInstance.fire(102, timestamp,
		        PAGE_LIMIT);
		if (data == null) {
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DIFF_ERROR);
		} else {
			SyncCacheWriter.insert(mContext,
					Uri.parse(SyncCacheProvider.CONTACT_CACHE_URI),
					data,
					0,
			        PAGE_LIMIT);
			dispatchResult(
			        SyncCacheProvider.CONTACT_CACHE_URI,
			        OperationResult.ResultType.RT_DEFAULT);
		}
	}

	/**
	 * Fills one page from two sources. While the need-diff flag is set it first takes cloud
	 * changes since the paging timestamp, then asks fire(101) for the remaining room. Example: if
	 * the diff page returns 30 added contacts, 70 more are requested; if it returns 100, the
	 * second request is skipped and the flag stays set for the next call.
	 */
	public void getCloudFullContact() {
		ContactData data;
		int add_count = 0;
		if (StatusCache.isNeedCloudDiffContact()) {
			Long timestamp = StatusCache.getContactPagingTimestamp();
			// Zero means paging has not started, so the first call pins the paging timestamp to
			// the stored contact timestamp and later pages continue from it.
			if (timestamp == 0) {
				timestamp = StatusCache.getContactTimestamp();
				StatusCache.setContactPagingTimestamp(timestamp);
			}

			data = (ContactData) mInstance.fire(102, timestamp,
			        PAGE_LIMIT);
			if (data == null) {
				dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DIFF_ERROR);
				return;
			}
			
			add_count = data.getAddedContacts().size();
			// A short page means the diff is exhausted, so the flag and the paging timestamp are
			// reset and later calls go straight to the second source.
			if (add_count < PAGE_LIMIT) {
				StatusCache.setNeedCloudDiffContact(false);
				StatusCache.setContactPagingTimestamp(0L);
			}
		} else {
			// With the diff done, the page starts empty and only the second source fills it.
			data = new ContactData();
		}

		if (add_count < PAGE_LIMIT) {
			ContactData tmp = (ContactData) mInstance.fire(101,
			        PAGE_LIMIT - add_count);
			if (tmp == null) {
				dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DIFF_ERROR);
				return;
			}
			// Added contacts from the second source are merged into the contacts map, so an entry
			// with a key already present is overwritten rather than repeated.
			data.getContacts().putAll(tmp.getAddedContacts());
		}
		int count = SyncCacheWriter.insert(mContext,
				Uri.parse(SyncCacheProvider.CONTACT_CACHE_URI),
				data,
				0,
		        PAGE_LIMIT);
		if (count > 0) {
			dispatchResult(
			        SyncCacheProvider.CONTACT_CACHE_URI,
			        OperationResult.ResultType.RT_DEFAULT);
		} else {
			dispatchResult("", OperationResult.ResultType.RT_DEFAULT);
		}
	}

	/**
	 * Pages cloud deleted contacts from the stored deleted paging timestamp, which
	 * beginCloudPaging sets to Long.MAX_VALUE; an empty page is reported with an empty string.
	 */
	public void getCloudDeletedContact() {
		ContactData data = (ContactData) mInstance.fire(116,
		        StatusCache.getDeletedPagingTimestamp(), PAGE_LIMIT);
		if (data == null) {
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DELETED_ERROR);
		} else {
			Log.i(TAG,
			        "getCloudDeletedContact"
			                + Integer
			                        .valueOf(data.getRemovedContacts().size())
			                        .toString());
			int count = SyncCacheWriter.insert(mContext,
					Uri.parse(SyncCacheProvider.CONTACT_CACHE_URI),
					data,
					0,
			        PAGE_LIMIT);
			if (count > 0) {
				dispatchResult(
				        SyncCacheProvider.CONTACT_CACHE_URI,
				        OperationResult.ResultType.RT_DEFAULT);
			} else {
				dispatchResult("", OperationResult.ResultType.RT_DEFAULT);
			}
		}
	}

	/**
	 * Reports the deleted count as a string; both null and -1 from fire(117) count as failure.
	 */
	public void getCloudDeletedContactCount() {
		Integer value = (Integer) mInstance.fire(117, 0L);
		if (value == null || value == -1) {
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DELETED_COUNT_ERROR);
		} else {
			dispatchResult(value.toString(), OperationResult.ResultType.RT_DEFAULT);
		}
	}

	/**
	 * Sends the total through dispatchError, with the count as the message and SYNC_OK as the
	 * code; -1 from fire(118, 0) is the failure value.
	 */
	public void getCloudFullContactCount() {
		Integer count_cloud = (Integer) mInstance.fire(118, 0);
		if (count_cloud == -1) {
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DIFF_COUNT_ERROR);
		} else {
			dispatchError(count_cloud.toString(), SyncErrorCode.SYNC_OK);
		}
	}

	/**
	 * Same as the full count, but passes the stored contact timestamp, so only changes after it
	 * are counted.
	 */
	public void getCloudDiffContactCount() {
		Integer count_cloud = (Integer) mInstance.fire(118,
		        StatusCache.getContactTimestamp());
		if (count_cloud == -1) {
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DIFF_COUNT_ERROR);
		} else {
			dispatchError(count_cloud.toString(), SyncErrorCode.SYNC_OK);
		}
	}

	/**
	 * Counts local changes as added plus updated plus removed; for example 3, 2 and 1 give 6.
	 */
	public void getLocalDiffContactCount() {
		ContactData data = (ContactData) mInstance.fire(104, false);
		if (data == null) {
			dispatchError(SyncErrorCode.SYNC_GET_LOCAL_DIFF_COUNT_ERROR);
		} else {
			int count = data.getAddedContacts().size()
			        + data.getUpdatedContacts().size()
			        + data.getRemovedContacts().size();
			dispatchResult(count, OperationResult.ResultType.RT_DEFAULT);
		}
	}

	/**
	 * Counts every contact returned by fire(103, false), not only changes, and reports the number
	 * the same way as the cloud counts, with SYNC_OK.
	 */
	public void getLocalFullContactCount() {
		ContactData contactData = (ContactData) mInstance.fire(103, false);
		if (contactData == null) {
			dispatchError(SyncErrorCode.SYNC_GET_LOCAL_FULL_ERROR);
		} else {

			dispatchError(contactData.getContacts().size()
			        + "", SyncErrorCode.SYNC_OK);
		}
	}

	/**
	 * Runs the strategy picked by the current operation's message object parsed as an integer: 0
	 * uploads and overrides the cloud, 1 downloads and overrides local, 2 merges both ways; any
	 * other value adds a record and does nothing more. mStatusCoCurrent stays at -1 throughout and
	 * is reset to 0 in finally, even when a strategy throws or returns early.
	 */
	public void mergeContacts() {
		if (mCurrentOperation != null
		        && mCurrentOperation.getMsgObj() != null) {
			try {
				synchronized (mStatusCoCurrent) {
					mStatusCoCurrent = -1;
				}
				int method = Integer.parseInt(mCurrentOperation.getMsgObj()
				        .toString());
				// Every strategy needs a record id; a null or empty one stops here with the
				// add-record error.
				String rid = addRecord();
				if (TextUtils.isEmpty(rid)) {
					dispatchError(SyncErrorCode.SYNC_ADD_RECORD_ERROR);
					return;
				}

				switch (method) {
					case 0 :
						beginOperation(7);
						uploadAndOverrideCloudContact(rid);
						break;
					case 1 :
						beginOperation(16);
						downloadAndOverrideLocalContact(rid);
						break;
					case 2 :
						beginOperation(12);
						mergeContactsEx(rid);
						break;
					default :
						break;
				}
			} finally {
				synchronized (mStatusCoCurrent) {
					mStatusCoCurrent = 0;
				}
			}
		}
	}

	/**
	 * Lists the conflicted pairs from fire(124) as an ArrayList copied from the map's values; any
	 * exception, including a failed cast, is reported as the conflicted error.
	 */
	public void getConflictedContact() {
		try {
			ContactData data = (ContactData) mInstance.fire(124);
			if (data == null) {
				dispatchError(SyncErrorCode.SYNC_GET_CONFLICTED_ERROR);
				return;
			}
			ArrayList<ConflictedPerson> conflicts = new ArrayList<ConflictedPerson>(
			        data.getConflictedContacts().values());

			Log.i(TAG, "getConflictedContact");
			dispatchResult(conflicts, OperationResult.ResultType.RT_CONFLICTEDLIST);
		} catch (Exception e) {
			dispatchError(SyncErrorCode.SYNC_GET_CONFLICTED_ERROR);
		}
	}

	/**
	 * Resolves one conflict by keeping the left contact and removing the right one. It first
	 * uploads the left as updated and the right as removed, each only when it has a non-zero
	 * server id. It then applies locally an update of the left and, only when the right had no
	 * server id, a removal of the right. Finally it restores the left's first photo, advances the
	 * timestamp and marks the pair resolved.
	 */
	public void importConflictedPerson() {
		String rid = addRecord();
		if (rid == null) {
			dispatchError(SyncErrorCode.SYNC_GET_CONFLICTED_ERROR);
			return;
		}

		ConflictedPerson conflictedPerson = (ConflictedPerson) mCurrentOperation
		        .getMsgObj();

		android.util.Log.i(
		        TAG,
		        String.format("P1 cid=%s sid=%s rawid=%s, P2 cid=%s sid=%s rawid=%s",
		                conflictedPerson.mLeftPersonContact.getContactID(),
		                conflictedPerson.mLeftPersonContact.getServerID(),
		                conflictedPerson.mLeftPersonContact.getRawContactID(),
		                conflictedPerson.mRightPersonContact.getContactID(),
		                conflictedPerson.mRightPersonContact.getServerID(),
		                conflictedPerson.mRightPersonContact
		                        .getRawContactID()));

		ContactData data = new ContactData();
		// The data code is recomputed from the left contact's current fields before it is sent
		// anywhere.
		conflictedPerson.mLeftPersonContact
		        .setDataCode(conflictedPerson.mLeftPersonContact.calcContactCode());

		Long left_server_id = conflictedPerson.mLeftPersonContact
		        .getServerID();
		if (left_server_id != 0) {
			conflictedPerson.mLeftPersonContact
			        .setState(LocalDatabaseBuilder.ContactState.STATE_UPDATE.ordinal());
			data.getUpdatedContacts()
			        .put(conflictedPerson.mLeftPersonContact.getContactID(),
			                        conflictedPerson.mLeftPersonContact);
		}

		long right_server_id = conflictedPerson.mRightPersonContact
		        .getServerID();
		if (right_server_id != 0) {
			conflictedPerson.mRightPersonContact
			        .setState(LocalDatabaseBuilder.ContactState.STATE_REMOVE.ordinal());
			data.getRemovedContacts()
			        .put(conflictedPerson.mRightPersonContact.getContactID(),
			                        conflictedPerson.mRightPersonContact);
		}

		// The photo is read before the local step, keyed by the contact_id entry of the left's
		// first photo map, and only when that entry is all digits; for example "42" reads photo
		// 42, while "4a" or null leaves data_photo null.
		byte[] data_photo = null;
		if (conflictedPerson.mLeftPersonContact.getPhotos().size() > 0) {
			String s_photoid = conflictedPerson.mLeftPersonContact
			        .getPhotos().get(0).get("contact_id");
			if (s_photoid != null && TextUtils.isDigitsOnly(s_photoid)) {
				int photo_id = Integer.parseInt(s_photoid);
				data_photo = UserContactDataProcessor.getPhoto(mContext,
				        photo_id);
			}
		}

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return;
		}

		Boolean flag;
		// Upload step: a false result aborts before any local change is made.
		flag = (Boolean) mInstance.fire(106, data, true, rid);

		if (!flag) {
			dispatchError(SyncErrorCode.SYNC_UPLOAD_CONTACT_ERROR);
			return;
		}
		// The same ContactData is reused for the local step, so it is emptied first.
		data.clear();

		if (right_server_id == 0) {
			conflictedPerson.mRightPersonContact
			        .setState(LocalDatabaseBuilder.ContactState.STATE_REMOVE.ordinal());
			data.getRemovedContacts()
			        .put(conflictedPerson.mRightPersonContact.getContactID(),
			                conflictedPerson.mRightPersonContact);
		}
		conflictedPerson.mLeftPersonContact
		        .setState(LocalDatabaseBuilder.ContactState.STATE_UPDATE.ordinal());
		data.getUpdatedContacts()
		        .put(conflictedPerson.mLeftPersonContact.getContactID(),
		                        conflictedPerson.mLeftPersonContact);

		flag = (Boolean) mInstance.fire(111, data, false);

		if (!flag) {
			dispatchError(SyncErrorCode.SYNC_IMPORT_LOCAL_ERROR);
			return;
		}

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return;
		}

		// The saved photo is written back to the left contact's raw contact after the local
		// update.
		if (data_photo != null && data_photo.length > 0) {
			String strRawContactID = conflictedPerson.mLeftPersonContact
			        .getRawContactID();
			UserContactDataProcessor.updatePhoto(mContext, strRawContactID,
					data_photo);
		}

		updateTimestamp();

		conflictedPerson.updateConflicted();

		dispatchResult(conflictedPerson, OperationResult.ResultType.RT_CONFLICTEDPERSON);
	}

	/**
	 * Lists up to 100 records starting from the records paging timestamp, which beginCloudPaging
	 * sets to Long.MAX_VALUE.
	 */
	public void getRecords() {
		ArrayList<Record> records = (ArrayList<Record>) mInstance.fire(121,
		        StatusCache.getRecordsPagingTimestamp(), 100);
		if (records == null) {
			dispatchError(SyncErrorCode.SYNC_GET_LOCAL_FULL_ERROR);
		} else {
			dispatchResult(records, OperationResult.ResultType.RT_RECORDLIST);
		}
	}

	/**
	 * Restores contacts to the record whose id is the current message object. Under a new record
	 * id it moves local contacts to the dustbin and asks fire(123) to restore the cloud side. When
	 * the cloud then holds contacts, it replaces the local contacts with them.
	 */
	public void recoveryToRecord() {
		String id = mCurrentOperation.getMsgObj().toString();

		String rid = addRecord();

		Boolean flag;

		Boolean delete_result = this.deleteContactToDustbin(rid);

		// deleteContactToDustbin has already dispatched its own error, so this only returns.
		if (!delete_result) {
			return;
		}

		// The reply is read through toString and parseBoolean, so any reply whose text is not
		// "true", ignoring case, counts as failure.
		flag = Boolean.parseBoolean(mInstance.fire(123, id, rid).toString());
		if (!flag) {
			dispatchError(SyncErrorCode.SYNC_RECOVERY_AT_TIME_ERROR);
			return;
		}

		SyncProgress progress = mCurrentOperation.getProgress();
		Integer count = (Integer) mInstance.fire(118, 0L);
		if (count == -1) {
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DIFF_COUNT_ERROR);
			return;
		} else if (count == 0) {
			// Moves progress to the final step, for example step 4 when mTotalStep is 5, before
			// reporting the empty error.
			progress.mCurrentStep = progress.mTotalStep - 1;
			dispatchProgress();
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_FULL_EMPTY_ERROR);
			return;
		}

		try {
			synchronized (mStatusCoCurrent) {
				mStatusCoCurrent = -1;
			}
			// Passing 0 sets the paging timestamp to 0 for the download; the download restores the
			// previous value afterwards.
			downloadAndOverrideLocalContact(0, rid, count);
		} finally {
			synchronized (mStatusCoCurrent) {
				// Reset only if still -1, since the download path may already have set it to 0.
				if (mStatusCoCurrent == -1)
					mStatusCoCurrent = 0;
			}
		}
	}

	/**
	 * Recovers the deleted contacts whose ids are in the String[] message object. The whole array
	 * goes to fire(122) with a new record id; the first id is used only in the log, and the
	 * contact timestamp is logged before and after the call.
	 */
	public void recoveryDeletedContacts() {
		String id = ((String[]) mCurrentOperation.getMsgObj())[0];
		String rid = addRecord();
		Log.i(TAG + " recoveryDeletedContacts rid, cid", new StringBuilder(
		        String.valueOf(rid)).append(" ").append(id).toString());

		Log.i(TAG + " recoveryDeletedContacts tm", StatusCache
		        .getContactTimestamp().toString());
		Boolean flag = Boolean.valueOf(Boolean.parseBoolean(mInstance.fire(122,
		        rid,((String[]) mCurrentOperation.getMsgObj())).toString()));
		if (!flag) {
			dispatchError(SyncErrorCode.SYNC_RECOVERY_DELETED_ERROR);
			return;
		}
		Log.i(TAG + " recoveryDeletedContacts tm", StatusCache
		        .getContactTimestamp().toString());

		dispatchResult("", OperationResult.ResultType.RT_DEFAULT);
	}

	/**
	 * Divides the stored timestamp by one million; for example 1,700,000,000,000,000 gives
	 * 1,700,000,000.
	 */
	public long getLastSyncTime() {
		return StatusCache.getContactTimestamp() / 1000 / 1000;
	}

	/**
	 * Unlike getLastSyncTime, this returns the raw user timestamp, which the upload, download and
	 * merge paths set from System.currentTimeMillis() when they moved data.
	 */
	public long getUserLastSyncTime() {
		return StatusCache.getContactUserTimestamp();
	}

	public boolean isBackupAutomatically() {
		return SyncEnvironment.isContactAuto();
	}

	/**
	 * Saves the flag, passes it to fire(2), copies it into the cached status when one exists, and
	 * then lets the superclass handle it.
	 */
	@Override
	public void setBackupAutomatically(String optname, boolean backupAuto) {
		SyncEnvironment.setContactAuto(backupAuto);
		mInstance
		        .fire(2, Boolean.valueOf(backupAuto));
		SyncStatus status = (SyncStatus) mCache
				.getDataCache(OperationType.OP_SYNC_GET_CONTACT_STATUS.ordinal());
		if (status != null) {
			status.mAuto = backupAuto;
		}
		super.setBackupAutomatically(optname, backupAuto);
	}

	public boolean isBackupWifiOnly() {
		return SyncEnvironment.isContactWifiOnly();
	}

	@Override
	public void setBackupWifiOnly(String optname, boolean backupWifiOnly)
	{
		SyncEnvironment.setContactWifiOnly(backupWifiOnly);
		SyncStatus status = (SyncStatus)mCache.getDataCache(
				OperationType.OP_SYNC_GET_CONTACT_STATUS.ordinal());
		// The value is read back through isBackupWifiOnly, so the cached status shows what
		// SyncEnvironment holds after the write.
		if (status != null)
			status.mWifi = isBackupWifiOnly();
		super.setBackupWifiOnly(optname, backupWifiOnly);
	}

	public void getCurrentWorkingStatus(ISyncOperationCallback cb) {
		dispatchCurrentStatus(cb);
	}

	/**
	 * Resets cloud paging before the first cloud page. The contact paging timestamp goes to 0 so
	 * getCloudFullContact reloads it, record and deleted paging go to Long.MAX_VALUE, the diff
	 * flag is set and the contact cache is emptied.
	 */
	public void beginCloudPaging() {
		StatusCache.setContactPagingTimestamp(0L);
		StatusCache.setRecordsPagingTimestamp(Long.MAX_VALUE);
		StatusCache.setDeletedPagingTimestamp(Long.MAX_VALUE);
		StatusCache.setNeedCloudDiffContact(true);

		SyncCacheWriter.clear(mContext,
				Uri.parse(SyncCacheProvider.CONTACT_CACHE_URI));
	}

	/**
	 * Resets local paging: it drops the kept data and sets the position to 0, so the next page
	 * call reloads, then empties the contact cache.
	 */
	public void beginLocalPaging() {
		if (mDataCache != null) {
			mDataCache.clear();
		}
		StatusCache.setLocalContactPos(0);
		SyncCacheWriter.clear(mContext,
				Uri.parse(SyncCacheProvider.CONTACT_CACHE_URI));
	}

	/**
	 * Writes data locally through fire(111). On success it sets the progress total from fire(131),
	 * counts every item as succeeded, and dispatches both a progress update and an RT_PROGRESS
	 * result. On failure it dispatches the import error itself, so callers only return.
	 */
	boolean importContact(ContactData data, Boolean bBackup) {
		Boolean flag = (Boolean) mInstance.fire(111, data, bBackup);
		if (!flag) {
			dispatchError(SyncErrorCode.SYNC_IMPORT_LOCAL_ERROR);
			return false;
		} else {
			SyncProgress progress = mCurrentOperation.getProgress();
			progress.mTotalItems = (Integer) mInstance.fire(131);
			progress.mSuccItems = progress.mTotalItems;
			progress.mSyncTimestamp = getUserLastSyncTime();
			dispatchProgress();
			dispatchResult(progress, OperationResult.ResultType.RT_PROGRESS);
		}
		return true;
	}

	/**
	 * Uploads through fire(106). On failure it puts back the contact timestamp saved before the
	 * call and dispatches the upload error. Unlike importContact, it leaves mSuccItems unchanged.
	 */
	boolean uploadContact(ContactData data, Boolean deleteflag, String rid) {
		Long time = StatusCache.getContactTimestamp();
		if (!(Boolean) mInstance.fire(106,
		        data, deleteflag, rid)) {
			StatusCache.setContactTimestamp(time);
			dispatchError(SyncErrorCode.SYNC_UPLOAD_CONTACT_ERROR);
			return false;
		} else {
			SyncProgress progress = mCurrentOperation.getProgress();
			progress.mTotalItems = (Integer) mInstance.fire(131);
			progress.mSyncTimestamp = getUserLastSyncTime();
			dispatchProgress();
			dispatchResult(progress, OperationResult.ResultType.RT_PROGRESS);
		}
		return true;
	}

	/**
	 * Deletes the cloud contacts under a new record id; the reply is read through its string form,
	 * like the other boolean replies here.
	 */
	public void deleteCloudContacts() {
		String rid = addRecord();

		Boolean delete_result = Boolean.parseBoolean(mInstance.fire(112, rid).toString());
		if(delete_result) {
			dispatchResult("", OperationResult.ResultType.RT_DEFAULT);
		} else {
			dispatchError(SyncErrorCode.SYNC_DEL_CLOUD_ERROR);
		}
	}

	public void clearLocalContacts() {
		Boolean delete_result = Boolean.parseBoolean(mInstance.fire(108)
				.toString());
		if(delete_result) {
			dispatchResult("", OperationResult.ResultType.RT_DEFAULT);
		} else {
			dispatchError(SyncErrorCode.SYNC_DEL_LOCAL_ERROR);
		}
	}

	/**
	 * Fetches the contacts held by one record and returns them as an RT_CONTACT result.
	 */
	void getRecordDetails(String recordID) {
		ContactData data = (ContactData) mInstance.fire(126, recordID);

		if (data == null) {
			dispatchError(SyncErrorCode.SYNC_RECOVERY_AT_TIME_ERROR);
		} else {
			dispatchResult(data, OperationResult.ResultType.RT_CONTACT);
		}
	}

	/**
	 * Runs the same merge as strategy 2 of mergeContacts, but begins operation 13 instead of 12.
	 */
	public void uploadContactAutomatically() {
		String rid = addRecord();
		beginOperation(13);
		mergeContactsEx(rid);
	}

	/**
	 * Replaces the cloud set with all local contacts. It reads them and stops if there are none,
	 * deletes the cloud contacts only when the cloud count is positive, then uploads. Afterwards
	 * it marks the cached counts unknown and refreshes the status. Progress moves through the
	 * get-local, get-cloud and upload steps, with cancel checks between them.
	 */
	void uploadAndOverrideCloudContact(String rid) {
		SyncProgress progress = mCurrentOperation.getProgress();
		progress.mOpCategory = OperationCat.OP_CONTACT.ordinal();
		progress.mOpID = OperationType.OP_SYNC_CONTACT_UPLOAD.ordinal();
		progress.mStepID = OperationStep.OP_GET_LOCAL_CONTACT.ordinal();
		dispatchProgress();
		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return;
		}

		ContactData data = (ContactData) mInstance.fire(103, false);
		if (data == null) {
			dispatchError(SyncErrorCode.SYNC_GET_LOCAL_FULL_ERROR);
			return;
		}

		// An empty local set stops before any cloud deletion, so the cloud copy is never replaced
		// by an empty upload.
		if (data.getContacts().size() == 0) {
			dispatchError(SyncErrorCode.SYNC_LOCAL_DATA_SOURCE_EMPTY_ERROR);
			return;
		}

		progress.mStepID = OperationStep.OP_GET_CLOUD_CONTACT.ordinal();
		progress.mSuccItems = data.getContacts().size();
		dispatchProgress();
		Integer count_cloud = (Integer) mInstance.fire(118, 0);

		if (count_cloud > 0) {
			Boolean delete_result = (Boolean) mInstance.fire(112, rid);
			if (!delete_result) {
				dispatchError(SyncErrorCode.SYNC_DEL_CLOUD_ERROR);
				return;
			}
		}

		progress.mStepID = OperationStep.OP_UPLOAD_CONTACT.ordinal();
		dispatchProgress();

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return;
		}

		// uploadContact has already reported the error and restored the timestamp.
		if (!uploadContact(data, false, rid)) {
			return;
		}

		if(!data.isEmpty()) {
			StatusCache.setContactUserTimestamp(System.currentTimeMillis());
		}
		updateTimestamp();

		SyncStatus status = (SyncStatus) mCache
		        .getDataCache(OperationType.OP_SYNC_GET_CONTACT_STATUS
				        .ordinal());
		// -1 marks these counts as unknown until the status refresh recomputes them.
		if (status != null) {
			status.mCloudTotalCount = -1;
			status.mCloudDiffCount = -1;
			status.mLocalDiffCount = -1;
		}
		// Clears the busy marker that mergeContacts set, before the status refresh is requested.
		synchronized (mStatusCoCurrent) {
			mStatusCoCurrent = 0;
		}
		updateSyncStatus(new ContactStatusRunnable(status));
	}

	/**
	 * Checks the cloud count first: -1 is an error, and 0 reports an empty cloud with progress
	 * moved to the last step, so local data is left alone when there is nothing to download.
	 * Otherwise local contacts go to the dustbin before the overwrite.
	 */
	void downloadAndOverrideLocalContact(String rid) {
		SyncProgress progress = mCurrentOperation.getProgress();
		progress.mOpCategory = OperationCat.OP_CONTACT.ordinal();
		progress.mOpID = OperationType.OP_SYNC_GET_CLOUD_CONTACT.ordinal();
		progress.mStepID = OperationStep.OP_GET_CLOUD_CONTACT.ordinal();

		Integer count = (Integer) mInstance.fire(118, 0L);
		if (count == -1) {
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DIFF_COUNT_ERROR);
			return;
		} else if (count == 0) {
			progress.mCurrentStep = progress.mTotalStep - 1;
			dispatchProgress();
			dispatchError(SyncErrorCode.SYNC_CLOUD_DATA_SOURCE_EMPTY_ERROR);
			return;
		}

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return;
		}

		if (deleteContactToDustbin(rid)) {
			downloadAndOverrideLocalContact(0, rid, count);
		}
	}

	/**
	 * Replaces all local contacts with count cloud contacts. The paging timestamp is saved and set
	 * to time for the download, then put back on fetch, delete and import failures and at the end.
	 * Local contacts are deleted only when some exist, and then the cloud set is imported.
	 */
	void downloadAndOverrideLocalContact(long time, String rid, int count) {
		SyncProgress progress = mCurrentOperation.getProgress();
		dispatchProgress();
		Log.i(TAG, "cloud diff count" + Integer.valueOf(count).toString());

		progress.mStepID = OperationStep.OP_GET_CLOUD_CONTACT.ordinal();
		dispatchProgress();
		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return;
		}

		Long cloud_last = StatusCache.getContactPagingTimestamp();
		StatusCache.setContactPagingTimestamp(time);
		Log.i(TAG, "cloud all contacts " + String.valueOf(time));
		ContactData data_cloud_full = (ContactData) mInstance.fire(101, count);
		if (data_cloud_full == null) {
			StatusCache.setContactPagingTimestamp(cloud_last);
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_FULL_ERROR);
			return;
		}

		progress.mStepID = OperationStep.OP_GET_LOCAL_CONTACT.ordinal();
		dispatchProgress();
		Log.i(TAG, "cloud contacts count"
		        + Integer.valueOf(
		                data_cloud_full.getAddedContacts().size()
		                        + data_cloud_full.getUpdatedContacts().size()
		                        + data_cloud_full.getRemovedContacts().size())
		                .toString());

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return;
		}

		ContactData data_local = (ContactData) mInstance.fire(103, false);
		if (data_local == null) {
			StatusCache.setContactPagingTimestamp(cloud_last);
			dispatchError(SyncErrorCode.SYNC_GET_LOCAL_FULL_ERROR);
			return;
		}

		// Deletion is skipped for an empty local set; when contacts exist, a failed delete stops
		// before the import.
		if (data_local.getContacts().size() > 0) {
			Boolean delete_all = (Boolean) mInstance.fire(108);
			if (!delete_all) {
				StatusCache.setContactPagingTimestamp(cloud_last);
				dispatchError(SyncErrorCode.SYNC_DEL_LOCAL_ERROR);
				return;
			}
		}

		progress.mStepID = OperationStep.OP_IMOPRT_CONTACT.ordinal();
		dispatchProgress();
		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return;
		}

		if (!importContact(data_cloud_full, false)) {
			StatusCache.setContactPagingTimestamp(cloud_last);
			return;
		}

		updateTimestamp();

		if(!data_cloud_full.isEmpty()) {
			StatusCache.setContactUserTimestamp(System.currentTimeMillis());
		}
		SyncStatus status = (SyncStatus) mCache
				.getDataCache(OperationType.OP_SYNC_GET_CONTACT_STATUS.ordinal());
		if (status != null) {
			status.mCloudTotalCount = -1;
			status.mCloudDiffCount = -1;
			status.mLocalDiffCount = -1;
		}
		synchronized (mStatusCoCurrent) {
			mStatusCoCurrent = 0;
		}
		updateSyncStatus(new ContactStatusRunnable(status));

		// The paging timestamp is restored only after updateTimestamp has used the value set for
		// the download.
		StatusCache.setContactPagingTimestamp(cloud_last);

		mInstance.fire(128);
	}

	/**
	 * Moves local contacts to the cloud dustbin with two uploads under the same record id: first
	 * all local contacts as they are, then the same contacts moved into the removed map with the
	 * delete flag set. fire(114) receives the set before either upload. Any upload failure
	 * restores the contact timestamp saved before the first upload, dispatches an error and
	 * returns false, so callers can stop.
	 */
	boolean deleteContactToDustbin(String rid) {
		SyncProgress progress = mCurrentOperation.getProgress();

		ContactData data_local = (ContactData) mInstance.fire(103, false);
		if (data_local == null) {
			dispatchError(SyncErrorCode.SYNC_GET_LOCAL_FULL_ERROR);
			return false;
		}

		progress.mStepID = OperationStep.OP_UPLOAD_CONTACT.ordinal();
		dispatchProgress();
		Log.i(TAG, "local total count"
		        + Integer.valueOf(data_local.getContacts().size()).toString());

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return false;
		}

		mInstance.fire(114, data_local);

		progress.mStepID = OperationStep.OP_UPLOAD_CONTACT.ordinal();
		dispatchProgress();

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return false;
		}

		Long time = StatusCache.getContactTimestamp();
		if (!(Boolean) mInstance.fire(106, data_local, false, rid)) {
			StatusCache.setContactTimestamp(time);
			dispatchError(SyncErrorCode.SYNC_UPLOAD_CONTACT_ERROR);
			return false;
		}
		dispatchProgress();

		// Upload everything again as removed so the cloud copy goes to the dustbin
		data_local.getRemovedContacts().clear();
		// The removed map was emptied on the line above, so after this copy it holds exactly the
		// current contacts.
		data_local.getRemovedContacts().putAll(data_local.getContacts());
		data_local.getContacts().clear();

		if (!(Boolean) mInstance.fire(106, data_local, true, rid)) {
			StatusCache.setContactTimestamp(time);
			dispatchError(SyncErrorCode.SYNC_UPLOAD_CONTACT_ERROR);
			return false;
		}
		dispatchProgress();
		return true;
	}

	/**
	 * Runs mergeContactsOnly. Unless that returned -1 after dispatching its own error, it fills
	 * progress with the total from fire(131) and the merged count, marks the cached counts
	 * unknown, refreshes the status and returns the progress as an RT_PROGRESS result.
	 */
	void mergeContactsEx(String rid) {
		int backupCount = mergeContactsOnly(rid);
		if (backupCount == -1) {
			return;
		}

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return;
		}
		SyncProgress progress = mCurrentOperation.getProgress();
		dispatchProgress();
		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return;
		}

		progress.mTotalItems = (Integer) mInstance.fire(131);
		progress.mSuccItems = backupCount;
		progress.mSyncTimestamp = getUserLastSyncTime();
		log("find repeat contact");


		// The user timestamp moves only when the merge changed something; a count of 0 keeps the
		// previous time.
		if(backupCount > 0) {
			StatusCache.setContactUserTimestamp(System.currentTimeMillis());
		}

		SyncStatus status = (SyncStatus) mCache.getDataCache(
				OperationType.OP_SYNC_GET_CONTACT_STATUS.ordinal());
		if (status != null) {
			status.mCloudTotalCount = -1;
			status.mCloudDiffCount = -1;
			status.mLocalDiffCount = -1;
		}
		synchronized (mStatusCoCurrent) {
			mStatusCoCurrent = 0;
		}
		updateSyncStatus(new ContactStatusRunnable(status));

		dispatchProgress();
		dispatchResult(progress, OperationResult.ResultType.RT_PROGRESS);


	}

	/**
	 * Two-way merge. It gets the cloud change count since the stored timestamp, reads local
	 * changes and fetches that many cloud changes. fire(130) then reconciles both sets, the cloud
	 * side is imported locally and the local side is uploaded. Returns the sum of both sides'
	 * diff() values, or -1 after dispatching an error or a cancel.
	 */
	int mergeContactsOnly(String rid) {
		SyncProgress progress = mCurrentOperation.getProgress();
		progress.mOpCategory = OperationCat.OP_CONTACT.ordinal();
		progress.mOpID = OperationType.OP_SYNC_CONTACT_MERGE.ordinal();
		progress.mStepID = OperationStep.OP_GET_CLOUD_CONTACT_COUNT.ordinal();
		dispatchProgress();

		Long timestamp = StatusCache.getContactTimestamp();
		Log.i(TAG + " mergeContactsOnly tm", timestamp.toString());
		sPreTM = System.currentTimeMillis();
		// The count sizes the cloud request below, so both use the same timestamp.
		Integer count_cloud = (Integer) mInstance.fire(118, timestamp);
		if (count_cloud == -1) {
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DIFF_COUNT_ERROR);
			return -1;
		}
		log("get cloud contact add numbert");

		progress.mStepID = OperationStep.OP_GET_LOCAL_CONTACT.ordinal();
		dispatchProgress();
		Log.i(TAG, "percent" + progress.mPercent);
		Log.i(TAG, "cloud add" + count_cloud);

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return -1;
		}

		ContactData data_local = (ContactData) mInstance.fire(104, false);
		if (data_local == null) {
			dispatchError(SyncErrorCode.SYNC_GET_LOCAL_DIFF_ERROR);
			return -1;
		}
		log("get local add contacts");
		// Only the change maps are needed for the merge, so the full contact map is emptied.
		data_local.getContacts().clear();

		progress.mStepID = OperationStep.OP_GET_CLOUD_CONTACT.ordinal();
		dispatchProgress();
		Log.i(TAG, "percent" + progress.mPercent);
		Log.i(TAG,
		        "local add" + data_local.getAddedContacts().size() + " "
		                + data_local.getUpdatedContacts().size()
		                + " " + data_local.getRemovedContacts().size());

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return -1;
		}

		ContactData data_cloud = (ContactData) mInstance.fire(102, timestamp,
		        count_cloud);
		if (data_cloud == null) {
			dispatchError(SyncErrorCode.SYNC_GET_CLOUD_DIFF_ERROR);
			return -1;
		}
		log("get cloud new contacts");

		progress.mStepID = OperationStep.OP_CALC_REPEAT_CONTACT.ordinal();
		dispatchProgress();
		Log.i(TAG, "merge");
		Log.i(TAG, "percent" + progress.mPercent);

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return -1;
		}
		mInstance.fire(130, data_cloud,
		        data_local);
		log("merge");

		// Example: 4 from the cloud and 2 from local give a backup count of 6.
		int backupCount = data_cloud.diff() + data_local.diff();

		progress.mStepID = OperationStep.OP_IMOPRT_CONTACT.ordinal();
		dispatchProgress();
		Log.i(TAG, "percent" + progress.mPercent);

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return -1;
		}

		data_local.getConflictedContacts();
		Boolean flag = (Boolean) mInstance.fire(111, data_cloud, false);

		if (!flag) {
			dispatchError(SyncErrorCode.SYNC_IMPORT_LOCAL_ERROR);
			return -1;
		}
		log("write contact databaes");

		progress.mStepID = OperationStep.OP_UPLOAD_CONTACT.ordinal();

		Log.i(TAG, "import cloud dif");
		dispatchProgress();
		Log.i(TAG, "percent" + progress.mPercent);

		if (isCanceled()) {
			dispatchError("", SyncErrorCode.SYNC_CANCELED);
			return -1;
		}

		flag = (Boolean) mInstance.fire(106, data_local, true, rid);

		// The local import has already been applied at this point; only the stored timestamp is
		// put back to its starting value.
		if (!flag) {
			StatusCache.setContactTimestamp(timestamp);
			dispatchError(SyncErrorCode.SYNC_UPLOAD_CONTACT_ERROR);
			return -1;
		}
		log("sycn to server");

		progress.mStepID = OperationStep.OP_CALC_CONFLICT_CONTACT.ordinal();

		Log.i(TAG, "upload local dif");
		dispatchProgress();
		Log.i(TAG, "percent" + progress.mPercent);
		// Reached only after both the import and the upload succeed.
		updateTimestamp();

		return backupCount;
	}

	/**
	 * Moves the stored contact timestamp forward to the paging timestamp, never back: with stored
	 * 500 and paging 800 it becomes 800; with paging 0 it stays 500.
	 */
	private void updateTimestamp() {
		long pagingTM = StatusCache.getContactPagingTimestamp();
		long currentTM = StatusCache.getContactTimestamp();
		if (currentTM < pagingTM)
			StatusCache.setContactTimestamp(pagingTM);
	}

	public void cancelConflictedPerson(ConflictedPerson conflictedPerson) {
		conflictedPerson.cancelMerge();
	}

	/**
	 * Creates a record through fire(129) and returns its string form, or null when fire returns
	 * null.
	 */
	String addRecord() {
		Object obj = mInstance.fire(129);
		return obj != null ? obj.toString() : null;
	}

	/**
	 * Logs msg with the milliseconds since the previous log or reset of sPreTM, then resets the
	 * timer; calls at 1000 and 1250 print used:250.
	 */
	static void log(String msg) {
		Long curr = System.currentTimeMillis();
		Log.i(TAG, msg + " used:" + Long.valueOf(curr - sPreTM).toString());
		sPreTM = curr;
	}
	
	/**
	 * Requests a refresh with whatever status is cached; when none is cached, the runnable creates
	 * one.
	 */
	public void updateSyncStatus()
	{
		SyncStatus status = (SyncStatus) mCache
				.getDataCache(OperationType.OP_SYNC_GET_CONTACT_STATUS.ordinal());
		updateSyncStatus(new ContactStatusRunnable(status));
	}
	
	/**
	 * Refreshes and broadcasts the contact SyncStatus. The settings are copied in on each run, but
	 * the counts are recomputed only when the cache entry has expired, with a broadcast after each
	 * group so listeners see partial results. The busy marker is reset in finally, even if a fire
	 * call throws.
	 */
	class ContactStatusRunnable implements Runnable
	{
		SyncStatus mStatus;
		
		public ContactStatusRunnable(SyncStatus status)
        {
	        mStatus = status; 
        }
		
		@Override
		public void run() {
			Log.i(TAG, "ContactStatusRunnable.run()");
			try {
				// A missing status is replaced by a new one stored under the status key, so later
				// getSyncStatus calls see the same object.
				if (mStatus == null) {
					mStatus = new SyncStatus();
					mCache.deleteDataCache(OperationType.OP_SYNC_GET_CONTACT_STATUS
							.ordinal());
					mCache.addDataCache(OperationType.OP_SYNC_GET_CONTACT_STATUS
							.ordinal(), mStatus);
				}
				mStatus.mSyncTimestamp = getUserLastSyncTime();
				mStatus.mAuto = isBackupAutomatically();
				mStatus.mWifi = isBackupWifiOnly();
				Bundle bundle = new Bundle();
				bundle.putInt("status_type", 1);
				bundle.putParcelable("status_data", mStatus);
				// The intent carries the bundle holding mStatus, so each later broadcast of the
				// same intent carries the fields set since the previous one.
				Intent intent = new Intent("sync.status.action");
				intent.putExtra("status_key", bundle);
				if (mCache.isExpired(OperationType.OP_SYNC_GET_CONTACT_STATUS
						.ordinal())) {
					mContext.sendBroadcast(intent);
					// valid stays true unless local data cannot be read; it becomes the cache
					// validity at the end.
					boolean valid = true;
					ContactData data = (ContactData) mInstance.fire(104, false);
					if (data == null) {
						mStatus.mLocalDiffCount = -1;
						mStatus.mLocalTotalCount = -1;
						valid = false;
					} else {
						mStatus.mLocalDiffCount = data.getAddedContacts()
						        .size()
						        + data.getUpdatedContacts().size()
						        + data.getRemovedContacts().size();
						mStatus.mLocalTotalCount = data.getContacts().size();
					}
					mContext.sendBroadcast(intent);
					String timestamp = StatusCache.getContactTimestamp()
					        .toString();
					// Two cloud counts: changes after the stored timestamp, passed as a string,
					// and the total, passed as 0.
					mStatus.mCloudDiffCount = (Integer) mInstance.fire(118,
					        timestamp);
					mStatus.mCloudTotalCount = (Integer) mInstance.fire(118, 0);
					mContext.sendBroadcast(intent);

					if (data != null) {
						data.clear();
					}
					data = (ContactData) mInstance.fire(124);
					if (data != null) {
						mStatus.mConflictedCount = data
						        .getConflictedContacts().size();
					}

					mStatus.mDeletedCount = (Integer) mInstance.fire(117,
					        0L);
					mContext.sendBroadcast(intent);

					ArrayList<Record> records = (ArrayList<Record>) mInstance
					        .fire(121,
					                StatusCache.getRecordsPagingTimestamp(),
					                100);
					// -1 means no record; otherwise it holds the first listed record's begin time
					// divided by one million, so 1,700,000,000,000,000 becomes 1,700,000,000.
					mStatus.mRecordTimestamp = -1;
					if (records != null && records.size() > 0) {
						Record r = records.get(0);
						if (r != null) {
							mStatus.mRecordTimestamp = r.mBegintime / 1000 / 1000;
						}
					}
					mContext.sendBroadcast(intent);
					mCache.setCacheValidate(
					        OperationType.OP_SYNC_GET_CONTACT_STATUS.ordinal(),
					        valid);
					mContext.sendBroadcast(intent);
				} else {
					// An unexpired cache gets one broadcast, with the cached counts and the
					// refreshed settings.
					mContext.sendBroadcast(intent);
				}
			} catch (Exception e) {
				Log.e(TAG, "ContactStatusRunnable.run()", e);
			} finally {
				synchronized (mStatusCoCurrent) {
					mStatusCoCurrent = 0;
				}
			}
		}
	}
}
