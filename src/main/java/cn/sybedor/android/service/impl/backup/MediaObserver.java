/*
 * Watches the external audio table of MediaStore and reports recently modified audio files as file
 * changes for the logged-in account. The content observer has no handler of its own, so each
 * notification only posts a message to a private HandlerThread, where the query and dispatching
 * run. Until onLogined has supplied an account, those messages are dropped.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.utils.MoreCloseables;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.LangUtils;

public class MediaObserver extends IEventListener.AbsEventListener {
	
	private static final String TAG = "MediaObserver";
	private static final String THREAD_NAME = "MediaObserver";
	private static final int MSG_SCAN_AUDIO = 1001;
	private static final long RECENT_SECONDS = 5L;
	private static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private ContentResolver mResolver;
	private EventDispatcher mDispatcher;
	
	private String mAccount;
	
	private Handler mHandler;
	
	public MediaObserver(Context context, 
			EventDispatcher dispatcher) {
		mResolver = context.getContentResolver();
		// Passing true also reports changes to rows beneath the audio URI, not only to the URI
		// itself.
		mResolver.registerContentObserver(AUDIO_URI, true, new AudioContentObserver());
		mDispatcher = dispatcher;
		
		HandlerThread t = new HandlerThread(THREAD_NAME);
		t.start();
		mHandler = new ActionHandler(t.getLooper());
	}
	
	@Override
	public void onLogined(String account) {
		mAccount = account;
	}
	
	@Override
	public void onLogout(String account) {
		if (LangUtils.equals(account, mAccount)) {
		}
	
	}
	
	private class AudioContentObserver extends ContentObserver{

		public AudioContentObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			mHandler.sendEmptyMessage(MSG_SCAN_AUDIO);
		}		
	}
	
	private class ActionHandler extends Handler {

		public ActionHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			// Messages are discarded rather than kept, so changes made while no account is set are
			// never reported here.
			if (TextUtils.isEmpty(mAccount)) {
				return;
			}
			
			List<String> changedList = null;
			switch (msg.what) {
			case MSG_SCAN_AUDIO:
				changedList = queryChangedAudio();
				break;

			default:
				break;
			}
			if (changedList != null) {
				Log.i(TAG, "MediaObserver find file changes:" + changedList);
				for (String path : changedList) {
					mDispatcher.onFileChanged(mAccount, path);
				}
			}
		}
		private List<String> queryChangedAudio() {
			// Selects rows modified within the last RECENT_SECONDS: at a clock of 1000 s the
			// argument is 995, so only rows with a modification time above 995 come back.
			String selection = MediaStore.Images.Media.DATE_MODIFIED + ">?";
			long curSeconds = System.currentTimeMillis() / 1000;
			String[] selectArgs = new String[]{
					String.valueOf(curSeconds - RECENT_SECONDS)
			};
			Cursor c = null;
			List<String> list = new ArrayList<String>();
			try {
				c = mResolver.query(AUDIO_URI, null, selection, selectArgs, null);
				if (c == null) {
					return list;
				}

				// Collects the data column (the file path) of every returned row; an empty cursor
				// yields an empty list.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String path = c.getString(c
							.getColumnIndex(MediaStore.Audio.Media.DATA));
					list.add(path);
					c.moveToNext();
				}
				return list;
			}finally {
				// Closed in finally so the cursor is released even if reading a column throws.
				MoreCloseables.closeQuietly(TAG, c);
			}
		}
	}
}
