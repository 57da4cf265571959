/*
 * Maps one SQLite table onto two content URIs: a directory URI for the whole table and an item URI
 * that addresses one row by numeric id. registerMatch assigns the two match codes, and
 * registerSQLiteOpenHelper keys one shared DatabaseHelper under both codes, so registerMatch must
 * run first. Queries, updates and deletes on an item URI add an id condition to the caller's
 * selection. When write checking is on, every write path rejects callers from another process
 * before it touches the database.
 */
package cn.sybedor.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.provider.BaseColumns;
import android.util.SparseArray;

import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.util.ArrayList;

public class SimpleSubProvider<T extends ContentProvider> extends AbsSubProvider<T> {
    /**
     * Set by registerMatch to two consecutive codes starting at the base the caller passes in.
     */
    protected int MATCH_DIR;
    protected int MATCH_ITEM;

    protected final String DATABASE;
    protected final int DATABASE_VERSION;
    protected final String TABLE_NAME;
    protected final DatabaseHelper.DBBuilder BUILDER;

    protected final String CONTENT_NAME;
    protected final String _ID;

    protected DatabaseHelper mOpenHelper;
    /**
     * When true, getDatabase for writing and each write method throw UnsupportedOperationException
     * for callers outside this process.
     */
    private final boolean WRITE_CHECKING;
    /**
     * Pid of the process that built this object, compared with the Binder caller in
     * isCallingFromSelf.
     */
    private final int mPid;

    public SimpleSubProvider(T parent, String authority,
            String contentName,
            String database, int databasrVersion, String tableName,
            DatabaseHelper.DBBuilder builder,
            String idName,
            boolean DBOnlySelfWriteable) {
        super(parent, authority);

        DATABASE = database;
        DATABASE_VERSION = databasrVersion;
        TABLE_NAME = tableName;
        BUILDER = builder;

        CONTENT_NAME = contentName;
        _ID = idName;
        WRITE_CHECKING = DBOnlySelfWriteable;
        mPid = android.os.Process.myPid();
    }

    /**
     * Reads six public static fields from clazz by reflection. If any field is missing, not static
     * or of the wrong type, the constructor throws IllegalArgumentException listing the required
     * names.
     */
    public SimpleSubProvider(T parent, String authority,
            Class<? extends BaseColumns> clazz, boolean DBOnlySelfWriteable) {
        super(parent, authority);

        try {
            DATABASE = (String) clazz.getField("DATABASE").get(null);
            DATABASE_VERSION = clazz.getField("DATABASE_VERSION").getInt(null);
            TABLE_NAME = (String) clazz.getField("TABLE_NAME").get(null);
            BUILDER = (DatabaseHelper.DBBuilder) clazz.getField("BUILDER").get(null);

            CONTENT_NAME = (String) clazz.getField("CONTENT_NAME").get(null);
            _ID = (String) clazz.getField("_ID").get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Target class should define DATABASE, DATABASE_VERSION, TABLE_NAME, BUILDER," +
                            " CONTENT_NAME & _ID");
        }
        WRITE_CHECKING = DBOnlySelfWriteable;
        mPid = android.os.Process.myPid();
    }

    @Override
    protected int registerMatch(UriMatcher matcher, int base) {
        // With base 10, MATCH_DIR becomes 10 and MATCH_ITEM 11, and the returned 2 tells the
        // caller how many codes were used.
        int offset = 0;
        MATCH_DIR = base + offset++;
        MATCH_ITEM = base + offset++;

        matcher.addURI(mAuthority, CONTENT_NAME,
                MATCH_DIR);
        // "#" matches only a numeric last segment, so ContentUris.parseId in the item branches
        // gets a number.
        matcher.addURI(mAuthority, CONTENT_NAME + "/#",
                MATCH_ITEM);

        return offset;
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> array) {
        // The helper is created once and reused if this runs again; mContext must already be set.
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(
                    mContext, DATABASE, DATABASE_VERSION, BUILDER);
        }

        // Both codes map to the same helper, so directory and item operations share one database.
        array.put(MATCH_DIR, mOpenHelper);
        array.put(MATCH_ITEM, mOpenHelper);
    }

    @Override
    protected void shutdown() {
        // Nulling the helper lets a later registerSQLiteOpenHelper create a fresh one.
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }

    @Override
    public String getType(Uri uri, int match) {
        // Every code other than MATCH_DIR gets the item type.
        if (match == MATCH_DIR) {
            return DIR_BASE_TYPE + "." + CONTENT_NAME;
        } else {
            return ITEM_BASE_TYPE + "." + CONTENT_NAME;
        }
    }

    @Override
    protected SQLiteDatabase getDatabase(SQLiteOpenHelper helper, boolean readonly) {
        // Read-only access is never restricted; only writable opens are checked.
        if (!readonly && WRITE_CHECKING) {
            if (!isCallingFromSelf())
                throw new UnsupportedOperationException(
                        "Not support opration with write from other process.");
        }
        return super.getDatabase(helper, readonly);
    }

    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        // For _ID "_id", the URI …/5 and the selection "state=1", the id term "_id=5" is combined
        // with "state=1" through SQLUtility.and.
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);

            String sqlId = _ID + "=" + id;
            selection = SQLUtility.and(sqlId, selection);
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);

        // No grouping or having clause is applied.
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        Uri result = null;
        // Inserts are accepted only on the directory URI.
        if (match == MATCH_ITEM) {
            throw new IllegalArgumentException("Not support insert for URI: " + uri);
        } else {
            if (WRITE_CHECKING && !isCallingFromSelf()) {
                throw new UnsupportedOperationException(
                        "Not support insert from other process.");
            }
            // replace performs INSERT OR REPLACE, so a row with a conflicting key is replaced. It
            // returns -1 on failure, and in that case no URI is built and null is returned.
            long row = db.replace(TABLE_NAME, null, values);

            if (row > 0) {
                result = ContentUris.withAppendedId(uri, row);
            }
        }
        return result;
    }

    @Override
    public int update(SQLiteDatabase db, int match,
            Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The process check comes before the item id is parsed.
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException(
                    "Not support update from other process.");
        }

        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);

            String sqlId = _ID + "=" + id;
            selection = SQLUtility.and(sqlId, selection);
        }
        return db.update(TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(SQLiteDatabase db, int match,
            Uri uri, String selection, String[] selectionArgs) {
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException(
                    "Not support delete from other process.");
        }

        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);

            String sqlId = _ID + "=" + id;
            selection = SQLUtility.and(sqlId, selection);
        }
        return db.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Only the process check is added; the inserting is done by the parent implementation.
     */
    @Override
    public int bulkInsert(SQLiteOpenHelper db, int match,
            Uri uri, ContentValues[] values) {
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException(
                    "Not support bulkInsert from other process.");
        }
        return super.bulkInsert(db, match, uri, values);
    }

    @Override
    public void applyBatch(SQLiteOpenHelper db,
            ArrayList<ContentProviderOperation> operations,
            ContentProviderResult[] result, int yieldAllowed)
            throws OperationApplicationException {
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException(
                    "Not support applyBatch from other process.");
        }
        super.applyBatch(db, operations, result, yieldAllowed);
    }

    /**
     * A caller counts as local when Binder reports pid 0 or the pid recorded at construction.
     */
    protected boolean isCallingFromSelf() {
        int pid = Binder.getCallingPid();
        return pid == 0 || pid == mPid;
    }
}
