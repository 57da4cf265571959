/*
 * FIFO queue of sync operations guarded by one ReentrantLock: put appends at the tail, and get
 * removes from the head or returns null when empty. cancel removes and closes the first operation
 * with a matching ID. clean recycles and drops every operation whose message has the given what
 * code. Only these methods and isEmpty take the lock; other inherited LinkedList methods do not.
 */
package cn.sybedor.android.service.backup.common;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 同步操作队列，线程同步
 *
 */
public class OperationQueue extends LinkedList<SyncOperation> {
	private static final long serialVersionUID = 8077028041352956571L;
	
	final ReentrantLock mOpLock = new ReentrantLock(); 
	public OperationQueue() {
		
	}
	
	public SyncOperation get() {
		try {
			mOpLock.lock();
			if (size() == 0) {
				return null;
			}
			
			return super.remove(0);
		} finally {
			mOpLock.unlock();
		}
	}
	
	public void put(SyncOperation op) {
		try {
			mOpLock.lock();
			add(op);
		} finally {
			mOpLock.unlock();
		}
	}
	
	public void cancel(long opID) {
		try {
			mOpLock.lock();
			Iterator<SyncOperation> iter = iterator();
			while (iter.hasNext()) {
				SyncOperation op = iter.next();
				if (op.getOpID() == opID) {
					// The loop breaks right after this direct list removal, since advancing the
					// iterator afterwards would throw ConcurrentModificationException.
					super.remove(op);
					op.close();
					break;
				}
			}
		} finally {
			mOpLock.unlock();
		}
	}
	
	public void clean(int what) {
		try {
			mOpLock.lock();
			Iterator<SyncOperation> iter = iterator();
			while (iter.hasNext()) {
				SyncOperation op = iter.next();
				if (op != null && op.mMsg.what == what) {
					op.mMsg.recycle();
					// Removing through the iterator keeps the scan going over the remaining
					// operations without ConcurrentModificationException.
					iter.remove();
				}
			}
			
		} finally {
			mOpLock.unlock();
		}
	}
	
	@Override
	public boolean isEmpty() {
		try {
			mOpLock.lock();
			return super.isEmpty();
		} finally {
			mOpLock.unlock();
		}
	}
}
