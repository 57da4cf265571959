/*
 * Describes one row in a table of thumbnail SHA-1 hashes and their last access times, kept in
 * ".thumb.db". Instances hand the column sets declared here to AbsHelperData. BUILDER creates the
 * table, and the static update() writes a row stamped with the current time.
 */
package cn.sybedor.android.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.ExternalDatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.util.HashSet;
import java.util.Set;

public class ThumbRecord extends AbsData.AbsHelperData {
	private static final String LOG_TAG = "ThumbRecord";
	
	public static final String DATABASE = ".thumb.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "thumbInfo";
	
	static final String SHA1 = "sha1";
	static final String ACCESS_TIME = "access_time";
	
	/**
	 * Column type sets, passed to both constructors as string, int and long columns.
	 */
	private static final Set<String> COLUMN_INT = new HashSet<String>();
	private static final Set<String> COLUMN_STR = new HashSet<String>();
	private static final Set<String> COLUMN_LONG = new HashSet<String>();
	static {
		COLUMN_INT.add("_id");
		
		COLUMN_STR.add(SHA1);

		COLUMN_LONG.add(ACCESS_TIME);
	}
	
	public static final DatabaseHelper.AbsDBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(
			TABLE_NAME) {
		@Override
		public void createTable(Context context, SQLiteDatabase database) {
			StringBuilder sb = new StringBuilder();
			sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			// sha1 is UNIQUE, so the table holds at most one row per hash.
			sb.append(SHA1).append(" TEXT NOT NULL UNIQUE, ");
			// Rows inserted without an access time get 0.
			sb.append(ACCESS_TIME).append(" LONG NOT NULL DEFAULT 0");
			
			SQLUtility.createTable(database, TABLE_NAME, sb.toString());
		}
	};	
	
	public ThumbRecord() {
		super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}
	
	/**
	 * Builds a record from the current row of c, using the same column sets as the empty
	 * constructor.
	 */
	public ThumbRecord(Cursor c) {
		super(c, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}
	
	public String getSha1() {
		return getString(SHA1);
	}
	
	public void setSha1(String sha1) {
		setString(SHA1, sha1);
	}
	
	public long getAccessTime() {
		return getLong(ACCESS_TIME);
	}
	
	/**
	 * Stamps only this object's field with wall-clock milliseconds; nothing here writes it to the
	 * database.
	 */
	public void access() {
		setLong(ACCESS_TIME, System.currentTimeMillis());
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Sends a replace of the row for sha1, stamped with the current time. Any failure is logged
	 * and swallowed, so callers are never told the write failed.
	 */
	public static void update(ExternalDatabaseHelper dbHelper, String sha1) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(SHA1, sha1);
			cv.put(ACCESS_TIME, System.currentTimeMillis());
			dbHelper.replace(TABLE_NAME, null, cv);
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}
}
