// Stand-in for the transfer SDK's configuration loader: the ports and intervals are the
// ConnectionManager's defaults, so there is nothing to load; it makes sure the stores exist.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

public final class ConfigInitializer {
    private ConfigInitializer() {
    }

    public static void init(Context context) {
        UserRegistry.getDeviceId(context);
    }
}
