/*
 * Describes one row of the localInfo table, which pairs a local path with a remote path that must
 * be unique, together with the file's sha1, modification time, size and file or folder type. The
 * three column sets tell the AbsHelperData base class how to read and write each column, and
 * BUILDER creates the table for DatabaseHelper. Each accessor reads or writes a single column by
 * its name constant through the base class.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.util.HashSet;
import java.util.Set;

public class LocalFile extends AbsData.AbsHelperData {
    public static final String TABLE_NAME = "localInfo";
    
    public static final String DATABASE = ".localInfo.db";

    public static final int DATABASE_VERSION = 1;
    
    public static final String PATH = "path";
    
    public static final String REMOTE = "remote";
    
    public static final String TYPE = "type";
    
    public static final String SHA1 = "sha1";

    public static final String MODTIME = "modtime";

    public static final String SIZE = "size";
    
    /**
     * Matches the type column's default of 0, so rows inserted without a type count as files.
     */
    public static final int TYPE_FILE = 0;
    
    public static final int TYPE_FOLDER = 1;
    
    /**
     * Each column name appears in exactly one set; the base class uses these sets to pick the
     * value type for each column, both from a Cursor and when setting values.
     */
    private static final Set<String> COLUMN_INT = new HashSet<String>();
    private static final Set<String> COLUMN_STR = new HashSet<String>();
    private static final Set<String> COLUMN_LONG = new HashSet<String>();
    
    static {
        COLUMN_INT.add("_id");
        COLUMN_INT.add(TYPE);
        COLUMN_STR.add(PATH);
        COLUMN_STR.add(REMOTE);
        COLUMN_STR.add(SHA1);
        COLUMN_LONG.add(MODTIME);
        COLUMN_LONG.add(SIZE);
    }
    
    /**
     * The remote column is NOT NULL UNIQUE, so SQLite rejects a second row with the same remote
     * path. _id autoincrements, so ids of deleted rows are not reused.
     */
    public static final DatabaseHelper.AbsDBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
		
		@Override
		public void createTable(Context context, SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
	        sb.append("_id").append(" INTEGER PRIMARY KEY").append(" AUTOINCREMENT, ");
	        sb.append(PATH).append(" TEXT NOT NULL, ");
	        sb.append(REMOTE).append(" TEXT NOT NULL UNIQUE, ");
	        sb.append(SHA1).append(" TEXT, ");
	        sb.append(MODTIME).append(" LONG, ");
	        sb.append(SIZE).append(" LONG, ");
	        sb.append(TYPE).append(" INTEGER NOT NULL DEFAULT 0");
	        SQLUtility.createTable(db, TABLE_NAME, sb.toString());
		}
	};
    
    /**
     * Builds an empty row to fill with the setters.
     */
    public LocalFile() {
        super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
    }
    
    /**
     * Loads the row's values from the cursor's current position.
     */
    public LocalFile (Cursor c) {
        super(c, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
    }
	
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
    
    public void setType(int type) {
        setInt(TYPE, type);
    }
    
    public String getPath() {
        return getString(PATH);
    }
    
    public void setPath(String path) {
        setString(PATH, path);
    }
    
    public String getRemote() {
        return getString(REMOTE);
    }
    
    public void setRemote(String remote) {
        setString(REMOTE, remote);
    }
    
    public String getSha1() {
        return getString(SHA1);
    }
    
    public void setSha1(String sha1) {
        setString(SHA1, sha1);
    }
    
    public long getModTime() {
        return getLong(MODTIME);
    }
    
    public void setModTime(long modTime) {
        setLong(MODTIME, modTime);
    }
    
    public long getSize() {
        return getLong(SIZE);
    }
    
    public void setSize(long size) {
        setLong(SIZE, size);
    }
}
