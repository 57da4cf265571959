/*
 * One aggregated transfer row. getProjections builds the column list: the earliest id, type, net
 * type and source path, summed sizes, the task count, per-state counts and the latest finish time.
 * The constructor reads those aliases back from the cursor into public fields.
 */
package cn.sybedor.mishare.model;

import android.database.Cursor;

import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.sdk.model.PreShareInfo;

import java.io.File;

public class ShareTransItem extends MiShareItem {
	
	/**
	 * Returns a new array on each call, and its aliases match the keys the constructor reads.
	 */
	public static String[] getProjections() {
		// count(state) minus count(nullif(state, X)) counts the rows whose state equals X, because
		// nullif turns those rows to NULL and count skips NULLs. For example, states 1, 1, 2 with
		// X = 1 give 3 - 1 = 2.
		String[] projection = {
				String.format("min(%s) as %s", "_id", "_id"),
				String.format("min(%s) as %s", "type", "type"),
				String.format("min(%s) as %s", "net_type", "net_type"),
				"_to",
				"extras",
				String.format("min(%s) as %s", "_from", "_from"),
				String.format("sum(%s) as %s", "total_size", "total_size"),
				String.format("sum(%s) as %s", "cur_size", "cur_size"),
				String.format("count(1) as %s", KEY_TASK_COUNT),
				String.format("count(%s) - count( nullif(%s,%s)) as %s",
						"state", "state", TransItem.STATE_COMPLETED, STATE_COMPLETE),
				String.format("count(%s) - count( nullif(%s,%s)) as %s",
						"state", "state", TransItem.STATE_RUNNING, STATE_RUNNING),
				String.format("count(%s) - count( nullif(%s,%s)) as %s",
						"state", "state", TransItem.STATE_FAILED, STATE_FAILED),
				String.format("count(%s) - count( nullif(%s,%s)) as %s",
						"state", "state", TransItem.STATE_PAUSED, STATE_PAUSED),
				String.format("count(%s) - count( nullif(%s,%s)) as %s",
						"state", "state", TransItem.STATE_WAITING, STATE_WAITING),
				String.format("max(%s) as %s", "finish_time", "finish_time"), };
		return projection;
	}

	/**
	 * Column aliases for the aggregate counts that getProjections produces.
	 */
	public static final String KEY_TASK_COUNT = "task_count";
	public static final String STATE_RUNNING = "running";
	public static final String STATE_WAITING = "wait";
	public static final String STATE_COMPLETE = "complete";
	public static final String STATE_FAILED = "failed";
	public static final String STATE_PAUSED = "paused";
	public String mTo;
	public String mPath;
	public int mTransType;
	public long mFinishTime;
	public long mCurSize;
	
	public String getTo() {
		return mTo;
	}
	
	public long getCurSize() {
		return mCurSize;
	}
	
	public long getTotalSize() {
		return mTotalSize;
	}
	
	public int getRunningCount() {
		return mRunningCount;
	}
	
	public int getFailedCount() {
		return mFailedCount;
	}
	
	public int getCompleteCount() {
		return mCompleteCount;
	}
	
	public long mTotalSize;
	public int mNetType;
	public int mTaskCount;
	public int mFailedCount;
	public int mCompleteCount;
	public int mWaitingCount;
	public int mPausedCount;
	public int mTotal;
	public int mID;
	public String mTaskName;
	public int mRunningCount;
	public int mWaitWifi;
	public int mMainState;
	
	public ShareTransItem(Cursor cursor) {
		super(cursor);
		mCursor = cursor;
		mRunningCount = getInt(STATE_RUNNING);
		mCurSize = getLong("cur_size");
		mTotalSize = getLong("total_size");
		mExtra = getString("extras");
		// Long.valueOf throws NumberFormatException unless the time extra holds a number.
		mTime = Long.valueOf(PreShareInfo.getExtra(mExtra, "time"));
		mFailedCount = getInt(STATE_FAILED);
		mCompleteCount = getInt(STATE_COMPLETE);
		mWaitingCount = getInt(STATE_WAITING);
		mPausedCount = getInt(STATE_PAUSED);
		mPath = getString("_from");
		mTransType = getInt("type");
		mID = getInt("_id");
		mNetType = getInt("net_type");
		mTaskCount = getInt(KEY_TASK_COUNT);
		// mTotal is filled from the same alias as mTaskCount.
		mTotal = getInt(KEY_TASK_COUNT);
		// With several files, the name comes from the parent_name extra. A single file uses the
		// last part of its _from path, so /sdcard/a/b.jpg gives b.jpg.
		if (mTaskCount > 1) {
			mTaskName = PreShareInfo.getExtra(mExtra, "parent_name");
		} else {
			mTaskName = new File(mPath).getName();
		}
		mFinishTime = getLong("finish_time");
		mTo = getString("_to");
	}
	
	public String getPath() {
		return mPath;
	}
	
	public int getTransType() {
		return mTransType;
	}
}
