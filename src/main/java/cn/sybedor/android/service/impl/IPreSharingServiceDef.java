/*
 * Holds a fixed absolute download path, one extra key and five parameter names, on top of the keys
 * inherited from IServiceDef.
 */
package cn.sybedor.android.service.impl;

public interface IPreSharingServiceDef extends IServiceDef {
    
    String DOWNLOAD_PATH = "/sdcard/download";
    
    String EXTRA_URI_AUTHORITY = "ps";
    String PARAMETER_PUBLICLINK_ID = "publiclink_id";
    String PARAMETER_PHONE_NUMBER = "phone_number";
    String PARAMETER_PARENT_NAME = "parent_name";
    String PARAMETER_TIME = "time";
    String PARAMETER_RECEIVE_ID = "receive_id";
}
