// Stand-in for the transfer SDK's message channel: TCP on loopback. A server accepts peers on
// 127.0.0.1, a client connects to its endpoint. Each message is a JSON header (length and UTF-8
// bytes), which may be followed by as many raw bytes as its "len" says.
package com.lenovo.anyshare.sdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageChannel {
    public enum Role { SERVER, CLIENT }

    public interface Listener {
        void onConnected(Peer peer);

        void onMessage(Peer peer, JSONObject message, DataInputStream in) throws IOException;

        void onDisconnected(Peer peer);
    }

    public static class Peer {
        private final Socket socket;
        private final DataOutputStream out;
        volatile String userId;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public synchronized void send(JSONObject message, byte[] data, int length) throws IOException {
            byte[] header = message.toString().getBytes("UTF-8");
            out.writeInt(header.length);
            out.write(header);
            if (data != null) {
                out.write(data, 0, length);
            }
            out.flush();
        }

        public void send(JSONObject message) throws IOException {
            send(message, null, 0);
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtils.logException("SDK.MessageChannel", e);
            }
        }
    }

    private final Role role;
    private final ServerEndpoint endpoint;
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final List<Peer> peers = new CopyOnWriteArrayList<Peer>();
    private volatile ServerSocket serverSocket;
    private volatile boolean open;

    MessageChannel(Role role, ServerEndpoint endpoint) {
        this.role = role;
        this.endpoint = endpoint;
    }

    public Role getRole() {
        return role;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public Peer findPeer(String userId) {
        for (Peer peer : peers) {
            if (userId != null && userId.equals(peer.userId)) {
                return peer;
            }
        }
        return null;
    }

    public void open() {
        open = true;
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (role == Role.SERVER) {
                        serverSocket = new ServerSocket();
                        serverSocket.setReuseAddress(true);
                        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), endpoint.getPort()));
                        while (open) {
                            final Socket socket = serverSocket.accept();
                            TaskRunner.execute(new Runnable() {
                                @Override
                                public void run() {
                                    serve(socket);
                                }
                            });
                        }
                    } else {
                        serve(new Socket(endpoint.getHost(), endpoint.getPort()));
                    }
                } catch (IOException e) {
                    LogUtils.debug("SDK.MessageChannel", role + " channel ends: " + e);
                }
            }
        });
    }

    public void close() {
        open = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            LogUtils.logException("SDK.MessageChannel", e);
        }
        for (Peer peer : peers) {
            peer.close();
        }
    }

    private void serve(Socket socket) {
        Peer peer;
        try {
            peer = new Peer(socket);
        } catch (IOException e) {
            LogUtils.logException("SDK.MessageChannel", e);
            return;
        }
        peers.add(peer);
        if (!open) {
            peer.close();
        }
        for (Listener listener : listeners) {
            listener.onConnected(peer);
        }
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                byte[] header = new byte[in.readInt()];
                in.readFully(header);
                JSONObject message = new JSONObject(new String(header, "UTF-8"));
                for (Listener listener : listeners) {
                    listener.onMessage(peer, message, in);
                }
            }
        } catch (IOException | JSONException e) {
            LogUtils.debug("SDK.MessageChannel", "peer " + peer.userId + " gone: " + e);
        } finally {
            peer.close();
            peers.remove(peer);
            for (Listener listener : listeners) {
                listener.onDisconnected(peer);
            }
        }
    }
}
