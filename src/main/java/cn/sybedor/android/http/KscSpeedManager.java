/*
 * Keeps one KscSpeedMonitor per host. Each is made on first request with the shared seconds count
 * and reused after that, so all traffic to a host is counted in one place.
 */
package cn.sybedor.android.http;

import java.util.HashMap;

/**
 * One speed monitor per host, each keeping the given number of seconds.
 */
public class KscSpeedManager {
	private final int mSeconds;
	private final HashMap<String, KscSpeedMonitor> mMonitors = new HashMap<String, KscSpeedMonitor>();

	public KscSpeedManager(int seconds) {
		mSeconds = seconds;
	}

	public synchronized KscSpeedMonitor getMoniter(String host) {
		KscSpeedMonitor monitor = mMonitors.get(host);
		if (monitor == null) {
			monitor = new KscSpeedMonitor(host, mSeconds);
			mMonitors.put(host, monitor);
		}
		return monitor;
	}

	public long getAverageSpeed(String host, int dur) {
		return getMoniter(host).getAverageSpeed(dur);
	}
}
