package cn.sybedor.mishare.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class OnlineShareCursorLoader extends DelayedCursorLoader {

	volatile ArrayList<OnlineShareItem> mItems = new ArrayList<OnlineShareItem>();
	
	public OnlineShareCursorLoader(Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	@Override
	public Cursor onLoadInBackground() {
        Cursor cursor = super.onLoadInBackground();
        initItems(cursor);
        return cursor;
	}
	
	/**
	 * Replaces mItems with a freshly filled list on every load, so call getItems again after
	 * each reload. A null or closed cursor leaves it empty.
	 */
	public void initItems(Cursor cursor) {
		ArrayList<OnlineShareItem> items = new ArrayList<OnlineShareItem>();
		if (cursor != null && !cursor.isClosed()) {
			// Steps back one row so the first moveToNext lands on the row the cursor was on.
			cursor.moveToPrevious();
			while (cursor.moveToNext()) {
				items.add(new OnlineShareItem(cursor));
			}
		}
		mItems = items;
	}
	
	public ArrayList<OnlineShareItem> getItems() {
		return mItems;
	}

	
}
