/*
 * Describes rows of the "receivedfileinfo" table: the column names, which columns `AbsData` reads
 * as strings, ints or longs, and a `DBBuilder` that creates and drops the table. The table's URI
 * is the provider root with the table name appended. Schema upgrades and downgrades are not
 * handled: both methods return false for every version pair.
 */
package cn.sybedor.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.util.HashSet;

public class KssReceiveSharingFileInfo extends AbsData {
    public static final String TABLE_NAME = "receivedfileinfo";
    public static final String PUBLICLINKID = "publicLinkId";
    public static final String UFAID = "ufaid";
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String  CREATETS= "createTS";
    public static final String SHA1 = "sha1";
    public static final String FILEID = "fileid";
    public static final String FTYPE = "ftype";
    /**
     * Values stored in the `FTYPE` column.
     */
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_FILE = 1;
    public static final String PARENTPATH = "parentpath";
    public static final String SIZE = "size";
    public static final String PARENT_ID = "parent_id";
    public static final String ESTRAS = "extras";
    
    /**
     * Filled in the static block below. Each column appears in exactly one set, `_id` appears in
     * none, and the boolean set stays empty.
     */
    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
    private static Uri sContentUri;
    /**
     * Cached after the first call. It depends on `KssProvider.getContentUri`, so it shares that
     * provider's authority.
     */
    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(
                    KssProvider.getContentUri(),
                    TABLE_NAME);
        }
        return sContentUri;
    }

    public KssReceiveSharingFileInfo(Cursor cursor) {
        super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }
    
    static {
        COLUMNS_STR.add(PUBLICLINKID);
        COLUMNS_STR.add(UFAID);
        COLUMNS_STR.add(NAME);
        COLUMNS_STR.add(PATH);
        COLUMNS_LONG.add(CREATETS);
        COLUMNS_STR.add(SHA1);
        COLUMNS_STR.add(FILEID);
        COLUMNS_INT.add(FTYPE);
        COLUMNS_STR.add(PARENTPATH);
        COLUMNS_LONG.add(SIZE);
        COLUMNS_STR.add(PARENT_ID);
        COLUMNS_STR.add(ESTRAS);
    }
    
    /**
     * The column order here is the table's physical order. `extras` sits before `parent_id`, and
     * the last column has no trailing comma.
     */
    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.DBBuilder() {

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            final StringBuilder fileSQL = new StringBuilder();
            fileSQL.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            fileSQL.append(PUBLICLINKID).append(" TEXT, ");
            fileSQL.append(UFAID).append(" TEXT, ");
            fileSQL.append(NAME).append(" TEXT, ");
            fileSQL.append(PATH).append(" TEXT, ");
            // In SQLite a "LONG" type gives NUMERIC affinity, so whole-number timestamps and sizes
            // are stored as integers.
            fileSQL.append(CREATETS).append(" LONG, ");
            fileSQL.append(SHA1).append(" TEXT, ");
            fileSQL.append(FILEID).append(" TEXT, ");
            fileSQL.append(FTYPE).append(" INTEGER, ");
            fileSQL.append(PARENTPATH).append(" TEXT, ");
            fileSQL.append(SIZE).append(" LONG, ");
            fileSQL.append(ESTRAS).append(" TEXT, ");
            fileSQL.append(PARENT_ID).append(" TEXT ");
            //create filetable
            SQLUtility.createTable(db, TABLE_NAME, fileSQL.toString());
        }

        @Override
        public void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVer, int newVer) {
            // Returns false for any versions, so this builder performs no migration.
            return false;
        }

        @Override
        public String getTableName() {
           return TABLE_NAME;
        }

        @Override
        public boolean downgradeTable(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            return false;
        }
    };

    @Override
    protected Uri getBaseUri() {
       return getContentUri();
    }

}
