/*
 * Describes the contact_remote table, which holds a version, source id, data info, sync state and
 * account for each record. It takes its column names from ContactSyncData, so both tables use the
 * same names. The column type sets feed the AbsData constructor when a Cursor row is wrapped.
 * BUILDER creates the table, and getBaseUri resolves to the table's path under KssProvider's
 * content URI.
 */
package cn.sybedor.android.provider.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.util.HashSet;

public class ContactRemoteData extends AbsData{
	
	static final String TABLE_NAME = "contact_remote";
	static final String CONTENT_NAME = TABLE_NAME;

	/**
	 * Names are shared with ContactSyncData so a column has the same name in both tables; unlike
	 * contact_sync there is no cid, data_set, visable, join_sid, display_name or hash column here.
	 */
	public static final String CONTACT_VERSION = ContactSyncData.CONTACT_VERSION; //=> cver
	static final String SOURCE_ID = ContactSyncData.SOURCE_ID; //=> sid
	static final String DATA_INFO = ContactSyncData.DATA_INFO;
	static final String STATE = ContactSyncData.STATE;
	static final String ACCOUNT = ContactSyncData.ACCOUNT;
	static final String ACCOUNT_TYPE = ContactSyncData.ACCOUNT_TYPE;
	
	/**
	 * These state values differ from ContactSyncData's: here 0 and 1 mean unsynced and synced,
	 * while there 0 and 1 mean new and modified.
	 */
	public static final int STATE_UNKNOW =-1;
	public static final int STATE_UNSYNCED = 0;
	public static final int STATE_SYNCED = 1;
	
	/**
	 * State and version are int columns and the id, info and account fields are strings; the long
	 * and bool sets stay empty.
	 */
	private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
	private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
	private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
	private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
	static {
		
		COLUMNS_INT.add("_id");
		COLUMNS_INT.add(CONTACT_VERSION);
		
		COLUMNS_STR.add(SOURCE_ID);
		COLUMNS_STR.add(DATA_INFO);
		
		COLUMNS_INT.add(STATE);
		COLUMNS_STR.add(ACCOUNT);
		COLUMNS_STR.add(ACCOUNT_TYPE);
	}
	
	private static Uri sContentUri = null;

	static Uri getContentUri() {
		if (sContentUri == null) {
			sContentUri = Uri.withAppendedPath(KssProvider.getContentUri(), CONTENT_NAME);
		}
		return sContentUri;
	}
	
	public ContactRemoteData(Cursor data) {
		super(data, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG,COLUMNS_BOOL);
	}

    static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
        @Override
        public void createTable(Context context, SQLiteDatabase db) {
        	StringBuilder sb = new StringBuilder();
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            
            sb.append(CONTACT_VERSION).append(" INTEGER NOT NULL, ");
            sb.append(SOURCE_ID).append(" TEXT NOT NULL, ");
            sb.append(DATA_INFO).append(" TEXT NOT NULL, ");
            // A row inserted without a state starts at 0, which is STATE_UNSYNCED.
            sb.append(STATE).append(" INTEGER NOT NULL DEFAULT 0, ");
            sb.append(ACCOUNT).append(" TEXT, ");
            sb.append(ACCOUNT_TYPE).append(" TEXT");
            
            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }
    };


	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}
}
