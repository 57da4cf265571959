/*
 * Base class for sub-services hosted by a KscService. At construction it keeps the service's
 * content resolver, opens a private SharedPreferences file when a name is given, and, when asked,
 * starts a dedicated HandlerThread whose looper is passed to generateHandler. The IKscService
 * callbacks do nothing here, needKeepService reports 0, and onDestroy quits the handler thread.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;

public abstract class AbsKscSubService implements IKscService {
	protected final KscService mService;
	protected final ContentResolver mResolver;
	protected final SharedPreferences mPreferences;
	
	protected HandlerThread mHandlerThread;
	protected Handler mHandler;
	
	protected AbsKscSubService(KscService service, 
			String preferenceName, boolean needHandler) {
		mService = service;
		mResolver = service.getContentResolver();
		// An empty or null name leaves mPreferences null, so subclasses must check it before use.
		if (!TextUtils.isEmpty(preferenceName)) {
			mPreferences = service.getSharedPreferences(
					preferenceName, Context.MODE_PRIVATE);
		} else {
			mPreferences = null;
		}
		
		if (needHandler) {
			mHandlerThread = new HandlerThread("Service-"
					+ getClass().getSimpleName());
			mHandlerThread.start();
			// generateHandler runs inside this constructor, before any subclass fields are
			// initialized; with needHandler true, a subclass must override it, or the default
			// throws UnsupportedOperationException.
			mHandler = generateHandler(mHandlerThread.getLooper());
		}
	}
	
	protected Handler generateHandler(Looper looper) {
		throw new UnsupportedOperationException(
				"Not support generate main handle in this sub service");
	}
	
	public void onCreate() {}

	public void onStart() {}

	/**
	 * Clearing both fields makes a second call do nothing.
	 */
	public void onDestroy() {
		if (mHandlerThread != null) {
			mHandler = null;
			mHandlerThread.getLooper().quit();
			mHandlerThread = null;
		}
	}

	public long needKeepService() {
		return 0L;
	}

	public void onReceiveAction(Intent action) {
	}

	public void onReceiveEvent(IKscService fromService, Intent event) {
	}

	public void onEventSent(Intent event) {
	}

}
