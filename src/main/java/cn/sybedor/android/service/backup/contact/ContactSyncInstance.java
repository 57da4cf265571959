/*
 * Routes numbered contact-sync commands to a ContactSyncProvider. fire takes an integer code and
 * loosely typed arguments, converts each argument by toString-and-parse or by cast, calls the
 * matching provider method and returns its result as an Object. The constructor builds the handler
 * and provider from the service, hands both to the base class through initBackupInstance, and
 * stores itself in a static field that getInstance returns. Codes with no case here go to the base
 * class fire.
 */
package cn.sybedor.android.service.backup.contact;

import android.util.Log;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.backup.common.BaseBackupInstance;

public class ContactSyncInstance extends BaseBackupInstance{

	/**
	 * Command codes for fire. The values skip 105, 107, 109 and 110, and fire also handles the
	 * literal codes 1 and 2, so a new code must not reuse any value that already has a case.
	 */
	public static final int GET_CLOUD_CONTACT_FULL = 101;
	public static final int GET_CLOUD_CONTACT_DIFF = 102;
	public static final int GET_LOCAL_CONTACT_FULL = 103;
	public static final int GET_LOCAL_CONTACT_DIFF = 104;
	public static final int UPLOAD_CONTACT_DATA = 106;
	public static final int CLEAR_LOCAL_CONTACT = 108;
	public static final int IMPORT_CONTACT = 111;
	public static final int DELETE_CLOUD_CONTACT = 112;
	public static final int OVERRIDE_LOCAL_CONTACT = 113;
	public static final int OVERRIDE_CLOUD_CONTACT = 114;
	public static final int CALC_REPEAT = 115;
	public static final int GET_CLOUD_CONTACT_DELETED = 116;
	public static final int GET_CLOUD_CONTACT_DELETED_COUNT = 117;
	public static final int GET_CLOUD_CONTACT_DIFF_COUNT = 118;
	public static final int GET_CONTACTS_AT_TIME = 119;
	public static final int GET_CONTACTS_COUNT_AT_TIME = 120;
	public static final int GET_RECORDS = 121;
	public static final int RECOVERY_DELETED_CONTACTS = 122;
	public static final int RECOVERY_TO_RECORD  = 123;
	public static final int GET_CONFLICTED_CONTACT = 124;
	public static final int DELETE_LOCAL_PERSONS = 125;
	public static final int GET_RECORD_DETAILS = 126;
	public static final int GET_CONFLICTED_CONTACT_EX = 127;
	public static final int UPDATE_SYNC_CACHE = 128;
	public static final int ADD_RECORD = 129;	
	public static final int MERGE_CONTACT = 130;
	public static final int GET_LOCAL_CONTACT_FULL_COUNT = 131;
	

	

	private static final String TAG = "ContactBackupInstance";
	KscService mService;
	/**
	 * Shared instance read by getInstance; the constructor overwrites it, so any direct
	 * construction replaces it.
	 */
	private static ContactSyncInstance mInstance = null;
	public ContactSyncInstance(KscService service) {
		super();
		this.mService = service;
		
		// mHandler and mProvider are inherited fields, and both must exist before
		// initBackupInstance receives them.
		mHandler = new ContactSyncHandler(mService);
		mProvider = new ContactSyncProvider(mService);
		initBackupInstance(mProvider, mHandler, null);
		mInstance = this;
	}

	@Override
	public Object fire(int code, Object... args) {
		Log.i(TAG, "fire:" + code);
		Object result = null;

		// This cast runs for every code, including ones forwarded to super, so the provider must
		// still be a ContactSyncProvider.
		ContactSyncProvider contactSyncProvider = (ContactSyncProvider) mProvider;
		switch (code) {
		case GET_LOCAL_CONTACT_DIFF:
			// Reading an argument through toString accepts either a Boolean or a String.
			// parseBoolean gives true only for "true" in any case, so "yes" becomes false. A
			// missing argument throws ArrayIndexOutOfBoundsException, and a null one throws
			// NullPointerException.
			Boolean diff = Boolean.parseBoolean(args[0].toString());
			result = contactSyncProvider.getLocalContactDiff(diff);
			break;
		case GET_LOCAL_CONTACT_FULL:
			Boolean full = Boolean.parseBoolean(args[0].toString());
			result = contactSyncProvider.getLocalContact(full);
			break;
		case GET_LOCAL_CONTACT_FULL_COUNT:
			result = contactSyncProvider.getLocalFullCount();
			break;
		case GET_CLOUD_CONTACT_FULL:
			// parseInt accepts a value like 20 or "20" and throws NumberFormatException for "20.5"
			// or "abc".
			int limit = Integer.parseInt(args[0].toString());
			result = contactSyncProvider.getCloudContact(limit);
			break;
		case GET_CLOUD_CONTACT_DIFF_COUNT:
			String tstamp = args[0].toString();
			result = contactSyncProvider.getCloudDiffContactCount(tstamp);
			break;
		case GET_CLOUD_CONTACT_DELETED_COUNT:
			tstamp = args[0].toString();
			result = contactSyncProvider.getCloudDeletedContactCount(tstamp);
			break;
		case GET_CLOUD_CONTACT_DIFF:
			tstamp = args[0].toString();
			// Argument order here is the timestamp in args[0] and the integer limit in args[1].
			limit = Integer.parseInt(args[1].toString());
			result = contactSyncProvider.getCloudContactDiff(tstamp, limit);
			break;
		case UPLOAD_CONTACT_DATA:
			ContactData data = (ContactData) args[0];
			Boolean isFull = Boolean.parseBoolean(args[1].toString());
			// Arguments are args[0] the ContactData, args[1] the full-upload flag and args[2] the
			// record id.
			result = contactSyncProvider.sendContactData(data, isFull,	args[2].toString());
			break;
		case IMPORT_CONTACT:
			data = (ContactData) args[0];
			result = contactSyncProvider.importContact(data);
			break;
		case CLEAR_LOCAL_CONTACT:
			result = contactSyncProvider.clearLocalContact();
			break;
		case DELETE_CLOUD_CONTACT:
			result = contactSyncProvider.clearCloudContact(args[0].toString());
			break;
		case OVERRIDE_LOCAL_CONTACT:
			data = (ContactData) args[0];
			result = contactSyncProvider.overrideLocal(data);
			break;
		case OVERRIDE_CLOUD_CONTACT:
			data = (ContactData) args[0];
			result = contactSyncProvider.overrideCloud(data);
			break;
		case CALC_REPEAT:
			ContactData cloud = (ContactData) args[0];
			ContactData local = (ContactData) args[1];
			result = contactSyncProvider.calcRepeat(cloud, local);
			break;
		case GET_CLOUD_CONTACT_DELETED:
			String timeStamp = args[0].toString();
			result = contactSyncProvider.getCloudDeletedContact(timeStamp, Integer.parseInt(args[1].toString()));
			break;
		case RECOVERY_TO_RECORD:
			String record = args[0].toString();
			// isClear is fixed to false; the provider passes only the record id and args[1] on to
			// the engine.
			result = contactSyncProvider.recoveryToRecord(record, false, args[1].toString());
			break;
		case GET_RECORDS:
			String timeQuery =  args[0].toString();
			result = contactSyncProvider.getRecords(timeQuery, Integer.parseInt(args[1].toString()));
			break;
		case RECOVERY_DELETED_CONTACTS:
			// args[1] must itself be a String[], not spread elements, or the cast throws
			// ClassCastException.
			String[] dids = (String[]) args[1];
			result = contactSyncProvider.recoveryDeletedContacts(args[0].toString(), dids);
			break;
		case GET_RECORD_DETAILS:
			result = contactSyncProvider.getRecordDetails(args[0].toString());
			break;
		case DELETE_LOCAL_PERSONS:
			// Every argument counts as a person id. For example, fire(125, 7, "9") gives {"7",
			// "9"}, and with no arguments the array is empty.
			String[] personIDs = new String[args.length];			
			for (int i=0; i<args.length; i++) {
				personIDs[i] = args[i].toString();
			}
			result = contactSyncProvider.deleteLocalPersons(personIDs);
			break;
		case GET_CONFLICTED_CONTACT:
			result = contactSyncProvider.getConflictedContact();
			break;		
		case GET_CONFLICTED_CONTACT_EX:
			data = (ContactData)args[0];
			result = contactSyncProvider.getConflictedContactEx(data);
			break;	
		case ADD_RECORD:
			result = contactSyncProvider.addRecord();			
			break;	
		case UPDATE_SYNC_CACHE:
			break;	
		case MERGE_CONTACT:
			cloud = (ContactData)args[0];
			result = contactSyncProvider.mergeContact(cloud, (ContactData)args[1]);
			break;
		// set "only using wifi"
		case 1:
			// Both settings codes leave result null.
			contactSyncProvider.setBackupWifiOnly(Boolean.parseBoolean(args[0].toString()));
			break;
		// set "backup automatically"
		case 2:
			contactSyncProvider.setBackupAutomatically(Boolean.parseBoolean(args[0].toString()));
			break;
		default:
			// Unhandled codes return whatever the base class fire returns.
			result = super.fire(code, args);
			break;
		}
		return result;
	}
	/**
	 * Lazy and unsynchronized: the service argument is used only when no instance exists yet, and
	 * later calls ignore it.
	 */
	public static ContactSyncInstance getInstance(KscService service)
	{		
		if( mInstance==null )
			mInstance = new ContactSyncInstance(service);
		return mInstance;
	}


}
