// Stand-in for the transfer SDK's link layer. The Wi-Fi hotspot is a device this machine lacks, so
// the host "opens" it on loopback: in SERVER mode it announces its name (the SSID it would have) by
// UDP to 127.0.0.1 on the discovery port; in CLIENT mode it listens there and reports the hosts it
// hears as scan results, and connect(ssid) joins the host at the address its announcement came
// from. Sound pairing goes through the given tone sender and receiver (stand-ins too). Status and
// tone listeners are called on the main thread.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

import com.lenovo.network.base.Device;
import com.lenovo.network.base.IApClientToneListener;
import com.lenovo.network.base.INetworkStatusListener;
import com.lenovo.tonesdk.IToneReceiver;
import com.lenovo.tonesdk.IToneSender;
import com.lenovo.tonesdk.ToneReceiverListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZeroTrafficManager {
    private final NetworkListener networkListener;
    private final IToneSender toneSender;
    private final IToneReceiver toneReceiver;
    private final Device localDevice;
    private final List<INetworkStatusListener> statusListeners = new CopyOnWriteArrayList<INetworkStatusListener>();
    private final List<IApClientToneListener> toneListeners = new CopyOnWriteArrayList<IApClientToneListener>();
    /** Hosts heard while scanning, by SSID, with the time each was last heard. */
    private final Map<String, Device> heard = new LinkedHashMap<String, Device>();
    private final Map<String, Long> heardAt = new LinkedHashMap<String, Long>();
    private ConnectionMode.ServerState mode = ConnectionMode.ServerState.IDLE;
    private volatile boolean switching;
    private boolean toneEnabled;
    private Device serverDevice;
    private volatile DatagramSocket socket;

    public ZeroTrafficManager(Context context, NetworkListener networkListener, IToneSender toneSender,
            IToneReceiver toneReceiver, String nickName, int icon, boolean shutdownCellular) {
        this.networkListener = networkListener;
        this.toneSender = toneSender;
        this.toneReceiver = toneReceiver;
        localDevice = new Device("MS-" + UserRegistry.getDeviceId(context).substring(0, 8), nickName, icon);
        localDevice.setIp("127.0.0.1");
    }

    public synchronized void setMode(ConnectionMode.ServerState state) {
        switching = true;
        try {
            if (mode == ConnectionMode.ServerState.SERVER && state != mode) {
                stopAnnouncing();
                enableToneSender(false);
                networkListener.onNetworkStatusChanged(NetworkStatus.SERVER, false);
                notifyStatus(true, false);
            } else if (mode == ConnectionMode.ServerState.CLIENT && state != mode) {
                stopAnnouncing();
                enableToneReceiver(false);
                disconnect();
            }
            if (state == ConnectionMode.ServerState.SERVER && mode != state) {
                mode = state;
                networkListener.onNetworkStatusChanged(NetworkStatus.SERVER, true);
                notifyStatus(true, true);
                announce();
                enableToneSender(true);
            } else if (state == ConnectionMode.ServerState.CLIENT && mode != state) {
                mode = state;
                scan();
                enableToneReceiver(true);
            }
            mode = state;
        } finally {
            switching = false;
        }
    }

    public boolean isSwitching() {
        return switching;
    }

    public synchronized NetworkStatus getNetworkStatus() {
        if (mode == ConnectionMode.ServerState.SERVER) {
            return NetworkStatus.SERVER;
        }
        return serverDevice != null ? NetworkStatus.CLIENT : NetworkStatus.IDLE;
    }

    public void setToneEnabled(boolean enabled) {
        toneEnabled = enabled;
    }

    /** The host plays its name while it waits, if tones are on. */
    public void enableToneSender(boolean enable) {
        if (toneSender == null) {
            return;
        }
        if (enable && toneEnabled && mode == ConnectionMode.ServerState.SERVER) {
            toneSender.start(localDevice.getNickname());
        } else if (!enable && toneSender.isRunning()) {
            toneSender.stop();
        }
    }

    /** A scanning client listens for a host's name, if tones are on. */
    public void enableToneReceiver(boolean enable) {
        if (toneReceiver == null) {
            return;
        }
        if (enable && toneEnabled && mode == ConnectionMode.ServerState.CLIENT) {
            toneReceiver.start(new ToneReceiverListener() {
                @Override
                public void onResult(final String name) {
                    TaskRunner.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            for (IApClientToneListener listener : toneListeners) {
                                listener.onConnecting(name);
                            }
                        }
                    });
                }
            });
        } else if (!enable && toneReceiver.isRunning()) {
            toneReceiver.stop();
        }
    }

    public synchronized Device getServerDevice() {
        return serverDevice;
    }

    public Device getLocalDevice() {
        return localDevice;
    }

    public Device getLocalUser() {
        return localDevice;
    }

    public void setLocalUser(String nickName, int icon) {
        localDevice.setUser(nickName, icon);
    }

    /** Joins the host heard under this SSID; an SSID not heard is a failed connection. */
    public void connect(String ssid) {
        Device device;
        synchronized (this) {
            device = heard.get(ssid);
            if (device == null || serverDevice != null) {
                notifyStatus(false, false);
                return;
            }
            serverDevice = device;
        }
        notifyStatus(false, true);
        networkListener.onNetworkStatusChanged(NetworkStatus.CLIENT, true);
    }

    public void disconnect() {
        synchronized (this) {
            if (serverDevice == null) {
                return;
            }
            serverDevice = null;
        }
        networkListener.onNetworkStatusChanged(NetworkStatus.CLIENT, false);
        notifyStatus(false, false);
    }

    public void addNetworkStatusListener(INetworkStatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeNetworkStatusListener(INetworkStatusListener listener) {
        statusListeners.remove(listener);
    }

    public void addClientToneListener(IApClientToneListener listener) {
        toneListeners.add(listener);
    }

    public void removeClientToneListener(IApClientToneListener listener) {
        toneListeners.remove(listener);
    }

    public boolean isHostEnabled() {
        return mode == ConnectionMode.ServerState.SERVER;
    }

    /** Stops announcing or listening until resume. */
    public synchronized void pause() {
        stopAnnouncing();
    }

    public synchronized void resume() {
        if (mode == ConnectionMode.ServerState.SERVER) {
            announce();
        } else if (mode == ConnectionMode.ServerState.CLIENT) {
            scan();
        }
    }

    private void stopAnnouncing() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void announce() {
        try {
            final DatagramSocket announcer = new DatagramSocket();
            socket = announcer;
            final byte[] data = new JSONObject().put("ssid", localDevice.getId())
                    .put("name", localDevice.getNickname()).put("icon", localDevice.getIcon())
                    .toString().getBytes("UTF-8");
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (socket == announcer) {
                            announcer.send(new DatagramPacket(data, data.length,
                                    InetAddress.getByName("127.0.0.1"), ConnectionManager.getDiscoveryPort()));
                            Thread.sleep(ConnectionManager.getDiscoveryInterval());
                        }
                    } catch (IOException | InterruptedException e) {
                        LogUtils.debug("SDK.ZeroTraffic", "announcing ends: " + e);
                    }
                }
            });
        } catch (IOException | JSONException e) {
            LogUtils.logException("SDK.ZeroTraffic", e);
        }
    }

    private void scan() {
        final DatagramSocket listener;
        try {
            listener = new DatagramSocket(null);
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), ConnectionManager.getDiscoveryPort()));
            listener.setSoTimeout(ConnectionManager.getDiscoveryInterval());
        } catch (IOException e) {
            LogUtils.logException("SDK.ZeroTraffic", e);
            notifyScanFailed();
            return;
        }
        socket = listener;
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (socket == listener) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        listener.receive(packet);
                        JSONObject jo = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                        Device device = new Device(jo.getString("ssid"), jo.getString("name"), jo.getInt("icon"));
                        device.setIp(packet.getAddress().getHostAddress());
                        synchronized (ZeroTrafficManager.this) {
                            heard.put(device.getId(), device);
                            heardAt.put(device.getId(), System.currentTimeMillis());
                        }
                    } catch (SocketTimeoutException e) {
                        // a quiet interval still reports the hosts heard lately
                    } catch (IOException | JSONException e) {
                        LogUtils.debug("SDK.ZeroTraffic", "scanning ends: " + e);
                        return;
                    }
                    notifyScanResult();
                }
            }
        });
    }

    private void notifyScanResult() {
        final List<Device> devices = new ArrayList<Device>();
        long since = System.currentTimeMillis() - 4L * ConnectionManager.getDiscoveryInterval();
        synchronized (this) {
            for (Map.Entry<String, Long> entry : heardAt.entrySet()) {
                if (entry.getValue() >= since) {
                    devices.add(heard.get(entry.getKey()));
                }
            }
        }
        TaskRunner.runOnMain(new Runnable() {
            @Override
            public void run() {
                for (INetworkStatusListener listener : statusListeners) {
                    listener.onScanResult(devices);
                }
            }
        });
    }

    private void notifyScanFailed() {
        TaskRunner.runOnMain(new Runnable() {
            @Override
            public void run() {
                for (INetworkStatusListener listener : statusListeners) {
                    listener.onScanFailed();
                }
            }
        });
    }

    private void notifyStatus(final boolean server, final boolean up) {
        TaskRunner.runOnMain(new Runnable() {
            @Override
            public void run() {
                for (INetworkStatusListener listener : statusListeners) {
                    if (server) {
                        listener.onServerStatusChanged(up);
                    } else {
                        listener.onClientStatusChanged(up);
                    }
                }
            }
        });
    }
}
