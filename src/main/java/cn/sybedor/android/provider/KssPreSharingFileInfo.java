/*
 * Describes the layout of the sharingfileinfo table and how its rows are read. The DBBuilder
 * creates and drops the table. The static column sets tell AbsData which cursor columns to read as
 * strings, ints or longs. getContentUri gives the URI that getBaseUri hands to AbsData. The sets
 * are filled in the static block during class initialisation, so every instance sees the full
 * sets.
 */
package cn.sybedor.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.util.HashSet;

public class KssPreSharingFileInfo extends AbsData {
	public static final String TABLE_NAME = "sharingfileinfo";
	
	/**
	 * These are the values stored in COMMIT_STATE. UNCOMMIT equals the column's default of 0, so a
	 * row inserted without a state reads as uncommitted.
	 */
	public static final int UNCOMMIT = 0;
    public static final int COMMIT_UPDATA_SUCCESS = 1;
    public static final int COMMIT_UPDATA_FAIL = 2;
    public static final int COMMIT_DELETE_SUCCESS = 3;
    public static final int COMMIT_DELETE_FAIL = 4;

	public static final String NAME = "name";
	public static final String PATH = "path";
	public static final String FILEID = "fileid";
	public static final String PUBLICLINK_ID = "publiclink_id";
	public static final String LOCAL_PATH = "local_path";
	/**
	 * These are the column names AbsData reads as strings; the static block below fills this set.
	 */
	private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
	
	public static final String TYPE = "type";
	private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
	
	public static final String EXTRAS = "extras";
	
	public static final String SIZE = "size";
	private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
	
	public static final String COMMIT_STATE = "commit_state";
	
	/**
	 * This set stays empty, because no column of this table is read as a boolean.
	 */
	private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
	
    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.DBBuilder() {
		
		@Override
		public void createTable(Context context, SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();
			
			builder.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			builder.append(PUBLICLINK_ID).append(" TEXT, ");
			builder.append(NAME).append(" TEXT, ");
			builder.append(PATH).append(" TEXT, ");
			builder.append(FILEID).append(" TEXT, ");
			builder.append(LOCAL_PATH).append(" TEXT, ");
			builder.append(TYPE).append(" INTEGER, ");
			builder.append(EXTRAS).append(" TEXT, ");
			builder.append(COMMIT_STATE).append(" INTERGER DEFAULT 0, ");
			// LONG contains none of the type words SQLite looks for, so under its affinity rules
			// this column gets NUMERIC affinity.
			builder.append(SIZE).append(" LONG ");
			
			SQLUtility.createTable(db, TABLE_NAME, builder.toString());
		}
		
		@Override
		public boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Returns false for every version pair and leaves the table untouched.
			return false;
		}
		
		@Override
		public void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

		@Override
		public String getTableName() {
			return TABLE_NAME;
		}

		@Override
		public boolean updateTable(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Like downgradeTable, this returns false for any versions and changes nothing.
			return false;
		}
	};
	
	public KssPreSharingFileInfo(Cursor cursor) {
		super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}
	
	static {
		COLUMNS_STR.add(NAME);
		COLUMNS_STR.add(PATH);
		COLUMNS_STR.add(FILEID);
		COLUMNS_STR.add(PUBLICLINK_ID);
		COLUMNS_STR.add(LOCAL_PATH);
		COLUMNS_STR.add(EXTRAS);
		
		COLUMNS_INT.add(TYPE);
		
		COLUMNS_LONG.add(SIZE);
		
		// commit_state is read as an int, which holds the state values 0 to 4 defined above.
		COLUMNS_INT.add(COMMIT_STATE);
	}
	
	private static Uri sContentUri;
	/**
	 * The URI is built on the first call and then reused: for a provider base URI B the result is
	 * B/sharingfileinfo.
	 */
	public static Uri getContentUri() {
		if (null == sContentUri) {
			sContentUri = Uri.withAppendedPath(KssProvider.getContentUri(), TABLE_NAME);
		}
		return sContentUri;
	}

	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}

}
