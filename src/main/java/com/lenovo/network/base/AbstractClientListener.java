/*
 * Base INetworkStatusListener for the client side: subclasses must handle scan results, scan
 * failures and client connection changes, while server status changes fall through to an empty
 * default.
 */
package com.lenovo.network.base;

import java.util.List;

/**
 * Stays abstract so a concrete listener cannot exist without implementing all three client
 * callbacks.
 */
public abstract class AbstractClientListener implements INetworkStatusListener {
    /* (non-Javadoc)
     * @see com.lenovo.network.base.INetworkStatusListener#onScanResult(java.util.List)
     */
    @Override
    abstract public void onScanResult(List<Device> availableServers);

    /* (non-Javadoc)
     * @see com.lenovo.network.base.INetworkStatusListener#onScanFailed()
     */
    @Override
    abstract public void onScanFailed();

    /* (non-Javadoc)
     * @see com.lenovo.network.base.INetworkStatusListener#onServerStatusChanged(boolean)
     */
    @Override
    public void onServerStatusChanged(boolean enable) {
        // Empty
    }

    /* (non-Javadoc)
     * @see com.lenovo.network.base.INetworkStatusListener#onClientStatusChanged(boolean)
     */
    @Override
    abstract public void onClientStatusChanged(boolean connected);
}
