package com.lenovo.sharesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.lenovo.anyshare.sdk.internal.ShareStats;
import com.lenovo.anyshare.sdk.internal.ActivityChecker;
import com.lenovo.anyshare.sdk.internal.LogUtils;
import com.lenovo.anyshare.sdk.internal.AppContextHolder;
import com.lenovo.anyshare.sdk.internal.InfoCollector;
import com.lenovo.anyshare.sdk.internal.SettingsStore;
import com.lenovo.anyshare.sdk.internal.ShareRegistry;
import com.lenovo.anyshare.sdk.internal.ContentLoader;
import com.lenovo.anyshare.sdk.internal.AppInfoCollector;
import com.lenovo.anyshare.sdk.internal.NetworkManager;
import com.lenovo.anyshare.sdk.internal.ConnectionManager;
import com.lenovo.anyshare.sdk.internal.MessageChannelFactory;
import com.lenovo.anyshare.sdk.internal.ShareTransfer;
import com.lenovo.anyshare.sdk.internal.UserRegistry;
import com.lenovo.anyshare.sdk.internal.ConfigInitializer;
import com.lenovo.anyshare.sdk.internal.RemoteFileStoreHolder;
import com.lenovo.anyshare.sdk.internal.MessageChannel;
import com.lenovo.anyshare.sdk.internal.ServerEndpoint;
import com.lenovo.channel.base.IRemoteFileStore;
import com.lenovo.channel.base.IShareReceiveListener;
import com.lenovo.channel.base.IShareSendListener;
import com.lenovo.channel.base.IUserListener;
import com.lenovo.channel.base.ShareCollection;
import com.lenovo.channel.base.ShareRecord;
import com.lenovo.channel.base.UserInfo;
import com.lenovo.content.base.ContentContainer;
import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentType;
import com.lenovo.httpserver.HttpServlet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static facade over the sharing components. init must run first, because most methods dereference
 * connectionManager, shareTransfer or networkManager, and these stay null until then.
 */
public final class ShareManager {
    private static Context appContext;
    private static ConnectionManager connectionManager = null;
    private static ShareTransfer shareTransfer = null;
    private static NetworkManager networkManager = null;
    /**
     * Seeded with the start time and shared by reportIfDue and randomInRange.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Guards only the statistics setup. init itself has no guard, so each call builds new
     * managers.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    private ShareManager() {
    }

    static void initStatistics(Context context) {
        // compareAndSet lets exactly one caller set up statistics per cycle, whether it comes from
        // init or from dataCollection. destroy clears the flag.
        if (initialized.compareAndSet(false, true)) {
            appContext = context;
            ShareStats.enabled = true;
            String packageName = appContext.getPackageName();
            // An empty package name becomes "unknown", so the label below never starts with an
            // empty name.
            if (TextUtils.isEmpty(packageName)) {
                packageName = "unknown";
            }
            String packageVersion = "";
            try {
                PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(
                        appContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                if (packageInfo != null) {
                    packageVersion = packageInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package leaves the version empty, which falls through to the
                // "_unknown" label.
                LogUtils.warn("SDK.ShareManager", "not find package info with:" + packageName);
            }
            // Example: package "com.example.app" with version "1.2" gives "com.example.app_1.2".
            // With no version name it gives "com.example.app_unknown".
            if (TextUtils.isEmpty(packageVersion)) {
                packageVersion = packageName + "_unknown";
            } else {
                packageVersion = packageName + "_" + packageVersion;
            }
            List<InfoCollector> infoCollectors = new ArrayList<InfoCollector>();
            infoCollectors.add(new AppInfoCollector(context, "YOUR_ANALYTICS_APP_KEY", packageName,
                    4020238, packageVersion));
            ShareStats.getInstance().init(context, infoCollectors);
        }
    }

    /**
     * reportIfDue runs first, so an event it logs goes out in this flush.
     */
    static void collectData() {
        reportIfDue();
        ShareStats.getInstance().flush();
    }

    static void reportEvent(String eventId) {
        // appContext is null until init or initStatistics has run.
        ShareStats.getInstance().logEvent(appContext, eventId);
    }

    /**
     * Initializes the SDK. This method must be called once at start.
     *
     * @param context application context
     * @param name    nickname of user
     * @param avatar  avatar id of user
     */
    public static void init(Context context, String name, int avatar) {
        // appContext keeps the caller's context; only AppContextHolder gets the application
        // context. Statistics are set up before anything logs, so the closing InitSuccess event
        // reaches an initialised ShareStats.
        appContext = context;
        AppContextHolder.set(appContext.getApplicationContext());
        initStatistics(context);
        int os_sdk = Build.VERSION.SDK_INT;
        int screenWidthPixels = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeightPixels = context.getResources().getDisplayMetrics().heightPixels;
        String locale = "android";
        String product_model = Build.MODEL;
        String deviceId = UserRegistry.getDeviceId(context);
        String packageName = appContext.getPackageName();
        // channel is the package name with an "unknown" fallback, while packageName itself is
        // passed on even when empty.
        String channel = packageName;
        if (TextUtils.isEmpty(channel)) {
            channel = "unknown";
        }
        UserRegistry.registerLocalUser(deviceId, name, avatar, packageName,
                4020238, os_sdk, screenWidthPixels,
                screenHeightPixels, locale, product_model, channel);
        ConfigInitializer.init(appContext);
        ShareRegistry.getInstance().register(appContext);
        connectionManager = new ConnectionManager(appContext);
        // shareTransfer takes the connectionManager, so that must be built first.
        shareTransfer = new ShareTransfer(appContext, connectionManager, null);
        networkManager = new NetworkManager(appContext);
        networkManager.start();
        ShareStats.getInstance().logEvent(context, "InitSuccess");
    }

    public static void setConfigParams(int discoveryPort, int discoveryInterval) {
        // Only valid after init, because the values are applied through connectionManager.
        ActivityChecker.checkNotNull(connectionManager);
        connectionManager.setDiscoveryPort(discoveryPort);
        connectionManager.setDiscoveryInterval(discoveryInterval);
    }

    /**
     * Sets remote file store
     *
     * @param remoteFileStore remote file store
     */
    public static void setRemoteFileStore(IRemoteFileStore remoteFileStore) {
        RemoteFileStoreHolder.set(remoteFileStore);
    }

    /**
     * Destroys SDK resources.
     */
    public static void destroy() {
        // Clearing initialized lets a later init or dataCollection set statistics up again. The
        // managers are stopped but stay assigned.
        ShareRegistry.getInstance().unregister();
        initialized.set(false);
        if (connectionManager.getMode() != null) {
            shareTransfer.unbindChannel();
            connectionManager.stop();
        }
        networkManager.stop();
        ShareStats.stop();
    }

    // User interfaces

    /**
     * Sets local user profile.
     */
    public static void setLocalUser(String name, int avatar) {
        UserRegistry.setLocalUserName(name);
        UserRegistry.setLocalUserIcon(avatar);
    }

    /**
     * Returns local user profile.
     */
    public static UserInfo getLocalUser() {
        return UserRegistry.getLocalUser();
    }

    /**
     * Returns remote user profile.
     */
    public static UserInfo getUser(String userId) {
        return UserRegistry.getUser(userId);
    }

    /**
     * Returns online users' profiles.
     */
    public static List<UserInfo> listOnlineUsers() {
        return UserRegistry.listOnlineUsers();
    }

    /**
     * Adds user listener.
     */
    public static void addUserListener(IUserListener listener) {
        UserRegistry.addUserListener(listener);
    }

    /**
     * Removes user listener.
     */
    public static void removeUserListener(IUserListener listener) {
        UserRegistry.removeUserListener(listener);
    }

    // Following methods are called in pair.
    // 1. On server side, call startServer, ... , stopServer
    // 2. On client side, call connectToServer, ... , disconnectFromServer
    // 3. On server side, call acceptUser(userId, true) to accept user

    // startServer ... stopServer

    /**
     * Starts the server.
     */
    public static void startServer() {
        // A server can only start while no mode is set, so a server or client that was never
        // stopped is rejected. A null host with the configured port makes the endpoint for a
        // server.
        ActivityChecker.checkTrue(connectionManager.getMode() == null);
        ServerEndpoint serverEndpoint = new ServerEndpoint(null, connectionManager.getPort());
        MessageChannel messageChannel = MessageChannelFactory.create(MessageChannel.Role.SERVER, appContext,
                serverEndpoint);
        // The same channel goes to shareTransfer and to connectionManager before start().
        shareTransfer.bindChannel(messageChannel);
        connectionManager.bindChannel(messageChannel);
        connectionManager.start();
        ShareStats.getInstance().logEvent(appContext, "StartServer", UserRegistry.getLocalUserId());
    }

    /**
     * Stops the server.
     */
    public static void stopServer() {
        // There is no mode check here; the teardown matches disconnectFromServer.
        shareTransfer.unbindChannel();
        connectionManager.stop();
        ShareStats.getInstance().logEvent(appContext, "StopServer", UserRegistry.getLocalUserId());
    }

    // connectToServer ... disconnectFromServer

    /**
     * Client connects to server by its IP address.
     */
    public static void connectToServer(String serverIp) {
        // Same rule as startServer: no mode may be active.
        ActivityChecker.checkTrue(connectionManager.getMode() == null);
        ServerEndpoint serverEndpoint = new ServerEndpoint(serverIp, connectionManager.getPort());
        MessageChannel messageChannel = MessageChannelFactory.create(MessageChannel.Role.CLIENT, appContext,
                serverEndpoint);
        shareTransfer.bindChannel(messageChannel);
        connectionManager.bindChannel(messageChannel);
        connectionManager.start();
        ShareStats.getInstance().logEvent(appContext, "ConnectToServer", UserRegistry.getLocalUserId());
    }

    /**
     * Disconnects from server.
     */
    public static void disconnectFromServer() {
        shareTransfer.unbindChannel();
        connectionManager.stop();
        ShareStats.getInstance().logEvent(appContext, "DisconnectFromServer", UserRegistry.getLocalUserId());
    }

    /**
     * Accept/reject user's request to connect with current server
     */
    public static void acceptUser(String userId, boolean isAccept) {
        // Only valid in server mode; a client or idle state is rejected.
        ActivityChecker.checkTrue(connectionManager.getMode() == MessageChannel.Role.SERVER);
        connectionManager.acceptUser(userId, isAccept);
    }

    // Share interfaces

    /**
     * Creates ShareRecord for item. Record can be sent to client.
     */
    public static ShareRecord.ItemShareRecord createShareRecord(Context context, ContentType contentType, String itemId) {
        ContentItem item = ContentLoader.loadItem(context, contentType, itemId);
        if (item == null) {
            // An item that cannot be loaded gives null rather than an exception.
            return null;
        }
        return ShareRecord.ItemShareRecord.create(ShareRecord.ShareType.SEND, item);
    }

    /**
     * Creates ShareRecord for collection. Record can be sent to client.
     */
    public static ShareRecord.CollectionShareRecord createCollectionShareRecord(Context context,
                                                                                ContentType itemType, String collectionId) {
        ContentContainer container = ContentLoader.loadContainer(context, itemType,
                collectionId);
        if (container == null) {
            return null;
        }
        ShareCollection collection = ShareCollection.create(container);
        return ShareRecord.CollectionShareRecord.create(ShareRecord.ShareType.SEND, collection);
    }

    /**
     * Creates ShareRecords for items in batch. Records can be sent to client.
     */
    public static List<ShareRecord.ItemShareRecord> createShareRecords(Context context, List<Pair<ContentType, String>> itemIds) {
        List<ShareRecord.ItemShareRecord> shareRecords = new ArrayList<ShareRecord.ItemShareRecord>();
        // Items that fail to load are skipped, so the result can be shorter than the input. An
        // empty input gives an empty list.
        for (Pair<ContentType, String> itemId : itemIds) {
            ShareRecord.ItemShareRecord shareRecord = createShareRecord(context, itemId.first, itemId.second);
            if (shareRecord != null) {
                shareRecords.add(shareRecord);
            }
        }
        return shareRecords;
    }

    /**
     * Sends a batch of items to client.
     *
     * @param shareRecords records created by {@link #createShareRecord} or {@link #createShareRecords}
     * @param userId       client user id
     * @see #createShareRecord
     * @see #createShareRecords
     */
    public static void sendItems(List<ShareRecord.ItemShareRecord> shareRecords, String userId) {
        shareTransfer.sendItems(shareRecords, userId);
    }

    /**
     * Sends a collection to client.
     *
     * @param collectionRecord records created by {@link #createCollectionShareRecord}
     * @param userId           client user id
     * @see #createCollectionShareRecord
     */
    public static void sendCollection(ShareRecord.CollectionShareRecord collectionRecord, String userId) {
        shareTransfer.sendCollection(collectionRecord, userId);
    }

    /**
     * Adds share listener
     */
    public static void addSendListener(IShareSendListener listener) {
        shareTransfer.addSendListener(listener);
    }

    /**
     * Removes share listener.
     */
    public static void removeSendListener(IShareSendListener listener) {
        shareTransfer.removeSendListener(listener);
    }

    /**
     * Adds receive listener
     */
    public static void addRecieveListener(IShareReceiveListener listener) {
        shareTransfer.addReceiveListener(listener);
    }

    /**
     * Removes receive listener
     */
    public static void removeRecieveListener(IShareReceiveListener listener) {
        shareTransfer.removeReceiveListener(listener);
    }

    /**
     * Cancels the transmission of a share record. On server side, share records are uniquely identified by {@link
     * ShareRecord#getId}. So only record id is used and user id is not checked.
     * <p/>
     * On client side, both user id and record id are needed to identify a record.
     */
    public static void cancelShareRecord(String userId, String recordId) {
        // Both cancels always run. The first uses the record id alone, as the server side needs,
        // and the second uses record and user id, as the client side needs.
        shareTransfer.cancelRecord(recordId);
        // For client
        shareTransfer.cancelRecord(recordId, userId);
        ShareStats.getInstance().logEvent(appContext, "CancelShare");
    }


    public static void addServlet(HttpServlet servlet) {
        connectionManager.addServlet(servlet);
    }

    /**
     * Schedules an occasional extra "InitSuccess" event and does nothing while ShareStats still
     * counts events. The first call stores "fs" 3 to 7 days ahead (259200000 to 604800000 ms) and
     * returns. Later calls go on only once now is past "fs", "et" and "ct".
     */
    private static void reportIfDue() {
        if (ShareStats.getInstance().getEventCount() > 0) {
            return;
        }
        SettingsStore preferenceStore = new SettingsStore(appContext, "de");
        long now = System.currentTimeMillis();
        long firstStartInterval = 0;
        long firstStartTime = preferenceStore.getLong("fs", 0);
        // "fs" holds a time in the future, not the actual first launch; 0 means nothing is stored
        // yet.
        if (firstStartTime == 0) {// First launch
            // Calculates phone first start time
            firstStartInterval = randomInRange(259200000L, (long) 604800000L);
            preferenceStore.putLong("fs", now + firstStartInterval);
        } else {
            long nextReportTime = preferenceStore.getLong("et", 0);
            long coolStart = preferenceStore.getLong("ct", 0);
            // Unset "et" and "ct" read as 0, so they never block. Example ratio: 15 days past "fs"
            // gives 15 / 30 = 0.5. From 30 days on the ratio is at least 1 and the event is always
            // logged.
            if (now - firstStartTime > 0 && now - nextReportTime > 0 && now - coolStart > 0) {
                // Calculates the possibility of report event
                double ratio = (double) (now - firstStartTime) / ((double) 86400000L * 30);
                // Rolls a die, determines whether or not to report this event.
                if (random.nextDouble() < ratio) {
                    ShareStats.getInstance().logEvent(appContext, "InitSuccess");
                    // The next report may come 28 to 112 days later (2419200000 to 9676800000 ms).
                    preferenceStore.putLong("et", (randomInRange(2419200000L, (long) 9676800000L) + now));
                }
                // "ct" moves one day ahead whether or not the roll succeeded, so there is at most
                // one roll per day.
                preferenceStore.putLong("ct", (86400000L + now));
            }
        }
    }

    private static long randomInRange(long min, long max) {
        // nextDouble lies in [0, 1), but rounding can still give max. Example: min 10, max 20 and
        // uniform 0.97 give 19.7, which rounds to 20.
        double uniform = random.nextDouble();
        double x = uniform * (max - min) + min;
        return Math.round(x);
    }

}
