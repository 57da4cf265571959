/*
 * Watches the directories named in each logged-in account's backup settings, keeps one stored
 * record per watched file in a content provider, and turns changed records into upload tasks in
 * the transport provider. Public methods and event callbacks do no work themselves; they only post
 * messages, and BackupHandler runs each one in turn on a looper thread held from LooperManager.
 * Pending record edits collect in mUpdatedRecords, keyed "account@name/relativePath", and
 * commitChanges writes them in one batch. Per-account BackupRecord objects track the upload tasks
 * and are broadcast whenever they change. onCreate must run before anything else, because until
 * then there is no handler and every message is dropped; onDestroy clears the handler again.
 */
package cn.sybedor.android.service.impl.backup.file;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.sybedor.android.provider.FileBackupRecord;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.KscServiceDefine;
import cn.sybedor.android.service.LooperManager;
import cn.sybedor.android.service.aidl.BackupState;
import cn.sybedor.android.service.impl.IAccountServiceDef;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.service.impl.transport.TransportParams;
import cn.sybedor.android.utils.Encode;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.SQLUtility;
import cn.sybedor.android.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base for a file backup service. A subclass supplies the remote root, the file filter,
 * the task tag, the preference file, the per-account config file, the record Uri and the name of
 * the setting-changed action. Everything else, including watching, scanning, committing records
 * and driving tasks, is shared here.
 */
public abstract class AbsKscFileBackupService implements IKscService, KscServiceDefine, IAccountServiceDef, BackupSetting.OnChangeListener, FileObserverGroup.OnEventListener, IFileBackupServiceDef {
    
    private static final String LOG_TAG = "AbsKscFileBackupService";
    
    /**
     * Read once from a system property and false by default; when true, dispatchMessage logs every
     * message through dumpMsg.
     */
    private static final boolean LOGV = SystemProperties.getBoolean("ksc.mid.log.backup", false);
    
    protected final KscService mService;
    protected final Config mAppConfig;
    
    /**
     * Key under which this service holds the shared looper in onCreate and gives it back in
     * onDestroy.
     */
    private static final String LOOPER_TYPE = "FileBackup";
    
    /**
     * Null before onCreate and after onDestroy; sendMessage and sendMessageDelay drop messages
     * while it is null.
     */
    private BackupHandler mHandler;
    
    /**
     * Message codes handled by BackupHandler. They also serve as mState values so interruptMessage
     * can tell which message is running, which is why none of them may be 0, the idle value.
     */
    private static final int MSG_ACCOUNT_LOGINED = 1;
    private static final int MSG_ACCOUNT_LOGOUT = 2;
    private static final int MSG_CLEAR_DATA = 3;
    private static final int MSG_UPDATE_SETTINGS = 4;
    private static final int MSG_RELOAD_SETTING = 5;
    private static final int MSG_UPDATE_OBSERVERS = 6;
    private static final int MSG_SCAN_CHANGES = 7;
    private static final int MSG_FILE_CHANGED = 8;
    private static final int MSG_FILE_DELETED = 9;
    private static final int MSG_COMMIT_CHANGES = 10;
    private static final int MSG_BACKUP_START = 11;
    private static final int MSG_BACKUP_PAUSE = 12;
    private static final int MSG_BACKUP_STOP = 13;
    private static final int MSG_MANUAL_BACKUP_START = 14;
    private static final int MSG_MANUAL_BACKUP_PAUSE = 15;
    private static final int MSG_MANUAL_BACKUP_STOP = 16;
    private static final int MSG_NETTYPE_CHANGED = 17;
    private static final int MSG_TRANSPORT_STATE_CHANAGE = 18;
    private static final int MSG_INIT_STATES = 19;
    private static final int MSG_MEDIA_MOUNTED = 20;
    private static final int MSG_MEDIA_UNMOUNTED = 21;
    
    /**
     * Taken from the subclass during field initialisation, before the subclass's own fields are
     * set, so getBackupTag must not depend on subclass instance state. Tasks are tagged with
     * TAG_MANUAL or TAG_AUTO under the "backup" extra, which is how auto and manual tasks are told
     * apart later.
     */
    private final String TAG_MANUAL = getBackupTag();
    private final String TAG_AUTO = TAG_MANUAL + ".auto";
    
    private static final int STATE_IDEL = 0;
    /**
     * Number of messages counted in by BackupHandler.sendMessageAtTime and not yet dispatched or
     * removed; needKeepService reads it.
     */
    private final AtomicInteger mWaittingMsg = new AtomicInteger(0);
    /**
     * The what of the message now being dispatched, or STATE_IDEL; written and compared only while
     * holding the handler's lock.
     */
    private int mState = STATE_IDEL;
    
    /**
     * Preference keys get the account name appended, so each account has its own auto flag,
     * network type and last start time.
     */
    private static final String PREF_KEY_AUTO = "backup_auto.";//for auto
    private static final String PREF_KEY_NETTYPE = "backup_nettype.";
    private static final String PREF_KEY_LATEST_WORKING = "backup_latest_working.";
    private final SharedPreferences mPreferences;
    
    private final ContentResolver mResolver;
    /**
     * Loaded BackupSetting per account name; doUpdateSettings keeps it matched to the logged-in
     * accounts.
     */
    private final HashMap<String, BackupSetting> mSettings;
    /**
     * One observer per watched absolute path. Its depth is the deepest depth any enabled setting
     * item asks for on that path.
     */
    private final HashMap<String, FileObserverGroup> mObservers;
    /**
     * Record changes not yet written to the provider, keyed "account@name/relativePath". Scans
     * overlay these on queried rows so that the newest in-memory state wins.
     */
    private final HashMap<String, FileBackupRecord> mUpdatedRecords;
    /**
     * Manual backup progress per account; an entry is removed once it reports zero uncompleted
     * tasks or is stopped.
     */
    private final HashMap<String, BackupRecord> mMaunalStates;
    /**
     * Auto backup progress per account, created on demand by getAutoState.
     */
    private final HashMap<String, BackupRecord> mAutoStates;
    
    /**
     * Created in onCreate from the subclass filter; used both to list files during scans and to
     * screen file events.
     */
    private FileFilterWapper mFilter;
    private final String ACTION_SETTING_CHANGED;
    
    /**
     * Events that can change what should be backed up: a file finished writing, and anything
     * deleted or moved. onEvent masks raw events with this value before it dispatches on them.
     */
    private static final int OBSERVER_MASK = 
            FileObserver.CLOSE_WRITE 
            | FileObserver.DELETE | FileObserver.DELETE_SELF
            | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
            | FileObserver.MOVE_SELF;
    /**
     * Whether observers should be running; it follows the external storage mount state.
     * addObserver starts a new observer only while this is true.
     */
    private boolean mObserverWatching = false;
    
    private boolean mRunning = false;
    
    /**
     * Names of the sub-services this one lists as dependencies; "account" is fetched through
     * getSubService and transport tasks go through TransProvider.
     */
    public static String[] getDepends() {
        return new String[] { "account", "transport" };
    }
    
    /**
     * Only stores references and builds empty maps; the handler and the filter do not exist until
     * onCreate.
     */
    public AbsKscFileBackupService(KscService service) {
        mService = service;
        mAppConfig = ConfigFactory.getConfig(service);
        mPreferences = service.getSharedPreferences(getPreferenceName(),
                Context.MODE_PRIVATE);
        mResolver = service.getContentResolver();
        mSettings = new HashMap<String, BackupSetting>();
        mObservers = new HashMap<String, FileObserverGroup>();
        mUpdatedRecords = new HashMap<String, FileBackupRecord>();
        mMaunalStates = new HashMap<String, BackupRecord>();
        mAutoStates = new HashMap<String, BackupRecord>();
        ACTION_SETTING_CHANGED = getSettingChangedAction();
    }

    @Override
    public void onCreate() {
        // The wrapper adds readable-regular-file checks on top of the subclass filter for
        // directory listings; see FileFilterWapper.
        mFilter = new FileFilterWapper(getFileFilter());
        
        // Every handleMessage call runs on this looper's thread, which is what lets the maps be
        // used without locking on that path.
        Looper looper = LooperManager.getInstance().holdLooper(this, LOOPER_TYPE);
        mHandler = new BackupHandler(looper);
        
        // Account, transport and mount events are all turned into handler messages in
        // onReceiveEvent.
        mService.registerEventListener("IAccountService.LOGINED", this);
        mService.registerEventListener("IAccountService.LOGOUT", this);
        mService.registerEventListener("IAccountService.EXPIRED", this);
        mService.registerEventListener("IAccountService.DELETE", this);
        mService.registerEventListener("ITransportService.UPDATE_STATE", this);
        mService.registerEventListener("KscService.MOUNT_STATE", this);
        
        // Setting-changed broadcasts arrive through onReceiveAction and cause a reload for the
        // named account.
        mService.registerActionListener(ACTION_SETTING_CHANGED, this);
    }

    @Override
    public void onStart() {
        mRunning = true;
        // Only MEDIA_MOUNTED counts here, whereas onReceiveEvent also accepts a read-only mount.
        // On a first start mObservers is still empty, so this only sets the flag; observers added
        // later start watching because the flag is true.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        changeObserverState(mounted);
        
        // INIT_STATES is queued ahead of UPDATE_SETTINGS, so manual states are rebuilt from
        // unfinished tasks before settings and observers load and trigger scans.
        sendMessage(Message.obtain(null, MSG_INIT_STATES));
        sendMessage(Message.obtain(null, MSG_UPDATE_SETTINGS));
    }
    
    @Override
    public void onDestroy() {
        mRunning = false;
        
        mService.unregisterEventListener("IAccountService.LOGINED", this);
        mService.unregisterEventListener("IAccountService.LOGOUT", this);
        mService.unregisterEventListener("IAccountService.EXPIRED", this);
        mService.unregisterEventListener("IAccountService.DELETE", this);
        mService.unregisterEventListener("ITransportService.UPDATE_STATE", this);
        mService.unregisterEventListener("KscService.MOUNT_STATE", this);
        
        mService.unregisterActionListener(ACTION_SETTING_CHANGED);
        
        // The handler reference is cleared before the looper is released, so any later send is
        // logged and recycled rather than posted to a looper this service no longer holds.
        mHandler = null;
        LooperManager.getInstance().unholdLooper(this, LOOPER_TYPE);
        
        // Stopping the observers also resets mObserverWatching, so a later onStart with mounted
        // storage starts them again.
        changeObserverState(false);
        mSettings.clear();
    }
    
    /**
     * Does nothing when the state does not change. On a switch to watching, every observer
     * restarts and queues a scan of its path at its depth, which picks up changes made while
     * nothing was watching.
     */
    private void changeObserverState(boolean watching) {
        if (watching == mObserverWatching) return;
        
        mObserverWatching = watching;
        for (FileObserverGroup observer : mObservers.values()) {
            if (mObserverWatching) {
                observer.startWatching();
                sendMessage(Message.obtain(null, MSG_SCAN_CHANGES,
                        observer.getDepth(), 0, observer.getPath()));
            } else {
                observer.stopWatching();
            }
        }
    }

    @Override
    public void onReceiveEvent(IKscService service, Intent event) {
        String action = event.getAction();
        if (TextUtils.equals(action, "KscService.MOUNT_STATE")) {
            String state = Environment.getExternalStorageState();
            // Both mounted and mounted-read-only count as available here, so observers restart on
            // a read-only mount too.
            boolean mounted = TextUtils.equals(state, Environment.MEDIA_MOUNTED)
                    || TextUtils.equals(state, Environment.MEDIA_MOUNTED_READ_ONLY);
            sendMessage(Message.obtain(mHandler, mounted ? MSG_MEDIA_MOUNTED : MSG_MEDIA_UNMOUNTED));
        } else if (TextUtils.equals(action, "IAccountService.LOGINED")) {
            sendMessage(Message.obtain(null, MSG_ACCOUNT_LOGINED, 
                    event.getStringExtra("IKscService.ACCOUNT")));
        } else if (TextUtils.equals(action, "IAccountService.LOGOUT")
                || TextUtils.equals(action, "IAccountService.EXPIRED")) {
            // Logout and expiry share MSG_ACCOUNT_LOGOUT, which the handler serves with
            // doUpdateSettings, dropping settings for accounts that are no longer logged in.
            sendMessage(Message.obtain(null, MSG_ACCOUNT_LOGOUT, 
                    event.getStringExtra("IKscService.ACCOUNT")));
        } else if (TextUtils.equals(action, "IAccountService.DELETE")) {
            String account = event.getStringExtra("IKscService.ACCOUNT");
            sendMessage(Message.obtain(null, MSG_ACCOUNT_LOGOUT, account));
            sendMessage(Message.obtain(null, MSG_CLEAR_DATA, account));
        } else if (TextUtils.equals(action, "ITransportService.UPDATE_STATE")) {
            onTransportEvent(event);
        }
    }

    @Override
    public void onEventSent(Intent event) {
        
    }

    @Override
    public void onReceiveAction(Intent action) {
        String actionName = action.getAction();
        if (TextUtils.equals(actionName, ACTION_SETTING_CHANGED)) {
            String account = action.getStringExtra("IKscService.ACCOUNT");
            reloadSetting(account);
        }
    }

    @Override
    public long needKeepService() {
        // Keep the service alive while messages are pending.
        return (mWaittingMsg.get() > 0 ? 10000 : 0);
    }
    
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    /**
     * Builds the remote path as root/name/relativeDir/fileName. absPath is the record's path
     * relative to the setting root. Example: name "Cam", absPath "sub/a.jpg" gives dir "sub",
     * filename "a" and ext ".jpg". NAME_TYPE_ORG_DATE yields root/Cam/sub/a_<time>.jpg,
     * NAME_TYPE_DATE yields root/Cam/sub/<time>.jpg, NAME_TYPE_DATE_SIZE with size 4096 yields
     * root/Cam/sub/<time>_1000.jpg, and any other type keeps sub/a.jpg. <time> is modTime
     * formatted with FORMATTER in the default time zone.
     */
    protected String getBackupPath(
            String name, String absPath, int type, long modTime, long size) {
        String backupPath = getBackupRoot();
        
        File file = new File(absPath);
        String filename = file.getName();
        String dir = file.getParent();
        
        String ext = "";
        // Split at the last dot, so "a.tar.gz" keeps ".gz" as its extension. A name like
        // ".nomedia" has the dot at index 0, which gives an empty base name and the whole name as
        // the extension.
        int pos = filename.lastIndexOf(".");
        if (pos >= 0) {
            ext = filename.substring(pos);
            filename = filename.substring(0, pos);
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append(backupPath).append(File.separator)
                .append(name).append(File.separator);
        // A file with no parent has a null dir, and a parent of "/" would give a doubled
        // separator, so both cases add no directory segment.
        if (!TextUtils.isEmpty(dir) && !TextUtils.equals(dir, File.separator)) {
            builder.append(dir).append(File.separator);
        }
        switch (type) {
            case BackupSetting.NAME_TYPE_ORG_DATE:
                // An empty base name, as with ".nomedia", gets no "_" separator in front of the
                // timestamp.
                if (!TextUtils.isEmpty(filename)) {
                    builder.append(filename).append('_');
                }
                // falls through
            case BackupSetting.NAME_TYPE_DATE:
                builder.append(FORMATTER.format(new Date(modTime)));
                builder.append(ext);
                break;
            case BackupSetting.NAME_TYPE_DATE_SIZE:
                builder.append(FORMATTER.format(new Date(modTime))).append('_');
                builder.append(Long.toHexString(size));
                builder.append(ext);
                break;
            default:
                builder.append(filename)
                        .append(ext);
                break;
        }
        
        return builder.toString();
    }
    
    /**
     * Ignores transport updates whose extras carry neither of this service's tags. Otherwise it
     * packs the state (default -1), the error code (default -1) and the task ids into one message,
     * and puts the account in the message data because the args are already used.
     */
    private void onTransportEvent(Intent source) {
        String extra = source.getStringExtra("extra_extras");
        if (!TransItem.isContainExtra(extra, "backup", TAG_AUTO)
                && !TransItem.isContainExtra(extra, "backup", TAG_MANUAL)) {
            return;
        }
        
        int state = source.getIntExtra("extra_state", -1);
        int[] tids = source.getIntArrayExtra("extra_id");
        String account = source.getStringExtra("IKscService.ACCOUNT");
        int errcode = source.getIntExtra("IKscService.ERROR", -1);
        
        Message send = Message.obtain(null, MSG_TRANSPORT_STATE_CHANAGE, 
                state, errcode, tids);
        send.getData().putString("IKscService.ACCOUNT", account);
        
        sendMessage(send);
    }
    
    /**
     * The flag is always saved, but a start or stop is queued only when the account has a loaded
     * setting with something enabled; otherwise the flag takes effect on the next auto start.
     */
    public void setBackupAuto(String account, boolean auto) {
        if (mPreferences == null) return;
        mPreferences.edit().putBoolean(PREF_KEY_AUTO + account, auto)
                .commit();
        
        BackupSetting setting = mSettings.get(account);
        if (setting == null || !setting.hasEnabled())
            return;
        
        if (auto) {
            sendMessage(Message.obtain(null, MSG_BACKUP_START, account));
        } else {
            sendMessage(Message.obtain(null, MSG_BACKUP_STOP, account));
        }
    }
    
    /**
     * 10 is the default used here and in getNetType. The type is written and the account's
     * existing tasks are updated only when the value actually changes.
     */
    public void setNetType(String account, int nettype) {
        if (mPreferences == null) return;
        String key = PREF_KEY_NETTYPE + account;
        int oldType = mPreferences.getInt(key, 10);
        if (nettype != oldType) {
            mPreferences.edit().putInt(key, nettype).commit();
            sendMessage(Message.obtain(null, MSG_NETTYPE_CHANGED, account));
        }
    }
    
    public boolean isBackupAuto(String account) {
        return mPreferences.getBoolean(PREF_KEY_AUTO + account, false);
    }
    
    public int getNetType(String account) {
        String key = PREF_KEY_NETTYPE + account;
        return mPreferences.getInt(key, 10);
    }
    
    /**
     * Written by doStartBackup for each account it starts work for; 0 if that has never happened.
     */
    public long getLatestWorkingTime(String account) {
        String key = PREF_KEY_LATEST_WORKING + account;
        return mPreferences.getLong(key, 0);
    }
    
    /**
     * Goes through the handler so the reload runs on the handler thread together with scans and
     * commits.
     */
    private void reloadSetting(String account) {
        sendMessage(Message.obtain(null, MSG_RELOAD_SETTING, account));
    }
    
    /**
     * A new record is made when there is none or the existing one has not been initialised by
     * doStartBackup yet. The manual start is queued, and a queued or running auto start is removed
     * or interrupted so it does not compete. A finished record (no uncompleted tasks) is dropped
     * but its state is still returned, so the next call begins a fresh run. A run that is in
     * progress just reports its state.
     */
    public synchronized BackupState startManualBackup(String account) {
        BackupRecord record = mMaunalStates.get(account);
        if (record == null || !record.isInited()) {
            record = new BackupRecord(account, false);
            mMaunalStates.put(account, record);
            sendMessage(Message.obtain(null, MSG_MANUAL_BACKUP_START, account));
            
            removeMessage(MSG_BACKUP_START);
            interruptMessage(MSG_BACKUP_START);
        } else if (record.getUncompleted() <= 0) {
            mMaunalStates.remove(account);
        }
        return record.getState();
    }
    
    /**
     * After queueing the pause, pending starts are removed and a running start loop is
     * interrupted. An auto start with no account is then queued so auto backup carries on for
     * accounts that have it on.
     */
    public synchronized void pauseManualBackup(String account) {
        sendMessage(Message.obtain(null, MSG_MANUAL_BACKUP_PAUSE, account));
        
        removeMessage(MSG_BACKUP_START);
        removeMessage(MSG_MANUAL_BACKUP_START);
        interruptMessage(MSG_BACKUP_START);
        interruptMessage(MSG_MANUAL_BACKUP_START);
        sendMessage(Message.obtain(null, MSG_BACKUP_START));
    }
    
    /**
     * Same sequence as pauseManualBackup, but with a stop, which cancels the manual tasks instead
     * of pausing them.
     */
    public synchronized void stopManualBackup(String account) {
        sendMessage(Message.obtain(null, MSG_MANUAL_BACKUP_STOP, account));
        
        removeMessage(MSG_BACKUP_START);
        removeMessage(MSG_MANUAL_BACKUP_START);
        interruptMessage(MSG_BACKUP_START);
        interruptMessage(MSG_MANUAL_BACKUP_START);
        sendMessage(Message.obtain(null, MSG_BACKUP_START));
    }
    
    /**
     * Null when no manual run is being tracked for the account.
     */
    public synchronized BackupState getManualBackupState(String account) {
        BackupRecord state = mMaunalStates.get(account);
        return state == null ? null : state.getState();
    }
    
    /**
     * When the handler is gone the message is recycled here, because it will never reach a queue.
     */
    private void sendMessage(Message msg) {
        if (mHandler == null) {
            Log.w(LOG_TAG, "Service is stoped. Ignore msg:" + msg);
            msg.recycle();
            return;
        }
        mHandler.sendMessage(msg);
    }
    
    /**
     * delay is in milliseconds; used only for the batched commit.
     */
    private void sendMessageDelay(Message msg, int delay) {
        if (mHandler == null) {
            Log.w(LOG_TAG, "Service is stoped. Ignore msg:" + msg);
            msg.recycle();
            return;
        }
        mHandler.sendMessageDelayed(msg, delay);
    }
    
    private void removeMessage(int what) {
        // Read once so that the null check and the call use the same reference even if onDestroy
        // clears the field in between.
        BackupHandler handler = mHandler;
        if (handler != null) {
            handler.removeQueued(what);
        }
    }
    
    /**
     * Interrupts the handler thread only while a message with this what is being dispatched;
     * doStartBackup checks Thread.interrupted inside its loop and stops early.
     */
    private void interruptMessage(int what) {
        BackupHandler handler = mHandler;
        if (handler != null) {
            handler.interrupt(what);
        }
    }
    
    /**
     * Rebuilds manual progress after a start by reading every transport task tagged manual that is
     * not completed, grouping it by account and storing its mapped state. A failed or null query
     * is logged, and whatever records were built are still broadcast.
     */
    private void initService() {
        Uri uri = TransProvider.getContentUri();
        String selection = SQLUtility.and(
            SQLUtility.getSelectionWithTemplete("%s<>?", "state")
            , TransItem.buildExtraSelection(
                true, "backup", TAG_MANUAL));
        String[] selectionArgs = { String.valueOf(TransItem.STATE_COMPLETED) };
        Cursor cursor = null;
        try {
            cursor = mResolver.query(uri, 
                    new String[] { "_id", "account", "state" }, 
                    selection, selectionArgs, null);
            int indexTid = cursor.getColumnIndex("_id");
            int indexAccount = cursor.getColumnIndex("account");
            int indexStatus = cursor.getColumnIndex("state");
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int tid = cursor.getInt(indexTid);
                String account = cursor.getString(indexAccount);
                int status = cursor.getInt(indexStatus);
                BackupRecord record = mMaunalStates.get(account);
                if (record == null) {
                    record = new BackupRecord(account, false);
                    mMaunalStates.put(account, record);
                }
                // Task states are mapped through transBackupState, so paused, failed and deleted
                // tasks keep their meaning in the rebuilt record.
                record.put(tid, transBackupState(status));
                
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed query trans db in backup service.", e);
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, cursor);
        }
        
        for (BackupRecord record : mMaunalStates.values()) {
            onStateChanged(false, record);
        }
    }
    
    private void doUpdateSettings() {
        // Repeated UPDATE_SETTINGS messages already in the queue would only repeat this work, so
        // they are dropped first.
        removeMessage(MSG_UPDATE_SETTINGS);
        
        KscAccountService accountService = (KscAccountService) 
                mService.getSubService("account");
        String[] accounts = accountService == null 
                ? null 
                : accountService.getLoginedAccounts(true);
        
        // With no account service or no logged-in accounts, the list is treated as empty, which
        // removes every setting below.
        if (accounts == null)
            accounts = new String[0];
        
        boolean change = false;
        HashSet<String> removes = new HashSet<String>(mSettings.keySet());
        for (String account : accounts) {
            // Accounts already loaded are kept as they are and are not reloaded; what remains in
            // removes afterwards are accounts no longer logged in.
            if (removes.remove(account))
                continue;
            
            BackupSetting setting = new BackupSetting(account, getConfigFile(account));
            setting.setListener(this);
            mSettings.put(account, setting);
            change = true;
        }
        
        for (String account : removes) {
            mSettings.remove(account);
            change = true;
        }
        
        // Observers are recomputed only when the set of accounts changed.
        if (change) {
            doUpdateObservers();
        }
    }
    
    /**
     * For an account seen for the first time, the setting is loaded, observers are updated if
     * anything is enabled, and each enabled item's directory is scanned at its depth for this
     * account alone, so files that already exist become records. For a known account, observers
     * are recomputed only when reload reports a change.
     */
    private void doReloadSetting(String account) {
        BackupSetting setting = mSettings.get(account);
        if (setting == null) {
            setting = new BackupSetting(account, getConfigFile(account));
            setting.setListener(this);
            mSettings.put(account, setting);
            if (setting.hasEnabled()) {
                doUpdateObservers();
            }
            Set<String> names = setting.getNames();
            HashMap<String, BackupSetting> settings = new HashMap<String, BackupSetting>();
            for (String name : names) {
                BackupSetting.SettingItem item = setting.getSetting(name);
                if (item == null || !item.enable) continue;
                // The single-entry map is reused for each item; the scan reads it only during the
                // call.
                settings.clear();
                settings.put(account, setting);
                doScanDirChanges(new File(item.absPath), item.depth, settings);
            }
        } else if (setting.reload()) {
            doUpdateObservers();
        }
    }
    
    /**
     * Merges every account's enabled items by path and keeps the largest depth. Example: one
     * account watches a path at depth 1 and another the same path at depth 3, which gives one
     * observer at depth 3. Observers whose path is gone are stopped, those with a different depth
     * are replaced, and paths left over get new observers.
     */
    private void doUpdateObservers() {
        removeMessage(MSG_UPDATE_OBSERVERS);
        
        HashMap<String, Integer> pathsWithDepth = new HashMap<String, Integer>();
        for (BackupSetting setting : mSettings.values()) {
            Set<String> names = setting.getNames();
            for (String name : names) {
                BackupSetting.SettingItem item = setting.getSetting(name);
                if (item == null || !item.enable)
                    continue;
                
                String path = item.absPath;
                Integer depth = pathsWithDepth.get(path);
                pathsWithDepth.put(path, depth == null 
                        ? item.depth 
                        : Math.max(depth, item.depth));
            }
        }
        
        Iterator<Map.Entry<String, FileObserverGroup>> iter = mObservers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FileObserverGroup> entry = iter.next();
            FileObserverGroup observer = entry.getValue();
            String path = observer.getPath();
            int depth = observer.getDepth();
            
            // Removing the path from pathsWithDepth marks it handled, so the loop after this one
            // only sees paths with no observer yet.
            Integer settingDepth = pathsWithDepth.remove(path);
            if (settingDepth == null) {
                iter.remove();
                observer.stopWatching();
            } else if (settingDepth != depth) {
                addObserver(path, settingDepth);
            }
        }
        
        for (Map.Entry<String, Integer> entry : pathsWithDepth.entrySet()) {
            String path = entry.getKey();
            Integer depth = entry.getValue();
            addObserver(path, depth);
        }
    }
    
    /**
     * Copies the account's current network type preference onto all of its tasks that carry either
     * tag, without changing their state.
     */
    private void nettypeChanged(String account) {
        Uri uri = TransProvider.getContentUri();
        String selection = SQLUtility.and(SQLUtility.getSelection("account"), 
                SQLUtility.or(TransItem.buildExtraSelection(
                        true, "backup", TAG_AUTO),
                        TransItem.buildExtraSelection(
                        true, "backup", TAG_MANUAL)));
        String[] args = new String[] { account };
        ContentValues values = new ContentValues(1);
        values.put("net_type", getNetType(account));
        mResolver.update(uri, values, selection, args);
    }
    
    /**
     * Uses the same "account@name/relativePath" key as the scans and mUpdatedRecords; when two
     * records share a key, the later one wins.
     */
    private static void fillToMap(Set<FileBackupRecord> records, Map<String, FileBackupRecord> map) {
        if (records == null || map == null)
            return;
        
        for (FileBackupRecord record : records) {
            String key = String.format("%s@%s/%s", record.getString("account")
                    , record.getString("name")
                    , record.getString("abspath"));
            map.put(key, record);
        }
    }
    
    /**
     * Broadcasts the record's changes with the auto or manual tag; nothing is sent when getChanges
     * returns null. A manual record with no uncompleted tasks is dropped after its broadcast, so
     * startManualBackup begins a new run next time.
     */
    private void onStateChanged(boolean auto, BackupRecord record) {
        if (record == null) {
            return;
        }
        BackupState state = record.getChanges();
        if (state == null) {
            return;
        }
        
        String action = mAppConfig.getAction("BACKUP_STATE_CHANGED");
        String tag = auto ? TAG_AUTO : TAG_MANUAL;
        String account = state.getAccount();
        Intent intent = new Intent(action);
        intent.putExtra("IKscService.ACCOUNT", account);
        intent.putExtra("IFileBackupService.TAG", tag);
        intent.putExtra("IFileBackupService.STATE", state);
        mService.sendBroadcast(intent);
        
        if (!auto && record.getUncompleted() == 0) {
            mMaunalStates.remove(account);
        }
    }
    
    /**
     * A manual start needs an account. A given account is used only if it is logged in; an auto
     * start without an account takes every logged-in account that has auto on. It resumes paused
     * tasks, gathers modified records (plus failed ones for manual runs), and for each file that
     * really changed inserts an upload task and marks the record syncing. All touched records are
     * then committed and the affected progress records broadcast.
     */
    private void doStartBackup(String account, boolean autobackup) {
        BackupRecord record = null;
        if (!autobackup) {
            if (TextUtils.isEmpty(account)) {
                return;
            }
            record = mMaunalStates.get(account);
        }
        
        KscAccountService accountService = (KscAccountService) 
                mService.getSubService("account");
        if (accountService == null) {
            return;
        }
        
        HashSet<String> accounts = new HashSet<String>();
        if (!TextUtils.isEmpty(account)) {
            if (accountService.isLogined(account, false))
                accounts.add(account);
        } else if (autobackup) {
            String[] logineds = accountService.getLoginedAccounts(true);
            if (logineds != null) {
                for (String logined : logineds) {
                    if (isBackupAuto(logined)) {
                        accounts.add(logined);
                    }
                }
            }
        }
        
        if (accounts.isEmpty()) {
            return;
        }
        // Saves the start time per account; getLatestWorkingTime reads it back.
        for (String acc : accounts) {
            mPreferences.edit()
                    .putLong(PREF_KEY_LATEST_WORKING + acc, System.currentTimeMillis())
                    .commit();
        }
        String[] accountArray = accounts.toArray(new String[accounts.size()]);
        // Pending edits are written first so the state queries below see them; false stops the
        // commit from queueing yet another auto start.
        commitChanges(false);
        
        String tag = autobackup ? TAG_AUTO : TAG_MANUAL;
        // Resume paused transport tasks of these accounts
        String selection = SQLUtility.getSelection("state");
        String[] selectionArgs = { String.valueOf(TransItem.STATE_PAUSED) };
        
        if (accountArray != null && accountArray.length > 0) {
            // Restricts the resume to the selected accounts.
            selection = SQLUtility.and(selection
                    , SQLUtility.getSelectionWithTemplete("%s IN ( %s )"
                            , "account"
                            , SQLUtility.genInValue(accountArray)));
        }
        selection = SQLUtility.and(selection, TransItem.buildExtraSelection(
                true, "backup", tag));
        
        ContentValues values = new ContentValues(1);
        // Sets the wanted state on paused tasks with this run's tag so the transport side can pick
        // them up again.
        values.put("dest_state", TransItem.STATE_WAITING);
        mResolver.update(TransProvider.getContentUri(), values, selection, selectionArgs);
        
        HashMap<String, FileBackupRecord> records = new HashMap<String, FileBackupRecord>();
        
        //Reset updated items, force sync
        if (!autobackup) {
            Set<FileBackupRecord> segs = FileBackupRecord.queryByState(mResolver, 
                    getBaseUri(), FileBackupRecord.STATE_FAILED, accountArray);
            for (FileBackupRecord r : segs) {
                r.resetInfo();
            }
            fillToMap(segs, records);
        }
        
        //Pending records
        fillToMap(FileBackupRecord.queryByState(mResolver, getBaseUri()
                , FileBackupRecord.STATE_MODIFIED, accountArray), records);
        
        // With nothing to upload, a manual record is still initialised and broadcast, so the
        // caller sees a finished state instead of waiting.
        if (records.isEmpty()) {
            if (record != null) {
                record.init();
                onStateChanged(autobackup, record);
            }
            return;
        }
        
        if (record != null) {
            record.init();
        }
        HashSet<BackupRecord> changeStates = new HashSet<BackupRecord>();
        if (record != null) {
            changeStates.add(record);
        }
        
        Uri taskUri = TransProvider.getContentUri();
        for (Map.Entry<String, FileBackupRecord> entry : records.entrySet()) {
            FileBackupRecord obj = entry.getValue();
            String abspath = obj.getString("local_path");
            File file = new File(abspath);
            // A file the filter now rejects, for example one that is unreadable or gone, has its
            // record reset and gets no task.
            if (!mFilter.accept(file)) {
                obj.reset();
                continue;
            }
            
            // Set by interruptMessage when a pause or stop arrives; records not reached yet are
            // left as they were.
            if (Thread.interrupted()) {
                break;
            }
            
            long lastModified = file.lastModified();
            long size = file.length();
            // Same modification time and size as the last sync means there is nothing new, so the
            // record is reset without hashing.
            if (obj.getLong("sync_modtime") == lastModified
                    && obj.getLong("sync_size") == size) {
                obj.reset();
                continue;
            }
            
            String sha1 = Encode.SHA1Encode(file, true);
            // A null hash, or the same size and hash as the last sync, marks the record synced at
            // the new modification time without an upload.
            if (sha1 == null
                    || (obj.getLong("sync_size") == size
                    && TextUtils.equals(sha1, obj.getString("sync_sha1")))) {
                obj.synced(lastModified);
                continue;
            }
            
            String name = obj.getString("name");
            String abs = obj.getString("abspath");
            int type = obj.getInt("name_type");
            String acc = obj.getString("account");
            // absPath here is the record's path relative to the setting root, so the remote layout
            // mirrors the local subtree.
            String backupPath = getBackupPath(name, abs, type, lastModified, size);
            
            TransportParams params = new TransportParams(acc, true, abspath);
            params.setNetType(getNetType(acc));
            params.setPriority(30);
            params.addExtra("backup", tag);
            Uri uri = mResolver.insert(taskUri, params.build(backupPath));
            // When the insert fails the record is not moved to syncing, and it stays in records so
            // the commit below still writes any changes it has.
            if (uri == null) {
                continue;
            }
            int tid = (int) ContentUris.parseId(uri);
            obj.syncing(tid, lastModified, size, sha1);
            
            // Manual runs add every task to the account's manual record; auto runs add to the
            // per-account auto state, so one start can update several accounts.
            if (record != null)
                record.put(tid, 0);
            else {
                BackupRecord rd = getAutoState(acc);
                rd.put(tid, 0);
                changeStates.add(rd);
            }
        }
        
        addUpdatedRecords(records, true);
        
        for (BackupRecord rd : changeStates) {
            onStateChanged(autobackup, rd);
        }
    }
    
    /**
     * Creates the auto progress record on first use and reuses it afterwards.
     */
    private BackupRecord getAutoState(String account) {
        BackupRecord rd = mAutoStates.get(account);
        if (rd == null) {
            rd = new BackupRecord(account, true);
            mAutoStates.put(account, rd);
        }
        return rd;
    }
    
    /**
     * Marks every task of this account that carries the auto or manual tag as wanted-paused;
     * records keep their syncing state, so a later start resumes the same tasks.
     */
    private void doPauseBackup(String account, boolean autobackup) {
        String accountSelection = SQLUtility.getSelection("account");
        String[] accountsArgs = { account };
        String selection = SQLUtility.and(accountSelection, TransItem.buildExtraSelection(
                true, "backup", autobackup ? TAG_AUTO : TAG_MANUAL));
        ContentValues values = new ContentValues(1);
        values.put("dest_state", TransItem.STATE_PAUSED);
        mResolver.update(TransProvider.getContentUri(), values, selection, accountsArgs);
    }
    
    /**
     * Cancels this account's unfinished tasks with the given tag and resets the matching records.
     * Pending edits are written first so the syncing query is current. The finally block always
     * stops and broadcasts the progress record, even when nothing was syncing, and drops it for
     * manual runs.
     */
    private void doStopBackup(String account, boolean autobackup) {
        commitChanges(true);
        try {
            Set<FileBackupRecord> segs = FileBackupRecord.queryByState(mResolver,
                    getBaseUri(), FileBackupRecord.STATE_SYNCING, account);
            if (segs == null || segs.isEmpty())
                return;
            // Indexed by task id so that each unfinished task from the query below can find its
            // record.
            SparseArray<FileBackupRecord> maps = new SparseArray<FileBackupRecord>();
            for (FileBackupRecord r : segs) {
                int tid = r.getInt("tid");
                maps.put(tid, r);
            }
            
            Uri uri = TransProvider.getContentUri();
            String selection = SQLUtility.and(SQLUtility.and(SQLUtility.getSelectionWithTemplete(
                    "%s<>?", "state"), SQLUtility.getSelection("account")), TransItem
                    .buildExtraSelection(
                            true, "backup", autobackup ? TAG_AUTO
                                    : TAG_MANUAL));
            String[] args = {
                    String.valueOf(TransItem.STATE_COMPLETED), account
            };
            
            HashSet<Integer> tids = new HashSet<Integer>();
            HashSet<FileBackupRecord> records = new HashSet<FileBackupRecord>();
            Cursor cursor = null;
            try {
                cursor = mResolver.query(uri, new String[] {
                    "_id"
                }, selection, args, null);
                int indexTid = cursor.getColumnIndex("_id");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int tid = cursor.getInt(indexTid);
                    // Only tasks with a syncing record of this account are cancelled; other tasks
                    // with the same tag are left alone.
                    FileBackupRecord r = maps.get(tid);
                    if (r != null) {
                        r.resetInfo();
                        tids.add(tid);
                        records.add(r);
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed query trans db in backup service.", e);
            } finally {
                MoreCloseables.closeQuietly(LOG_TAG, cursor);
            }
            TransItem.cancel(mResolver, tids.toArray());
            
            HashMap<String, FileBackupRecord> map = new HashMap<String, FileBackupRecord>();
            fillToMap(records, map);
            addUpdatedRecords(map, true);
        } finally {
            BackupRecord rd = autobackup ? getAutoState(account) : mMaunalStates.get(account);
            if (rd != null) {
                rd.stop();
                onStateChanged(autobackup, rd);
                if (!autobackup) {
                    mMaunalStates.remove(account);
                }
            }
        }
    }
    
    /**
     * A directory event rescans that directory up to MAX_DEPTH levels. A file event finds every
     * account's enabled items that cover the file, loads the file's stored records for those
     * accounts, overlays pending edits and compares each target.
     */
    private void doScanChanges(File file) {
        if (file.isDirectory()) {
            doScanDirChanges(file.getAbsolutePath(), MAX_DEPTH);
            return;
        }
        
        HashSet<TargetItem> targets = new HashSet<TargetItem>();
        HashSet<String> accounts = new HashSet<String>();
        for (BackupSetting setting : mSettings.values()) {
            Set<BackupSetting.SettingItem> items = setting.getEnabledSetting(file
                    .getAbsolutePath(), 1);
            if (items == null || items.isEmpty())
                continue;

            accounts.add(setting.mAccount);
            for (BackupSetting.SettingItem item : items) {
                targets.add(new TargetItem(setting.mAccount, item.name,
                        item.absPath, item.nameType));
            }
        }

        if (targets.isEmpty())
            return;

        String[] accountArray = accounts.toArray(new String[accounts.size()]);
        HashSet<FileBackupRecord> segs = FileBackupRecord.querySelf(mResolver,
                getBaseUri(), file, accountArray);

        HashMap<String, FileBackupRecord> records = new HashMap<String, FileBackupRecord>();
        for (FileBackupRecord r : segs) {
            String key = String.format("%s@%s/%s", r
                    .getString("account"), r
                    .getString("name"), r
                    .getString("abspath"));
            records.put(key, r);
        }
        // Pending in-memory edits replace the queried rows so that comparisons use the newest
        // state.
        records.putAll(mUpdatedRecords);
        
        doScanFileChanges(file, targets, records);
    }
    
    /**
     * For each target the relative path is the absolute path minus the root and one separator.
     * Example: root "/sdcard/DCIM" and file "/sdcard/DCIM/Cam/a.jpg" give "Cam/a.jpg" and the key
     * "acc@name/Cam/a.jpg". A record is left alone if it is already modified, or if the
     * modification time is within 1000 ms of the stored or synced value and the size matches. For
     * example, stored 5000 and file 5800 with the same size is skipped.
     */
    private void doScanFileChanges(File file, HashSet<TargetItem> targets
            , HashMap<String, FileBackupRecord> records) {
        
        String absPath = file.getAbsolutePath();
        for (TargetItem target : targets) {
            String account = target.account;
            String name = target.name;
            String path = absPath.substring(target.root.length() + 1);
            String key = String.format("%s@%s/%s", account, name, path);
            FileBackupRecord obj = records.get(key);
            
            long lastModified = file.lastModified();
            long filesize = file.length();
            if (obj != null) {
                int state = obj.getInt("state");
                long modtime = obj.getLong("modtime");
                long size = obj.getLong("size");
                long syncModtime = obj.getLong("sync_modtime");
                long syncSize = obj.getLong("sync_size");
                
                if (state == FileBackupRecord.STATE_MODIFIED
                        || ((1000 >= Math.abs(modtime - lastModified)) 
                                && size == filesize)
                    || ((1000 >= Math.abs(syncModtime - lastModified)) 
                            && syncSize == filesize))
                    continue;
            }
            
            // A new file gets a new record for this target. A syncing record whose size and hash
            // still match keeps its task and only updates the time; any other record is marked
            // modified.
            if (obj == null) {
                obj = new FileBackupRecord(getBaseUri(), absPath, account
                        , name, path, target.nameType);
            } else if (obj.getInt("state") == FileBackupRecord.STATE_SYNCING) {
                //content unchanged, keep the running sync
                if (obj.getLong("size") == filesize
                        && TextUtils.equals(Encode.SHA1Encode(file)
                                , obj.getString("sha1"))) {
                    obj.syncing(lastModified);
                } else {
                    //cancel sync and mark dirty, force update
                    int tid = obj.getInt("tid");
                    cancelTranTask(tid);
                    obj.modified();
                }
            } else {
                obj.modified();
            }
            // Queued without an immediate write, so a burst of events results in one batched
            // commit.
            addUpdatedRecord(key, obj, false);
        }
    }
    
    /**
     * Scans only with the settings of accounts whose setting contains the path.
     */
    private void doScanDirChanges(String path, int depth) {
        HashMap<String, BackupSetting> settings = new HashMap<String, BackupSetting>();
        for (BackupSetting setting : mSettings.values()) {
            if (setting.containPath(path, true)) {
                settings.put(setting.mAccount, setting);
            }
        }
        doScanDirChanges(new File(path), depth, settings);
    }
    
    /**
     * Stops on a missing, non-directory or negative-depth input. Targets are rebuilt for every
     * directory from the enabled items that cover it. Stored child records are loaded once per
     * directory and overlaid with pending edits. Subdirectories are scanned with depth-1, so depth
     * 0 covers only this directory's files and depth 2 goes down to grandchildren.
     */
    private void doScanDirChanges(File dir, int depth, HashMap<String, BackupSetting> settings) {
        if (settings == null || settings.isEmpty() || dir == null
                || depth < 0 || !dir.exists() || !dir.isDirectory())
            return;

        HashSet<TargetItem> targets = new HashSet<TargetItem>();
        for (String account : settings.keySet()) {
            BackupSetting setting = settings.get(account);
            Set<BackupSetting.SettingItem> items = setting.getEnabledSetting(dir
                    .getAbsolutePath(), 0);
            for (BackupSetting.SettingItem item : items) {
                targets.add(new TargetItem(setting.mAccount, item.name,
                        item.absPath, item.nameType));
            }
        }

        if (targets.isEmpty())
            return;

        // The wrapper filter lists only readable regular files that the subclass filter accepts.
        File[] files = dir.listFiles(mFilter);

        if (files != null && files.length > 0) {
            String[] accountArray = settings.keySet().toArray(
                    new String[settings.size()]);
            HashSet<FileBackupRecord> segs = FileBackupRecord.queryChildren(
                    mResolver, getBaseUri(), dir, accountArray);

            HashMap<String, FileBackupRecord> records = new HashMap<String, FileBackupRecord>();
            for (FileBackupRecord r : segs) {
                String key = String.format("%s@%s/%s", r
                        .getString("account"), r
                        .getString("name"), r
                        .getString("abspath"));
                records.put(key, r);
            }
            records.putAll(mUpdatedRecords);

            for (File file : files) {
                doScanFileChanges(file, targets, records);                
            }
        }

        if (depth > 0) {
            File[] folders = dir.listFiles(sDirFilter);
            if (folders != null) {
                for (File d : folders) {
                    doScanDirChanges(d, depth - 1, settings);
                }
            }
        }
    }
    
    /**
     * Lists only subdirectories so the recursion never goes into plain files.
     */
    private static final FileFilter sDirFilter = new FileFilter() {
        
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };
    
    /**
     * Pending edits under the removed path are dropped first so a later commit cannot write them
     * back. Then the tasks of stored records for the path and its descendants are cancelled and
     * those rows are deleted.
     */
    private void removeBackup(File file) {
        String abspath = file.getAbsolutePath();
        
        Iterator<FileBackupRecord> iter = mUpdatedRecords.values().iterator();
        while (iter.hasNext()) {
            FileBackupRecord obj = iter.next();
            String child = obj.getString("local_path");
            if (FileUtils.isChildPath(abspath, child)) {
                iter.remove();
            }
        }
        
        for (FileBackupRecord r : FileBackupRecord.querySelfAndChildrenWithTid(
                mResolver, getBaseUri(), file)) {
            cancelTranTask(r.getInt("tid"));
        }
        
        FileBackupRecord.deleteSelfAndChildren(mResolver, getBaseUri(), file);
    }
    
    /**
     * A record that needs no write leaves the pending map. Otherwise the map is flushed at once
     * when commit is set or 100 or more entries are pending; if not, a commit is queued 1000 ms
     * later. Each call queues its own delayed commit, and the handler drops the rest once the map
     * is empty.
     */
    private void addUpdatedRecord(String key, FileBackupRecord obj, boolean commit) {
        if (!obj.needCommitChange()) {
            mUpdatedRecords.remove(key);
            return;
        }
        
        mUpdatedRecords.put(key, obj);
        if (commit || mUpdatedRecords.size() >= 100) {
            commitChanges(true);
        } else {
            sendMessageDelay(Message.obtain(null, MSG_COMMIT_CHANGES), 1000);
        }
    }
    
    /**
     * Adds every given record without checking it; commitChanges skips those that need no write.
     */
    private void addUpdatedRecords(Map<String, FileBackupRecord> records, boolean commit) {
        if (records == null || records.isEmpty())
            return;
        
        mUpdatedRecords.putAll(records);
        if (commit || mUpdatedRecords.size() >= 100) {
            commitChanges(true);
        } else {
            sendMessageDelay(Message.obtain(null, MSG_COMMIT_CHANGES), 1000);
        }
    }
    
    /**
     * Writes all pending records in one batch. Records with an id are updated and the rest are
     * inserted. Entries leave mUpdatedRecords as they are queued and return to it if the batch
     * fails. If startBackup is set and any
     * committed record is pending (state 0) for an account with auto backup on, an auto start is
     * queued.
     */
    private void commitChanges(boolean startBackup) {
        if (mUpdatedRecords.isEmpty())
            return;
        
        boolean autoBackup = false;
        HashMap<String, FileBackupRecord> committeds = new HashMap<String, FileBackupRecord>();
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (Iterator<Map.Entry<String, FileBackupRecord>> iter = mUpdatedRecords.entrySet().iterator(); iter
                    .hasNext();) {
                Map.Entry<String, FileBackupRecord> entry = iter.next();
                FileBackupRecord obj = entry.getValue();
                if (!obj.needCommitChange()) {
                    iter.remove();
                    continue;
                }
                committeds.put(entry.getKey(), obj);
                iter.remove();
                
                // True when any committed record is modified and belongs to an account with auto
                // backup on; it decides the auto start after the batch.
                autoBackup |= (isBackupAuto(obj
                        .getString("account")) 
                        && obj.getInt("state") == FileBackupRecord.STATE_MODIFIED);
                
                ContentValues values = null;
                // A positive id means the row already exists and gets an update; otherwise a new
                // row is inserted under the subclass's base Uri. false reads the uncommitted
                // values without clearing them, so a failed batch loses nothing.
                if (obj.getId() > 0) {
                    values = obj.getUncommitedValues(false);
                    ops.add(ContentProviderOperation.newUpdate(
                            obj.getUri()).withValues(values).build());
                } else {
                    values = obj.getUncommitedValues(false);
                    ops.add(ContentProviderOperation.newInsert(getBaseUri())
                            .withValues(values).build());
                }
            }

            mResolver.applyBatch(KssProvider.getAuthority(), ops);
            // Values are cleared only after the whole batch succeeded.
            for (FileBackupRecord obj : committeds.values()) {
                obj.getUncommitedValues(true);
            }
            if (startBackup && autoBackup) {
                sendMessage(Message.obtain(null, MSG_BACKUP_START));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unknow error when commit changes.", e);
            // On failure every entry taken out in this call goes back into the pending map, so the
            // next commit retries it.
            mUpdatedRecords.putAll(committeds);
        }
    }
    
    /**
     * A null depth counts as 0. The new observer starts only while storage is watched, and it
     * replaces and stops any old observer on the same path. A scan is queued for a new path or a
     * deeper depth; a shallower one adds no files to cover.
     */
    private void addObserver(String path, Integer depth) {
        int iDepth = depth ==null ? 0 : depth;
        FileObserverGroup observer = new FileObserverGroup(path, iDepth,
                OBSERVER_MASK);
        observer.setEventListener(this);
        if (mObserverWatching)
            observer.startWatching();
        FileObserverGroup old = mObservers.put(path, observer);
        if (old != null) {
            old.stopWatching();
        }

        if (old == null || old.getDepth() < iDepth) {
            sendMessage(Message.obtain(null, MSG_SCAN_CHANGES, iDepth, 0, path));
        }
    }

    /**
     * Turns a setting item change into flags. onoff scans the new item, rescan cancels and resets
     * old records, move deletes them, and changeNameType relabels them. Added enabled item: onoff.
     * Removed item: move, plus rescan if it was enabled. Enable toggled: onoff when turned on,
     * rescan when turned off. Path changed: both. Depth lowered from 3 to 1: rescan with depth 2,
     * which is item.depth+1; depth raised: onoff. Name or naming type changed: relabel.
     */
    @Override
    public void onSettingChanged(String account, BackupSetting.SettingItem old
            , BackupSetting.SettingItem item) {
        boolean rescan = false
                , onoff = false
                , move = false
                , changeNameType = false;
        int depth = 0;
        if (old == null && item != null) {
            onoff = item.enable;
        } else if (item == null && old != null) {
            rescan = old.enable;
            depth = 0;
            move = true;//setting removed, drop its records
        } else if (old != null && item != null) {
            if (old.enable != item.enable) {
                onoff |= item.enable;
                rescan |= old.enable;
                depth = 0;
            } else if (old.enable) {
                if (!TextUtils.equals(old.absPath, item.absPath)) {
                    rescan |= item.enable;
                    onoff |= item.enable;
                    depth = 0;
                } else if (old.depth != item.depth) {
                    onoff |= old.depth < item.depth;
                    rescan |= old.depth > item.depth;
                    depth = old.depth > item.depth ? item.depth + 1 : 0;
                } else if (old.nameType != item.nameType || 
                        !TextUtils.equals(old.name, item.name)) {
                    changeNameType = true;
                    depth = 0;
                }
            }
        }

        // Flush pending record changes before querying the records
        commitChanges(true);
        
        Set<FileBackupRecord> segs = null;
        // Records are looked up by the old name, path and depth, because they were stored under
        // the old item.
        if (rescan || move) {
            segs = FileBackupRecord.queryWithDepth(mResolver, getBaseUri()
                    , old.name, old.absPath, depth, account);
        }
        
        if (rescan) {
            for (FileBackupRecord r : segs) {
                cancelTranTask(r.getInt("tid"));
                // When the records are about to be deleted there is no point resetting them; their
                // tasks are still cancelled above.
                if (!move) {
                    r.reset();
                    if (r.needCommitChange()) {
                        String key = String.format("%s@%s/%s", account, old.name
                                , r.get("abspath"));
                        addUpdatedRecord(key, r, false);
                    }
                }
            }
        }
        
        if (move) {
            deleteRecords(segs);
        }
        
        String absPath = item == null ? null : item.absPath;
        // Scans the new path for this account only, so files under the newly covered area become
        // records.
        if (onoff) {
            File file = new File(absPath);
            BackupSetting setting = mSettings.get(account);
            HashMap<String, BackupSetting> settings = new HashMap<String, BackupSetting>();
            settings.put(account, setting);
            doScanDirChanges(file, item.depth, settings);
        }
        
        // Every record under the path has its task cancelled and takes the new name and naming
        // type, which makes it upload again under the new remote name.
        if (changeNameType) {
            File file = new File(absPath);
            Set<FileBackupRecord> recs = FileBackupRecord.queryChildren(mResolver
                    , getBaseUri(), file, account);
            
            for (FileBackupRecord obj : recs) {
                cancelTranTask(obj.getInt("tid"));
                obj.resetInfo(item.name, item.nameType);
                if (obj.needCommitChange()) {
                    String key = String.format("%s@%s/%s", account, item.name
                            , obj.get("abspath"));
                    addUpdatedRecord(key, obj, false);
                }
            }
        }
        
        // Paths or depths may have changed, so observers are recomputed; a name-only change leaves
        // them alone.
        if (onoff || rescan) {
            sendMessage(Message.obtain(null, MSG_UPDATE_OBSERVERS));
        }
    }
    
    /**
     * Collects positive ids only and deletes in chunks of 100. Example: 250 ids give three deletes
     * of 100, 100 and 50 ids; the last chunk leaves its unused slots null, since the array is
     * cleared before each copy.
     */
    private void deleteRecords(Set<FileBackupRecord> segs) {
        if (segs == null || segs.isEmpty()) return;
        
        HashSet<Integer> ids = new HashSet<Integer>();
        for (FileBackupRecord r : segs) {
            int id = r.getId();
            if (id > 0) ids.add(id);
        }
        
        //batch operation
        Integer[] idArray = ids.toArray(new Integer[ids.size()]);
        Object[] args = new Object[100];
        for (int i = 0; i < idArray.length; i += args.length) {
            Arrays.fill(args, 0, args.length, null);
            System.arraycopy(idArray, i, args, 0, Math.min(args.length, idArray.length - i));
            String selection = SQLUtility.getSelectionWithTemplete(
                    "%s IN ( %s )"
                    , "_id"
                    , SQLUtility.genInValue(args));
            mResolver.delete(getBaseUri(), selection, null);
        }
    }
    
    private void cancelTranTask(int tid) {
        // A tid of 0 or less means the record has no task.
        if (tid <= 0) return;
        Uri uri = ContentUris.withAppendedId(
                TransProvider.getContentUri(), tid);
        ContentValues value = new ContentValues(1);
        // The task is asked to move to deleted by setting its wanted state; the row is not removed
        // here.
        value.put("dest_state", TransItem.STATE_DELETED);
        mResolver.update(uri, value, null, null);
    }
    
    /**
     * On the first call (fromTrans) the records linked to the tids are updated: completed means
     * synced, failed or deleted means failed with the error code. Progress records are updated
     * next. Without an account, the method runs again with fromTrans false for every tracked
     * account, so the records are not updated twice.
     */
    private void onTransStateChanged(
            boolean fromTrans, String account, int state, int code, int... tids) {
        if (tids == null || tids.length <= 0)
            return;
        
        if (fromTrans) {
            if (state == TransItem.STATE_COMPLETED) {
                HashMap<String, FileBackupRecord> recs = getRecordsByTid(tids);
                if (recs != null) {
                    for (Map.Entry<String, FileBackupRecord> entry : recs.entrySet()) {
                        String key = entry.getKey();
                        FileBackupRecord obj = entry.getValue();
                        obj.synced();
                        addUpdatedRecord(key, obj, false);
                    }
                }
            } else if (state == TransItem.STATE_FAILED 
                    || state == TransItem.STATE_DELETED) {
                HashMap<String, FileBackupRecord> recs = getRecordsByTid(tids);
                if (recs != null) {
                    for (Map.Entry<String, FileBackupRecord> entry : recs.entrySet()) {
                        String key = entry.getKey();
                        FileBackupRecord obj = entry.getValue();
                        obj.syncFailed(code);
                        addUpdatedRecord(key, obj, false);
                    }
                }
            }
        }
        
        if (TextUtils.isEmpty(account)) {
            HashSet<String> accounts;
            synchronized (this) {
                // The key sets are copied under the lock that startManualBackup and its siblings
                // also take.
                accounts = new HashSet<String>(mAutoStates.keySet());
                accounts.addAll(mMaunalStates.keySet());
            }
            for (String a : accounts) {
                onTransStateChanged(false, a, state, code, tids);
            }
        } else {
            // The same tids go to both the manual and the auto record of the account; a record
            // that does not track a tid is left to BackupRecord.update to handle.
            int transBackupState = transBackupState(state);
            onStateChanged(false, account, transBackupState, tids);
            onStateChanged(true, account, transBackupState, tids);
        }
    }
    
    /**
     * Returns null for no tids or no matches. When a pending edit exists under the same key, it
     * replaces the queried row so that the update lands on the newest state; a pending record
     * without a task (tid of 0 or less) is dropped instead, since it no longer belongs to these
     * tasks.
     */
    private HashMap<String, FileBackupRecord> getRecordsByTid(int... tids) {
        if (tids == null || tids.length <= 0) return null;
        
        HashMap<String, FileBackupRecord> recs = null;
        Set<FileBackupRecord> segs = FileBackupRecord.queryByTid(mResolver, getBaseUri(), tids);
        if (segs != null && !segs.isEmpty()) {
            recs = new HashMap<String, FileBackupRecord>();
            fillToMap(segs, recs);
            Iterator<Map.Entry<String, FileBackupRecord>> iter = recs.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, FileBackupRecord> entry = iter.next();
                FileBackupRecord updating = mUpdatedRecords.get(entry.getKey());
                if (updating != null) {
                    if (updating.getInt("tid") <= 0) {
                        iter.remove();
                    } else {
                        entry.setValue(updating);
                    }
                }
            }
        }
        return recs;
    }
    
    /**
     * Maps a transport state to a BackupRecord state; any state not listed counts as uncompleted.
     */
    private static int transBackupState(int state) {
        switch (state) {
        case TransItem.STATE_PAUSED:
            return BackupRecord.STATE_PAUSED;
        case TransItem.STATE_FAILED:
            return BackupRecord.STATE_ERRORED;
        case TransItem.STATE_COMPLETED:
            return BackupRecord.STATE_COMPLETED;
        case TransItem.STATE_DELETED:
            return BackupRecord.STATE_CANCELED;
        }
        return BackupRecord.STATE_UNCOMPLETED;
    }
    
    /**
     * Does nothing when the account has no record of that kind.
     */
    private void onStateChanged(boolean auto, String account, int state, int... tids) {
        BackupRecord rd = auto ? mAutoStates.get(account) : mMaunalStates.get(account);
        if (rd != null) {
            for (int tid : tids) {
                rd.update(tid, state);
            }
            onStateChanged(auto, rd);
        }
    }
    

    @Override
    public void onEvent(FileObserverGroup observer, int event, String name) {
        File file = null;
        if (TextUtils.isEmpty(name)) {
            file = observer.getFile();
        } else {
            file = new File(observer.getFile(), name);
        }
        
        int e = event & OBSERVER_MASK;
        // Files that no longer exist and directories always pass, because a deletion or move must
        // still reach removeBackup. Existing files pass only if the subclass filter accepts them,
        // and readability is not required here.
        if (!file.exists() || file.isDirectory()
                || mFilter.acceptOrg(file)) {
            // The switch matches the masked value exactly, so an event that still carries two
            // masked bits after masking matches no case and is ignored.
            switch(e) {
            case FileObserver.CLOSE_WRITE:
            case FileObserver.MOVED_TO:
                sendMessage(Message.obtain(null, MSG_FILE_CHANGED, e, 0, file));
                break;
            case FileObserver.MOVED_FROM:
            case FileObserver.DELETE:
            case FileObserver.DELETE_SELF:
            case FileObserver.MOVE_SELF:
                sendMessage(Message.obtain(null, MSG_FILE_DELETED, e, 0, file));
                break;
            }
        }
    }
    
    /**
     * One enabled setting item that covers a file. root is the item's absolute path, which is cut
     * off to get the path relative to it.
     */
    private static class TargetItem {
        
        final String account;
        final String name;
        final String root;
        final int nameType;

        public TargetItem(String account, String name, String root, int nameType) {
            this.account = account;
            this.name = name;
            this.root = root;
            this.nameType = nameType;
        }
    }
    
    /**
     * Depth used when a directory itself triggers an observer event.
     */
    private static final int MAX_DEPTH = 10;
    
    /**
     * accept is used for directory listings and also requires a readable regular file; acceptOrg
     * applies only the subclass filter, and a null filter accepts everything.
     */
    private static class FileFilterWapper implements FileFilter {
        
        private final FileFilter mFilter;
        
        public FileFilterWapper(FileFilter filter) {
            mFilter = filter;
        }

        @Override
        public boolean accept(File pathname) {
            return pathname.isFile()
                    && pathname.canRead() 
                    && acceptOrg(pathname);
        }
        
        public boolean acceptOrg(File pathname) {
            return mFilter == null ? true : mFilter.accept(pathname);
        }
    }
    
    /**
     * Builds the verbose log line: the message name, the args only when nonzero, and obj with
     * arrays expanded.
     */
    private static String dumpMsg(Message msg) {
        StringBuilder builder = new StringBuilder();
        builder.append("{ what=");
        builder.append(msgToString(msg.what));
        if (msg.arg1 != 0) {
            builder.append(" arg1=").append(msg.arg1);
        }
        if (msg.arg2 != 0) {
            builder.append(" arg2=").append(msg.arg2);
        }
        if (msg.obj != null) {
            builder.append(" obj=");
            if (msg.obj instanceof Object[]) {
                builder.append(Arrays.toString((Object[]) msg.obj));
            }
            if (msg.obj instanceof int[]) {
                builder.append(Arrays.toString((int[]) msg.obj));
            } else {
                builder.append(msg.obj);
            }                
        }
        builder.append(" }");
        return builder.toString();
    }
    
    /**
     * Handler that keeps count of queued messages per what and in total, so needKeepService can
     * report pending work and removeQueued can cancel a kind of message and subtract it from the
     * count.
     */
    private class BackupHandler extends Handler {

        public BackupHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Number of messages per what that have been sent and not yet dispatched or removed;
         * guarded by the handler's monitor.
         */
        private final SparseIntArray mQueued = new SparseIntArray();
        
        /**
         * Removes every queued message with this what and subtracts its count from the total, in
         * one locked step.
         */
        private synchronized void removeQueued(int what) {
            removeMessages(what);
            mWaittingMsg.addAndGet(-mQueued.get(what));
            mQueued.delete(what);
        }
        
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            synchronized (this) {
                mWaittingMsg.incrementAndGet();
                mQueued.put(msg.what, mQueued.get(msg.what) + 1);
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
        }        
        
        private synchronized void interrupt(int what) {
            // Checked under the same lock that sets mState, so the thread is interrupted only
            // while that exact message is running.
            if (mState == what) {
                getLooper().getThread().interrupt();
            }
        }
        
        @Override
        public void dispatchMessage(Message msg) {
            boolean counted = false;
            try {
                synchronized (this) {
                    int queued = mQueued.get(msg.what);
                    // A message whose count removeQueued has already cleared is not counted, so
                    // the total is never decremented twice for it.
                    counted = queued > 0;
                    if (counted) {
                        mQueued.put(msg.what, queued - 1);
                    }
                    // Clears any interrupt left over from an earlier message so that it cannot cut
                    // short this one.
                    Thread.interrupted();
                    mState = msg.what;
                }
                
                if (LOGV) {
                    Log.v(LOG_TAG, "Handle msg: " + dumpMsg(msg));
                }
                super.dispatchMessage(msg);
            } finally {
                if (counted) {
                    mWaittingMsg.decrementAndGet();
                }
                // Reset after every message, even one that threw, so that a late interrupt does
                // not hit the next message.
                synchronized (this) {
                    mState = STATE_IDEL;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // A logout shares the settings rebuild, which drops accounts that are no longer logged
            // in.
            case MSG_ACCOUNT_LOGOUT:
            case MSG_UPDATE_SETTINGS:
                doUpdateSettings();
                break;
            case MSG_CLEAR_DATA:
                break;
            case MSG_ACCOUNT_LOGINED:
            // A login and a setting change both load or reload that account's setting.
            case MSG_RELOAD_SETTING:
                doReloadSetting((String) msg.obj);
                break;
            case MSG_UPDATE_OBSERVERS:
                doUpdateObservers();
                break;
            case MSG_SCAN_CHANGES:
                // arg1 carries the scan depth and obj the path.
                doScanDirChanges(msg.obj == null ? null : String.valueOf(msg.obj)
                        , msg.arg1);
                break;
            case MSG_FILE_CHANGED:
                doScanChanges((File) msg.obj);
                break;
            case MSG_FILE_DELETED:
                removeBackup((File) msg.obj);
                break;
            case MSG_COMMIT_CHANGES:
                //startBackup.
                commitChanges(true);
                // After a successful flush the other delayed commit messages are no longer needed
                // and are removed; if the flush failed they stay and retry.
                if (mUpdatedRecords.isEmpty()) {
                    removeQueued(MSG_COMMIT_CHANGES);
                }
                break;
            case MSG_BACKUP_START:
                doStartBackup((String) msg.obj, true);
                break;
            case MSG_BACKUP_PAUSE:
                doPauseBackup((String) msg.obj, true);
                break;
            case MSG_BACKUP_STOP:
                doStopBackup((String) msg.obj, true);
                break;
            case MSG_MANUAL_BACKUP_START:
                doStartBackup((String) msg.obj, false);
                break;
            case MSG_MANUAL_BACKUP_PAUSE:
                doPauseBackup((String) msg.obj, false);
                break;
            case MSG_MANUAL_BACKUP_STOP:
                doStopBackup((String) msg.obj, false);
                break;
            case MSG_NETTYPE_CHANGED:
                nettypeChanged((String) msg.obj);
                break;
            case MSG_TRANSPORT_STATE_CHANAGE: {
                String account = msg.getData().getString("IKscService.ACCOUNT");
                onTransStateChanged(true
                        , account, msg.arg1, msg.arg2, (int[]) msg.obj);
                break;
            }
            case MSG_INIT_STATES:
                initService();
                break;
            case MSG_MEDIA_MOUNTED:
                changeObserverState(true);
                break;
            case MSG_MEDIA_UNMOUNTED:
                changeObserverState(false);
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Readable names for the verbose log; an unknown code shows as "unknow(n)".
     */
    private static String msgToString(int msg) {
        String str = null;
        switch (msg) {
        case MSG_ACCOUNT_LOGINED:
            str = "ACCOUNT_LOGINED";
            break;
        case MSG_ACCOUNT_LOGOUT:
            str = "ACCOUNT_LOGOUT";
            break;
        case MSG_CLEAR_DATA:
            str = "CLEAR_DATA";
            break;
        case MSG_UPDATE_SETTINGS:
            str = "UPDATE_SETTINGS";
            break;
        case MSG_RELOAD_SETTING:
            str = "RELOAD_SETTING";
            break;
        case MSG_UPDATE_OBSERVERS:
            str = "UPDATE_OBSERVERS";
            break;
        case MSG_SCAN_CHANGES:
            str = "SCAN_CHANGES";
            break;
        case MSG_FILE_CHANGED:
            str = "FILE_CHANGED";
            break;
        case MSG_FILE_DELETED:
            str = "FILE_DELETED";
            break;
        case MSG_COMMIT_CHANGES:
            str = "COMMIT_CHANGES";
            break;
        case MSG_BACKUP_START:
            str = "BACKUP_START";
            break;
        case MSG_BACKUP_PAUSE:
            str = "BACKUP_PAUSE";
            break;
        case MSG_BACKUP_STOP:
            str = "BACKUP_STOP";
            break;
        case MSG_MANUAL_BACKUP_START:
            str = "MANUAL_BACKUP_START";
            break;
        case MSG_MANUAL_BACKUP_PAUSE:
            str = "MANUAL_BACKUP_PAUSE";
            break;
        case MSG_MANUAL_BACKUP_STOP:
            str = "MANUAL_BACKUP_STOP";
            break;
        case MSG_NETTYPE_CHANGED:
            str = "NETTYPE_CHANGED";
            break;
        case MSG_TRANSPORT_STATE_CHANAGE:
            str = "TRANSPORT_STATE_CHANAGE";
            break;
        case MSG_INIT_STATES:
            str = "INIT_STATES";
            break;
        case MSG_MEDIA_MOUNTED:
            str = "MSG_MEDIA_MOUNTED";
            break;
        case MSG_MEDIA_UNMOUNTED:
            str = "MSG_MEDIA_UNMOUNTED";
            break;
        default:
            str = "unknow(" + msg + ")";
        }
        return str;
    }
    
    /**
     * Prefix for remote backup paths, used by getBackupPath.
     */
    protected abstract String getBackupRoot();
    /**
     * Name of the action that, when received, reloads an account's setting; read once in the
     * constructor.
     */
    protected abstract String getSettingChangedAction();
    /**
     * Filter for files worth backing up; null accepts every file.
     */
    protected abstract FileFilter getFileFilter();
    /**
     * Base tag for this service's tasks; it is read during construction, before subclass fields
     * are set.
     */
    protected abstract String getBackupTag();
    /**
     * Name of the private preference file that stores the per-account flags.
     */
    protected abstract String getPreferenceName();
    /**
     * File from which the account's BackupSetting is loaded.
     */
    protected abstract File getConfigFile(String account);
    /**
     * Content Uri of this service's file records; it is passed to every FileBackupRecord query and
     * write.
     */
    protected abstract Uri getBaseUri();
}
