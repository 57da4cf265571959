/*
 * Runs as the app's Application object: it keeps a static instance, connects to the shared
 * services and turns the transfer table into system notifications. attachBaseContext sets
 * sInstance and decides whether this is a secondary process before onCreate reads that flag, so
 * only the main process builds the caches, the ServiceManager and the notification handler. When
 * the account service connects or the account changes, an ID_INIT_NOTIFICATION message makes
 * TransNotifiyHandler query the grouped transfer rows on the common HandlerThread and call
 * updateNotification. Later table changes reach mObserver, which throttles ID_REQUEYR requeries.
 */
package cn.sybedor.mishare;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.log.LogCtrl;
import cn.sybedor.android.log.ReportFactory;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransReq;
import cn.sybedor.android.sdk.model.PreShareInfo;
import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.android.service.aidl.IAccountListener;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.IThumbService;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.utils.ContextUtils;
import cn.sybedor.android.utils.ImageCache;
import cn.sybedor.android.utils.Util;
import cn.sybedor.collect.AppInfoReport;
import cn.sybedor.collect.EventReport;
import cn.sybedor.collect.PageReport;
import cn.sybedor.mishare.model.IDataCollector;
import cn.sybedor.mishare.model.IReceiveDefines;
import cn.sybedor.mishare.model.ShareTransItem;
import cn.sybedor.mishare.model.SimpleProgressNotification;
import cn.sybedor.mishare.utils.ContactPhotoManager;
import cn.sybedor.mishare.utils.MiShareUtils;
import cn.sybedor.mishare.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MiShareApplication extends Application implements Constants,
        IDataCollector {
    private static final String LOG_TAG = "KssApp";

    public static final String ACTION_EXIT = "action_exit";

    private static final int ID_INIT_NOTIFICATION = 1;
    private static final int ID_REQUEYR = 2;

    /**
     * Set by checkRunningProcess when this process's name differs from the package name; it stays
     * false if the pid is not found in the running-process list.
     */
    private boolean mRunInServiceProcess = false;

    /**
     * Assigned in attachBaseContext, so getInstance works from then on, including during onCreate.
     */
    private static MiShareApplication sInstance = null;

    private ImageCache mImageCache;
    private ContactPhotoManager mPhotoCache;

    private ServiceManager mServiceManager;
    private String mAccount;
    private HandlerThread mCommonThread;

    /**
     * Account-service callbacks: every account change zeroes the unread count, and a login or
     * switch restarts the transfer query for the new account through ID_INIT_NOTIFICATION.
     */
    private IAccountListener mAccountListener = new IAccountListener.Stub() {
        @Override
        public void onLogout(String userId) throws RemoteException {
        }

        @Override
        public void onLogined(String newAccount) throws RemoteException {
            Log.ILogHandler logHandler = Log.getLogHandler();
            if (null != logHandler) {
                logHandler.updateInfo(newAccount);
            }
            // The handler reads mAccount when it builds the query URI, so the new value must be
            // stored before the message is sent.
            mAccount = newAccount;
            mHandler.sendEmptyMessage(ID_INIT_NOTIFICATION);
            resetNotifyCount();
        }

        @Override
        public void onDeleteAccount(String id) throws RemoteException {
            // Only forget the account if the deleted one is the current one.
            if (TextUtils.equals(id, mAccount)) {
                mAccount = null;
            }
            resetNotifyCount();
        }

        @Override
        public void onCurrentAccountChanged(String oldId, String newId)
                throws RemoteException {
            mAccount = newId;
            mHandler.sendEmptyMessage(ID_INIT_NOTIFICATION);
            resetNotifyCount();
        }
    };

    /**
     * On connect, account setup runs before thumb setup; on disconnect, the thumb side releases
     * the image cache.
     */
    private ServiceManager.ServiceCallback mServiceCallback = new ServiceManager.ServiceCallback() {
        @Override
        public void onServiceConnected() {
            onAccountServiceConnected();
            onThumbServiceConnected();
        }

        @Override
        public void onServiceDisconnected() {
            onAccountServiceDisConnected();
            onThumbServiceDisConnected();
        }
    };

    /**
     * Throttle window in milliseconds for requeries triggered by mObserver.
     */
    private int TIME_DURATION = 2000;
    /**
     * Time of the last query or requery, set by the handler and read by mObserver.onChange.
     */
    private long mLastUpdateTime;

    ToastUtil mToastUtil;
    NotificationManager mNotificationManager;

    /**
     * Unread failed-transfer count handed on by showNotifyInfo; onNewItemGetted raises it and
     * receiveOneItem lowers it, never below zero.
     */
    private int mCurInfoCount = 0;
    /**
     * Group keys already counted; resetNotifyCount zeroes the count but keeps this set, so a key
     * counted once is not counted again.
     */
    private HashSet<String> mNotifyItems;

    public void showNotifyInfo() {
        // Clamp so the value handed to MiShareUtils is never negative.
        if (mCurInfoCount < 0) {
            mCurInfoCount = 0;
        }
        MiShareUtils
                .sendApplicationUpdateMiShare(MiShareApplication.this, mCurInfoCount);
    }

    /**
     * Adds one only the first time a key is seen: keys a, b, a give a count of 2.
     */
    public synchronized void onNewItemGetted(String extra) {
        if (mNotifyItems.add(extra)) {
            mCurInfoCount++;
            showNotifyInfo();
        }
    }

    /**
     * At zero this does nothing and hands nothing on.
     */
    public synchronized void receiveOneItem() {
        if (mCurInfoCount > 0) {
            mCurInfoCount--;
            showNotifyInfo();
        }
    }

    public void resetNotifyCount() {
        mCurInfoCount = 0;
        showNotifyInfo();
    }
    
    public int getNotifyCount() {
        return mCurInfoCount;
    }

    /**
     * Throws before attachBaseContext has run, since sInstance is still null then.
     */
    public static MiShareApplication getInstance() {
        if (sInstance == null) {
            throw new RuntimeException(
                    "Not support calling this, before create app or after terminate app.");
        }
        return sInstance;
    }

    public ContactPhotoManager getPhotoCache() {
        return mPhotoCache;
    }

    @Override
    public void onLowMemory() {
        // The image cache is null in a secondary process, hence the check.
        if (mImageCache != null) {
            mImageCache.onLowMemory(null);
        }
        super.onLowMemory();
    }

    @SuppressLint("NewApi")
    @Override
    public void onTrimMemory(int level) {
        if (mImageCache != null) {
            mImageCache.onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }

    /**
     * KssProvider and the log handler are set up in every process; the rest only in the main
     * process, so getServiceManager, getToastUtil, getPhotoCache and getMyImageCache return null
     * elsewhere.
     */
    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "Application Created.");
        super.onCreate();
        KssProvider.init(this, KssProvider.class);
        Log.setLogHandler(LogCtrl.instance(this));
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyItems = new HashSet<String>();
        if (!mRunInServiceProcess) {
            mImageCache = new ImageCache(this);
            Log.d(LOG_TAG, "Prepare connecte ServiceManager");
            // Passing mServiceCallback means account and thumb setup run when the services
            // connect.
            mServiceManager = new ServiceManager(this, mServiceCallback);
            
            mToastUtil = new ToastUtil(this);
            mPhotoCache = new ContactPhotoManager(this);
            // Each cache is handed the other as its low-memory listener.
            mImageCache.setLowMemoryListener(mPhotoCache);
            mPhotoCache.setLowMemoryListener(mImageCache);
            // The handler runs on the common HandlerThread, so queries and updateNotification run
            // off the main thread.
            mHandler = new TransNotifiyHandler(getCommonThread().getLooper());

        }
    }

    public ToastUtil getToastUtil() {
        return mToastUtil;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so sInstance is set and mRunInServiceProcess is decided by the
        // time onCreate reads them.
        sInstance = this;
        ContextUtils.init(this);
        checkRunningProcess();
    }

    /**
     * Only sends the ACTION_EXIT broadcast; nothing is stopped here.
     */
    public void appExit() {
        Intent intent = new Intent();
        intent.setAction(ACTION_EXIT);
        sendBroadcast(intent);
    }

    @Override
    public void onTerminate() {
        mImageCache = null;
        
        if (mCursor != null) {
            mCursor.close();
        }
        super.onTerminate();
    }

    public ServiceManager getServiceManager() {
        return mServiceManager;
    }

    /**
     * Blocks in waitReady until the manager is ready; in a secondary process, where no manager
     * exists, it returns null without waiting.
     */
    public ServiceManager getSyncServiceManager() throws InterruptedException {
        if (mServiceManager != null) {
            mServiceManager.waitReady();
        }
        return mServiceManager;
    }


    public ImageCache getMyImageCache() {
        return mImageCache;
    }

    /**
     * Starts the thread lazily and starts a fresh one if the previous one has died; synchronized
     * so two callers cannot both start one.
     */
    public synchronized HandlerThread getCommonThread() {
        if (mCommonThread == null || !mCommonThread.isAlive()) {
            mCommonThread = new HandlerThread("Common UI Thread");
            mCommonThread.start();
        }
        return mCommonThread;
    }

    /**
     * Finds this pid among the running processes; a process whose name is not exactly the package
     * name, such as one with a ':' suffix, counts as a service process.
     */
    private void checkRunningProcess() {
        ActivityManager activityMgr = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityMgr
                .getRunningAppProcesses();

        int pid = android.os.Process.myPid();
        ActivityManager.RunningAppProcessInfo found = null;
        for (ActivityManager.RunningAppProcessInfo temp : procInfos) {
            if (temp.pid == pid) {
                found = temp;
                break;
            }
        }
        if (found != null) {
            mRunInServiceProcess = !TextUtils.equals(found.processName,
                    this.getPackageName());
            Log.v(LOG_TAG, "Process: " + found.processName + " started");
        }
    }




    /**
     * Registers the listener, then reads the current account; on failure the account becomes the
     * empty string, which skips the notification query but still goes into the start report.
     */
    private void onAccountServiceConnected() {
        Log.d(LOG_TAG, "AccountService connected");
        IAccountService srv = mServiceManager
                .getService(IAccountService.class);
        try {
            srv.registAccountListener(mAccountListener);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }

        String account;
        try {
            account = srv.getCurrentAccount();
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
            account= "";
        }
        mAccount = account;
        Log.ILogHandler logHandler = Log.getLogHandler();
        if (null != logHandler) {
            logHandler.updateInfo(account);
        }
        if (!TextUtils.isEmpty(mAccount)) {
            mHandler.sendEmptyMessage(ID_INIT_NOTIFICATION);
        }
        
        ReportFactory.getInstance(this).report(
            new AppInfoReport(this, mAccount, "start"));
        
    }

    private void onAccountServiceDisConnected() {
        Log.d(LOG_TAG, "AccountService disconnected");

    }

    /**
     * Tunes the thumbnail service once per connection; the two size arguments work out to
     * 1,572,864 and 31,457,280. The image cache is given the service even when it is null.
     */
    private void onThumbServiceConnected() {
        try {
            IThumbService srv = mServiceManager
                    .getService(IThumbService.class);
            if (null != srv) {
                srv.configCacheSize(true, 1536L * 1024, 50);
                srv.configCacheSize(false, 30L * 1024 * 1024, 3000);
                srv.configDefaultThumbSize(240, 240);
                srv.configNetwork(4, 2);
            }
            if (null != mImageCache) {
                mImageCache.setService(srv);
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Connect to KssService failed.", e);
        }

    }

    private void onThumbServiceDisConnected() {
        if (null != mImageCache) {
            mImageCache.release();
        }
    }

    private boolean mFirstTime = true;
    private HashMap<String, ShareTransItem> mAllTransItem = new HashMap<String, ShareTransItem>();

    /**
     * Looks up the latest snapshot of a group by its extras key, as stored by updateNotification.
     */
    public ShareTransItem getTransItem(String extra) {
        return mAllTransItem != null ? mAllTransItem.get(extra) : null;
    }

    /**
     * Linear scan over groups of the given transfer type, returning the first whose extras field
     * key equals value; HashMap order decides which one when several match, and TextUtils.equals
     * counts two nulls as equal.
     */
    public ShareTransItem getTransItemByKey(int type, String key, String value) {
        if (mAllTransItem != null) {
            Collection<ShareTransItem> allItem = mAllTransItem.values();
            if (allItem == null)
                return null;
            Iterator<ShareTransItem> iter = allItem.iterator();
            while (iter.hasNext()) {
                ShareTransItem item = iter.next();
                if (item.getTransType() == type) {
                    String extra = item.getExtra();
                    String tmpValue = PreShareInfo.getExtra(extra, key);
                    if (TextUtils.equals(tmpValue, value)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks every group row in the cursor, builds a fresh ShareTransItem and picks a notification
     * by comparing it with the stored snapshot; groups stored earlier but absent from this pass
     * are cancelled and dropped at the end.
     */
    private void updateNotification() {
        Cursor cursor = mCursor;
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        cursor.moveToPrevious();

        Set<String> keys = mAllTransItem.keySet();
        // Copy of the known keys; each key seen in the cursor is removed, so what remains are the
        // groups that disappeared since the last pass.
        ArrayList<String> unfindKeys = new ArrayList<String>(keys);
        while (cursor.moveToNext()) {
            ShareTransItem currentItem = new ShareTransItem(cursor);
            // main state: 0 waiting, 1 running, 2 paused, 3 failed, 4 succeeded
            if (currentItem.getRunningCount() > 0) {
                // Priority runs running, paused, waiting, failed, completed: a group with 1 paused
                // and 2 failed files is paused.
                currentItem.mMainState = TransItem.STATE_RUNNING;
            } else if (currentItem.mPausedCount > 0) {
                currentItem.mMainState = TransItem.STATE_PAUSED;
            } else if (currentItem.mWaitingCount > 0) {
                currentItem.mMainState = TransItem.STATE_WAITING;
            } else if (currentItem.mFailedCount > 0) {
                currentItem.mMainState = TransItem.STATE_FAILED;
            } else {
                currentItem.mMainState = TransItem.STATE_COMPLETED;
            }

            ShareTransItem existItem = mAllTransItem.get(currentItem
                    .getExtra());
            unfindKeys.remove(currentItem.getExtra());

            // Running groups are refreshed on every pass so the progress moves; other states
            // notify only on the first pass, for a new group, or on a state change.
            if (currentItem.getRunningCount() > 0) {
                Log.d("Notification", "running notification");
                doShowRunningNotification(currentItem, null);
            } else {
                if (mFirstTime || existItem == null
                        || currentItem.mMainState != existItem.mMainState) {

                    // trans type: 0 upload, 1 download
                    if (currentItem.mPausedCount > 0) {
                        // A paused group keeps the ongoing progress-style notification, with the
                        // wait text in place of the size.
                        doShowRunningNotification(currentItem,
                                getString(R.string.notification_wait));
                    } else if (currentItem.mWaitingCount > 0) {
                        doShowWaitNotification(currentItem);
                    } else if (currentItem.getFailedCount() > 0) {
                        // Counts each failed group once: onNewItemGetted skips a key it has seen.
                        onNewItemGetted(currentItem.getExtra());
                        reportEvent(currentItem.mTransType == TransItem.TYPE_DOWNLOAD ? 
                                "download_failed" : "upload_failed");
                        doShowNormalNotification(
                                currentItem,
                                getString(currentItem.mTransType == TransItem.TYPE_DOWNLOAD ? R.string.download_failed_title
                                        : R.string.upload_failed_title),
                                getString(R.string.notification_failed));
                    } else {
                        // Success is announced only for a group stored by an earlier pass, so a
                        // group that is already complete when first seen raises no notification.
                        if (existItem != null) {
                            switch (currentItem.mTransType) {
                            case TransItem.TYPE_UPLOAD:
                                reportEvent("upload_succeed", "" + currentItem.getTotalSize());
                                doShowNormalNotification(
                                        currentItem,
                                        getString(R.string.upload_succeed_title),
                                        getString(R.string.notification_upload_succeed));
                                break;
                            case TransItem.TYPE_DOWNLOAD:
                                reportEvent("download_succeed", "" + currentItem.getTotalSize());
                                doShowNormalNotification(
                                        currentItem,
                                        getString(R.string.download_succeed_title),
                                        getString(R.string.notification_download_succeed));
                                break;

                            default:
                                break;
                            }
                        }
                    }
                }
            }
            // Stored after the comparison so the next pass compares against this state.
            mAllTransItem.put(currentItem.getExtra(), currentItem);
        }
        mFirstTime = false;
        if (unfindKeys.size() > 0) {
            for (String key : unfindKeys) {
                // Uses the same id formula as the show methods, so this cancels that group's
                // notification.
                mNotificationManager.cancel(Math.abs(key.hashCode()));
                mAllTransItem.remove(key);
            }
        }
    }

    private void doShowRunningNotification(ShareTransItem item, String message) {
        // Id is the group key's hash made positive, e.g. a hash of -5 gives id 5; the same key
        // always gets the same id, so each update replaces the earlier notification.
        int id = Math.abs(item.getExtra().hashCode());
        SimpleProgressNotification spn = new SimpleProgressNotification(this,
                id, mNotificationManager);
        long totalSize = item.getTotalSize();
        long curSize = item.getCurSize();
        // Integer percent from the sizes, e.g. 50 of 200 gives 25; a total of 0 gives 0 instead of
        // dividing by zero.
        int percent = totalSize != 0 ? (int) (100 * curSize / totalSize) : 0;
        spn.setProgress(percent);
        if (item.mTransType == TransItem.TYPE_DOWNLOAD) {
            spn.setTitle(getString(R.string.notification_running_download));
        } else {
            spn.setTitle(getString(R.string.notification_running_upload));
        }
        String downloadSize = Util.convertStorage(curSize);
        String totalNumText = Util.convertStorage(totalSize);

        Intent tranferIntent = new Intent(this, LogoActivity.class);
        tranferIntent.putExtra("TYPE", IReceiveDefines.TYPE_TRANS);
        tranferIntent.putExtra("URL", item.getExtra());
        // The id doubles as request code, so each group gets its own PendingIntent rather than
        // sharing one whose intents differ only in extras.
        spn.setPendingIntent(PendingIntent.getActivity(this, id,
                tranferIntent, 0));
        // A non-empty message replaces the "current/total percent" text.
        spn.setMessaage(TextUtils.isEmpty(message) ? downloadSize + "/"
                + totalNumText + " " + percent + "%" : message);
        spn.setProgressVisibility(true);
        // Running notifications are ongoing and cannot be swiped away; normal ones auto-cancel
        // when tapped.
        spn.setFlags(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
        spn.show();
    }

    private void doShowNormalNotification(ShareTransItem item, String title,
            String message) {

        int id = Math.abs(item.getExtra().hashCode());
        SimpleProgressNotification spn = new SimpleProgressNotification(this,
                Math.abs(item.getExtra().hashCode()), mNotificationManager);
        Intent tranferIntent = new Intent(this, LogoActivity.class);
        tranferIntent.putExtra("TYPE", IReceiveDefines.TYPE_TRANS);
        tranferIntent.putExtra("URL", item.getExtra());
        spn.setPendingIntent(PendingIntent.getActivity(this,
                id, tranferIntent, 0));
        spn.setTitle(title);
        spn.setMessaage(message);
        spn.setProgressVisibility(false);
        spn.setFlags(Notification.FLAG_AUTO_CANCEL);
        spn.setTicker(message);

        spn.show();
    }

    /**
     * The title comes from the wait reason for the group's network type; the message is null.
     */
    private void doShowWaitNotification(ShareTransItem item) {
        KscTransportService.Wait wait = TransItem.getWait(this, item.mNetType);
        doShowNormalNotification(item, getString(getWaitMessage(wait, item.mTransType)), null);
    }

    /**
     * Maps a wait reason to a string resource; null and unlisted reasons fall back to the
     * transfer-start text, and the wifi reason picks the download or upload text by direction.
     */
    private int getWaitMessage(KscTransportService.Wait wait, int transportType) {
        if (wait == null)
            return R.string.notification_transfer_start;
        switch (wait) {
        case sdcard_lose:
            return R.string.title_sdcard_error;
        case net:
            return R.string.notification_net_error;
        case wifi:
            return transportType == TransItem.TYPE_DOWNLOAD ? R.string.notification_wait_wifi_download
                    : R.string.notification_wait_wifi_upload;
        case login:
            return R.string.notification_login_needed;
        default:
            return R.string.notification_transfer_start;
        }
    }

    /**
     * Grouped transfer cursor used by the handler; it is replaced on each ID_INIT_NOTIFICATION,
     * and the old one is closed first if open.
     */
    private Cursor mCursor;
    private TransNotifiyHandler mHandler;
    
    /**
     * Uses the account passed in, while reportEvent always uses mAccount.
     */
    @Override
    public void reportPage(String reportAccount, String reportName,
            String reportState, String... reportExtra) {
        PageReport pr = new PageReport(reportAccount, reportName, reportState, reportExtra);
        ReportFactory.getInstance(this).report(pr);
    }

    @Override
    public void reportEvent(String reportName, String... reportExtra) {
        EventReport er = new EventReport(this, mAccount, reportName, reportExtra);
        ReportFactory.getInstance(this).report(er);
    }
    
    class TransNotifiyHandler extends Handler {

        public TransNotifiyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Rebuilds the query for the current account: rows with file_type = 0 grouped by
            // extras, with mObserver hooked to the new cursor.
            case ID_INIT_NOTIFICATION:
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
                Uri uri = TransReq.generateGroupByUri(mAccount,
                        "extras");
                String selection = "file_type = 0";
                String[] projection = ShareTransItem.getProjections();
                mCursor = getContentResolver().query(uri, projection,
                        selection, null, null);
                // Recorded before the rows are processed, so onChange measures from this refresh.
                mLastUpdateTime = System.currentTimeMillis();
                mCursor.registerContentObserver(mObserver);
                updateNotification();
                break;

            case ID_REQUEYR:
                // Falls back to a full init when no usable cursor exists yet.
                if (mCursor == null || mCursor.isClosed()) {
                    sendEmptyMessage(ID_INIT_NOTIFICATION);
                } else {
                    mLastUpdateTime = System.currentTimeMillis();
                    mCursor.requery();
                    updateNotification();
                }
                break;
            }
        }
    }

    /**
     * onChange runs through a Handler made on the thread that builds this application object.
     */
    ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // throttle requeries to at most one per TIME_DURATION
            long duration = System.currentTimeMillis() - mLastUpdateTime;
            // Dropping a pending requery first makes a burst of changes yield one requery: with
            // the last refresh 500 ms ago it is scheduled 1500 ms out, and with 2500 ms ago it
            // runs at once.
            mHandler.removeMessages(ID_REQUEYR);
            if (duration < TIME_DURATION) {
                mHandler.sendEmptyMessageDelayed(ID_REQUEYR, TIME_DURATION
                        - duration);
            } else {
                mHandler.sendEmptyMessage(ID_REQUEYR);
            }

        }

    };
}
