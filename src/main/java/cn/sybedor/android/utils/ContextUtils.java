package cn.sybedor.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Keeps the application's context for code that has none at hand.
 */
public class ContextUtils {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext() == null ? context : context
                .getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The versionCode of the context's package, 0 when unknown.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
