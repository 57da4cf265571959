/*
 * Runs a file transfer session as an Android service around one shared ShareWrapper instance,
 * either hosting to receive or acting as a client to send. Bound clients call startReceive or
 * startSend, queue items with send, and get progress and completion through ITransferCallback. An
 * unbound start command with the receive action can also start hosting. SDK listeners feed
 * onProgress, onResult and onSendOrReceived, which update the counters, the DataHelper totals and
 * one ongoing notification, and stop unwinds whichever mode mType records.
 */
package com.miui.transfer.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.channel.base.IShareReceiveListener;
import com.lenovo.channel.base.IShareSendListener;
import com.lenovo.channel.base.IUserListener;
import com.lenovo.channel.base.ShareRecord;
import com.lenovo.channel.base.ShareRecord.ItemShareRecord;
import com.lenovo.channel.base.UserInfo;
import com.lenovo.channel.exception.TransmitException;
import com.lenovo.network.base.AbstractServerListener;
import com.lenovo.network.base.INetworkStatusListener;
import com.lenovo.sharesdk.ShareWrapper;
import com.miui.transfer.R;
import com.miui.transfer.activity.ReceiveActivity.ActionType;
import com.miui.transfer.activity.ReceiveActivity.Status;
import com.miui.transfer.utils.FileUtils;
import com.miui.transfer.utils.RemoteFileStore;
import com.miui.transfer.utils.ShareRecordSqliteHelper;
import com.miui.transfer.utils.UriUtils;
import com.miui.transfer.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import miui.analytics.XiaomiAnalytics;
import miui.provider.ExtraSettings;

public class ReceiveService extends Service {

    private ShareWrapper mSdk;

    /**
     * True while a client is bound; it lets startReceive use the sound pairing setting and stops
     * onStartCommand from starting a host.
     */
    private boolean mBound = false;
    private AcceptReceiver mReceiver;
    /**
     * Changed only in send mode as a remote user goes online or offline; decides whether
     * handleIntent sends at once or only queues the items.
     */
    private boolean mConnected = false;
    /**
     * Guards startReceive so its listeners are added and the host is started once; only the
     * receive branch of stop clears it.
     */
    private boolean mServerStarted = false;
    /**
     * Opens ReceiveActivity from every notification this service posts.
     */
    private PendingIntent mNotiIntent;

    private boolean mSound = false;
    private Status mStatus;
    private ActionType mType;

    /**
     * Remote user waiting on the confirmation dialog; the accept and reject handler cases read its
     * id.
     */
    private UserInfo mUserinfo;

    /**
     * Count of non-thumbnail items finished in this session; shown in the finished notification
     * and sent to analytics.
     */
    private int mFinishedNum;
    private int mErrorNum;

    /**
     * The bytes of finished items, the bytes of the item in progress, and the session total from
     * DataHelper; shown progress is mCompletedSize plus mTransfered out of mTotalSize.
     */
    private long mCompletedSize = 0;
    private long mTransfered = 0;
    private long mTotalSize = 0;

    /**
     * Items chosen for sending and not yet finished; the whole list is sent when a remote goes
     * online, and each item is removed once it succeeds.
     */
    private List<ShareRecord.ItemShareRecord> mSendRecords = null;

    private NotificationManager mNotificationManager;

    /**
     * Set by the bound client through setCallback and may be null, so each use checks it first and
     * only logs a RemoteException.
     */
    ITransferCallback mCallback;

    private String mLastFilePath;

    @Override
    public void onCreate() {
        super.onCreate();
        String name = ExtraSettings.System.getDeviceName(this);
        // The wrapper is a process-wide singleton, so it is created only if absent; onDestroy
        // destroys it, so the next onCreate builds a fresh one.
        if (ShareWrapper.getInstance() == null) {
            ShareWrapper.createInstance(getApplicationContext(),
                    Util.getCompleteSubString(name, 18),
                    3, true);
        }
        mSdk = ShareWrapper.getInstance();
        mSdk.setRemoteFileStore(new RemoteFileStore(this));
        // Starting in WAIT makes stop a no-op and lets onStartCommand start receiving.
        mStatus = Status.WAIT;
        mType = ActionType.RECEIVE;
        PreferenceManager.getDefaultSharedPreferences(this);

        mSendRecords = new ArrayList<ShareRecord.ItemShareRecord>();

        mReceiver = new AcceptReceiver();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotiIntent = PendingIntent.getActivity(this, 0, new Intent(this, ReceiveActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an unbound start with the receive action while idle starts hosting; with mBound
        // false, startReceive then starts the host without sound.
        if (!mBound && intent != null
                && "com.miui.transfer.action.receive".equals(intent.getAction())
                && mStatus == Status.WAIT) {
            startReceive();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // not registered: no dialog is pending
        }
        // stop runs before destroyInstance because it removes listeners from, and stops, the
        // wrapper being destroyed.
        stop();
        ShareWrapper.destroyInstance();
        super.onDestroy();
    }

    /**
     * Does nothing when already in WAIT. Otherwise it cancels notification 300 and removes exactly
     * the listeners that startReceive or startSend added for the mode in mType.
     */
    private void stop() {
        if (mStatus != Status.WAIT) {
            mStatus = Status.WAIT;
            mNotificationManager.cancel(300);
            mSdk.enableToneReceiver(false);
            mSdk.enableToneSender(false);

            if (mType == ActionType.RECEIVE) {
                mSdk.removeNetworkStatusListener(mApHostListener);
                mSdk.removeReceiveListener(mDownloadListener);
                try {
                    mSdk.stopHost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared here so a later startReceive adds its listeners and starts the host
                // again.
                mServerStarted = false;
            } else {
                mSdk.removeSendListener(mSendCallback);
                try {
                    mSdk.stopClient();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mSdk.removeUserListener(mUserListener);
        }
    }

    private void startSend() {
        mType = ActionType.SEND;
        mStatus = Status.CLIENT_SCAN;
        // The sound pairing setting defaults to false for sending, but to true in startReceive.
        boolean sound = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingsActivity.KEY_AUTO_PAIR_SENDER, false);
        mSdk.addUserListener(mUserListener);
        mSdk.addSendListener(mSendCallback);
        mSdk.startClient(sound);
        Notification noti = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.wait_send))
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(mNotiIntent)
                .build();
        // Every status notification uses id 300, so each one replaces the last and stop cancels
        // whichever is showing.
        mNotificationManager.notify(300, noti);
        XiaomiAnalytics.getInstance().startSession(this);
        XiaomiAnalytics.getInstance().trackEvent("send");
        XiaomiAnalytics.getInstance().endSession();
    }

    private void startReceive() {
        mType = ActionType.RECEIVE;
        mStatus = Status.HOST_SCAN;
        mSound = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingsActivity.KEY_AUTO_PAIR_SENDER, true);
        // Skipping this block on a repeat call avoids adding the same listeners twice; the
        // notification below is still posted again.
        if (!mServerStarted) {
            mSdk.addNetworkStatusListener(mApHostListener);
            mSdk.addUserListener(mUserListener);
            mSdk.addReceiveListener(mDownloadListener);
            if (mBound)
                mSdk.startHost(mSound);
            else
                mSdk.startHost(false);
            mServerStarted = true;
        }

        Notification noti = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.wait_receive))
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(mNotiIntent)
                .build();
        mNotificationManager.notify(300, noti);
        XiaomiAnalytics.getInstance().startSession(this);
        XiaomiAnalytics.getInstance().trackEvent("receive");
        XiaomiAnalytics.getInstance().endSession();
    }

    /**
     * Integer percent of completed over total; for example 512 of 2048 bytes gives 51200 / 2048 =
     * 25, shown as 25%.
     */
    public void onProgress(long completed, long total, String deviceName) {
        int percent = (int) (completed * 100 / total);

        Notification noti = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setProgress(100, percent, false)
                .setSmallIcon(R.drawable.icon)
                .setContentText(deviceName)
                .setContentInfo(percent + "%")
                .setContentIntent(mNotiIntent)
                .build();
        mNotificationManager.notify(300, noti);
    }

    /**
     * Clearing mSendRecords ends the session's queue, so a later reconnect in send mode does not
     * resend these items.
     */
    public void onCompleted() {
        mStatus = Status.FINISH;
        mSendRecords.clear();

        Notification noti = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.icon)
                .setContentText(String.format(getString(R.string.status_finished),
                        mFinishedNum, DataHelper.getInstance().getTotalNum()))
                .setContentIntent(mNotiIntent)
                .build();
        mNotificationManager.notify(300, noti);
    }

    private void onSendOrReceived(Collection<ShareRecord> items) {
        if (mType == ActionType.SEND)
            mStatus = Status.SEND;
        else
            mStatus = Status.RECEIVE;
        long oldTotalNum = DataHelper.getInstance().getTotalNum();
        DataHelper.getInstance().addRecords(items);

        mTotalSize = DataHelper.getInstance().getTotalSize();
        // Lowers the error count by the number of incoming items that did not raise the DataHelper
        // total. For example, with 5 before, 3 items and 6 after, it subtracts 3 + 5 - 6 = 2, and
        // the clamp below keeps it at zero or above.
        mErrorNum -= items.size() + oldTotalNum - DataHelper.getInstance().getTotalNum();
        if (mErrorNum < 0)
            mErrorNum = 0;

        Log.d("ReceiveService", "on send / receive something " + items + ", totalSize: " + mTotalSize + ", totalNum: " + DataHelper.getInstance().getTotalNum());
    }

    /**
     * Only completed is read; the second argument is not used, so the send listener's id there has
     * no effect. The shown value adds the finished bytes to the current item's bytes, for example
     * 3000 + 500 = 3500 out of mTotalSize.
     */
    private void onProgress(ShareRecord record, long total, long completed) {
        assert (record != null);
        mTransfered = completed;
        onProgress(mCompletedSize + mTransfered, mTotalSize, record.getDeviceName());
        if (mCallback != null) {
            try {
                mCallback.onProgress(mCompletedSize + mTransfered, mTotalSize, record.getDeviceName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Thumbnail results change no counter or record, but they still trigger the finished check
     * below. A success stores the record in SQLite, moves the current item's bytes into
     * mCompletedSize and sets mLastFilePath to the folder for that content type.
     */
    private void onResult(ShareRecord record, boolean succeeded, TransmitException e, boolean isThunm) {
        if (succeeded) {
            if (!isThunm) {
                record.setStatus(ShareRecord.Status.COMPLETED);
                ShareRecordSqliteHelper helper = new ShareRecordSqliteHelper(this);
                helper.insertShareRecord(record);
                helper.close();
                mFinishedNum++;
                mCompletedSize += mTransfered;
                mSendRecords.remove(record);

                mLastFilePath = RemoteFileStore.getRemoteItemDir(
                        record.getItem().getContentType());
            }
        } else if (!isThunm) {
            record.setStatus(ShareRecord.Status.ERROR);
            mErrorNum++;
        }

        // Checked after every result, so the completion notification, callback and analytics
        // follow whichever result makes DataHelper report the session finished.
        if (DataHelper.getInstance().isFinished()) {
            onCompleted();
            if (mCallback != null) {
                try {
                    mCallback.onComplete();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
            XiaomiAnalytics.getInstance().startSession(this);
            XiaomiAnalytics.getInstance().trackEvent("transfer_size", mCompletedSize);
            XiaomiAnalytics.getInstance().trackEvent("transfer_finished", mFinishedNum);
            XiaomiAnalytics.getInstance().trackEvent("transfer_error", mErrorNum);
            XiaomiAnalytics.getInstance().endSession();
        }
    }

    /**
     * Shared plain text is written to a temporary file and loaded as items; it returns null when
     * there is no text.
     */
    private List<ItemShareRecord> loadContentFromIntent(Context context, Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null && !text.isEmpty()) {
            return UriUtils.loadContent(context, FileUtils.createTempFile(text));
        }
        return null;
    }

    /**
     * Takes stream URIs for the two send actions and the data URI for any other action, then adds
     * the text items. It returns null only when both sources return null, and the text items alone
     * when only the URIs give null.
     */
    private List<ItemShareRecord> getSelectedItems(Context context, Intent intent) {
        List<ItemShareRecord> tempRecords;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = (Uri) intent.getExtra(Intent.EXTRA_STREAM);
            tempRecords = UriUtils.loadContent(context, uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            tempRecords = UriUtils.loadContent(context, uris);
        } else {
            Uri uri = intent.getData();
            tempRecords = UriUtils.loadContent(context, uri);
        }

        List<ItemShareRecord> srcRecords = loadContentFromIntent(context, intent);
        if (tempRecords != null) {
            if (srcRecords != null)
                tempRecords.addAll(srcRecords);
            srcRecords = tempRecords;
        }
        return srcRecords;
    }

    public void handleIntent(Intent intent) {
        // A null result does nothing; an empty one posts NO_CONTENT. Otherwise the items are
        // queued and sent at once if connected, or later when a remote goes online.
        List<ShareRecord.ItemShareRecord> selectedRecords = getSelectedItems(this, intent);
        if (selectedRecords != null) {
            if (selectedRecords.isEmpty()) {
                Message msg = mHandler.obtainMessage(NO_CONTENT);
                mHandler.sendMessage(msg);
            } else {
                mSendRecords.addAll(selectedRecords);
                if (mConnected)
                    mSdk.sendItems(selectedRecords, null);
            }
        }
    }

    private static final int SHOW_DIALOG = 3000;
    private static final int NO_CONTENT = 3001;
    private static final int ACCEPT_POSITIVE = 30001;
    private static final int ACCEPT_NEGATIVE = 30002;

    /**
     * Created without a Looper argument, so messages run on the thread that builds the service;
     * the dialog, the toast and the accept answers all go through it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SHOW_DIALOG: {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.miui.transfer.action.accept.positive");
                    filter.addAction("com.miui.transfer.action.accept.negative");
                    // Registered just before the dialog opens; AcceptReceiver unregisters itself
                    // on the first answer.
                    registerReceiver(mReceiver, filter);
                    mUserinfo = (UserInfo) msg.obj;
                    final Intent intent = new Intent(ReceiveService.this, ConfirmAcceptActivity.class);
                    intent.putExtra(Intent.EXTRA_STREAM,
                            String.format(getString(R.string.request_accept), mUserinfo.name));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
                case NO_CONTENT: {
                    // The no-content toast shows only while no remote is connected.
                    if (!mConnected)
                        Toast.makeText(ReceiveService.this, R.string.no_server, Toast.LENGTH_SHORT).show();
                    break;
                }
                case ACCEPT_POSITIVE: {
                    // Mirrors the auto-accept path in mUserListener, using the user saved when the
                    // dialog was shown.
                    mSdk.acceptUser(mUserinfo.id, true);
                    mType = ActionType.RECEIVE;
                    mStatus = Status.RECEIVE;
                    if (mCallback != null)
                        try {
                            mCallback.onStartReceive();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    break;
                }
                case ACCEPT_NEGATIVE: {
                    mSdk.acceptUser(mUserinfo.id, false);
                    break;
                }
            }
        }
    };

    private final INetworkStatusListener mApHostListener = new AbstractServerListener() {

        @Override
        public void onServerStatusChanged(final boolean state) {
            Log.d("ReceiveService", "state = " + state);
        }

    };

    private final IUserListener mUserListener = new IUserListener() {

        @Override
        public void onLocalUserChanged(final UserEventType type, final UserInfo local) {
        }

        @Override
        public void onRemoteUserChanged(final UserEventType type, final UserInfo remote) {
            Log.d("ReceiveService", "on remote user change -> " + remote);
            // In receive mode only a pending remote that comes online is handled: it is accepted
            // at once, or a dialog is asked for when receive confirmation is on (off by default).
            if (mType == ActionType.RECEIVE) {
                if (remote.online && type == UserEventType.ONLINE) {
                    if (remote.pending) {
                        boolean ask = PreferenceManager.getDefaultSharedPreferences(ReceiveService.this)
                                .getBoolean(SettingsActivity.KEY_RECEIVE_CONFIRM, false);
                        if (ask) {
                            final Message msg = mHandler.obtainMessage(SHOW_DIALOG, remote);
                            mHandler.sendMessage(msg);
                        } else {
                            mSdk.acceptUser(remote.id, true);
                            mType = ActionType.RECEIVE;
                            mStatus = Status.RECEIVE;
                            if (mCallback != null)
                                try {
                                    mCallback.onStartReceive();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                }
            } else {
                // In send mode, going offline clears mConnected and coming online sends the whole
                // queued list, including items added by handleIntent before the connection.
                if (!remote.online) {
                    Log.d("ReceiveService", remote.name + " offline");
                    mConnected = false;
                } else if (type == UserEventType.ONLINE) {
                    Log.d("ReceiveService", remote.name + " online");
                    mConnected = true;
                    mSdk.sendItems(mSendRecords, null);
                    if (mCallback != null)
                        try {
                            mCallback.onStartSend();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                }
            }
        }
    };

    /**
     * Forwards receive events to the service methods shared with sending, keeping the thumbnail
     * flag.
     */
    private final IShareReceiveListener mDownloadListener = new IShareReceiveListener() {

        @Override
        public void onProgress(final ShareRecord record, final long total, final long completed) {
            ReceiveService.this.onProgress(record, total, completed);
        }

        @Override
        public void onResult(final ShareRecord record, final boolean successful, final TransmitException error,
                             final boolean isThumbnail) {
            ReceiveService.this.onResult(record, successful, error, isThumbnail);
        }


        @Override
        public void onReceived(Collection<ShareRecord> records) {
            ReceiveService.this.onSendOrReceived(records);
        }
    };

    /**
     * Forwards send events to the same methods; send results always count as non-thumbnail.
     */
    private final IShareSendListener mSendCallback = new IShareSendListener() {

        @Override
        public void onStarted(ShareRecord record, long id) {
        }

        @Override
        public void onProgress(final ShareRecord record, final long id, final long transferred) {
            ReceiveService.this.onProgress(record, id, transferred);
        }

        @Override
        public void onResult(final ShareRecord record, final boolean successful, final TransmitException error) {
            ReceiveService.this.onResult(record, successful, error, false);
        }

        @Override
        public void onSent(Collection<ShareRecord> records) {
            ReceiveService.this.onSendOrReceived(records);
        }

    };

    /**
     * Turns the dialog's positive or negative broadcast into a handler message, so the answer runs
     * where the dialog was started.
     */
    public class AcceptReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // SHOW_DIALOG registers this receiver for each dialog, so each answer unregisters it.
            unregisterReceiver(this);
            if ("com.miui.transfer.action.accept.positive".equals(intent.getAction())) {
                mHandler.sendEmptyMessage(ACCEPT_POSITIVE);
            } else if ("com.miui.transfer.action.accept.negative".equals(intent.getAction())) {
                mHandler.sendEmptyMessage(ACCEPT_NEGATIVE);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Marking the service bound makes a later startReceive use the sound setting and makes
        // onStartCommand ignore receive actions.
        mBound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        return super.onUnbind(intent);
    }

    private ITransferService.Stub mBinder = new ITransferService.Stub() {

        @Override
        public void send(Intent intent) {
            handleIntent(intent);
        }

        @Override
        public void startSend() {
            ReceiveService.this.startSend();
        }

        @Override
        public void startReceive() {
            ReceiveService.this.startReceive();
        }

        @Override
        public void setCallback(ITransferCallback callback) {
            ReceiveService.this.mCallback = callback;
        }

        @Override
        public void stop() {
            ReceiveService.this.stop();
        }

        @Override
        public int getStatus() {
            // Returns enum ordinals, so the client's meaning of these numbers depends on the
            // declaration order of Status and ActionType.
            return mStatus.ordinal();
        }

        @Override
        public int getType() {
            return mType.ordinal();
        }

        @Override
        public String getLastFilePath() {
            // The folder of the last successfully finished item, or null if none has finished yet.
            return mLastFilePath;
        }
    };

}
