/*
 * Describes the dup_index table, whose rows tie a contact id, and optionally one of its data rows,
 * to a data type and a text value to match on. The static column sets tell AbsData which columns
 * to read as ints or strings when a Cursor row is wrapped. BUILDER creates the table, and
 * getBaseUri points instances at the table's path under KssProvider's content URI.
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

public class ContactIndexData extends AbsData{
	
	static final String TABLE_NAME = "dup_index";
	static final String CONTENT_NAME = TABLE_NAME;
	
	static final String CONTACT_ID = "cid";
	public static final String CONTACT_DATA_ID = "did";
	static final String DATA_TYPE = "type";
	static final String VALUE = "match";
	/**
	 * Column names grouped by type for the AbsData constructor; the long and bool sets stay empty
	 * for this table.
	 */
	private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
	private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
	private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
	private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
	static {
		COLUMNS_INT.add("_id");
		COLUMNS_INT.add(CONTACT_ID);
		COLUMNS_INT.add(CONTACT_DATA_ID);
		COLUMNS_INT.add(DATA_TYPE);

		COLUMNS_STR.add(VALUE);
	}
	
	private static Uri sContentUri = null;

	/**
	 * Built on the first call from KssProvider's content URI plus the table name, then reused on
	 * later calls.
	 */
	static Uri getContentUri() {
		if (sContentUri == null) {
			sContentUri = Uri.withAppendedPath(KssProvider.getContentUri(), CONTENT_NAME);
		}
		return sContentUri;
	}
	
	public ContactIndexData(Cursor data) {
		super(data, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG,COLUMNS_BOOL);
	}

    static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
        @Override
        public void createTable(Context context, SQLiteDatabase db) {
        	StringBuilder sb = new StringBuilder();
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            
            sb.append(CONTACT_ID).append(" INTEGER NOT NULL, ");
            sb.append(CONTACT_DATA_ID).append(" INTEGER, ");
            // A row inserted without a type gets -1, and did is the only nullable column besides
            // the key.
            sb.append(DATA_TYPE).append(" INTEGER NOT NULL DEFAULT -1, ");
            sb.append(VALUE).append(" TEXT NOT NULL");
            
            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }
    };

	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}
}
