/*
 * Extra keys, file event names, network scope codes and action names, on top of the keys inherited
 * from IServiceDef.
 */
package cn.sybedor.android.service.impl;

public interface IFileInfoServiceDef extends IServiceDef {
    String EXTRA_STATE = "state";

    String EXTRA_NEW_PATH = "IFileInfoService.NEW_PATH";
    String EXTRA_PATH = "IFileInfoService.PATH";

    String EVENT_FILE_MKDIR = "IFileInfoService.MKDIR";
    String EVENT_FILE_MOVE = "IFileInfoService.MOVE";
    String EVENT_FILE_COPY = "IFileInfoService.COPY";
    String EVENT_FILE_DELETE = "IFileInfoService.DELETE";
    String EVENT_FILE_REFRESH = "IFileInfoService.REFRESH";

    int SCOP_BIT_NET = 3;

    int NET_SCOP_SYNC_NORMAL = 0;
    int NET_SCOP_SYNC_PART = 3;

    String ACTION_POSTFIX_SYNC = "DB_SYNC";
    String ACTION_DB_REBUILDED = "IFileInfoService.REBUILDED";
    /**
     * Holds the same string as EVENT_FILE_REFRESH, so the two cannot be told apart by value.
     */
    String ACTION_REFRESH = "IFileInfoService.REFRESH";
}
