// Stand-in for the transfer SDK: the link this device has.
package com.lenovo.anyshare.sdk.internal;

public enum NetworkStatus {
    IDLE, SERVER, CLIENT
}
