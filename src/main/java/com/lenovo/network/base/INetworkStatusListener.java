package com.lenovo.network.base;

import java.util.List;

/**
 * Network status listener.
 */
public interface INetworkStatusListener {
    /**
     * When the network status is changed to server mode, this method will be
     * called.
     *
     * @param enable
     */
    void onServerStatusChanged(boolean enable);

    /**
     * When the network status is changed to client mode, this method will be
     * called.
     *
     * @param connected
     */
    void onClientStatusChanged(boolean connected);

    /**
     * When scanning result is returned, this method will be called.
     *
     * @param availableServers
     */
    void onScanResult(List<Device> availableServers);

    /**
     * When scanning is failed due to some reason, this method will be called.
     */
    void onScanFailed();
}
