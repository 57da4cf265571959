package cn.sybedor.mishare.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class ReceivedShareCursorLoader extends DelayedCursorLoader {

	volatile ArrayList<ReceivedItem> mItems = new ArrayList<ReceivedItem>();
	
	public ReceivedShareCursorLoader(Context context, Uri uri,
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
	 * Replaces mItems with a freshly filled list on every load, so a list already returned by
	 * getItems keeps its contents after a reload. A null or closed cursor leaves it empty.
	 */
	public void initItems(Cursor cursor) {
		ArrayList<ReceivedItem> items = new ArrayList<ReceivedItem>();
		if (cursor != null && !cursor.isClosed()) {
			// Steps back one row so the first moveToNext lands on the row the cursor was on.
			cursor.moveToPrevious();
			while (cursor.moveToNext()) {
				items.add(new ReceivedItem(cursor));
			}
		}
		mItems = items;
	}
	
	public ArrayList<ReceivedItem> getItems() {
		return mItems;
	}

	
}
