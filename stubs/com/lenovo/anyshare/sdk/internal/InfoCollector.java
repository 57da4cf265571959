// Stand-in for the transfer SDK's statistics: what a collector adds to each report.
package com.lenovo.anyshare.sdk.internal;

import java.util.Map;

public interface InfoCollector {
    void collect(Map<String, String> info);
}
