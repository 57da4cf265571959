/*
 * Groups several SQLiteOpenHelpers under one object, creating each lazily by id through a
 * HelperCreator and caching it for reuse. Callers reach databases through the id-taking getters;
 * the inherited no-argument getters, onCreate and onUpgrade all throw
 * UnsupportedOperationException. close closes every cached helper and then the group itself.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class SQLiteOpenHelperGroup extends SQLiteOpenHelper {
    private final HashMap<String, SQLiteOpenHelper> mHelpers;
    private final Context mContext;
    private final HelperCreator mCreator;

    public interface HelperCreator {
        SQLiteOpenHelper createHelper(Context context, String groupId);
    }

    public SQLiteOpenHelperGroup(Context context, HelperCreator creator) {
        // A null name and factory with version 1 satisfy the superclass constructor; the group's
        // own database is never opened, since its getters throw.
        super(context, null, null, 1);
        mContext = context;
        mCreator = creator;
        mHelpers = new HashMap<String, SQLiteOpenHelper>();
    }

    /**
     * Synchronized so two threads asking for a new id get the same helper; a null from the creator
     * is cached as null, so the creator is asked again next time.
     */
    public synchronized SQLiteOpenHelper getHelper(String id) {
        SQLiteOpenHelper helper = mHelpers.get(id);
        if (helper == null) {
            helper = mCreator.createHelper(mContext, id);
            mHelpers.put(id, helper);
        }
        return helper;
    }

    public SQLiteDatabase getWritableDatabase(String id) {
        SQLiteOpenHelper helper = getHelper(id);
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase(String id) {
        SQLiteOpenHelper helper = getHelper(id);
        return helper.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void close() {
        // The cache is not cleared, so later calls for an id return the same helper objects.
        for (SQLiteOpenHelper helper : mHelpers.values()) {
            helper.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new UnsupportedOperationException();
    }
}
