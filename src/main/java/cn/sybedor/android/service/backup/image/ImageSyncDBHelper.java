/*
 * Opens the image sync database as a file at the root of external storage and gives typed access
 * to its two tables. insert and update turn an ImageSyncItem into a cache-table row stamped with
 * the current account. The timestamp, folder and failed-file accessors each read or write one
 * column of the account's settings row through getValue and setValue. getValue answers null when
 * the file, the database or the row is missing, and the typed getters turn that null into 0 or
 * null.
 */
package cn.sybedor.android.service.backup.image;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.ExternalDatabaseHelper;
import cn.sybedor.android.utils.MoreCloseables;

import java.io.File;
import java.io.IOException;

public class ImageSyncDBHelper extends ExternalDatabaseHelper {

    private Context mContext;

    public static ImageSyncDBHelper create(Context context) {
        // checkFileExists rebuilds this same path, so the two must change together.
        File file = new File(Environment.getExternalStorageDirectory(),
                ImageSyncDBBuilder.DATABASE_NAME);
        return new ImageSyncDBHelper(context, file, new ImageSyncDBBuilder());
    }

    protected ImageSyncDBHelper(Context context, File dbFile,
            DatabaseHelper.DBBuilder... builders) {
        super(context, dbFile, ImageSyncDBBuilder.DATABASE_VERSION, builders);
        mContext = context;
    }

    /**
     * Adds a row on every call, even for a path already cached; ImageSyncCacheProcessor treats a
     * returned value above 0 as success.
     */
    public long insert(ImageSyncItem item) {
        ContentValues values = new ContentValues();

        values.put(ImageSyncDBBuilder.GID, item.getGallaryID());
        values.put(ImageSyncDBBuilder.DATA, item.getData());
        values.put(ImageSyncDBBuilder.SIZE, item.getSize());
        values.put(ImageSyncDBBuilder.DATE_ADDED, item.getDateAdded());
        values.put(ImageSyncDBBuilder.DATE_MODIFIED,
                item.getDateModified());
        values.put(ImageSyncDBBuilder.DATE_TAKEN, item.getDateTaken());
        values.put(ImageSyncDBBuilder.ISPRIVATE, item.isPrivate());
        values.put(ImageSyncDBBuilder.CODE, item.getCode());
        // The account is read at write time rather than taken from the item, so rows follow
        // whichever account SyncEnvironment reports now.
        values.put(ImageSyncDBBuilder.ACCOUNT,
                SyncEnvironment.getAccount());

        return super.insert(ImageSyncDBBuilder.CACHE_TABLE_NAME, null,
                values);
    }

    /**
     * Writes the same columns as insert, including the current account, to the rows selected by
     * where and args.
     */
    public long update(ImageSyncItem item, String where, String... args) {
        ContentValues values = new ContentValues();

        values.put(ImageSyncDBBuilder.GID, item.getGallaryID());
        values.put(ImageSyncDBBuilder.DATA, item.getData());
        values.put(ImageSyncDBBuilder.SIZE, item.getSize());
        values.put(ImageSyncDBBuilder.DATE_ADDED, item.getDateAdded());
        values.put(ImageSyncDBBuilder.DATE_MODIFIED,
                item.getDateModified());
        values.put(ImageSyncDBBuilder.DATE_TAKEN, item.getDateTaken());
        values.put(ImageSyncDBBuilder.ISPRIVATE, item.isPrivate());
        values.put(ImageSyncDBBuilder.CODE, item.getCode());
        values.put(ImageSyncDBBuilder.ACCOUNT,
                SyncEnvironment.getAccount());
        return super.update(ImageSyncDBBuilder.CACHE_TABLE_NAME, values, where, args);
    }

    public void updateTimestamp(int modifyTime) {
        ContentValues values = new ContentValues();
        values.put(ImageSyncDBBuilder.SYNC_TIME, modifyTime);
        // Only the named column is touched, so the other settings in the account's row keep their
        // values.
        setValue(values);
    }

    public int getSyncTimestamp() {
        Object result = getValue(ImageSyncDBBuilder.SYNC_TIME);
        // Values come back as strings, hence the parse; a missing row or an empty column gives 0.
        return result == null ? 0 : Integer.parseInt(result.toString());
    }

    public void updateUserTimestamp(Long timestamp) {
        ContentValues values = new ContentValues();
        values.put(ImageSyncDBBuilder.SYNC_TIME_USER, timestamp);
        setValue(values);
    }

    public long getUserSyncTimestamp() {
        Object result = getValue(ImageSyncDBBuilder.SYNC_TIME_USER);
        return result == null ? 0 : Long.parseLong(result.toString());
    }

    public void setExcludedFolders(String folders) {
        ContentValues values = new ContentValues();
        values.put(ImageSyncDBBuilder.FOLDERS, folders);
        setValue(values);
    }

    public String getExcludedFolders() {
        Object result = getValue(ImageSyncDBBuilder.FOLDERS);
        // Null means nothing is stored in this column for the current account.
        return result == null ? null : result.toString();
    }

    public void setTempFolders(String folders) {
        ContentValues values = new ContentValues();
        values.put(ImageSyncDBBuilder.TEMP_FOLDERS, folders);
        setValue(values);
    }

    public String getTempFolders() {
        Object result = getValue(ImageSyncDBBuilder.TEMP_FOLDERS);
        return result == null ? null : result.toString();
    }

    public void setFailedFiles(String files) {
        ContentValues values = new ContentValues();
        values.put(ImageSyncDBBuilder.FAILED_FILES, files);
        setValue(values);
    }

    public String getFailedFiles() {
        Object result = getValue(ImageSyncDBBuilder.FAILED_FILES);
        return result == null ? null : result.toString();
    }

    /**
     * 在SYNC_TABLE_NAME中，获得以account来查找的数据值
     *
     * @param key 字段名称
     * @return Object key对应的值
     */
    private Object getValue(String key) {
        // Account is the only filter, and only the first matching row is read.
        Object result = null;
        Cursor cursor = null;
        try {
            // Returns null without opening the database when the file is not on external storage.
            if (!checkFileExists()) {
                return null;
            }

            SQLiteDatabase db = getReadableDatabase();
            if (db == null) {
                return null;
            }
            String whereClause = ImageSyncDBBuilder.ACCOUNT + "=?";
            String[] whereArgs = new String[] { String.valueOf(SyncEnvironment.getAccount()) };
            cursor = db.query(ImageSyncDBBuilder.SYNC_TABLE_NAME,
                    new String[] { key }, whereClause, whereArgs,
                    null, null, null);
            // No row exists for this account yet, as before the first setValue.
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            // Read as a string whatever the column type, so numeric columns reach callers as text.
            result = cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }

        return result;
    }

    /**
     * 在SYNC_TABLE_NAME中，以account来查找的字段设定值
     *
     * @param values 设定的数据（更新或插入）
     */
    private void setValue(ContentValues values) {
        try {
            // Opening makes the file while the storage is there, so a setting can be kept before
            // the first cached image.
            getWritableDatabase();
            if (!checkFileExists()) {
                // Lands in the catch below, so when the file is missing the value is not saved and
                // no error reaches the caller.
                throw new IOException();
            }

            String whereClause = ImageSyncDBBuilder.ACCOUNT + "=?";
            String[] whereArgs = new String[] { String.valueOf(SyncEnvironment.getAccount()) };
            long ret = super.update(ImageSyncDBBuilder.SYNC_TABLE_NAME, values,
                    whereClause, whereArgs);
            // No updated row means this account has no settings row yet, so one is inserted that
            // holds the account and only the given column. Example: the first setExcludedFolders
            // for a new account inserts {folders, account}, and a later updateTimestamp updates
            // that row.
            if (ret < 1) {
                values.put(ImageSyncDBBuilder.ACCOUNT,
                        String.valueOf(SyncEnvironment.getAccount()));
                super.insert(ImageSyncDBBuilder.SYNC_TABLE_NAME, null,
                        values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks only at the file on disk, not at any open database; any exception counts as missing.
     */
    private static boolean checkFileExists() {
        boolean exists = false;
        try {
            File file = new File(Environment.getExternalStorageDirectory(),
                    ImageSyncDBBuilder.DATABASE_NAME);
            exists = file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }
}
