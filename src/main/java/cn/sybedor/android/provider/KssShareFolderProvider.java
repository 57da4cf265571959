/*
 * Sub-provider behind the share-folder content URI. It inserts a batch of rows in one transaction
 * and answers a rebuild call that drops and recreates the table, after which the cached
 * ShareFolderMap is reloaded.
 */
package cn.sybedor.android.provider;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import cn.sybedor.android.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class KssShareFolderProvider extends SimpleSubProvider<KssProvider> {

    private static final String LOG_TAG = "KssShareFolderProvider";
    public static final String CALL_REBUILD_DB = "share_folder_rebuild";
    
    private static final int CALL_ID_REBUILD_DB = 1;
    private static final HashMap<String, Integer> CALL_MAP = new HashMap<String, Integer>();
    static {
        CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
    }
    private static final String[] CALL_ARRAY = 
            new ArrayList<String>(CALL_MAP.keySet()).toArray(new String[CALL_MAP.size()]);
    
    public KssShareFolderProvider(KssProvider main, String authority) {
        super(main, authority, KssShareFolder.class, true);
    }
    
    @Override
    protected String[] getCallMathed() {
        return CALL_ARRAY;
    }
    
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Maps the method name to its call id; the rebuild id goes to rebuildDB and other ids go
        // to the base class.
        int callId = CALL_MAP.get(method);
        switch (callId) {
        case CALL_ID_REBUILD_DB:
            return rebuildDB();
        default:
            return super.call(method, arg, extras);
        }
    }
    
    @Override
    protected boolean isSupportBulkInsert(int match) {
        // Bulk insert is accepted for every URI match.
        return true;
    }
    
    @Override
    public int bulkInsert(SQLiteDatabase db, int match, Uri blackHole, ContentValues[] valuess) {
        int numValues = 0;
        
        db.beginTransaction();
        DatabaseUtils.InsertHelper inserter = null;
        try {
            inserter = new DatabaseUtils.InsertHelper(db, KssShareFolder.TABLE_NAME);
            for (ContentValues values : valuess) {
                try {
                    long id = inserter.insert(values);
                    if (id > 0)
                        numValues++;
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "Meet exception when insert folder", e);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            numValues = 0;
            Log.e(LOG_TAG, "Insert DB failed.", e);
        } finally {
            if (inserter != null)
                inserter.close();
            db.endTransaction();
        }
        
        return numValues;
    }
    
    /**
     * Drops and recreates the table inside a transaction. A SQLException is logged and rolled
     * back, and null is returned either way. The cached map is reloaded afterwards in both cases,
     * so it matches whatever the table now holds.
     */
    private Bundle rebuildDB() {
        SQLiteOpenHelper dbHelper = mOpenHelper;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        KssShareFolder.ShareFolderMap map = KssShareFolder.getMap(mResolver);
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + KssShareFolder.TABLE_NAME);
            dbHelper.onCreate(db);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Rebuild DB failed.", e);
        } finally {
            db.endTransaction();
        }
        map.restart();
        return null;
    }
}
