/*
 * Holds one shared HandlerThread. startThread replaces it when it is missing or has died, starts
 * it when it is not running, and returns it.
 */
package cn.sybedor.android.provider;

import android.os.HandlerThread;

public class DBThread extends HandlerThread {
	private static DBThread sInstance;
	
	private DBThread() {
        super("KssFile DB Handle Thread", 1);
	}
	
	static DBThread startThread() {
		if (sInstance == null 
				|| !sInstance.isAlive()) {
			sInstance = new DBThread();
		}
		if (!sInstance.isAlive()) {
			sInstance.start();
		}
		return sInstance;
	}
}
