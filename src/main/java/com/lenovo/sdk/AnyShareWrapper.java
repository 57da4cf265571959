/*
 * Singleton facade over the sharing stack. It forwards user and share calls to ShareFactory and j,
 * and routes connection and hotspot control through one bu instance by calling switchMode with
 * IDLE, CLIENT, SERVER or DEFAULT. createInstance must run first, since it initializes
 * ShareFactory before building the wrapper, and destroyInstance undoes both. The bu subclass built
 * in the constructor hands its four hooks back to ShareFactory, so starting or connecting at the
 * service level opens the matching ShareFactory server or client. A shared user listener turns off
 * both tone paths once a remote user comes online.
 */
package com.lenovo.sdk;

import android.content.Context;
import android.util.Pair;

import com.lenovo.anyshare.sdk.internal.af;
import com.lenovo.anyshare.sdk.internal.ar;
import com.lenovo.anyshare.sdk.internal.bu;
import com.lenovo.anyshare.sdk.internal.ca;
import com.lenovo.anyshare.sdk.internal.j;
import com.lenovo.channel.base.IRemoteFileStore;
import com.lenovo.channel.base.IShareReceiveListener;
import com.lenovo.channel.base.IShareSendListener;
import com.lenovo.channel.base.IUserListener;
import com.lenovo.channel.base.ShareRecord;
import com.lenovo.channel.base.UserInfo;
import com.lenovo.content.base.ContentType;
import com.lenovo.network.base.IApClientToneListener;
import com.lenovo.network.base.INetworkStatusListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnyShareWrapper {
    public static final String TAG = "SDK.AnyShareWrapper";

    /**
     * Held from createInstance until destroyInstance; getInstance returns null outside that span.
     */
    private static AnyShareWrapper instance;

    private Context appContext;

    private bu service;
    /**
     * True between startClient and stopClient; each of them passes the current value to af before
     * flipping it.
     */
    private AtomicBoolean clientEnabled = new AtomicBoolean(false);

    /**
     * Registered in the constructor and removed in release. A remote ONLINE event switches off
     * both the tone receiver and the tone sender on service.
     */
    IUserListener userListener = new IUserListener() {

        @Override
        public void onRemoteUserChanged(UserEventType type, UserInfo userInfo) {
            if (type == UserEventType.ONLINE) {
                service.enableToneReceiver(false);
                service.enableToneSender(false);
            }
        }

        @Override
        public void onLocalUserChanged(UserEventType type, UserInfo userInfo) {
            // Ignore
        }
    };

    /**
     * Registers userListener and builds service with hooks a to d forwarding to ShareFactory's
     * start, stop, connect and disconnect calls, then puts it in IDLE. The ShareFactory calls rely
     * on its init having run, which createInstance does first.
     */
    private AnyShareWrapper(Context context, String nickname, int headIndex, final boolean autoDisbaleGprs) {
        appContext = context;
        ShareFactory.addUserListener(userListener);
        service = new bu(appContext, nickname, headIndex, autoDisbaleGprs) {
            @Override
            protected void a() {
                ShareFactory.startServer(); // start server
            }

            @Override
            protected void b() {
                ShareFactory.stopServer(); // stop server
            }

            @Override
            protected void c() {
                // Connects to the IP of whatever remote device service reports when this hook
                // runs.
                ShareFactory.connectToServer(getRemoteDevice().getIp());
            }

            @Override
            protected void d() {
                ShareFactory.disconnectFromServer();
            }
        };
        service.switchMode(ca.a.IDLE, true);
        ar.b(TAG, "ShareService Created");
    }

    /**
     * ShareFactory.init comes first because the constructor and its hooks use ShareFactory.
     */
    public static synchronized void createInstance(Context context, String nickname, int headIndex,
            boolean autoDisableGprs) {
        ShareFactory.init(context, nickname, headIndex);
        instance = new AnyShareWrapper(context, nickname, headIndex, autoDisableGprs);
    }

    /**
     * Releases before clearing, so destroyInstance must follow a createInstance.
     */
    public static synchronized void destroyInstance() {
        af.b(instance);
        instance.release();
        instance = null;
    }

    public static synchronized AnyShareWrapper getInstance() {
        return instance;
    }

    /**
     * Detaches the listener and tears down ShareFactory, then switches to DEFAULT. It polls every
     * 50 ms until isSwitchingMode is false, so release returns only after the switch ends; an
     * interrupt is swallowed and polling continues.
     */
    private void release() {
        ShareFactory.removeUserListener(userListener);
        ShareFactory.destroy();
        service.switchMode(ca.a.DEFAULT, true);
        while (service.isSwitchingMode()) {
            ar.b(TAG, "destroy: is in switching mode.");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // IGNORE
            }
        }
        ar.b(TAG, "destroyed");
    }

    // User management

    public void setLocalUser(String nickname, int headIndex) {
        // Updates the local user in both service and ShareFactory so the two copies agree.
        service.setLocalUser(nickname, headIndex);
        ShareFactory.setLocalUser(nickname, headIndex);
    }

    public UserInfo getLocalUser() {
        return j.a();
    }

    public UserInfo getUser(String userId) {
        return j.b(userId);
    }

    public List<UserInfo> listOnlineUsers() {
        return j.c();
    }

    public void addUserListener(IUserListener listener) {
        j.a(listener);
    }

    public void removeUserListener(IUserListener listener) {
        j.b(listener);
    }

    // Share management

    public void setRemoteFileStore(IRemoteFileStore remoteFileStore) {
        ShareFactory.setRemoteFileStore(remoteFileStore);
    }

    public List<ShareRecord> createShareRecords(List<Pair<ContentType, String>> contents) {
        return ShareFactory.createShareRecords(appContext, contents);
    }

    public void sendItems(List<ShareRecord> shareRecords, String userId) {
        ShareFactory.sendItems(shareRecords, userId);
    }

    public void acceptUser(String userId, boolean accept) {
        ShareFactory.acceptUser(userId, accept);
    }

    public void addSendListener(IShareSendListener listener) {
        ShareFactory.addSendListener(listener);
    }

    public void removeSendListener(IShareSendListener listener) {
        ShareFactory.removeSendListener(listener);
    }

    public void addReceiveListener(IShareReceiveListener listener) {
        ShareFactory.addRecieveListener(listener);
    }

    public void removeReceiveListener(IShareReceiveListener listener) {
        ShareFactory.removeRecieveListener(listener);
    }

    public void cancelShareRecord(String userId, String id) {
        ShareFactory.cancelShareRecord(userId, id);
    }

    // Network connection management

    public void startClient(boolean matchRemote) {
        // Passes the flag to af before setting it, then switches to CLIENT; matchRemote goes
        // straight to switchMode.
        af.b(clientEnabled.get());
        clientEnabled.set(true);

        service.switchMode(ca.a.CLIENT, matchRemote);
    }

    /**
     * Mirror of startClient: it checks the flag, clears it and returns to IDLE with matchRemote
     * false.
     */
    public void stopClient() {
        af.a(clientEnabled.get());
        clientEnabled.set(false);

        service.switchMode(ca.a.IDLE, false);
    }

    public void connect(String id) {
        service.connect(id);
    }

    public void disconnect() {
        service.disconnect();
    }

    /**
     * True when the list that listOnlineUsers also returns holds at least one user; an empty list
     * reads as not connected.
     */
    public boolean isConnected() {
        List<UserInfo> users = j.c();
        return users.size() > 0;
    }

    /**
     * The remote device's id is what this reports as the server SSID.
     */
    public String getServerSsid() {
        return service.getRemoteDevice().getId();
    }

    public String getServerUserName() {
        return service.getRemoteDevice().getNickname();
    }

    /**
     * Takes the first online user's id. With an empty list the af check gets false, and get(0)
     * would throw IndexOutOfBoundsException if reached.
     */
    public String getServerUserId() {
        List<UserInfo> users = j.c();
        af.a(users.size() > 0);
        return users.get(0).id;
    }

    public void addNetworkStatusListener(INetworkStatusListener listener) {
        service.addNetworkStatusListener(listener);
    }

    public void removeNetworkStatusListener(INetworkStatusListener listener) {
        service.removeNetworkStatusListener(listener);
    }

    public void addClientToneListener(IApClientToneListener listener) {
        service.registerClientListener(listener);
    }

    public void removeClientToneListener(IApClientToneListener listener) {
        service.unregisterClientListener(listener);
    }

    // AP management

    public void startHost(boolean matchRemote) {
        service.switchMode(ca.a.SERVER, matchRemote);
    }

    /**
     * Returns to IDLE like stopClient but leaves clientEnabled untouched.
     */
    public void stopHost() {
        service.switchMode(ca.a.IDLE, false);
    }

    public boolean isHostEnabled() {
        return service.isHotspotEnabled();
    }

    public String getSelfSsid() {
        return service.getLocalDevice().getId();
    }

    public void enableToneSender(boolean enable) {
        service.enableToneSender(enable);
    }

    public void enableToneReceiver(boolean enable) {
        service.enableToneReceiver(enable);
    }

    public void pause() {
        service.pause();
    }

    public void resume() {
        service.resume();
    }
}
