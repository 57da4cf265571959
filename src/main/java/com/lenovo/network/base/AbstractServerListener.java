/*
 * Base INetworkStatusListener for the server side: scan results, scan failures and client status
 * changes default to no-ops, so a subclass implements only onServerStatusChanged.
 */
package com.lenovo.network.base;

import java.util.List;

/**
 * Because the three defaults do nothing, any event other than a server status change is dropped
 * unless a subclass overrides it.
 */
public abstract class AbstractServerListener implements INetworkStatusListener {

    /* (non-Javadoc)
     * @see com.lenovo.network.base.INetworkStatusListener#onScanResult(java.util.List)
     */
    @Override
    public void onScanResult(List<Device> servers) {
    }

    /* (non-Javadoc)
     * @see com.lenovo.network.base.INetworkStatusListener#onScanFailed()
     */
    @Override
    public void onScanFailed() {
    }

    /* (non-Javadoc)
     * @see com.lenovo.network.base.INetworkStatusListener#onClientStatusChanged(boolean)
     */
    @Override
    public void onClientStatusChanged(boolean connected) {
    }

    /* (non-Javadoc)
     * @see com.lenovo.network.base.INetworkStatusListener#onServerStatusChanged(boolean)
     */
    @Override
    abstract public void onServerStatusChanged(boolean enable);
}
