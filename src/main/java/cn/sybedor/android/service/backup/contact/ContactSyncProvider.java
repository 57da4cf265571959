/*
 * Forwards contact backup operations to a ContactSyncEngine. Most public methods pass their
 * arguments unchanged to the engine built in init, so init must run before them. It also manages
 * automatic backup: a ContactDBObserver on the contacts data URI plus a repeating alarm that
 * broadcasts CONTACT_AUTO_BACKUP to AutoBackupReceiver, registered and cancelled as a pair. The
 * Wi-Fi-only setting is saved through LocalDatabaseProcessor and copied into SyncEnvironment.
 */
package cn.sybedor.android.service.backup.contact;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.backup.common.AutoBackupReceiver;
import cn.sybedor.android.service.backup.common.BaseBackupDataProvider;
import cn.sybedor.android.service.backup.common.BaseBackupInstance;
import cn.sybedor.android.service.backup.common.IBackupInstance;
import cn.sybedor.android.service.backup.common.SyncEnvironment;

import java.io.Writer;
import java.util.ArrayList;

public class ContactSyncProvider extends BaseBackupDataProvider {
	/**
	 * Stays null until init runs; every forwarding method depends on it.
	 */
	ContactSyncEngine mContactSyncEngine;
	KscService mService;
	
	/**
	 * mObserver and mSender are non-null only while automatic backup is registered.
	 */
	ContactDBObserver mObserver = null;
	PendingIntent mSender = null;

	/**
	 * Action placed on the alarm broadcast intent.
	 */
	public static final String CONTACT_AUTO_BACKUP = "contact_auto_backup";
	public ContactSyncProvider(KscService service) {
		super();
		this.mService = service;
	}

	@Override
	public void init(IBackupInstance baseInstance) {
		// mInstance and mHandlers are inherited; the cast throws if the instance is not a
		// BaseBackupInstance.
		this.mInstance = (BaseBackupInstance) baseInstance;
		mContactSyncEngine = new ContactSyncEngine(mService, (BaseBackupInstance)baseInstance);
		// Each init starts from an empty handler list.
		mHandlers = new ArrayList<>();
	}

	@Override
	public void writeData(Object event, Object dataWraper, Object... param) {
		// The extra param values are dropped, so the base class receives only event and
		// dataWraper.
		super.writeData(event, dataWraper);
	}


	
	/*
	 * 获取云端通讯录，limit是读取过程中的中间数据条数 
	 */
	public ContactData getCloudContact(int limit) {
		return mContactSyncEngine.getCloudContact(limit);
	}
	
	/*
	 * 获取云端某时间之后的差异通讯录，limit同上
	 */
	public ContactData getCloudContactDiff(String timeStamp, int limit) {
		return mContactSyncEngine.getCloudContactDiff(timeStamp, limit);
	}
	
	public Boolean recoveryToRecord(String recordId, Boolean isClear,
			String from) {
		// isClear is not used; only recordId and from reach the engine.
		return mContactSyncEngine.recoveryToRecord(recordId, from);
	}
	
	
	/*
	 * 获取本地全部通讯录
	 */
	public ContactData getLocalContact(Boolean all) {
		return mContactSyncEngine.getLocalContacts(all);
	}
	
	public ContactData getLocalContactDiff(Boolean all) {
		return mContactSyncEngine.getLocalContactsDiff(all);
	}
	
	public Boolean clearLocalContact() {
		return mContactSyncEngine.clearLocalContact();
	}
	
	public Writer exportContactDiff(Boolean all) {
		// The second engine argument is true for a diff export and false for a full export.
		return mContactSyncEngine.exportContact(all, true);
	}
	
	public Writer exportContactFull(Boolean all) {
		return mContactSyncEngine.exportContact(all, false);
	}
	
	
	public Boolean sendContactData(ContactData contacts, Boolean isFull,
			String recordId) {
		return mContactSyncEngine.uploadContactData(contacts, isFull, recordId);
	}
	
	public Boolean importContact(ContactData contacts) {
		return mContactSyncEngine.importContact(contacts);
	}
	
	public ContactData overrideCloud(ContactData contacts) {
		return mContactSyncEngine.overrideCloudContacts(contacts);
	}

	public ContactData overrideLocal(ContactData contacts) {
		return mContactSyncEngine.overrideLocalContacts(contacts);
	}

	public ContactData calcRepeat(ContactData cloudContacts, ContactData localContacts) {
		return mContactSyncEngine.calcRepeat(cloudContacts, localContacts);
	}
	
	public Boolean clearCloudContact(String recordId) {
		return mContactSyncEngine.clearCloudContact(recordId);
	}

	public Object getCloudDeletedContact(String timeStamp, int limit) {
		return mContactSyncEngine.getCloudContactDeleted(timeStamp, limit);
	}
	
	public int getCloudDeletedContactCount(String timeStamp) {
		return mContactSyncEngine.getCloudDeletedContactCount(timeStamp);
	}
	
	public int getCloudDiffContactCount(String timeStamp) {
		return mContactSyncEngine.getCloudDiffContactCount(timeStamp);
	}

	public Object getRecords(String timeStamp, int limit) {
		return mContactSyncEngine.getRecords(timeStamp, limit);
	}
	
	public Object recoveryDeletedContacts(String timeStamp, String... deletedID) {
		return mContactSyncEngine.recoveryDeletedContacts(timeStamp, deletedID);
	}
	
	public Object deleteLocalPersons(String[] contactIds) {
		return mContactSyncEngine.deleteLocalPersonsBatch(contactIds);
	}

	public Object getRecordDetails(String revId) {
		return mContactSyncEngine.getRecordDetails(revId);
	}
	

	public void regContactObserver() 
	{
		// Registering again first calls unregister, which removes the old observer, cancels the
		// alarm and nulls mSender, so no second observer is added and a fresh PendingIntent is
		// built below.
		if( mObserver!=null )
			unregContactObserver();
				
	    // Passing true to registerContentObserver below also reports changes on URIs under
	    // ContactsContract.Data.
	    mObserver = new ContactDBObserver(null);
		mService.getContentResolver()
		.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, mObserver);	
		
		if( mSender==null )
		{
			Intent intent = new Intent(mService, AutoBackupReceiver.class);
			intent.setAction(CONTACT_AUTO_BACKUP);
			
			mSender = PendingIntent.getBroadcast(mService, 0, intent, 0);
		}			
		
		AlarmManager alarm = 
			(AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
		// The first alarm is due right away at the current elapsed time. ELAPSED_REALTIME does not
		// wake the device, so a due alarm waits until the device is awake.
		long begintime = SystemClock.elapsedRealtime();
		// repeat every 30 minutes
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, begintime, 
				1800000L, mSender);
	}
	
	public void unregContactObserver(){		
		// Each part is released on its own, so calling this with nothing registered does nothing.
		if ( mObserver != null ) {
			mService.getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
		
		if( mSender!=null )
		{
			AlarmManager alarm = 
				(AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(mSender);
			mSender = null;
		}		
	}	
	
	public Object getConflictedContact() {
		return mContactSyncEngine.getConflictedContact();
	}
	
	public ContactData getConflictedContactEx(ContactData data) {
		// Calls the engine overload that takes ContactData, unlike getConflictedContact.
		return mContactSyncEngine.getConflictedContact(data);
	}
	
	public void setBackupWifiOnly(boolean onlyWifi) 
	{
		// The setting is both saved and applied to SyncEnvironment, so both parts change together.
		LocalDatabaseProcessor.getInstance().setOnlyWifi(
				"contact_onlywifi", onlyWifi);		
		SyncEnvironment.setContactWifiOnly(onlyWifi);
	}
	
	public void setBackupAutomatically(boolean isAutoBackup)
	{
		// true registers the observer and alarm (re-registering if already active), and false
		// removes both.
		if( isAutoBackup )
			regContactObserver();
		else
			unregContactObserver();
	}
	
	public String addRecord()
	{
		// Always passes an empty string to the engine.
		return mContactSyncEngine.addRecord("");
	}
	
	public Object mergeContact(ContactData cloudData, ContactData localData)
	{
		return mContactSyncEngine.mergeContact(cloudData, localData);
	}
	
	public int getLocalFullCount()
	{
		return mContactSyncEngine.getLocalFullCount();
	}
}
