// Stand-in for the transfer SDK: how the link layer tells the connection layer that a link is up or down.
package com.lenovo.anyshare.sdk.internal;

public interface NetworkListener {
    void onNetworkStatusChanged(NetworkStatus status, boolean active);
}
