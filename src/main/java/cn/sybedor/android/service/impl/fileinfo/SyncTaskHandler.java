/*
 * Schedules sync tasks on one Looper: the public methods only post messages, and handleMessage
 * changes all lists while holding the handler's lock. Tasks are grouped by key in mTasks, a new
 * task is merged into a matching task when possible, and unmerged tasks wait in mWaittingTasks.
 * MSG_TASK_START runs at most five at once on a thread pool. Completion messages either expand a
 * task into subtasks or end it, then start the next one. MSG_STOP_ALL stops running tasks, shuts
 * down the pool and clears every list.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class SyncTaskHandler extends Handler{
	private static final String LOG_TAG = "SyncTaskHandler";
	private static final boolean LOGV = SystemProperties.getBoolean("ksc.mid.debug.syncfile", false);

	// Messages what
	public static final int MSG_STOP_ALL = 0;
	public static final int MSG_ADD_TASK = 1;
	public static final int MSG_TASK_START = 2;
	private static final int MSG_TASK_SELF_COMPLETE = 3;
	private static final int MSG_TASK_END = 4;
	
	private static final int MAX_RUNNING_COUNT = 5;
	

	private final Context mContext;
	/**
	 * Queue order is first in, first out, except that tasks whose sync mode has bit 1 set are put
	 * at the front.
	 */
	private final ArrayList<AbsKscSyncTask> mWaittingTasks;
	private final ArrayList<AbsKscSyncTask> mRunningTasks;
	/**
	 * Every task that has not ended, grouped by getTaskKey; a key is removed once its list is
	 * empty, so a non-empty map means work is still pending.
	 */
	private final HashMap<String, ArrayList<AbsKscSyncTask>> mTasks;
	/**
	 * Tasks of any other account fail when they are about to start.
	 */
	private String mAccount;
	private ExecutorService mExecutor = null;


	public SyncTaskHandler(Looper looper, Context context) {
		super(looper);
		mContext = context;
		mWaittingTasks = new ArrayList<AbsKscSyncTask>();
		mRunningTasks = new ArrayList<AbsKscSyncTask>();
		mTasks = new HashMap<String, ArrayList<AbsKscSyncTask>>();
	}

	public synchronized void changeAccount(String account){
		mAccount = account;
	}
	
	public void addTask(AbsKscSyncTask task){
		obtainMessage(MSG_ADD_TASK, task).sendToTarget();
	}
	
	/**
	 * Posted at the front of the queue so that it runs before pending messages: it queues
	 * MSG_STOP_ALL, then drops every pending add, start, end and completion message.
	 */
	public void stopAll() {
		postAtFrontOfQueue(new Runnable(){
			@Override
			public void run() {
				sendEmptyMessage(MSG_STOP_ALL);
				
				removeMessages(MSG_ADD_TASK);
				removeMessages(MSG_TASK_START);
				removeMessages(MSG_TASK_END);
				removeMessages(MSG_TASK_SELF_COMPLETE);
			}
		});
	}
	
	/**
	 * An end message only removes the task from bookkeeping; a self-complete message also expands
	 * it and starts the next task.
	 */
	public void taskCompleted(AbsKscSyncTask syncTask, boolean isTaskEnd){
		if (LOGV)
			Log.v(LOG_TAG, "Complete task:" + syncTask + isTaskEnd);
		sendMessage(obtainMessage(
				isTaskEnd ? MSG_TASK_END:MSG_TASK_SELF_COMPLETE, syncTask));
	}
	
	
	/**
	 * Pending messages count as syncing, so a task that was added but not yet handled still
	 * reports busy.
	 */
	public synchronized boolean isInSyncing(){
		return !mTasks.isEmpty()
				|| hasMessages(MSG_ADD_TASK)
				|| hasMessages(MSG_TASK_START) 
				|| hasMessages(MSG_TASK_SELF_COMPLETE)
				|| hasMessages(MSG_TASK_END)
				|| hasMessages(MSG_STOP_ALL);
	}
	
	@Override
	public void handleMessage(Message msg) {
		synchronized (this) {
			switch (msg.what) {
			case MSG_STOP_ALL: {
				for (AbsKscSyncTask task : mRunningTasks){
					task.stop();
				}
				if (mExecutor != null){
					// shutdownNow interrupts the workers; after waiting up to five seconds the
					// pool is discarded, and runTask creates a new one later.
					mExecutor.shutdownNow();
					try {
						long time = System.currentTimeMillis();
						boolean ok = mExecutor.awaitTermination(5, TimeUnit.SECONDS);
						if (LOGV)
							Log.d(LOG_TAG, String.format("Waited for stop sync duration:%d, status:%s", 
								System.currentTimeMillis() - time, String.valueOf(ok)));
					} catch (InterruptedException e) {
						Log.w(LOG_TAG, "Interrupted when wait stop sync", e);
					}
					mExecutor = null;
				}
				mRunningTasks.clear();
				mWaittingTasks.clear();
				mTasks.clear();
				break;
			}
			case MSG_ADD_TASK: {
				if (msg.obj != null && msg.obj instanceof AbsKscSyncTask){
					_addTask((AbsKscSyncTask)msg.obj);
				}
				break;
			}
			case MSG_TASK_START:{
				// Start the next waiting task while below the running limit.
				if (mRunningTasks.size() >= MAX_RUNNING_COUNT){
					break;
				}
				
				AbsKscSyncTask task = nextTask();
				if (task != null) {
					synchronized (this) {
						// A task from a different account is taken off the queue and failed, not
						// requeued.
						if (!TextUtils.equals(mAccount, task.mAccount)){
							task.startFailed(new Exception(
									"Current account is changed."));
							return;
						}
					}
					if (networkReady()){
						mRunningTasks.add(task);
						runTask(task);
					} else {
						// Without network the task is failed and not put back in the queue.
						task.startFailed(new Exception(
								"Can't sync FileInfo on current network."));
					}
				}
				break;
			}
			case MSG_TASK_SELF_COMPLETE:{
				int index = -1;
				if (msg.obj != null && msg.obj instanceof AbsKscSyncTask){
					AbsKscSyncTask task = (AbsKscSyncTask) msg.obj;
					// Remove from running task.
					int count = mRunningTasks.size();
					for (int i = 0; i < count; i++) {
						// Compares by identity, so only this exact instance is removed.
						if (mRunningTasks.get(i) == task){
							index = i;
							break;
						}
					}
					if (index >= 0)
						mRunningTasks.remove(index);
					
					// Add subTask
					Collection<AbsKscSyncTask> subTasks = task.expand();
					// A task that produced subtasks, or can end through a merged task, stays in
					// mTasks; the subtasks go through _addTask, so they may merge with existing
					// tasks.
					if (task.canEndByMergedTask() || (subTasks != null && !subTasks.isEmpty())){
						if (subTasks != null){
							for (AbsKscSyncTask t : subTasks){
								_addTask(t);
							}
						}
					} else {
						task.end();
					}
					sendEmptyMessage(MSG_TASK_START);
				}
				break;
			}
			case MSG_TASK_END:{
				if (msg.obj != null && msg.obj instanceof AbsKscSyncTask){
					AbsKscSyncTask task = (AbsKscSyncTask) msg.obj;
					endTask(task);
				}
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * The first task under the same key that accepts tryMerge absorbs the new one. An unmerged
	 * task is recorded and queued, at the front when its sync mode has bit 1 set. A merged
	 * high-priority request moves the absorbing task to the front if it is still waiting.
	 */
	private void _addTask(AbsKscSyncTask task) {
		String key = task.getTaskKey();
		boolean isNews = false;
		AbsKscSyncTask oldTask = null;
		
		ArrayList<AbsKscSyncTask> tasks = mTasks.get(key);
		if (tasks != null){
			for(AbsKscSyncTask mergedTask : tasks){
				if (mergedTask.tryMerge(task)){
					isNews = true;
					oldTask = mergedTask;
					if (LOGV){
						Log.v(LOG_TAG, "mTasks:" + mTasks.size() 
								+ ", mRunning:" + mRunningTasks.size()
								+ ", waitting:" + mWaittingTasks.size());
					}
					break;
				}
			}
		} else {
			tasks = new ArrayList<AbsKscSyncTask>();
			mTasks.put(key, tasks);
		}
		
		boolean news = (task.getSyncMode() & 1) != 0;
		if (!isNews){
			tasks.add(task);
			if (news){
				mWaittingTasks.add(0, task);
			} else {
				mWaittingTasks.add(task);
			}
		} else if (news && oldTask != null 
				&& mWaittingTasks.remove(oldTask)){
			mWaittingTasks.add(0, oldTask);
		}
		
		sendEmptyMessage(MSG_TASK_START);
	}
	
	private AbsKscSyncTask nextTask(){
		if (mWaittingTasks.isEmpty())
			return null;
		return mWaittingTasks.remove(0);
	}
	
	/**
	 * Removes by identity and drops the key when its list becomes empty.
	 */
	private void endTask(AbsKscSyncTask task){
		String key = task.getTaskKey();
		ArrayList<AbsKscSyncTask> tasks = mTasks.get(key);
		if (tasks != null){
			int pos = -1;
			int count = tasks.size();
			for (int i = 0; i < count; i++) {
				if (tasks.get(i) == task){
					pos = i;
					break;
				}
			}
			if (pos >= 0)
				tasks.remove(pos);
			if (tasks.isEmpty())
				mTasks.remove(key);
		}
	}

	private void runTask(AbsKscSyncTask task){
		if (mExecutor == null){
			// The cached pool is created lazily; the number of running tasks is capped by
			// MAX_RUNNING_COUNT rather than by the pool.
			mExecutor = Executors.newCachedThreadPool();
		}
		Future<?> future = mExecutor.submit(task.getRunner());
		task.setFuture(future);
	}

	private boolean networkReady() {
		return NetworkHelpers.isNetworkAvailable(mContext);
	}
}
