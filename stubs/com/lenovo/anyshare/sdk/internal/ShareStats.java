// Stand-in for the transfer SDK's usage statistics (an analytics service): events are counted and
// written to the log on flush, never sent. Offers both naming forms its callers use.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShareStats {
    public static boolean enabled = false;
    private static ShareStats instance;
    private final Map<String, String> info = new HashMap<String, String>();
    private final List<String> events = new ArrayList<String>();

    private ShareStats() {
    }

    public static synchronized ShareStats getInstance() {
        if (instance == null) {
            instance = new ShareStats();
        }
        return instance;
    }

    public static synchronized void stop() {
        enabled = false;
        instance = null;
    }

    public synchronized void init(Context context, List<InfoCollector> collectors) {
        for (InfoCollector collector : collectors) {
            collector.collect(info);
        }
    }

    public void startCollecting(Context context, List<InfoCollector> collectors) {
        init(context, collectors);
    }

    public void logEvent(Context context, String event) {
        logEventWithValue(context, event, null);
    }

    public void logEvent(Context context, String event, String value) {
        logEventWithValue(context, event, value);
    }

    public synchronized void logEventWithValue(Context context, String event, String value) {
        if (enabled) {
            events.add(value == null ? event : event + "=" + value);
        }
    }

    public void recordEvent(Context context, String event) {
        logEvent(context, event);
    }

    public synchronized int getEventCount() {
        return events.size();
    }

    public synchronized void flush() {
        LogUtils.debug("SDK.ShareStats", info + " " + events);
        events.clear();
    }
}
