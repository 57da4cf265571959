/*
 * Two cursor type codes, 1 and 2, with extra keys for a cursor and its type, plus an event name
 * and an action postfix.
 */
package cn.sybedor.android.service.impl;

public interface IPushServiceDef extends IServiceDef {
    int CURSOR_TYPE_FILESYNC = 1;
    int CURSOR_TYPE_SHARESYNC = 2;

    String EXTRA_CURSOR = "IPushService.CURSOR";
    String EXTRA_CURSOR_TYPE = "IPushService.CURSOR_TYPE";

    String EVENT_PUSH = "IPushService.PUSH";
    String ACTION_POSTFIX_PUSH = "PUSH";
}
