/*
 * Keeps a per-account local file store under one root directory and the in-memory FileStoreInfos
 * entry for each logged-in account. The constructor fixes the root once. onCreate fills the
 * account map and subscribes to mount, account and file events, which then add, reset, clean or
 * drop entries through onReceiveEvent. Path queries check, using canonical paths, that results
 * stay under the root. Info updates and link operations go to the account's entry. clean runs on a
 * lazily started handler thread and reports through a callback; onDestroy quits that thread and
 * unsubscribes.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.ILocalFileService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the ILocalFileService binder interface and also acts as an IKscService sub-service, so
 * the owner drives its lifecycle and hands it events through onReceiveEvent.
 */
public class KscLocalFileService extends ILocalFileService.Stub implements
        IKscService, IAccountServiceDef, IFileInfoServiceDef, ILocalFileServiceDef {

    private static final String LOG_TAG = "KscLocalFileService";

    /**
     * The owning service is used as the Context, the event bus and the lookup for the "account"
     * sub-service.
     */
    private final KscService mService;
    /**
     * Fixed at construction; each account's store is the child directory named by the account
     * string.
     */
    private final File mStorePath;
    /**
     * Maps account to its entry and is guarded by synchronizing on the map itself; most callers
     * take the entry out under the lock and use it after releasing it.
     */
    private final HashMap<String, FileStoreInfos> mStoreInfos;

    /**
     * Created lazily by runInServiceThread and read by onDestroy; both are synchronized on this
     * object.
     */
    private Handler mHandler;

    /**
     * initStoreInfo casts getSubService("account") to KscAccountService, so that sub-service must
     * exist when onCreate runs.
     */
    public static String[] getDepends() {
        return new String[] { "account" };
    }

    /**
     * An empty configured root falls back to the external data dir. Whatever root results, if it
     * is not under external storage it must already be a directory or be creatable, and it must be
     * writable, or the external data dir is used instead. A root under external storage is kept
     * without these checks; initStoreInfo handles an unusable one later.
     */
    public KscLocalFileService(KscService owner) {
        mService = owner;
        Config cfg = ConfigFactory.getConfig(mService);

        String root = cfg.getLocalFileRoot();
        if (TextUtils.isEmpty(root)) {
            Log.w(LOG_TAG, "Store path from Appliction is empty, reset to default.");
            root = FileUtils.getExternalDataDir(mService, false)
            		.getAbsolutePath();
        }
        File extemal = Environment.getExternalStorageDirectory();
        if (!FileUtils.isChildPath(extemal.getAbsolutePath(), root)){
            Log.w(LOG_TAG, "Appliction defined store path is not in System External Storage.");
            Log.w(LOG_TAG, "Appliction defined store path: " + root);
            if (!createRoot(new File(root)) || !new File(root).canWrite()){
                Log.w(LOG_TAG, "Appliction defined store path can't be write, reset to default.");
                root = FileUtils.getExternalDataDir(mService, false)
                		.getAbsolutePath();
            }
        }
        mStorePath = new File(root);
        mStoreInfos = new HashMap<String, FileStoreInfos>();
    }

    /**
     * Returns true for an existing directory or a successful mkdirs; an existing regular file at
     * that path gives false.
     */
    private boolean createRoot(File extemal) {
        if (extemal.exists()) {
            return extemal.isDirectory();
        }
        return extemal.mkdirs();
    }

    @Override
    public void onCreate() {
        // Entries for already logged-in accounts are built before any listener is registered.
        initStoreInfo();

        mService.registerEventListener(
                "KscService.MOUNT_STATE", this);
        mService.registerEventListener(
                "IAccountService.LOGINED", this);
        mService.registerEventListener(
                "IAccountService.LOGOUT", this);
        mService.registerEventListener(
                "IAccountService.DELETE", this);
        mService.registerEventListener(
                "IAccountService.CLEAN_DATA", this);
        mService.registerEventListener(
                "IFileInfoService.COPY", this);
        mService.registerEventListener(
                "IFileInfoService.MOVE", this);
        mService.registerEventListener(
                "IFileInfoService.DELETE", this);
    }

    @Override
    public void onStart() {
        // Do nothing.
    }

    /**
     * Looper.quit drops messages still queued, so a clean posted but not yet run never calls its
     * callback.
     */
    @Override
	public synchronized void onDestroy() {
        if (mHandler != null) {
            Looper run = mHandler.getLooper();
            if (run != null) {
                run.quit();
            }
        }

        mService.unregisterEventListener(
                "KscService.MOUNT_STATE", this);
        mService.unregisterEventListener(
                "IAccountService.LOGINED", this);
        mService.unregisterEventListener(
                "IAccountService.LOGOUT", this);
        mService.unregisterEventListener(
                "IAccountService.DELETE", this);
        mService.unregisterEventListener(
                "IAccountService.CLEAN_DATA", this);
        mService.unregisterEventListener(
                "IFileInfoService.COPY", this);
        mService.unregisterEventListener(
                "IFileInfoService.MOVE", this);
        mService.unregisterEventListener(
                "IFileInfoService.DELETE", this);
    }

    @Override
	public long needKeepService() {
        return 0;
    }

    /**
     * If the root is missing, not a directory or unwritable, every entry is reset but kept in the
     * map. With no logged-in accounts all entries are reset and the map is emptied. Otherwise each
     * logged-in account is created or re-initialised. Entries for accounts that are no longer
     * logged in stay in the map.
     */
    private void initStoreInfo() {
        if (!mStorePath.exists() || !mStorePath.isDirectory()
                || !mStorePath.canWrite()) {
            resetStore();
            return;
        }
        KscAccountService accountServ = (KscAccountService) mService
                .getSubService("account");
        String[] accounts = accountServ.getLoginedAccounts(false);
        if (accounts == null || accounts.length <= 0) {
            cleanStore();
            return;
        }
        for (String account : accounts) {
        	initInfo(account);
        }
    }

    /**
     * Get-or-create happens under the map lock, and init runs after it is released. A repeated
     * login reuses the existing entry and calls init on it again.
     */
    private void initInfo(String account) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        FileStoreInfos info;
        synchronized (mStoreInfos) {
            info = mStoreInfos.get(account);
            if (info == null) {
                info = new FileStoreInfos(this, account);
                mStoreInfos.put(account, info);
            }
        }
        info.init();
    }

    /**
     * The entry leaves the map under the lock and is reset outside it, so later lookups already
     * miss while the reset runs.
     */
    private void removeInfos(String account) {
        FileStoreInfos infos;
        synchronized (mStoreInfos) {
            infos = mStoreInfos.remove(account);
        }
        if (infos != null) {
            infos.reset();
        }
    }

    /**
     * Unlike removeInfos, this resets entries while holding the map lock, and the map keeps its
     * entries.
     */
    private void resetStore() {
        synchronized (mStoreInfos) {
            for (FileStoreInfos infos : mStoreInfos.values()) {
                if (infos != null) {
                    infos.reset();
                }
            }
        }
    }

    /**
     * Nested synchronization on the same map is reentrant, so the reset and the clear happen as
     * one step for other lock holders.
     */
    private void cleanStore() {
        synchronized (mStoreInfos) {
            resetStore();
            mStoreInfos.clear();
        }
    }

    private FileStoreInfos getStoreInfos(String account) {
        synchronized (mStoreInfos) {
            return mStoreInfos.get(account);
        }
    }

    /**
     * Only these IDs are dispatched. The registered COPY and DELETE file events have no EVENT_MAP
     * entry, so they fall to the default case.
     */
    private static final int EVENT_ID_MOUNTED_STATE_CHANGED = 0;
    private static final int EVENT_ID_ACCOUNT_CLEAN_DATA = 2;
    private static final int EVENT_ID_ACCOUNT_LOGINED = 3;
    private static final int EVENT_ID_ACCOUNT_LOGOUT = 4;
    private static final int EVENT_ID_ACCOUNT_DELETE = 5;
    private static final int EVENT_ID_FILE_MOVE = 7;

    /**
     * Keys are hash codes of the action strings, and the lookup compares only the hash, not the
     * action text.
     */
    private static final SparseIntArray EVENT_MAP = new SparseIntArray();
    static {
        EVENT_MAP.put("KscService.MOUNT_STATE"
                .hashCode(), EVENT_ID_MOUNTED_STATE_CHANGED);
        EVENT_MAP.put("IAccountService.CLEAN_DATA"
                .hashCode(), EVENT_ID_ACCOUNT_CLEAN_DATA);
        EVENT_MAP.put("IAccountService.LOGINED"
                .hashCode(), EVENT_ID_ACCOUNT_LOGINED);
        EVENT_MAP.put("IAccountService.LOGOUT"
                .hashCode(), EVENT_ID_ACCOUNT_LOGOUT);
        EVENT_MAP.put("IAccountService.DELETE"
                .hashCode(), EVENT_ID_ACCOUNT_DELETE);
        EVENT_MAP.put("IFileInfoService.MOVE"
                .hashCode(), EVENT_ID_FILE_MOVE);
    }

    @Override
    public void onReceiveEvent(IKscService service, Intent evt) {
        // A null source service or an empty action is ignored before any lookup.
        String action = evt.getAction();
        if (service == null || TextUtils.isEmpty(action)) {
            return;
        }
        // The account extra may be missing; each branch below passes it on, and most targets
        // return early for an empty account.
        String account = evt.getStringExtra("IKscService.ACCOUNT");
        // A key the SparseIntArray doesn't hold gives -1, which matches no case.
        int eventId = EVENT_MAP.get(action.hashCode(), -1);
        switch (eventId) {
        case EVENT_ID_MOUNTED_STATE_CHANGED:
            initStoreInfo();
            break;
        case EVENT_ID_ACCOUNT_CLEAN_DATA:
            // Cleaning happens only when CLEAN_STORE is set; ONLY_NOT_EXIST defaults to false,
            // which cleans all of the account's files.
            if (evt.getBooleanExtra("ILocalFileService.CLEAN_STORE", false)) {
                cleanData(account, evt
                        .getBooleanExtra(
                                "ILocalFileService.ONLY_NOT_EXIST",
                                false));
            }
            break;
        case EVENT_ID_ACCOUNT_LOGINED:
            initInfo(account);
            break;
        case EVENT_ID_ACCOUNT_LOGOUT:
            removeInfos(account);
            break;
        // The data is cleaned before the entry is removed. If the account has no entry and its root
        // exists, cleanData throws to the event sender.
        case EVENT_ID_ACCOUNT_DELETE:
            cleanData(account, false);
            removeInfos(account);
            break;
        case EVENT_ID_FILE_MOVE:
            // Both paths are relative to the account's store root.
            onMoved(
                    account,
                    evt.getStringExtra("IFileInfoService.PATH"),
                    evt
                            .getStringExtra("IFileInfoService.NEW_PATH"));
            break;
        default:
            break;
        }
    }

    @Override
	public void onEventSent(Intent intent) {
        // Do nothing.
    }

    @Override
	public void onReceiveAction(Intent intent) {
        // Do nothing.
    }

    /**
     * The account string is not checked here; getSavePath and onMoved verify that the result stays
     * under mStorePath.
     */
    File getRootStore(String account){
        return new File(mStorePath, account);
    }

    /**
     * Canonical paths resolve "..", "." and symlinks before comparing. Example: base /s/u1 and
     * file /s/u1/docs gives true; file /s/u10 gives false, because the prefix compared is
     * "/s/u1/". A canonicalisation IOException counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            if (path.equals(basePath)) {
                return true;
            }
            String prefix = basePath.endsWith(File.separator) ? basePath
                    : basePath + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Example: account "u1" with remote "/docs/a.txt" gives <root>/u1/docs/a.txt, since File(File,
     * String) resolves a leading slash under the parent. Remote "../../x" or account "../x" gives
     * null. An empty remote or "/" gives the account root. Nothing is created on disk.
     */
    @Override
    public String getSavePath(String account, String remotePath) {
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        File root = getRootStore(account);
        if (!isInside(mStorePath, root)) {
            return null;
        }
        if (TextUtils.isEmpty(remotePath) || remotePath.equals("/")) {
            return root.getAbsolutePath();
        }
        File target = new File(root, remotePath);
        if (!isInside(root, target)) {
            return null;
        }
        return target.getAbsolutePath();
    }

    @Override
	public FileStoreInfo getInfo(String account, String remote) {
        // When the account has no entry, the returned object carries only the remote path.
        FileStoreInfo result = new FileStoreInfo();
        result.setRemote(remote);
        updateInfoWithCallback(account, result, null);
        return result;
    }

    @Override
	public void updateInfo(String account, FileStoreInfo info) {
        updateInfoWithCallback(account, info, null);
    }

    /**
     * An empty account, a null info or an account without an entry is silently ignored, so callers
     * cannot tell whether anything was updated.
     */
    @Override
	public void updateInfoWithCallback(final String account, final FileStoreInfo info, ICallback callback) {
        if (TextUtils.isEmpty(account) || info == null) {
            return;
        }
        FileStoreInfos infos = getStoreInfos(account);
        if (infos != null) {
            infos.updateInfo(info, callback);
        }
    }

    public void updateInfoBySha1(final String account, final FileStoreInfo info) {
        if (TextUtils.isEmpty(account) || info == null) {
            return;
        }
        FileStoreInfos infos = getStoreInfos(account);
        if (infos != null) {
            infos.updateInfoBySha1(info);
        }
    }

    @Override
	public void clean(final String account, final boolean onlyNotExist,
            final ICallback callback) {
        // The call returns at once; the work runs on the service thread.
        runInServiceThread(new Runnable() {
            @Override
			public void run() {
                boolean isCurrent = false;
                Throwable err = null;
                try {
                    isCurrent = cleanData(account, onlyNotExist);
                } catch (Throwable e){
                    err = e;
                } finally {
                    if (callback != null) {
                        Result result = new Result(account);
                        // A false result without an exception is reported as an error, but
                        // cleanData returns true for an empty account or a missing root, so those
                        // cases report success.
                        if (!isCurrent && err == null) {
                            err = new Exception("account isn't current, so can't clean with onlyNotExist.");
                        }
                        result.setError(err);
                        try {
                            // Exceptions from the callback, for example a dead remote binder, are
                            // swallowed so the service thread keeps running.
                            callback.done(result);
                        } catch (Exception e) {
                        	// Do nothing
                        }
                    }
                }
            }
        });
    }

    /**
     * postAtFrontOfQueue makes the newest job run before any earlier ones still waiting, so queued
     * cleans can run in reverse order.
     */
    synchronized void runInServiceThread(Runnable run) {
        if (mHandler == null){
            HandlerThread mThread = new HandlerThread("Service - LocalFile");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
        mHandler.postAtFrontOfQueue(run);
    }

    /**
     * Returns true when there is nothing to clean (empty account or no root directory). It throws
     * when the root exists but the account has no entry, and otherwise returns the entry's
     * cleanFile result.
     */
    private boolean cleanData(String account, boolean onlyNotExist) {
        if (TextUtils.isEmpty(account)) {
            return true;
        }

        File root = getRootStore(account);
        if (!root.exists()) {
            return true;
        }

        FileStoreInfos infos = getStoreInfos(account);
        if (infos == null) {
            throw new RuntimeException("Account:" + account + " is not login.");
        }
        return infos.cleanFile(onlyNotExist);
    }

    private void onMoved(String account, String path, String newPath) {
        if (TextUtils.isEmpty(account)
                || TextUtils.isEmpty(path)
                || TextUtils.isEmpty(newPath)) {
            return;
        }
        File root = getRootStore(account);
        File move = new File(root, path);
        File dest = new File(root, newPath);
        // All three paths must canonically stay inside their bases, so a relative path like
        // "../other" cannot move files out of the account store.
        if (!isInside(mStorePath, root) || !isInside(root, move)
                || !isInside(root, dest)) {
            return;
        }
        // A missing source is not an error, and a failed move is only logged; in both cases the
        // entry's path records are still updated below.
        if (move.exists()){
            try {
                FileUtils.move(move, dest);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Meet exception in LocalFileService.onMoved()", e);
            }
        }
        FileStoreInfos infos = getStoreInfos(account);
        if (infos != null){
            infos.move(path, newPath);
        }
    }

    /**
     * Package-private accessor giving the owning service as a Context.
     */
    Context getContext() {
        return mService;
    }

    /**
     * Unlike updateInfo, the link and node methods throw when the account has no entry, so a
     * logged-out account cannot go unnoticed.
     */
    public void addLink(String account, String dir, String localPath) {
        FileStoreInfos infos = getStoreInfos(account);
        if (infos == null) {
            throw new RuntimeException("Account:" + account + " is not login.");
        }

        infos.addLink(dir, localPath);
    }

    public void addNode(String account, String dir, String childName) {
        FileStoreInfos infos = getStoreInfos(account);
        if (infos == null) {
            throw new RuntimeException("Account:" + account + " is not login.");
        }

        infos.addNode(dir, childName);
    }

    public void removeLink(String account, String dir) {
        FileStoreInfos infos = getStoreInfos(account);
        if (infos == null) {
            throw new RuntimeException("Account:" + account + " is not login.");
        }

        infos.removeLink(dir);
    }

    /**
     * The map is whatever the entry's getLinks returns.
     */
    public Map<String, String> getLinks(String account) {
        FileStoreInfos infos = getStoreInfos(account);
        if (infos == null) {
            throw new RuntimeException("Account:" + account + " is not login.");
        }

        return infos.getLinks();
    }

}
