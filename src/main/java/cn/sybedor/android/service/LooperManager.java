/*
 * Shares one background Looper per type string among any number of holders, tracking each holder
 * through a weak reference. The thread is started on the first hold for a type and quit when the
 * last holder unholds or is garbage-collected. Collected holders are detected through a reference
 * queue, drained at the start of each public call, so a type's thread may outlive its holders
 * until the next call.
 */
package cn.sybedor.android.service;

import android.os.HandlerThread;
import android.os.Looper;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class LooperManager {

	/**
	 * Lazily created singleton, built with the same double-checked locking on a volatile field as
	 * ConfigFactory.
	 */
	private static volatile LooperManager sInstance;

	public static LooperManager getInstance() {
		LooperManager result = sInstance;
		if (result == null) {
			synchronized (LooperManager.class) {
				result = sInstance;
				if (result == null) {
					result = new LooperManager();
					sInstance = result;
				}
			}
		}

		return result;
	}

	/**
	 * Receives weak references whose holders were collected, letting cleanUp release them.
	 */
	private final ReferenceQueue<Object> mQueue = new ReferenceQueue<Object>();
	private final HashMap<String, Looper> mLoopers = new HashMap<String, Looper>();;
	/**
	 * Reverse index from each reference to its type, so a reference polled from the queue can find
	 * its list.
	 */
	private final HashMap<WeakReference<?>, String> mHolderMap = new HashMap<WeakReference<?>, String>();
	private final HashMap<String, ArrayList<WeakReference<?>>> mHolders = new HashMap<String, ArrayList<WeakReference<?>>>();

	private LooperManager() {
	}

	private void cleanUp() {
		Reference<?> ref = null;
		while ((ref = mQueue.poll()) != null) {
			unhold(ref);
		}
	}

	/**
	 * Removes one reference from both maps, and once a type has no references left, drops that
	 * type and quits its Looper.
	 */
	private void unhold(Reference<?> ref) {
		String type = mHolderMap.remove(ref);
		if (type != null) {
			ArrayList<WeakReference<?>> list = mHolders.get(type);
			if (list != null) {
				list.remove(ref);

				if (list.isEmpty()) {
					mHolders.remove(type);
					Looper looper = mLoopers.remove(type);
					closeLooper(looper);
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		cleanUp();

		mHolders.clear();
		mHolderMap.clear();
		for (Looper looper : mLoopers.values()) {
			closeLooper(looper);
		}

		mLoopers.clear();

		super.finalize();
	}

	/**
	 * Each call adds a new reference, so holding the same object twice creates two entries for
	 * that type.
	 */
	public synchronized Looper holdLooper(Object object, String type) {
		cleanUp();

		if (object == null) {
			throw new NullPointerException("Holder can't be null.");
		}

		Looper looper = mLoopers.get(type);
		if (looper == null) {
			looper = makeLooper(type);
			mLoopers.put(type, looper);
		}

		WeakReference<?> ref = new WeakReference<Object>(object, mQueue);
		ArrayList<WeakReference<?>> list = mHolders.get(type);
		if (list == null) {
			list = new ArrayList<WeakReference<?>>();
			mHolders.put(type, list);
		}
		list.add(ref);

		mHolderMap.put(ref, type);

		return looper;
	}

	/**
	 * Walks the list backwards because unhold removes matching entries, and earlier indices stay
	 * valid; holders are matched with equals, so every matching entry is removed.
	 */
	public synchronized void unholdLooper(Object object, String type) {
		cleanUp();

		ArrayList<WeakReference<?>> list = mHolders.get(type);
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				WeakReference<?> ref = list.get(i);
				Object refed = ref.get();
				if (refed == null) {
					list.remove(i);
				} else if (refed.equals(object)) {
					unhold(ref);
				}
			}
		}

		// Also covers a type that was never held: the map removal returns null and closeLooper
		// ignores it.
		if (list == null || list.isEmpty()) {
			mHolders.remove(type);
			Looper looper = mLoopers.remove(type);
			closeLooper(looper);
		}
	}

	/**
	 * HandlerThread.getLooper blocks until the new thread has prepared its Looper, so the result
	 * is ready for use.
	 */
	private Looper makeLooper(String type) {
		HandlerThread thread = new HandlerThread("LooperThread:" + type);
		thread.start();
		return thread.getLooper();
	}

	private void closeLooper(Looper looper) {
		if (looper != null) {
			looper.quit();
		}
	}
}
