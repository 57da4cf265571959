package cn.sybedor.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelpers {

    private static NetworkInfo getActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getActive(context) != null;
    }

    /**
     * True when a network is connected that the caller accepts: a mobile one only when
     * mobileAllowed, and while roaming only when roamingAllowed too.
     */
    public static boolean isNetworkAvailable(Context context, boolean mobileAllowed,
            boolean roamingAllowed) {
        NetworkInfo info = getActive(context);
        if (info == null) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return mobileAllowed && (roamingAllowed || !info.isRoaming());
    }

    /**
     * ConnectivityManager's type of the connected network (0 mobile, 1 wifi), -1 for none.
     */
    public static int getCurrentNetType(Context context) {
        NetworkInfo info = getActive(context);
        return info == null ? -1 : info.getType();
    }

    public static boolean isWifi(Context context) {
        return getCurrentNetType(context) == ConnectivityManager.TYPE_WIFI;
    }
}
