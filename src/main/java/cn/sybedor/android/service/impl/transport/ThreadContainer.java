/*
 * Keeps a synchronized list of started AbsThread workers and prunes those that report isStopped
 * whenever cancel, reset or size walks the list; otherwise entries leave only through remove.
 */
package cn.sybedor.android.service.impl.transport;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class ThreadContainer {
	public LinkedList<AbsThread> mThreads;
	public ThreadContainer() {
		mThreads = new LinkedList<AbsThread>();
	}
	
	public synchronized void putAndStart(AbsThread t) {
		// The thread is started before it is listed, so a thread whose start throws is never
		// added.
		t.start();
		mThreads.add(t);
	}
	
	/**
	 * Counts only live threads whose cancelIfHas reports a match; stopped threads are dropped on
	 * the way and never counted.
	 */
	public synchronized int cancel(Set<Integer> ids) {
		int size = 0;
		Iterator<AbsThread> itr = mThreads.iterator();
		while (itr.hasNext()) {
			AbsThread t = itr.next();
			if (t.isStopped()) {
				itr.remove();
			} else if (t.cancelIfHas(ids)) size++;
		}
		return size;
	}
	
	public synchronized void reset() {
		Iterator<AbsThread> itr = mThreads.iterator();
		while (itr.hasNext()) {
			AbsThread t = itr.next();
			if (t.isStopped()) itr.remove();
			else t.onReset();
		}
	}
	
	public synchronized int size() {
		removeNotAliveThread();
		return mThreads.size();
	}
	
	public synchronized void remove(AbsThread t) {
		mThreads.remove(t);
	}
	
	private void removeNotAliveThread() {
		Iterator<AbsThread> itr = mThreads.iterator();
		while (itr.hasNext()) {
			AbsThread t = itr.next();
			if (t.isStopped()) itr.remove();
		}
	}
}
