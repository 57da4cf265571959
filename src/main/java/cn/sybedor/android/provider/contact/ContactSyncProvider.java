/*
 * Serves three SQLite tables, contact_sync, contact_remote and dup_index, as a sub-provider under
 * the parent provider's authority. registerMatch takes six consecutive matcher codes and maps them
 * to local route constants in mMatchMap. registerSQLiteOpenHelper reads that map, so it depends on
 * registerMatch having run; it binds dup_index to one shared database and the other two tables to
 * a per-account helper group. getRealHelper then picks the account's database from the URI's
 * "account" query parameter. The CRUD methods turn a route into a table through mTableMap, add an
 * _ID filter for item URIs, notify observers, and refuse most writes from other processes.
 */
package cn.sybedor.android.provider.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.AbsSubProvider;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;
import cn.sybedor.android.utils.SQLiteOpenHelperGroup;
import cn.sybedor.android.utils.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ContactSyncProvider extends AbsSubProvider<KssProvider> {
	private static final String LOG_TAG = "ContactSyncProvider";
	/**
	 * Read from a system property and false by default; LOGV mirrors it and gates the timing log
	 * in applyBatch.
	 */
	private static final boolean LOGD = SystemProperties.getBoolean("ksc.mid.debug.db.contact", false);
	
	private static final boolean LOGV = LOGD;

	private final String mBaseDirType;
	private final String mBaseItemType;

	private static final String DATABASE = "contact_sync.db";
	private static final int DB_VERSION = 1;
	
	private final ReentrantLock mCallLock = new ReentrantLock();
	private final int mPid = android.os.Process.myPid();

	/**
	 * These local route constants run from 1 to 6 and are the values stored in mMatchMap, not the
	 * matcher codes themselves. Zero is left unused, so SparseIntArray.get on an unregistered code
	 * returns 0 and falls into each switch's default branch.
	 */
	private static final int SYNC = 1;
	private static final int SYNC_ID = SYNC + 1;
	private static final int REMOTE = SYNC_ID + 1;
	private static final int REMOTE_ID = REMOTE + 1;
	private static final int INDEX = REMOTE_ID + 1;
	private static final int INDEX_ID = INDEX + 1;
	
	
	/**
	 * mMatchMap turns matcher codes into route constants, and mTableMap turns route constants into
	 * table names. Each directory route and its item route share one table.
	 */
	private final SparseIntArray mMatchMap = new SparseIntArray();
	private final SparseArray<String> mTableMap = new SparseArray<String>();

	private DatabaseHelper mOpenHelper;
	private SQLiteOpenHelperGroup mOpenHelperGroup;
	/**
	 * Holds the six matcher codes and stays null until registerMatch runs.
	 */
	private int[] BATCH_ARRAY;
	
	/**
	 * CALL_ARRAY is a snapshot of CALL_MAP's keys taken at class initialization, so entries added
	 * to the map later do not appear in it.
	 */
	private static final HashMap<String, Integer> CALL_MAP = new HashMap<String, Integer>();
	private static final String[] CALL_ARRAY = (new ArrayList<String>(CALL_MAP.keySet()))
			.toArray(new String[CALL_MAP.size()]);

	public ContactSyncProvider(KssProvider parent, String authority) {
		super(parent, authority);
		// getType appends the table name to these prefixes, giving for example
		// "vnd.android.cursor.dir/<authority>.contact_sync".
		mBaseDirType = "vnd.android.cursor.dir/" + authority + ".";
		mBaseItemType = "vnd.android.cursor.item/" + authority + ".";
		mTableMap.put(SYNC, "contact_sync");
		mTableMap.put(SYNC_ID, "contact_sync");
		mTableMap.put(REMOTE, "contact_remote");
		mTableMap.put(REMOTE_ID, "contact_remote");
		mTableMap.put(INDEX, "dup_index");
		mTableMap.put(INDEX_ID, "dup_index");
	}

	@Override
	protected int registerMatch(UriMatcher matcher, int code) {
		// Codes are taken consecutively starting at code, and index ends at 6, the number of codes
		// used. For example, code 10 yields 10 to 15: 10 is contact_sync, 11 is contact_sync/#,
		// and so on through 15 for dup_index/#.
		int index = 0;
		BATCH_ARRAY = new int[] {
			code + index++, code + index++,
			code + index++, code + index++,
			code + index++, code + index++
		};
		mMatchMap.put(BATCH_ARRAY[0], SYNC);
		mMatchMap.put(BATCH_ARRAY[1], SYNC_ID);
		mMatchMap.put(BATCH_ARRAY[2], REMOTE);
		mMatchMap.put(BATCH_ARRAY[3], REMOTE_ID);
		mMatchMap.put(BATCH_ARRAY[4], INDEX);
		mMatchMap.put(BATCH_ARRAY[5], INDEX_ID);
		final String authority = mAuthority;
		matcher.addURI(authority, "contact_sync", BATCH_ARRAY[0]);
		matcher.addURI(authority, "contact_sync/#", BATCH_ARRAY[1]);
		matcher.addURI(authority, "contact_remote", BATCH_ARRAY[2]);
		matcher.addURI(authority, "contact_remote/#", BATCH_ARRAY[3]);
		matcher.addURI(authority, "dup_index", BATCH_ARRAY[4]);
		matcher.addURI(authority, "dup_index/#", BATCH_ARRAY[5]);
		return index;
	}

	@Override
	protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> helpers) {
		// Both helpers are built lazily and reused on later registrations. shutdown nulls them, so
		// the next registration builds new ones.
		if (null == mOpenHelper) {
			mOpenHelper = new DatabaseHelper(mContext, DATABASE, DB_VERSION, ContactIndexData.BUILDER);
		}
		if (null == mOpenHelperGroup) {
			// Each helper in the group opens its own database file named "<name>_contact_sync.db",
			// which holds the sync and remote tables built by the two builders.
			SQLiteOpenHelperGroup.HelperCreator creater = new SQLiteOpenHelperGroup.HelperCreator() {
				
				@Override
				public SQLiteOpenHelper createHelper(Context context, String name) {
					return new DatabaseHelper(ContactSyncProvider.this.mContext, 
							name + "_" + DATABASE, 
							DB_VERSION,
							ContactSyncData.BUILDER,
							ContactRemoteData.BUILDER);
				}
			};
			mOpenHelperGroup = new SQLiteOpenHelperGroup(mContext, creater);
		}
		// Codes for dup_index go to the single shared database; every other registered code goes
		// to the per-account group.
		final int size = mMatchMap.size();
		for (int i = 0; i < size; i++) {
			int matchId = mMatchMap.keyAt(i);
			int value = mMatchMap.valueAt(i);
			switch (value) {
			case INDEX:
			case INDEX_ID:
				helpers.put(matchId, mOpenHelper);
				break;
				
			default:
				helpers.put(matchId, mOpenHelperGroup);
				break;
			}
		}
	}
	
	@Override
	protected SQLiteOpenHelper getRealHelper(SQLiteOpenHelper helper, int matchId, Uri uri) {
		if (helper instanceof SQLiteOpenHelperGroup) {
			final String account = uri.getQueryParameter("account");
			if (TextUtils.isEmpty(account)) {
				throw new IllegalArgumentException("Miss account info in Uri query.");
			}
			SQLiteOpenHelperGroup group = (SQLiteOpenHelperGroup) helper;
			return group.getHelper(account);
			
		}
		// mOpenHelper
		return super.getRealHelper(helper, matchId, uri);
	}

	@Override
	protected String[] getCallMathed() {
		return CALL_ARRAY;
	}

	@Override
	protected boolean isSupportBulkInsert(int match_id) {
		// Only the three directory routes accept bulk inserts. Item routes, and unknown codes that
		// map to 0, return false.
		match_id = mMatchMap.get(match_id);
		return match_id == SYNC || match_id == REMOTE || match_id == INDEX;
	}
	
	@Override
	protected int[] getMatchForApplyBatch() {
		return BATCH_ARRAY;
	}

	@Override
	protected void shutdown() {
		// The parent's shutdown runs first; each helper is then closed and cleared.
		super.shutdown();
		if (null != mOpenHelper) {
			mOpenHelper.close();
			mOpenHelper = null;
		}
		if (null != mOpenHelperGroup) {
			mOpenHelperGroup.close();
			mOpenHelperGroup = null;
		}
	}

	@Override
	public String getType(Uri uri, int code) {
		// An unregistered code maps to 0 and reaches the default branch, which throws.
		switch (mMatchMap.get(code)) {
		case SYNC:
			return mBaseDirType + "contact_sync";
		case SYNC_ID:
			return mBaseItemType + "contact_sync";
		case REMOTE:
			return mBaseDirType + "contact_remote";
		case REMOTE_ID:
			return mBaseItemType + "contact_remote";
		case INDEX:
			return mBaseDirType + "dup_index";
		case INDEX_ID:
			return mBaseItemType + "dup_index";
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
					+ mContext.getPackageName() + ":" + "ContactSyncProvider)");
		}
	}

	@Override
	public Cursor query(SQLiteDatabase db, int matchId, 
			Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		int match = mMatchMap.get(matchId);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// A table is set only when the route is known.
		String qTable = mTableMap.get(match);
		if (null != qTable) {
			qb.setTables(qTable);
		}

		switch (match) {
		case SYNC:
		case REMOTE:
		case INDEX:
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			break;

		case SYNC_ID:
		case REMOTE_ID:
		case INDEX_ID:
			// Item routes AND the row id from the last path segment into the caller's selection.
			// For example, contact_sync/5 with "name=?" restricts the query to _id=5 together with
			// name=?.
			selection = SQLUtility.and(BaseColumns._ID + "=" 
					+ ContentUris.parseId(uri), selection);
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			break;

		default:
			break;
		}

		// A notification URI is attached only to cursors returned to other processes.
		if (!isCallingFromSelf()) {
			cursor.setNotificationUri(mResolver, uri);
		}
		return cursor;
	}

	@Override
	public Uri insert(SQLiteDatabase db, int matchId, Uri uri, ContentValues values) {
		Uri result = null;
		int match = mMatchMap.get(matchId);
		// Other processes may insert only into contact_remote. Any other outside insert returns
		// null without touching the database.
		if (isCallingFromSelf() || match == REMOTE) {
			long rowId;
			String qTable = mTableMap.get(match);
			switch (match) {
			case SYNC:
			case REMOTE:
			case INDEX:
				// A row skipped under CONFLICT_IGNORE yields no positive row id, so result stays
				// null and no change is notified.
				rowId = SQLUtility.insertWithOnConflict(
						db, qTable, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				if (rowId > 0) {
					result = ContentUris.withAppendedId(uri, rowId);
				    mResolver.notifyChange(result, null, false);
				}
				break;
			case SYNC_ID:
			case REMOTE_ID:
			case INDEX_ID:
				throw new IllegalArgumentException("URI not support insert: " + uri);
				
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
						+ mContext.getPackageName() + ":" + "ContactSyncProvider)");
			}
		}
		return result;
	}

	@Override
	public int update(SQLiteDatabase db, int matchId, 
			Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Calls from other processes get 0 and change nothing.
		if (!isCallingFromSelf()) {
			return 0;
		}
		
		int count;
		int match = mMatchMap.get(matchId);
		long rowId;
		String qTable = mTableMap.get(match);
		// Directory routes pass the caller's selection through unchanged, so a null selection
		// updates every row in the table.
		switch (match) {
		case SYNC:
		case REMOTE:
		case INDEX:
			break;

		case SYNC_ID:
		case REMOTE_ID:
		case INDEX_ID:
			rowId = ContentUris.parseId(uri);
			selection = SQLUtility.and(BaseColumns._ID + "=" + rowId, selection);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
					+ mContext.getPackageName() + ":" + "ContactSyncProvider)");
		}
		// Observers are notified on the URI the caller used, not on per-row URIs.
		count = db.update(qTable, values, selection, selectionArgs);
		if (count > 0 && null != uri) {
		    mResolver.notifyChange(uri, null, false);
		}
		return count;
	}

	@Override
	public int delete(SQLiteDatabase db, int matchId, Uri uri, String selection, String[] selectionArgs) {
		// As in update, other processes get 0 and no rows are deleted.
		if (!isCallingFromSelf()) {
			return 0;
		}
		
		int count;
		int match = mMatchMap.get(matchId);
		long rowId;
		String qTable = mTableMap.get(match);
		switch (match) {
		case SYNC:
		case REMOTE:
		case INDEX:
			break;

		case SYNC_ID:
		case REMOTE_ID:
		case INDEX_ID:
			rowId = ContentUris.parseId(uri);
			selection = SQLUtility.and(BaseColumns._ID + "=" + rowId, selection);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
					+ mContext.getPackageName() + ":" + "ContactSyncProvider)");
		}
		count = db.delete(qTable, selection, selectionArgs);
		if (count > 0 && null != uri) {
		    mResolver.notifyChange(uri, null, false);
		}
		return count;
	}

	@Override
	protected int bulkInsert(SQLiteDatabase db, int matchId,
			Uri primaryUri, ContentValues[] values) {
		int match = mMatchMap.get(matchId);
		String table = mTableMap.get(match);
		// Outside callers may bulk insert only into contact_remote.
		if (!isCallingFromSelf() && match != REMOTE) {
			return 0;
		}

		DatabaseUtils.InsertHelper helper = null;
		// The whole array is written in one transaction. InsertHelper.replace inserts or replaces
		// on conflict, and only rows returning a positive id are counted. An SQLException skips
		// setTransactionSuccessful, so endTransaction rolls back every row and the method returns
		// 0.
		db.beginTransaction();
		try {
			helper = new DatabaseUtils.InsertHelper(db, table);
			int result = 0;
			for (int i = 0; i < values.length; i++) {
				long status = helper.replace(values[i]);
				if (status > 0) {
					result++;
				}
			}
			db.setTransactionSuccessful();
			return result;
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Bulk insert DB failed.", e);
		} finally {
			if (null != helper) {
				helper.close();
			}
			db.endTransaction();
		}
		return 0;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(SQLiteDatabase db,
			ArrayList<ContentProviderOperation> operations, ContentProviderResult[] results, 
			int rollbackTo)	throws OperationApplicationException {
		int opCount = operations.size();
		// Without a results array, a new one is made and filled from index 0. Otherwise rollbackTo
		// is the offset where this batch's results begin: with rollbackTo 3 and two operations,
		// results[3] and results[4] are written.
		if (null == results) {
			results = new ContentProviderResult[opCount];
			rollbackTo = 0;
		}
		long startTime = System.currentTimeMillis();
		// A transaction is opened only for two or more operations; a single operation runs on its
		// own.
		if (opCount > 1) {
			db.beginTransaction();
		}
		try {
			for (int i = 0; i < opCount; i++) {
				// Each operation is applied through the parent provider, which routes it by URI.
				// Back-references can read any result already stored in the shared array.
				results[i + rollbackTo] = operations.get(i).apply(mParent, results, i + rollbackTo);
			}
			if (opCount > 1) {
				db.setTransactionSuccessful();
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "DB applyBatch failed.", e);
			// Any exception from an operation leaves the transaction unmarked, so the finally
			// block rolls back the whole batch. An SQLException is additionally logged and
			// rethrown as OperationApplicationException.
			throw new OperationApplicationException(e);
		} finally {
			if (opCount > 1) {
				db.endTransaction();
			}
		}
		if (LOGV) {
			Log.v(LOG_TAG, String.format("applyBatch durration=%d, count:%d", (System
					.currentTimeMillis() - startTime), opCount));
		}
		return results;
	}
	
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Calls into call are serialized by mCallLock, which is released in finally even when the
		// lookup or super.call throws.
		mCallLock.lock();
		try {
			int code = CALL_MAP.get(method);
			
			// The switch has only a default branch, so every method that passes the lookup is
			// handed to super.call while the lock is held.
			switch (code) {
			
			default:
				return super.call(method, arg, extras);
			}
		} finally {
			mCallLock.unlock();
		}
	}
	
	/**
	 * Compares the Binder caller's pid with this process's pid. Outside a binder transaction,
	 * getCallingPid returns the current process, so in-process calls count as self.
	 */
	private boolean isCallingFromSelf() {
		return Binder.getCallingPid() == mPid;
	}
}
