// Stand-in for the transfer SDK's connection layer: binds the message channel, greets peers
// (a client sends its user, the server's app accepts or declines it) and tracks who is online.
// It also keeps the discovery settings the link layer announces and listens with.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

import com.lenovo.channel.base.IUserListener;
import com.lenovo.channel.base.UserInfo;
import com.lenovo.httpserver.HttpServer;
import com.lenovo.httpserver.HttpServlet;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;

public class ConnectionManager implements MessageChannel.Listener {
    private static volatile int port = 55283;
    private static volatile int discoveryPort = 55285;
    private static volatile int discoveryInterval = 500;
    private final Context context;
    private final HttpServer httpServer;
    private MessageChannel channel;

    public ConnectionManager(Context context) {
        this.context = context;
        httpServer = new HttpServer(context);
    }

    public void setDiscoveryPort(int port) {
        discoveryPort = port;
    }

    public void setDiscoveryInterval(int interval) {
        discoveryInterval = interval;
    }

    /** The channel's port, and the discovery port, as ConfigInitializer reads them. */
    static void setPorts(int channelPort, int discovery) {
        port = channelPort;
        discoveryPort = discovery;
    }

    static int getDiscoveryPort() {
        return discoveryPort;
    }

    static int getDiscoveryInterval() {
        return discoveryInterval;
    }

    public int getPort() {
        return port;
    }

    /** The role of the bound channel while started, else null. */
    public synchronized MessageChannel.Role getMode() {
        return channel == null ? null : channel.getRole();
    }

    public synchronized void bindChannel(MessageChannel messageChannel) {
        channel = messageChannel;
        channel.addListener(this);
    }

    public synchronized void start() {
        channel.open();
        if (channel.getRole() == MessageChannel.Role.SERVER) {
            httpServer.start(port + 1);
        }
    }

    public synchronized void stop() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        httpServer.stop();
    }

    public void addServlet(HttpServlet servlet) {
        httpServer.addServlet(servlet);
    }

    /** Answers a peer's hello; a declined peer is sent off. */
    public void acceptUser(final String userId, final boolean accept) {
        final MessageChannel bound = channel;
        final MessageChannel.Peer peer = bound == null ? null : bound.findPeer(userId);
        final UserInfo user = UserRegistry.getUser(userId);
        if (peer == null || user == null) {
            return;
        }
        user.pending = false;
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    peer.send(new JSONObject().put("t", "accept").put("ok", accept)
                            .put("user", UserRegistry.getLocalUser().toJSON()));
                } catch (IOException | JSONException e) {
                    LogUtils.logException("SDK.ConnectionManager", e);
                }
                if (!accept) {
                    peer.close();
                }
            }
        });
    }

    @Override
    public void onConnected(MessageChannel.Peer peer) {
        if (peer == null || channel == null || channel.getRole() != MessageChannel.Role.CLIENT) {
            return;
        }
        try {
            peer.send(new JSONObject().put("t", "hello").put("user", UserRegistry.getLocalUser().toJSON()));
        } catch (IOException | JSONException e) {
            LogUtils.logException("SDK.ConnectionManager", e);
        }
    }

    @Override
    public void onMessage(MessageChannel.Peer peer, JSONObject message, DataInputStream in) throws IOException {
        String type = message.optString("t");
        if (!"hello".equals(type) && !"accept".equals(type)) {
            return;
        }
        UserInfo user;
        try {
            user = UserInfo.fromJSON(message.getJSONObject("user"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        peer.userId = user.id;
        if ("hello".equals(type)) {
            user.online = true;
            user.pending = true;
            UserRegistry.updateRemoteUser(user, IUserListener.UserEventType.ONLINE);
        } else if (message.optBoolean("ok")) {
            user.online = true;
            UserRegistry.updateRemoteUser(user, IUserListener.UserEventType.ONLINE);
        } else {
            UserRegistry.updateRemoteUser(user, IUserListener.UserEventType.OFFLINE);
            peer.close();
        }
    }

    @Override
    public void onDisconnected(MessageChannel.Peer peer) {
        UserInfo user = UserRegistry.getUser(peer.userId);
        if (user != null && user.online) {
            user.online = false;
            UserRegistry.updateRemoteUser(user, IUserListener.UserEventType.OFFLINE);
        }
    }
}
