/*
 * One received share built from the current cursor row. The constructor copies every column into a
 * field, so later cursor moves do not change the item. buildSelection builds a SQL where clause
 * that matches such rows by url and phone number.
 */
package cn.sybedor.mishare.model;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import cn.sybedor.android.provider.KssReceiveSharingInfo;

public class ReceivedItem extends MiShareItem {

	private String mURL;
	private String mName;
	private String mChildName;
	private long mSize;
	private int mProgress;
	private int mAction;
	private int mState;
	private int mTaskCount;
	private String mPhoneNumber;
	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	private String mPublicID;
	private int mID;
	
	public ReceivedItem(Cursor cursor) {
		super(cursor);
		mExtra = getString("extras");
		mState = getInt("state");
		mProgress = getInt("progress");
		mAction = getInt("action");
		mID = getInt("_id");
		mTime = getLong("receive_time");
		mURL = getString("url");
		mChildName = getString("children_name");
		mName = getString("name");
		mPhoneNumber = getString("phonenumber");
		mPublicID = getString("publicLinkId");
		mTaskCount = getInt("file_count");
		mSize = getLong("size");
	}
	
	public static String buildSelection(String url, String number) {
		StringBuilder sb = new StringBuilder();
		boolean added = false;
		if (!TextUtils.isEmpty(url)) {
			// sqlEscapeString wraps the value in single quotes and doubles any quotes inside it.
			sb.append("url").append(" = ").append(DatabaseUtils.sqlEscapeString(url));
			added = true;
		}
		if (!TextUtils.isEmpty(number)) {
			// For example, url a with number 1 gives url = 'a' and phonenumber = '1'. When both
			// are empty the result is an empty string.
			if (added) {
				sb.append(" and ");
			}
			sb.append("phonenumber").append(" = ").append(DatabaseUtils.sqlEscapeString(number));
		}
		
		return sb.toString();
	}
	
	public String getPublicID() {
		return mPublicID;
	}

	/**
	 * True only for the STATE_DOWNLOAD and STATE_RESTORE states.
	 */
	public boolean isReceived() {
		return mState == KssReceiveSharingInfo.STATE_DOWNLOAD || mState == KssReceiveSharingInfo.STATE_RESTORE;
	}
	
	public int getProgress() {
		return mProgress;
	}
	


	public String getUrl() {
		return mURL;
	}

	public int getAction() {
		return mAction;
	}

	public String getChildName() {
		return mChildName;
	}
	
	public String getName() {
		return mName;
	}

	public int getCount() {
		return mTaskCount;
	}

	public long getSize() {
		return mSize;
	}

	public int getState() {
		return mState;
	}

	public int getID() {
		return mID;
	}
}
