/*
 * Sub-provider for the file_backup table, built on SimpleSubProvider, that adds change
 * notifications and transactions for multi-row work. Query cursors get a notification URI unless
 * isCallingFromSelf() is true. Inserts, updates and deletes notify the resolver when they changed
 * something. bulkInsert accepts only the directory URI and applyBatch is advertised for both the
 * directory and item URIs. Both wrap more than two rows or operations in a single transaction.
 */
package cn.sybedor.android.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sybedor.android.log.Log;

import java.util.ArrayList;

public class FileBackupProvider extends SimpleSubProvider<KssProvider> {
	private static final String LOG_TAG = "FileBackupProvider";
	
	private final int[] BATCH_ARRAY = new int[2];
	public FileBackupProvider(KssProvider parent, String authority, String contentName, String dbName) {
		super(parent, authority, contentName, dbName, 1
				, "file_backup", FileBackupRecord.getDBBuilder("file_backup"), "_id", true);
	}
	
	@Override
	protected int registerMatch(UriMatcher matcher, int code) {
		int ret = super.registerMatch(matcher, code);
		
		// Filled only when registerMatch runs, so before that getMatchForApplyBatch returns two
		// zeros.
		BATCH_ARRAY[0] = MATCH_DIR;
		BATCH_ARRAY[1] = MATCH_ITEM;
		
		return ret;
	}
	
	@Override
	protected boolean isSupportBulkInsert(int match) {
		return match == MATCH_DIR;
	}
	
	@Override
	protected int[] getMatchForApplyBatch() {
		return BATCH_ARRAY;
	}

	@Override
	public Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = super.query(db, match, uri, projection, selection
				, selectionArgs, sortOrder);
		if (!isCallingFromSelf() && c != null) {
			c.setNotificationUri(mResolver, uri);
		}
		return c;
	}
	
	@Override
	public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues initialValues) {
		Uri ret = super.insert(db, match, uri, initialValues);
		if (ret != null) {
			// Observers are told about the new row's URI rather than the request URI.
			mResolver.notifyChange(ret, null);
		}
		return ret;
	}

	@Override
	public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		int ret = super.update(db, match, uri, values, selection, selectionArgs);
		if (ret > 0) {
			mResolver.notifyChange(uri, null);
		}
		return ret;
	}
	
	@Override
	public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
			String[] selectionArgs) {
		int ret = super.delete(db, match, uri, selection, selectionArgs);
		if (ret > 0) {
			mResolver.notifyChange(uri, null);
		}
		return ret;
	}

	@Override
	public int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] values) {
		// Bulk inserts are refused for item URIs, matching isSupportBulkInsert.
		if (match == MATCH_ITEM) {
			throw new IllegalArgumentException("Not support insert for URI: " + uri);
		}

		int ret = 0;
		if (values != null && values.length > 0) {
			// Only more than two rows share a transaction. With one or two rows each insert stands
			// alone, so if the second fails the first stays inserted, is counted and is notified.
			final boolean useTran = values.length > 2;
			final ArrayList<Uri> notified = new ArrayList<Uri>();
			if (useTran) {
				db.beginTransaction();
			}
			try {
				for (ContentValues value : values) {
					// This calls the superclass insert, not this class's override, so no row is
					// notified inside the loop.
					Uri iRet = super.insert(db, match, uri, value);
					if (iRet != null) {
						++ret;
						// Each inserted row is notified separately, once its insert is committed.
						notified.add(iRet);
					}
				}
				
				if (useTran) {
					db.setTransactionSuccessful();
				}
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Insert DB failed.", e);
				// For example, with five rows and a failure on the third, the count drops to 0 and
				// no notifications are sent. endTransaction then runs without
				// setTransactionSuccessful, so all five inserts are rolled back.
				if (useTran) {
					ret = 0;
					notified.clear();
				}
			} finally {
				if (useTran) {
					db.endTransaction();
				}
			}
			// These notifications run after endTransaction, when the transaction has already been
			// committed or rolled back.
			for (Uri iRet : notified) {
				mResolver.notifyChange(iRet, null);
			}
		}
		return ret;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(SQLiteDatabase db,
			ArrayList<ContentProviderOperation> operations,
			ContentProviderResult[] results, int offset)
			throws OperationApplicationException {
		ContentProviderResult[] ret = null;
		if (operations != null && !operations.isEmpty()) {
			final int size = operations.size();
			final boolean useTran = size > 2;
			ret = results;
			// Follows the base class rule: without a supplied array, a fresh one is used and
			// offset is reset to 0.
			if (ret == null) {
				ret = new ContentProviderResult[size];
				offset = 0;
			}
			if (useTran) {
				db.beginTransaction();
			}
			try {
				for (int i = 0; i < size; i++) {
					ContentProviderOperation oper = operations.get(i);
					// Each operation is applied through the parent provider, with earlier results
					// available for back-references.
					ret[i + offset] = oper.apply(mParent, ret, i + offset);
				}

				if (useTran) {
					db.setTransactionSuccessful();
				}
			} catch (SQLException e) {
				Log.e(LOG_TAG, "ApplyBatch DB failed.", e);
				// A SQLException becomes an OperationApplicationException. Any exception leaving
				// the loop skips setTransactionSuccessful, so a batch of more than two operations
				// is rolled back in finally.
				throw new OperationApplicationException("ApplyBatch DB failed.", e);
			} finally {
				if (useTran) {
					db.endTransaction();
				}
			}
		} else {
			// A null or empty batch returns an empty array and ignores any supplied results array.
			ret = new ContentProviderResult[]{};
		}

		return ret;
	}	
}
