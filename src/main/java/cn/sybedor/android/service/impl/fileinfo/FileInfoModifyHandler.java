/*
 * Runs posted Runnables and task data on a single looper, and lets a caller block until its own
 * posted Runnable has finished. syncRun counts the runnable in a weak map, posts it, and then
 * waits on mLocker, polling every 100 ms, until dispatchMessage clears mSyncRunning after running
 * it. A RuntimeException thrown by such a runnable is stored and rethrown to that caller.
 * syncTaskCall queues a message whose handling calls onHandleData on the looper thread, so these
 * calls never overlap.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.WeakHashMap;

/**
 * 这是一个为了让所有快盘云端文件在修改本地数据库时串行等待的Handler<br/>
 * <br/>
 * 主要是由一个正在运行的标识，和一个正等待执行的Runnable列表(弱引用)组成。
 * 然后Runner负责走进和走出这系列的状态。<br/>
 * 
 * <br/>
 * 其中正在等待的Runnable列表可以让执行者明确是否需要唤醒等待中的syncRun调用者。<br/>
 * 
 * 
 */
public class FileInfoModifyHandler extends Handler {

    private static final int MSG_SYNC_TASK = 1;

    /*
     * 执行状态 即接收到消息到执行完并退出的时间。
     */
    private boolean mRunning = false;

    /**
     * Volatile because the looper thread clears it while the caller polls it.
     */
    private volatile boolean mSyncRunning = false;
    private final Object mLocker = new Object();
    /**
     * Serializes syncRun callers, so that only one waits at a time and mCallbackErr belongs to
     * that caller.
     */
    private final Object mSyncCallLock = new Object();
    private Exception mCallbackErr = null;

    /**
     * Counts pending synchronous posts per runnable; weak keys let a dropped runnable leave the
     * map.
     */
    private final WeakHashMap<Runnable,Integer> mRunnableMap
                    = new WeakHashMap<Runnable, Integer>();

    public FileInfoModifyHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void dispatchMessage(Message msg) {
        synchronized (this) {
            mRunning = true;
        }
        Runnable r = (msg == null ? null : msg.getCallback());
        // True only for runnables posted through syncRun, and it consumes one count.
        boolean syncRun = removeSyncRun(r);
        try {
            try {
                super.dispatchMessage(msg);
            } catch (RuntimeException e) {
                // Exceptions from ordinary posts still propagate; only a synchronous caller
                // receives them instead.
                if (!syncRun) throw e;
                mCallbackErr = e;
            }
        } finally {
            if (syncRun) {
                // Wakes the waiting syncRun caller once the runnable has finished or thrown.
                synchronized (mLocker) {
                    try {
                        mSyncRunning = false;
                        mLocker.notify();
                    } catch (Exception e) { }
                }
            }
            synchronized (this) {
                mRunning = false;
            }
        }
    }

    private synchronized void addSyncRun(Runnable r) {
        if (r != null) {
            Integer count = mRunnableMap.get(r);
            int next = count == null ? 1 : Math.max(0, count) + 1;
            mRunnableMap.put(r, next);
        }
    }

    private synchronized boolean removeSyncRun(Runnable r) {
        if (r == null) return false;
        // Example: a count of 2 leaves 1 and returns true; a count of 1 drops the entry and
        // returns true; an absent runnable returns false.
        Integer count = mRunnableMap.remove(r);
        final boolean found = (count != null);
        int next = count == null ? 0 : Math.max(0, count - 1);
        if (next > 0) {
            mRunnableMap.put(r, next);
        }
        return found;
    }

    /**
     * Must not be called on this handler's looper thread: the runnable could not run while that
     * thread waits, so mSyncRunning would never clear.
     */
    public boolean syncRun(Runnable r, boolean atFontQueue) throws Exception {
        if (r == null) return false;
        synchronized (mSyncCallLock) {
            addSyncRun(r);
            synchronized (mLocker) {
                // Set under mLocker before posting; the looper needs the same lock to clear it, so
                // the wake-up cannot happen before the wait begins.
                mSyncRunning = true;
                mCallbackErr = null;
                boolean ret;
                if (atFontQueue) {
                    ret = postAtFrontOfQueue(r);
                } else {
                    ret = post(r);
                }
                if (ret) {
                    while (mSyncRunning) {
                        try {
                            mLocker.wait(100);
                        } catch (InterruptedException e) {
                            // An interrupt returns false and leaves the runnable queued.
                            ret = false;
                            break;
                        }
                    }
                } else {
                    // The post failed, so the count added above is undone.
                    removeSyncRun(r);
                }
                if (mCallbackErr != null) {
                    throw mCallbackErr;
                }
                return ret;
            }
        }
    }

    public boolean isWorking() {
        synchronized (this) {
            // Busy while dispatching, while any synchronous post is still counted, or while a
            // task-data message is queued.
            return mRunning || !mRunnableMap.isEmpty() || hasMessages(MSG_SYNC_TASK);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SYNC_TASK: {
                TaskCall call = (TaskCall) msg.obj;
                call.task.onHandleData(call.data);
                break;
            }
            default:
                super.handleMessage(msg);
        }
    }

    public void syncTaskCall(AbsKscSyncTask task, Object data) {
        Message msg = obtainMessage(MSG_SYNC_TASK);
        msg.obj = new TaskCall(task, data);
        sendMessage(msg);
    }

    private class TaskCall {
        public TaskCall(AbsKscSyncTask task, Object data) {
            this.task = task;
            this.data = data;
        }

        private final AbsKscSyncTask task;
        private final Object data;
    }

}
