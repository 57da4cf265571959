/*
 * Keeps a per-account SQLite table, localInfo, that ties remote paths to local files under the
 * account's root store. File rows hold a SHA-1, a size and a modification time, and folder rows
 * link a remote folder to a local directory. init loads the folder links into mStoreDir and
 * mDirMap and schedules a scan that drops or rehashes stale file rows, while addLink, removeLink,
 * addNode and move keep the table and those maps in step. Lookups resolve a remote path first
 * under the root, then under linked folders, then through the stored row, with a 500-entry cache
 * keyed by remote in front of the table. Hash refreshes run through mService.runInServiceThread
 * and report back through ICallback.
 */
package cn.sybedor.android.service.impl;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.Encode;
import cn.sybedor.android.utils.ExternalDatabaseHelper;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.ObjectCache;
import cn.sybedor.android.utils.SQLUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class FileStoreInfos {
    private static final String LOG_TAG = "FileStoreInfos";

    private final KscLocalFileService mService;
    private final String mAccount;
    private final File mRoot;
    private final File mDBFile;
    /**
     * Recently used rows keyed by remote path. Entries are put after commits and removed when a
     * row is deleted, and reset leaves the cache as it is.
     */
    private final ObjectCache<String, LocalFile> mCache;
    /**
     * Remote folders of the links in the order they were added, which is the order findInDir tries
     * them; a remote added twice appears twice.
     */
    private final LinkedList<String> mStoreDir;
    /**
     * Maps a remote folder to its local directory; a remote added twice keeps the last local path.
     */
    private final HashMap<String, String> mDirMap;
    private final ExternalDatabaseHelper mHelper;

    /**
     * Set once init has loaded the links; reset clears it so that init runs again.
     */
    private boolean mInited;

    public FileStoreInfos(KscLocalFileService service, String account) {
        mService = service;
        mAccount = account;
        mCache = new ObjectCache<String, LocalFile>(500);
        mStoreDir = new LinkedList<String>();
        mDirMap = new HashMap<String, String>();
        mInited = false;
        mRoot = service.getRootStore(account);

        // The database sits inside the root, so anything that wipes the root must step around it,
        // as cleanFile does.
        mDBFile = new File(mRoot, ".localInfo.db");
        mHelper = new ExternalDatabaseHelper(service.getContext(),
                mDBFile, 1, false, new DatabaseHelper.DBBuilder[] {
                        LocalFile.BUILDER
                });
    }

    /**
     * Does nothing once it has succeeded, until reset is called. If the root cannot be made a
     * directory, or reading the table throws, mInited stays false and the next call tries again.
     */
    public void init() {
        if (mInited) return;

        // reset also empties the link maps, so a retried init does not add the same links twice.
        reset();
        if (!mRoot.exists())
            mRoot.mkdirs();
        if (!mRoot.exists() || !mRoot.isDirectory())
            return;

        // Without a database file there is nothing to load, so init counts as done without
        // querying.
        if (!mDBFile.exists()) {
            mInited = true;
            return;
        }

        Cursor c = null;
        try {
            // Reads the rows with type 1 in _id order, so mStoreDir keeps the links in the order
            // they were stored.
            c = mHelper.query("localInfo",
                    null,
                    "type=1",
                    null, null, null, "_id");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                LocalFile folder = new LocalFile(c);
                addDir(folder.getRemote(), folder.getPath());
                c.moveToNext();
            }

            // The file-row scan can schedule rehashing, so it runs on the service thread and init
            // returns before it does.
            mService.runInServiceThread(new Runnable() {
                @Override
                public void run() {
                    checkFileInfos();
                }
            });

            mInited = true;
        } catch (Exception e) {
            Log.i(LOG_TAG, "Failed init LocalInfo for " + mAccount, e);
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, c);
        }
    }

    /**
     * Stores a folder-link row for the absolute local path and registers it in memory only when
     * commitChange leaves needCommitChange false. Empty arguments are ignored.
     */
    public void addLink(String remote, String local) {
        if (TextUtils.isEmpty(local) || TextUtils.isEmpty(remote))
            return;

        // The absolute form matters because removeLink and removeDir compare against this exact
        // string.
        local = new File(local).getAbsolutePath();
        LocalFile folderInfo = new LocalFile();
        folderInfo.setPath(local);
        folderInfo.setRemote(remote);
        folderInfo.setType(LocalFile.TYPE_FOLDER);
        folderInfo.commitChange(mHelper);
        if (!folderInfo.needCommitChange()) {
            addDir(remote, local);
        }
    }

    /**
     * Deletes the folder rows whose path is the absolute form of path. The in-memory links are
     * dropped only if at least one row was deleted, so an unknown path leaves the maps untouched.
     */
    public void removeLink(String path) {
        if (TextUtils.isEmpty(path) || !mDBFile.exists())
            return;

        path = new File(path).getAbsolutePath();
        try {
            int count = mHelper.delete("localInfo", SQLUtility.getSelectionAnd(
                    "path", "type"), new String[] {
                            path, String.valueOf(LocalFile.TYPE_FOLDER)
                    });
            if (count > 0) {
                removeDir(path);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception in removeLink() for Local DB", e);
        }
    }

    /**
     * Records a readable regular file under remote with its SHA-1, size and modification time,
     * then caches it. Missing or unreadable files and files that give an empty hash are skipped
     * silently. The path is stored as given, without making it absolute.
     */
    public void addNode(String remote, String path) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(remote))
            return;

        File file = new File(path);
        if (!file.exists() || !file.isFile() || !file.canRead())
            return;

        LocalFile fileInfo = new LocalFile();
        String sha1 = Encode.SHA1Encode(file);
        if (TextUtils.isEmpty(sha1))
            return;

        fileInfo.setPath(path);
        fileInfo.setRemote(remote);
        fileInfo.setSha1(sha1);
        fileInfo.setModTime(file.lastModified());
        fileInfo.setSize(file.length());
        fileInfo.setType(0);

        fileInfo.commitChange(mHelper);
        mCache.put(fileInfo.getRemote(), fileInfo);
    }

    /**
     * Returns a copy keyed by remote folder, so callers cannot change mDirMap.
     */
    public Map<String, String> getLinks() {
        return new HashMap<String, String>(mDirMap);
    }

    /**
     * Walks every row with type 0 in _id order. A row whose file is gone or is no longer a regular
     * file is deleted and uncached, a changed one gets an asynchronous rehash through
     * updateFileSum, and an unchanged one is left alone. It runs on the calling thread: the
     * service thread when called from init, the caller's thread when called from cleanFile.
     */
    private void checkFileInfos() {
        if (!mDBFile.exists())
            return;

        Cursor c = null;
        try {
            c = mHelper.query("localInfo",
                    null,
                    "type=0",
                    null, null, null, "_id");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                LocalFile file = new LocalFile(c);
                int updateState = needUpdate(file);
                switch (updateState) {
                    case -1:
                        file.delete(mHelper);
                        mCache.remove(file.getRemote());
                        break;
                    case 1:
                        updateFileSum(file, null);
                        break;
                }
                c.moveToNext();
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "Failed get fileInfo " +
                    "in checkFileInfos() for " + mAccount, e);
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, c);
        }
    }

    /**
     * Returns -1 when the path is not an existing regular file. It returns 0 when the row has no
     * pending change, the length matches and the modification time is within 1000 ms of the stored
     * one; otherwise it returns 1. Example: stored size 2048 and time 50000 against a file of size
     * 2048 and time 50800 gives 0, while time 51200 gives 1. A row with a pending change always
     * counts as stale.
     */
    private int needUpdate(LocalFile fileInfo) {
        File file = new File(fileInfo.getPath());
        if (!file.exists() || !file.isFile()) {
            return -1;
        }

        if (!fileInfo.needCommitChange()) {
            long time = fileInfo.getModTime();
            long size = fileInfo.getSize();
            if (file.length() == size
                    && Math.abs(file.lastModified() - time) <= 1000) {
                return 0;
            }
        }

        return 1;
    }

    /**
     * Wraps the row as a FileStoreInfo inside a Result tagged with the account. A null callback
     * does nothing, and a RemoteException from the client is logged rather than thrown.
     */
    private void callback(LocalFile fileInfo, ICallback callback) {
        if (callback == null)
            return;

        try {
            Result result = new Result(mAccount);
            result.setResult(new FileStoreInfo(fileInfo));
            callback.done(result);
        } catch (RemoteException e) {
            Log.w(LOG_TAG, e);
        }
    }

    /**
     * Only schedules the work and returns at once, so the row is refreshed on the service thread
     * after any caller code that follows.
     */
    private void updateFileSum(final LocalFile localInfo,
            final ICallback callback) {
        mService.runInServiceThread(new Runnable() {
            @Override
            public void run() {
                String path = localInfo.getPath();
                String remote = localInfo.getRemote();
                // reload overwrites fields with the stored row, so path and remote are captured
                // first and put back, and the caller's values win. The row is a file's.
                localInfo.reload(mHelper, true);
                localInfo.setPath(path);
                localInfo.setRemote(remote);
                localInfo.setType(LocalFile.TYPE_FILE);

                // Stale: rehash, store, cache, then report. Gone: delete and uncache without
                // reporting. Unchanged: report the stored values.
                int needState = needUpdate(localInfo);
                if (needState > 0) {
                    File file = new File(path);
                    String sha1 = Encode.SHA1Encode(file);
                    localInfo.setModTime(file.lastModified());
                    localInfo.setSize(file.length());
                    localInfo.setSha1(sha1);
                    localInfo.commitChange(mHelper);
                    mCache.put(remote, localInfo);

                    callback(localInfo, callback);

                } else if (needState < 0) {
                    localInfo.delete(mHelper);
                    mCache.remove(remote);

                } else if (callback != null) {
                    callback(localInfo, callback);
                }
            }
        });
    }

    /**
     * Closes the database helper and forgets the links, so the link maps stay empty until init
     * runs again.
     */
    public void reset() {
        mInited = false;
        mStoreDir.clear();
        mDirMap.clear();
        mHelper.close();
    }

    /**
     * Moves the file on disk when it exists, then rewrites the remote and path of matching rows
     * whether or not a disk move took place. If either remote resolves outside the root, the call
     * stops before anything changes.
     */
    public void move(String oldRemote, String newRemote) {
        File oldFile = new File(mRoot, oldRemote);
        File newFile = new File(mRoot, newRemote);
        if (!isInside(mRoot, oldFile) || !isInside(mRoot, newFile)) {
            return;
        }
        if (oldFile.exists()) {
            FileUtils.move(oldFile, newFile);
        }
        try {
            if (mDBFile.exists()) {
                String tNew = DatabaseUtils.sqlEscapeString(newRemote);
                // Rewrites the prefix of the entry and of every descendant. For oldRemote "/a" and
                // newRemote "/b", beginOld is 3. SQLite substr is 1-based, so "/a/x" becomes "/b"
                // || "/x" and "/a" itself becomes "/b". The prefix match needs the slash, so "/ab"
                // is untouched.
                int beginOld = oldRemote.length() + 1;
                String tOld = DatabaseUtils.sqlEscapeString(oldRemote);
                String oldFolder = DatabaseUtils.sqlEscapeString(oldRemote + "/");
                // With UPDATE OR IGNORE, SQLite skips any row whose new value would break a table
                // constraint instead of failing the whole statement.
                String letter = "UPDATE OR IGNORE localInfo SET remote="
                        + tNew + "||substr(remote," + beginOld
                        + ") WHERE ( remote=" + tOld + " ) OR ( substr(remote,1,"
                        + beginOld + ")=" + oldFolder + " )";
                mHelper.execSQL(letter);

                // The same rewrite for absolute local paths: with oldPath /r/a and newPath /r/b,
                // the path /r/a/x becomes /r/b/x. Only rows under the moved file change, so links
                // to folders outside the root keep their paths.
                String oldPath = oldFile.getAbsolutePath();
                tNew = DatabaseUtils.sqlEscapeString(newFile.getAbsolutePath());
                beginOld = oldPath.length() + 1;
                tOld = DatabaseUtils.sqlEscapeString(oldPath);
                oldFolder = DatabaseUtils.sqlEscapeString(oldPath + "/");
                letter = "UPDATE OR IGNORE localInfo SET path="
                        + tNew + "||substr(path," + beginOld
                        + ") WHERE ( path=" + tOld + " ) OR ( substr(path,1,"
                        + beginOld + ")=" + oldFolder + " )";
                mHelper.execSQL(letter);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception in move() for Local DB", e);
        }
    }

    /**
     * Fills in info's path and SHA-1 from a lookup by remote. An info without a remote is left
     * unchanged and the callback is not called.
     */
    public void updateInfo(FileStoreInfo info, ICallback callback) {
        if (info == null)
            return;

        String remote = info.getRemote();
        if (!TextUtils.isEmpty(remote)) {
            updatePathByRemote(info, callback);
        }
    }

    private void updatePathByRemote(FileStoreInfo info, ICallback callback) {
        String remote = info.getRemote();
        // The file is looked for under the root or a linked folder first. Failing that, the path
        // stored in the row is used if it is an existing non-directory.
        File file = findInDir(remote);

        LocalFile localInfo = findByDatabase(remote);
        if (file == null && localInfo != null) {
            String localInfoFilePath = localInfo.getPath();
            if (localInfoFilePath != null) {
                file = new File(localInfoFilePath);
                if (!file.exists() || file.isDirectory())
                    file = null;
            }
        }

        // With nothing on disk, info is cleared and the callback is not called.
        if (file == null) {
            info.setPath(null);
            info.setSha1(null);

        } else {
            if (localInfo == null) {
                localInfo = new LocalFile();
                localInfo.setRemote(remote);
            }
            info.setPath(file.getAbsolutePath());
            localInfo.setPath(file.getAbsolutePath());
            localInfo.setSize(file.length());

            long oldModifyTime = localInfo.getModTime();
            long newModifyTime = file.lastModified();
            // A fresh row reuses its stored hash and answers now. Otherwise the hash is refreshed
            // on the service thread, info's SHA-1 is left as it was, and the new values reach the
            // caller only through the callback.
            if (!localInfo.needCommitChange() && Math.abs(newModifyTime
                    - oldModifyTime) <= 1000) {
                info.setSha1(localInfo.getSha1());
                callback(localInfo, callback);

            } else {
                updateFileSum(localInfo, callback);
            }
        }
    }

    /**
     * Returns the cached row for remote, else the first matching table row, else null. Rows read
     * from the table are not added to the cache here, and a failed query is logged and gives null.
     */
    private LocalFile findByDatabase(String remote) {
        LocalFile fileInfo = mCache.get(remote);
        if (fileInfo != null)
            return fileInfo;
        Cursor cursor = null;
        try {
            if (mDBFile.exists()) {
                String selection = SQLUtility.getSelection("remote");
                String[] selectionArgs = new String[] {
                    remote
                };
                cursor = mHelper.query("localInfo",
                        null, selection, selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    fileInfo = new LocalFile(cursor);
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Meet exception when find from DB.", e);
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, cursor);
        }
        
        return fileInfo;
    }

    /**
     * Returns remote under the root when that is an existing regular file inside it. Otherwise it
     * tries each link, in mStoreDir order, whose remote folder FileUtils.isChildPath accepts for
     * remote, and returns the first existing regular file; it returns null when none is found.
     */
    private File findInDir(String remote) {
        File file = new File(mRoot, remote);

        if (!isInside(mRoot, file) || !file.exists() || !file.isFile()) {
            for (String dirRemote : mStoreDir) {
                if (!FileUtils.isChildPath(dirRemote, remote))
                    continue;

                // Example: a link from /photos to /sdcard/DCIM and the remote /photos/2020/a.jpg
                // give subPath /2020/a.jpg and the file /sdcard/DCIM/2020/a.jpg. remote is
                // replaced by its absolute form, and later iterations reuse that form.
                remote = new File(remote).getAbsolutePath();
                String dirAbsRemote = new File(dirRemote).getAbsolutePath();
                // Resolve the remote path inside the linked local folder
                String subPath = remote.substring(dirAbsRemote.length());
                String local = mDirMap.get(dirRemote);
                file = new File(local, subPath);
                // Skips links with no local directory, and sub-paths whose canonical form leaves
                // the linked directory.
                if (local == null || !isInside(new File(local), file)) {
                    continue;
                }
                if (file.exists() && file.isFile()) {
                    return file;
                }
            }

            return null;

        } else {
            return file;
        }

    }

    /**
     * First looks for a row with the given SHA-1 whose file is unchanged and takes its path.
     * Failing that, it falls back to the remote. With no SHA-1 it reports the path and, for a
     * fresh row, the stored hash. With a SHA-1 it rehashes on the spot when the row is pending,
     * stale or unhashed, and sets the path only if the new hash equals the one requested.
     */
    public void updateInfoBySha1(FileStoreInfo info) {
        if (info == null)
            return;

        String sha1 = info.getSha1();
        if (!TextUtils.isEmpty(sha1) && mDBFile.exists()) {
            LocalFile localInfo = null;
            Cursor cursor = null;
            try {
                String selection = SQLUtility.getSelection("sha1");
                String[] selectionArgs = new String[] {
                    info.getSha1()
                };
                cursor = mHelper.query("localInfo",
                        null, selection, selectionArgs, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LocalFile temp = new LocalFile(cursor);
                    if (needUpdate(temp) == 0) {
                        localInfo = temp;
                        break;
                    }
                    // Rows after the first match are not visited. Each stale row before it is
                    // refreshed or deleted later on the service thread.
                    updateFileSum(temp, null);
                    cursor.moveToNext();
                }

            } catch (Exception e) {
                Log.w(LOG_TAG, "Meet exception when find from DB.", e);
            } finally {
                MoreCloseables.closeQuietly(LOG_TAG, cursor);
            }

            if (localInfo != null) {
                info.setPath(localInfo.getPath());
                return;
            }
        }

        String remote = info.getRemote();
        if (TextUtils.isEmpty(remote)) {
            info.setPath(null);
            return;
        }

        File file = findInDir(remote);

        LocalFile localInfo = findByDatabase(remote);
        if (file == null && localInfo != null) {
            file = new File(localInfo.getPath());
            if (!file.exists() || file.isDirectory())
                file = null;
        }

        // With nothing on disk, info's path and SHA-1 are cleared.
        if (file == null) {
            info.setPath(null);
            info.setSha1(null);

        } else {
            if (localInfo == null) {
                localInfo = new LocalFile();
                localInfo.setRemote(remote);
                localInfo.setType(LocalFile.TYPE_FILE);
            }
            localInfo.setPath(file.getAbsolutePath());
            int needUpdate = needUpdate(localInfo);

            if (TextUtils.isEmpty(sha1)) {
                if (!localInfo.needCommitChange() && needUpdate == 0) {
                    info.setSha1(localInfo.getSha1());
                }
                info.setPath(file.getAbsolutePath());

            } else {
                String local_sha1 = localInfo.getSha1();
                if (localInfo.needCommitChange()
                        || needUpdate == 1
                        || TextUtils.isEmpty(local_sha1)) {
                    // The hashing runs here on the caller's thread, unlike in updateFileSum, so
                    // the result can be compared at once.
                    local_sha1 = Encode.SHA1Encode(file);
                    localInfo.setSha1(local_sha1);
                    localInfo.setSize(file.length());
                    localInfo.setModTime(file.lastModified());
                    localInfo.commitChange(mHelper);
                    mCache.put(localInfo.getRemote(), localInfo);
                    if (TextUtils.equals(local_sha1, sha1)) {
                        info.setPath(file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Appends to the ordered list and overwrites the map entry, so the two must be cleared
     * together, as reset does.
     */
    private void addDir(String remote, String local) {
        mStoreDir.add(remote);
        mDirMap.put(remote, local);
    }

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The separator
     * suffix keeps siblings out: a base of /data/root accepts /data/root itself and /data/root/a
     * but rejects /data/rootx/a. If either path cannot be resolved, the answer is false.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath
                    : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Matches are collected first and removed after the loop, because removing from mStoreDir
     * while iterating over it would throw ConcurrentModificationException. removeAll drops every
     * copy of a remote that was added twice.
     */
    private void removeDir(String path) {
        ArrayList<String> toRemove = new ArrayList<String>();
        for (String remote : mStoreDir) {
            String local = mDirMap.get(remote);
            if (TextUtils.equals(path, local)) {
                mDirMap.remove(remote);
                toRemove.add(remote);
            }
        }
        mStoreDir.removeAll(toRemove);
    }

    /**
     * With onlyNotExist false, deletes everything under the root except the database file; with
     * true, drops the rows whose files are gone. Returns true when the root cannot be listed.
     */
    public boolean cleanFile(boolean onlyNotExist) {
        boolean success = true;

        File[] fs = mRoot.listFiles();
        if (fs != null) {
            if (!onlyNotExist) {
                for (File f : fs) {
                    if (!mDBFile.equals(f)) {
                        // The delete is evaluated before success, so one failure does not
                        // short-circuit the rest. With success first, the first failure would skip
                        // every later entry.
                        success = FileUtils.deletes(f) && success;
                    }
                }

            } else {
                // Runs the row scan on the caller's thread; its outcome does not change the
                // returned value.
                checkFileInfos();
            }
        }

        return success;
    }
}
