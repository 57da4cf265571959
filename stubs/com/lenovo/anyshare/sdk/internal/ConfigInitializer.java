// Stand-in for the transfer SDK's configuration loader: the channel and discovery ports are settings,
// the system properties transfer.port and transfer.discovery.port (55283 and 55285 when unset), so that
// instances on one machine can be kept apart. It also makes sure the device id exists.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

public final class ConfigInitializer {
    private ConfigInitializer() {
    }

    public static void init(Context context) {
        ConnectionManager.setPorts(Integer.getInteger("transfer.port", 55283),
                Integer.getInteger("transfer.discovery.port", 55285));
        UserRegistry.getDeviceId(context);
    }
}
