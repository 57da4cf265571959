/*
 * Serves one SQLite table through the ContentProvider calls. The uri passed in never chooses the
 * table: query, insert, update and delete hand their selection and arguments straight to
 * contact_cache.
 */
package cn.sybedor.android.service.backup.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The page of contacts that the contact sync service hands to its clients: SyncCacheWriter fills
 * it, one row per contact item (contact_id, mimetype, state, server_id, data1..data15), and the
 * client reads it at CONTACT_CACHE_URI. The rows live in memory only.
 */
public class SyncCacheProvider extends ContentProvider {
	public static final String AUTHORITY = "com.miui.transfer.synccache";
	public static final String CONTACT_CACHE_URI = "content://" + AUTHORITY + "/contact";

	private static final String TABLE = "contact_cache";
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// A null database name is what keeps the table in memory; with no file there is never an
		// older version to upgrade, so onUpgrade stays empty.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
						+ " state INTEGER, server_id INTEGER");
				// Adds data1 to data15 with no declared type, so each column holds whatever value
				// type is inserted; the statement ends "..., server_id INTEGER, data1, ...,
				// data15)".
				for (int i = 1; i <= 15; i++) {
					sql.append(", data").append(i);
				}
				db.execSQL(sql.append(')').toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes null; otherwise the row id is
		// appended, e.g. id 7 gives the passed uri plus "/7".
		return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row.
		return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}
}
