/*
 * A task that execute runs against a KscService, with getIntervalAtMillis giving its interval and
 * limits set by the constants.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.service.KscService;

public interface IScheduleTask {
    long DEFAULT_INTERVAL = 24 * 3600 * 1000;
    long MIN_INTERVAL = 30 * 60 * 1000;
    /**
     * The L suffix makes the product a long: 30 days is 2,592,000,000 ms, which overflows int,
     * whose limit is 2,147,483,647.
     */
    long MAX_INTERVAL = 30L * 24 * 3600 * 1000;

    boolean execute(KscService service);

    long getIntervalAtMillis();
}
