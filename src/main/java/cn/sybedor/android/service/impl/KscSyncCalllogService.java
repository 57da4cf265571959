/*
 * Offers call-log backup and sync to remote clients through the ICalllogSyncService binder
 * interface, and runs as a KscService sub-service that depends on the account sub-service.
 * onCreate subscribes to account events and the auto-sync action; init then builds the
 * CommSyncOperator and a HandlerThread whose CalllogSyncHandler runs queued work. A login loads
 * the account and its stored settings into the operator, SyncEnvironment and StatusCache; logout,
 * expiry and deletion clear the operator's cache. Long-running requests are wrapped as
 * SyncOperations and queued on the handler through execOperationAsync, while quick queries call
 * the operator directly; most calls first check that the given account is the operator's current
 * one.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.KscServiceDefine;
import cn.sybedor.android.service.aidl.ICalllogSyncService;
import cn.sybedor.android.service.aidl.ISyncOperationCallback;
import cn.sybedor.android.service.backup.comm.CommSyncInstance;
import cn.sybedor.android.service.backup.comm.CommSyncOperator;
import cn.sybedor.android.service.backup.common.AutoBackupReceiver;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.backup.common.SyncHandler;
import cn.sybedor.android.service.backup.common.SyncOperation;
import cn.sybedor.android.service.backup.common.SyncOperator;
import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;

public class KscSyncCalllogService extends ICalllogSyncService.Stub implements
        IKscService, KscServiceDefine, IAccountServiceDef
{

    public final static int CALLLOG_INCOMING = 1;

    public final static int CALLLOG_OUTGOING = 2;

    public final static int CALLLOG_MISSED = 3;

    /**
     * Bundle keys under which getCloudCallLogAsync passes its begin and offset values to the
     * queued operation.
     */
    public static final String PARAM1 = "p1";

    public static final String PARAM2 = "p2";

    /**
     * Message codes for work queued on CalllogSyncHandler; the value becomes Message.what and
     * selects the branch in doOperation.
     */
    private static final int MSG_UPLOAD_CALLLOG_DIFF = 1001;

    private static final int MSG_GET_CLOUD_CALLLOG = 1002;

    private static final int MSG_GET_SYNC_STATUS = 1003;

    private static final int MSG_GET_ACCOUNT_DEVICES = 1004;

    private static final int MSG_UPLOAD_CALLLOG_DIFF_AUTO = 1005;

    Context mContext = null;

    /**
     * Set by every constructor call, so getSubService returns the most recently created instance,
     * or null before any exists.
     */
    static KscSyncCalllogService sSubService = null;

    final private static String CONYACT_THREAD_NAME = "CALLLOG_SYNC_THREAD";

    HandlerThread mThread;

    CalllogSyncHandler mHandler;

    /**
     * Created together in init and dropped together in destory. mCalllogOperator holds the current
     * account and does the sync work behind every binder call below.
     */
    CommSyncInstance mCommSyncInstance = null;

    CommSyncOperator mCalllogOperator = null;

    public KscSyncCalllogService(KscService service) {
        super();
        mContext = service;
        sSubService = this;
    }

    public static String[] getDepends() {
        return new String[] {
            "account"
        };
    }

    @Override
    public void onCreate() {
        // mContext is the KscService passed to the constructor, so this cast holds.
        KscService serv = (KscService)mContext;
        serv.registerEventListener("IAccountService.LOGINED", this);
        serv.registerEventListener("IAccountService.LOGOUT", this);
        serv.registerEventListener("IAccountService.EXPIRED", this);
        serv.registerEventListener("IAccountService.CURRENT_CHANGED", this);
        serv.registerEventListener("IAccountService.DELETE", this);
        serv.registerActionListener("autosync.action.calllog", this);

        init();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
        KscService serv = (KscService)mContext;
        serv.unregisterEventListener("IAccountService.LOGINED", this);
        serv.unregisterEventListener("IAccountService.LOGOUT", this);
        serv.unregisterEventListener("IAccountService.EXPIRED", this);
        serv.unregisterEventListener("IAccountService.CURRENT_CHANGED", this);
        serv.unregisterEventListener("IAccountService.DELETE", this);
        serv.unregisterActionListener("autosync.action.calllog");

        // Listeners are removed before destory, so no account event or auto-sync action reaches
        // the operator once it has been set to null.
        destory();
    }

    @Override
    public void onReceiveEvent(IKscService from, Intent inter) {
        String acc = inter.getAction();
        // A login or an account switch loads the account named in the event; the other three
        // events only clear the operator's cache.
        if (TextUtils.equals(acc, "IAccountService.LOGINED")
                || TextUtils.equals(acc, "IAccountService.CURRENT_CHANGED"))
        {
            loadState(inter.getStringExtra("IKscService.ACCOUNT"));
        } else if (TextUtils.equals(acc, "IAccountService.EXPIRED")
                || TextUtils.equals(acc, "IAccountService.LOGOUT")
                || TextUtils.equals(acc, "IAccountService.DELETE"))
        {
            mCalllogOperator.cleanCache();
        }
    }

    @Override
    public void onEventSent(Intent inter) {
    }

    @Override
    public void onReceiveAction(Intent inter) {
        String acc = inter.getAction();
        if (TextUtils.equals(acc, "autosync.action.calllog")) {
            uploadCallLogDiffAuto();
        }
    }

    @Override
    public long needKeepService() {
        return 0;
    }

    public CommSyncOperator getCommOperator() {
        return mCalllogOperator;
    }

    public static KscSyncCalllogService getSubService() {
        return sSubService;
    }

    void init() {
        Log.i(getClass().getSimpleName(), "init");
        // The environment_table settings are read through the processor that the contact
        // service makes; without that service this one makes it.
        if (LocalDatabaseProcessor.getInstance() == null) {
            new LocalDatabaseProcessor(mContext);
        }
        // The operator is built only once. The thread, together with a new handler bound to its
        // looper, is rebuilt only when it is missing or no longer alive.
        if (mCalllogOperator == null) {
            mCommSyncInstance = new CommSyncInstance(mContext);
            mCalllogOperator = new CommSyncOperator(mCommSyncInstance, mContext);
        }

        if (mThread == null || !mThread.isAlive()) {
            mThread = new HandlerThread(CONYACT_THREAD_NAME);
            mThread.start();
            mHandler = new CalllogSyncHandler(mThread.getLooper(),
                    mCalllogOperator);
        }
    }

    /**
     * Quitting the looper drops any queued operations that have not been handled yet. The operator
     * cache is cleared before the references are dropped.
     */
    void destory() {
        if (mThread != null) {
            Looper loop = mThread.getLooper();
            if (loop != null) {
                loop.quit();
            }
            mThread = null;
        }

        mCalllogOperator.cleanCache();
        mCommSyncInstance = null;
        mCalllogOperator = null;
    }

    /**
     * Acts only while the operator has no account, and accepts the event's account only if
     * getAccount confirms it is the current, logged-in one. It then copies the auto-backup and
     * Wi-Fi-only switches into SyncEnvironment and the two stored timestamps into StatusCache.
     * Last, the operator refreshes its sync status.
     */
    void loadState(String acc) {
        if (TextUtils.isEmpty(mCalllogOperator.getAccount())) {
            Log.i(getClass().getSimpleName(), "load state");
            String account = getAccount(acc);
            if (!TextUtils.isEmpty(account)) {
                mCalllogOperator.setAccount(account);

                // Get DefaultBackup Parameters
                long timestamp = 0;
                final LocalDatabaseProcessor mDb = LocalDatabaseProcessor
                        .getInstance();

                boolean mMobileNet = mDb
                        .isAutomatically("calllog_auto");
                SyncEnvironment.setCalllogAuto(mMobileNet);

                boolean onlyWifi = mDb
                        .isWifiOnly("calllog_onlywifi");
                SyncEnvironment.setCalllogWifiOnly(onlyWifi);

                String temp = mDb
                        .getValue("tm_calllog");
                // An empty or missing value gives 0. Any other value must be a decimal long, or
                // Long.parseLong throws NumberFormatException out of the event handler.
                timestamp = TextUtils.isEmpty(temp) ? 0 : Long
                        .parseLong(temp);
                StatusCache.setCalllogTimestamp(timestamp);

                temp = mDb
                        .getValue("tm_calllog_user");
                timestamp = TextUtils.isEmpty(temp) ? 0 : Long
                        .parseLong(temp);
                StatusCache.setCalllogUserTimestamp(timestamp);

                mCalllogOperator.updateCalllogSyncStatus();
            }
        }
    }

    @Override
    public void regProgressReceiver(String acc, ISyncOperationCallback receiver) {
        // The account argument is not checked here. The receiver is registered and then sent the
        // current working status at once.
        if (receiver != null) {
            mCalllogOperator.regProgressReceiver(receiver);
            mCalllogOperator.getCurrentWorkingStatus(receiver);
        }
    }

    @Override
    public boolean unregProgressReceiver(String acc,
            ISyncOperationCallback receiver) {
        // Returns false for a null receiver; otherwise it returns what the operator reports about
        // removing it.
        if (receiver == null)
            return false;
        return mCalllogOperator.unregProgressReceiver(receiver);
    }

    @Override
    public void getCalllogWorkingStatus(String acc,
            ISyncOperationCallback receiver) {
        if (receiver != null) {
            // A wrong account is reported to the receiver as SYNC_NOT_CURRENT_ACCOUNT_ERROR
            // instead of being thrown.
            if (!mCalllogOperator.isCurrentAccount(acc)) {
                mCalllogOperator.dispatchError(
                        SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, receiver);
            } else {
                mCalllogOperator.getCurrentWorkingStatus(receiver);
            }
        }
    }

    @Override
    public long getAccountDevicesAsync(String acc,
            ISyncOperationCallback callback) {
        // Queued like the other async requests, with the result delivered to the callback as a
        // device list.
        return execOperationAsync(acc, callback, MSG_GET_ACCOUNT_DEVICES,
                OperationResult.ResultType.RT_DEVICELIST);
    }

    @Override
    public void setCalllogBackupAuto(String acc, boolean auto) {
        // Setters act only for the current account, and a call for any other account is silently
        // dropped; the first argument is the setting's key.
        if (mCalllogOperator.isCurrentAccount(acc)) {
            mCalllogOperator.setCalllogBackupAuto(
                    "calllog_auto", auto);
        }
    }

    @Override
    public boolean isCalllogBackupAuto(String acc) {
        if (!mCalllogOperator.isCurrentAccount(acc)) {
            return false;
        }
        return mCalllogOperator.isCalllogBackupAuto();
    }

    @Override
    public long getLastSyncTime(String acc) {
        // Returns -1 for an account that is not current; otherwise it returns the user's last
        // call-log sync time from the operator.
        if (!mCalllogOperator.isCurrentAccount(acc)) {
            return -1;
        }
        return mCalllogOperator.getCalllogUserLastSyncTime();
    }

    @Override
    public void setCalllogBackupWifi(String acc, boolean auto) {
        if (mCalllogOperator.isCurrentAccount(acc)) {
            mCalllogOperator.setCalllogBackupWifi(
                    "calllog_onlywifi", auto);
        }
    }

    @Override
    public boolean isCalllogBackupWifi(String acc) {
        if (!mCalllogOperator.isCurrentAccount(acc)) {
            return false;
        }
        return mCalllogOperator.isCalllogBackupWifi();
    }

    @Override
    public long uploadCallLogDiffAsync(String acc,
            ISyncOperationCallback callback) {
        return execOperationAsync(acc, callback, MSG_UPLOAD_CALLLOG_DIFF,
                OperationResult.ResultType.RT_PROGRESS);
    }

    @Override
    public void beginCalllogPaging(String acc) {
        // Paging is reset only for the current account; any other account is silently ignored.
        if (mCalllogOperator.isCurrentAccount(acc)) {
            mCalllogOperator.beginCalllogPaging();
        }
    }

    @Override
    public long getCloudCallLogAsync(String acc, int begin, int offset,
            ISyncOperationCallback callback) {
        // begin and offset are put in a Bundle under PARAM1 and PARAM2, which becomes the
        // operation's message object.
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM1, begin);
        bundle.putInt(PARAM2, offset);
        return execOperationAsync(acc, callback, MSG_GET_CLOUD_CALLLOG,
                OperationResult.ResultType.RT_CALLLOGLIST, bundle);
    }

    @Override
    public void getLocalCallLog(String acc, int index,
            ISyncOperationCallback callback) {
        // A null callback is ignored. A wrong account gets the error through the callback, and
        // nothing is read.
        if (callback != null) {
            if (!mCalllogOperator.isCurrentAccount(acc)) {
                mCalllogOperator.dispatchError(
                        SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, callback);
                return;
            } else {
                mCalllogOperator.getLocalCalllog(index, callback);
            }
        }
    }

    @Override
    public long getCalllogSyncStatusAsync(String acc,
            ISyncOperationCallback callback) {
        // Unlike the other async calls, this one skips the account check and the handler queue. It
        // returns the current time instead of an operation id, and -1 when there is no callback.
        if (callback == null) {
            return -1;
        }

        mCalllogOperator.getCalllogSyncStatus(callback);
        return System.currentTimeMillis();
    }

    @Override
    public void cancel(String acc, long opid) {
        // Cancels using an id returned by one of the async calls, and only for the current
        // account.
        if (mCalllogOperator.isCurrentAccount(acc)) {
            mCalllogOperator.cancel(opid);
        }
    }

    /**
     * Queues a delayed upload only when the auto switch loaded into SyncEnvironment is on. It uses
     * AutoBackupReceiver.CalllogSyncReceiver as the callback instead of a client receiver, and the
     * account is not checked here.
     */
    public void uploadCallLogDiffAuto() {
        if (SyncEnvironment.isCalllogAuto()) { // just execute when swich on
            SyncOperation opeartion = new SyncOperation(
                    mHandler.obtainMessage(MSG_UPLOAD_CALLLOG_DIFF_AUTO),
                    OperationResult.ResultType.RT_PROGRESS,
                    new AutoBackupReceiver.CalllogSyncReceiver());
            mHandler.runOperationDelayed(opeartion);
        }
    }

    /**
     * Returns -1 when nothing was queued: either no callback was given, or the account is not
     * current, in which case the callback gets SYNC_NOT_CURRENT_ACCOUNT_ERROR. Otherwise the
     * message for msgID is wrapped in a SyncOperation with result type rt and passed to the
     * handler. The operation's id is returned so the client can cancel it later.
     */
    long execOperationAsync(String acc, ISyncOperationCallback callback,
            int msgID, OperationResult.ResultType rt) {
        long opid = -1;
        if (callback == null) {
            return opid;
        } else if (!mCalllogOperator.isCurrentAccount(acc)) {
            mCalllogOperator.dispatchError(
                    SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, callback);
            return opid;
        }

        SyncOperation opeartion = new SyncOperation(mHandler.obtainMessage(
                msgID), rt, callback);
        mHandler.runOperation(opeartion);
        opid = opeartion.getOpID();
        return opid;

    }

    /**
     * Same as the overload above, but it also attaches arg as the operation's message object for
     * requests that carry parameters.
     */
    long execOperationAsync(String acc, ISyncOperationCallback callback,
            int msgID, OperationResult.ResultType rt, Bundle arg) {
        long opid = -1;
        if (callback == null) {
            return opid;
        } else if (!mCalllogOperator.isCurrentAccount(acc)) {
            mCalllogOperator.dispatchError(
                    SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, callback);
            return opid;
        }

        SyncOperation opeartion = new SyncOperation(mHandler.obtainMessage(
                msgID), rt, callback);
        opeartion.setMsgObj(arg);
        mHandler.runOperation(opeartion);
        opid = opeartion.getOpID();
        return opid;
    }

    /**
     * Returns account only when it equals the account service's current account and that account
     * is still logged in; every other case yields null. For example, a login event for account B
     * while A is current gives null, so loadState does nothing.
     */
    String getAccount(String account) {
        KscAccountService servi = (KscAccountService)((KscService)mContext)
                .getSubService("account");
        String acc = servi.getCurrentAccount();
        if (TextUtils.isEmpty(acc)) {
            acc = null;
        } else if (!acc.equals(account)) {
            acc = null;
        } else if (!servi.isLogined(acc)) { // if expired
            acc = null;
        }
        return acc;
    }

    /**
     * Runs on the worker thread; mOperator and mOpQueue come from SyncHandler.
     */
    private class CalllogSyncHandler extends SyncHandler {
        public CalllogSyncHandler(Looper looper, SyncOperator operator) {
            super(looper, operator);
        }

        @Override
        public void doOperation(Message msg) {
            CommSyncOperator operator = (CommSyncOperator)mOperator;
            switch (msg.what) {
                case MSG_UPLOAD_CALLLOG_DIFF:
                    operator.beginOperation(4);
                    operator.uploadCalllogDiff();
                    // After an upload, pending messages and queued operations of both upload kinds
                    // are removed, so requests that piled up during this run do not repeat it.
                    removeMessages(MSG_UPLOAD_CALLLOG_DIFF_AUTO);
                    mOpQueue.clean(MSG_UPLOAD_CALLLOG_DIFF_AUTO);
                    removeMessages(MSG_UPLOAD_CALLLOG_DIFF);
                    mOpQueue.clean(MSG_UPLOAD_CALLLOG_DIFF);
                    break;
                case MSG_UPLOAD_CALLLOG_DIFF_AUTO:
                    // Unlike the manual upload, the auto path first makes the SyncOperation
                    // carried in msg.obj the operator's current operation; the rest matches the
                    // manual branch.
                    operator.setCurrentOperation((SyncOperation)msg.obj);
                    operator.beginOperation(4);
                    operator.uploadCalllogDiff();
                    removeMessages(MSG_UPLOAD_CALLLOG_DIFF_AUTO);
                    mOpQueue.clean(MSG_UPLOAD_CALLLOG_DIFF_AUTO);
                    removeMessages(MSG_UPLOAD_CALLLOG_DIFF);
                    mOpQueue.clean(MSG_UPLOAD_CALLLOG_DIFF);
                    break;
                case MSG_GET_CLOUD_CALLLOG:
                    operator.getCloudCalllog();
                    break;
                case MSG_GET_ACCOUNT_DEVICES:
                    operator.getAccountDevices();
                    break;
                // Any other message code is ignored.
                default:
                    break;
            }
        }
    }
}
