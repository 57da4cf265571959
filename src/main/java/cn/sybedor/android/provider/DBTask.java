/*
 * Keeps one row per path, type and extra in the task table, recording when a task started, when it
 * last succeeded and whether it succeeded. That row decides whether the data needs refreshing. A
 * DBTask is built from its key. syncWithDB loads a matching row through the content resolver.
 * commitStart and commitEnd each load the row once if needed and then write the changed fields
 * with commitChange. isNeedRefresh compares UPDATE_TIME with an expiry that depends on the type.
 * BUILDER supplies the table schema to the database helper.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateUtils;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.SQLUtility;

import java.util.HashSet;

public class DBTask extends AbsData {
	static final String TABLE_NAME = "kss_file_task";
	static final String CONTENT_NAME = "file_task";
	
	public static final String TYPE = "type";
	
	public static final int TYPE_FOLDER_FILTER = 0;
	public static final int TYPE_METADATA = 1;
	public static final int TYPE_SHARE_METADATA = 2;
	public static final int TYPE_SHAREINFO = 3;
	public static final int TYPE_SHARE_USER = 4;
	public static final int TYPE_FILEDIFF = 5;
	public static final int TYPE_SHAREDIFF = 6;
	
	private static final int TYPE_MIN = 0;
	private static final int TYPE_MAX = 6;
	
	static final String PATH = "path";
	static final String EXTRA = "extra";
	static final String UPDATE_TIME = "update_time"; // long
	static final String TASK_TIME = "task_time"; // long
	static final String SUCCESS = "success";
	
	/**
	 * Built from PATH, TYPE and EXTRA in that order. The selection arguments in syncWithDB follow
	 * the same order.
	 */
	private static final String WHERE = SQLUtility.getSelectionAnd(
			PATH, TYPE, EXTRA);
	
	/**
	 * 45 days for ordinary types.
	 */
	private static final long EXPIRE_TIME = 45 * DateUtils.DAY_IN_MILLIS;
	/**
	 * Five seconds, used only for the two diff types.
	 */
	private static final long CURSOR_EXPIRE_TIME = 5 * DateUtils.SECOND_IN_MILLIS;
	
	/**
	 * These sets declare each column's value type to AbsData through the constructor.
	 */
	private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
	private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
	private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
	private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
	static {
		COLUMNS_INT.add("_id");
		COLUMNS_STR.add(PATH);
		COLUMNS_INT.add(TYPE);
		COLUMNS_STR.add(EXTRA);
		COLUMNS_LONG.add(UPDATE_TIME);
		COLUMNS_LONG.add(TASK_TIME);
		COLUMNS_BOOL.add(SUCCESS);
	}
	
	private static Uri sContentUri = null;
	static Uri getContentUri() {
		// Built lazily from the parent provider's content URI with CONTENT_NAME appended, then
		// reused.
		if (sContentUri == null) {
			sContentUri = Uri.withAppendedPath(
					KssProvider.getContentUri(), CONTENT_NAME);
		}
		return sContentUri;
	}
	
	public DBTask(String path, int type, String extra) {
		super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG
				, COLUMNS_BOOL);
		setString(PATH, path);
		setInt(TYPE, type);
		setString(EXTRA, extra);
	}
	
	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}

	private boolean queryed;
	public void syncWithDB(Context context) {
		String path = getString(PATH);
		int type = getInt(TYPE);
		String extra = getString(EXTRA);
		// Accepts only types 0 through 6, the range of the TYPE_* constants.
		if (path == null || type < TYPE_MIN 
				|| type > TYPE_MAX) {
			throw new IllegalArgumentException();
		}
		
		ContentResolver cr = context.getContentResolver();
	    Cursor c = null;
	    try {
	        // A null extra is sent as the empty string in the selection arguments. Only the first
	        // matching row is loaded into this object.
	        c = cr.query(getContentUri(), null, WHERE
	        		, new String[]{path, String.valueOf(type), extra == null? "" : extra}
	        		, null);
	        if(c.moveToFirst()) {
	        	reload(c, false);
			}
	    } finally {
	        MoreCloseables.closeQuietly(null, c);
	    }
	    // Set even when no row matched, so later commits do not query again.
	    queryed = true;
	}
	
	private void syncIfNot(Context context) {
		if (!queryed) {
			syncWithDB(context);
		}
	}
	
	public synchronized void commitStart(Context context) {
		syncIfNot(context);
		setLong(TASK_TIME, System.currentTimeMillis());
		commitChange(context.getContentResolver());
	}
	
	public synchronized void commitEnd(Context context, boolean success) {
		syncIfNot(context);
		// isStarted holds only for a stored row, with an id above 0, whose TASK_TIME is non-zero,
		// that is, after commitStart. Only then is TASK_TIME cleared and SUCCESS recorded.
		// UPDATE_TIME advances only on success. Otherwise commitChange still runs with the fields
		// unchanged.
		if (isStarted()) {
			setLong(TASK_TIME, 0);
			setBoolean(SUCCESS, success);
			if (success) {
				setLong(UPDATE_TIME, System.currentTimeMillis());
			}
		}
		commitChange(context.getContentResolver());
	}
	
	private boolean isStarted() {
		return getId() > 0 && getLong(TASK_TIME) != 0;
	}
	
	public synchronized boolean isNeedRefresh() {
		int type = getInt(TYPE);
		// For example, a FILEDIFF task last updated 6 seconds ago gives 6000 > 5000, so it needs a
		// refresh. A METADATA task updated 6 seconds ago does not need one until 45 days have
		// passed. A negative id, meaning the row was never stored, always needs a refresh.
		long expire = ((type == TYPE_SHAREDIFF)
				|| (type == TYPE_FILEDIFF))
				? CURSOR_EXPIRE_TIME
				: EXPIRE_TIME; 
		return getId() < 0
			|| System.currentTimeMillis()
				- getLong(UPDATE_TIME) > expire;
	}
	
	public boolean isForShare() {
		// The share types are 2, 3, 4 and 6. FOLDER_FILTER, METADATA and FILEDIFF fall through to
		// false.
		switch (getInt(TYPE)) {
		case TYPE_SHARE_METADATA:
		case TYPE_SHAREINFO:
		case TYPE_SHARE_USER:
		case TYPE_SHAREDIFF:
			return true;

		default:
			break;
		}
		return false;
	}
	
	static final DatabaseHelper.DBBuilder BUILDER =
			new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
		
		@Override
		public void createTable(Context context, SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sb.append(PATH).append(" TEXT NOT NULL, ");
			// The default of 1 matches TYPE_METADATA. Both times default to 0, which leaves an
			// unstarted task and an UPDATE_TIME that counts as expired.
			sb.append(TYPE).append(" INTEGER NOT NULL DEFAULT 1, ");
			sb.append(EXTRA).append(" TEXT, ");
			sb.append(UPDATE_TIME).append(" LONG NOT NULL DEFAULT 0, ");
			sb.append(TASK_TIME).append(" LONG NOT NULL DEFAULT 0, ");
			sb.append(SUCCESS).append(" INTEGER NOT NULL DEFAULT 0");
			SQLUtility.createTable(db, TABLE_NAME, sb.toString());
		}
		
		@Override
		public boolean updateTable(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			return newVersion <= 3;
		}
		
	};
}
