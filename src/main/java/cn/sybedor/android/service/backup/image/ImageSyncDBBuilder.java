/*
 * Defines the SQLite schema of the image sync database through the DatabaseHelper.DBBuilder hooks.
 * The imagecache table holds one row per cached image and account, and the imagesync table holds
 * per-account settings such as sync times and folder lists. Both tables are created together,
 * dropped together and, on a version change, rebuilt empty.
 */
package cn.sybedor.android.service.backup.image;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

public class ImageSyncDBBuilder implements DatabaseHelper.DBBuilder {

    public static final String DATABASE_NAME = "imagesync_cache.db";
    /**
     * Changing this number makes updateTable drop and rebuild both tables, which loses every
     * cached image and setting.
     */
    public static final int DATABASE_VERSION = 4;

    public static final String CACHE_TABLE_NAME = "imagecache";
    public static final String SYNC_TABLE_NAME = "imagesync";

    private static final String _ID = "_id";
    public static final String GID = "_gid";
    public static final String DATA = "_data";
    public static final String SIZE = "_size";
    public static final String DATE_ADDED = "date_added";
    public static final String DATE_MODIFIED = "date_modified";
    public static final String DATE_TAKEN = "date_taken";
    public static final String ISPRIVATE = "isprivate";
    public static final String CODE = "code";
    public static final String ACCOUNT = "account";
    public static final String SYNC_TIME = "sync_time";
    public static final String SYNC_TIME_USER = "sync_time_user";

    public static final String FOLDERS = "folders";
    public static final String FAILED_FILES = "failed_files";
    public static final String TEMP_FOLDERS = "temp_folders";

    @Override
    public String getTableName() {
        return CACHE_TABLE_NAME;
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        create(db);
    }

    /**
     * Column names come from the constants above, which ImageSyncDBHelper and
     * ImageSyncCacheProcessor use in their queries, so a rename here must match those readers.
     */
    private void create(SQLiteDatabase db) {
        // create database
        StringBuilder column = new StringBuilder();
        column.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        column.append(GID).append(" INT, ");
        column.append(DATA).append(" TEXT, ");
        column.append(SIZE).append(" INT, ");
        column.append(DATE_ADDED).append(" INT, ");
        column.append(DATE_MODIFIED).append(" INT, ");
        column.append(DATE_TAKEN).append(" LONG, ");
        column.append(ISPRIVATE).append(" INT, ");
        column.append(CODE).append(" TEXT, ");
        column.append(ACCOUNT).append(" TEXT");

        SQLUtility.createTable(db, CACHE_TABLE_NAME, column.toString());

        // The settings table has no key column; ImageSyncDBHelper keeps one row per account by
        // updating on account and inserting only when no row matched.
        column = new StringBuilder();
        column.append(SYNC_TIME).append(" INT, ");
        column.append(SYNC_TIME_USER).append(" LONG, ");
        column.append(ACCOUNT).append(" TEXT, ");
        column.append(FOLDERS).append(" TEXT, ");
        column.append(FAILED_FILES).append(" TEXT, ");
        column.append(TEMP_FOLDERS).append(" TEXT ");

        SQLUtility.createTable(db, SYNC_TABLE_NAME, column.toString());
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + CACHE_TABLE_NAME;
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS " + SYNC_TABLE_NAME;
        db.execSQL(sql);
    }

    @Override
    public boolean updateTable(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        boolean recreate = false;
        // Any difference between the two versions triggers the rebuild; equal versions leave the
        // data as is and return false.
        if (oldVersion != newVersion) {
            String sql = "DROP TABLE IF EXISTS " + CACHE_TABLE_NAME;
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS " + SYNC_TABLE_NAME;
            db.execSQL(sql);
            create(db);
            recreate = true;
        }
        return recreate;
    }

    @Override
    public boolean downgradeTable(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        // Returns false and leaves the tables untouched.
        return false;
    }

    /**
     * Ordinals follow the cache table's full column order starting at _id, so ID is 0 and ACCOUNT
     * is 9. Each one is one ahead of its position in ImageSyncCacheProcessor's projection, which
     * starts at _gid.
     */
    public enum ImageSyncDBIndex {
                                   ID, GID,
                                   DATA, SIZE, DATE_ADDED, DATE_MODIFIED,
                                   DATE_TAKEN, ISPRIVATE, CODE, ACCOUNT };
}
