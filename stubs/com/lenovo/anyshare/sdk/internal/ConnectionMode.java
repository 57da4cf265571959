// Stand-in for the transfer SDK: the modes of the link layer.
package com.lenovo.anyshare.sdk.internal;

public final class ConnectionMode {
    private ConnectionMode() {
    }

    public enum ServerState {
        IDLE, DEFAULT, CLIENT, SERVER
    }
}
