package cn.sybedor.android.service.backup.contact;

import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.backup.comm.CommData;
import cn.sybedor.android.service.backup.common.IBackupInstance;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.impl.KscSyncContactService;
import cn.sybedor.android.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 
 * Proxy to synchronize contact data between local device and cloud Respectively
 * implements functions to synchronize contact data to local device and cloud
 * 
 */
public class ContactSyncEngine {

	KscService mService;
	LocalDatabaseProcessor mLocalDatabaseProcessor;
	UserContactDataProcessor mUserContactDataProcessor;
	IBackupInstance mBackupInstance;
	ContactJsonReaderHelper mContactJsonReaderHelper;

	CommData mCommData;
	static final String TAG = "ContactSyncEngine";

	public ContactSyncEngine(KscService service, IBackupInstance instance) {
		mService = service;
		mLocalDatabaseProcessor = new LocalDatabaseProcessor(mService);
		// Built after mLocalDatabaseProcessor because it shares that processor's local DB helper.
		mUserContactDataProcessor = new UserContactDataProcessor(mService,
				mLocalDatabaseProcessor.getLocalDBHelper());
		mBackupInstance = instance;
		mContactJsonReaderHelper = new ContactJsonReaderHelper(mService);
		mCommData = new CommData(mService);
	}

	/**
	 * Overrides cloud full contacts with local full contacts, others are
	 * unchanged.
	 * 
	 * @param data
	 *            obtained full contact data on local device
	 * @return the given contact data after conversion
	 */
	public ContactData overrideCloudContacts(ContactData data) {
		ContactData cloudContacts = data;
		// Converted in place, so the returned object is the argument itself.
		Convertor.overrideCloudContacts(cloudContacts);
		return cloudContacts;
	}

	/**
	 * Overrides local full contacts with cloud full contacts, others are
	 * unchanged.
	 * 
	 * @param data
	 *            obtained full contact data on cloud
	 * @return the given contact data after conversion
	 */
	public ContactData overrideLocalContacts(ContactData data) {
		ContactData localContacts = data;
		Convertor.overrideLocalContacts(localContacts);
		return localContacts;
	}

	/**
	 * calculate the duplicated relationship between local full contact data and
	 * cloud full contact data
	 * 
	 * @param data
	 *            obtained contact full data on cloud
	 * @return local full contact data which sets states of all contacts and
	 *         fields
	 */
	public ContactData calcRepeat(ContactData data, ContactData data2) {
		ContactData cloudData = data;
		ContactData localData = data2;
		// Cloud data goes first. The returned object is the local data, changed in place.
		Convertor.calcRepeat(cloudData, localData);
		return localData;
	}

	/**
	 * obtain full contact data on cloud
	 * 
	 * @return full contact data on cloud
	 */
	public ContactData getCloudContact(int nLimit) {
		ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
				.getDataHandler();
		try {
			ContactList cloudList = dataHandler.getFullContacts(nLimit);
			ContactData cloudContacts = new ContactData();
			for (PersonContact person : cloudList.getPersons()) {
				// Each cloud person gets its data code computed here. Entries are keyed by server
				// ID, so two persons with the same ID leave only the last one. A null list or ID
				// throws into the catch, and the method returns null.
				person.setDataCode(person.calcContactCode());
				cloudContacts.getAddedContacts().put(
						person.getServerID().toString(), person);
			}
			return cloudContacts;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * obtain the updated contact full data on cloud from the synchronize
	 * starting time 
	 * compared with local full contact data on cloud from the period of synchronize starting time
	 * 
	 * @return updated contact full data on cloud from the period of synchronize starting time,changed after last synchronize time
	 */
	public ContactData getCloudContactDiff(String strTimestamp,int nLimit) {
		Log.i(TAG, "同步时间  "+strTimestamp);
		ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
				.getDataHandler();
		try {
			ContactList cloudList = dataHandler.getUpdatedContacts(strTimestamp,nLimit);
			ContactData cloudContacts = new ContactData();
			for (PersonContact person : cloudList.getPersons()) {
				person.setDataCode(person.calcContactCode());
				cloudContacts.getAddedContacts().put(
						person.getServerID().toString(), person);
			}
			return cloudContacts;
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * obtain the deleted contact full data on cloud from the synchronize
	 * starting time
	 *  compared with local full contact data on cloud from the period of synchronize starting time
	 * 
	 * @return deleted contact full data on cloud from the period of synchronize
	 *         starting
	 */
	public ContactData getCloudContactDeleted(String strTimestamp,int nLimit) {
		ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
				.getDataHandler();
		try {
			ContactList cloudList = dataHandler.getDeletedContacts(strTimestamp,nLimit);
			ContactData cloudContacts = new ContactData();
			for (PersonContact person : cloudList.getPersons()) {
				person.setDataCode(person.calcContactCode());
				// Deleted contacts are stored in the added map as well, so callers read them from
				// there.
				cloudContacts.getAddedContacts().put(
						person.getServerID().toString(), person);
			}
			return cloudContacts;
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * get contact full data on local device
	 * 
	 * @return contact full data obtained from local device
	 */
	public ContactData getLocalContacts(Boolean bCache) {
		ContactData localFullContacts = mLocalDatabaseProcessor
				.readContacts(bCache);
		// A null read returns null with no further work. Otherwise related info is loaded first
		// and data codes are computed second.
		if (localFullContacts != null) {
			mLocalDatabaseProcessor.readRelatedInfo(localFullContacts);
			mLocalDatabaseProcessor.calcContactData(localFullContacts);
		} else {
			return null;
		}
		return localFullContacts;
	}

	/**
	 * get contact diff(created, modified, delete, none) data on local device
	 * 
	 * @return contact diff data obtained from local device
	 */
	public ContactData getLocalContactsDiff(Boolean bCache) {
		return mLocalDatabaseProcessor.readContactsDiff(bCache);
	}

	/**
	 * clear local contacts and reset the contact sync timestamp
	 */
	public Boolean clearLocalContact(){
		Boolean res = mUserContactDataProcessor.clearFullContacts();
		// The local sync DB and timestamp are reset only when clearing the contacts succeeded. On
		// failure both stay as they were.
		if (res.booleanValue()) {
			mLocalDatabaseProcessor.clearLocalDB();
			StatusCache.setContactTimestamp(0L);
		}
		return res;
	}
	
	/**
	 * export local contacts while the sync token is temporarily cleared
	 */
	 public Writer exportContact(Boolean nCode,Boolean bPhoto){
			String strToken = SyncEnvironment.getToken();
			// The token is blank only for the export call and is put back before returning.
			SyncEnvironment.setToken("");
			Writer res = mLocalDatabaseProcessor.exportContacts(nCode,bPhoto);
			SyncEnvironment.setToken(strToken);
			return res;
	 }
	 
	 
	/**
	 * @param data obtained contact data on local device
	 * @param bMethod true to upload diff data, false to upload full data
	 * @param strSyncTimestamp record id passed to the upload
	 */
	public Boolean uploadContactData(ContactData data, Boolean bMethod,
			String strSyncTimestamp) {

		ContactSyncOperator syncOperator = KscSyncContactService
				.getSubService().getSyncOperator();
		syncOperator.dispatchProgress();
		try {
			ContactJsonWriterHelper jsonWriterHelper = new ContactJsonWriterHelper(
					mService);

			// Without a JSON file path nothing is written or uploaded, and the method reports
			// false.
			if (TextUtils.isEmpty(jsonWriterHelper.getJsonFilePath())) {
				return false;
			}
			if (bMethod)
				jsonWriterHelper.writeDiffContacts(data, strSyncTimestamp);
			else
				jsonWriterHelper.writeFullContacts(data, strSyncTimestamp);

			syncOperator.dispatchProgress();
			ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
					.getDataHandler();
			ContactData syncResult = dataHandler.uploadContacts(
					strSyncTimestamp, jsonWriterHelper.getJsonFile());
			syncOperator.dispatchProgress();

			syncOperator.dispatchProgress();
			// Takes the same branch as the writer above: diff results are mapped onto diff data
			// and full results onto full data. The write-back gets the same flag.
			if (bMethod) {
				Convertor.convertSyncedResult2LocalDiff(syncResult, data);
			} else {
				Convertor.convertSyncedResult2LocalFull(syncResult, data);
			}
			return mLocalDatabaseProcessor.writeBackSyncResult(
					mUserContactDataProcessor, data, bMethod);
		} catch (Exception e) {
		}
		// Any exception during writing, upload, conversion or write-back also ends here with
		// false.
		return false;
	}

	/**
	 * import cloud contacts to local device
	 * @param cloudContacts cloud data of the contacts that need to be imported
	 * @return states of imports
	 */
	public Boolean importContact(ContactData cloudContacts) {
		// get cached serverID from local device and mapping serverID to cloud
		// data
		ContactData localData = mLocalDatabaseProcessor.getServerIDsMap();
		// Locally cached server IDs are mapped onto the cloud contacts. Every added contact is
		// then marked STATE_ADD, while synced contacts keep their state.
		Convertor.updateServerID(cloudContacts.getAddedContacts(),
				localData.getContacts());
		// set the flag that sychronized state is new for all the insert contacts
		for (String key : cloudContacts.getAddedContacts().keySet()) {
			PersonContact person = cloudContacts.getAddedContacts().get(key);
			person.setState(LocalDatabaseBuilder.ContactState.STATE_ADD.ordinal());
		}
		Convertor.updateServerID(cloudContacts.getSyncedContacts(),
				localData.getContacts());
		return mUserContactDataProcessor.importFullContacts(cloudContacts);
	}

	/**
	 * delete contact full data on cloud and clear the local sync state
	 * 
	 * @return whether the cloud contacts were deleted
	 */
	public boolean clearCloudContact(String reserId) {
		ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
				.getDataHandler();
		try {
			// Local sync state is dropped only after the server reports the deletion succeeded.
			if (dataHandler.deleteFullContacts(reserId)) {
				mLocalDatabaseProcessor.clearLocalDB();
				StatusCache.setContactTimestamp(0L);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * recovery contact full data to data of spectied record
	 * 
	 * @return states of recovered contact full data
	 */
	public boolean recoveryToRecord(String targetRid, String rid) {
		ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
				.getDataHandler();
		try {
			if (dataHandler.recoveryToRecord(rid, targetRid))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	public int getCloudDeletedContactCount(String strTimestamp) {
		ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
				.getDataHandler();
		try {
			return dataHandler.getDeletedContactsCount(strTimestamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -1 marks failure, which keeps it apart from a real count of zero.
		return -1;
	}

	public int getCloudDiffContactCount(String strTimestamp) {
		Log.i(TAG, "同步时间  "+strTimestamp);
		ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
				.getDataHandler();
		try {
			// The diff count comes from the handler's full-count call for the given timestamp.
			return dataHandler.getFullContactsCount(strTimestamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public String addRecord(String strComment) {
		ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
				.getDataHandler();
		try {
			return dataHandler.AddRecord(strComment);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ArrayList<Record> getRecords(String strTimeStamp, int limit) {
		ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
				.getDataHandler();
		try {
			// The limit is sent as its decimal string.
			return dataHandler.getRecords(strTimeStamp, String.valueOf(limit));
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Boolean recoveryDeletedContacts(String rid, String... ids) {
		try {
			Long lFile = System.currentTimeMillis();
			File file = FileUtils.getCacheDir(mService, true);
			File dirTemp = new File(file, "json");
			dirTemp.mkdirs();
			// The file name is the current time in milliseconds, in a json folder under the cache
			// dir. It is deleted once the server call returns.
			File temp = new File(dirTemp, lFile.toString() + ".dat");
			FileWriter writer = new FileWriter(temp);
			ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
					.getDataHandler();
			// rid and each id are written unquoted, so they must already be JSON number text. rid
			// "7" with ids "3","5" gives {"rid":7,"contact_ids":[3,5]}, and no ids gives an empty
			// array.
			writer.append(String.format("{\"rid\":%s,\"contact_ids\":[", rid));
			boolean bFlag = false;
			for (String strVal : ids) {
				// Puts a comma before every id except the first.
				if (bFlag) {
					writer.append(',');
				} else {
					bFlag = true;
				}
				writer.append(strVal);
			}
			writer.append("]}");
			// Flushed and closed before the file goes to the handler, so the handler gets the
			// complete document.
			writer.flush();
			writer.close();
			boolean bSucceed = dataHandler.recoveryDeletedContanct(rid, temp);
			temp.delete();
			return bSucceed;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	private void calcContactData(HashMap<String, PersonContact> contacts) {
		for (String key : contacts.keySet()) {
			PersonContact person = contacts.get(key);
			// Only persons with an empty data code get one computed, and existing codes are kept.
			if (person.getDataCode().length() == 0) {
				person.setDataCode(person.calcContactCode());
			}
		}
	}

	public Boolean deleteLocalPersons(String[] rawIDs) {
		Boolean bFlag = true;
		for (String strVal : rawIDs) {
			// &= keeps deleting after a failure. The result is true only if every deletion
			// succeeded, and it is true for an empty array.
			bFlag &= mUserContactDataProcessor.deletePerson(strVal);
		}
		return bFlag;
	}

	public Object getRecordDetails(String revId) {
		ContactSyncHandler dataHandler = (ContactSyncHandler) mBackupInstance
				.getDataHandler();
		// Saved before the request so the finally block can put it back.
		Long timeStamp = StatusCache.getContactTimestamp();
		try {
			HttpResponse response = dataHandler.getRecordDeatils(
					SyncEnvironment.getToken(), revId);
			String strResponse = EntityUtils.toString(response.getEntity());
			return mContactJsonReaderHelper.parseRecordDeatils(strResponse);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Restored in finally so the cached contact timestamp is the same after this call as
			// before it, whether the request and parsing succeed or throw. A null response throws
			// inside the try, so the method returns null.
			StatusCache.setContactTimestamp(timeStamp);
		}
		return null;
	}

	public ContactData getConflictedContact() {
		return mUserContactDataProcessor
				.getConflicteData(mLocalDatabaseProcessor);
	}

	public ContactData getConflictedContact(ContactData data) {
		return mUserContactDataProcessor.getConflicteData(data);
	}

	public Object deleteLocalPersonsBatch(String[] rawIDs) {
		return mUserContactDataProcessor.deletePersonsBatch(rawIDs);
	}

	public Object mergeContact(ContactData cloudData, ContactData localData) {
		ContactData localContacts = localData;
		Convertor.mergeContact(cloudData, localContacts);
		// The local data is changed in place and returned.
		return localContacts;
	}

	public int getLocalFullCount() {
		return mUserContactDataProcessor.getLocalFullCount();
	}

}
