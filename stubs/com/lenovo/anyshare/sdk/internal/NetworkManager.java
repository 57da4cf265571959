// Stand-in for the transfer SDK's network watcher: logs connectivity changes while started
// (the links it would react to are Wi-Fi devices this machine lacks).
package com.lenovo.anyshare.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class NetworkManager {
    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.debug("SDK.NetworkManager", "connectivity changed: " + intent.getExtras());
        }
    };
    private boolean started;

    public NetworkManager(Context context) {
        this.context = context;
    }

    public synchronized void start() {
        if (!started) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            started = true;
        }
    }

    public synchronized void stop() {
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
    }
}
