package cn.sybedor.mishare.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class ShareTransCursorLoader extends DelayedCursorLoader {

	volatile ArrayList<ShareTransItem> mItems = new ArrayList<ShareTransItem>();
	
	public ShareTransCursorLoader(Context context, Uri uri,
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
	 * Replaces mItems with a freshly filled list on every load, so getItems returns a new list after
	 * each reload. A null or closed cursor leaves it empty.
	 */
	public void initItems(Cursor cursor) {
		ArrayList<ShareTransItem> items = new ArrayList<ShareTransItem>();
		if (cursor != null && !cursor.isClosed()) {
			// Steps back one row so the first moveToNext lands on the row the cursor was on.
			cursor.moveToPrevious();
			while (cursor.moveToNext()) {
				items.add(new ShareTransItem(cursor));
			}
		}
		mItems = items;
	}
	
	public ArrayList<ShareTransItem> getItems() {
		return mItems;
	}

}
