/*
 * Holds process-wide sync settings in static fields: the token, account and network type, a
 * general Wi-Fi flag, and Auto and WifiOnly flags for Contact, Calllog, Sms and Gallary, plus two
 * Self flags. Each value has its own static getter and setter, and clear puts all but the network
 * type back to their starting values.
 */
package cn.sybedor.android.service.backup.common;

public class SyncEnvironment extends BaseBackupEnvironment {
	private static String sToken = null;
	/**
	 * The only flag that starts as true; clear sets it back to true.
	 */
	private static boolean sWifi = true;
	private static boolean sContactAuto = false;
	private static boolean sCalllogAuto = false;
	private static boolean sSmsAuto = false;
	private static boolean sGallaryAuto = false;

	/**
	 * These WifiOnly flags are kept apart from sWifi; nothing here combines them.
	 */
	private static boolean sContactWifiOnly = false;
	private static boolean sCalllogWifiOnly = false;
	private static boolean sSmsWifiOnly = false;
	private static boolean sGallaryWifiOnly = false;

	private static String sAccount = null;

	private static boolean sContactSelf = false;
	private static boolean sGallarySelf = false;
	
	/**
	 * Stays -1 until setNetworkType is called; clear leaves it as it is.
	 */
	private static int mNetworkType = -1;

	public static String getToken() {
		return sToken;
	}
	
	public static void setToken(String token) {
		sToken = token;
	}
	
	public static int getNetworkType(){
		return mNetworkType;
	}
	
	public static void setNetworkType(int networkType){
		mNetworkType = networkType;
	}

	public static boolean isWifi() {
		return sWifi;
	}

	public static void setWifi(boolean wifi) {
		sWifi = wifi;
	}

	public static boolean isContactAuto() {
		return sContactAuto;
	}

	public static void setContactAuto(boolean auto) {
		sContactAuto = auto;
	}

	public static boolean isCalllogAuto() {
		return sCalllogAuto;
	}

	public static void setCalllogAuto(boolean auto) {
		sCalllogAuto = auto;
	}

	public static boolean isSmsAuto() {
		return sSmsAuto;
	}

	public static void setSmsAuto(boolean auto) {
		sSmsAuto = auto;
	}

	public static boolean isGallaryAuto() {
		return sGallaryAuto;
	}

	public static void setGallaryAuto(boolean auto) {
		sGallaryAuto = auto;
	}

	public static boolean isContactWifiOnly() {
		return sContactWifiOnly;
	}

	public static void setContactWifiOnly(boolean wifi) {
		sContactWifiOnly = wifi;
	}

	public static boolean isCalllogWifiOnly() {
		return sCalllogWifiOnly;
	}

	public static void setCalllogWifiOnly(boolean wifi) {
		sCalllogWifiOnly = wifi;
	}

	public static boolean isSmsWifiOnly() {
		return sSmsWifiOnly;
	}

	public static void setSmsWifiOnly(boolean wifi) {
		sSmsWifiOnly = wifi;
	}

	public static boolean isGallaryWifiOnly() {
		return sGallaryWifiOnly;
	}

	public static void setGallaryWifiOnly(boolean wifi) {
		sGallaryWifiOnly = wifi;
	}

	/**
	 * 返回当前同步的账号
	 */
	public static String getAccount() {
		return sAccount;
	}

	/**
	 * Only this setter is synchronized; the other accessors, getAccount included, take no lock.
	 */
	public synchronized static void setAccount(String value) {
		sAccount = value;
	}

	public static void setContactSelf(boolean value) {
		sContactSelf = value;
	}

	public static boolean isContactSelf() {
		return sContactSelf;
	}

	public static void setGallarySelf(boolean value) {
		sGallarySelf = value;
	}

	public static boolean isGallarySelf() {
		return sGallarySelf;
	}

	/**
	 * Resets every field to its declared initial value except mNetworkType, which keeps its last
	 * set value.
	 */
	public static void clear() {
		sToken = null;
		sWifi = true;
		sContactAuto = false;
		sCalllogAuto = false;
		sSmsAuto = false;
		sGallaryAuto = false;

		sContactWifiOnly = false;
		sCalllogWifiOnly = false;
		sSmsWifiOnly = false;
		sGallaryWifiOnly = false;

		sAccount = null;
		
		sContactSelf = false;
		sGallarySelf = false;
	}

}
