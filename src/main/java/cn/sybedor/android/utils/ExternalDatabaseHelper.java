/*
 * Extends DatabaseHelper for a database at an explicit file path, which may lie on external
 * storage. Each operation raises a lock count and checks that the file or its storage root is
 * usable. It then runs the call, closes the helper and rethrows on any SQLException, and releases
 * the count. In the lower external mode the helper closes itself whenever the count reaches zero.
 * In the normal external mode a FileObserver on the storage root closes it on close events naming
 * ".android_secure", and query cursors hold the count until closed.
 */
package cn.sybedor.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class ExternalDatabaseHelper extends DatabaseHelper {
	private static final String LOG_TAG = "ExternalDatabaseHelper";

	/**
	 * Mode chosen once by checkMode: an internal path, an external path below FROYO, or an
	 * external path on FROYO and later.
	 */
	private static final int MODE_INTERNAL = 0;
	private static final int MODE_EXTERNAL_LOWER = 1;
	private static final int MODE_EXTERNAL_NORMAL = 2;

	private static final int EVENT_FLAG =
			FileObserver.CLOSE_WRITE | FileObserver.CLOSE_NOWRITE;

	private final int mMode;
	/**
	 * Counts running operations plus open query cursors; unlock compares it with zero.
	 */
	private AtomicInteger mLockNum = new AtomicInteger(0);
	private final File mDBFile;
	private final boolean mLockingEnabled;
	private final FileObserverManager.AbsFileObserver mObserver;
	private final File mFileRoot;

	public ExternalDatabaseHelper(Context context, File name, int dbVersion,
			boolean locking, DBBuilder... dbBuilders) {
		super(context, name.getAbsolutePath(), dbVersion, dbBuilders);
		mDBFile = name;
		mLockingEnabled = locking;
		mMode = checkMode(name);
		// Only the normal external mode gets a storage root and an observer; elsewhere both are
		// null, which also turns off the file check in each operation.
		if (mMode == MODE_EXTERNAL_NORMAL) {
			mFileRoot = Environment.getExternalStorageDirectory();
			mObserver = new FileObserverManager.AbsFileObserver(mFileRoot.getAbsolutePath(), EVENT_FLAG) {
				
				@Override
				public void onEvent(int event, String path) {
					Log.v(LOG_TAG, "Event: " + event + ", Path: " + path);
					// FileObserver paths are relative to the watched root, so this matches only
					// that exact entry directly under external storage.
					if ((event & EVENT_FLAG) != 0) {
						if (TextUtils.equals(".android_secure", path)) {
							ExternalDatabaseHelper.this.close();
						}
					}
				}
			};
		} else {
			mFileRoot = null;
			mObserver = null;
		}
	}
	
	public ExternalDatabaseHelper(Context context, File name, int dbVersion,
			DBBuilder... dbBuilders) {
		this(context, name, dbVersion, true, dbBuilders);
	}
	
	private static int checkMode(File file) {
		if (file != null) {
			File externalRoot = Environment.getExternalStorageDirectory();
			if (FileUtils.isChildPath(externalRoot.getAbsolutePath(), file.getAbsolutePath())) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					return MODE_EXTERNAL_NORMAL;
				} else {
					return MODE_EXTERNAL_LOWER;
				}
			}
		}

		return MODE_INTERNAL;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Applies the locking flag on every open; the four-argument constructor passes true.
		// Watching restarts here because close stops it.
		db.setLockingEnabled(mLockingEnabled);
		if (mObserver != null) {
			mObserver.startWatching();
		}
	}

	public synchronized void lock() {
		mLockNum.incrementAndGet();
	}

	public synchronized void unlock() {
		// Example in the lower mode: an open cursor holds 1, and an insert raises it to 2 and back
		// to 1 without closing. Closing the cursor then brings it to 0, which closes the database.
		if (mLockNum.decrementAndGet() <= 0 && MODE_EXTERNAL_LOWER == mMode) {
			close();
		}
	}
	
	public long insert(String table, String nullColumnHack, ContentValues values) {
		lock();
		try {
			// When the file is missing and the storage root is not writable, this fails before
			// getWritableDatabase runs. The catch below handles it like any SQLException, so the
			// helper is also closed.
			if (mFileRoot != null && !mDBFile.exists()) {
				if (!mFileRoot.canWrite()) {
					throw new SQLiteDiskIOException("Target file not exist.");
				}
			}
			SQLiteDatabase db = getWritableDatabase();
			return db.insert(table, nullColumnHack, values);
		} catch (SQLException e) {
			// Closing drops the open database so the next call reopens it. The exception is then
			// rethrown, and finally still releases the lock.
			close();
			throw e;
		} finally {
			unlock();
		}
	}
	
	public long replace(String table, String nullColumnHack, ContentValues initialValues) {
		lock();
		try {
			if (mFileRoot != null && !mDBFile.exists()) {
				if (!mFileRoot.canWrite()) {
					throw new SQLiteDiskIOException("Target file not exist.");
				}
			}
			SQLiteDatabase db = getWritableDatabase();
			return db.replace(table, nullColumnHack, initialValues);
		} catch (SQLException e) {
			close();
			throw e;
		} finally {
			unlock();
		}
	}
	
	public int delete(String table, String whereClause, String[] whereArgs) {
		lock();
		try {
			if (mFileRoot != null && !mDBFile.exists()) {
				if (!mFileRoot.canWrite()) {
					throw new SQLiteDiskIOException("Target file not exist.");
				}
			}
			SQLiteDatabase db = getWritableDatabase();
			return db.delete(table, whereClause, whereArgs);
		} catch (SQLException e) {
			close();
			throw e;
		} finally {
			unlock();
		}
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		lock();
		try {
			if (mFileRoot != null && !mDBFile.exists()) {
				if (!mFileRoot.canWrite()) {
					throw new SQLiteDiskIOException("Target file not exist.");
				}
			}
			SQLiteDatabase db = getWritableDatabase();
			return db.update(table, values, whereClause, whereArgs);
		} catch (SQLException e) {
			close();
			throw e;
		} finally {
			unlock();
		}
	}
	
	public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy) {
		Cursor res = null;
		boolean suc = false;
		lock();
		try {
			if (mFileRoot != null && !mDBFile.exists()) {
				if (!mFileRoot.canWrite()) {
					throw new SQLiteDiskIOException("Target file not exist.");
				}
			}
			SQLiteDatabase db = getReadableDatabase();
			Cursor cur = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			// Only a non-null cursor is wrapped and marks success; a null result is returned after
			// finally releases the lock.
			if (cur != null) {
				res = new ExternalDatabaseCursor(cur);
				suc = true;
			}
			return res;
		} catch (SQLException e) {
			close();
			throw e;
		} finally {
			// the returned cursor keeps the lock until it is closed
			if (!suc) {
				unlock();
			}
		}
	}
	
	public void execSQL(String sql) throws SQLException {
		lock();
		try {
			if (mFileRoot != null && !mDBFile.exists()) {
				if (!mFileRoot.canWrite()) {
					throw new SQLiteDiskIOException("Target file not exist.");
				}
			}
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(sql);
		} catch (SQLException e) {
			close();
			throw e;
		} finally {
			unlock();
		}
	}
	
	/**
	 * Stops the observer before closing; onOpen starts it again on the next open.
	 */
	public void close() {
		if (mObserver != null) {
			mObserver.stopWatching();
		}
		Log.v(LOG_TAG, "Close DB:" + mDBFile);
		super.close();
	}
	
	private class ExternalDatabaseCursor extends CursorWrapper {
		private boolean closed = false;
		
		public ExternalDatabaseCursor(Cursor cursor) {
			super(cursor);
		}
		
		public synchronized void close() {
			super.close();
			
			// The flag makes repeated close calls release the lock only once per cursor, while the
			// wrapped cursor's close still runs every time.
			if (!closed) {
				unlock();
				closed = true;
			}
		}
	}
}
