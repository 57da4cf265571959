// Stand-in for the transfer SDK's holder of the application context: nothing here reads it back.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

public final class AppContextHolder {

    private AppContextHolder() {
    }

    public static void set(Context appContext) {
    }
}
