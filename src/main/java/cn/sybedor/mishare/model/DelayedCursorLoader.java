/*
 * Throttles reloads of a CursorLoader: each force-load request becomes a start message on
 * mHandler, timed so that load starts are at least FORCE_LOAD_DELAY_DURATION ms apart. A request
 * that arrives while a query is still running is marked pending and is run again mDelayDuration ms
 * after that query ends. The loading and pending flags are used both by the message handler and by
 * the background load, so their accessors are synchronized.
 */
package cn.sybedor.mishare.model;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class DelayedCursorLoader extends CursorLoader {
	
	private static final int MSG_START_LOAD = 1000;
	private static final int FORCE_LOAD_DELAY_DURATION = 2000;
	
	private int mDelayDuration = FORCE_LOAD_DELAY_DURATION;
	private long mLastLoadTime;
	
	private boolean mPendingFlag, mLoadingFlag;
	/**
	 * Built with no Looper argument, so it handles messages on the thread that creates the loader.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_LOAD:
				_onForceLoad();
				break;
			}
		}
	};

	public DelayedCursorLoader(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	public void setDelayDuration(int delay) {
		if (delay >= 0) {
			mDelayDuration = delay;
		}
	}
	
	@Override
	protected Cursor onLoadInBackground() {
		Cursor cursor = null;
		try {
			// If the query throws, the error is logged and null is returned as the cursor.
			cursor = super.onLoadInBackground();
		} catch (Exception e) {
			Log.e("DelayedCursorLoader", getContext().getPackageName(), e);
		} finally {
			setLoading(false);
			if (tryReleasePending()) {
				mHandler.sendEmptyMessageDelayed(MSG_START_LOAD, mDelayDuration);
			}
		}
        return cursor;
    }
	
	@Override
	protected void onForceLoad() {
		// Requests are merged: a start message already in the queue also covers this request.
		if (mHandler.hasMessages(MSG_START_LOAD)) {
			return;
		}
		
		long current = System.currentTimeMillis();
		long duration = current - mLastLoadTime;
		// For example, with the last start at 0 ms and a request at 500 ms, the start is queued
		// 1500 ms later.
		if (duration >= FORCE_LOAD_DELAY_DURATION) {
			mHandler.sendEmptyMessage(MSG_START_LOAD);
		} else {
			mHandler.sendEmptyMessageDelayed(MSG_START_LOAD,
					FORCE_LOAD_DELAY_DURATION - duration);
		}
	}
	
	private synchronized boolean isLoading() {
		return mLoadingFlag;
	}
	
	private synchronized void setLoading(boolean val) {
		mLoadingFlag = val;
	}
	
	private synchronized boolean tryReleasePending() {
		boolean result = mPendingFlag;
		mPendingFlag = false;
		return result;
	}
	
	private synchronized void setPending() {
		mPendingFlag = true;
	}
	
	protected void _onForceLoad() {
		if (isLoading()) {
			setPending();
		} else {
			mLastLoadTime = System.currentTimeMillis();
			setLoading(true);
			super.onForceLoad();
		}
	}

}
