/*
 * Keeps a per-account SQLite tracking table ("contact_table") alongside the system contacts
 * provider, plus a small per-account settings table ("environment_table"). A sync pass reads live
 * contacts with readContacts. mergeLocalContacts then compares each contact's data code with the
 * stored row and sorts the contacts into added, synced, updated and removed maps on the
 * ContactData. After the server round trip, writeBackSyncResult rewrites the tracked rows inside
 * one transaction. The static helpers reach the database through the instance stored by the most
 * recent constructor call, so an instance must be created before they are used.
 */
package cn.sybedor.android.service.backup.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.contact.LocalDatabaseBuilder.ContactState;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.MoreCloseables;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;

public class LocalDatabaseProcessor {
	/**
	 * Also publishes itself as the shared instance that getInstance and the static helpers read;
	 * constructing a second processor replaces it.
	 */
	public LocalDatabaseProcessor(Context context){
		mContext = context;
		// Opens "ksc_contact.db" at schema version 3, with LocalDatabaseBuilder handling creation
		// and upgrades.
		mDBHelper = new DatabaseHelper(mContext, "ksc_contact.db", 3, new LocalDatabaseBuilder());
		sLocalDatabaseProcessor = this;
	}
	
	public DatabaseHelper getLocalDBHelper() {
		return mDBHelper;
	}
	
	public static final String DIRECTORY_PARAM_KEY;
	public static final String SORT_KEY_PRIMARY;
	public static final int DIRECTORY_DEFAULT;
	// Looked up by reflection because these constants are missing on older API levels
	static {
		// When a reflective lookup below fails, its constant keeps this default of null or 0
		// instead of failing class loading.
		String directoryParamKey = null;
		String sortKeyPrimary = null;
		int directoryDefault = 0;
		try {
			Field field = ContactsContract.class.getField("DIRECTORY_PARAM_KEY");
			directoryParamKey = (String) field.get(null);
		}
		catch (Exception e) {
		}
		try {
			Field field = ContactsContract.Contacts.class.getField("SORT_KEY_PRIMARY");
			sortKeyPrimary = (String) field.get(null);
		}
		catch (Exception e) {
		}
		try {
			@SuppressWarnings("rawtypes")
			Class directoryClass = Class.forName("android.provider.ContactsContract.Directory");
			Field field = directoryClass.getField("DEFAULT");
			directoryDefault = field.getInt(null);
		}
		catch (Exception e) {
		}
		DIRECTORY_PARAM_KEY = directoryParamKey;
		SORT_KEY_PRIMARY = sortKeyPrimary;
		DIRECTORY_DEFAULT = directoryDefault;
	}
	
	/**
	 * Returns null if the contacts query yields no cursor or the outer loop throws. A failure
	 * while reading one contact only skips that contact, so the result can be partial.
	 */
	public ContactData readContacts(Boolean ignoreSim){
		ContactData contactData = new ContactData(mContext);
		Cursor personCursor = null;
		Cursor contactCursor = null;
		String dataSelection = "";
		if(ignoreSim){
			// Rows whose account type contains "sim", case-insensitively through LIKE, are
			// excluded; rows with no account type are kept.
			dataSelection += "account_type NOT LIKE '%sim%' or account_type is null";
		}
		try {
			ContentResolver cr = mContext.getContentResolver();
			Uri uri;
			String sortOrder;
			// From API 11 the query targets the default directory and sorts by the primary sort
			// key; below that, the reflected constants may be null, so neither is used.
			if (Build.VERSION.SDK_INT >= 11) {
				uri = ContactsContract.Contacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(DIRECTORY_PARAM_KEY, String.valueOf(DIRECTORY_DEFAULT)).build();
				sortOrder = SORT_KEY_PRIMARY;
			}
			else {
				uri = ContactsContract.Contacts.CONTENT_URI.buildUpon().build();
				sortOrder = null;
			}
            personCursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, sortOrder);
            if (personCursor == null){
            	return null;
            }
            while(personCursor.moveToNext()){
            	try{
	            	int contact_id = personCursor.getInt(0);
	            	uri = ContactsContract.Data.CONTENT_URI;
	        		// The contact id is an int read from the provider, so it is concatenated
	        		// straight into the selection; the SIM filter is parenthesised because it
	        		// contains an OR.
	        		String selection = "contact_id=" + contact_id;
	                if(!TextUtils.isEmpty(dataSelection)){
	                	selection += " and ("+dataSelection+")";
	                }
	                contactCursor = cr.query(uri, ContactConst.ContactContentConst, selection, null, null);
	        		// The continue still runs the finally block, so the per-contact cursor is
	        		// closed on every path.
	        		if(contactCursor == null || contactCursor.getCount() <= 0) continue;
	
	                while(contactCursor.moveToNext()){
	                	String mime = contactCursor.getString(contactCursor.getColumnIndex("mimetype"));
	                	String contactID = contactCursor.getString(contactCursor.getColumnIndex("contact_id"));
	                	// ContactData.addValue consumes one data row, dispatching on its MIME
	                	// type, and groups it under the owning contact ID.
	                	contactData.addValue(mime, contactCursor, contactID);
	                }
            	}
            	catch(Exception e){
            		e.printStackTrace();
            		continue;
            	}
				finally{
            		MoreCloseables.closeQuietly(null, contactCursor);
            	}
             }
		}
           catch(Exception e){
           	e.printStackTrace();
           	contactData = null;
           }
		finally{
        		MoreCloseables.closeQuietly(null, personCursor);
           }
		return contactData;
	}
	
	/**
	 * Copies the stored server and local IDs onto each contact whose row exists for the current
	 * account. Contacts without a row keep their values, and any exception ends the loop early
	 * without being rethrown.
	 */
	public void readRelatedInfo(ContactData contactData)
	{
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			for(String rawid : contactData.getContacts().keySet()){
				PersonContact person = contactData.getContacts().get(rawid);
				String strSelection = "contact_id=" + person.getContactID();
				strSelection += " and extension=?";
				Cursor cursor = null;
				try {
					cursor = db.query("contact_table", 
							new String[]{"server_id", "local_id"},
							strSelection, 
							new String[]{accountArg()}, 
							null,
							null,
							null);
					if(cursor.getCount()>0){
						cursor.moveToNext();
						person.setServerID(cursor.getLong(0));
						person.setLocalID(cursor.getLong(1));
					}
				} finally {
					MoreCloseables.closeQuietly(null, cursor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Same as readContacts, but when the read succeeds it also classifies each contact against the
	 * tracking table.
	 */
	public ContactData readContactsDiff(Boolean ignoreSim){
		ContactData contactData = readContacts(ignoreSim);
		if (contactData != null) {
			mergeLocalContacts(contactData);
		}
		return contactData;
	}

	/**
	 * Returns null when contacts cannot be read; otherwise returns JSON built by
	 * ContactJsonWriterHelper. With diffData the JSON contains only the merged differences,
	 * without it every contact.
	 */
	public Writer exportContacts(Boolean ignoreSim, Boolean diffData)
	{
		ContactData contactData = readContacts(ignoreSim);
		if (contactData == null) {
			return null;
		}
		Writer writer = new CharArrayWriter();
		ContactJsonWriterHelper jsonWriter = new ContactJsonWriterHelper(mContext, writer);
		if(diffData)
		{
			mergeLocalContacts(contactData);
			writer = jsonWriter.writeDiffContacts(contactData, "");
		}
		else
		{
			writer = jsonWriter.writeFullContacts(contactData, "");
		}
		return writer;
	}
	
	/**
	 * Marks every tracked row as a removal candidate first, then removes each candidate whose
	 * contact is still present. Whatever remains in the removed map is a tracked contact that no
	 * longer exists on the device. For example, rows for contact ids 5 and 7 and a live contact
	 * stored under key 5 leave only 7 in the removed map.
	 */
	private Boolean mergeLocalContacts(ContactData contactData){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDBHelper.getWritableDatabase();
			String strSelection = "";
			strSelection += "extension=?";
			cursor = db.query("contact_table", new String[]{"server_id", "local_id", "contact_id", "data_code"}, strSelection, new String[]{accountArg()}, null, null, null);
			HashMap<String, PersonContact> delContacts = contactData.getRemovedContacts();
			HashMap<String, PersonContact> contacts = contactData.getContacts();
			while(cursor.moveToNext()){
				PersonContact person = new PersonContact();
				// A removal candidate carries only ids, the state and the old data code, which is
				// all the removed map needs.
				person.setState(ContactState.STATE_REMOVE.ordinal());
				person.setServerID(cursor.getLong(0));
				person.setLocalID(cursor.getLong(1));
				person.setDataCode(cursor.getString(3));
				// Candidates are keyed by the numeric contact_id rendered as a decimal string.
				String key = Long.valueOf(cursor.getLong(2)).toString();
				person.setContactID(key);
				delContacts.put(key, person);
			}
			// The transaction wraps only the per-contact lookups; it is ended in the finally block
			// whether or not setTransactionSuccessful was reached.
			beginTransaction(db);
			// The %s is later filled with the contact ID by String.format, while the account is
			// still bound through the single "?".
			String sqlSelection = strSelection + " and contact_id=%s";
			for(String key : contacts.keySet()){
				PersonContact person = contacts.get(key);
				String personSelection = String.format(sqlSelection, person.getContactID());
				Cursor personCursor = null;
				try {
					// The data code is recomputed from the freshly read fields so it can be
					// compared with the code stored on the last sync.
					person.setDataCode(person.calcContactCode());
					personCursor = db.query("contact_table", null, personSelection, new String[]{accountArg()}, null, null, null);
					updateLocalDBData(db, personCursor, contactData, person, person.getContactID());
					// Removal from the candidates happens only after a successful classification;
					// if an exception is thrown, that contact stays in the removed map.
					delContacts.remove(key);
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					MoreCloseables.closeQuietly(null, personCursor);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (db != null) {
				endTransaction(db);
			}
			MoreCloseables.closeQuietly(null, cursor);
		}
		return true;
	}
	
	private void beginTransaction(SQLiteDatabase db){
		db.beginTransaction();
	}
	
	private void endTransaction(SQLiteDatabase db){
		db.endTransaction();
	}
	
	/**
	 * Scopes every query to the current sync account; String.valueOf turns a null account into the
	 * text "null" rather than throwing.
	 */
	private static String accountArg() {
		return String.valueOf(SyncEnvironment.getAccount());
	}
	
	/**
	 * Chooses a bucket for the contact: no row means added; an unchanged code with server id 0
	 * also means added, because it was never uploaded; an unchanged code with a server id means
	 * synced; a changed code means updated. Both added cases set STATE_SYNCED as the state value.
	 */
	private Boolean updateLocalDBData(SQLiteDatabase db, Cursor cursor, ContactData contactData, PersonContact person, String rawid)
	{
		if(cursor.getCount() == 0){
			person.setState(ContactState.STATE_SYNCED.ordinal());
			contactData.getAddedContacts().put(rawid, person);
		}else{
			// The query selected every column, so indices 1, 2 and 4 rely on the table's column
			// order: server_id, local_id and data_code.
			cursor.moveToNext();
			person.setLocalID(cursor.getLong(2));
			person.setServerID(cursor.getLong(1));
			String oldCode = cursor.getString(4);
			if(oldCode.equals(person.getDataCode())){
				if (person.getServerID() == 0) {
					person.setState(ContactState.STATE_SYNCED.ordinal());
					contactData.getAddedContacts().put(rawid, person);
				} else {
					person.setState(ContactState.STATE_SYNCED.ordinal());
					contactData.getSyncedContacts().put(rawid, person);
				}
			}else{
				person.setState(ContactState.STATE_UPDATE.ordinal());
				contactData.getUpdatedContacts().put(rawid, person);
			}
		}
		return true;
	}
	/**
	 * Works as an upsert: it updates the account's row for this contact and inserts a new one only
	 * when no row was changed. An empty contact ID returns false; otherwise it returns true even
	 * if the insert itself fails.
	 */
	public static Boolean insertLocalDB(SQLiteDatabase db, PersonContact person, String contactID){
		if(TextUtils.isEmpty(contactID)) return false;
		ContentValues cv = new ContentValues();
		cv.put("server_id", person.getServerID());
		cv.put("local_id", person.getLocalID());
		cv.put("contact_id", contactID);
		cv.put("contact_state", person.getState());
		cv.put("data_code", person.getDataCode());
		cv.put("version", person.getVersion());
		cv.put("extension", accountArg());
		int retid = db.update("contact_table", cv, "contact_id="+contactID+" and extension=?", new String[]{accountArg()});
		if (retid <= 0) {
			db.insert("contact_table", null, cv);
		}
		return true;
	}
	/**
	 * Uses the shared instance's writable database, so it only works after a processor has been
	 * constructed.
	 */
	public static Boolean insertLocalDB(PersonContact person, String contactID){
		SQLiteDatabase db = sLocalDatabaseProcessor.getLocalDBHelper().getWritableDatabase();
		return insertLocalDB(db, person, contactID);
	}
	/**
	 * Touches only an existing row; it returns false when no row matches and never inserts.
	 */
	public static Boolean updateLocalDBItem(SQLiteDatabase db, PersonContact person, String rawContactID){
		ContentValues cv = new ContentValues();
		cv.put("data_code", person.getDataCode());
		cv.put("ignore", person.isIgnore());
		cv.put("contact_state", person.getState());
		int retid = db.update("contact_table", cv, "contact_id="+rawContactID+" and extension=?", new String[]{accountArg()});
		if (retid > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	public static Boolean updateLocalDBItem(PersonContact person){
		SQLiteDatabase db = sLocalDatabaseProcessor.getLocalDBHelper().getWritableDatabase();
		return updateLocalDBItem(db, person, person.getContactID());
	}
	/**
	 * Fills server id, local id and stored data code from the first matching row and returns true;
	 * returns false when there is no row. If the lookup throws, the person is given a freshly
	 * computed data code when it has none.
	 */
	public Boolean updatePersonInfo(PersonContact person, String rawContactID){
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String strSelection = "contact_id=" + rawContactID;
			strSelection += " and extension=?";
			cursor = db.query("contact_table", 
					new String[]{"server_id", "local_id", "data_code"}, 
					strSelection, 
					new String[]{accountArg()}, 
					null,
					null,
					null);
			if(cursor.getCount() == 0){
				return false;
			}
			cursor.moveToFirst();
			person.setServerID(cursor.getLong(0));
			person.setLocalID(cursor.getLong(1));
			person.setDataCode(cursor.getString(2));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if(TextUtils.isEmpty(person.getDataCode())){
				person.setDataCode(person.calcContactCode());
			}
		} finally {
			MoreCloseables.closeQuietly(null, cursor);
		}
		return false;
	}
	
	/**
	 * Returns true when at least one row for this contact and account was deleted.
	 */
	public static Boolean deleteLocalDBItem(SQLiteDatabase db, String rawContactID){
		int retId = db.delete("contact_table", "contact_id="+rawContactID+" and extension=?", new String[]{accountArg()});
		if (retId > 0) {
			return true;
		}
		else {
			return false;
		}

	}
	public static Boolean setContactState(SQLiteDatabase db, String contactID, ContactState state){
		ContentValues cv = new ContentValues();
		// The state is stored as the enum ordinal, so reordering ContactState would change the
		// meaning of stored values.
		cv.put("contact_state", state.ordinal());
		int retid = db.update("contact_table", cv, "contact_id="+contactID+" and extension=?", new String[]{accountArg()});
		
		if (retid > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The item is used as a column name, so it must name a real contact_table column; the
	 * overloads differ only in the value type written.
	 */
	public static Boolean setLocalDBItemProp(SQLiteDatabase db, String contactID, String item, String value){
		ContentValues cv = new ContentValues();
		cv.put(item, value);
		
		int retid = db.update("contact_table", cv, "contact_id="+contactID+" and extension=?", new String[]{accountArg()});
		if (retid > 0) {
			return true;
		}
		else {
			return false;
		}
		
	}
	/**
	 * Same as the db overload, but runs on the shared instance's writable database.
	 */
	public static Boolean setLocalDBItemProp(String contactID, String item, String value){
		SQLiteDatabase db = sLocalDatabaseProcessor.getLocalDBHelper().getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(item, value);
		
		int retid = db.update("contact_table", cv, "contact_id="+contactID+" and extension=?", new String[]{accountArg()});
		if (retid > 0) {
			return true;
		}
		else {
			return false;
		}
		
	}
	public static Boolean setLocalDBItemProp(SQLiteDatabase db, String contactID, String item, int value){
		ContentValues cv = new ContentValues();
		cv.put(item, value);
		
		int retid = db.update("contact_table", cv, "contact_id="+contactID+" and extension=?", new String[]{accountArg()});
		if (retid != 0) {
			return true;
		}
		else {
			return false;
		}
		
	}

	public static Boolean setLocalDBItemProp(SQLiteDatabase db, String contactID, String item, Long value){
		ContentValues cv = new ContentValues();
		cv.put(item, value);
		
		int retid = db.update("contact_table", cv, "contact_id="+contactID+" and extension=?", new String[]{accountArg()});
		if (retid != 0) {
			return true;
		}
		else {
			return false;
		}
		
	}
	
	/**
	 * Returns the column's value as text from the first matching row, or null when there is no row
	 * or the query fails.
	 */
	public static String getLocalDBItemProp(String contactID, String item){
		SQLiteDatabase db = sLocalDatabaseProcessor.getLocalDBHelper().getWritableDatabase();
		Cursor cursor = null;
		try {
			String strSelection = "contact_id="+contactID+" and extension=?";
			cursor = db.query("contact_table", new String[]{item}, strSelection, new String[]{accountArg()}, null, null, null);
			if(cursor.getCount() == 0){
				return null;
			} else {
				cursor.moveToNext();
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			MoreCloseables.closeQuietly(null, cursor);
		}
		
	}
	
	/**
	 * Maps stored rows by server id. Rows are ordered by server_id and a later row replaces an
	 * earlier one with the same key, so several rows with server id 0 collapse into one entry.
	 */
	public ContactData getServerIDsMap() {
		ContactData contactData = new ContactData();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			cursor = db.query("contact_table", 
					new String[]{"server_id", "contact_id", "local_id", "contact_state"},
					"extension=?", 
					new String[]{accountArg()}, 
					null,
					null,
					"server_id");
			HashMap<String, PersonContact> contacts = contactData.getContacts();
			PersonContact contact;
			Long serverID;
			Long contactID;
			Long localID;
			while(cursor.moveToNext()){
				serverID = cursor.getLong(0);
				contactID = cursor.getLong(1);
				localID = cursor.getLong(2);
				contact = new PersonContact();
				contact.setLocalID(localID);
				contact.setServerID(serverID);
				contact.setContactID(contactID.toString());
				contacts.put(serverID.toString(), contact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MoreCloseables.closeQuietly(null, cursor);
		}
		return contactData;
	}

	/**
	 * Builds the same records as getServerIDsMap but keys them by contact id, so each tracked
	 * contact appears once.
	 */
	public ContactData getContactIDsMap() {
		ContactData contactData = new ContactData();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			cursor = db.query("contact_table", 
					new String[]{"server_id", "contact_id", "local_id", "contact_state"},
					"extension=?", 
					new String[]{accountArg()}, 
					null,
					null,
					"server_id");
			HashMap<String, PersonContact> contacts = contactData.getContacts();
			PersonContact contact;
			Long serverID;
			Long contactID;
			Long localID;
			while(cursor.moveToNext()){
				serverID = cursor.getLong(0);
				contactID = cursor.getLong(1);
				localID = cursor.getLong(2);
				contact = new PersonContact();
				contact.setLocalID(localID);
				contact.setServerID(serverID);
				contact.setContactID(contactID.toString());
				contacts.put(contactID.toString(), contact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MoreCloseables.closeQuietly(null, cursor);
		}
		return contactData;
	}
	
	/**
	 * Returns true only when every write-back step completed and the transaction was marked
	 * successful; any exception rolls the whole pass back.
	 */
	public Boolean writeBackSyncResult(UserContactDataProcessor systemPersonProcessor,
			ContactData conData, Boolean shouldInsertAfter) {
		Boolean ret = false;
		SQLiteDatabase db = null;
		try {
			db = mDBHelper.getWritableDatabase();
			beginTransaction(db);
			// Only the synced map is written back, whatever the states of its entries.
			writeBackSyncResult(systemPersonProcessor, conData.getSyncedContacts(), db);
			db.setTransactionSuccessful();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				endTransaction(db);
			}
		}
		return ret;
	}
	
	/**
	 * Works in two passes. The first deletes each entry's old row, and for removals also deletes
	 * the system contact through its raw contact id. After insertComplete, the second pass
	 * resolves every entry's current contact ID from its raw contact id and stores it again as
	 * synced.
	 */
	private void writeBackSyncResult(UserContactDataProcessor systemPersonProcessor,
			HashMap<String, PersonContact> table, SQLiteDatabase db) {
		for(String rawid : table.keySet()){
			PersonContact personInfo = table.get(rawid);
			ContactState curState = ContactState.values()[personInfo.getState()];
			switch (curState) {
			case STATE_ADD:
			case STATE_SYNCED:
			case STATE_UPDATE:
				deleteLocalDBItem(db, personInfo.getContactID());
				break;
			case STATE_REMOVE:
				// A removal is keyed by its map key rather than by the person's contact ID, unlike
				// the other states.
				deleteLocalDBItem(db, rawid);
				systemPersonProcessor.deletePerson(personInfo.getRawContactID());
				break;
			default:
				break;
			}
		}
		
		// Called between the two passes so the contact IDs looked up next reflect the system
		// processor's finished work.
		systemPersonProcessor.insertComplete();
		PersonContact insertPersonInfo;
		String contactID;
		for (String rawid : table.keySet()) {
			insertPersonInfo = table.get(rawid);
			contactID = systemPersonProcessor.getContactID(insertPersonInfo.getRawContactID());
			insertPersonInfo.setContactID(contactID);
			insertPersonInfo.setState(ContactState.STATE_SYNCED.ordinal());
			// An entry whose resolved contact ID is empty gets no tracking row, because
			// insertLocalDB rejects it.
			insertLocalDB(insertPersonInfo, contactID);
		}
	}

	/**
	 * Recomputes the data code of every contact without touching the database.
	 */
	public void calcContactData(ContactData contactData) {
		for(String rawid : contactData.getContacts().keySet()){
			PersonContact person = contactData.getContacts().get(rawid);
			person.setDataCode(person.calcContactCode());
		}
	}

	/**
	 * Deletes only the current account's tracking rows; the settings table is left unchanged.
	 */
	public void clearLocalDB() {
		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			db.delete("contact_table", "extension=?", new String[]{accountArg()});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setAutoBackup(String item, Boolean bBackup) {
    	ContentValues cv = new ContentValues();
    	// Flags are stored as "1" or "0" text in the property column under the item's name.
    	cv.put("property", bBackup?"1":"0");
    	setValue(item, cv);
    }
    /**
     * An unset flag reads as false; a stored value that is not an integer makes Integer.parseInt
     * throw.
     */
    public Boolean isAutomatically(String item) {
    	String prop = getValue(item);
		if(prop == null) {
			return false;
		}
		return Integer.parseInt(prop.toString()) != 0?true : false;
    	
    }
    
    public void setOnlyWifi(String item, Boolean onlyWifi) {
    	ContentValues cv = new ContentValues();
    	cv.put("property", onlyWifi?"1":"0");
		setValue(item, cv);
    }
    
    /**
     * Unlike isAutomatically, an unset flag reads as true, so Wi-Fi-only is the default.
     */
    public Boolean isWifiOnly(String item) {
    	String prop = getValue(item);
		if(prop == null) {
			return true;
		}
		return Integer.parseInt(prop.toString()) != 0?true : false;
    }
	
	/**
	 * Looks up the property stored under name=strColumn for the current account, returning null
	 * when none exists or the query fails.
	 */
	public String getValue(String strColumn) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String strSelection = "account=?"
					+ " and name=?";
			cursor = db.query("environment_table", 
					new String[]{"property"}, 
					strSelection, 
					new String[]{accountArg(), strColumn}, 
					null,
					null,
					null);
			if(cursor != null){
				if(cursor.getCount() == 0) {
					return null;
				} else {
					cursor.moveToFirst();
					return cursor.getString(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MoreCloseables.closeQuietly(null, cursor);
		}
		return null;
	}
	
	public String getValue(String strColumn, String subItem) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			String strSelection = "account=?";
			String[] selectionArgs = new String[]{accountArg()};
			// strColumn is used as a column name, not a value. If either argument is empty, only
			// the account filter applies and the first property row of the account is returned.
			if(!TextUtils.isEmpty(strColumn) && !TextUtils.isEmpty(subItem)){
				strSelection += " and " + strColumn + "=?";
				selectionArgs = new String[]{accountArg(), subItem};
			}
			cursor = db.query("environment_table", 
					new String[]{"property"}, 
					strSelection, 
					selectionArgs, 
					null,
					null,
					null);
			if(cursor != null){
				if(cursor.getCount() == 0) {
					return null;
				} else {
					cursor.moveToFirst();
					return cursor.getString(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MoreCloseables.closeQuietly(null, cursor);
		}
		return null;
	}
	
	/**
	 * Updates the account's row first and inserts only when no row changed. For the insert it adds
	 * account and name to the caller's ContentValues, which therefore comes back modified.
	 */
	public void setValue(String item, ContentValues cv) {
		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			int ret = db.update("environment_table", cv, "account=?"+" and name=?", new String[]{accountArg(), item});
			if (ret < 1)
			{
				cv.put("account", accountArg());
				cv.put("name", item);
				db.insert("environment_table", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setValue(String item, String value) {
		ContentValues cv = new ContentValues();
		cv.put("property", value);
		setValue(item, cv);
	}
	
	protected Context mContext;
	DatabaseHelper mDBHelper;
	
	/**
	 * Set by each constructor call; the static helpers and getInstance read it, and it is null
	 * until the first processor is built.
	 */
	static LocalDatabaseProcessor sLocalDatabaseProcessor = null;
	public static LocalDatabaseProcessor getInstance() {
		return sLocalDatabaseProcessor;
	}
}
