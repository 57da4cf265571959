// Stand-in for the transfer SDK's statistics: the app's key, channel and version.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

import java.util.Map;

public class AppInfoCollector implements InfoCollector {
    private final String appKey;
    private final String channel;
    private final int versionCode;
    private final String label;

    public AppInfoCollector(Context context, String appKey, String channel, int versionCode, String label) {
        this.appKey = appKey;
        this.channel = channel;
        this.versionCode = versionCode;
        this.label = label;
    }

    @Override
    public void collect(Map<String, String> info) {
        info.put("key", appKey);
        info.put("channel", channel);
        info.put("ver", String.valueOf(versionCode));
        info.put("label", label);
    }
}
