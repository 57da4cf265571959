/*
 * Serves the four sharing tables, all kept in one presharing.db database, as a sub-provider of
 * KssProvider. registerMatch hands out eight global match ids. Each operation turns a global id
 * into a local code through mMatchMap, and then into a table name through mTableMap. Item URIs get
 * an extra _id filter. registerMatch must run before registerSQLiteOpenHelper and
 * getMatchForApplyBatch, because both read what it fills. Writes that change rows notify observers
 * of the given URI, and a call event can drop and recreate all four tables.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class KssPreSharingProvider extends AbsSubProvider<KssProvider>{

	private final static String TAG = "KssPreSharingProvider";

    /**
     * This is the event name accepted by call; it triggers rebuildDB.
     */
    public static final String CALL_REBUILD_DB = "presharing_rebuild";

    private static final HashMap<String, Integer> CALL_MAP = new HashMap<String, Integer>();
    static {
    	// CALL_ID_REBUILD_DB is a compile-time constant, so this qualified read before its
    	// declaration still gives 1.
    	CALL_MAP.put(CALL_REBUILD_DB, KssPreSharingProvider.CALL_ID_REBUILD_DB);
    }

    private final static int CALL_ID_REBUILD_DB = 1;

    /**
     * This array is built after the static block above, so it holds the one mapped event name.
     */
    private static final String[] CALL_ARRAY = new ArrayList<String>(
			CALL_MAP.keySet()).toArray(new String[CALL_MAP.size()]);

	public KssPreSharingProvider(KssProvider parent, String authority) {
		super(parent, authority);

        // For authority a this gives vnd.android.cursor.dir/a. and getType appends the table name
        // to it.
        mBaseDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
                + authority + ".";
        mBaseItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
                + authority + ".";

		// The keys here are local match codes, not the matcher's global ids. A table's directory
		// code and item code map to the same name.
		mTableMap.put(SHARING, KssPreSharingInfo.TABLE_NAME);
		mTableMap.put(SHARING_ID, KssPreSharingInfo.TABLE_NAME);
		mTableMap.put(SHARING_FILE, KssPreSharingFileInfo.TABLE_NAME);
		mTableMap.put(SHARING_FILE_ID, KssPreSharingFileInfo.TABLE_NAME);

		mTableMap.put(RECEIVE_SHARING, KssReceiveSharingInfo.TABLE_NAME);
		mTableMap.put(RECEIVE_SHARING_ID, KssReceiveSharingInfo.TABLE_NAME);
		mTableMap.put(RECEIVE_SHARING_FILE, KssReceiveSharingFileInfo.TABLE_NAME);
		mTableMap.put(RECEIVE_SHARING_FILE_ID, KssReceiveSharingFileInfo.TABLE_NAME);
	}

	private static final int DB_VERSION = 12;
	private static final String DATABASE = "presharing.db";

	private static final int SHARING = 1;
	private static final int SHARING_ID = 2;
	private static final int SHARING_FILE = 3;
	private static final int SHARING_FILE_ID = 4;
	private static final int RECEIVE_SHARING = 5;
	private static final int RECEIVE_SHARING_ID = 6;
	private static final int RECEIVE_SHARING_FILE = 7;
	private static final int RECEIVE_SHARING_FILE_ID = 8;
	/**
	 * Holds the global ids of the four directory URIs. It is set by registerMatch and is null
	 * until then.
	 */
	private int[] BATCH_ARRAY;

	/**
	 * Maps a global match id to its local code. A missing key reads as 0, which no switch below
	 * handles.
	 */
	private final SparseIntArray mMatchMap = new SparseIntArray();
	private final SparseArray<String> mTableMap = new SparseArray<String>();

	private final String mBaseDirType;
	private final String mBaseItemType;

	private DatabaseHelper mOpenHelper;

    private static final int BULK_SIZE = 200;
    /**
     * This is the number of match ids registerMatch uses, one for each URI pattern.
     */
    private static final int RECEIVE_SHARING_COUNT = 8;
	@Override
	protected int registerMatch(UriMatcher matcher, int matchStart) {

		// Ids are handed out in a fixed order from matchStart. With matchStart 20, sharing gets
		// 20, sharing_id gets 21 and receive_sharing_file_id gets 27.
		int i = 0;

		final int sharing = matchStart + i++;
		final int sharing_id = matchStart + i++;
		final int sharing_file = matchStart + i++;
		final int sharing_file_id = matchStart + i++;

		final int receive_sharing = matchStart + i++;
		final int receive_sharing_id = matchStart + i++;
		final int receive_sharing_file = matchStart + i++;
		final int receive_sharing_file_id = matchStart + i++;

        // Only directory URIs take part in applyBatch; item URIs are left out.
        BATCH_ARRAY = new int[4];
        i = 0;
        BATCH_ARRAY[i++] = sharing;
        BATCH_ARRAY[i++] = sharing_file;
        BATCH_ARRAY[i++] = receive_sharing;
        BATCH_ARRAY[i++] = receive_sharing_file;

		mMatchMap.put(sharing, SHARING);
		mMatchMap.put(sharing_id, SHARING_ID);
		mMatchMap.put(sharing_file, SHARING_FILE);
		mMatchMap.put(sharing_file_id, SHARING_FILE_ID);
		mMatchMap.put(receive_sharing, RECEIVE_SHARING);
		mMatchMap.put(receive_sharing_id, RECEIVE_SHARING_ID);
		mMatchMap.put(receive_sharing_file, RECEIVE_SHARING_FILE);
		mMatchMap.put(receive_sharing_file_id, RECEIVE_SHARING_FILE_ID);

		final String authority = mAuthority;
		matcher.addURI(authority, KssPreSharingInfo.TABLE_NAME, sharing);
		matcher.addURI(authority, KssPreSharingInfo.TABLE_NAME + "/#", sharing_id);
		matcher.addURI(authority, KssPreSharingFileInfo.TABLE_NAME, sharing_file);
		matcher.addURI(authority, KssPreSharingFileInfo.TABLE_NAME + "/#", sharing_file_id);

		matcher.addURI(authority, KssReceiveSharingInfo.TABLE_NAME, receive_sharing);
		matcher.addURI(authority, KssReceiveSharingInfo.TABLE_NAME + "/#", receive_sharing_id);
		matcher.addURI(authority, KssReceiveSharingFileInfo.TABLE_NAME, receive_sharing_file);
		matcher.addURI(authority, KssReceiveSharingFileInfo.TABLE_NAME + "/#", receive_sharing_file_id);
		// Tells the caller that eight ids starting at matchStart are now used.
		return RECEIVE_SHARING_COUNT;
	}

	@Override
	protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> result) {
		// The helper is built once and reused on later calls. It is given the builders of all four
		// tables.
		DatabaseHelper openHelper = mOpenHelper;
		if (openHelper == null) {
			openHelper = mOpenHelper = new DatabaseHelper(
					mContext,
					DATABASE,
					DB_VERSION,
					KssPreSharingInfo.BUILDER,
					KssPreSharingFileInfo.BUILDER,
                    KssReceiveSharingInfo.BUILDER,
                    KssReceiveSharingFileInfo.BUILDER
					);
		}

		// Every global id of this provider maps to the same helper, so all eight URIs share one
		// database. mMatchMap must already be filled by registerMatch, or nothing is registered.
		for (int i = 0, size = mMatchMap.size(); i < size; i++) {
			int matchId = mMatchMap.keyAt(i);
			result.put(matchId, openHelper);
		}

	}

	@Override
	protected String[] getCallMathed() {
	    return CALL_ARRAY;
	}
	@Override
	protected boolean isSupportBulkInsert(int matchId) {
		// Only the two pre-sharing directory URIs report bulk-insert support; receive-sharing URIs
		// and all item URIs report false.
		int match = mMatchMap.get(matchId);
		return match == SHARING_FILE || match == SHARING;
	}

    @Override
    protected int[] getMatchForApplyBatch() {
        return BATCH_ARRAY;
    }

	@Override
	public String getType(Uri uri, int matchId) {
		int match = mMatchMap.get(matchId);

		String result = null;

		// An unknown code falls through every case, and the method returns null.
		switch (match) {
		case SHARING_FILE:
			result = mBaseDirType + KssPreSharingFileInfo.TABLE_NAME;
			break;
		case SHARING_FILE_ID:
			result = mBaseItemType + KssPreSharingFileInfo.TABLE_NAME;
			break;
		case SHARING:
			result = mBaseDirType + KssPreSharingInfo.TABLE_NAME;
			break;
		case SHARING_ID:
			result = mBaseItemType + KssPreSharingInfo.TABLE_NAME;
			break;
		case RECEIVE_SHARING:
			result = mBaseDirType + KssReceiveSharingInfo.TABLE_NAME;
			break;
		case RECEIVE_SHARING_ID:
			result = mBaseItemType + KssReceiveSharingInfo.TABLE_NAME;
			break;
		case RECEIVE_SHARING_FILE:
			result = mBaseDirType + KssReceiveSharingFileInfo.TABLE_NAME;
			break;
		case RECEIVE_SHARING_FILE_ID:
			result = mBaseItemType + KssReceiveSharingFileInfo.TABLE_NAME;
			break;
		}
		return result;
	}

	@Override
	public Cursor query(SQLiteDatabase db, int matchId, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		final int match = mMatchMap.get(matchId);
		String table = mTableMap.get(match);
		String realSelection;

		switch (match) {
		case SHARING:
    	case SHARING_FILE:
    	case RECEIVE_SHARING:
    	case RECEIVE_SHARING_FILE:
			realSelection = selection;
			break;

		case SHARING_ID:
		case SHARING_FILE_ID:
		case RECEIVE_SHARING_ID:
		case RECEIVE_SHARING_FILE_ID:
			// For an item URI such as .../sharinginfo/7, this gives _id=7 joined with the caller's
			// selection by SQLUtility.and.
			realSelection = SQLUtility.and(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		Cursor rs = db.query(table, projection, realSelection, selectionArgs, null, null, sortOrder);
		// This lets the cursor refresh when notifyChange is later sent for this URI.
		rs.setNotificationUri(mResolver, uri);
		return rs;
	}

	@Override
	public Uri insert(SQLiteDatabase db, int matchId, Uri uri,
			ContentValues values) {
		final int match = mMatchMap.get(matchId);

		String table = mTableMap.get(match);
		// Item URIs are rejected, because the database chooses the row id, not the URI.
		switch (match) {
    	case SHARING:
    	case SHARING_FILE:
    	case RECEIVE_SHARING:
    	case RECEIVE_SHARING_FILE:
            long rowId = db.insert(table, null, values);
            final Uri result;
            // SQLiteDatabase.insert returns -1 on failure, so only a real row id yields a URI. For
            // example, .../sharinginfo with id 5 gives .../sharinginfo/5; a failed insert is
            // logged and returns null.
            if (rowId > 0) {
                result = ContentUris.withAppendedId(uri, rowId);
                // The third argument, false, means no network sync is requested for this change.
                mResolver.notifyChange(uri, null, false);
            } else {
            	Log.d("insert fail", String.format("uri:%s\r\nvalues:%s", uri.toString(), values.toString()));
                result = null;
            }
            return result;
		default:
			throw new IllegalArgumentException("Illegal Insert URI: " + uri);
		}
	}

	@Override
	public int update(SQLiteDatabase db, int matchId, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {

		int match = mMatchMap.get(matchId);
		String table = mTableMap.get(match);
		String realSelection;

		switch (match) {
		case SHARING:
		case SHARING_FILE:
		case RECEIVE_SHARING:
		case RECEIVE_SHARING_FILE:
			realSelection = selection;
			break;
		case SHARING_ID:
    	case SHARING_FILE_ID:
    	case RECEIVE_SHARING_ID:
    	case RECEIVE_SHARING_FILE_ID:
			realSelection = SQLUtility.and(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		final int result;

		result = db.update(table, values, realSelection, selectionArgs);
		// Observers are told only when at least one row changed; delete below follows the same
		// rule.
		if (result > 0) {
			mResolver.notifyChange(uri, null);
		}
		return result;
	}

	@Override
	public int delete(SQLiteDatabase db, int matchId, Uri uri, String selection,
			String[] selectionArgs) {
		int match = mMatchMap.get(matchId);
		String table = mTableMap.get(match);
		String realSelection;

		switch (match) {
		case SHARING:
		case SHARING_FILE:
		case RECEIVE_SHARING:
		case RECEIVE_SHARING_FILE:
			realSelection = selection;
			break;
		case SHARING_ID:
    	case SHARING_FILE_ID:
    	case RECEIVE_SHARING_ID:
    	case RECEIVE_SHARING_FILE_ID:
			realSelection = SQLUtility.and(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		final int result = db.delete(table, realSelection, selectionArgs);
		if (result > 0) {
			mResolver.notifyChange(uri, null);
		}

		return result;

	}

	@Override
	public int bulkInsert(SQLiteDatabase db, int matchId, Uri uri,
			ContentValues[] values) {
		int match = mMatchMap.get(matchId);
		String table = mTableMap.get(match);
		int result = 0;
		// Holds the row count as of the last committed chunk. It is returned instead of result if
		// an SQLException ends the loop.
		int committed = 0;
		db.beginTransaction();
        DatabaseUtils.InsertHelper helper = null;
        try {
            helper = new DatabaseUtils.InsertHelper(db, table);
            for (int i = 0; i < values.length; i++) {
                // commit in chunks to keep each transaction small
                if ((i + 1) % BULK_SIZE == 0) {
                    // The first switch comes before index 199, so the first chunk holds 199 rows
                    // and later chunks hold 200. committed becomes 199, then 399, and so on.
                    db.setTransactionSuccessful();
                    committed = result;
                    db.endTransaction();
                    db.beginTransaction();
                }

                ContentValues value = values[i];
            	// InsertHelper.replace means a row that clashes with an existing key replaces it
            	// instead of failing.
            	long rowId = helper.replace(value);
            	// Only rows that got a positive row id are counted.
            	if (rowId > 0) {
            		result++;
            	}

            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // Only the open chunk is rolled back, and chunks committed earlier stay written and
            // counted. A failure at index 420 of 450 returns 399.
            result = committed;
        } finally {
            if (helper != null) {
                helper.close();
            }
            // This ends the last open transaction. It commits only if setTransactionSuccessful was
            // reached after the loop.
            db.endTransaction();
        }
        if (result > 0) {
			// One notification covers the whole batch and goes to the directory URI that was
			// passed in.
			mResolver.notifyChange(uri, null);
		}
        return result;
	}

    @Override
    public Bundle call(String event, String arg, Bundle extras) {
        // Looks up the event's numeric id. The switch sends the rebuild id to rebuildDB and any
        // other id to the parent's call.
        final int method = CALL_MAP.get(event);
        final Bundle result;
        switch (method) {
        case CALL_ID_REBUILD_DB: {
            result = rebuildDB();
            break;
        }
        default:
            result = super.call(event, arg, extras);
            break;
        }
        return result;
    }

    private Bundle rebuildDB() {
        // This needs mOpenHelper, which registerSQLiteOpenHelper creates.
        final DatabaseHelper openHelper = mOpenHelper;
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        // The four drops and the re-creation run in one transaction, so a failure leaves the old
        // tables as they were.
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + KssPreSharingFileInfo.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + KssPreSharingInfo.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + KssReceiveSharingInfo.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + KssReceiveSharingFileInfo.TABLE_NAME);

            // The helper's onCreate recreates the schema on the same database after the drops.
            openHelper.onCreate(db);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Rebuild DB failed.", e);
        } finally {
            db.endTransaction();
        }
        // Returns null whether the rebuild succeeded or not; a failure shows only in the log.
        return null;
    }

}
