/*
 * Stores the shared-folder list in a share_folders table behind the KssProvider content URI and
 * keeps an in-memory index of it. Each row holds a normalized remote path, the folder's last path
 * segment as local name, and the sharing user's code. rebuild replaces the whole table from a
 * ShareInfo through the resolver and only then reloads the index, so readers of getMap see the new
 * rows after the bulk insert returns. The static helpers normalize remote paths and place them
 * under the share root, one subfolder per share user.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.sdk.model.SybedorUser;
import cn.sybedor.android.sdk.model.ShareInfo;
import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.SQLUtility;
import cn.sybedor.android.utils.TwoKeyHashMap;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class KssShareFolder extends AbsData {

    public static final String CONTENT_NAME = "share_folder";
    
    static final String REMOTE_PATH = "rpath";
    static final String LOCAL_NAME = "lpath";
    static final String USER_CODE = "s_user_code";
    
    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    static {
        COLUMNS_INT.add("_id");
    }
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    static {
        COLUMNS_STR.add(REMOTE_PATH);
        COLUMNS_STR.add(LOCAL_NAME);
        COLUMNS_STR.add(USER_CODE);
    }
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
    
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE = "ksssharefolder.db";
    public static final String TABLE_NAME = "share_folders";

    private static Uri sContentUri = null;
    /**
     * Built on first use and reused by every later call.
     */
    static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(
                    KssProvider.getContentUri(), CONTENT_NAME);
        return sContentUri;
    }
    
    private static ShareFolderMap sMap = null;
    /**
     * Loads the index on the first call; the resolver passed then is the one the index keeps for
     * every later reload.
     */
    public synchronized static ShareFolderMap getMap(ContentResolver resolver) {
        if (sMap == null)
            sMap = ShareFolderMap.init(resolver);
        return sMap;
    }
    
    public KssShareFolder(Cursor c) {
        super(c, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }
    
    /**
     * Builds a row object from an already assigned row id and the values that were inserted for
     * it.
     */
    KssShareFolder(int id, ContentValues initialValues) {
        super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        String rpath = initialValues.getAsString(REMOTE_PATH);
        String lpath = initialValues.getAsString(LOCAL_NAME);
        String user_code = initialValues.getAsString(USER_CODE);
        
        setInt("_id", id);
        setString(REMOTE_PATH, rpath);
        setString(LOCAL_NAME, lpath);
        setString(USER_CODE, user_code);
        
        getUncommitedValues(true);
    }
    
    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }
    
    /**
     * Normalizes a remote path. Repeated slashes are collapsed until none remain, which needs the
     * loop because one replaceAll pass turns "///" into "//". Everything before the first '|' is
     * dropped while the '|' itself is kept, and one trailing slash is removed. Example:
     * "a//|x//y/" becomes "a/|x/y/", the '|' is at index 2, and the result is "|x/y". The input
     * must contain a '|', because indexOf returns -1 otherwise and substring throws.
     */
    static String collectPath(String path) {
        while (path.contains("//")) {
            path = path.replaceAll("//", "/");
        }
        int start = path.indexOf('|');
        return path.substring(start, 
                path.endsWith("/") ? path.length() - 1 : path.length());
    }
    
    /**
     * Returns the path segment right after the share root. Example: with share root "R",
     * "R/u1/docs" starts at 2 and the next '/' is at 4, giving "u1"; "R/u1" has no further '/', so
     * the segment runs to the end. A path outside the root throws IllegalArgumentException.
     */
    public static String parserShareUser(String rpath) {
        String share_root = KssFolder.getShareRoot() + "/";
        if (!rpath.startsWith(share_root)) {
            throw new IllegalArgumentException("path is not in share root. path="
                    + rpath);
        }
        
        int s = share_root.length();
        int e = rpath.indexOf('/', s);
        if (e < 0)
            e = rpath.length();
        return rpath.substring(s, e);
    }
    
    /**
     * Maps a remote path to its local path under the share root. An empty share_user gives the
     * root itself. An empty remote_path gives root/share_user. A non-empty remote_path with an
     * empty share_folder also returns the root. Otherwise the share_folder prefix is replaced by
     * its last segment: share_folder "|a/b" and remote "|a//b/c/" normalize to "|a/b/c", the name
     * is "b" and the rest is "/c", giving root/user/b/c. share_folder is not normalized here, so
     * it must already be in collectPath form.
     */
    static String makeLocalPath(String share_user, String share_folder, String remote_path) {
        String parent = KssFolder.getShareRoot();
        if (!TextUtils.isEmpty(share_user)) {
            if (TextUtils.isEmpty(remote_path)) {
                parent = new File(parent, share_user).getPath();
            } else if (!TextUtils.isEmpty(share_folder)) {
                remote_path = collectPath(remote_path);
                // The remote path must be the share folder itself or lie below it. "|a/bc" is
                // rejected against "|a/b" because the character after the prefix is not '/'.
                if (!remote_path.startsWith(share_folder)
                        || (remote_path.length() > share_folder.length()
                                && remote_path.charAt(share_folder.length()) != '/')) {
                    throw new RuntimeException("path not start with shareFolder");
                }
                String name = share_folder.substring(share_folder.lastIndexOf("/") + 1);
                parent = new File(String.format("%s/%s/%s%s", 
                        parent, share_user, name, remote_path.substring(share_folder.length()))).getPath();
            }
        }
        return parent;
    }
    
    /**
     * A null info leaves the table and the index untouched. Users with a null or empty folder set
     * add no rows. Each folder becomes one row holding its normalized path, its last segment and
     * the user's id as code.
     */
    static public void rebuild(ContentResolver resolver, ShareInfo info) {
        if (info == null)
            return;
        LinkedList<ContentValues> values = new LinkedList<ContentValues>();
        ContentValues cv;
        String rpath;
        String lpath;
        String user_code;
        Map<SybedorUser, Set<SybedorFile>> map = info.getShareMap();
        if (map != null)
        for (Map.Entry<SybedorUser, Set<SybedorFile>> entry : map.entrySet()) {
            SybedorUser share_user = entry.getKey();
            Set<SybedorFile> share_folders = entry.getValue();
            if (share_folders == null)
                continue;
            if (share_folders.isEmpty())
                continue;
            user_code = String.valueOf(share_user.user_id);
            for (SybedorFile share_folder : share_folders) {
                rpath = collectPath(share_folder.path);
                lpath = new File(rpath).getName();
                cv = new ContentValues();
                cv.put(USER_CODE, user_code);
                cv.put(REMOTE_PATH, rpath);
                cv.put(LOCAL_NAME, lpath);
                
                values.add(cv);
            }
        }
        Uri uri = getContentUri();
        // All rows are deleted first, so an info with no folders leaves the table empty, and
        // bulkInsert is then skipped.
        resolver.delete(uri, null, null);
        if (!values.isEmpty()) {
            ContentValues[] valueArray = new ContentValues[values.size()];
            values.toArray(valueArray);
            resolver.bulkInsert(uri, valueArray);
        }
        // The index is reloaded only after the table has been rewritten, so it reflects the new
        // rows.
        getMap(resolver).restart();
    }
    
    /**
     * Read-side cache of the table that looks up a remote path by user code and local name, and
     * tells whether a remote path is shared. Its contents change only through restart, and its
     * public methods lock the instance.
     */
    static class ShareFolderMap {

        private final ContentResolver mResolver;

        private final TwoKeyHashMap<String, String, String> mPathMap;
        private final HashSet<String> mPathSet;
        
        private ShareFolderMap(ContentResolver resolver) {
            mResolver = resolver;
            mPathMap = new TwoKeyHashMap<String, String, String>();
            mPathSet = new HashSet<String>();
        }

        static private ShareFolderMap init(ContentResolver resolver) {
            ShareFolderMap map = new ShareFolderMap(resolver);
            map.restart();
            return map;
        }

        /**
         * Clears both indexes and refills them from a query of every row; a null cursor leaves
         * them empty. getColumnIndexOrThrow fails at once if the provider's columns do not carry
         * these names.
         */
        synchronized void restart() {
            mPathMap.clear();
            mPathSet.clear();
            Uri uri = KssShareFolder.getContentUri();
            Cursor c = mResolver.query(uri, null, null, null, null);
            if (c != null) {
                try {
                    int userCodeColumn = c.getColumnIndexOrThrow(USER_CODE);
                    int localPathColumn = c.getColumnIndexOrThrow(LOCAL_NAME);
                    int remotePathColumn = c.getColumnIndexOrThrow(REMOTE_PATH);
                    // On an empty cursor, moveToFirst leaves it after the last row, so the loop
                    // body never runs.
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String userCode = c.getString(userCodeColumn);
                        String localPath = c.getString(localPathColumn);
                        String remotePath = c.getString(remotePathColumn);
                        _add(userCode, localPath, remotePath);
                        c.moveToNext();
                    }
                } finally {
                    MoreCloseables.closeQuietly(null, c);
                }
            }
        }

        /**
         * Compares against the exact stored string, so callers must pass a path already normalized
         * by collectPath.
         */
        public synchronized boolean contain(String rpath) {
            return mPathSet.contains(rpath);
        }
        
        /**
         * Not synchronized itself; it is reached only from restart, which holds the lock.
         */
        private void _add(String userCode, String lpath, String rpath) {
            mPathMap.put(userCode, lpath, rpath);
            mPathSet.add(rpath);
        }

        public synchronized String get(String userCode, String lpath) {
            return mPathMap.get(userCode, lpath);
        }
    }

    /**
     * The three text columns are NOT NULL, so SQLite rejects an insert that lacks any of them.
     */
    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(REMOTE_PATH).append(" TEXT NOT NULL, ");
            sb.append(LOCAL_NAME).append(" TEXT NOT NULL, ");
            sb.append(USER_CODE).append(" TEXT NOT NULL");
            
            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }
    };
}
