package cn.sybedor.android.service.impl;

/**
 * Constants define for client-servies communication via intent extra data between client and service.
 */
public interface IServiceDef {

    /**
     * [KeyType]String
     */
    String EXTRA_ACCOUNT = "IKscService.ACCOUNT";
    /**
     * [KeyType]String
     */
    String EXTRA_PACKAGE = "IKscService.PACKAGE";
    /**
     * [KeyType]Integer
     */
    String EXTRA_ERROR = "IKscService.ERROR";
    /**
     * [KeyType]String
     */
    String EXTRA_DATA = "IKscService.EXTRA_DATA";
    /**
     * [KeyType]String
     */
    String EXTRA_URL = EXTRA_DATA;
}
