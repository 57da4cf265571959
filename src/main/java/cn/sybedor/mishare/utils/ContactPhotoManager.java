package cn.sybedor.mishare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import cn.sybedor.android.utils.ILowMemoryListener;

import java.io.InputStream;

/**
 * Loads contact photos off the main thread and keeps them in a small cache, which empties when
 * memory runs low.
 */
public class ContactPhotoManager implements ILowMemoryListener {
	private final Context mContext;
	private final LruCache<Uri, Bitmap> mCache = new LruCache<Uri, Bitmap>(32);
	private ILowMemoryListener mLowMemoryListener;

	public ContactPhotoManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public void setLowMemoryListener(ILowMemoryListener listener) {
		mLowMemoryListener = listener;
	}

	@Override
	public void onLowMemory(ILowMemoryListener dispatcher) {
		mCache.evictAll();
		if (mLowMemoryListener != null && mLowMemoryListener != dispatcher) {
			mLowMemoryListener.onLowMemory(this);
		}
	}

	/**
	 * Shows the default at once and the photo when it is read, unless the view was given another
	 * photo meanwhile.
	 */
	public void loadPhoto(final ImageView view, final Uri photoUri, final int defaultResId,
			Context context) {
		Bitmap cached = mCache.get(photoUri);
		view.setTag(photoUri);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageResource(defaultResId);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = mContext.getContentResolver().openInputStream(photoUri);
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					mCache.put(photoUri, bitmap);
					if (photoUri.equals(view.getTag())) {
						view.setImageBitmap(bitmap);
					}
				}
			}
		}.execute();
	}
}
