// Stand-in for the transfer SDK's registration of the app that uses it: remembers the context
// while registered.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

public final class ShareRegistry {
    private static final ShareRegistry instance = new ShareRegistry();
    private Context context;

    private ShareRegistry() {
    }

    public static ShareRegistry getInstance() {
        return instance;
    }

    public synchronized void register(Context context) {
        this.context = context;
    }

    public synchronized void unregister() {
        context = null;
    }
}
