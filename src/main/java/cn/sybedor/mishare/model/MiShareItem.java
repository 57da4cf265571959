/*
 * Base for items built from one cursor row; subclasses read columns by name in their constructors
 * and fill in the extra string and the time.
 */
package cn.sybedor.mishare.model;

import android.database.Cursor;

public abstract class MiShareItem {
	
	Cursor mCursor;
	protected String mExtra;
	protected long mTime;

	public MiShareItem(Cursor cursor) {
		mCursor = cursor;
	}
	
	/**
	 * Reads the cursor's current row, so the cursor must still be at that row.
	 */
	public String getString(String key) {
		return mCursor.getString(mCursor.getColumnIndex(key));
	}
	
	public long getLong(String key) {
		return mCursor.getLong(mCursor.getColumnIndex(key));
	}
	
	public int getInt(String key) {
		return mCursor.getInt(mCursor.getColumnIndex(key));
	}
	
	public void setExtra(String extra) {
		mExtra = extra;
	}
	
	public String getExtra() {
		return mExtra;
	}
	
	public long getTime() {
		return mTime;
	}

}
