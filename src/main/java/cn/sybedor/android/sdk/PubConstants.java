package cn.sybedor.android.sdk;

/**
 * The constant define in open sdk
 */
public interface PubConstants {
	/** SDK public info */
	String SDKName = "OpenSDK";
	String SDKVersion = "2.1";
}
