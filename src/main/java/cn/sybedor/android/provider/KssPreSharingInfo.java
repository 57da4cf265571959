/*
 * Describes the sharinginfo table, which holds one row per share. The DBBuilder defines its
 * columns, the static sets tell AbsData how to read each cursor column, and getContentUri gives
 * the URI used by getBaseUri. SHARE_TYPE marks each row as a share of a local file or of an online
 * URL.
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

public class KssPreSharingInfo extends AbsData{
	public static final String TABLE_NAME = "sharinginfo";
	
	/**
	 * These are the values of SHARE_TYPE. The column defaults to 0, so a row inserted without a
	 * type counts as a local-file share.
	 */
	public static final int SHARE_TYPE_LOCAL_FILE = 0;
	public static final int SHARE_TYPE_ONLINE_URL = 1;
	
	public static final String URL = "url";
	private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
	
	public static final String PARENT_NAME = "parent_name";
	
	public static final String PUBLICLINK_ID = "publiclink_id";
	
	public static final String EXTRAS = "extras";
	
	public static final String SHARE_TYPE = "share_type";
	private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
	
	public static final String CHILDREN_COUNT = "children_count";
	
	public static final String CHILDREN_NAME = "children_name";
	
	/**
	 * Both sets stay empty, because no column here is read as a long or a boolean.
	 */
	private static final HashSet<String> COLUMNS_LONG =  new HashSet<String>();
	private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
	
    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.DBBuilder() {
		
		@Override
		public void createTable(Context context, SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();
			
			builder.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			builder.append(PUBLICLINK_ID).append(" TEXT, ");
			builder.append(URL).append(" TEXT, ");
			builder.append(EXTRAS).append(" TEXT, ");
			builder.append(PARENT_NAME).append(" TEXT, ");
			// The count starts at 0 when an insert gives no value.
			builder.append(CHILDREN_COUNT).append(" INTEGER DEFAULT 0, ");
			builder.append(CHILDREN_NAME).append(" TEXT, ");
			builder.append(SHARE_TYPE).append(" INTEGER DEFAULT 0");
			
			SQLUtility.createTable(db, TABLE_NAME, builder.toString());
		}
		
		@Override
		public boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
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
			return false;
		}
	};
	
	public KssPreSharingInfo(Cursor cursor) {
		// The column sets are filled by the static block below, which class initialisation runs
		// before the first constructor call.
		super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}
	
	static {
		COLUMNS_STR.add(URL);
		COLUMNS_STR.add(PARENT_NAME);
		COLUMNS_STR.add(PUBLICLINK_ID);
		COLUMNS_STR.add(EXTRAS);
		
		COLUMNS_INT.add(SHARE_TYPE);
		COLUMNS_INT.add(CHILDREN_COUNT);
		// children_name is a TEXT column, so it goes into the string set even though this line
		// sits among the int lines.
		COLUMNS_STR.add(CHILDREN_NAME);
	}

	private static Uri sContentUri;
	/**
	 * The URI is built lazily and cached: it is the KssProvider base URI plus /sharinginfo.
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
