/*
 * Snapshot of one online share row that copies extras, url, public link id and _id from the cursor
 * when it is built.
 */
package cn.sybedor.mishare.model;

import android.database.Cursor;
import android.text.TextUtils;

import cn.sybedor.android.sdk.model.PreShareInfo;

public class OnlineShareItem extends MiShareItem {

	private String mPublicID;
	private String mURL;
	private int mID;
	
	public OnlineShareItem(Cursor cursor) {
		super(cursor);
		mExtra = getString("extras");
		mURL = getString("url");
		mPublicID = getString("publiclink_id");
		mID = getInt("_id");
		// The time stays 0 when the TIME extra is empty; a non-numeric value makes Long.valueOf
		// throw NumberFormatException.
		String timeStr = PreShareInfo.getExtra(mExtra, "TIME");
		if (!TextUtils.isEmpty(timeStr)) {
			mTime = Long.valueOf(timeStr);
		}
	}
	
	public String getPublicID() {
		return mPublicID;
	}
	
	public String getUrl() {
		return mURL;
	}
	
	public int getID() {
		return mID;
	}

}
