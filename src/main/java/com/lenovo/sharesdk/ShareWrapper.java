package com.lenovo.sharesdk;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.lenovo.anyshare.sdk.internal.ShareStats;
import com.lenovo.anyshare.sdk.internal.ActivityChecker;
import com.lenovo.anyshare.sdk.internal.LogUtils;
import com.lenovo.anyshare.sdk.internal.ConnectionMode;
import com.lenovo.anyshare.sdk.internal.NetworkListener;
import com.lenovo.anyshare.sdk.internal.NetworkStatus;
import com.lenovo.anyshare.sdk.internal.HotspotManager;
import com.lenovo.anyshare.sdk.internal.ZeroTrafficManager;
import com.lenovo.channel.base.IRemoteFileStore;
import com.lenovo.channel.base.IShareReceiveListener;
import com.lenovo.channel.base.IShareSendListener;
import com.lenovo.channel.base.IUserListener;
import com.lenovo.channel.base.ShareRecord;
import com.lenovo.channel.base.UserInfo;
import com.lenovo.content.base.ContentType;
import com.lenovo.network.base.IApClientToneListener;
import com.lenovo.network.base.INetworkStatusListener;
import com.lenovo.tonesdk.ToneReceiver;
import com.lenovo.tonesdk.ToneSender;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide wrapper around ShareManager and ZeroTrafficManager. getInstance returns null before
 * createInstance and after destroyInstance.
 */
public class ShareWrapper {
    /**
     * Read and written only in the synchronized static methods.
     */
    private static ShareWrapper instance = null;

    private final Context context;

    private final ZeroTrafficManager shareService;

    /**
     * Pairs startClient with stopClient, so a second start or a stop without a start is rejected.
     */
    private final AtomicBoolean clientRunning = new AtomicBoolean(false);

    /**
     * User listener.
     */
    IUserListener userListener = new IUserListener() {
        @Override
        public void onLocalUserChanged(UserEventType type, UserInfo user) {

        }

        @Override
        public void onRemoteUserChanged(UserEventType type, UserInfo user) {
            // Once a remote user is online, tone sending and receiving are switched off.
            // Statistics are logged only in SERVER or CLIENT status; any other status returns
            // without logging.
            if (type == IUserListener.UserEventType.ONLINE) {
                shareService.enableToneReceiver(false);
                shareService.enableToneSender(false);
                NetworkStatus status = shareService.getNetworkStatus();
                String Event = null;
                if (status == NetworkStatus.SERVER) {
                    Event = "EnabledApServerModel";
                } else if (status == NetworkStatus.CLIENT) {
                    Event = "EnabledApClientModel";
                } else {
                    return;
                }
                ShareStats.getInstance().logEventWithValue(context, Event, Build.MODEL);
            }
        }
    };

    /**
     * Needs ShareManager.init to have run, which createInstance does first, because the callbacks
     * below call into ShareManager.
     */
    private ShareWrapper(Context context, String deviceName, int remoteDrawable,
                         boolean isShutdownCellularWhenReceiving) {
        this.context = context;
        ShareManager.addUserListener(userListener);
        NetworkListener shareListener = new NetworkListener() {

            @Override
            public void onNetworkStatusChanged(NetworkStatus currentStatus, boolean active) {
                // Maps network status to ShareManager. SERVER starts or stops the server, and
                // CLIENT connects to or disconnects from the server device. Other statuses are
                // ignored.
                switch (currentStatus) {
                    case SERVER:
                        if (active) {
                            ShareManager.startServer();
                        } else {
                            ShareManager.stopServer();
                        }
                        break;
                    case CLIENT:
                        if (active) {
                            // Uses the server device's IP; Device leaves ip null unless setIp was
                            // called.
                            ShareManager.connectToServer(shareService.getServerDevice().getIp());
                        } else {
                            ShareManager.disconnectFromServer();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Only ZeroTrafficManager gets the 18-byte name, while ShareManager.init was given the
        // full name.
        String nickName = truncateUserName(deviceName);
        shareService = new ZeroTrafficManager(context, shareListener, new ToneSender(
                context), new ToneReceiver(), nickName, remoteDrawable, isShutdownCellularWhenReceiving);
        // Every instance starts idle, and startHost or startClient moves it out of that state.
        shareService.setMode(ConnectionMode.ServerState.IDLE);
        LogUtils.debug("SDK.ShareWrapper", "ShareService Created");
    }

    /**
     * data collection
     */
    public static void dataCollection(Context context) {
        // Works without createInstance, because initStatistics stores the context when statistics
        // are not yet set up.
        LogUtils.debug("SDK.ShareWrapper", "dispatch data collection!");
        ShareManager.initStatistics(context);
        ShareManager.collectData();
    }

    public static synchronized void createInstance(Context context, String deviceName, int remoteDrawable,
                                                   boolean isShutdownCellularWhenReceiving) {
        // ShareManager must be initialised before the constructor registers its user listener and
        // its network callbacks.
        ShareManager.init(context, deviceName, remoteDrawable);
        instance = new ShareWrapper(context, deviceName, remoteDrawable, isShutdownCellularWhenReceiving);
    }

    public static synchronized void destroyInstance() {
        // Destroying when there is no instance is rejected.
        ActivityChecker.checkNotNull(instance);
        instance.shutdown();
        instance = null;
    }

    public static synchronized ShareWrapper getInstance() {
        return instance;
    }

    private void shutdown() {
        ShareManager.removeUserListener(userListener);
        ShareManager.destroy();
        // wait for switching transition complete
        shareService.setMode(ConnectionMode.ServerState.DEFAULT);
        // Polls every 50 ms. Interrupts are ignored, so this returns only once isSwitching() is
        // false.
        while (shareService.isSwitching()) {
            LogUtils.debug("SDK.ShareWrapper", "destroy: is in switching mode.");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        LogUtils.debug("SDK.ShareWrapper", "destroyed");
    }

    /**
     * Sets config parameters.
     */
    public void setConfigParams(int port, int interval) {
        ShareManager.setConfigParams(port, interval);
    }

    /**
     * Sets local user profile.
     */
    public void setLocalUser(String name, int remoteDrawable) {
        // ZeroTrafficManager gets the truncated name and ShareManager the full one.
        String nickName = truncateUserName(name);
        shareService.setLocalUser(nickName, remoteDrawable);
        ShareManager.setLocalUser(name, remoteDrawable);
    }

    /**
     * Returns local user profile.
     */
    public UserInfo getLocalUser() {
        return ShareManager.getLocalUser();
    }

    /**
     * Returns remote user profile.
     */
    public UserInfo getUser(String userId) {
        return ShareManager.getUser(userId);
    }

    /**
     * Returns online users' profiles.
     */
    public List<UserInfo> listOnlineUsers() {
        return ShareManager.listOnlineUsers();
    }

    /**
     * Adds user listener.
     */
    public void addUserListener(IUserListener listener) {
        ShareManager.addUserListener(listener);
    }

    /**
     * Removes user listener.
     */
    public void removeUserListener(IUserListener listener) {
        ShareManager.removeUserListener(listener);
    }

    /**
     * Sets remote file store.
     */
    public void setRemoteFileStore(IRemoteFileStore remoteFileStore) {
        ShareManager.setRemoteFileStore(remoteFileStore);
    }

    // Share operations

    /**
     * Creates ShareRecord for items. Records can be sent to client.
     */
    public List<ShareRecord.ItemShareRecord> createShareRecords(List<Pair<ContentType, String>> itemIds) {
        return ShareManager.createShareRecords(context, itemIds);
    }

    /**
     * Creates ShareRecord for collection. Records can be sent to client.
     */
    public ShareRecord.CollectionShareRecord createCollectionShareRecord(ContentType collectionType, String id) {
        return ShareManager.createCollectionShareRecord(context, collectionType, id);
    }

    /**
     * Sends a batch of items to client.
     *
     * @param shareRecords records created by {@link #createShareRecords}
     * @param userId       client user id
     * @see #createShareRecords
     */
    public void sendItems(List<ShareRecord.ItemShareRecord> shareRecords, String userId) {
        ShareManager.sendItems(shareRecords, userId);
    }

    /**
     * Sends a collection to client.
     *
     * @param collectionRecord records created by {@link #createCollectionShareRecord}
     * @param userId           client user id
     * @see #createCollectionShareRecord
     */
    public void sendCollection(ShareRecord.CollectionShareRecord collectionRecord, String userId) {
        ShareManager.sendCollection(collectionRecord, userId);
    }

    /**
     * Accept/reject user's request to connect with current server
     */
    public void acceptUser(String userId, boolean isAccept) {
        ShareManager.acceptUser(userId, isAccept);
    }

    /**
     * Adds send listener.
     */
    public void addSendListener(IShareSendListener listener) {
        ShareManager.addSendListener(listener);
    }

    /**
     * Removes send listener.
     */
    public void removeSendListener(IShareSendListener listener) {
        ShareManager.removeSendListener(listener);
    }

    /**
     * Adds receive listener.
     */
    public void addReceiveListener(IShareReceiveListener listener) {
        ShareManager.addRecieveListener(listener);
    }

    /**
     * Removes receive listener.
     */
    public void removeReceiveListener(IShareReceiveListener listener) {
        ShareManager.removeRecieveListener(listener);
    }

    /**
     * Cancels the transmission of a share record. On server side, share records
     * are uniquely identified by {@link ShareRecord#getId}. So only record id
     * is used and user id is not checked. On client side, both user id and
     * record id are needed to identify a record.
     */
    public void cancelShareRecord(String userId, String recordId) {
        ShareManager.cancelShareRecord(userId, recordId);
    }

    // SSID methods (client side)

    /**
     * Starts client.
     */
    public void startClient(boolean playTone) {
        // Starting twice without stopClient in between is rejected.
        ActivityChecker.checkFalse(clientRunning.get());
        clientRunning.set(true);
        shareService.setToneEnabled(playTone);
        shareService.setMode(ConnectionMode.ServerState.CLIENT);
    }

    /**
     * Stops client.
     */
    public void stopClient() {
        // Stopping a client that was not started is rejected.
        ActivityChecker.checkTrue(clientRunning.get());
        clientRunning.set(false);
        shareService.setMode(ConnectionMode.ServerState.IDLE);
    }

    /**
     * Connects to the server with the specified SSID.
     *
     * @param ssidName
     */
    public void connect(String ssidName) {
        shareService.connect(ssidName);
    }

    /**
     * Disconnects from the server.
     */
    public void disconnect() {
        shareService.disconnect();
    }

    /**
     * If the Client connects successfully, it will return true.
     */
    public boolean isConnected() {
        // Connected means at least one user is online; the link itself is not checked.
        return ShareManager.listOnlineUsers().size() > 0;
    }

    /**
     * Returns the server's SSID.
     */
    public String getServerSsid() {
        // The server's SSID is its device id.
        return shareService.getServerDevice().getId();
    }

    /**
     * Returns the server's user name.
     */
    public String getServerUserName() {
        return shareService.getServerDevice().getNickname();
    }

    /**
     * Returns the id of the first online user.
     */
    public String getServerUserId() {
        List<UserInfo> users = ShareManager.listOnlineUsers();
        // The first online user is taken as the server. With nobody online the call is rejected.
        ActivityChecker.checkTrue(users.size() > 0);
        return users.get(0).id;
    }

    /**
     * Adds network status listener.
     */
    public void addNetworkStatusListener(INetworkStatusListener listener) {
        shareService.addNetworkStatusListener(listener);
    }

    /**
     * Removes network status listener.
     */
    public void removeNetworkStatusListener(INetworkStatusListener listener) {
        shareService.removeNetworkStatusListener(listener);
    }

    public void addClientToneListener(IApClientToneListener listener) {
        shareService.addClientToneListener(listener);
    }

    public void removeClientToneListener(IApClientToneListener listener) {
        shareService.removeClientToneListener(listener);
    }

    /**
     * Checks whether AP mode is supported.
     */
    public boolean isSupportAP() {
        return HotspotManager.isSupport2();
    }

    /**
     * Starts host.
     */
    public void startHost(boolean playTone) {
        // Unlike startClient there is no running flag, so repeated calls just set SERVER mode
        // again.
        shareService.setToneEnabled(playTone);
        shareService.setMode(ConnectionMode.ServerState.SERVER);
    }

    /**
     * Stops host.
     */
    public void stopHost() {
        shareService.setMode(ConnectionMode.ServerState.IDLE);
    }

    /**
     * Returns true if the host is enabled.
     */
    public boolean isHostEnabled() {
        return shareService.isHostEnabled();
    }

    /**
     * Returns SSID.
     */
    public String getSelfSsid() {
        // The own SSID is the local device id.
        return shareService.getLocalDevice().getId();
    }

    /**
     * Enables sound sending.
     */
    public void enableToneSender(boolean enable) {
        shareService.enableToneSender(enable);
    }

    /**
     * Enables sound receiving.
     */
    public void enableToneReceiver(boolean enable) {
        shareService.enableToneReceiver(enable);
    }

    /**
     * Pauses services.
     */
    public void pause() {
        shareService.pause();
    }

    /**
     * Resumes services.
     */
    public void resume() {
        shareService.resume();
    }

    /**
     * report pause event
     */
    public void onPause() {
        ShareManager.reportEvent("Pause");
    }

    /**
     * report resume event
     */
    public void onResume() {
        ShareManager.reportEvent("Resume");
    }

    // Truncates the name to at most 18 bytes in UTF-8, keeping whole characters.
    private static String truncateUserName(String name) {
        int len = 0;
        try {
            // A null name throws here. If UTF-8 were unsupported, len would stay 0 and the name
            // would be returned as is.
            len = name.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            //do nothing
        }
        if (len > 18) {
            len = 0;
            String result = new String();
            for (int i = 0; i < name.length(); i += Character.charCount(name.codePointAt(i))) {
                try {
                    // Per-character byte count: 1 for ASCII, 2 for "é" and 3 for most CJK
                    // characters.
                    len += String.valueOf(Character.toChars(name.codePointAt(i))).getBytes("UTF-8").length;
                } catch (UnsupportedEncodingException e) {
                    //do nothing
                }
                // Stops at the first character that would pass 18 bytes. Example: from ten 2-byte
                // characters, nine are kept, giving 18 bytes.
                if (len > 18) {
                    break;
                } else {
                    result += String.valueOf(Character.toChars(name.codePointAt(i)));
                }
            }
            name = result;
        }
        return name;
    }
}
