/*
 * Exposes a SQLite database of folders, entries and file tasks as one sub-provider of a parent
 * content provider. It also offers file-tree operations (copy, move, delete, mkdir, rebuild and
 * folder-summary refresh) through call(). URI codes from the parent's matcher are turned into
 * local type constants, and those pick the table and the branch in each CRUD method. Writes keep
 * the KssFolder folder map in step with the folders table and end with change notifications. An
 * idle flag, driven by the busy and idle calls and a handler timeout, makes in-process bulk writes
 * pause between transactions. registerMatch must run before BATCH_ARRAY or the MATCH_ID fields are
 * used, and onCreate must run before stateIdle.
 */
package cn.sybedor.android.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.FileReq.ActionRule;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.impl.IFileInfoServiceDef;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.SQLUtility;
import cn.sybedor.android.utils.SortableMap;
import cn.sybedor.android.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every method that receives a matcher code first maps it through mMatchMap. A code this provider
 * did not register maps to 0, which matches no case and reaches the default branch.
 */
public class FileProvider extends AbsSubProvider<KssProvider> implements IFileInfoServiceDef {
	private static final String LOG_TAG = "FileProvider";
	/**
	 * Read once when the class loads; LOGV follows it, so verbose logging cannot be switched on
	 * separately.
	 */
	private static final boolean LOGD = SystemProperties.getBoolean("ksc.mid.debug.db.file", false);
	private static final boolean LOGV = LOGD;

	/**
	 * Chunked loops commit and reopen their transaction whenever (i + 1) is a multiple of 200.
	 * With 450 items the first transaction holds items 0 to 198, the second 199 to 398, and the
	 * last 399 to 449.
	 */
	private static final int BULK_SIZE = 200;

	private static final String DATABASE = "kssfile.db";
	private static final int DB_VERSION = 3;
	/**
	 * Each public method name pairs with a private id, and call() switches on the id found in
	 * CALL_MAP.
	 */
	public static final String CALL_REBUILD_DB = "rebuild";
	private static final int CALL_ID_REBUILD_DB = 1;
	public static final String CALL_REFRESH_PATH = "refresh_path";
	private static final int CALL_ID_REFRESH_PATH = 2;
	public static final String CALL_STATUS_BUSY = "status_busy";
	private static final int CALL_ID_STATUS_BUSY = 3;
	public static final String CALL_STATUS_IDEL = "status_idle";
	private static final int CALL_ID_STATUS_IDEL = 4;
	public static final String CALL_COPY = "copy";
	private static final int CALL_ID_COPY = 5;
	public static final String CALL_MOVE = "move";
	private static final int CALL_ID_MOVE = 6;
	public static final String CALL_DELETE = "delete";
	private static final int CALL_ID_DELETE = 7;
	public static final String CALL_DELETES = "deletes";
	private static final int CALL_ID_DELETES = 8;
	public static final String CALL_MKDIRS = "mkdir";
	private static final int CALL_ID_MKDIRS = 9;
	public static final String CALL_BUILD_FOLDERINFO = "build_folder";
	private static final int CALL_ID_BUILD_FOLDERINFO = 10;

	/**
	 * des_dir and des_name are read by copy and move; files must be a string ArrayList and is read
	 * by deletes, mkdir and build_folder.
	 */
	public static final String EXTRA_CALL_DES_DIR = "des_dir";
	public static final String EXTRA_CALL_DES_NAME = "des_name";
	public static final String EXTRA_CALL_FILES = "files";
	
	private static final HashMap<String, Integer> CALL_MAP = new HashMap<String, Integer>();
	static {
		CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
		CALL_MAP.put(CALL_REFRESH_PATH, CALL_ID_REFRESH_PATH);
		CALL_MAP.put(CALL_STATUS_BUSY, CALL_ID_STATUS_BUSY);
		CALL_MAP.put(CALL_STATUS_IDEL, CALL_ID_STATUS_IDEL);
		CALL_MAP.put(CALL_COPY, CALL_ID_COPY);
		CALL_MAP.put(CALL_MOVE, CALL_ID_MOVE);
		CALL_MAP.put(CALL_DELETE, CALL_ID_DELETE);
		CALL_MAP.put(CALL_DELETES, CALL_ID_DELETES);
		CALL_MAP.put(CALL_MKDIRS, CALL_ID_MKDIRS);
		CALL_MAP.put(CALL_BUILD_FOLDERINFO, CALL_ID_BUILD_FOLDERINFO);
	}
	/**
	 * Static initializers run in textual order, so CALL_MAP is already filled here. The array
	 * order follows HashMap iteration and is not fixed.
	 */
	private final static String[] CALL_ARRAY = new ArrayList<String>(
			CALL_MAP.keySet()).toArray(new String[CALL_MAP.size()]);

	/**
	 * Fixed local types used by the switches; the matcher codes that map to them are only known at
	 * runtime.
	 */
	private static final int TASK = 1;
	private static final int TASK_ID = 2;
	private static final int FOLDER = 3;
	private static final int FOLDER_ID = 4;
	private static final int ENTITY = 5;
	/**
	 * MATCH_ID_ENTITY and MATCH_ID_PATH are kept as fields so internal code can call bulkInsert
	 * and query directly with a valid matcher code.
	 */
	private int MATCH_ID_ENTITY;
	private static final int ENTITY_ID = 6;
	private static final int FILE = 7;
	private static final int FILE_ID = 8;
	private static final int PATH = 9;
	private int MATCH_ID_PATH;
	private static final int V_FILE_ALL = 10;
	private static final int V_FOLDER = 11;
	private static final int V_FILE = 12;

	/**
	 * Set in registerMatch and null before it. It holds the entry and folder codes that
	 * getMatchForApplyBatch hands to the parent.
	 */
	private int[] BATCH_ARRAY;

	/**
	 * mMatchMap maps parent matcher code to local type; mTableMap maps local type to table name.
	 * The V_* types have no table, so query leaves the builder's tables unset for them.
	 */
	private final SparseIntArray mMatchMap = new SparseIntArray();
	private final SparseArray<String> mTableMap = new SparseArray<String>();

	/**
	 * Takes consecutive codes starting at the first free code it is given. With code 20, TASK gets
	 * 20, PATH gets 28 and V_FILE gets 31. The parent then advances past the returned count.
	 */
	@Override
	protected int registerMatch(UriMatcher matcher, int code) {
		// Post-increment: each constant takes the current code, then code moves on by one.
		int MATCH_ID_TASK = code ++;
		int MATCH_ID_TASK_ID = code ++;
		int MATCH_ID_FOLDER = code ++;
		int MATCH_ID_FOLDER_ID = code ++;

		MATCH_ID_ENTITY = code ++;
		int MATCH_ID_ENTITY_ID = code ++;
		int MATCH_ID_FILE = code ++;
		int MATCH_ID_FILE_ID = code ++;
		MATCH_ID_PATH = code ++;
		
		int MATCH_ID_V_FILE_ALL = code ++;
		int MATCH_ID_V_FOLDER = code ++;
		int MATCH_ID_V_FILE = code ++;

		BATCH_ARRAY = new int[] {MATCH_ID_ENTITY, MATCH_ID_ENTITY_ID, MATCH_ID_FOLDER, MATCH_ID_FOLDER_ID};

		mMatchMap.put(MATCH_ID_TASK, TASK);
		mMatchMap.put(MATCH_ID_TASK_ID, TASK_ID);
		mMatchMap.put(MATCH_ID_FOLDER, FOLDER);
		mMatchMap.put(MATCH_ID_FOLDER_ID, FOLDER_ID);
		mMatchMap.put(MATCH_ID_ENTITY, ENTITY);
		mMatchMap.put(MATCH_ID_ENTITY_ID, ENTITY_ID);
		mMatchMap.put(MATCH_ID_FILE, FILE);
		mMatchMap.put(MATCH_ID_FILE_ID, FILE_ID);
		mMatchMap.put(MATCH_ID_PATH, PATH);
		mMatchMap.put(MATCH_ID_V_FILE_ALL, V_FILE_ALL);
		mMatchMap.put(MATCH_ID_V_FOLDER, V_FOLDER);
		mMatchMap.put(MATCH_ID_V_FILE, V_FILE);

		matcher.addURI(mAuthority, "file_task", MATCH_ID_TASK);
		matcher.addURI(mAuthority, "file_task/#", MATCH_ID_TASK_ID);
		matcher.addURI(mAuthority, "folder", MATCH_ID_FOLDER);
		matcher.addURI(mAuthority, "folder/#", MATCH_ID_FOLDER_ID);
		matcher.addURI(mAuthority, "entry", MATCH_ID_ENTITY);
		matcher.addURI(mAuthority, "entry/#", MATCH_ID_ENTITY_ID);
		matcher.addURI(mAuthority, "file", MATCH_ID_FILE);
		matcher.addURI(mAuthority, "file/#", MATCH_ID_FILE_ID);
		matcher.addURI(mAuthority, "path", MATCH_ID_PATH);

		// A UriMatcher "*" matches exactly one segment. The loop runs 128 times, so "path"
		// followed by 1 to 128 segments all resolve to MATCH_ID_PATH, and deeper paths do not
		// match.
		StringBuilder b = new StringBuilder("path");
		for (int i = 0; i <= 0x7F; i ++) {
			b.append("/*");
			matcher.addURI(mAuthority, b.toString(), MATCH_ID_PATH);
		}

		matcher.addURI(mAuthority, "v_file", MATCH_ID_V_FILE_ALL);
		matcher.addURI(mAuthority, "v_file/#", MATCH_ID_V_FOLDER);
		matcher.addURI(mAuthority, "v_file/#/#", MATCH_ID_V_FILE);

		// Must equal the number of code++ steps above, or the parent's next sub-provider would
		// reuse codes.
		return 12;
	}
	
	/**
	 * Prefixes such as "vnd.android.cursor.dir/<authority>." to which getType appends a table
	 * suffix like "folder".
	 */
	private final String mBaseDirType;
	private final String mBaseItemType;
	public FileProvider(KssProvider parent, String authority) {
		super(parent, authority);
		mBaseDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority + ".";
		mBaseItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + authority + ".";

		// PATH shares the file table with FILE and FILE_ID, so path requests read the same rows
		// through FileReq-built selections.
		mTableMap.put(TASK, "kss_file_task");
		mTableMap.put(TASK_ID, "kss_file_task");
		mTableMap.put(FOLDER, "folders");
		mTableMap.put(FOLDER_ID, "folders");
		mTableMap.put(ENTITY, "entities");
		mTableMap.put(ENTITY_ID, "entities");
		mTableMap.put(FILE, KssFile.TABLE_NAME);
		mTableMap.put(FILE_ID, KssFile.TABLE_NAME);
		mTableMap.put(PATH, KssFile.TABLE_NAME);
	}

	/**
	 * mLocker guards mInIdle. mInIdle starts true, so writers do not wait until a busy call
	 * arrives.
	 */
	private final Object mLocker = new Object();
	private Handler mHandler;
	private boolean mInIdle = true;
	private static final int MSG_IDLE_TIMEOUT = 1;
	/**
	 * A busy state left unrenewed turns back to idle after 5000 ms through the handler.
	 */
	private static final long IDLE_TIMEOUT = DateUtils.SECOND_IN_MILLIS * 5;
	/**
	 * Serializes every call() so only one file operation runs at a time.
	 */
	private final ReentrantLock mCallLock = new ReentrantLock();

	@Override
	protected void onCreate() {
		super.onCreate();

		// The handler runs on DBThread's looper, so the idle timeout is handled off the calling
		// threads.
		DBThread t = DBThread.startThread();

		mHandler = new Handler(t.getLooper()){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case MSG_IDLE_TIMEOUT:
					stateIdle(true);
					break;
				default:
					super.handleMessage(msg);
				}
			}

		};
	}

	/**
	 * Created lazily on the first registration and reused on later ones; shutdown closes it and
	 * sets it to null.
	 */
	private DatabaseHelper mOpenHelper;
	@Override
	protected void registerSQLiteOpenHelper(
			SparseArray<SQLiteOpenHelper> helpers) {
		DatabaseHelper helper = mOpenHelper;
		if (helper == null) {
			helper = new DatabaseHelper(mContext, DATABASE,
					DB_VERSION, KssFolder.BUILDER, KssEntity.BUILDER,
					DBTask.BUILDER);
			mOpenHelper = helper;
		}

		// Every code this sub-provider registered opens the same database helper.
		for (int i = 0, count = mMatchMap.size(); i < count; i ++) {
			int code = mMatchMap.keyAt(i);
			helpers.put(code, helper);
		}
	}
	@Override
	protected String[] getCallMathed() { return CALL_ARRAY; }


	/**
	 * Only ENTITY and FOLDER report bulk-insert support; every other code returns false.
	 */
	@Override
	protected boolean isSupportBulkInsert(int code) {
		switch (mMatchMap.get(code)) {
		case ENTITY:
		case FOLDER:
			return true;
		}
		return false;
	}
	@Override
	protected int[] getMatchForApplyBatch() { return BATCH_ARRAY; }

	@Override
	protected void shutdown() {
		super.shutdown();
		if (mOpenHelper != null) {
			mOpenHelper.close();
			mOpenHelper = null;
		}
	}

	/**
	 * Picks a dir or item MIME type by local type and throws for codes it does not know.
	 */
	@Override
	public String getType(Uri uri, int code) {
		switch(mMatchMap.get(code)) {
		case TASK:
			return mBaseDirType + "file_task";
		case TASK_ID:
			return mBaseItemType + "file_task";
		case FOLDER:
			return mBaseDirType + "folder";
		case FOLDER_ID:
			return mBaseItemType + "folder";
		case ENTITY:
			return mBaseDirType + "entry";
		case ENTITY_ID:
			return mBaseItemType + "entry";
		case FILE:
			return mBaseDirType + "file";
		case FILE_ID:
			return mBaseItemType + "file";
		case PATH:
			FileReq path = new FileReq(uri);
			// The OR is zero only when both depths are zero. A request for depth 0..0 names one
			// file (item type), while 1..1 names a listing (dir type).
			return (path.depthFrom | path.depthTo) == 0 ? mBaseItemType + "file" : mBaseDirType + "file";
		case V_FILE_ALL:
		case V_FOLDER:
			return mBaseDirType + "file";
		case V_FILE:
			return mBaseItemType + "file";
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + mContext.getPackageName() + ":" + LOG_TAG + ")");
		}
	}

	/**
	 * The PATH case builds its projection, selection, arguments and limit from the URI through
	 * FileReq. Other types AND the id taken from the URI into the caller's selection.
	 */
	@Override
	public Cursor query(SQLiteDatabase db, int code, Uri uri,
			String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int type = mMatchMap.get(code);
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		String table = mTableMap.get(type);
		// The table is set before the switch; V_* types have none and throw below.
		if (table != null) qBuilder.setTables(table);
		switch(type) {
		case PATH:
			FileReq path = new FileReq(uri);
			path.computeQuery(mResolver, projection, selection, selectionArgs, false);
			// No GROUP BY or HAVING; the row limit comes from FileReq.
			Cursor cc = qBuilder.query(db, path.getProjection(), path.getSelection(), path.getSelectionArgs(), null, null, sortOrder, path.getLimit());
			// external callers are notified unless NOT_DO is declared, any caller when FORCE is declared
			if (!isCallingFromSelf() && path.notifyByUri != ActionRule.NOT_DO
					|| path.notifyByUri == ActionRule.FORCE) {
				Uri notifyUri = path.getNotifyUri(mResolver, cc);
				if (LOGV) {
					Log.d(LOG_TAG, "Set notify uri:" + notifyUri);
				}
				cc.setNotificationUri(mResolver, notifyUri);
			}
			// Runs after every path query, even one from this process, unless the request's
			// refresh rule is NOT_DO.
			checkNeedRefresh(path);
			return cc;
		case ENTITY:
		case TASK:
			return qBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		case ENTITY_ID:
		case TASK_ID:
			// "_id=<id>" taken from the last segment is ANDed with any caller selection, so the
			// caller can narrow but not widen the match.
			return qBuilder.query(db, projection, SQLUtility.and("_id=" + ContentUris.parseId(uri), selection),
					selectionArgs, null, null, sortOrder);
		case FOLDER:
			return qBuilder.query(db, projection, selection,
					selectionArgs, null, null, sortOrder);
		case FOLDER_ID:
			// Folder rows are keyed by the fid column, not by _id.
			return qBuilder.query(db, projection,
					SQLUtility.and("fid=" + ContentUris.parseId(uri), selection),
					selectionArgs, null, null, sortOrder);
		case FILE:
			// The caller's projection is rewritten by KssFile before it reaches the file table.
			return qBuilder.query(db, KssFile.transforeProjection(projection),
					selection, selectionArgs, null, null, sortOrder);
		case FILE_ID:
			return qBuilder.query(db, KssFile.transforeProjection(projection),
					SQLUtility.and("_id=" + ContentUris.parseId(uri), selection),
					selectionArgs, null, null, sortOrder);
		case V_FILE_ALL:
		case V_FOLDER:
		case V_FILE:
			throw new IllegalArgumentException("URI not support insert: " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + mContext.getPackageName() + ":" + LOG_TAG + ")");
		}
	}


	/**
	 * Inserts one row with conflicts ignored. On a conflict the row id is not positive, so the
	 * result is null and no notification is sent.
	 */
	@Override
	public Uri insert(SQLiteDatabase db, int code, Uri uri, ContentValues values) {
		Uri result = null;
		int type = mMatchMap.get(code);
		// Other processes may insert folders only; for any other type they silently get null back.
		if (!isCallingFromSelf() && type != FOLDER) return result;
		String table = mTableMap.get(type);
		switch(type) {
		case FOLDER:
		case TASK:
		case ENTITY:
			long id = SQLUtility.insertWithOnConflict(db, table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			result = id > 0 ? ContentUris.withAppendedId(uri, id) : null;
			// Entry inserts notify a URI derived from the row's folder_id and new id instead of
			// the request URI.
			if (type == ENTITY) {
				checkWriter();
				uri = KssFile.generateNotifyUri(values.getAsLong("folder_id"), id);
			}
			// The folder map learns the new folder id under its parent path so later path lookups
			// can resolve it.
			if (type == FOLDER) {
				checkWriter();
				KssFolder.getMap(mResolver).add(values.getAsString("parent"), (int)id);
			}
			if (id > 0 && uri != null) {
				mResolver.notifyChange(uri, null, false);
				if (LOGV) {
					Log.d(LOG_TAG, "Insert notify Data Changed. uri:" + uri);
				}
			}
			break;
		case FOLDER_ID:
		case ENTITY_ID:
		case TASK_ID:
		case PATH:
		case FILE:
		case FILE_ID:
		case V_FILE_ALL:
		case V_FOLDER:
		case V_FILE:
			throw new IllegalArgumentException("URI not support insert: " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + mContext.getPackageName() + ":" + LOG_TAG + ")");
		}
		return result;
	}

	/**
	 * Updates entries, tasks and single folders for in-process callers; other processes get 0
	 * rows. Notifications go only when rows changed.
	 */
	@Override
	public int update(SQLiteDatabase db, int code, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int row = 0;
		if (!isCallingFromSelf()) return row;
		int type = mMatchMap.get(code);
		String table = mTableMap.get(type);
		switch(type) {
		case ENTITY_ID:
		case TASK_ID:
			// Falls through to the collection case with the id condition added.
			selection = SQLUtility.and("_id=" + ContentUris.parseId(uri), selection);
		case ENTITY:
		case TASK:
			row = db.update(table, values, selection, selectionArgs);
			if (type == ENTITY_ID || type == ENTITY) {
				checkWriter();
				Long fid = values.getAsLong("folder_id");
				// When the values don't change folder_id, the row's current folder_id is read back
				// after the update to aim the notification. A plain ENTITY update without
				// folder_id notifies the generic URI built from null.
				if (fid == null && type == ENTITY_ID) {
					long entity = ContentUris.parseId(uri);
					Cursor folder = null;
					try {
						folder = query(db, code, uri, null, "_id=" + entity, null, null);
						if (folder != null && folder.moveToFirst()) {
							fid = folder.getLong(folder.getColumnIndex("folder_id"));
						}
					} finally {
						MoreCloseables.closeQuietly(LOG_TAG, folder);
					}
				}
				uri = KssFile.generateNotifyUri(fid, null);
			}
			break;
		case FOLDER_ID:
			checkWriter();
			long fid = ContentUris.parseId(uri);
			// Folder ids up to 3 are never updated; row stays 0 and nothing is notified.
			if (fid <= 3) break;
			String where = SQLUtility.and("fid=" + fid, selection);
			row = db.update(table, values, where, selectionArgs);
			String parent = values.getAsString("parent");
			if (row > 0 && parent != null) {
				// The folder map is changed only when a row changed and a new parent was given.
				KssFolder.getMap(mResolver).update((int)fid, parent);
			}
			break;
		case FOLDER:
		case FILE:
		case FILE_ID:
		case PATH:
		case V_FILE_ALL:
		case V_FOLDER:
		case V_FILE:
			throw new IllegalArgumentException("URI not support update: " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + mContext.getPackageName() + ":" + LOG_TAG + ")");
		}
		if (row > 0 && uri != null) {
			mResolver.notifyChange(uri, null, false);
			if (LOGV) {
				Log.d(LOG_TAG, "Update notify Data Changed. uri:" + uri);
			}
		}
		return row;
	}

	/**
	 * Deletes are allowed only for in-process callers. FILE and FILE_ID deletes remove rows from
	 * the entries table, not from the file table.
	 */
	@Override
	public int delete(SQLiteDatabase db, int code, Uri uri, String selection, String[] selectionArgs) {
		int row = 0;
		if (!isCallingFromSelf()) return row;
		int type = mMatchMap.get(code);
		String table = mTableMap.get(type);
		switch(type) {
		case FOLDER_ID:
			checkWriter();
			long fid = ContentUris.parseId(uri);
			if (fid <= 3) break;
			String where = SQLUtility.and("fid=" + fid, selection);
			row = db.delete(table, where, selectionArgs);
			if (row > 0) {
				KssFolder.getMap(mResolver).remove((int)fid);
			}
			break;
		// Falls through to the TASK case with the id condition added.
		case TASK_ID:
			selection = SQLUtility.and("_id=" + ContentUris.parseId(uri), selection);
		case TASK:
			row = db.delete(table, selection, selectionArgs);
			break;
		case ENTITY_ID:
		case FILE_ID:
			selection = SQLUtility.and("_id=" + ContentUris.parseId(uri), selection);
		case ENTITY:
		case FILE:
			checkWriter();
			Set<Long> fids = new HashSet<Long>();
			// Folder ids are gathered before the delete because the rows are gone afterwards. With
			// a null selection no lookup runs, so the generic notify URI is used.
			if (selection != null) {
				Cursor folder = query(db, code, uri, null, selection, selectionArgs, null);
				if (folder != null) {
					try {
						for (folder.moveToFirst(); !folder.isAfterLast(); folder.moveToNext()) {
							fids.add(folder.getLong(folder.getColumnIndex("folder_id")));
						}
					} finally {
						MoreCloseables.closeQuietly(LOG_TAG, folder);
					}
				}
			}
			// A single affected folder gets a narrow notification; zero or several folders get the
			// generic URI.
			if (fids.size() == 1) uri = KssFile.generateNotifyUri(fids.iterator().next(), null);
			else uri = KssFile.generateNotifyUri(null, null);
			row = db.delete(mTableMap.get(ENTITY), selection, selectionArgs);
			break;
		// Deletes entries matched by the FileReq built from the URI. The notify URI is computed
		// without a cursor, after the rows are gone.
		case PATH:
			checkWriter();
			FileReq path = new FileReq(uri);
			path.computeQuery(mResolver, null, selection, selectionArgs, true);
			row = db.delete(mTableMap.get(ENTITY), path.getSelection(), path.getSelectionArgs());
			uri = path.getNotifyUri(mResolver, null);
			break;
		case FOLDER:
		case V_FILE_ALL:
		case V_FOLDER:
		case V_FILE:
			throw new IllegalArgumentException("URI not support insert: " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri + " from (" + mContext.getPackageName() + ":" + LOG_TAG + ")");
		}
		if (row > 0 && uri != null) {
			mResolver.notifyChange(uri, null, false);
			if (LOGV) {
				Log.d(LOG_TAG, "Delete notify Data Changed. uri:" + uri);
			}
		}
		return row;
	}

	/**
	 * Entry inserts notify once for the whole batch. Folder inserts update the folder map but send
	 * no notification, because notifyUri stays null. Other types insert nothing and return 0.
	 */
	@Override
	public int bulkInsert(SQLiteDatabase db, int code, Uri uri, ContentValues[] values) {
		int result = 0;
		int type = mMatchMap.get(code);
		boolean notify = true;
		Uri notifyUri = null;
		switch(type) {
		case ENTITY:
			checkWriter();
			// Filled by bulkInsertEntity with the folder_id of every stored row, and used to
			// choose between a narrow and a generic notification.
			Set<Long> fids = new HashSet<Long>(values.length);
			long start = System.currentTimeMillis();
			result = bulkInsertEntity(db, values, fids);
			if (LOGV) {
				Log.v(LOG_TAG, String.format("bulkInsert durration=%d, count:%d, uri:%s", System.currentTimeMillis() - start, values.length, uri));
			}
			if (result > 0) {
				if (fids.size() == 1) notifyUri = KssFile.generateNotifyUri(fids.iterator().next(), null);
				else notifyUri = KssFile.generateNotifyUri(null, null);
			}
			break;
		case FOLDER:
			checkWriter();
			int[] ids = new int[values.length];
			// Slots stay -1 for rows that failed, so addAll can tell them apart from stored ids.
			Arrays.fill(ids, -1);
			result = bulkInsertFolder(db, values, ids);
			if (result > 0) {
				String[] parents = new String[ids.length];
				for (int i = 0, c = parents.length; i < c; i ++) {
					try {
						parents[i] = values[i].getAsString("parent");
					} catch (Throwable e) {
						//ignore this error
					}
				}
				// parents and ids are index-aligned with values; a parent that failed to read
				// stays null.
				KssFolder.getMap(mResolver).addAll(parents, ids);
			}
			break;

		case FILE:
		case TASK:
		case TASK_ID:
		case ENTITY_ID:
		case FOLDER_ID:
		case FILE_ID:
		case PATH:
		case V_FILE_ALL:
		case V_FOLDER:
		case V_FILE:
		default:
			notify = false;
			break;
		}
		if (result > 0 && notify && notifyUri != null) {
			mResolver.notifyChange(notifyUri, null);
			if (LOGV) {
				Log.d(LOG_TAG, "BulkInsert notify Data Changed. uri:" + notifyUri);
			}
		}
		return result;
	}
	
	/**
	 * Inserts folders in chunks of BULK_SIZE and fills ids[i] for each stored row. A failing row
	 * is logged and skipped, and the rest continue.
	 */
	private int bulkInsertFolder(SQLiteDatabase db, ContentValues[] values, int[] ids) {
		// In-process callers wait here while the provider is marked busy, and again between
		// chunks.
		waitForIdle();

		int result = 0;
		db.beginTransaction();
		DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "folders");

		try {
			ContentValues vv;
			int count = values.length;
			for (int i = 0; i < count; i ++) {
				// Ends the current chunk's transaction as successful, so rows already written stay
				// stored even if a later chunk fails.
				if ((i + 1) % BULK_SIZE == 0) {
					db.setTransactionSuccessful();
					db.endTransaction();
					waitForIdle();
					db.beginTransaction();
				}
				vv = values[i];
				try {
					long id = helper.insert(vv);
					if (id > 0) {
						ids[i] = (int)id;
						result ++;
					}
				} catch (Throwable e) {
					Log.w(LOG_TAG, "Meet exception when insert folder", e);
				}
			}
			db.setTransactionSuccessful();
			return result;
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Insert DB failed.", e);
		} finally {
			helper.close();
			db.endTransaction();
		}
		return 0;
	}

	/**
	 * Stores entries with INSERT OR REPLACE semantics in BULK_SIZE chunks, collecting the
	 * folder_id of each stored row in fids.
	 */
	private int bulkInsertEntity(SQLiteDatabase db, ContentValues[] values, Set<Long> fids) {
		waitForIdle();
		//INSERT OR REPLACE
		int result = 0;
		// The row count at the last chunk boundary. Those rows are already committed, so this
		// count is what a failure returns.
		int committed = 0;
		db.beginTransaction();
		DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "entities");
		try {
			ContentValues vv;
			int count = values.length;
			for (int i = 0; i < count; i ++) {
				if ((i + 1) % BULK_SIZE == 0) {
					db.setTransactionSuccessful();
					committed = result;
					db.endTransaction();
					waitForIdle();
					db.beginTransaction();
				}
				vv = values[i];
				// The replace result is a row id; a value of 0 or less counts as not stored.
				if (helper.replace(vv) > 0) {
					fids.add(vv.getAsLong("folder_id").longValue());
					result ++;
				}
			}
			db.setTransactionSuccessful();
			return result;
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Insert DB failed.", e);
		} finally {
			helper.close();
			db.endTransaction();
		}
		// Example: 450 rows that fail at i = 420 return the count from i = 399, which is at most
		// 399 rows (items 0 to 398).
		return committed;
	}

	/**
	 * Applies operations through the parent provider, filling results from startIndex onward.
	 */
	@Override
	public ContentProviderResult[] applyBatch(SQLiteDatabase db, ArrayList<ContentProviderOperation> operations, ContentProviderResult[] results, int startIndex) throws OperationApplicationException {
		int count = operations.size();
		// Without a results array one is allocated, and the offset is reset to 0.
		if (results == null) {
			results = new ContentProviderResult[count];
			startIndex = 0;
		}
		long start = System.currentTimeMillis();
		// A single operation runs without an outer transaction, so none of the chunk logic or
		// finally-commit applies to it.
		if (count > 1) db.beginTransaction();
		int i = 0;
		try {
			for (; i < count; i ++) {
				if ((i + 1) % BULK_SIZE == 0) {
					db.setTransactionSuccessful();
					db.endTransaction();
					waitForIdle();
					db.beginTransaction();
				}
				results[i + startIndex] = operations.get(i).apply(
						mParent, results, i + startIndex);
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "DB applyBatch failed.", e);
			throw new OperationApplicationException("DB applyBatch failed.", e);
		} finally {
			if (count > 1) {
				// Success is marked only when every operation ran. A throwing operation rolls back
				// the open chunk, while earlier chunks stay committed.
				if (i == count) db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
		if (LOGV) {
			Log.v(LOG_TAG, String.format("applyBatch durration=%d, count:%d", System.currentTimeMillis() - start, operations.size()));
		}
		return results;
	}

	/**
	 * Dispatches named file operations while holding mCallLock. Calls with a missing argument or
	 * extra fall out of the switch and return null.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		int callId;
		// The lock is released in finally, even when an operation throws.
		mCallLock.lock();
		try {
			callId = CALL_MAP.get(method);
			Collection<String> collection;
			switch(callId) {
			case CALL_ID_REBUILD_DB:
				return rebuildDB();
			case CALL_ID_REFRESH_PATH:
				if (!TextUtils.isEmpty(arg)) {
					return refreshPath(arg);
				}
				break;
			case CALL_ID_STATUS_BUSY:
				stateIdle(false);
				break;
			case CALL_ID_STATUS_IDEL:
				stateIdle(true);
				break;
			case CALL_ID_COPY:
				String from = arg;
				String dirToCopy = extras == null ? null : extras.getString(EXTRA_CALL_DES_DIR);
				String nameToCopy = extras == null ? null : extras.getString(EXTRA_CALL_DES_NAME);
				if (!TextUtils.isEmpty(from)
						&& (!TextUtils.isEmpty(dirToCopy) || !TextUtils.isEmpty(nameToCopy))) {
					return copy(from, dirToCopy, nameToCopy);
				}
				break;
			case CALL_ID_MOVE:
				String from2Move = arg;
				String dirToMove = extras == null ? null : extras.getString(EXTRA_CALL_DES_DIR);
				String nameToMove = extras == null ? null : extras.getString(EXTRA_CALL_DES_NAME);
				if (!TextUtils.isEmpty(from2Move)
						&& (!TextUtils.isEmpty(dirToMove) || !TextUtils.isEmpty(nameToMove))) {
					return move(from2Move, dirToMove, nameToMove);
				}
				break;
			case CALL_ID_DELETE:
				if (!TextUtils.isEmpty(arg)) {
					return delete(arg);
				}
				break;
			case CALL_ID_DELETES:
				collection = extras == null ? null : extras.getStringArrayList(EXTRA_CALL_FILES);
				if (collection != null) return deletes(collection);
				break;
			case CALL_ID_MKDIRS:
				if (!TextUtils.isEmpty(arg)) {
					mkdirs(arg);
				}
				// fall through: the folders listed in the extras are rebuilt as well
			case CALL_ID_BUILD_FOLDERINFO:
				collection = extras == null ? null : extras.getStringArrayList(EXTRA_CALL_FILES);
				if (collection != null) return rebuildFolderInfos(collection);
				break;
			default:
				return super.call(method, arg, extras);
			}
		} finally {
			mCallLock.unlock();
		}
		return null;
	}

	/**
	 * Binder.getCallingPid gives this process's own pid when no IPC call is in progress, so direct
	 * internal calls count as self. A pid of 0 is accepted too.
	 */
	private boolean isCallingFromSelf() {
		int pid = Binder.getCallingPid();
		return pid == 0 || pid == mPid;
	}


	/**
	 * A null refresh rule counts as AUTO. Every rule except NOT_DO starts KscService with the
	 * request URI.
	 */
	private void checkNeedRefresh(FileReq path) {
		ActionRule refresh = path.refresh;
		if (refresh == null) refresh = ActionRule.AUTO;
		if (!ActionRule.NOT_DO.equals(refresh)) {
			Context c = mContext;
			Intent intent = new Intent(c, KscService.class);
			intent.setAction("IFileInfoService.REFRESH");
			intent.setData(path.uri);
			c.startService(intent);
		}
	}

	/**
	 * A busy call cancels any pending timeout and schedules a new one, so repeated busy calls push
	 * the return to idle 5 s further out. An idle call cancels the pending timeout.
	 */
	private void stateIdle(boolean isIdle) {
		synchronized (mLocker) {
			// mHandler is set in onCreate and must exist before this runs.
			if (isIdle) {
				mHandler.removeMessages(MSG_IDLE_TIMEOUT);
			} else {
				mHandler.removeMessages(MSG_IDLE_TIMEOUT);
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_IDLE_TIMEOUT), IDLE_TIMEOUT);
			}
			mInIdle = isIdle;
		}
	}

	/**
	 * In-process callers poll every 100 ms until mInIdle is true; an interrupt is logged and the
	 * polling goes on. Other processes never wait.
	 */
	private void waitForIdle() {
		// When reached from call() in this process, mCallLock is held, so a status_idle call
		// blocks on the lock. The wait then ends only when the handler's timeout marks the state
		// idle.
		boolean wait = isCallingFromSelf();
		while (wait) {
			synchronized (mLocker) {
				wait = !mInIdle;
			}
			if (!wait) break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.w(LOG_TAG, "Sleep Thread failed.", e);
			}
		}
	}


	/**
	 * Only a URI that the parent matcher maps to this provider's PATH type triggers a refresh;
	 * anything else is logged. The result is always null.
	 */
	private Bundle refreshPath(String str) {
		Uri uri = !TextUtils.isEmpty(str) ? Uri.parse(str) : null;
		boolean passed = false;
		if (uri != null) {
			// An unmatched URI yields a code with no entry, which maps to 0 and fails the PATH
			// test.
			int m = mMatchMap.get(mParent.mURIMatcher.match(uri));
			if (m == PATH) passed = true;
		}
		if (passed) {
			checkNeedRefresh(new FileReq(uri));
		} else {
			Log.w(LOG_TAG, "Bad argument to call refreshPath(). arg=" + str);
		}
		return null;
	}

	/**
	 * The three tables are dropped and recreated in one transaction. The rebuild calls, folder-map
	 * restart, notification and REBUILDED service start run afterwards, even if the SQL failed.
	 */
	private Bundle rebuildDB() {
		checkWriter();
		DatabaseHelper helper = mOpenHelper;
		SQLiteDatabase db = helper.getWritableDatabase();
		KssFolder.FolderMap map = KssFolder.getMap(mResolver);
		db.beginTransaction();
		try {
			db.execSQL("DROP TABLE IF EXISTS entities");
			db.execSQL("DROP TABLE IF EXISTS folders");
			db.execSQL("DROP TABLE IF EXISTS kss_file_task");
			helper.onCreate(db);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Rebuild DB failed.", e);
		} finally {
			db.endTransaction();
		}
		// Asks the parent provider to run its share-user and share-folder rebuild calls.
		KssProvider.call(mResolver, KssProvider.getCallUri(),
				"share_user_rebuild", null, null);
		KssProvider.call(mResolver, KssProvider.getCallUri(),
				"share_folder_rebuild", null, null);
		SQLiteDatabase.releaseMemory();
		// The folder map was fetched before the drop, and is restarted here so that it reflects
		// the emptied folders table.
		map.restart();
		mResolver.notifyChange(KssFile.generateNotifyUri(null, null), null, false);
		Context c = mContext;
		Intent intent = new Intent(c, KscService.class);
		intent.setAction("IFileInfoService.REBUILDED");
		c.startService(intent);
		return null;
	}

	/**
	 * Returns the path and all its ancestors; "/a/b" gives "/a/b", "/a" and "/".
	 */
	private static HashSet<String> getDirs(String path) {
		HashSet<String> result = new HashSet<String>();
		File file = new File(path);
		result.add(file.getPath());
		while(file.getParent() != null) {
			file = file.getParentFile();
			result.add(file.getPath());
		}
		return result;
	}

	/**
	 * Creates entry rows for the target and any missing ancestors, after registering them with
	 * KssFolder.
	 */
	private Bundle mkdirs(String target) {
		if (TextUtils.isEmpty(target)) return null;
		//path to folders for mkdir
		String path = new File("/" + target).getPath();
		// java.io.File drops a trailing slash and repeated slashes, so "a/b/" becomes "/a/b"
		// before the ancestors are collected.
		HashSet<String> folders = getDirs(path);

		//add empty folders to db
		KssFolder.addToDB(mResolver, folders);

		//get folder's info
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Lists every folder entry from the root down to MAX_DEPTH, without triggering a refresh.
		Uri query = FileReq.generateUri("/",
				0, KssEntity.MAX_DEPTH, FileReq.FileType.FOLDER,
				FileReq.PART_ALL, ActionRule.NOT_DO);
		Cursor cursor = query(db, MATCH_ID_PATH, query, null, null, null, null);
		int index = cursor.getColumnIndexOrThrow("path");
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			folders.remove(cursor.getString(index));
			cursor.moveToNext();
		}
		MoreCloseables.closeQuietly(LOG_TAG, cursor);
		// Each folder that already has an entry was removed from the set, so an empty set means
		// there is nothing to create.
		if (folders.size() <= 0) return null;
		int typeCount = TypeDefine.getDefine().getTypeCount();
		long now = System.currentTimeMillis();
		int zero[] = new int[typeCount];
		Arrays.fill(zero, 0);
		String nullStr[] = new String[typeCount];
		long minusArray[] = new long[typeCount];
		Arrays.fill(minusArray, -1);
		ArrayList<ContentValues> values = new ArrayList<ContentValues>(folders.size());
		KssFile folderInfo;
		for (String dirPath : folders) {
			folderInfo = new KssFile(mResolver, dirPath, KssEntity.TYPE_FOLDER, null, 0, now, now, "1");	//version=1,使用mkdirs创建本地目录的version为1
			folderInfo.setTypedParams(zero, nullStr, nullStr, minusArray, minusArray);
			// The target gets 0 as the first summary argument, and each ancestor created with it
			// gets 1.
			if (TextUtils.equals(path, dirPath)) {
				folderInfo.setSummaryInfo(mContext, 0, "", 0, null, null, -1, -1);
			} else {
				folderInfo.setSummaryInfo(mContext, 1, "", 0, null, null, -1, -1);
			}
			values.add(folderInfo.getUncommitedValues(false));
		}
		KssFolder.addToDB(mResolver, folders);
		// Goes through bulkInsert with the entry code, so folder-id collection and notification
		// work as they do for external bulk inserts.
		bulkInsert(db, MATCH_ID_ENTITY, KssEntity.getContentUri(),
				values.toArray(new ContentValues[values.size()]));
		return null;
	}

	/**
	 * Moves a file or folder entry in three steps: folder rows are renamed by parent prefix,
	 * entries in moved folders are re-pointed to the new folder ids, and the entry itself gets its
	 * new name and parent. Throws RuntimeException if the source parent has no folder id or the
	 * batch fails.
	 */
	private Bundle move(String src, String desDir, String desName) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		KssFolder.FolderMap map = KssFolder.getMap(mResolver);

		String origin = src;
		// Source and destination are normalized alike, so the des.equals(src) test below compares
		// like with like.
		src = collatePath(src);
		//修正目标文件夹的名称和路径
		if (TextUtils.isEmpty(desDir)) {
			//返回值有可能为null
			desDir = new File(src).getParent();
		} else {
			desDir = collatePath(desDir);
		}
		// Without a new name the entry keeps its own name, which makes this a pure relocation.
		if (TextUtils.isEmpty(desName)) desName = KssEntity.paserName(src);
		String des = new File(desDir, desName).getPath();
		// A sync that handled the server's move before this call may have stored the target
		// already: while the source is still here, the target's rows give way to it.
		Cursor srcRow = query(db, MATCH_ID_PATH, FileReq.generateUri(src, 0, 0, FileReq.FileType.ALL,
				FileReq.PART_ALL, ActionRule.NOT_DO), null, null, null, null);
		// The destination subtree is cleared only while the source row exists and the target
		// differs, so moving onto itself deletes nothing.
		try {
			if (srcRow != null && srcRow.moveToFirst() && !des.equals(src)) delete(des);
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, srcRow);
		}

		File file = new File(src);
		String srcParent = file.getParent();

		Integer srcFolderId = map.getFolderId(srcParent);
		if (srcFolderId == null) {
			throw new RuntimeException("move target's folder_id was not found. path=" + origin);
		}
		//获取需要更新的folder Id
		Integer[] fids = map.getFolderIds(src, 0, KssEntity.MAX_DEPTH, null, null);
		//移动folder
		moveFolders(db, src, des);

		//生成目标的父目录
		mkdirs(desDir);
		// Reloads the folder map so paths renamed by moveFolders and folders made by mkdirs
		// resolve to ids.
		map.restart();

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Set<String> paths = new HashSet<String>();
		//处理src的folder_id
		if (fids != null) {
			Integer old;
			ContentProviderOperation op;
			String mPath, prefix = src + '/', srcPath;
			for (int i = 0; i < fids.length; i ++) {
				old = fids[i];
				srcPath = map.getFolder(old);
				// Only folders strictly below src match the prefix; src itself lacks the trailing
				// slash.
				if (!srcPath.startsWith(prefix)) continue;
				// Example: src "/a/b", des "/c/b", folder "/a/b/x" gives "/c/b" + "/x" = "/c/b/x".
				mPath = des + srcPath.substring(src.length());
				// No operation is added when either id is missing or both ids are equal.
				op = updateFolderId(db, old, map.getFolderId(mPath));
				if (op != null) {
					paths.add(mPath);
					ops.add(op);
				}
			}
		}

		// folder_id is written only when the destination folder differs from the source folder and
		// is known. The name is always written.
		Integer finalFolderId = map.getFolderId(desDir);
		ContentValues values = new ContentValues();
		if (!Objects.equals(srcFolderId, finalFolderId) && finalFolderId != null) {
			values.put("folder_id", finalFolderId);
		}
		values.put("name", desName);

		// Selects the moved entry by its old folder id and old name.
		String oldEntity = SQLUtility.and(
				SQLUtility.getSelection("folder_id"),
				SQLUtility.getSelection("name"));
		String[] selectionArgs = { String.valueOf(srcFolderId), file.getName() };
		ops.add(ContentProviderOperation.newUpdate(KssEntity.getContentUri())
				.withSelection(oldEntity, selectionArgs)
				.withValues(values)
				.build());
		try {
			applyBatch(db, ops, null, 0);
			// The old parent folder is notified only when the entry actually left it.
			if (!Objects.equals(finalFolderId, srcFolderId)) {
				mResolver.notifyChange(
						KssFile.generateNotifyUri((long)srcFolderId, null), null, false);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Meet exception.", e);
			throw new RuntimeException("move entity update failed. path=" + origin, e);
		}
		// The summaries of both parent folders and of every re-pointed subfolder are recomputed.
		paths.add(srcParent);
		paths.add(desDir);
		rebuildFolderInfos(paths);
		return null;
	}



	/**
	 * Copies the entry and, for folders, every descendant, rewriting paths from the source prefix
	 * to the destination. Rows are then bulk-inserted and the destination folder's summary is
	 * rebuilt.
	 */
	private Bundle copy(String src, String desDir, String desName) {
		File srcFile = new File(src);
		// desDir and desName fall back to the source's own parent and name, read from the path as
		// given.
		if (TextUtils.isEmpty(desDir)) {
			desDir = srcFile.getParent();
		} else {
			desDir = FileProvider.collatePath(desDir);
		}
		if (TextUtils.isEmpty(desName)) {
			desName = srcFile.getName();
		}

		String srcPath = FileProvider.collatePath(src);
		String des = new File(desDir, desName).getPath();
		// A sync that handled the server's copy before this call may have stored the target
		// already: it gives way to the copy, so that no path stands twice.
		if (!des.equals(srcPath)) delete(des);
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		ArrayList<String> folders = new ArrayList<String>();
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		Uri query;
		Cursor cursor = null;
		try {
			KssFile entity;
			String entityPath;
			int entityType;
			//向values中添加节点
			query = FileReq.generateUri(src,
					0, 0, FileReq.FileType.ALL,
					FileReq.PART_ALL, ActionRule.NOT_DO);
			cursor = query(db, MATCH_ID_PATH, query, null, null, null, null);
			// If the source has no row, it is treated as a folder, so its descendants are still
			// copied.
			if (cursor != null && cursor.moveToFirst()) {
				entity = new KssFile(cursor);
				entityType = entity.getInt("type");
			} else {
				entity = null;
				entityType = KssEntity.TYPE_FOLDER;
			}
			// The entry keeps its stored values; only its path is replaced with the destination.
			if (entity != null) {
				entity.updatePath(mResolver, des);
				values.add(entity.getAllValues(false, false));
			}

			if (entityType == KssEntity.TYPE_FOLDER) {
				//向values中添加子文件
				query = FileReq.generateUri(src, 1, KssEntity.MAX_DEPTH,
						FileReq.FileType.ALL, FileReq.PART_ALL, ActionRule.NOT_DO);
	            // The depth-0 cursor is closed before it is replaced; the finally block closes
	            // whichever cursor is left.
	            if (cursor != null) MoreCloseables.closeQuietly(LOG_TAG, cursor);
				cursor = query(db, MATCH_ID_PATH, query, null, null, null, null);
				int length = srcPath.length();
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					entity = new KssFile(cursor);
					entityPath = entity.getPath();
					// Example: srcPath "/a/b", des "/c/b" and child "/a/b/x.txt" give "/c/b" +
					// "/x.txt".
					entityPath = des + entityPath.substring(length);
					entity.updatePath(mResolver, entityPath);
					values.add(entity.getAllValues(false, false));
					entityType = entity.getInt("type");
					if (entityType == KssEntity.TYPE_FOLDER) {
						folders.add(entity.getPath());
					}
				}
			}
			// Ancestors of the destination get entries first, then the copied subfolders are
			// registered with KssFolder before their entries are inserted.
			mkdirs(desDir);
			KssFolder.addToDB(mResolver, folders);
			bulkInsert(db, MATCH_ID_ENTITY, KssEntity.getContentUri(), values.toArray(new ContentValues[values.size()]));
			// Only the destination parent's summary is rebuilt here.
			rebuildFolderInfo(desDir);
		} finally {
            MoreCloseables.closeQuietly(LOG_TAG, cursor);
		}
		return null;
	}

	/**
	 * Deletes each path's subtree and rebuilds parent summaries. Folder records are then removed
	 * once for all paths together.
	 */
	private Bundle deletes(Collection<String> paths) {
		KssFolder.FolderMap map = KssFolder.getMap(mResolver);
		// Collected before any row is deleted, while the folder map still lists every folder under
		// each path.
		Set<String> folders = new HashSet<String>();
		for (String path : paths) {
			folders.addAll(Arrays.asList(map.getFolders(
					path, 0, KssEntity.MAX_DEPTH)));
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int row = 0;
		int deleted;
		String fDir;
		// Each path is deleted through the PATH branch of delete, from depth 0 down to MAX_DEPTH.
		for (String path : paths) {
			Uri uri = FileReq.generateUri(
					path, 0, KssEntity.MAX_DEPTH, FileReq.FileType.ALL, FileReq.PART_ALL, ActionRule.NOT_DO);
			deleted = delete(db, MATCH_ID_PATH, uri, null, null);
			row += deleted;
			if (deleted > 0) {
				fDir = KssFolder.collatePath(new File(path).getParent(), false);
				// A parent that was itself among the deleted folders is not rebuilt.
				if (!folders.contains(fDir)) {
					rebuildFolderInfo(fDir);
				}
			}
		}
		// Folder records are removed only if at least one entry row was deleted.
		if (row > 0) KssFolder.removeFromDB(mResolver, folders);
		return null;
	}

	/**
	 * Deletes one path's subtree. If any rows went, its folder records are removed and the parent
	 * folder's summary is rebuilt.
	 */
	private Bundle delete(String path) {
		KssFolder.FolderMap map = KssFolder.getMap(mResolver);
		// Read before the delete, for the same reason as in deletes.
		String[] folders = map.getFolders(path, 0, KssEntity.MAX_DEPTH);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Uri uri = FileReq.generateUri(
				path, 0, KssEntity.MAX_DEPTH, FileReq.FileType.ALL, FileReq.PART_ALL, ActionRule.NOT_DO);
		int row = delete(db, MATCH_ID_PATH, uri, null, null);
		if (row > 0) {
			KssFolder.removeFromDB(mResolver, Arrays.asList(folders));
			String fDir = new File(path).getParent();
			rebuildFolderInfo(fDir);
		}
		return null;
	}

	/**
	 * Builds an update that moves every entry from folder id old to folder id now. It returns null
	 * unless both ids exist, now is positive and the ids differ.
	 */
	private static ContentProviderOperation updateFolderId(SQLiteDatabase db, Integer old, Integer now) {
		ContentProviderOperation op = null;
		if (old != null && now != null && now > 0 && !old.equals(now)) {
			ContentValues values = new ContentValues();
			values.put("folder_id", now);
			String where = SQLUtility.getSelection("folder_id");
			String[] args = { String.valueOf(old) };
			op = ContentProviderOperation
					.newUpdate(KssEntity.getContentUri())
					.withSelection(where, args)
					.withValue("folder_id", now)
					.build();
		}
		return op;
	}

	/** 移动所有的子folder的path<br>
	 * 例如:<br>
	 * /a/b 会被更新为 /c/b<br>
	 * @param db
	 * @param src
	 * @param des
	 */
	private static void moveFolders(SQLiteDatabase db, String src, String des) {
		//stop when '0'
		String where = SQLUtility.or(
				"( parent >= ? ) AND ( parent < ? )",
				SQLUtility.getSelection("parent"));
		// '0' follows '/' in ASCII, so the range parent >= src/ AND parent < src0 holds exactly
		// the strings that start with src + "/". The last argument matches src itself. Arguments
		// bind in order: des to the SET placeholder, then the two range bounds, then src.
		String[] args = { des, src + '/', src + '0', src };

		StringBuilder builder = new StringBuilder(120);
		// OR IGNORE leaves unchanged any row whose new parent would break a constraint, instead of
		// failing the statement.
		builder.append("UPDATE OR IGNORE ");
		builder.append("folders");
		builder.append(" SET ");
		builder.append("parent");
		// substr is 1-based, so position length+1 keeps the part after src. With src "/a", des
		// "/c" and parent "/a/b", substr gives "/b" and the new parent is "/c/b".
		builder.append("=?||substr(");
		builder.append("parent");
		builder.append(",");
		builder.append(src.length() + 1);
		builder.append(") WHERE ");
		builder.append(where);
		SQLiteStatement sql = db.compileStatement(builder.toString());
		if (args != null) {
			for (int i = 0, count = args.length; i < count; i ++) {
				sql.bindString(i + 1, args[i]);
			}
		}
		// The statement is closed in finally, whether or not it throws.
		try {
			sql.execute();
		} catch (SQLiteDatabaseCorruptException e) {
			throw e;
		} finally {
			sql.close();
		}
	}

	/**
	 * Each path is rebuilt on its own; the result is always null.
	 */
	private Bundle rebuildFolderInfos(Collection<String> paths) {
		for (String path : paths) {
			rebuildFolderInfo(path);
		}
		return null;
	}

	/**
	 * Finds the folder row at depth 0 for the path. If there is none, nothing changes.
	 */
	private void rebuildFolderInfo(String path) {
		SQLiteDatabase db = null;
		Uri query;
		Cursor cursor = null;
		query = FileReq.generateUri(path,
				0, 0, FileReq.FileType.FOLDER,
				FileReq.PART_ALL, ActionRule.NOT_DO);
		try {
			db = mOpenHelper.getReadableDatabase();
			cursor = query(db, MATCH_ID_PATH, query, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				KssFile info = new KssFile(cursor);
				rebuildFolderInfo(info);
			}
		} finally {
            MoreCloseables.closeQuietly(LOG_TAG, cursor);
		}
	}

	/**
	 * Recomputes a folder's summary from its direct children, newest modify_time first. It stores
	 * per-type counts, previews, latest create and modify times, the extension set and overall
	 * totals, then commits the entry.
	 */
	private void rebuildFolderInfo(KssFile info) {
		// Non-folder entries are left unchanged.
		if (info.getInt("type") != KssEntity.TYPE_FOLDER) return;
		Uri query = FileReq.generateUri(info.getPath(), 1, 1,
				FileReq.FileType.ALL, FileReq.PART_ALL, ActionRule.NOT_DO);
		Cursor cursor = null;
		try {
			TypeDefine typeDefine = TypeDefine.getDefine();
			final int typeCount = typeDefine.getTypeCount();
			int[] typeLimit = typeDefine.getTypeSizeLimit();
			Set<String> allExt = new HashSet<String>();
			int[] count = new int[typeCount];
			SortableMap<String, Long> allMap = new SortableMap<String, Long>();
			String[] item = new String[typeCount];
			// One map per type index from TypeDefine; every array here is sized by getTypeCount.
			SortableMap<String, Long>[] typedMap = new SortableMap[typeCount];
			long[] createTime = new long[typeCount];
			long[] modifyTime = new long[typeCount];
			// -1 means no time seen for that type yet.
			Arrays.fill(createTime, -1);
			Arrays.fill(modifyTime, -1);
			for (int i = 0; i < typedMap.length; i ++) {
				typedMap[i] = new SortableMap<String, Long>();
			}

			cursor = query(mOpenHelper.getReadableDatabase(), MATCH_ID_PATH, query, null, null, null, "modify_time DESC");
			// The total counts every child, including type-0 rows that the loop below skips; index
			// counts only the rows that are summarized.
			int total = cursor.getCount();
			Config config = ConfigFactory.getConfig(mContext);
			int previewMaxCount = config.getPreviewCount();
			//文件个数
			int index = 0;
			long lastestCreateTime = -1, lastestModifyTime = -1;
			String previewPath = null;

			int typeColumn = cursor.getColumnIndexOrThrow("type");
			int pathColumn = cursor.getColumnIndexOrThrow("path");
			int shaColumn = cursor.getColumnIndexOrThrow("sha1");
			int sizeColumn = cursor.getColumnIndexOrThrow("size");
			int createTimeColumn = cursor.getColumnIndexOrThrow("create_time");
			int modifyTimeColumn = cursor.getColumnIndexOrThrow("modify_time");

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Type-0 children are left out of all per-type and overall statistics.
				if (cursor.getInt(typeColumn) == 0) continue;
				String path = cursor.getString(pathColumn);
				String sha1 = cursor.getString(shaColumn);
				String name = KssFile.paserName(path);
				String ext = KssFile.getExt(path, false);
				long size = cursor.getLong(sizeColumn);
				Long cTime = cursor.isNull(createTimeColumn) ? null : cursor.getLong(createTimeColumn);
				Long mTime = cursor.isNull(modifyTimeColumn) ? null : cursor.getLong(modifyTimeColumn);
				String summary = name + "=" + sha1;
				// Files without an extension count only in the overall statistics.
				if (!TextUtils.isEmpty(ext)) {
					allExt.add(ext);
					for (int type : typeDefine.getType(ext)) {
						// A type ignores a file whose size is below that type's limit.
						if (typeLimit[type] > size) continue;
						//更新preview
						if (count[type] < previewMaxCount) {
							// Example with a preview count of 2: summaries "a.jpg=s1" and
							// "b.jpg=s2" give item "a.jpg=s1/b.jpg=s2", and a third file is not
							// added to item.
							if (count[type] == 0) {
								item[type] = "";
							} else {
								item[type] = item[type] + "/";
							}
							item[type] = item[type] + summary;
						}
						SortableMap<String, Long> eMap = typedMap[type];
						eMap.put(summary, cTime);
						if (cTime != null) {
							createTime[type] = Math.max(createTime[type], cTime);
						}
						// Rows come newest first, so the first modify time seen is the latest and
						// is taken only once.
						if (modifyTime[type] == -1 && mTime != null) {
							modifyTime[type] = mTime;
						}
						++ count[type];
					}
				}

				//所有文件
				if (index < previewMaxCount) {
					// Builds the overall preview path the same way, from the first previewMaxCount
					// summaries.
					previewPath = (index == 0 ? "" : previewPath + "/") + summary;
				}
				allMap.put(summary, cTime);
				if (cTime != null) {
					lastestCreateTime = Math.max(lastestCreateTime, cTime);
				}
				if (lastestModifyTime == -1 && mTime != null) {
					lastestModifyTime = mTime;
				}
				++ index;
			}
			String[] previews = new String[typeCount];
			for (int type = 0; type < typeCount; type ++) {
				previews[type] = KssEntity.getPreviewString(typedMap[type], previewMaxCount);
			}
			// The per-type values are set before the overall summary, and commitChange writes both
			// in one step.
			info.setTypedParams(count, previews, item, createTime, modifyTime);
			info.setSummaryInfo(mContext, total, KssFile.getExts(allExt), index,
					KssEntity.getPreviewString(allMap, previewMaxCount), previewPath, lastestCreateTime, lastestModifyTime);
			info.commitChange(mResolver);
		} finally {
            MoreCloseables.closeQuietly(LOG_TAG, cursor);
		}
	}

	/**
	 * Records the id of the last thread that wrote. A write from a different thread is allowed; it
	 * only logs a warning with a stack trace and takes over the id.
	 */
	private long mWriterTid = -1;
	private final int mPid = android.os.Process.myPid();
	private void checkWriter() {
		Thread currThread = Thread.currentThread();
		long currTid = currThread.getId();
		if (mWriterTid != currTid) {
			// An exception is thrown and caught only so that the warning carries the current stack
			// trace.
			if (mWriterTid != -1) {
				try {
					throw new Exception();
				} catch (Exception e) {
					Log.w(LOG_TAG, "DB Write thread is changed. " + currThread, e);
				}
			}
			mWriterTid = currTid;
		}
	}

	/**
	 * Built lazily on first use and then reused for the life of the process.
	 */
	private static IntentFilter FILE_CHNAGE_BROADCAST_FILTER = null;

	/**
	 * Matches the configured DB_SYNC action carrying either file MIME type that getType returns
	 * for file URIs.
	 */
	public static IntentFilter getSyncBroadcastFilter(Context context) {
		if (FILE_CHNAGE_BROADCAST_FILTER == null) {
			Config config = ConfigFactory.getConfig(context);
			FILE_CHNAGE_BROADCAST_FILTER = new IntentFilter(config.getAction("DB_SYNC"));
			try {
			FILE_CHNAGE_BROADCAST_FILTER.addDataType(ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + KssProvider.getAuthority() + ".file");
			FILE_CHNAGE_BROADCAST_FILTER.addDataType(ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + KssProvider.getAuthority() + ".file");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				Log.e(LOG_TAG, "Unscheduled Exception", e);
			}
		}
		return FILE_CHNAGE_BROADCAST_FILTER;
	}

	/**
	 * 规范化文件路径<br>
	 * (以"/"开头, 去掉末尾的"/")
	 */
	public static String collatePath(String path) {
		// Prefixes "/" and lets java.io.File normalize the result: "a/b/" becomes "/a/b", and null
		// stays null.
		return path == null ? null : new File("/" + path).getPath();
	}
}
