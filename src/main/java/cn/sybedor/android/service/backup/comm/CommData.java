package cn.sybedor.android.service.backup.comm;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import cn.sybedor.android.sdk.model.AbsKscData;

/**
 * CommData: define some common data for sms, contacts, applications..
 */

public class CommData extends AbsKscData implements Parcelable { 

	
	/**
	 * These fields are static, so every CommData instance shares one set of values.
	 */
	protected static String mIMEI = null;
	protected static String mIMSI = null;
	protected static String mDevice = null;
	protected static String mTelphone = null;
	protected static String mSystem = null;
	
	/**
	 * Each field is queried only while null, so the first context's values stay for the process.
	 * TelephonyManager may return null for these, and then they are queried again on the next
	 * call.
	 */
	private static void init(Context context){
		TelephonyManager tmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(mIMEI == null)
			mIMEI = tmgr.getDeviceId();
		if(mIMSI == null)
			mIMSI = tmgr.getSubscriberId();
		if(mDevice == null)
			mDevice = android.os.Build.MODEL;
		if(mTelphone == null)
			mTelphone = tmgr.getLine1Number();
		if(mSystem == null)
			mSystem = "android " + android.os.Build.VERSION.RELEASE;

	}
	
	public CommData(Context context){
		init(context);
	}
	
	/**
	 * Reading a Parcel overwrites the shared static values for all instances.
	 */
	public CommData(Parcel source) {
		readFromParcel(source);
	}
	
	/**
	 * @return the mIMEI
	 */
	public static String getIMEI() {
		return mIMEI;
	}
	
	/**
	 * @param IMEI the IMEI to set
	 */
	public static void setIMEI(String IMEI) {
		mIMEI = IMEI;
	}
	
	/**
	 * @return the mIMSI
	 */
	public static String getIMSI() {
		return mIMSI;
	}
	
	/**
	 * @param IMSI the IMSI to set
	 */
	public static void setIMSI(String IMSI) {
		mIMSI = IMSI;
	}
	
	/**
	 * @return the mDevice
	 */
	public static String getDevice() {
		return mDevice;
	}
	
	/**
	 * @param device the device to set
	 */
	public static void setDevice(String device) {
		mDevice = device;
	}
	
	/**
	 * @return the mTelphone
	 */
	public static String getTelphone() {
		return mTelphone;
	}
	
	/**
	 * @param telphone the telphone to set
	 */
	public static void setTelphone(String telphone) {
		mTelphone = telphone;
	}
	
	/**
	 * @return the mSystem
	 */
	public static String getSystem() {
		return mSystem;
	}
	
	/**
	 * @param system the system to set
	 */
	public static void setSystem(String system) {
		mSystem = system;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match readFromParcel.
		dest.writeString(mIMEI);
		dest.writeString(mIMSI);
		dest.writeString(mDevice);
		dest.writeString(mTelphone);
		dest.writeString(mSystem);
	}
	
	protected void readFromParcel(Parcel source){
		mIMEI = source.readString();
		mIMSI = source.readString();
		mDevice = source.readString();
		mTelphone = source.readString();
		mSystem = source.readString();		
	}
    
}
