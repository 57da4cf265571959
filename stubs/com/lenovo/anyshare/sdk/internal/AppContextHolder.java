// Stand-in for the transfer SDK's holder of the application context.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

public final class AppContextHolder {
    private static Context context;

    private AppContextHolder() {
    }

    public static void set(Context appContext) {
        context = appContext;
    }

    public static Context get() {
        return context;
    }
}
