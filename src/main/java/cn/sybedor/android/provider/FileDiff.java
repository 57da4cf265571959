/*
 * Represents one local file awaiting transfer: its path, account, modification time, a transaction
 * id and a state from 2000 to 2003. Records are stored as rows of t_filediff behind a content URI
 * appended to KssProvider's. Instances are built from a cursor row or from a path, whose time is
 * read from the file system. Public setters and getters expose the AbsData columns to callers.
 * BUILDER creates the table and upgrades older schemas by adding the transaction id column.
 */
package cn.sybedor.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 文件差异管理
 *
 */
public class FileDiff extends AbsData {
	public static final String DATABASE = "kss_diff.db";
	public static final String CONTENT_NAME = "filediff";
	public static final int DATABASE_VERSION = 3;
	public static final String TABLE_NAME = "t_filediff";

	public static final String PATH = "path";
	public static final String ACCOUNT = "account";
	public static final String MODTIME = "modtime";
	public static final String STATE = "state";
	public static final String TRANS_ID = "trans_id";

	/**
	 * Values stored in STATE; neither constructor sets one, so callers must.
	 */
	public static final int STATE_WAITING = 2000;
	public static final int STATE_RUNNING = 2001;
	public static final int STATE_FAIL = 2002;
	public static final int STATE_SUCCESS = 2003;
	
	private static final Set<String> COLUMN_STR;
	private static final Set<String> COLUMN_INT;
	private static final Set<String> COLUMN_LONG;
	
	/**
	 * Built on first use by getContentUri() and reused afterwards.
	 */
	private static Uri sContentUri = null;
	
	static {
		COLUMN_STR = new HashSet<String>();
		COLUMN_STR.add(PATH);
		COLUMN_STR.add(ACCOUNT);
		
		COLUMN_INT = new HashSet<String>();
		COLUMN_INT.add("_id");
		COLUMN_INT.add(STATE);
		COLUMN_INT.add(TRANS_ID);
		
		COLUMN_LONG = new HashSet<String>();
		COLUMN_LONG.add(MODTIME);
	}
	
	public static Uri getContentUri() {
		if(sContentUri == null) {
			sContentUri = Uri.withAppendedPath(KssProvider.getContentUri(), CONTENT_NAME); 
		}
		return sContentUri;
	}

	public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {

		@Override
		public void createTable(Context ctx, SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sb.append(PATH).append(" TEXT, ");
			sb.append(ACCOUNT).append(" TEXT, ");
			sb.append(MODTIME).append(" LONG, ");
			sb.append(TRANS_ID).append(" INT, ");
			sb.append(STATE).append(" INT");
			
			SQLUtility.createTable(db, TABLE_NAME, sb.toString());
		}

		@Override
		public boolean updateTable(SQLiteDatabase db, int from, int to) {
			// A version-1 table is not altered here; false is returned for it.
			if(from == 1)
				return false;
			
			// Going from 2 to 3 adds the trans_id column, which existing rows leave NULL; from 3
			// nothing changes and true is returned.
			if(from < DATABASE_VERSION) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TRANS_ID + " INT");
			}
			return true;
		}
	};
	
	public FileDiff(Cursor data) {
		super(data, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}
	
	/**
	 * 创建文件信息
	 */
	public FileDiff(String localPath) {
		super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
		setString(PATH, localPath);
		// File.lastModified() yields 0 when the file is missing or unreadable, so the stored time
		// is then 0.
		setLong(MODTIME, (new File(localPath)).lastModified());
	}
	
	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}
	
	/**
	 * Widens AbsData's setter so code outside the class can fill columns such as ACCOUNT, STATE
	 * and TRANS_ID.
	 */
	public void setString(String key, String value) {
		super.setString(key, value);
	}
	
	public void setInt(String key, int value) {
		super.setInt(key, value);
	}
	
	public void setLong(String key, long value) {
		super.setLong(key, value);
	}
	
	public String getPath() {
		return getString(PATH);
	}
	
	public String getAccount() {
		return getString(ACCOUNT);
	}
	
	public long getModtime() {
		return getLong(MODTIME);
	}
	
	public int getState() {
		return getInt(STATE);
	}
	
	public int getTransId() {
		return getInt(TRANS_ID);
	}
	
	@Override
	public String toString() {
		return getString(PATH);
	}
	
}
