/*
 * Wraps a WifiManager and reaches its hidden soft-AP methods through reflection, looking each one
 * up once into a static cache that isSupport2 fills. On its first call isSupport2 also records
 * whether WifiConfiguration has an mWifiApProfile field. That flag picks the config setter's name
 * and the gateway address, and turns on copying between the config and its profile object. Each
 * instance method fetches a cached Method, invokes it on the wrapped manager, and on any exception
 * logs it and returns a fallback of false, null or 4. The constructor calls isSupport2, so the
 * cache is filled before any instance method reads it.
 */
package com.lenovo.anyshare.sdk.internal;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Proxy to WifiManager hotspot API.
 *
 */
public final class HotspotManager {

    private static final String LOG_TAG = "HotspotManager";
    private final WifiManager wifiManager;
    /**
     * Null means the probe has not run yet; after the first isSupport2 call it holds TRUE or FALSE
     * for the life of the process.
     */
    private static Boolean supported = null;
    private static final Map<String, Method> methodCache = new HashMap<String, Method>();
    /**
     * Set only inside isSupport2, so read it through isHtc, which runs the probe first.
     */
    private static boolean htc = false;

    public final static synchronized boolean isSupport2() {
        if (supported != null)
            return supported;
        // FALSE is stored before probing, so a lookup that throws partway leaves it false and
        // later calls return early without retrying, even though the cache may keep the methods
        // found before the failure.
        supported = Boolean.FALSE;

        int sdkCode = Build.VERSION.SDK_INT;
        LogUtils.debug(LOG_TAG, "sdkCode=%d, MODEL=%s", sdkCode, Build.MODEL);
        // Below SDK 8 nothing is probed and support stays false.
        if (sdkCode >= 8) {

            // htc
            try {
                // Only the field's presence matters; if the lookup throws, the exception is
                // swallowed and the flag stays false.
                WifiConfiguration.class.getDeclaredField("mWifiApProfile");
                htc = true;
            } catch (Exception e) {
            }
            // htc

            LogUtils.debug(LOG_TAG, "mIsHtc=" + htc);

            try {
                Method method;
                method = WifiManager.class.getMethod("getWifiApState");
                methodCache.put("getWifiApState", method);

                method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
                methodCache.put("setWifiApEnabled", method);

                method = WifiManager.class.getMethod("getWifiApConfiguration");
                methodCache.put("getWifiApConfiguration", method);

                // This lookup is nested so that a missing setter does not clear support;
                // hasSetConfigMethod then returns false and setWifiApConfig reports success
                // without calling anything.
                try {
                    // getSetConfigMethodName reads htc, so it must run after the flag is set
                    // above.
                    method = WifiManager.class.getMethod(getSetConfigMethodName(), WifiConfiguration.class);
                    methodCache.put(getSetConfigMethodName(), method);
                } catch (NoSuchMethodException e) {
                    LogUtils.debug(LOG_TAG, "" + e);
                }

                method = WifiManager.class.getMethod("isWifiApEnabled");
                methodCache.put("isWifiApEnabled", method);

                supported = Boolean.TRUE;
            } catch (SecurityException e) {
                LogUtils.error(LOG_TAG, e);
            } catch (NoSuchMethodException e) {
                LogUtils.error(LOG_TAG, e);
            }
        }

        return supported;
    }

    public HotspotManager(WifiManager wifiManager) {
        ActivityChecker.assertTrue(isSupport2(), "shouldn't try instantiate us if isSupport() returned false");
        this.wifiManager = wifiManager;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public int getWifiApState() {
        int r;
        try {
            Method method = methodCache.get("getWifiApState");
            r = (Integer)method.invoke(wifiManager);
        } catch (Exception e) {
            LogUtils.error(LOG_TAG, e);
            r = 4;
        }
        return r;
    }

    public WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration r = null;
        try {
            Method method = methodCache.get("getWifiApConfiguration");
            r = (WifiConfiguration)method.invoke(wifiManager);

            // On the profile variant the SSID is copied from the profile object into the returned
            // config.
            if (isHtc() && r != null) {
                loadSsidFromProfile(r);
            }

        } catch (Exception e) {
            LogUtils.error(LOG_TAG, e);
        }
        return r;
    }

    public boolean hasSetConfigMethod() {
        return methodCache.containsKey(getSetConfigMethodName());
    }

    public boolean setWifiApConfig(WifiConfiguration config) {
        boolean r = false;
        try {
            // The profile is updated before the setter is invoked, so the setter sees the new
            // SSID.
            if (isHtc())
                writeProfile(config);

            Method method = methodCache.get(getSetConfigMethodName());

            if (method == null) {
                // no config setter available on this device; treat as success
                r = true;
            } else if (isHtc()) {
                // This setter returns an int, and only a positive value counts as success: 1 gives
                // true, while 0 or -1 gives false.
                int rValue = (Integer) method.invoke(wifiManager, config);
                LogUtils.debug(LOG_TAG, "rValue -> " + rValue);
                if (rValue > 0) {
                    r = true;
                } else {
                    r = false;
                }
            } else {
                r = (Boolean) method.invoke(wifiManager, config);
            }
        } catch (Exception e) {
            LogUtils.error(LOG_TAG, e);
        }
        return r;
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enable) {
        boolean r = false;
        try {
            Method method = methodCache.get("setWifiApEnabled");
            r = (Boolean)method.invoke(wifiManager, config, enable);
        } catch (Exception e) {
            LogUtils.error(LOG_TAG, e);
        }
        return r;
    }

    public boolean isWifiApEnabled() {
        boolean r = false;
        try {
            Method method = methodCache.get("isWifiApEnabled");
            r = (Boolean)method.invoke(wifiManager);
        } catch (Exception e) {
            LogUtils.error(LOG_TAG, e);
        }
        return r;
    }

    public static boolean isHtc() {
        // Running the probe first keeps this from returning the default false before htc has been
        // detected.
        isSupport2();
        return htc;
    }

    public static final class ApState {

        // maps legacy states 0..3 onto 10..13
        public static int normalizeState(int state) {
            // Values 0 to 3 are shifted by ten, so 2 becomes 12, while 13 or -1 pass through
            // unchanged.
            if (state >= 0 && state <= 3) {
                return state + 10;
            } else {
                return state;
            }
        }
    }

    public static String getGatewayAddress() {
        return isHtc() ? "192.168.1.1" : "192.168.43.1";
    }

    private static String getSetConfigMethodName() {
        // Reads htc directly without probing; it is correct only after isSupport2 has set the
        // flag.
        return htc ? "setWifiApConfig" : "setWifiApConfiguration";
    }


    private void loadSsidFromProfile(WifiConfiguration config) {

        try {
            Object mWifiApProfileValue = ReflectUtils.getFieldValue(config, "mWifiApProfile");
            if (mWifiApProfileValue != null) {
                // Overwrites config.SSID with the profile's value; if reflection fails, the error
                // is logged and the config keeps its old SSID.
                config.SSID = (String) ReflectUtils.getFieldValue(mWifiApProfileValue, "SSID");
            }
        } catch (Exception e) {
            LogUtils.error(LOG_TAG, e);
        }


    }

    private void writeProfile(WifiConfiguration config) {

        try {
            LogUtils.debug(LOG_TAG, "config=  " + config);
            Object mWifiApProfileValue = ReflectUtils.getFieldValue(config, "mWifiApProfile");
            if (mWifiApProfileValue != null) {
                ReflectUtils.setFieldValue(mWifiApProfileValue, "SSID", config.SSID);
                ReflectUtils.setFieldValue(mWifiApProfileValue, "BSSID", config.BSSID);
                // Only SSID and BSSID come from the config; secureType and dhcpEnable are always
                // written as these fixed values.
                ReflectUtils.setFieldValue(mWifiApProfileValue, "secureType", "open");
                ReflectUtils.setFieldValue(mWifiApProfileValue, "dhcpEnable", Integer.valueOf(1));
            }
        } catch (Exception e) {
            LogUtils.error(LOG_TAG, e);
        }

    }
}
