/*
 * Queues thumbnail requests keyed by account and remote path, and runs up to three of them at a
 * time on a thread pool. Each MSG_HANDLE_NEXT message starts at most one queued task, and each
 * finished task sends another, so free slots are refilled. Requests for the same key are merged: a
 * request no larger than the pending one becomes its child, while a larger one replaces it and
 * adopts the old task as a child if it was still queued. A task first checks the local thumbnail
 * cache, then either asks the server for a thumbnail or downloads the whole file, and reports one
 * result to its own callback and to every child.
 */
package cn.sybedor.android.service.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.http.NetCacheManager;
import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.FileReq;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.utils.Encode;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.MoreCloseables;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThumbTaskHandler extends KscService.CommonHandler implements
		IAccountServiceDef, IFileInfoServiceDef, IThumbServiceDef {
	private static final String LOG_TAG = "ThumbTaskHandler";
	
	/**
	 * 128 KB (131072 bytes); files smaller than this are downloaded whole when external storage is
	 * mounted.
	 */
	private static final long MAX_DOWNLOAD_SIZE = 1024 * 128;
	private static final String TEMP_DIR = "thumb_temp";
	private static final int MAX_THREAD_COUNT = 3;
	private static final int MAX_TASK_COUNT = 20;
	private static final int MSG_HANDLE_NEXT = 1;
	
	private final KscThumbService mThumbServ;
	
	/**
	 * Keys waiting to run, front first; mTaskMap also keeps entries for tasks already running,
	 * which lets later requests attach to them.
	 */
	private final LinkedList<String> mTaskList;
	private final HashMap<String, ThumbTask> mTaskMap;
	
	/**
	 * Number of tasks submitted and not yet finished; bounded by MAX_THREAD_COUNT through
	 * handleMessage.
	 */
	private final AtomicInteger mRunningThread;
	private final ExecutorService mExecutor;
	
	public ThumbTaskHandler(KscThumbService service) {
		super("ThumbTask Handler");
		mThumbServ = service;
		mRunningThread = new AtomicInteger(0);
		mExecutor = Executors.newCachedThreadPool();
		mTaskList = new LinkedList<String>();
		mTaskMap = new HashMap<String, ThumbTask>();
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_HANDLE_NEXT:
			if (mRunningThread.get() < MAX_THREAD_COUNT) {
				ThumbTask task = nextTask();
				if (task != null) {
					mExecutor.submit(task);
					mRunningThread.incrementAndGet();
				}
			}
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
	
	private void taskComplete() {
		mRunningThread.decrementAndGet();
		sendEmptyMessage(MSG_HANDLE_NEXT);
	}
	
	/**
	 * With first set, the key goes to the front of the queue or is moved there. When the queue
	 * grows past MAX_TASK_COUNT, keys are dropped from the tail together with their map entries.
	 */
	void addTask(ThumbTask task, boolean first) {
		String key = new StringBuilder()
				.append(task.account)
				.append("@")
				.append(task.remote)
				.toString();
		boolean change = false;
		synchronized (mTaskMap) { 
			ThumbTask baseTask = mTaskMap.get(key);
			if (baseTask == null) {
				mTaskMap.put(key, task);
			} else if (!baseTask.addChild(task)) {
				if (mTaskList.contains(key)) {
					// A queued task and its children follow the larger request.
					if (task.subTasks == null)
						task.subTasks = new LinkedList<ThumbTask>();
					task.subTasks.add(baseTask);
				}
				mTaskMap.put(key, task);
				change = true;
			}
			if (baseTask == null) {
				if (first)
					mTaskList.add(0, key);
				else 
					mTaskList.add(key);
			} else if (first && mTaskList.remove(key)) {
				mTaskList.add(0, key);
			} else if (change && !mTaskList.contains(key)){
				mTaskList.add(key);
			}
			while (mTaskList.size() > MAX_TASK_COUNT) {
				String last = mTaskList.removeLast();
				mTaskMap.remove(last);
			}
		}
		
		sendEmptyMessage(MSG_HANDLE_NEXT);
	}
	
	/**
	 * Returns null for an empty queue or a key with no map entry; the key is removed from the
	 * queue in either case.
	 */
	private ThumbTask nextTask() {
		synchronized (mTaskMap) {
			if (mTaskList.isEmpty())
				return null;
			String key = mTaskList.remove(0);
			if (!TextUtils.isEmpty(key))
				return mTaskMap.get(key);
			return null;
		}
	}
	
	private void removeTask(ThumbTask task) {
		if (task != null) {
			String key = new StringBuilder()
				.append(task.account)
				.append("@")
				.append(task.remote)
				.toString();
			synchronized (mTaskMap) {
				// Removes only by identity, so a running task that finishes does not evict a newer
				// task that replaced it under the same key.
				if (mTaskMap.get(key) == task)
					mTaskMap.remove(key);
			}
		}
	}

	final class ThumbTask implements Runnable {
		private final KscService mService;
		
		private final String account;
		private final String remote;
		private final String sha1;
		private final int width;
		private final int height;
		private final ICallback callback;
		private final Bundle bundle;
		private final int runLevel;
		
		/**
		 * Requests merged into this one; they get this task's result instead of running
		 * themselves.
		 */
		private LinkedList<ThumbTask> subTasks;
		
		public ThumbTask(KscService service, String account, String remote, 
				String sha1, int width, int height, 
				Bundle data, ICallback callback, int runLevel) {
			mService = service;
			this.account = account;
			this.remote = remote;
			this.sha1 = sha1;
			this.width = width;
			this.height = height;
			this.callback = callback;
			this.bundle = data;
			this.runLevel = runLevel;
		}
		
		/**
		 * Refuses a child that is wider than a positive width or taller than a positive height.
		 * For example, a base of 100x100 rejects 80x120, while a base of 0x0 accepts any size.
		 */
		private synchronized boolean addChild(ThumbTask task) {
			if ((width > 0 && task.width > width)
					|| (height > 0 && task.height > height))
				return false;
			if (subTasks == null)
				subTasks = new LinkedList<ThumbTask>();
			return subTasks.add(task);
		}
		
		/**
		 * Builds one Result bundle with the merged width and height, then recurses into the
		 * children with the same path and error.
		 */
		void callback(String local, Throwable ex) {
			if (callback != null) {
				Result ret = new Result(account);
				ret.setError(ex);
				Bundle data = ret.getBundle();
				data.putString("IKscService.ACCOUNT", account);
				data.putString("IFileInfoService.PATH", local);
				data.putString("IThumbService.REMOTE", remote);
				data.putString("IThumbService.SHA1", sha1);
				data.putBundle("IThumbService.BUNDLE", bundle);
				data.putInt("IThumbService.WIDTH", getWidth());
				data.putInt("IThumbService.HEIGHT", getHeight());
				// Exceptions thrown by the callback are logged and swallowed, so children are
				// still notified.
				try {
					callback.done(ret);
				} catch (Exception e) {
					Log.w(LOG_TAG, "Exception on ThumbTask#callback(String)",
							e);
				}
				
			}
			// Sub-tasks are notified whether or not this task has a callback. They receive the same
			// path and error.
			if (subTasks != null) {
				for (ThumbTask subTask : subTasks)
					subTask.callback(local, ex);
			}
		}
		
		/**
		 * With children, returns the largest width among all of them and falls back to the service
		 * default when none is positive; without children, returns its own width unchanged, even
		 * when it is zero.
		 */
		public synchronized int getWidth() {
			if (subTasks != null) {
				int max = width;
				for (ThumbTask subTask : subTasks)
					max = Math.max(subTask.width, max);
				if (max <= 0)
					max = mThumbServ.getDefaultWidth();
				return max;
			} else {
				return width;
			}
		}

		public synchronized int getHeight() {
			if (subTasks != null) {
				int max = height;
				for (ThumbTask subTask : subTasks)
					max = Math.max(subTask.height, max);
				if (max <= 0)
					max = mThumbServ.getDefaultHeight();
				return max;
			} else {
				return height;
			}
		}
		
		/**
		 * Lowest run level among this task and its children, floored at zero; the loop stops early
		 * once zero is reached.
		 */
		public synchronized int getRunLevel() {
			if (subTasks == null || runLevel <= 0) {
				return Math.max(0, runLevel);
			} else {
				int min = runLevel;
				for (ThumbTask subTask : subTasks) {
					min = Math.min(min, subTask.runLevel);
					if (min <= 0)
						break;
				}
				return Math.max(0, min);
			}
		}

		@Override
		public void run(){
			// A hit in the local cache completes the task without any network access.
			String local = mThumbServ.fatchThumb(account, remote, 
					sha1, width, height, false);
			Throwable exception = null;
			if (!TextUtils.isEmpty(local)) {
				removeTask(this);
				callback(local, exception);
				taskComplete();
				return;
			}
			
			KscAccountService accountServ = (KscAccountService) mService
					.getSubService("account");
			OAuthApi api = accountServ.getUnexpiredApi(account);
			// Only the currently active account with an unexpired API object may fetch; any other
			// account is answered with OnlySupportCurrentAccountException.
			if (api != null
					&& TextUtils.equals(account,
							accountServ.getCurrentAccount())) {
				long size = -1;
				String sha1 = this.sha1;
				// When a row is found, the provider's metadata replaces the requested SHA-1 and
				// gives the file size; otherwise size stays -1.
				Uri uri = FileReq.generateAllUri(remote,
						0, 0, FileReq.FileType.FILE,
						-1, null, FileReq.ActionRule.NOT_DO,
						false);
				Cursor cursor = null;
				try {
					cursor = mService.getContentResolver().query(
							uri, null, null, null, null);
					if (cursor != null 
							&& cursor.moveToFirst()) {
						KssFile kssFile = new KssFile(cursor);
						size = kssFile.getLong("size");
						sha1 = kssFile.getString("sha1");
					}
				} catch (Exception e) {
					Log.w(LOG_TAG, "Exception in ThumbTask#run()", e);
				} finally {
					MoreCloseables.closeQuietly(LOG_TAG, cursor);
				}

				String state = Environment.getExternalStorageState();
				boolean sdcard = TextUtils.equals(state, Environment.MEDIA_MOUNTED);

				int width = getWidth();
				int height = getHeight();
				
				// small files or requests without a size are fetched whole,
				// which needs external storage
				boolean useThumb = !(sdcard && 
						((size >= 0 && size < MAX_DOWNLOAD_SIZE) 
								|| (width <= 0 && height <= 0)));
				// Without mounted storage a thumbnail is always requested. With mounted storage
				// and size -1, useThumb is false only when no size is requested; size is then below 0,
				// so the task ends with a null path.
				if (useThumb) {
					// For example, with storage mounted, a 50 KB file is downloaded whole, while a
					// 500 KB file requested at a width of 200 goes through the server thumbnail
					// call.
					getThumb(api, sdcard, sha1, width, height);
				} else if (size >= 0){
					download(api, sha1);
				} else {
					removeTask(this);
					callback(null, exception);
					taskComplete();
				}
			} else {
				removeTask(this);
				callback(null, new KscService.OnlySupportCurrentAccountException());
				taskComplete();
			}
		}
		
		/**
		 * The server writes the thumbnail into a temporary file, which is then moved into the
		 * thumbnail cache under the possibly merged size; the temporary slot is released even on
		 * failure.
		 */
		private void getThumb(OAuthApi api, boolean sdcard, String sha1, 
				int width, int height) {
			File cache = null;
			String local = null;
			Throwable exception = null;
			NetCacheManager cacheMan = NetCacheManager.getInstance(mService, 
					sdcard, TEMP_DIR);
			cache = cacheMan.assignCache();
			try {
				String remotePath = KssFile.makeRequestPath(mService
						.getContentResolver(), remote);
				api.thumb(remotePath, cache.getAbsolutePath(), width, height,
						null);
				File dst = mThumbServ.moveToCache(sha1, width, height, 
						cache, sdcard);
				local = dst == null ? null : dst.getAbsolutePath();
			} catch (Exception e) {
				exception = e;
				Log.e(LOG_TAG, "Exception on getThumb()", e);
			} finally {
				cacheMan.releaseCache(cache);
			}

			// The task leaves the map before callbacks run, so a request made from inside a
			// callback starts a fresh task instead of attaching to this finished one.
			removeTask(this);
			callback(local, exception);
			taskComplete();
		}
		
		/**
		 * Reuses a local copy found by SHA-1 when its content hash matches; otherwise checks the
		 * network and downloads the whole file. Either result is moved into the originals store.
		 */
		private void download(OAuthApi api, final String sha1) {
			Throwable exception = null;
			String local = null;
			NetCacheManager cacheMan = NetCacheManager.getInstance(mService, 
					true, TEMP_DIR);
			File cache = cacheMan.assignCache();
			try {
				KscLocalFileService fileServ = (KscLocalFileService) mService
						.getSubService("local_file");
				FileStoreInfo info = new FileStoreInfo();
				info.setSha1(sha1);
				info.setRemote(remote);
				fileServ.updateInfoBySha1(account, info);
				String localPath = info.getPath();
				if (!TextUtils.isEmpty(localPath) && verifySha1(localPath, sha1)) {
					FileUtils.copyFiles(new File(localPath), cache);
				} else {
					// A run level of 2 or higher is passed to checkNetwork as true; if no suitable
					// network is available, the exception is reported through the callback.
					boolean network = getRunLevel() >= 2;
					boolean availabled = mThumbServ
							.checkNetwork(network);
					if (!availabled)
						throw new KscService.UnavailableNetworkException();
					
					String remotePath = KssFile.makeRequestPath(mService
							.getContentResolver(), remote);
					api.kssDownload(remotePath, -1, cache, false, null);
				}
				
				File dst = mThumbServ.moveToOrig(sha1, cache);
				local = dst == null ? null : dst.getAbsolutePath();
			} catch (Exception e) {
				exception = e;
				Log.e(LOG_TAG, "Exception on download()", e);
			} finally {
				cacheMan.releaseCache(cache);
			}

			removeTask(this);
			callback(local, exception);
			taskComplete();
		}
		
		/**
		 * Hashes the file content and compares case-insensitively; an empty hash counts as a
		 * mismatch.
		 */
		private boolean verifySha1(String path, String sha1) {
			File file = new File(path);
			String rSha1 = Encode.SHA1Encode(file);
			return !TextUtils.isEmpty(rSha1)
					&& rSha1.equalsIgnoreCase(sha1);
		}
	}
}
