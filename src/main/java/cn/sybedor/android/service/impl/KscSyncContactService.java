/*
 * Runs contact backup and sync requests from remote clients on one dedicated background thread.
 * Each client call is checked against the logged-in account, wrapped as a SyncOperation around a
 * handler message, and queued. ContactSyncHandler then dispatches the message code to the matching
 * ContactSyncOperator method, which reports back through the caller's ISyncOperationCallback.
 * Account and connectivity events reload or clear the shared SyncEnvironment and StatusCache
 * state. The "autosync.action.contact" action queues an automatic merge. onCreate must run before
 * any client call, because it builds the operator, thread and handler that every call uses.
 */
package cn.sybedor.android.service.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.IContactSyncService;
import cn.sybedor.android.service.aidl.ISyncOperationCallback;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.backup.common.SyncHandler;
import cn.sybedor.android.service.backup.common.SyncOperation;
import cn.sybedor.android.service.backup.common.SyncOperator;
import cn.sybedor.android.service.backup.contact.ConflictedPerson;
import cn.sybedor.android.service.backup.contact.ContactDBObserver;
import cn.sybedor.android.service.backup.contact.ContactSyncInstance;
import cn.sybedor.android.service.backup.contact.ContactSyncOperator;
import cn.sybedor.android.service.backup.contact.ContactSyncProvider;
import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;

import java.util.ArrayList;

/**
 * Binder stub for IContactSyncService that also acts as a sub-service of the host KscService, from
 * which it receives events and actions.
 */
public class KscSyncContactService extends IContactSyncService.Stub 
implements IKscService, IAccountServiceDef {
	static final String TAG = "KscSyncContactService";
	
	
	/**
	 * Rule values that a caller passes to mergeContactsAsync, and that travel as the message
	 * object; mergeContactsAuto always uses MERGE_CONTACT_RULE_AUTO (2).
	 */
	public static final int MERGE_CONTACT_RULE_UPLOAD   = 0;
    public static final int MERGE_CONTACT_RULE_DOWNLOAD = 1;
    public static final int MERGE_CONTACT_RULE_AUTO     = 2;

	/**
	 * Message codes that become Message.what for each queued operation and select the branch in
	 * ContactSyncHandler.doOperation; each value must stay distinct.
	 */
	private static final int MSG_GET_LOCAL_DIFF_CONTACT         = 1002;
	private static final int MSG_GET_LOCAL_FULL_CONTACT         = 1003;
	private static final int MSG_GET_CLOUD_DIFF_CONTACT         = 1004;
	private static final int MSG_GET_CLOUD_FULL_CONTACT         = 1005;
	private static final int MSG_GET_LOCAL_DIFF_CONTACT_COUNT   = 1006;
	private static final int MSG_GET_LOCAL_FULL_CONTACT_COUNT   = 1007;
	private static final int MSG_GET_CLOUD_DIFF_CONTACT_COUNT   = 1008;
	private static final int MSG_GET_CLOUD_DELETED_CONTACT      = 1009;
	private static final int MSG_GET_CLOUD_DELETED_CONTACT_COUNT= 1010;
	private static final int MSG_GET_CLOUD_FULL_CONTACT_COUNT   = 1011;
	private static final int MSG_MERGE_CONTACTS                 = 1012;
	private static final int MSG_GET_CONFLICTED_CONTACT         = 1013;
	private static final int MSG_IMPORT_CONFLICTED_PERSON       = 1014;
	private static final int MSG_GET_RECORDS                    = 1015;
	private static final int MSG_RECOVERY_TO_RECORD             = 1016;
	private static final int MSG_RECOVERY_DELETED_CONTACTS      = 1017;
	private static final int MSG_MERGE_CONTACTS_AUTO            = 1018;
	private static final int MSG_DELETE_CLOUD_CONTACTS          = 1019;
	private static final int MSG_DELETE_LOCAL_CONTACTS          = 1020;
	/**
	 * Declared last but numbered lowest; doOperation accepts this code and does nothing with it.
	 */
	private static final int MSG_GET_SYNC_STATUS				= 1001;

	/**
	 * Runs on the contact sync HandlerThread, so the operator methods it calls run one at a time
	 * in queue order.
	 */
	private class ContactSyncHandler extends SyncHandler {
		public ContactSyncHandler(Looper looper, SyncOperator operator) {
			super(looper, operator);
		}

		@Override
		public void doOperation(Message msg) {
			// The cast holds because init is the only place that builds this handler, and it
			// always passes a ContactSyncOperator.
			ContactSyncOperator operator = (ContactSyncOperator)mOperator;
			
			switch (msg.what)
			{
				case MSG_GET_SYNC_STATUS:
					break;
				case MSG_GET_LOCAL_DIFF_CONTACT:
					operator.getLocalDiffContact();
					break;

				case MSG_GET_LOCAL_FULL_CONTACT:
					operator.getLocalFullContact();
					break;

				case MSG_GET_CLOUD_DIFF_CONTACT:
					operator.getCloudDiffContact();
					break;

				case MSG_GET_CLOUD_FULL_CONTACT:
					operator.getCloudFullContact();
					break;

				case MSG_GET_LOCAL_DIFF_CONTACT_COUNT:
					operator.getLocalDiffContactCount();
					break;

				case MSG_GET_LOCAL_FULL_CONTACT_COUNT:
					operator.getLocalFullContactCount();
					break;

				case MSG_GET_CLOUD_DIFF_CONTACT_COUNT:
					operator.getCloudDiffContactCount();
					break;

				case MSG_GET_CLOUD_DELETED_CONTACT:
					operator.getCloudDeletedContact();
					break;

				case MSG_GET_CLOUD_DELETED_CONTACT_COUNT:
					operator.getCloudDeletedContactCount();
					break;

				case MSG_GET_CLOUD_FULL_CONTACT_COUNT:
					operator.getCloudFullContactCount();
					break;

				case MSG_MERGE_CONTACTS:
					operator.mergeContacts();
					// After a merge finishes, pending merge messages and queued operations of both
					// merge kinds are dropped, so requests that piled up during this merge do not
					// start another one straight away.
					this.removeMessages(msg.what);
					mOpQueue.clean(msg.what);
					this.removeMessages(MSG_MERGE_CONTACTS_AUTO);
					mOpQueue.clean(MSG_MERGE_CONTACTS_AUTO);
					break;

				case MSG_GET_CONFLICTED_CONTACT:
					operator.getConflictedContact();
					break;

				case MSG_IMPORT_CONFLICTED_PERSON:
					operator.importConflictedPerson();
					break;

				case MSG_GET_RECORDS:
					operator.getRecords();
					break;

				case MSG_RECOVERY_TO_RECORD:
					operator.recoveryToRecord();
					break;

				case MSG_RECOVERY_DELETED_CONTACTS:
					operator.recoveryDeletedContacts();
					break;

				case MSG_DELETE_CLOUD_CONTACTS:
					operator.deleteCloudContacts();
					break;

				case MSG_DELETE_LOCAL_CONTACTS:
					operator.clearLocalContacts();
					break;

				case MSG_MERGE_CONTACTS_AUTO:
					// Mark the merge as self-initiated while it runs
					try {
						SyncEnvironment.setContactSelf(true);
						// Takes the SyncOperation carried in msg.obj and makes it current, so the
						// operator reports the auto merge's progress through that operation's
						// receiver.
						SyncOperation op = (SyncOperation) msg.obj;
						operator.setCurrentOperation(op);
						operator.mergeContacts();
						// Mirrors the manual merge branch: once an auto merge is done, pending
						// manual and auto merges are both discarded.
						this.removeMessages(MSG_MERGE_CONTACTS);
						mOpQueue.clean(MSG_MERGE_CONTACTS);
						this.removeMessages(msg.what);
						mOpQueue.clean(msg.what);
					} finally {
						// Clears the self flag even when mergeContacts throws, so the next merge
						// is not wrongly marked as self-initiated.
						SyncEnvironment.setContactSelf(false);
					}
					break;
			}
		}
	}

    private static final String CONYACT_THREAD_NAME = "CONTACT_SYNC_THREAD";
    public static final String CONTACT_DATA = "contact_data";
    
    /**
     * Host service that supplies event registration and the "account" sub-service lookup.
     */
    KscService mService = null;
    ContactSyncInstance mContactSyncInstance = null;
    ContactSyncOperator mSyncOperator = null;
    ContactSyncHandler mHandler;

    HandlerThread mThread;
    
    /**
     * Holds the last instance built; getSubService hands it out to code that has no reference to
     * this object.
     */
    static KscSyncContactService sSubService = null;
    
    /**
     * Stores the host and publishes this object through the static getSubService accessor.
     */
    public KscSyncContactService(KscService service) {
	    mService = service;
	    sSubService = this;
    }

    /**
     * Declares the account sub-service as a dependency; getAccount and onReceiveEvent look it up
     * under the name "account".
     */
    public static String[] getDepends() {
    	return new String[]{"account"};
    }
    
	@Override
	public void onCreate() {
		// Subscribes to account lifecycle and connectivity events, which onReceiveEvent handles,
		// and to the auto-sync action, which onReceiveAction handles.
		mService.registerEventListener("IAccountService.LOGINED", this);
		mService.registerEventListener("IAccountService.LOGOUT", this);
		mService.registerEventListener("IAccountService.EXPIRED", this);
		mService.registerEventListener("IAccountService.CURRENT_CHANGED", this);
		mService.registerEventListener("IAccountService.DELETE", this);
		mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this); 
        mService.registerActionListener("autosync.action.contact", this);
        // Builds the operator, thread and handler last; the client methods use mSyncOperator and
        // mHandler without null checks.
        init();
	}

	@Override
	public void onStart() {
	}
	
	/**
	 * Creates the operator only while it is null, and a fresh thread and handler only when no
	 * thread is alive, so repeat calls keep the existing objects.
	 */
	private void init() {
		if (mSyncOperator == null) {
			mContactSyncInstance = new ContactSyncInstance(mService);
			mSyncOperator = new ContactSyncOperator(mContactSyncInstance, mService);
		}
		if (mThread == null || !mThread.isAlive()) {
			mThread = new HandlerThread(CONYACT_THREAD_NAME);
			mThread.start();
	
			// getLooper blocks until the just-started thread has prepared its looper, so the
			// handler is bound to a live looper.
			mHandler = new ContactSyncHandler(mThread.getLooper(), mSyncOperator);
		}
	}

	@Override
	public void onDestroy() {
		mService.unregisterEventListener("IAccountService.LOGINED", this);
		mService.unregisterEventListener("IAccountService.LOGOUT", this);
		mService.unregisterEventListener("IAccountService.EXPIRED", this);
		mService.unregisterEventListener("IAccountService.CURRENT_CHANGED", this);
		mService.unregisterEventListener("IAccountService.DELETE", this);
		mService.unregisterEventListener("KscService.CONNECTIVITY_CHANGE", this);
        mService.unregisterActionListener("autosync.action.contact");
        // Stops the content observer that loadState may have registered for automatic sync.
        ContactSyncProvider provider = (ContactSyncProvider)mContactSyncInstance.getDataProvider();
        provider.unregContactObserver();

		// Runs after the listeners are removed, so no event arrives once the operator has been
		// nulled.
		destory();
	}

	/**
	 * Login, account switch and connectivity change reload per-account state; expiry, logout and
	 * account deletion all drop the operator cache and the shared SyncEnvironment and StatusCache
	 * state.
	 */
	@Override
	public void onReceiveEvent(IKscService service, Intent intent) {
		String event = intent.getAction();
		// Login and a switch of account reload the saved state for the account named in the
		// intent, a connectivity change (which names none) for the current account.
		if (TextUtils.equals("IAccountService.LOGINED", event)
		|| TextUtils.equals("IAccountService.CURRENT_CHANGED", event)
		|| TextUtils.equals("KscService.CONNECTIVITY_CHANGE", event))
       {
            // Uses the account named in the intent when one is present, otherwise the current one;
            // loadState still ignores it unless it is the current, logged-in account.
            String account = intent.hasExtra("IKscService.ACCOUNT") ? intent.getStringExtra("IKscService.ACCOUNT")
                    : ((KscAccountService) mService.getSubService("account")).getCurrentAccount();
             loadState(account);
        }
		else if (TextUtils.equals("IAccountService.EXPIRED", event))
		{
			mSyncOperator.cleanCache();
	        SyncEnvironment.clear();
	        StatusCache.clear();
		}
		else if (TextUtils.equals("IAccountService.LOGOUT", event)
				|| TextUtils.equals("IAccountService.DELETE", event))
		{
	        mSyncOperator.cleanCache();
	        SyncEnvironment.clear();
	        StatusCache.clear();
		}
    }

	@Override
	public void onEventSent(Intent event) {
	}

	@Override
	public void onReceiveAction(Intent intent) {
        String act = intent.getAction();
        // Only the contact auto-sync action is handled; other actions are ignored.
        if( TextUtils.equals(act, "autosync.action.contact") ) {
            Log.i(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\u0536\ufffd\ufffd\ufffd\ufffd\ufffd");
            // Passing false means the merge is queued only when automatic contact sync is switched
            // on in SyncEnvironment.
            mergeContactsAuto(false);
        }
	}

	@Override
	public long needKeepService() {
		// Always returns 0 to the host.
		return 0;
	}
	
	public ContactSyncOperator getSyncOperator()
    {
        return mSyncOperator;
    }
    public static KscSyncContactService getSubService()
    {
        return sSubService;
    }

	/**
	 * Restores the saved settings for an account into the shared environment: auto-sync flag,
	 * Wi-Fi-only flag and the two contact timestamps. It then refreshes the operator's sync
	 * status.
	 */
	void loadState(String account) {
        String acc = getAccount(account);
        // getAccount yields null unless the account is the current, logged-in one, so state is
        // never loaded for another user.
        if ( TextUtils.isEmpty(acc) )
            return;
        mSyncOperator.setAccount(acc);
        String TAG_NAME = this.getClass().getSimpleName();
        Log.i(TAG_NAME, "load state");
        LocalDatabaseProcessor processor = LocalDatabaseProcessor.getInstance();
        Boolean isContAutoSync = processor.isAutomatically("contact_auto");
        Log.i(TAG_NAME + " isAutomatically", isContAutoSync.toString());
        SyncEnvironment.setContactAuto(isContAutoSync);
        // The contact database observer is registered only when auto sync is on, so local contact
        // changes can start automatic merges.
        if(isContAutoSync)
        {
            ContactSyncProvider provider = ( ContactSyncProvider )mContactSyncInstance.getDataProvider();
            provider.regContactObserver();
        }
        Boolean isContactOnlyWifi = processor.isWifiOnly("contact_onlywifi");
        Log.i(TAG_NAME + " isWifiOnly", isContactOnlyWifi.toString());
        SyncEnvironment.setContactWifiOnly(isContactOnlyWifi);
        String time = processor.getValue("tm_contact");
        // A missing or empty stored value becomes timestamp 0; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        StatusCache.setContactTimestamp(TextUtils.isEmpty(time)? 0 : Long.parseLong(time));
        time = processor.getValue("tm_contact_user");
        StatusCache.setContactUserTimestamp(TextUtils.isEmpty(time) ? 0 : Long.parseLong(time));
        // Runs last, so the status is computed from the account and timestamps set above.
        mSyncOperator.updateSyncStatus();		
    }
	
	/**
	 * Quits the sync looper and releases the operator and the sync instance. A later init would
	 * rebuild them because its null checks pass again.
	 */
	void destory() {	
		if(mThread != null) {
			// getLooper can return null once the thread has ended, hence the check before quit.
			Looper looper = mThread.getLooper();
			if(looper != null)
				looper.quit();
			mThread = null;
		}
		
		mSyncOperator.cleanCache();
		mSyncOperator = null;
		mContactSyncInstance = null;
		
		// Clears the token held in the shared SyncEnvironment together with the operator.
		SyncEnvironment.setToken(null);
	}
	
	/**
	 * The account argument is not consulted. A new receiver is registered and then sent the
	 * current working status at once, so it starts with the present state.
	 */
	@Override
	public void regProgressReceiver(String account, ISyncOperationCallback receiver) {
	    if (receiver != null) {
	        Log.i("regProgressReceiver", "regProgressReceiver");
	        mSyncOperator.regProgressReceiver(receiver);
	        mSyncOperator.getCurrentWorkingStatus(receiver);
	    }
	}

	@Override
	public boolean unregProgressReceiver(String account, ISyncOperationCallback receiver) {
	    // Returns false for a null receiver without touching the operator.
	    return receiver != null ? mSyncOperator.unregProgressReceiver(receiver) : false;
	}

	/**
	 * Replies to a receiver for another account with SYNC_NOT_CURRENT_ACCOUNT_ERROR rather than
	 * with status.
	 */
	@Override
	public void getCurrentWorkingStatus(String account,
	        ISyncOperationCallback receiver) {
	    if (receiver != null) {
	        if( !mSyncOperator.isCurrentAccount(account) ) {
	            mSyncOperator.dispatchError(SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, receiver);
	        } else {
	            mSyncOperator.getCurrentWorkingStatus(receiver);
	        }
	    }
	}

	/**
	 * Returns the call time in milliseconds instead of an operation id, and -1 for a null
	 * receiver; no account check is made.
	 */
	@Override
	public long getSyncStatusAsync(String account, ISyncOperationCallback receiver) {
	    if (receiver == null) 
	        return -1;
	    mSyncOperator.getSyncStatus(receiver);
	    // The status request is already handed to the operator before this timestamp is taken.
	    return System.currentTimeMillis();
	}
	
	/**
	 * The settings methods act only for the current account. For any other account the setters do
	 * nothing, and the getters return false, or -1 for getLastSyncTime.
	 */
	@Override
	public void setBackupAutomatically(String account, boolean automatically) {
	    if( mSyncOperator.isCurrentAccount(account) )
	        mSyncOperator.setBackupAutomatically("contact_auto", automatically);
	}

	@Override
	public boolean isBackupAutomatically(String account) {
	    return mSyncOperator.isCurrentAccount(account) ? 
	            mSyncOperator.isBackupAutomatically() : false;
	}

	@Override
	public void setBackupWifiOnly(String account, boolean wifiOnly) {
	    if( mSyncOperator.isCurrentAccount(account) )
	        mSyncOperator.setBackupWifiOnly("contact_onlywifi", wifiOnly);
	}

	@Override
	public boolean isBackupWifiOnly(String account) {
	    return mSyncOperator.isCurrentAccount(account) ?
	            mSyncOperator.isBackupWifiOnly() : false;
	}
	
    @Override
    public void cancel(String account, long opid) {
        if( mSyncOperator.isCurrentAccount(account) ) {
            mSyncOperator.cancel(opid);
        }
    }

	@Override
	public long getLastSyncTime(String account) {
	    return mSyncOperator.isCurrentAccount(account) ? 
	            mSyncOperator.getUserLastSyncTime() : -1;
	}

	/**
	 * Each of the following query methods only picks a message code and result type for
	 * execOperationAsync, which does the checks and queuing.
	 */
	@Override
	public long getLocalDiffContactAsync(String account, ISyncOperationCallback receiver) {
	    return execOperationAsync(account, receiver, MSG_GET_LOCAL_DIFF_CONTACT, OperationResult.ResultType.RT_DEFAULT);
	}

	@Override
	public long getLocalFullContactAsync(String account, ISyncOperationCallback receiver) {
	    return execOperationAsync(account, receiver, MSG_GET_LOCAL_FULL_CONTACT, OperationResult.ResultType.RT_DEFAULT);
	}
	
	/**
	 * Paging resets go straight to the operator, with no account check and no queuing.
	 */
	@Override
	public void beginCloudPaging(String account) {
	    mSyncOperator.beginCloudPaging();
	}
	
	@Override
	public void beginLocalPaging(String account) {
	    mSyncOperator.beginLocalPaging();
	}

	@Override
	public long getCloudDiffContactAsync(String account, ISyncOperationCallback receiver) {
	    return execOperationAsync(account, receiver, MSG_GET_CLOUD_DIFF_CONTACT, OperationResult.ResultType.RT_DEFAULT); 
	}

	@Override
	public long getCloudNewestContactAsync(String account, ISyncOperationCallback receiver) {
       return execOperationAsync(account, receiver, MSG_GET_CLOUD_FULL_CONTACT, OperationResult.ResultType.RT_DEFAULT);
	}

	@Override
	public long getCloudDeletedContactAsync(String account, ISyncOperationCallback receiver) {
       return execOperationAsync(account, receiver, MSG_GET_CLOUD_DELETED_CONTACT, OperationResult.ResultType.RT_DEFAULT); 
	}

	@Override
	public long getCloudDeletedContactCountAsync(String account, ISyncOperationCallback receiver) {
       return execOperationAsync(account, receiver, MSG_GET_CLOUD_DELETED_CONTACT_COUNT, OperationResult.ResultType.RT_DEFAULT); 
	}

	@Override
	public long getCloudFullContactCountAsync(String account, ISyncOperationCallback receiver) {
       return execOperationAsync(account, receiver, MSG_GET_CLOUD_FULL_CONTACT_COUNT, OperationResult.ResultType.RT_DEFAULT); 
	}

	@Override
	public long getCloudDiffContactCountAsync(String account, ISyncOperationCallback receiver) {
       return execOperationAsync(account, receiver, MSG_GET_CLOUD_DIFF_CONTACT_COUNT, OperationResult.ResultType.RT_DEFAULT); 
	}

	@Override
	public long getLocalDiffContactCountAsync(String account, ISyncOperationCallback receiver) {
       return execOperationAsync(account, receiver, MSG_GET_LOCAL_DIFF_CONTACT_COUNT, OperationResult.ResultType.RT_DEFAULT); 
	}

	@Override
	public long getLocalFullContactCountAsync(String account, ISyncOperationCallback receiver) {
       return execOperationAsync(account, receiver, MSG_GET_LOCAL_FULL_CONTACT_COUNT, OperationResult.ResultType.RT_DEFAULT); 
	}

	/**
	 * The merge rule travels as a boxed Integer in the message object; progress is reported with
	 * RT_PROGRESS.
	 */
	@Override
	public long mergeContactsAsync(String account, int rule, ISyncOperationCallback receiver) {
		return execOperationAsync(account, receiver, MSG_MERGE_CONTACTS, OperationResult.ResultType.RT_PROGRESS, rule);
	}

	@Override
	public long getConflictedContactAsync(String account,  ISyncOperationCallback receiver) {
       return execOperationAsync(account, receiver, MSG_GET_CONFLICTED_CONTACT, OperationResult.ResultType.RT_CONFLICTEDLIST); 
	}

	@Override
	public long importConflictedPersonAsync(String account, Bundle contact, ISyncOperationCallback receiver) {
        // The Bundle needs this class loader to unparcel the ConflictedPerson stored under
        // CONTACT_DATA; the unpacking happens before the account check.
        contact.setClassLoader(getClass().getClassLoader());
        ConflictedPerson cp = (ConflictedPerson) contact.get(CONTACT_DATA);
		return execOperationAsync(account, receiver, MSG_IMPORT_CONFLICTED_PERSON, OperationResult.ResultType.RT_DEFAULT, cp);
	}
	
	@Override
	public void cancelConflictedPerson(String account, Bundle contact) {
	    if( mSyncOperator.isCurrentAccount(account) ) {
	        contact.setClassLoader(getClass().getClassLoader());
	        ConflictedPerson cp = (ConflictedPerson) contact.get(CONTACT_DATA);
	        mSyncOperator.cancelConflictedPerson(cp);
	    }
	}

	@Override
	public long getRecordsAsync(String account, ISyncOperationCallback receiver) {
       return execOperationAsync(account, receiver, MSG_GET_RECORDS, OperationResult.ResultType.RT_RECORDLIST); 
	}

	@Override
	public long recoveryToRecordAsync(String account, String rid, ISyncOperationCallback receiver) {
		return execOperationAsync(account, receiver, MSG_RECOVERY_TO_RECORD, OperationResult.ResultType.RT_PROGRESS, rid);
	}

	@Override
	public long recoveryDeletedContactsAsync(String account, Bundle contacts, ISyncOperationCallback receiver) {
        contacts.setClassLoader(getClass().getClassLoader());
        // The id list is read under the same CONTACT_DATA key used for conflicted contacts.
        ArrayList<String> list = contacts.getStringArrayList(CONTACT_DATA);
		// toArray(new String[0]) returns an array of the list's size, so a list of ["a","b"] is
		// sent as a String[2].
		return execOperationAsync(account, receiver, MSG_RECOVERY_DELETED_CONTACTS, OperationResult.ResultType.RT_DEFAULT, 
		        list.toArray(new String[0]));
	}
	
	@Override
	public long deleteCloudContactsAsync(String account, ISyncOperationCallback receiver) {
		return execOperationAsync(account, receiver, MSG_DELETE_CLOUD_CONTACTS, OperationResult.ResultType.RT_DEFAULT);
	}
	
	@Override
	public long deleteLocalContactsAsync(String account, ISyncOperationCallback receiver) {
		return execOperationAsync(account, receiver, MSG_DELETE_LOCAL_CONTACTS, OperationResult.ResultType.RT_DEFAULT);
	}

	// Queues an automatic merge when auto sync is on or the caller forces it
	public void mergeContactsAuto(boolean self){
	    // self forces the merge regardless of the auto-sync setting; the account check used by the
	    // client methods is not applied here.
	    if( SyncEnvironment.isContactAuto() || self ){
    	    ContactDBObserver.ContactChangedReceiver receiver = new ContactDBObserver.ContactChangedReceiver();
    	    // Progress goes to a ContactDBObserver.ContactChangedReceiver rather than to a client
    	    // callback.
    	    SyncOperation op = new SyncOperation(mHandler.obtainMessage(MSG_MERGE_CONTACTS_AUTO),
    	    		OperationResult.ResultType.RT_PROGRESS, receiver);
    	    op.setMsgObj(MERGE_CONTACT_RULE_AUTO);
    	    // Queued through runOperationDelayed instead of runOperation.
    	    mHandler.runOperationDelayed(op);
	    }    	    
	}
	
	public void setDataCacheValidate(boolean recplace) {
	    mSyncOperator.setDataCacheValidate(false);
	}
	
	/**
	 * Returns -1 for a null receiver with no callback. For an account that is not current it also
	 * returns -1, after sending SYNC_NOT_CURRENT_ACCOUNT_ERROR to the receiver. Otherwise the
	 * operation is queued and its id returned, which cancel takes.
	 */
	long execOperationAsync(String account, ISyncOperationCallback receiver, int msg, OperationResult.ResultType resultType) {
        if (receiver == null) {
            return -1;
        }
        
        // Requests for an account other than the operator's current one are rejected before
        // anything is queued.
        if( !mSyncOperator.isCurrentAccount(account) ) {
            mSyncOperator.dispatchError(SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, receiver); 
            return -1;
        }
        
        SyncOperation op = new SyncOperation(mHandler.obtainMessage(msg), 
                resultType, receiver);
        mHandler.runOperation(op);
        // The id is returned at once; the operation's result arrives later through the receiver.
        return op.getOpID();
	}
	
	/**
	 * Same checks and return values as the overload above, but also stores param as the message
	 * object for the operator to read.
	 */
	long execOperationAsync(String account, ISyncOperationCallback receiver, int msg, OperationResult.ResultType resultType, Object param) {
        if (receiver == null) {
            return -1;
        }
        
        if( !mSyncOperator.isCurrentAccount(account) ) {
            mSyncOperator.dispatchError(SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, receiver); 
            return -1;
        }
        
        SyncOperation op = new SyncOperation(mHandler.obtainMessage(msg), 
                resultType, receiver);
        op.setMsgObj(param);
        mHandler.runOperation(op);
        return op.getOpID();
	}
	
	/**
	 * Returns the current account only if it is non-empty, equals the argument and is logged in.
	 * For example, current "a" with argument "b" gives null, and argument "a" gives "a" only while
	 * "a" is logged in.
	 */
	String getAccount(String account) {
        KscAccountService accountServ = (KscAccountService)mService.getSubService("account");
        String currAccount = accountServ.getCurrentAccount();
        if ( currAccount == null || TextUtils.isEmpty(currAccount) ) {
            currAccount = null;
        } else  if ( !currAccount.equals(account) ) {
            currAccount = null;
        } else {
            if ( !accountServ.isLogined(currAccount) ) {
                currAccount = null;
            }
        }
        return currAccount;
    }
}
