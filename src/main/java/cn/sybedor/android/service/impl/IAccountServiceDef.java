/*
 * String constants shared with clients of the account service: intent extra keys, an action
 * postfix, two auth state values and event names. They come on top of the keys inherited from
 * IServiceDef.
 */
package cn.sybedor.android.service.impl;

public interface IAccountServiceDef extends IServiceDef {
    String EXTRA_MOBILE = "IAccountService.MOBILE";
    String EXTRA_PASSWORD = "IAccountService.PASSWORD";
    String EXTRA_OLD_ACCOUNT = "IAccountService.OLD_ACCOUNT";
    String EXTRA_SIZE = "IAccountService.SIZE";
    String EXTRA_CLEAR_DB = "IAccountService.CLEAR_DB";
    String EXTRA_AUTH_STATE = "IAccountService.AUTH_STATE";

    String ACTION_POSTFIX_AUTH_FAILED = "AUTH_FAILED";

    String AUTH_INVALID = "auth_invalid";
    String AUTH_EXPIRED = "auth_expired";

    String EVENT_ACCOUNT_CURRENT_CHANGED = "IAccountService.CURRENT_CHANGED";
    /**
     * Fired when account add success.
     */
    String EVENT_ACCOUNT_LOGINED = "IAccountService.LOGINED";
    /**
     * Fired when logout success.
     */
    String EVENT_ACCOUNT_LOGOUT = "IAccountService.LOGOUT";
    /**
     * Fired when expired.
     */
    String EVENT_ACCOUNT_EXPIRED = "IAccountService.EXPIRED";

    String EVENT_ACCOUNT_DELETE = "IAccountService.DELETE";

    String EVENT_ACCOUNT_CLEAN_DATA = "IAccountService.CLEAN_DATA";

    String EVENT_ACCOUNT_GET_DATA_SIZE = "IAccountService.GET_DATA_SIZE";

    String EVENT_ACCOUNT_CHECK_TOKEN = "IAccountService.CHECK_TOKEN";

    String EVENT_SPACE_CHANGED = "IAccountService.SPACE_CHANGED";

    String EVENT_PENDING_EXEC = "IAccountService.PENDING_EXEC";

    String EXTRA_SMS_CONTENT = "IAccountService.SMS_CONTENT";
    /**
     * The key's string ends in SMS_CENTER even though the constant is named EXTRA_SMS_NUMBER, so
     * any code that matches on the raw string must use SMS_CENTER.
     */
    String EXTRA_SMS_NUMBER = "IAccountService.SMS_CENTER";
}
