/*
 * Bridges the image-sync binder interface to an ImageSyncOperator that does its work on a
 * dedicated handler thread. onCreate subscribes to account, connectivity, storage-mount and
 * transport-state events plus a gallery auto-sync action, then init builds the sync instance,
 * operator and thread; onDestroy undoes this in reverse. Account events reload or clear
 * per-account state through loadState, and most client calls first check that they name the
 * operator's current account. Long-running requests become SyncOperation messages that
 * ImageSyncOpHandler runs on the thread. Transport updates flow back into the operator's image
 * cache and progress, and each handled transfer row is then deleted.
 */
package cn.sybedor.android.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.provider.TransReq;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.IImageSyncService;
import cn.sybedor.android.service.aidl.ISyncOperationCallback;
import cn.sybedor.android.service.backup.comm.CommData;
import cn.sybedor.android.service.backup.common.OperationQueue;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.backup.common.SyncHandler;
import cn.sybedor.android.service.backup.common.SyncOperation;
import cn.sybedor.android.service.backup.common.SyncOperator;
import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;
import cn.sybedor.android.service.backup.image.GallaryObserver;
import cn.sybedor.android.service.backup.image.ImageSyncCacheProcessor;
import cn.sybedor.android.service.backup.image.ImageSyncHandler;
import cn.sybedor.android.service.backup.image.ImageSyncInstance;
import cn.sybedor.android.service.backup.image.ImageSyncOperator;
import cn.sybedor.android.service.backup.image.ImageSyncProvider;
import cn.sybedor.android.service.impl.transport.ITransportServiceDef;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.SQLUtility;

import org.apache.http.util.LangUtils;

/**
 * Serves both as the remote stub clients bind to and as a sub-service driven by KscService events
 * and actions.
 */
public class KscSyncImageService extends IImageSyncService.Stub implements IKscService, IAccountServiceDef,
        ITransportServiceDef {

    private static final String TAG = "KscSyncImageService";
    /**
     * Name of the HandlerThread that runs every queued sync operation.
     */
    private final static String CONYACT_THREAD_NAME = "IMAGE_SYNC_THREAD";
    /**
     * SYNC_KEY and SYNC_VALUE form the extra pair that tags transfer rows belonging to image sync;
     * setBackupWifiOnly and update build their provider selection from it, and update ignores
     * transfer events whose extras lack it.
     */
    public static final String SYNC_KEY = "sync_key";
    public static final String SYNC_VALUE = "sync_value";

    /**
     * Set by the constructor, so getSubService returns the most recently constructed instance.
     */
    static KscSyncImageService sSubService = null;
    Context mContext = null;

    /**
     * Created together with mSyncOperator in init and nulled with it in destory; its data provider
     * owns the gallery content observer.
     */
    ImageSyncInstance mImageSyncInstance = null;
    HandlerThread mThread = null;
    /**
     * Bound to mThread's looper; every async operation is posted here.
     */
    ImageSyncOpHandler mHandler = null;
    ImageSyncOperator mSyncOperator = null; 
    /**
     * ImageSyncOpHandler cleans this queue's entries for a message id after an upload has run.
     */
    OperationQueue mOpQueue = null;

    /**
     * Sub-services needed before this one; getAccount later looks up "account" through
     * KscService.getSubService.
     */
    static public String[] getDepends() {
        //  依赖 帐号服务、本地文件服务 和 传输服务
        return new String[] { "account", "local_file" ,"transport"};
    }

    /**
     * The context must be a KscService, because onCreate, onDestroy, getService and getAccount
     * cast mContext back to it.
     */
    public KscSyncImageService(KscService context) {
        super();
        mContext = context;
        sSubService = this;
    }

    @Override
    public void onCreate() {
        // Each event below is routed to onReceiveEvent, and the gallery action to onReceiveAction.
        KscService serv = (KscService) mContext;
        serv.registerEventListener("IAccountService.LOGINED", this);
        serv.registerEventListener("IAccountService.LOGOUT", this);
        serv.registerEventListener("IAccountService.EXPIRED", this);
        serv.registerEventListener("IAccountService.CURRENT_CHANGED", this);
        serv.registerEventListener("IAccountService.DELETE", this);
        serv.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
        serv.registerEventListener("KscService.MOUNT_STATE", this);
        serv.registerEventListener("ITransportService.UPDATE_STATE", this);
        serv.registerActionListener("autosync.action.gallary", this);
        // Seeding the network type here gives the first connectivity change a previous value to
        // report.
        SyncEnvironment.setNetworkType(NetworkHelpers.getCurrentNetType(mContext));
        init();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
        // Unregisters the same set that onCreate registered.
        KscService serv = (KscService) mContext;
        serv.unregisterEventListener("IAccountService.LOGINED", this);
        serv.unregisterEventListener("IAccountService.LOGOUT", this);
        serv.unregisterEventListener("IAccountService.EXPIRED", this);
        serv.unregisterEventListener("IAccountService.CURRENT_CHANGED", this);
        serv.unregisterEventListener("IAccountService.DELETE", this);
        serv.unregisterEventListener("KscService.CONNECTIVITY_CHANGE", this);
        serv.unregisterEventListener("KscService.MOUNT_STATE", this);
        serv.unregisterEventListener("ITransportService.UPDATE_STATE", this);
        serv.unregisterActionListener("autosync.action.gallary");
        // The gallery observer is stopped while mImageSyncInstance still exists, so destory must
        // come after this.
        ImageSyncProvider provider = (ImageSyncProvider)mImageSyncInstance.getDataProvider();
        provider.unregContactObserver();
        destory();
    }

    @Override
    public void onReceiveEvent(IKscService sender, Intent intent) {
        String action = intent.getAction();
        // Login or account switch loads state for the account in the intent; loadState drops it
        // unless it is the current, logged-in account.
        if (TextUtils.equals(action, "IAccountService.LOGINED")
                || TextUtils.equals(action, "IAccountService.CURRENT_CHANGED")) {
            // 帐号登陆、切换
            loadState(intent.getStringExtra("IKscService.ACCOUNT"));
        } else if (TextUtils.equals(action, "IAccountService.EXPIRED")
                || TextUtils.equals(action, "IAccountService.LOGOUT")
                || TextUtils.equals(action, "IAccountService.DELETE")) {
            // Expiry, logout and deletion only clear the operator cache; nothing is reloaded.
            mSyncOperator.cleanCache();
        } else if (TextUtils.equals(action, "KscService.MOUNT_STATE")) {
            // SDCard发生变化
            String account = mSyncOperator.getAccount();
            // The account was read before the cache is cleared so state can be reloaded for the
            // same user after the storage change.
            mSyncOperator.cleanCache();
            loadState(account);
        } 
        else if (TextUtils.equals(action, "KscService.CONNECTIVITY_CHANGE")){
            // The previous type is kept so the operator can be told what the network changed from.
            int pre = SyncEnvironment.getNetworkType();
            SyncEnvironment.setNetworkType(NetworkHelpers.getCurrentNetType(mContext));
            // 网络类型 1 为 WIFI
            SyncEnvironment.setWifi(SyncEnvironment.getNetworkType() == 1);
            // Only a change away from Wi-Fi is reported; moving onto Wi-Fi just updates the
            // environment flags.
            if (!SyncEnvironment.isWifi()) {
                mSyncOperator.notifyNetworkChanged(pre, SyncErrorCode.SYNC_NETWORK_CHANGE_TO_NON_WIFI);
            }
        }
        else if (TextUtils.equals(action, "ITransportService.UPDATE_STATE"))
        {
            update(intent);
        }
    }

    @Override
    public void onEventSent(Intent intent) {
        
    }

    @Override
    public void onReceiveAction(Intent intent) {
        String action = intent.getAction();
        
        if (TextUtils.equals(action, "autosync.action.gallary")) {
            // Auto upload is posted with a delay and only when gallery auto backup is on.
            uploadLocalDiffImageAuto();
        }
    }

    @Override
    public long needKeepService() {
        return 0;
    }

    public ImageSyncOperator getSyncOperator()
    {
        return mSyncOperator;
    }
    
    static public KscSyncImageService getSubService() {
        return sSubService;
    }

    public KscService getService() {
        return (KscService) mContext;
    }

    /**
     * Each piece is built only when missing, or when the thread has died, so a second call reuses
     * the existing operator; REMOTE_PATH is recomputed on every call.
     */
    void init() {
        // The environment_table settings are read through the processor that the contact
        // service makes; without that service this one makes it.
        if (LocalDatabaseProcessor.getInstance() == null) {
            new LocalDatabaseProcessor(mContext);
        }
        // Instance and operator are always created as a pair.
        if (mSyncOperator == null) {
            mImageSyncInstance = new ImageSyncInstance(mContext);
            mSyncOperator = new ImageSyncOperator(mImageSyncInstance, mContext);
        }

        // A dead thread is replaced and the handler rebuilt on the new looper with the current
        // operator.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new HandlerThread(CONYACT_THREAD_NAME);
            mThread.start();
            mHandler = new ImageSyncOpHandler(mThread.getLooper(), mSyncOperator);
        }

        // The remote album path is "/[Pictures]/<device>的相册/", with a fixed fallback name when
        // CommData has no device; device "X" gives "/[Pictures]/X的相册/".
        if (TextUtils.isEmpty(CommData.getDevice())) {
            ImageSyncHandler.REMOTE_PATH = String.format("%s/%s的相册/","/[Pictures]", "未知手机");
        } else {
            ImageSyncHandler.REMOTE_PATH = String.format("%s/%s的相册/", "/[Pictures]", CommData.getDevice());
        }
    }

    /**
     * Quitting the looper ends the handler thread and discards its pending messages; afterwards
     * the operator's cache is cleared and both references are released.
     */
    void destory() {
        if (mThread != null) {
            Looper looper = mThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            mThread = null;
        }

        mSyncOperator.cleanCache();
        mImageSyncInstance = null;
        mSyncOperator = null;
    }

    boolean isCurrentUser(String account) {
        return mSyncOperator.getAccount().equals(account);
    }

    /**
     * Continues only when getAccount confirms the request names the current, logged-in account.
     * The account is set first because the later steps read per-account settings and caches, and
     * updateSyncStatus comes last so it sees everything loaded before it.
     */
    void loadState(final String requestedAccount) {
        String account = getAccount(requestedAccount);
        if(!TextUtils.isEmpty(account))
        {
            mSyncOperator.setAccount(account);
            LocalDatabaseProcessor instance = LocalDatabaseProcessor.getInstance();
            // Uses the same "gallary_auto" key that setBackupAutomatically writes through the
            // operator.
            Boolean auto = instance.isAutomatically("gallary_auto");
            SyncEnvironment.setGallaryAuto(auto);
            // The gallery observer is registered here only when auto backup is on; onDestroy
            // unregisters it.
            if (auto) {
                ((ImageSyncProvider) mImageSyncInstance.getDataProvider()).regContactObserver();
            }
            SyncEnvironment.setGallaryWifiOnly(instance.isWifiOnly("gallary_onlywifi"));
            // Both timestamps come from the image cache database and are published through
            // StatusCache.
            StatusCache.setGallaryTimestamp(ImageSyncCacheProcessor.getInstance().getDBHelper()
                    .getSyncTimestamp());
            StatusCache.setGallaryUserTimestamp(ImageSyncCacheProcessor.getInstance().getDBHelper()
                    .getUserSyncTimestamp());
            mSyncOperator.initExcludedFolders();
            mSyncOperator.updateSyncStatus();
        }
    }
    
    /**
     * The new callback immediately receives the current working status, so it does not wait for
     * the next change.
     */
    @Override
    public void regProgressReceiver(String account, ISyncOperationCallback receiver) {
        if (receiver != null) {
            mSyncOperator.regProgressReceiver(receiver);
            mSyncOperator.getCurrentWorkingStatus(receiver);
        }
    }

    @Override
    public boolean unregProgressReceiver(String account, ISyncOperationCallback receiver) {
        // A null receiver returns false without touching the operator.
        if (receiver == null) {
            return false;
        }
        return mSyncOperator.unregProgressReceiver(receiver);
    }

    /**
     * Returns -1 for a null receiver, otherwise the call time in milliseconds; the status itself
     * arrives through the callback.
     */
    @Override
    public long getImageSyncStatusAsync(String account, ISyncOperationCallback receiver) {
        if (receiver == null) {
            return -1;
        }
        mSyncOperator.getSyncStatus(receiver);
        return System.currentTimeMillis();
    }

    /**
     * Yields the operation id, or -1 when the receiver is null or the account is not current.
     */
    @Override
    public long uploadLocalDiffImageAsync(String account, ISyncOperationCallback receiver) {
        return execOperationAsync(account, receiver, MSG_UPLOAD_LOCAL_DIFF_IMAGE,
                OperationResult.ResultType.RT_DEFAULT);
    }

    @Override
    public void setBackupAutomatically(String account, boolean auto) {
        // Setters silently ignore a non-current account; the matching getters return false, an
        // empty array or -1 instead.
        if (mSyncOperator.isCurrentAccount(account)) {
            Log.i(TAG,"Backup Automatically " + auto);
            mSyncOperator.setBackupAutomatically("gallary_auto", auto);
        }
    }

    @Override
    public boolean isBackupAutomatically(String account) {
        if (!mSyncOperator.isCurrentAccount(account)) {
            return false;
        }
        return mSyncOperator.isBackupAutomatically();
    }

    @Override
    public void setBackupWifiOnly(String account, boolean enable) {
        if (mSyncOperator.isCurrentAccount(account)) {
            mSyncOperator.setBackupWifiOnly("gallary_onlywifi", enable);
            // Re-tags every image-sync transfer row with net_type 10 when Wi-Fi-only is enabled
            // and 0 otherwise, so queued transfers follow the new setting.
            ContentValues values = new ContentValues();
            values.put("net_type", Integer.valueOf(enable ? 10 : 0));
            String selection = TransItem.buildExtraSelection(true, SYNC_KEY, SYNC_VALUE);
            this.mContext.getContentResolver().update(TransProvider.getContentUri(), values,
                    selection, null);
            // 如果是使用的移动网络
            if (enable && NetworkHelpers.getCurrentNetType(mContext) != 1) {
                // When enabling while the current network is not type 1 (Wi-Fi), rows whose state
                // is 1 get dest_state 0; the selection joins the sync tag with "state='1'" through
                // SQLUtility.and.
                values = new ContentValues();
                values.put("dest_state", Integer.valueOf(0));
                String tmpselection = SQLUtility.and(TransItem.buildExtraSelection(true, SYNC_KEY,
                        SYNC_VALUE), String.format("%s='%s'", "state", Integer.valueOf(1)));
                this.mContext.getContentResolver().update(TransProvider.getContentUri(), values,
                        tmpselection, null);
            }
        }
    }

    @Override
    public boolean isBackupWifiOnly(String account) {
        if (!mSyncOperator.isCurrentAccount(account)) {
            return false;
        }
        return mSyncOperator.isBackupWifiOnly();
    }

    @Override
    public void setBackupExcludedFolders(String account, String[] excludes) {
        if (mSyncOperator.isCurrentAccount(account)) {
            mSyncOperator.setBackupExcludedFolders(excludes);
        }
    }

    @Override
    public String[] getBackupExcludedFolders(String account) {
        if (!mSyncOperator.isCurrentAccount(account)) {
            // A new empty array, never null, for a non-current account.
            return new String[0];
        }
        return mSyncOperator.getBackupExcludedFolders();
    }

    @Override
    public long getGallaryFoldersAsync(String account, ISyncOperationCallback receiver) {
        // The folder list is delivered to the receiver as an RT_FOLDERLIST result.
        return execOperationAsync(account, receiver, MSG_GET_GALLARY_FOLDERS,
                                                        OperationResult.ResultType.RT_FOLDERLIST);
    }

    @Override
    public long getLastSyncTime(String account) {
        if (!mSyncOperator.isCurrentAccount(account)) {
            return -1;
        }
        return mSyncOperator.getUserLastSyncTime();
    }

    @Override
    public void getCurrentWorkingStatus(String account, ISyncOperationCallback receiver) {
        if (receiver != null) {
            // Unlike the setters, a non-current account is reported to the receiver as
            // SYNC_NOT_CURRENT_ACCOUNT_ERROR.
            if (!mSyncOperator.isCurrentAccount(account)) {
                mSyncOperator.dispatchError(SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, receiver);
            } else {
            	mSyncOperator.getCurrentWorkingStatus(receiver);
			}
        }
		
    }

    @Override
    public void cancel(String account, long opid) {
        // A non-current account makes cancel a no-op; opid is the value returned by
        // execOperationAsync.
        if (mSyncOperator.isCurrentAccount(account)) {
            mSyncOperator.cancel(opid);
        }
    }

    /**
     * The account argument is not used; every caller gets the handler's remote save path.
     */
    @Override
    public String getRemoteFolder(String account) {
        return ImageSyncHandler.getRemoteSavePath();
    }

    /**
     * Message ids understood by ImageSyncOpHandler.doOperation; ids 1001, 1003 and 1005 have cases
     * there.
     */
    private static final int MSG_UPLOAD_LOCAL_DIFF_IMAGE = 1001;
    private static final int MSG_GET_GALLARY_FOLDERS = 1003;
    private static final int MSG_GET_SYNC_STATUS = 1004;
    private static final int MSG_UPLOAD_LOCAL_DIFF_IMAGE_AUTO = 1005;

	/**
	 * Uses a GallaryChangedReceiver as the callback instead of a client callback and posts through
	 * runOperationDelayed. Called from the gallery action and from refreshImageCache.
	 */
	public void uploadLocalDiffImageAuto() {
        if (SyncEnvironment.isGallaryAuto()) {
            SyncOperation op = new SyncOperation(mHandler.obtainMessage(MSG_UPLOAD_LOCAL_DIFF_IMAGE_AUTO), 
                    OperationResult.ResultType.RT_DEFAULT, new GallaryObserver.GallaryChangedReceiver());
            mHandler.runOperationDelayed(op);
        }
    }

    /**
     * Shared gate for client-triggered operations: a null receiver returns -1; a non-current
     * account sends an error to the receiver and returns -1; otherwise the message is wrapped in a
     * SyncOperation, queued, and its id returned for use with cancel.
     */
    long execOperationAsync(String account, ISyncOperationCallback receiver, int msgId,
            OperationResult.ResultType rt) {
        if (receiver == null) {
            return -1;
        }
        if (!mSyncOperator.isCurrentAccount(account)) {
            mSyncOperator.dispatchError(SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, receiver);
            return -1;
        }

        SyncOperation op = new SyncOperation(mHandler.obtainMessage(msgId), rt, receiver);
        mHandler.runOperation(op);
        return op.getOpID();
    }

    /**
     * Same gate as above, but the extra object is attached to the operation through setMsgObj
     * before it is queued.
     */
    long execOperationAsync(String account, ISyncOperationCallback receiver, int msgId,
            OperationResult.ResultType rt, Object obj) {
        if (receiver == null) {
            return -1;
        }
        if (!mSyncOperator.isCurrentAccount(account)) {
            mSyncOperator.dispatchError(SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, receiver);
            return -1;
        }

        SyncOperation op = new SyncOperation(mHandler.obtainMessage(msgId), rt, receiver);
        op.setMsgObj(obj);
        mHandler.runOperation(op);
        return op.getOpID();
    }

    /**
     * Runs on mThread and executes each queued message against the operator given at construction.
     */
    private class ImageSyncOpHandler extends SyncHandler {

        public ImageSyncOpHandler(Looper looper, SyncOperator operator) {
            super(looper, operator);
        }

        @Override
        public void doOperation(Message msg) {
            // mOperator is the operator passed to the constructor, here always an
            // ImageSyncOperator.
            ImageSyncOperator operator = (ImageSyncOperator) mOperator;
            switch (msg.what) {
                // Once a manual upload has run, pending manual upload messages and queue entries
                // are removed, since the run that just finished has handled them.
                case MSG_UPLOAD_LOCAL_DIFF_IMAGE:
                    operator.uploadLocalDiffImage();
                    // 清除等待执行的上传操作
                    removeMessages(MSG_UPLOAD_LOCAL_DIFF_IMAGE);
                    mOpQueue.clean(MSG_UPLOAD_LOCAL_DIFF_IMAGE);
                    break;
                // The auto run expects msg.obj to hold its SyncOperation. It marks the environment
                // as self-triggered while it runs, then clears both pending manual and pending
                // auto uploads; the finally block resets the flag even when the upload throws.
                case MSG_UPLOAD_LOCAL_DIFF_IMAGE_AUTO:
                    try {
                        SyncEnvironment.setGallarySelf(true);
                        operator.setCurrentOperation((SyncOperation)msg.obj);
                        operator.uploadLocalDiffImage();
                        // 清除等待执行的上传操作和自动上传操作
                        removeMessages(MSG_UPLOAD_LOCAL_DIFF_IMAGE);
                        mOpQueue.clean(MSG_UPLOAD_LOCAL_DIFF_IMAGE);
                        removeMessages(MSG_UPLOAD_LOCAL_DIFF_IMAGE_AUTO);
                        mOpQueue.clean(MSG_UPLOAD_LOCAL_DIFF_IMAGE_AUTO);
                    }finally{
                        SyncEnvironment.setGallarySelf(false);
                    }
                    break;
                case MSG_GET_GALLARY_FOLDERS:
                    // The folder list goes back through the operator to the operation's receiver.
                    operator.getGallaryFolders();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets the cache timestamp to 0 and starts an auto upload; nothing happens when auto backup
     * is off.
     */
    public void refreshImageCache() {
        if (SyncEnvironment.isGallaryAuto()) {
            ImageSyncCacheProcessor.getInstance().getDBHelper().updateTimestamp(0);
            uploadLocalDiffImageAuto();
        }
    }

    /**
     * Handles one transfer state change. Events for another account, or not tagged with the sync
     * pair, are ignored. Every handled state ends by deleting the matching transfer row.
     */
    void update(Intent intent) {
        Uri uri = (Uri) intent.getParcelableExtra("extra_uri");
        String account = TransReq.parserAccount(uri);
        // 不是用户或者是同步类型不同，直接返回
        if (!LangUtils.equals(mSyncOperator.getAccount(), account)
                || !LangUtils.equals(SYNC_VALUE,
                        TransItem.getExtra(intent.getStringExtra("extra_extras"), SYNC_KEY))) {
            return;
        }
        String selection = TransItem.buildExtraSelection(true, SYNC_KEY, SYNC_VALUE);
        String temp = null;
        String sha1 = null;
        Cursor data = null;
        try {
            data = this.mContext.getContentResolver().query(uri, null,
                    selection, null, null);
            // With a null or empty cursor, or a failed query, temp and sha1 stay null and are
            // passed on as null.
            if (data != null && data.moveToFirst()) {
                temp = data.getString(data.getColumnIndex("_from")); 
                sha1 = data.getString(data.getColumnIndex("sha1"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(TAG, data);
        }
        Log.i("update", uri.toString());
        // A missing state reads as -1 and falls into the failure branch.
        int state = intent.getIntExtra("extra_state", -1);
        // On completion the source path "_from" and its sha1 go into the image cache, and the
        // first progress figure grows by 1.
        if (state == TransItem.STATE_COMPLETED) {
            mSyncOperator.updateImageCache(temp, sha1, true);
            mSyncOperator.updateProgress(1, 0);
            this.mContext.getContentResolver().delete(uri, selection, null);
        } else if (state == TransItem.STATE_DELETED) {
            int[] ids = intent.getIntArrayExtra("extra_id");
            mSyncOperator.updateProgress(ids == null ? 0 : ids.length, 0);
            this.mContext.getContentResolver().delete(uri, selection, null);
        } else {
            // Any other state records the source path as failed and adds 1 to the second progress
            // figure.
            mSyncOperator.updateFailedFiles(temp);
            mSyncOperator.updateProgress(0, 1);
            this.mContext.getContentResolver().delete(uri, selection, null);
        }
    }

    /**
     * Returns the requested account only when it equals the account service's current account,
     * which must be non-empty and logged in; otherwise null. With current "a" and request "b", the
     * result is null.
     */
    String getAccount(String account) {
        KscAccountService mAccountServ = (KscAccountService) ((KscService)mContext).getSubService("account");
        String current = mAccountServ.getCurrentAccount();
        if(TextUtils.isEmpty(current))
        {
            return null;
        }
        if(!current.equals(account))
        {
            return null;
        }
        if(!mAccountServ.isLogined(current))
        {
            return null;
        }
        return current;
    }
}
