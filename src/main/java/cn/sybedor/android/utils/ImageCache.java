package cn.sybedor.android.utils;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import cn.sybedor.android.service.aidl.IThumbService;

/**
 * In-memory cache of thumbnail bitmaps, which the thumbnail service fetches. It empties itself when
 * memory runs low and passes the event on to one other listener.
 */
public class ImageCache implements ILowMemoryListener {
    private final LruCache<String, Bitmap> mCache;
    private ILowMemoryListener mLowMemoryListener;
    private IThumbService mService;

    public ImageCache(Context context) {
        // an eighth of the heap, counted in bytes
        mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void setService(IThumbService service) {
        mService = service;
    }

    public void setLowMemoryListener(ILowMemoryListener listener) {
        mLowMemoryListener = listener;
    }

    /**
     * Clears the cache, then tells the listener, unless the event came from it.
     */
    @Override
    public void onLowMemory(ILowMemoryListener dispatcher) {
        mCache.evictAll();
        ILowMemoryListener listener = mLowMemoryListener;
        if (listener != null && listener != dispatcher) {
            listener.onLowMemory(this);
        }
    }

    public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            mCache.evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            mCache.trimToSize(mCache.maxSize() / 2);
        }
    }

    public void release() {
        mCache.evictAll();
        mService = null;
    }
}
