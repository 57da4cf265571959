package cn.sybedor.android.http;

/**
 * Counts the bytes moved for one host in one-second slots, keeping the last few seconds.
 */
public class KscSpeedMonitor {
	private final String mHost;
	private final long[] mSlots;
	private long mLatestSecond;

	KscSpeedMonitor(String host, int seconds) {
		mHost = host;
		mSlots = new long[Math.max(1, seconds)];
	}

	public String getHost() {
		return mHost;
	}

	public synchronized void recode(long bytes) {
		mSlots[slot(System.currentTimeMillis() / 1000)] += bytes;
	}

	/** Bytes per second over the last dur whole seconds. */
	synchronized long getAverageSpeed(int dur) {
		long now = System.currentTimeMillis() / 1000;
		slot(now);
		dur = Math.min(Math.max(1, dur), mSlots.length);
		long sum = 0;
		for (int i = 1; i <= dur; i++) {
			sum += mSlots[(int) ((now - i) % mSlots.length)];
		}
		return sum / dur;
	}

	/** Clears the slots of the seconds that passed without data. */
	private int slot(long second) {
		for (long s = Math.max(mLatestSecond + 1, second - mSlots.length + 1); s <= second; s++) {
			mSlots[(int) (s % mSlots.length)] = 0;
		}
		mLatestSecond = Math.max(mLatestSecond, second);
		return (int) (second % mSlots.length);
	}
}
