/*
 * Looks up, by key, one descriptive value about the running app, the device or its SIM, returning
 * it as a string. App keys read the package manager or app metadata, device keys read Build and
 * display metrics, and the last four keys share one TelephonyManager lookup. Any expected failure,
 * such as a missing package, a denied permission or a missing service, turns into null rather than
 * an exception.
 */
package cn.sybedor.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Facts about this app and device that reports and requests carry.
 */
public class ConstInfo {

    public enum ConstKey {
        APP_VERSION, DEVICE_ID, CHANNEL, APP_PACKAGE, DEVICE_MODEL, SCREEN_SIZE, SDK_VERSION,
        OPERATORS, PROCESS_NAME, PHONE_NUMBER, PHONE_IMEI, PHONE_IMSI
    }

    /**
     * The value, or null when the device doesn't tell it.
     */
    public static String getValue(Context context, ConstKey key) {
        // A RuntimeException thrown in any branch, including a missing permission for the phone
        // keys, ends as a null return.
        try {
            switch (key) {
            case APP_VERSION:
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            case DEVICE_ID:
                return Util.getDeviceId(context);
            case CHANNEL:
                return Util.getAppMetadata(context, "UMENG_CHANNEL");
            case APP_PACKAGE:
                return context.getPackageName();
            case DEVICE_MODEL:
                return Build.MODEL;
            case SCREEN_SIZE:
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Width first, so a 1080 by 1920 portrait screen gives "1080x1920"; the order
                // follows the current orientation.
                return dm.widthPixels + "x" + dm.heightPixels;
            case SDK_VERSION:
                return Build.VERSION.RELEASE;
            case PROCESS_NAME:
                ActivityManager am = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // Matches this process's pid against the running processes; no match falls through
                // to null.
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        return info.processName;
                    }
                }
                return null;
            default:
                // OPERATORS, PHONE_NUMBER, PHONE_IMEI and PHONE_IMSI all reach here, so the
                // telephony service is fetched only for them.
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                switch (key) {
                case OPERATORS:
                    return tm.getNetworkOperatorName();
                case PHONE_NUMBER:
                    return tm.getLine1Number();
                case PHONE_IMEI:
                    return tm.getDeviceId();
                default:
                    // PHONE_IMSI is the only key left by this point, so it gets the subscriber id.
                    return tm.getSubscriberId();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failing package lookup for APP_VERSION lands here and yields null.
            return null;
        } catch (RuntimeException e) {
            // no permission for the phone's identity, or no such service
            return null;
        }
    }
}
