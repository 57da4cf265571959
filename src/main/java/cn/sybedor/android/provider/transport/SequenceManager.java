/*
 * Hands out ORDER values for new transfer rows, with one counter per priority. HIGH, NORMAL and
 * LOW each own the block from priority times 1,000,000 up to (priority + 1) times 1,000,000. On
 * the first call to next, each counter is seeded with the largest ORDER already stored for its
 * priority, read through TransProvider. After that the counters live only in memory. getMin and
 * getMax map an order value back to the bounds of its block.
 */
package cn.sybedor.android.provider.transport;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.utils.MoreCloseables;

import java.util.HashSet;
import java.util.Set;

public class SequenceManager implements ITransportDatabaseDef {
	private static final int SEQ_INTERVAL = 1000000;
	
	private static final Set<Integer> PRIORITY_SET = new HashSet<Integer>();
	static {
		PRIORITY_SET.add(PRIORITY_HIGH);
		PRIORITY_SET.add(PRIORITY_NORMAL);
		PRIORITY_SET.add(PRIORITY_LOW);
	}
	
	private ContentResolver mResolver;
	private SparseIntArray mSequences;
	
	public SequenceManager(Context context) {
		mResolver = context.getContentResolver(); 

	}
	
	/**
	 * PRIORITY_IMMEDIATELY always yields 0. Any other priority yields one more than the last value
	 * handed out for it. For example, NORMAL with no stored rows is seeded at 19,999,999 and first
	 * returns 20,000,000. An unknown priority throws IllegalArgumentException.
	 */
	public int next(int priority) {
		int result;
		if (priority == PRIORITY_IMMEDIATELY) {
			result = 0;
		} else {
			if(mSequences == null) {
				initSequence();
			}
			// -1 marks a priority that initSequence never seeded.
			int max = mSequences.get(priority, -1);
			if (max == -1) {
				throw new IllegalArgumentException("unKnow priority:" + priority);
			}
			result = max + 1;
			mSequences.put(priority, result);
		}
		return result;
	}
	
	/**
	 * Returns the exclusive upper bound of the block containing val, so 20,000,005 gives
	 * 21,000,000. A value outside every block, including 0, gives -1.
	 */
	public int getMax(int val) {
		for (int priority : PRIORITY_SET) {
			int min = priority * SEQ_INTERVAL;
			int max = (priority + 1) * SEQ_INTERVAL;
			if (val >= min && val < max) {
				return max;
			}
		}
		return -1;
	}
	
	public int getMin(int val) {
		for (int priority : PRIORITY_SET) {
			int min = priority * SEQ_INTERVAL;
			int max = (priority + 1) * SEQ_INTERVAL;
			if (val >= min && val < max) {
				return min;
			}
		}
		return -1;
	}
	
	private void initSequence() {
		if (mSequences == null) {
			mSequences = new SparseIntArray();
			for (int priority : PRIORITY_SET) {
				int max = queryMaxOrder(priority);
				// A maximum of zero or less means the block is treated as empty, so the counter
				// starts one below the block's first value.
				if (max <= 0) {
					max = priority * SEQ_INTERVAL - 1;
				}
				mSequences.append(priority, max);
			}
		}
	}
	
	/**
	 * Runs max(_order) over the rows with this priority. Returns -1 when the cursor has no row.
	 */
	private int queryMaxOrder(int priority) {
		String selection = PRIORITY + "=?";
		String colName = "max_order";
		String[] projection = new String[]{"max(" + ORDER + ") as " + colName, };
		String[] args = new String[]{"" + priority};
		Cursor c = null;
		int result = -1;
		try {
			c = mResolver.query(TransProvider.getContentUri(), 
					projection, selection, args, null);
			if (!c.moveToFirst()) {
				return -1;
			}
			int colIndex = c.getColumnIndex(colName);
			result = c.getInt(colIndex);
		} finally {
			MoreCloseables.closeQuietly(null, c);
		}
		return result;
	}
}
