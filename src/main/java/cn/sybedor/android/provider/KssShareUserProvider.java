/*
 * Sub-provider for the share_users table. It mirrors each successful single-row insert, name
 * update and delete into the cached KssShareUser.UserMap, and it answers a rebuild call that drops
 * and recreates the table and then reloads the map.
 */
package cn.sybedor.android.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import cn.sybedor.android.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class KssShareUserProvider extends SimpleSubProvider<KssProvider> {

    private static final String LOG_TAG = "KssShareUserProvider";
    public static final String CALL_REBUILD_DB = "share_user_rebuild";
    
    private static final int CALL_ID_REBUILD_DB = 1;
    private static final HashMap<String, Integer> CALL_MAP = new HashMap<String, Integer>();
    static {
        CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
    }
    private static final String[] CALL_ARRAY = 
            new ArrayList<String>(CALL_MAP.keySet()).toArray(new String[CALL_MAP.size()]);

    public KssShareUserProvider(KssProvider main, String authority) {
        super(main, authority, KssShareUser.class, true);
    }
    
    @Override
    protected String[] getCallMathed() {
        return CALL_ARRAY;
    }
    
    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri blackHole,
            ContentValues values) {
        // The cache is updated only after the row is stored. Its id comes from the returned URI,
        // and its name and code come from the inserted values.
        Uri result = super.insert(db, match, blackHole, values);
        if (result != null) {
            int id = (int) ContentUris.parseId(result);
            KssShareUser data = new KssShareUser(id, values);
            KssShareUser.getMap(mResolver).add(data);
        }
        return result;
    }
    
    @Override
    public int update(SQLiteDatabase db, int match, Uri uri,
            ContentValues values, String selection, String[] selectionArgs) {
        // Only single-row URIs are accepted, because the cache update reads the row id from the
        // URI. The code may not change, because the map indexes users by it.
        if (match == MATCH_DIR)
            throw new IllegalArgumentException("Not support update for URI: " + uri);
        if (values.containsKey(KssShareUser.CODE))
            throw new IllegalArgumentException("Not support update userCode.");
        int result = super.update(db, match, uri, values, selection, selectionArgs);
        if (result > 0) {
            int id = (int) ContentUris.parseId(uri);
            // With no name in values, getAsString gives null and UserMap.update leaves the cache
            // unchanged.
            String name = values.getAsString(KssShareUser.NAME);
            KssShareUser.getMap(mResolver).update(id, name);
        }
        return result;
    }
    
    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
            String[] selectionArgs) {
        // Directory deletes are rejected, and a successful single-row delete drops that id from
        // every cache index.
        if (match == MATCH_DIR)
            throw new IllegalArgumentException("Not support delete for URI: " + uri);
        int result = super.delete(db, match, uri, selection, selectionArgs);
        if (result > 0) {
            int id = (int) ContentUris.parseId(uri);
            KssShareUser.getMap(mResolver).remove(id);
        }
        return result;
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

    /**
     * Drops and recreates the table in a transaction, logging and rolling back on SQLException,
     * then reloads the map from the provider whether or not the rebuild succeeded.
     */
    private Bundle rebuildDB() {
        SQLiteOpenHelper dbHelper = mOpenHelper;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        KssShareUser.UserMap map = KssShareUser.getMap(mResolver);
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + KssShareUser.TABLE_NAME);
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
