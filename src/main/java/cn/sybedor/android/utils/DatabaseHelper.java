/*
 * Opens a SQLite database through SQLiteOpenHelper and hands table creation, removal and migration
 * to DBBuilder objects, one per table. On first creation every builder creates its table. On a
 * version change each builder is asked in turn to migrate inside one transaction. If any builder
 * refuses or a SQLException is thrown, every builder drops its table and all tables are created
 * again. AbsDBBuilder's migration methods always refuse, so builders based on it always take this
 * drop-and-recreate path.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.sybedor.android.log.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String LOG_TAG = "DatabaseHelper";
	
	private final int mDbVersion;
	private final DBBuilder[] mBuilders;
	private final Context mContext;

	public DatabaseHelper(Context context, String name, int dbVersion,
			DBBuilder... dbBuilders) {
		super(context, name, null, dbVersion);
		mContext = context;
		mDbVersion = dbVersion;
		mBuilders = dbBuilders;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (mBuilders != null) {
			for (DBBuilder builder : mBuilders) {
				builder.createTable(mContext, db);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Starts at the stored version and moves to mDbVersion only when every builder reports
		// success; any other outcome triggers the rebuild below.
		int verNoSet = oldVersion;
		
		if (verNoSet < mDbVersion) {
			db.beginTransaction();
			try {
				boolean result = true;
				// The && short-circuits, so after the first false the remaining builders'
				// updateTable is not called. Example: stored 2, target 3, builder A returns true
				// and B returns false; verNoSet stays 2, so all tables are dropped and recreated.
				for (DBBuilder builder : mBuilders) {
					result = result && builder.updateTable(db, oldVersion, newVersion);
				}
				if (result) verNoSet = mDbVersion;
				// Commits even when a builder returned false, so earlier builders' changes persist
				// until the drop; a SQLException skips this line and endTransaction rolls back.
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Update DB failed.", e);
			} finally {
				db.endTransaction();
			}
		}

		if (verNoSet != mDbVersion) {
			if (mBuilders != null) {
				Log.w(LOG_TAG, "Destroying all old data.");
				for (DBBuilder builder : mBuilders) {
					builder.dropTable(db);
				}
				onCreate(db);
			}
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Mirrors onUpgrade, calling downgradeTable when the stored version is above the target.
		int verNoSet = oldVersion;
		
		if (verNoSet > mDbVersion) {
			db.beginTransaction();
			try {
				boolean result = true;
				for (DBBuilder builder : mBuilders) {
					result = result && builder.downgradeTable(db, oldVersion, newVersion);
				}
				if (result) verNoSet = mDbVersion;
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Update DB failed.", e);
			} finally {
				db.endTransaction();
			}
		}

		if (verNoSet != mDbVersion) {
			if (mBuilders != null) {
				Log.w(LOG_TAG, "Destroying all old data.");
				for (DBBuilder builder : mBuilders) {
					builder.dropTable(db);
				}
				onCreate(db);
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Per-table hooks: createTable runs from onCreate, dropTable during a rebuild, and updateTable
	 * or downgradeTable during migration, where false forces a rebuild.
	 */
	public static interface DBBuilder {
		/**
		 * 创建表
		 * 
		 * @param context
		 *            上下文
		 * @param db
		 *            数据库
		 */
		void createTable(Context context, SQLiteDatabase db);
		
		/**
		 * 删除表
		 * @param db
		 */
		void dropTable(SQLiteDatabase db);

		/**
		 * 升级表
		 * 
		 * @param db
		 * @param oldVersion
		 * @param newVersion
		 * @return 升级是否成功.
		 */
		boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion);
		
		/**
		 * 降级表
		 * 
		 * @param db
		 * @param oldVersion
		 * @param newVersion
		 * @return 降级是否成功.
		 */
		boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion);
		
		String getTableName();
	}
	
	public static abstract class AbsDBBuilder implements DBBuilder {
		private final String TABLE_NAME;

		protected AbsDBBuilder(String table) {
			TABLE_NAME = table;
		}
		
		/**
		 * IF EXISTS keeps a rebuild from failing when this table was never created.
		 */
		public void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}
		
		public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
			return false;
		}

		public boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
			return false;
		}
		
		public String getTableName() {
			return TABLE_NAME;
		}
	}
}
