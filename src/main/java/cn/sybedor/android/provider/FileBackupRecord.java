/*
 * Keeps one row per backed-up local path in a file_backup table and moves each row through a small
 * sync state machine. A new or changed file is MODIFIED. syncing() records the candidate time,
 * size and SHA-1 with a task id, synced() copies those into the SYNCED_* columns, and syncFailed()
 * stores an error code. Static helpers read and delete rows through a ContentResolver. They select
 * a path, its direct children or its whole subtree by comparing path strings and depths, and can
 * be narrowed to a set of accounts. Query and delete errors are logged rather than thrown.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.SQLUtility;
import cn.sybedor.android.utils.SystemProperties;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 备份记录信息
 *
 */
public class FileBackupRecord extends AbsData{
	private static final String LOG_TAG = "FileBackupRecord";
	/**
	 * Read once when the class loads; when false, modified() skips its verbose log line.
	 */
	private static final boolean LOGV = SystemProperties.getBoolean("ksc.mid.log.backup", false);
	
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "file_backup";
	
	/**
	 * Values of the STATE column; the table default 0 equals STATE_MODIFIED.
	 */
	public static final int STATE_MODIFIED = 0;
	public static final int STATE_SYNCING	= 1;
	public static final int STATE_SYNCED = 2;
	public static final int STATE_FAILED = 3;
	
	public static final String PATH = "local_path";
	public static final String DEPTH = "depth";
	public static final String ACCOUNT = "account";
	public static final String NAME = "name";
	public static final String ABSPATH = "abspath";
	public static final String NAME_TYPE = "name_type";
	public static final String MODTIME = "modtime";
	public static final String SIZE = "size";
	//Sync Info
	public static final String SYNCED_MODTIME = "sync_modtime";
	public static final String SYNCED_SIZE = "sync_size";
	public static final String SYNCED_SHA1 = "sync_sha1";
	//Sync Process
	public static final String TID = "tid";
	public static final String SHA1	= "sha1";
	public static final String ERROR = "errCode";
	public static final String STATE = "state";
	
	/**
	 * Column names grouped by the Java type they are read and written as, handed to the AbsData
	 * constructors.
	 */
	private static final Set<String> COLUMN_INT;
	private static final Set<String> COLUMN_STR;
	private static final Set<String> COLUMN_LONG;
	
	private static final String SELECTION_SELF;
	private static final String SELECTION_CHILDREN;
	private static final String SELECTION_SELF_CHILDREN;
	private static final String SELECTION_WITH_TID;
	private static final String SELECTION_WITH_DEPTH;
	private static final String SELECTION_BY_STATE;
	
	static {
		COLUMN_INT  = new HashSet<String>();
		COLUMN_INT.add("_id");
		COLUMN_INT.add(TID);
		COLUMN_INT.add(STATE);
		COLUMN_INT.add(DEPTH);
		COLUMN_INT.add(ERROR);
		COLUMN_INT.add(NAME_TYPE);
		
		COLUMN_STR = new HashSet<String>();
		COLUMN_STR.add(PATH);
		COLUMN_STR.add(ACCOUNT);
		COLUMN_STR.add(NAME);
		COLUMN_STR.add(ABSPATH);
		COLUMN_STR.add(SHA1);
		COLUMN_STR.add(SYNCED_SHA1);
		
		COLUMN_LONG = new HashSet<String>();
		COLUMN_LONG.add(MODTIME);
		COLUMN_LONG.add(SIZE);
		COLUMN_LONG.add(SYNCED_MODTIME);
		COLUMN_LONG.add(SYNCED_SIZE);
		
		String depth_selection = SQLUtility.getSelection(DEPTH);
		String depth_all_selection = SQLUtility.getSelectionWithTemplete("%s>=?", DEPTH);
		// A path lies under dir when it sorts strictly between dir + "/" and dir + "0", because
		// '0' is the character right after '/'. For dir /sdcard/a the bounds are "/sdcard/a/" and
		// "/sdcard/a0": "/sdcard/a/b" falls between them, while "/sdcard/ab" sorts above the upper
		// bound and "/sdcard/a" itself below the lower one.
		String parent_selection = SQLUtility.getSelectionWithTemplete("%s>?", PATH);
		String child_selection = SQLUtility.getSelectionWithTemplete("%s<?", PATH);
		String tid_selection = SQLUtility.getSelectionWithTemplete("%s<>?", TID);
		String name_selection = SQLUtility.getSelection(NAME);
		
		SELECTION_SELF = SQLUtility.getSelection(PATH);
		// Direct children only: the depth must equal the parent's depth plus one, on top of the
		// prefix range; arguments in order are depth, lower bound, upper bound.
		SELECTION_CHILDREN = SQLUtility.and(depth_selection, parent_selection, child_selection);
		
		String SELECTION_ALL_CHILDREN = SQLUtility.and(depth_all_selection, parent_selection, child_selection);
		// The dir itself, or any descendant at least one level below it; arguments are path,
		// depth, lower bound, upper bound.
		SELECTION_SELF_CHILDREN = SQLUtility.or(SELECTION_SELF, SELECTION_ALL_CHILDREN);
		// Puts tid <> ? first, so callers pass "0" as the first argument to keep only rows that
		// carry a sync task id.
		SELECTION_WITH_TID = SQLUtility.and(tid_selection, SELECTION_SELF_CHILDREN);
		
		// Name match plus a minimum depth inside the subtree; arguments are name, depth, lower
		// bound, upper bound.
		SELECTION_WITH_DEPTH = SQLUtility.and(name_selection, SELECTION_ALL_CHILDREN);
		
		SELECTION_BY_STATE = SQLUtility.getSelection(STATE);
	}
	
	/**
	 * URI this record was created or read with, returned by getBaseUri().
	 */
	private final Uri mBaseUri;
	
	/**
	 * 创建备份信息
	 */
	public FileBackupRecord(Uri baseUri, String path, String account, 
			String name,  String absPath, int nameType) {
		super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
		mBaseUri = baseUri;
		
		setString(PATH, path);
		// Depth is derived from the path so the depth-based selections can find this row;
		// modified() then fills the progress columns and sets STATE_MODIFIED.
		setInt(DEPTH, KssFile.getDepth(path));
		setString(ACCOUNT, account);
		setString(NAME, name);
		setString(ABSPATH, absPath);
		setInt(NAME_TYPE, nameType);
		modified();
	}

	/**
	 * 从数据库中读出备份信息
	 */
	public FileBackupRecord(Uri baseUri, Cursor c) {
		super(c, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
		mBaseUri = baseUri;
	}
	
	/**
	 * 检测到文件改变
	 */
	public void modified() {
		// Clears the task id, error and pending time, size and SHA-1, but leaves the SYNCED_*
		// columns untouched, so the last completed sync values stay recorded.
		setInt(TID, 0);
		setInt(ERROR, 0);
		setLong(MODTIME, 0);
		setLong(SIZE, 0);
		setString(SHA1, "");
		setInt(STATE, STATE_MODIFIED);
		if(LOGV)
			Log.v(LOG_TAG, "Found changes: " + getString(PATH));
	}

	/**
	 * 同步开始
	 */
	public void syncing(int tid, long modifyTime, long size, String sha1) {
		// Stores the candidate file time, size and SHA-1 that synced() later copies into the
		// SYNCED_* columns.
		setInt(TID, tid);
		setInt(ERROR, 0);
		setLong(MODTIME, modifyTime);
		setLong(SIZE, size);
		setString(SHA1, sha1);
		setInt(STATE, STATE_SYNCING);
	}
	
	/**
	 * 同步过程中文件改变
	 */
	public void syncing(long modifyTime) {
		// Only the pending time changes; state, task id and size stay as the four-argument
		// syncing() set them.
		setLong(MODTIME, modifyTime);
	}
	
	/**
	 * 同步完成
	 */
	public void synced() {
		setInt(TID, 0);
		setInt(ERROR, 0);
		// Promotes the values captured by syncing(); without a prior syncing() call it copies
		// whatever those columns hold at that moment.
		setLong(SYNCED_MODTIME, getLong(MODTIME));
		setLong(SYNCED_SIZE, getLong(SIZE));
		setString(SYNCED_SHA1, getString(SHA1));
		setInt(STATE, STATE_SYNCED);
	}
	
	/**
	 * 同步完成
	 */
	public void synced(long time) {
		setInt(TID, 0);
		setInt(ERROR, 0);
		// Marks the record synced at a new time only: size is refilled from SYNCED_SIZE and both
		// SHA-1 columns are left as they are.
		setLong(MODTIME, time);
		setLong(SIZE, getLong(SYNCED_SIZE));
		setLong(SYNCED_MODTIME, time);
		setInt(STATE, STATE_SYNCED);
	}
	
	/**
	 * 同步失败
	 * 
	 * @param errCode 错误代码
	 */
	public void syncFailed(int errCode) {
		// Pending time, size and SHA-1 are kept; only the task id is dropped and the error code
		// stored.
		setInt(TID, 0);
		setInt(ERROR, errCode);
		setInt(STATE, STATE_FAILED);
	}
	
	/**
	 * 重置同步失败信息
	 */
	public void reset() {
		// A record in any state other than synced (modified, syncing or failed) is cleared and
		// forced to STATE_SYNCED; a synced record is left as is.
		if(getInt(STATE) != STATE_SYNCED) {
			setInt(TID, 0);
			setInt(ERROR, 0);
			setLong(MODTIME, 0);
			setLong(SIZE, 0);
			setString(SHA1, "");
			setInt(STATE, STATE_SYNCED);
		}
	}
	
	/**
	 * Unlike reset(), this always returns the record to STATE_MODIFIED, whatever its current
	 * state.
	 */
	public void resetInfo() {
		setInt(TID, 0);
		setInt(ERROR, 0);
		setLong(MODTIME, 0);
		setLong(SIZE, 0);
		setString(SHA1, "");
		setInt(STATE, STATE_MODIFIED);
	}
	
	/**
	 * 根据重命名重置备份信息
	 */
	public void resetInfo(String name, int type) {
		setString(NAME, name);
		setInt(NAME_TYPE, type);
		// Name and type always change, but pending sync data is cleared only while a sync is in
		// progress, so a modified, synced or failed record keeps its state.
		if(getInt(STATE) == STATE_SYNCING) {
			setInt(TID, 0);
			setInt(ERROR, 0);
			setLong(MODTIME, 0);
			setLong(SIZE, 0);
			setString(SHA1, "");
			setInt(STATE, STATE_MODIFIED);
		}
	}
	
	/**
	 * Builds a table creator for whatever name is passed; the name is not tied to TABLE_NAME.
	 */
	public static DatabaseHelper.DBBuilder getDBBuilder(String tableName) {
		return new DatabaseHelper.AbsDBBuilder(tableName) {
			@Override
			public void createTable(Context context, SQLiteDatabase db) {
				StringBuilder sb = new StringBuilder();
				sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
				sb.append(PATH).append(" TEXT NOT NULL, ");
				sb.append(DEPTH).append(" INTEGER NOT NULL, ");
				sb.append(ACCOUNT).append(" TEXT NOT NULL, ");
				sb.append(NAME).append(" TEXT NOT NULL, ");
				sb.append(ABSPATH).append(" TEXT NOT NULL, ");
				sb.append(NAME_TYPE).append(" INTEGER NOT NULL DEFAULT 0, ");
				// LONG is not a native SQLite type name, so these columns get numeric affinity,
				// and they may be NULL.
				sb.append(MODTIME).append(" LONG, ");
				sb.append(SIZE).append(" LONG, ");
				sb.append(SYNCED_MODTIME).append(" LONG, ");
				sb.append(SYNCED_SIZE).append(" LONG, ");
				sb.append(SHA1).append(" TEXT, ");
				sb.append(SYNCED_SHA1).append(" TEXT, ");
				// TID, STATE and ERROR default to 0, matching what modified() writes.
				sb.append(TID).append(" INTEGER DEFAULT 0, ");
				sb.append(STATE).append(" INTEGER NOT NULL DEFAULT 0, ");
				sb.append(ERROR).append(" INTEGER DEFAULT 0");
				SQLUtility.createTable(db, getTableName(), sb.toString());			
			}
		};
	}
	
	public static HashSet<FileBackupRecord> queryChildren(ContentResolver cr, 
			Uri baseUri, File dir, String... accounts) {
		String path = dir.getAbsolutePath();
		// For /sdcard/a at depth d the arguments are d+1, "/sdcard/a/" and "/sdcard/a0", matching
		// only entries exactly one level below.
		String[] args = new String[]{
				String.valueOf(KssFile.getDepth(path) + 1),
				path + "/",
				path + "0"
		};
		return query(cr, baseUri, SELECTION_CHILDREN, args, accounts);
	}

	/**
	 * 获取指定备份信息
	 */
	public static HashSet<FileBackupRecord> querySelf(ContentResolver cr, 
			Uri baseUri, File dir, String... accounts) {
		// Compares the stored path exactly against the absolute path; a relative File is resolved
		// against the working directory first.
		String[] args = new String[]{dir.getAbsolutePath()};
		return query(cr, baseUri, SELECTION_SELF, args, accounts);
	}
	
	/**
	 * 获取当前目录及子目录中正在同步的备份信息 
	 */
	public static HashSet<FileBackupRecord> querySelfAndChildrenWithTid(ContentResolver cr, 
			Uri baseUri, File dir, String... accounts) {
		String path = dir.getAbsolutePath();
		// Order must follow SELECTION_WITH_TID: "0" for the tid test, then the self path, then
		// depth and the two bounds.
		String[] args = new String[]{
				"0",
				path, 
				String.valueOf(KssFile.getDepth(path) + 1),
				path + "/",
				path + "0"
		};
		return query(cr, baseUri, SELECTION_WITH_TID, args, accounts);
	}
	
	/**
	 * 根据同步tid获取备份记录
	 */
	public static Set<FileBackupRecord> queryByTid(ContentResolver cr,
			Uri baseUri, int... tids) {
        // Returns null, not an empty set, when no tids are given, so callers must check.
        if (tids != null && tids.length > 0) {
            // Boxed into Integer[] for genInValue; since no selection arguments are passed, the
            // tid values end up in the SQL text itself.
            Integer tidvs[] = new Integer[tids.length];
            for(int i=0; i<tids.length; i++)
                tidvs[i] = tids[i];
    
            String selection_tid = SQLUtility.getSelectionWithTemplete("%s IN ( %s )",
                    TID, SQLUtility.genInValue(tidvs));
            
            // The null binds to selectionArgs and leaves accounts empty, so rows of every account
            // are returned.
            return query(cr, baseUri, selection_tid, null);
        }
        return null;
	}
	
	/**
	 * 根据名称，相对深度获取备份记录
	 */
	public static Set<FileBackupRecord> queryWithDepth(ContentResolver cr,
			Uri baseUri, String name, String pathAbs, 
			int relativeDepth, String... accounts) {
		String[] args = new String[]{
			name, 
			String.valueOf(KssFile.getDepth(pathAbs) + 1 + relativeDepth),
			pathAbs + "/",
			pathAbs + "0"
		};
		return query(cr, baseUri, SELECTION_WITH_DEPTH, args, accounts);
	}
	
	/**
	 * 获取指定状态的备份记录
	 */
	public static HashSet<FileBackupRecord> queryByState(ContentResolver cr,
			Uri baseUri, int state, String... accounts) {
		String[] args = new String[]{String.valueOf(state)};
		return query(cr, baseUri, SELECTION_BY_STATE, args, accounts);
	}
	
	/**
	 * 删除指定备份记录
	 * 
	 * @param dir 当前目录
	 */
	public static void deleteSelfAndChildren(ContentResolver cr, 
			Uri baseUri, File dir, String... accounts) {
		String path = dir.getAbsolutePath();
		// Same order as SELECTION_SELF_CHILDREN: the dir itself, then depth and bounds for
		// everything beneath it.
		String[] args = new String[] {
			path, 
			String.valueOf(KssFile.getDepth(path) + 1),
			path + "/",
			path + "0"
		};
		delete(cr, baseUri, SELECTION_SELF_CHILDREN, args, accounts);
	}
	
	private static HashSet<FileBackupRecord> query(ContentResolver cr,
			Uri baseUri, String selection, String[] selectionArgs, String... accounts) {
		Cursor data = null;
		HashSet<FileBackupRecord> result = new HashSet<FileBackupRecord>();
		try {
			// Accounts narrow the selection with an IN list; with none given every account
			// matches.
			if(accounts != null && accounts.length > 0) {
				selection = SQLUtility.and(selection, 
						SQLUtility.getSelectionWithTemplete("%s IN ( %s )", ACCOUNT, SQLUtility.genInValue(accounts)));
			}
			
			// A null cursor or any other failure lands in the catch, so callers get the rows
			// gathered so far, possibly none, instead of an exception.
			data = cr.query(baseUri, null, selection, selectionArgs, null);
			data.moveToFirst();
			while (!data.isAfterLast()) {
				// Each row becomes a record bound to the same baseUri.
				result.add(new FileBackupRecord(baseUri, data));
				data.moveToNext();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed query in backup database", e);
		} finally {
			// Runs on every path, including when the cursor is still null.
			MoreCloseables.closeQuietly(LOG_TAG, data);
		}
		return result;
	}
	
	private static void delete(ContentResolver cr, Uri uri, String selection, 
			String[] selectionArgs, String... accounts) {
		try {
			StringBuilder sb = new StringBuilder();
			// Without accounts the delete covers every account.
			if(accounts == null || accounts.length <= 0)
				cr.delete(uri, selection, selectionArgs);
			else {
				for(int i = 0; i < accounts.length; i++) {
					if(i > 0) {
						sb.append(',');
					}
					// Accounts are quoted and escaped into the SQL text here, while the path
					// arguments stay bound as selection arguments.
					DatabaseUtils.appendEscapedSQLString(sb, accounts[i]);
				}
				selection = SQLUtility.and(selection, 
						SQLUtility.getSelectionWithTemplete("%s IN ( %s )", ACCOUNT, sb.toString()));
				cr.delete(uri, selection, selectionArgs);
			}
		} catch (Exception e) {
			// Failures are only logged; the caller cannot tell whether rows were removed.
			Log.e(LOG_TAG, "Failed delete in backup database", e);
		}
	}

	@Override
	protected Uri getBaseUri() {
		return mBaseUri;
	}
}
