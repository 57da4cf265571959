package cn.sybedor.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.util.HashSet;

/**
 * Describes rows of the "receivedinfo" table: column names, the numeric codes used in the action
 * and state columns, and which columns `AbsData` reads as strings, ints or longs. Its `DBBuilder`
 * creates and drops the table and migrates it from schema version 11 by rebuilding it and copying
 * the rows across. The table's URI is the provider root with the table name appended.
 */
public class KssReceiveSharingInfo extends AbsData {
    public static final String TABLE_NAME = "receivedinfo";
    public static final String URL = "url";
    public static final String PHONENUMBER = "phonenumber";
    public static final String PUBLICLINKID = "publicLinkId";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String FILE_COUNT = "file_count";
    public static final String PROGRESS = "progress";
    public static final String SIZE = "size";
    public static final String RECEIVE_TIME = "receive_time";
    public static final String ACTION = "action";
    public static final String CHILDREN_NAME = "children_name";
    public static final String NAME = "name";
    public static final String REMOTE_PATH = "remote_path";
    public static final String LOCAL_PATH = "local_path";
    public static final String EXTRAS = "extras";
    public static final String STATE = "state";
    
    /**
     * Codes for the `ACTION` column. The schema defaults it to 0, the `ACTION_DEFAULT` value.
     */
    public static final int ACTION_DEFAULT = 0;
    public static final int ACTION_RESTORE = 1;
    public static final int ACTION_DOWNLOAD = 2;
    
    /**
     * Codes for the `STATE` column. The schema defaults it to 0, the `STATE_UNPREPARED` value.
     */
    public static final int STATE_UNPREPARED = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_RESTORE = 2;
    public static final int STATE_DOWNLOAD = 3;
    
    /**
     * Filled in the static block below. `_id` is in none of the sets, and the boolean set stays
     * empty.
     */
    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
    private static Uri sContentUri;
    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(
                    KssProvider.getContentUri(),
                    TABLE_NAME);
        }
        return sContentUri;
    }

    public KssReceiveSharingInfo(Cursor cursor) {
        super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }
    
    static {
        COLUMNS_STR.add(URL);
        COLUMNS_STR.add(PHONENUMBER);
        COLUMNS_STR.add(PUBLICLINKID);
        COLUMNS_STR.add(USER_ID);
        COLUMNS_STR.add(USER_NAME);
        COLUMNS_INT.add(FILE_COUNT);
        COLUMNS_INT.add(PROGRESS);
        COLUMNS_INT.add(STATE);
        COLUMNS_LONG.add(SIZE);
        COLUMNS_INT.add(ACTION);
        COLUMNS_LONG.add(RECEIVE_TIME);
        COLUMNS_STR.add(CHILDREN_NAME);
        COLUMNS_STR.add(NAME);
        COLUMNS_STR.add(REMOTE_PATH);
        COLUMNS_STR.add(LOCAL_PATH);
        COLUMNS_STR.add(EXTRAS);
    }
    
    /**
     * Table creation is also reused by the migration in `updateTable`, so this column list fixes
     * the target schema of that migration.
     */
    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.DBBuilder() {

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            // The only `NOT NULL` column, so an insert without `url` fails.
            sql.append(URL).append(" TEXT NOT NULL, ");
            sql.append(PHONENUMBER).append(" TEXT, ");
            sql.append(PUBLICLINKID).append(" TEXT , ");
            sql.append(USER_ID).append(" TEXT, ");
            sql.append(USER_NAME).append(" TEXT, ");
            sql.append(FILE_COUNT).append(" INTEGER, ");
            sql.append(PROGRESS).append(" INTEGER, ");
            sql.append(EXTRAS).append(" TEXT, ");
            // Size, receive time, action and state default to 0 when an insert leaves them out.
            sql.append(SIZE).append(" LONG DEFAULT 0,");
            sql.append(RECEIVE_TIME).append(" LONG DEFAULT 0, ");
            sql.append(ACTION).append(" INTEGER DEFAULT 0, ");
            sql.append(CHILDREN_NAME).append(" TEXT,");
            sql.append(NAME).append(" TEXT,");
            sql.append(REMOTE_PATH).append(" TEXT,");
            sql.append(LOCAL_PATH).append(" TEXT,");
            sql.append(STATE).append(" INTEGER DEFAULT 0");
            SQLUtility.createTable(db, TABLE_NAME, sql.toString());
        }

        @Override
        public void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVer, int newVer) {
            // Versions below 11 are not migrated, and false is returned.
            if (oldVer < 11) {
                return false;
            }
            // Renames the current table to "tmp", creates a fresh table with today's schema,
            // copies the listed columns back, then drops "tmp". The column list in the copy must
            // name only columns that both the old table and `createTable` have.
            if (oldVer == 11) {
                // Rebuild the table and copy the existing rows into it
                final String AlterTable = "ALTER TABLE " + TABLE_NAME + " RENAME TO " + "tmp";
                final String InsertToNewTable = "INSERT INTO " + TABLE_NAME 
                        + " ( _id,url,phonenumber,publicLinkId,user_id,user_name,file_count,progress, extras,size,receive_time,action,children_name,name,remote_path,local_path,state)"
                        + " SELECT  _id,url,phonenumber,publicLinkId,user_id,user_name,file_count,progress, extras,size,receive_time,action,children_name,name,remote_path,local_path,state"
                        + " FROM " + "tmp";
                final String DropOldTable = "DROP TABLE " + "tmp";
                try{
                    db.execSQL(AlterTable);
                    // `createTable` here ignores its `Context`, so null is acceptable.
                    createTable(null, db);
                    db.execSQL(InsertToNewTable);
                    db.execSQL(DropOldTable);
                }catch (SQLException e) {
                	e.printStackTrace();
                    return false;
                }
                // The rebuild moves the table from version 11 to 12.
                oldVer++;
            }
            // Succeeds only when the version reached equals the target. Moving 11 to 12 returns
            // true, 11 to 13 returns false, and 12 to 12 returns true with no work done.
            return oldVer == newVer;
        }

        @Override
        public String getTableName() {
           return TABLE_NAME;
        }

        @Override
        public boolean downgradeTable(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // Returns false for any versions, so downgrades are not handled here.
            return false;
        }
    };

    @Override
    protected Uri getBaseUri() {
       return getContentUri();
    }

}
