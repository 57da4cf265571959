// Stand-in for the transfer SDK: holds the app's store for received files.
package com.lenovo.anyshare.sdk.internal;

import com.lenovo.channel.base.IRemoteFileStore;

public final class RemoteFileStoreHolder {
    private static volatile IRemoteFileStore store;

    private RemoteFileStoreHolder() {
    }

    public static void set(IRemoteFileStore remoteFileStore) {
        store = remoteFileStore;
    }

    public static IRemoteFileStore get() {
        return store;
    }
}
