/*
 * Walks the rows of a cursor on a given looper: work() requeries the cursor and passes each row to
 * handle(), and it runs whenever a DEFAULT_MSG_WORK message arrives. notifyDataChanged() schedules
 * that message after mDelay milliseconds and drops any still pending, so a burst of changes yields
 * one pass. With autoRequery and a non-null cursor, a content observer calls notifyDataChanged()
 * on every change.
 */
package cn.sybedor.android.service.impl;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class KscCursorHandler extends Handler {
	protected static final int DEFAULT_MSG_WORK = 1000;
    
	protected Cursor mCursor;
	private ChangeObserver mChangeObserver;
	private boolean mAutoRequery;
	private long mDelay;
	
    public KscCursorHandler(Looper looper, Cursor c, boolean autoRequery, long delay) {
    	super(looper);
    	
        mCursor = c;
        mAutoRequery = autoRequery;
        mDelay = delay;
        if (c != null && autoRequery) {
            mChangeObserver = new ChangeObserver();
            mCursor.registerContentObserver(mChangeObserver);
        }
    }
    public KscCursorHandler(Looper looper, Cursor c) {
		// Defaults: observe changes and wait 100 ms before each pass.
		this(looper, c, true, 100);
	}
    
    @Override
    public void handleMessage(Message msg) {
    	switch (msg.what) {
		case DEFAULT_MSG_WORK:
			work();
			break;
		}
    }
    
    protected void work() {
    	mCursor.requery();
    	mCursor.moveToFirst();
    	for (; !mCursor.isAfterLast(); mCursor.moveToNext()) {
    		handle(mCursor);
    	}
    }
    public void notifyDataChanged() {
    	removeMessages(DEFAULT_MSG_WORK);
    	sendMessageDelayed(obtainMessage(DEFAULT_MSG_WORK), mDelay);
    }

    protected abstract void handle(Cursor cursor);
    
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // new Handler() binds to the looper of the thread constructing this handler, so
            // onChange runs on that thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mAutoRequery) {
                notifyDataChanged();
            }
        }
    }
}
