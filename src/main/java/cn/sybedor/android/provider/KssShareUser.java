/*
 * Models a sharing user stored in the share_users table, keyed by the row id s_uid, with a unique
 * display name and a unique user code. UserMap caches these users, indexed by name, by code and by
 * id. Names are made unique by appending "-n", and a user with no name is called "User(code)".
 * makeId inserts unknown users through the resolver, and KssShareUserProvider's insert, update and
 * delete keep the map in step with the table. updateName renames a user whose stored name no
 * longer fits the wanted name and moves that user's folder under the share root.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.SQLUtility;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.apache.http.util.LangUtils;

public class KssShareUser extends AbsData {

    public static final String CONTENT_NAME = "share_user";
    
    public static final String _ID = "s_uid";
    static final String NAME = "s_user_name";
    public static final String CODE = "s_user_id";
    
    /**
     * Matches a dash followed by zero or more digits, the suffix form that generateUniquedName
     * appends.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("-\\d*");
    private static final String NO_NAME_USER = "User(%s)";
    private static final String NAME_N = "%s-%d";
    
    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    static {
        COLUMNS_INT.add(_ID);
    }
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    static {
        COLUMNS_STR.add(NAME);
        COLUMNS_STR.add(CODE);
    }
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
    
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE = "kssshareuser.db";
    public static final String TABLE_NAME = "share_users";

    private static Uri sContentUri = null;
    static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(
                    KssProvider.getContentUri(), CONTENT_NAME);
        return sContentUri;
    }
    
    private static UserMap sMap = null;
    public synchronized static UserMap getMap(ContentResolver resolver) {
        if (sMap == null)
            sMap = UserMap.init(resolver);
        return sMap;
    }
    
    public KssShareUser(Cursor c) {
        super(c, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }
    
    KssShareUser(int id, ContentValues initialValues) {
        super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        String name = initialValues.getAsString(NAME);
        String code = initialValues.getAsString(CODE);
        
        setInt(_ID, id);
        setString(NAME, name);
        setString(CODE, code);
        
        getUncommitedValues(true);
    }
    
    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }
    
    @Override
    public int getId() {
        return getInt(_ID);
    }
    
    /**
     * Keeps the stored name if it equals the wanted name or is that name plus a "-digits" suffix.
     * Otherwise it picks a free name, asks the provider to move the folder under the share root
     * that carries the old name, and commits the row. An empty wanted name stands for
     * "User(code)". Example: with wanted "Ann", a stored "Ann-2" is kept, while a stored "Annie"
     * fails the pattern on "ie" and becomes "Ann", or "Ann-1" if "Ann" is taken.
     */
    void updateName(ContentResolver resolver, String search_name, String code) {
        String name = getString(NAME);
        search_name = TextUtils.isEmpty(search_name)
                ? String.format(NO_NAME_USER, code) : search_name;
        if (!name.startsWith(search_name)
            || ((name.length() > search_name.length())
                && !NAME_PATTERN.matcher(name.substring(search_name.length())).matches()))
        {
            UserMap map = getMap(resolver);
            String newName = map.generateUniquedName(search_name, code);
            setString(NAME, newName);
            String oldPath = new File(KssFolder.getShareRoot(), name).getPath();
            Bundle param = new Bundle();
            param.putString("des_name", newName);
            KssProvider.call(resolver, KssProvider.getCallUri(), 
                    "move", oldPath, param);
            commitChange(resolver);
        }
    }
    
    /**
     * Cache of the share_users rows with three indexes that are kept consistent: name to id, code
     * to id, and id to user object. Every method except makeId and _add is synchronized on the
     * instance.
     */
    static public class UserMap {
        private final ContentResolver mResolver;
        
        private final HashMap<String, Integer> mNameMap;
        private final HashMap<String, Integer> mCodeMap;
        private final SparseArray<KssShareUser> mIndexMap;
        
        private UserMap(ContentResolver resolver) {
            mResolver = resolver;
            mNameMap = new HashMap<String, Integer>();
            mCodeMap = new HashMap<String, Integer>();
            mIndexMap = new SparseArray<KssShareUser>();
        }
        
        private static UserMap init(ContentResolver resolver) {
            UserMap map = new UserMap(resolver);
            map.restart();
            return map;
        }

        synchronized void restart() {
            mNameMap.clear();
            mCodeMap.clear();
            mIndexMap.clear();
            
            Uri uri = KssShareUser.getContentUri();
            // Loads every row sorted by name, and each row becomes a KssShareUser held by the map.
            Cursor c = mResolver.query(uri, null, null, null, NAME);
            if (c != null) {
                try {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        KssShareUser data = new KssShareUser(c);
                        _add(data);
                        c.moveToNext();
                    }
                } finally {
                    MoreCloseables.closeQuietly(null, c);
                }
            }
        }

        synchronized void add(KssShareUser data) {
            _add(data);
        }
        
        /**
         * Adds the user to all three indexes, replacing any existing entry with the same name,
         * code or id. An id of zero or less throws IllegalArgumentException; the getters use -1
         * for not found.
         */
        private void _add(KssShareUser data) {
            String name = data.getString(NAME);
            String code = data.getString(CODE);
            int id = data.getId();
            if (id <= 0)
                throw new IllegalArgumentException(
                        "In map data's id must more than 0.");
            mNameMap.put(name, id);
            mCodeMap.put(code, id);
            mIndexMap.put(id, data);
        }

        /**
         * Removes the user from all three indexes; an unknown id does nothing.
         */
        synchronized void remove(int id) {
            KssShareUser remove = mIndexMap.get(id);
            if (remove != null) {
                mIndexMap.remove(id);
                mNameMap.remove(remove.getString(NAME));
                mCodeMap.remove(remove.getString(CODE));
            }
        }

        /**
         * Resolves the name to an id and removes that user; a null or uncached name is ignored.
         */
        synchronized void removeByName(String name) {
            if (name != null) {
                Integer id = mNameMap.get(name);
                if (id != null && id > 0)
                    remove(id);
            }
        }

        /**
         * Same as removeByName, but looks the user up by code.
         */
        synchronized void removeByCode(String code) {
            if (code != null) {
                Integer id = mCodeMap.get(code);
                if (id != null && id > 0)
                    remove(id);
            }
        }

        /**
         * Returns -1 when the name is not cached.
         */
        public synchronized int getIdByName(String name) {
            Integer id = mNameMap.get(name);
            return id == null ? -1 : id;
        }
        
        synchronized int getIdByCode(String code) {
            Integer id = mCodeMap.get(code);
            return id == null ? -1 : id;
        }
        
        public synchronized KssShareUser getUser(int id) {
            return mIndexMap.get(id);
        }
        
        /**
         * Returns the id of the cached user with this code. If there is none, it inserts a new row
         * with a free name and returns the id parsed from the returned URI, or -1 if the insert
         * gives null. The new row enters this map through KssShareUserProvider.insert, not here.
         */
        int makeId(String name, String code) {
            int id = getIdByCode(code);
            if (id > 0)
                return id;
            
            name = generateUniquedName(name, code);
            ContentValues cv = new ContentValues();
            cv.put(NAME, name);
            cv.put(CODE, code);
            Uri uri = mResolver.insert(getContentUri(), cv);
            if (uri == null) {
                id = -1;
            } else {
                id = (int) ContentUris.parseId(uri);
            }
            return id;
        }

        /**
         * Returns the name unchanged if it is non-empty and free. Otherwise it tries the base
         * name, then base-1, base-2 and so on until one is not cached, where the base is the name,
         * or "User(code)" when the name is empty. Example: with "Ann" and "Ann-1" taken, "Ann"
         * gives "Ann-2".
         */
        synchronized private String generateUniquedName(String name, String code) {
            if (TextUtils.isEmpty(name) || mNameMap.containsKey(name)) {
                String search_name = name;
                search_name = TextUtils.isEmpty(search_name)
                        ? String.format(NO_NAME_USER, code) : search_name;

                int i = 1;
                name = search_name;
                while (mNameMap.containsKey(name) ) {
                    name = String.format(NAME_N, search_name, i++);
                }
            }
            return name;
        }

        /**
         * Renames a cached user to a free form of name; an unknown id or a null name is ignored.
         * The name index changes only when the result differs from the old name, and the new key
         * is added before the old one is dropped.
         */
        synchronized void update(int id, String name) {
            KssShareUser data = mIndexMap.get(id);
            if (data == null || name == null)
                return;
            String oldName = data.getString(NAME);
            name = generateUniquedName(name, data.getString(CODE));
            if (!LangUtils.equals(oldName, name)) {
                data.setString(NAME, name);
                data.getUncommitedValues(true);
                mNameMap.put(name, id);
                if (oldName != null)
                    mNameMap.remove(oldName);
            }
        }

        /**
         * Adds users built from parallel arrays of row ids and inserted values. Null or unequal
         * arrays throw, and entries with a non-positive id or null values are skipped.
         */
        synchronized void addAll(int[] ids, ContentValues[] valuess) {
            if (valuess == null || ids == null
                    || valuess.length != ids.length) {
                throw new IllegalArgumentException(
                        "valuess & ids should be not null & same size.");
            }
            final int N = ids.length;
            for (int i = 0; i < N; i++) {
                if (ids[i] <= 0 || valuess[i] == null)
                    continue;
                KssShareUser data = new KssShareUser(ids[i], valuess[i]);
                data.getUncommitedValues(true);
                _add(data);
            }
        }

        /**
         * Returns a new map keyed by user code whose values are the cached user objects
         * themselves.
         */
        synchronized HashMap<String, KssShareUser> getAll() {
            HashMap<String, KssShareUser> data = new HashMap<String, KssShareUser>();
            final int N = mIndexMap.size();
            for (int i = 0; i < N; i++) {
                KssShareUser user = mIndexMap.valueAt(i);
                data.put(user.getString(CODE), user);
            }
            return data;
        }
    }

    /**
     * Name and code are both UNIQUE NOT NULL, so an insert that repeats a stored name or code
     * fails; generateUniquedName picks names that are free in the cache.
     */
    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(NAME).append(" TEXT UNIQUE NOT NULL, ");
            sb.append(CODE).append(" TEXT UNIQUE NOT NULL");
            
            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }

    };
}
