/*
 * Holds an in-memory page of pending TransItem rows, refilled from the listener's query on the
 * handler's looper, and hands items out one per thread. peek polls the head and records the item's
 * id against the calling thread in mUsedItems until that thread calls removeUsed. A second peek
 * before then throws. When the last query filled a whole page, hasNextPage is set, and the list is
 * refilled once it shrinks to half of mMaxSize. mItems doubles as the monitor for both the list
 * and mUsedItems.
 */
package cn.sybedor.android.service.impl.transport;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.utils.MoreCloseables;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class TransportQueue implements ITransportServiceDef {
	private static final int MSG_QUERY = 1000;
	/**
	 * Sent from checkSize and handled without the one-second throttle that applies to MSG_QUERY.
	 */
	private static final int MSG_INNER_REQUERY = 1001;
	
	public interface IQueueListener {
		Cursor query(int pageSize);
		void onSizeChanged(int size);
	}

	private ReentrantLock mLocker;
	private Handler mHandler;
	private LinkedList<TransItem> mItems;
	/**
	 * Maps a thread id to the id of the item that thread currently holds; rearrange skips these
	 * ids so a held item is not queued again.
	 */
	private Map<Long, Integer> mUsedItems;
	private final IQueueListener mListener;
	private int mMaxSize;
	/**
	 * True when the last query returned exactly mMaxSize rows, meaning more rows may exist beyond
	 * the loaded page.
	 */
	private boolean hasNextPage;
	
	public TransportQueue(IQueueListener listener, int maxSize, Looper looper) {
		mLocker = new ReentrantLock();
		mListener = listener;
		mMaxSize = maxSize;
		mItems = new LinkedList<TransItem>();
		mUsedItems = new HashMap<Long, Integer>();
		mHandler = new QueryHandler(looper);
	}
	
	public void requery() {
		mHandler.sendEmptyMessage(MSG_QUERY);
	}
	
	/**
	 * Inserts before the first item whose _order is greater than or equal, keeping the list
	 * ascending; for example, with orders 1,3,5 a new 3 goes before the old 3. An item that would
	 * land at the end is not added while hasNextPage is true, and onSizeChanged fires only when it
	 * was added.
	 */
	public void addByOrder(TransItem item) {
		boolean added = false;
		synchronized(mItems) {
			int order = item.getInt("_order");
			for (int i = 0; i < mItems.size(); i++) {
				int orderI = mItems.get(i).getInt("_order");
				if (order <= orderI) {
					mItems.add(i, item);
					added = true;
					break;
				}
			}
			if (!added && !hasNextPage) {
				mItems.add(item);
				added = true;
			}
		}
		if (added) mListener.onSizeChanged(mItems.size());
	}
	
	public void removeUsed() {
		long tid = Thread.currentThread().getId();
		synchronized(mItems) {
			mUsedItems.remove(tid);
		}
	}
	
	public void removeAll(Set<Integer> ids) {
		synchronized(mItems) {
			Iterator<TransItem> itr = mItems.iterator();
			while(itr.hasNext()) {
				TransItem next = itr.next();
				if (ids.contains(next.getId())) itr.remove();
			}
			checkSize();
		}
	}
	
	/**
	 * mLocker, also handed out by getLocker, serializes peek calls with any other holder of that
	 * lock. A setState of -1 leaves the item's state untouched; otherwise the state is set on the
	 * returned item.
	 */
	public TransItem peek(int setState) {
		TransItem result = null;
		try {
			mLocker.lock();
			long tid = Thread.currentThread().getId();
			synchronized(mItems) {
				if (mUsedItems.containsKey(tid)) throw new IllegalArgumentException(
						"Thread can only own one task, call removeUsed first!");
				result = mItems.poll();
				if (result != null) {
					int id = result.getId();
					mUsedItems.put(tid, id);
				}
			}
			if (result != null) {
				// Taking an item may bring the list down to half a page, which schedules a refill.
				checkSize();
			}
			
			if (result != null && setState != -1) {
				result.setInt("state", setState);
			}
		} finally {
			mLocker.unlock();
		}
		return result;
	}
	private void doRequery() {
		Cursor cursor = null;
		try {
			cursor = mListener.query(mMaxSize);
			boolean sizeChanged = false;
			synchronized(mItems) {
				sizeChanged = rearrange(cursor);
			}
			if (sizeChanged) mListener.onSizeChanged(mItems.size());
		} finally {
			MoreCloseables.closeQuietly(null, cursor);
		}
	}
	
	/**
	 * Rewrites mItems in place to mirror the cursor, skipping rows held by a thread. A position
	 * whose id already matches keeps its object, other positions are replaced, and leftover tail
	 * entries are removed. For example, 4 items and a 6-row cursor with 1 held row give 5 items
	 * and a return of true.
	 */
	private boolean rearrange(Cursor cursor){
		int size = mItems.size();
		if (cursor != null) {
			int count = cursor.getCount();
			// Asking for mMaxSize rows and getting all of them is taken as a sign of another page;
			// more rows than asked for is rejected.
			if (count > mMaxSize) {
				throw new IllegalArgumentException("query result size beyond maxSize:" + mMaxSize);
			} else if (count == mMaxSize) {
				hasNextPage = true;
			} else {
				hasNextPage = false;
			}
			
			int columnIndex = cursor.getColumnIndex("_id");
			int i = 0;
			cursor.moveToFirst();
			// rows already handed out to a thread are skipped
			while (!cursor.isAfterLast()) {
				int id = cursor.getInt(columnIndex);
				if (!mUsedItems.containsValue(id)) {
					if (i < mItems.size()) {
						if (mItems.get(i).getId() != id) {
							mItems.set(i, new TransItem(cursor));
						}
					} else mItems.add(new TransItem(cursor));
					i++;
				}
				cursor.moveToNext();
			}
			while(i < mItems.size()) mItems.remove(i);
		} else {
			// A null cursor empties the list and ends paging.
			hasNextPage = false;
			mItems.clear();
		}
		
		return mItems.size() != size ? true : false;
	}
	
	private void checkSize() {
		// With mMaxSize 20, a refill is scheduled once 10 or fewer items remain, and only if the
		// last page was full.
		if (hasNextPage && mItems.size() <= mMaxSize / 2) {
			mHandler.sendEmptyMessage(MSG_INNER_REQUERY);
		}
	}
	
	private class QueryHandler extends Handler {
		private static final long MIN_QUERY_DUR = 1000;
		private long mLatestQuery = 0;
		public QueryHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			long current = SystemClock.elapsedRealtime();
			switch(msg.what) {
			case MSG_QUERY:
				long dur = current - mLatestQuery;
				// MSG_QUERY runs at most once per MIN_QUERY_DUR; otherwise it is re-posted for the
				// remaining time. For example, 400 ms after the last query it waits 600 ms more.
				if (dur> MIN_QUERY_DUR) {
					query(current);
				} else {
					sendEmptyMessageDelayed(MSG_QUERY, MIN_QUERY_DUR - dur);
				}
				break;
			case MSG_INNER_REQUERY:
				query(current);
				break;
			}
		}
		
		/**
		 * MSG_QUERY is removed before the query and MSG_INNER_REQUERY after it. Queued requeries
		 * are therefore absorbed into this run, and inner requeries posted while it runs are
		 * discarded.
		 */
		private void query(long current) {
			mLatestQuery = current;
			removeMessages(MSG_QUERY);
			doRequery();
			removeMessages(MSG_INNER_REQUERY);
		}
	}
	
	public synchronized ReentrantLock getLocker() {
		return mLocker;
	}
}
