// Stand-in for the transfer SDK's registration of the app that uses it: nothing here needs the
// registered context.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

public final class ShareRegistry {
    private static final ShareRegistry instance = new ShareRegistry();

    private ShareRegistry() {
    }

    public static ShareRegistry getInstance() {
        return instance;
    }

    public void register(Context context) {
    }

    public void unregister() {
    }
}
