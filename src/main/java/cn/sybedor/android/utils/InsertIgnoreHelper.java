package cn.sybedor.android.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Writes rows of one table, a row of the same key replacing the one before.
 */
public class InsertIgnoreHelper {
    private final SQLiteDatabase mDb;
    private final String mTable;

    public InsertIgnoreHelper(SQLiteDatabase db, String table) {
        mDb = db;
        mTable = table;
    }

    /**
     * The id of the written row, or -1 on failure.
     */
    public long replace(ContentValues values) {
        return mDb.insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
