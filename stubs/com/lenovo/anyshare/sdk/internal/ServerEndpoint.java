// Stand-in for the transfer SDK: where a server listens or a client connects (host null: listen).
package com.lenovo.anyshare.sdk.internal;

public class ServerEndpoint {
    private final String host;
    private final int port;

    public ServerEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
