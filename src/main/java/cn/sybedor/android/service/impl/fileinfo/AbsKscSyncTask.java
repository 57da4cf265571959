/*
 * Base for sync tasks that move through cumulative state bits, broadcast start, partial and end
 * notices, and fan out into sub-tasks whose completion completes the parent. run() sets RUNNING
 * and records the start on the DBTask; subclasses call onPrepare to decide whether to fetch, and
 * then process the fetched data in onHandleData. Reaching WAIT_SUBTASK commits the DBTask end,
 * sends the partial notice and reports to the service and listener with deleteSelf false. expand()
 * then builds sub-tasks keyed by getTaskKey, and each one reports back through onComplete until
 * the map empties and the task reaches COMPLETED. Tasks that canMerge are attached to a host: they
 * share its DBTask and follow its state changes.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.DBTask;
import cn.sybedor.android.provider.FileReq;
import cn.sybedor.android.provider.SyncFileHelper;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.impl.IFileInfoServiceDef;
import cn.sybedor.android.utils.SystemProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Future;

import org.apache.http.util.LangUtils;

/**
 * 
 * 抽象的对快盘文件做Sync的Task的类,包含了该类所需要的几乎所有工具.<br/>
 * 内部定义了一些基本的Sync过程中的状态变化,以及每个状态变化过程中的一些处理方法.<br/>
 * 子类应该实现该类的onExpand方法,以及onHandleData方法.<br/>
 * 
 * Task的状态说明: <br/>
 * <ol>
 * <li>WAITING:初始化后为等待执行状态.</li>
 * <li>RUNNING:Task开始执行时置位.</li>
 * <li>WAIT_SUBTASK:Task自身的处理结束,等待其扩展Task执行完毕.</li>
 * <li>COMPLETED:当一个Task本身确认完成时(通过end方法)或者其需要等待的子Task都执行完毕时(不管子Task的执行情况如何),该状态被置位.</li>
 * </ol>
 * 各状态标志是累加的,例如STATE_WAIT_SUBTASK同时包含WAITING和RUNNING的标志.
 * 
 */
public abstract class AbsKscSyncTask
        implements IFileInfoServiceDef, OnTaskCompleteListener, Runnable {

    private static final String LOG_TAG = "AbsKssSyncTask";

    /**
     * Read once at class load; gates the verbose merge and start logs.
     */
    private static final boolean LOGV
        = SystemProperties.getBoolean("ksc.mid.debug.syncfile", false);

    /**
     * Sync modes are bit flags, so one value can hold several; getSyncMode ORs them across merged
     * tasks.
     */
    public static final int SYNC_MODE_USER = 0x01;
    public static final int SYNC_MODE_PART_SYNC = 0x02;
    public static final int SYNC_MODE_SYNC = 0x04;

    private static final int STATE_FLAG_WAITING = 0x01;
    private static final int STATE_FLAG_RUNNING = 0x02;
    private static final int STATE_FLAG_WAIT_SUBTASK = 0x04;
    private static final int STATE_FLAG_COMPLETED = 0x08;

    /**
     * Each composite state contains every earlier flag. A test such as (mState &
     * STATE_FLAG_RUNNING) != 0 is therefore true in RUNNING, WAIT_SUBTASK and COMPLETED alike.
     */
    public static final int STATE_WAITING = STATE_FLAG_WAITING;
    public static final int STATE_RUNNING = (STATE_FLAG_RUNNING | STATE_FLAG_WAITING);
    public static final int STATE_WAIT_SUBTASK = (STATE_FLAG_WAIT_SUBTASK | STATE_FLAG_RUNNING | STATE_FLAG_WAITING);
    public static final int STATE_COMPLETED = (STATE_FLAG_COMPLETED | STATE_FLAG_WAIT_SUBTASK
            | STATE_FLAG_RUNNING | STATE_FLAG_WAITING);

    /**
     * Bits of mSendFlag; send sets them so that each notice is broadcast at most once.
     */
    protected static final int FLAG_SENT_START = 0x01;
    protected static final int FLAG_SENT_PARTIAL = 0x02;
    protected static final int FLAG_SENT_END = 0x04;

    protected final KscFileInfoService mSyncService;

    private int mState;

    /**
     * Keyed by getTaskKey, so expanded tasks with equal keys occupy a single entry; onComplete
     * empties this map to finish the task.
     */
    private final HashMap<String, AbsKscSyncTask> mSubTasks;
    /**
     * Holds the first error seen; onComplete copies a sub-task's error only while this is still
     * null.
     */
    protected Throwable mError;

    protected final Context mContext;
    protected final String mAccount;
    protected final SyncFileHelper mHelper;
    protected final FileReq mReq;
    protected final int mSyncMode;
    protected final OnTaskCompleteListener mListener;

    /**
     * Set on the first expand call even when the sync mode then disables expansion, so a task is
     * never expanded twice.
     */
    private boolean mExpanded = false;
    protected boolean mSuccess = false;
    protected DBTask mDBTask;

    /**
     * Starts as the request's rule, or AUTO without a request; tryMerge can raise it to FORCE but
     * never lowers it.
     */
    private FileReq.ActionRule mRefresh;

    private boolean mEndByMerged = false;
    private AbsKscSyncTask mMergedBy;
    private LinkedList<AbsKscSyncTask> mMergedTasks;
    private boolean mCanceled = false;
    /**
     * Set once the COMPLETED notices have gone out; stop checks it to avoid completing a second
     * time.
     */
    private boolean mCompleteSent = false;

    protected int mSendFlag;
    private Future<?> mFuture;

    /**
     * Sync-mode bits that were skipped because no network was available; also copied onto merged
     * tasks.
     */
    private int mSyncStopedByNet = 0;

    public AbsKscSyncTask(KscFileInfoService syncService,
            String account, Uri notifyUri,
            OnTaskCompleteListener listener, DBTask task, int syncMode) {
        mSyncService = syncService;
        mContext = syncService.mService;
        mHelper = new SyncFileHelper(mContext);
        mAccount = account;
        // Without a notify uri there is no request: onSend broadcasts nothing, refresh is AUTO,
        // depth is 0 and the sync path is null.
        mReq = (notifyUri == null ? null : new FileReq(notifyUri));
        mListener = listener;

        // init state
        mState = STATE_WAITING;
        // init sub tasks
        mSubTasks = new HashMap<String, AbsKscSyncTask>();
        mDBTask = task;

        mRefresh = (mReq == null ? FileReq.ActionRule.AUTO : mReq.refresh);
        mSendFlag = 0;

        mSyncMode = syncMode;
    }

    /**
     * 
     * @param mTask
     * @return true if merge success. false if cannot merge
     */
    synchronized boolean tryMerge(AbsKscSyncTask mTask) {
        // A task is never merged into itself.
        if (mTask != this) {
            boolean mBool = false;
            if (canMerge(mTask)) {
                if (mMergedTasks == null) {
                    mMergedTasks = new LinkedList<AbsKscSyncTask>();
                }
                // If mTask is not the same as this host, search the tasks already merged here for
                // one that isSame, and nest mTask under that one instead of attaching it directly.
                AbsKscSyncTask finder = this;
                if (!isSame(mTask)) {
                    if (!mMergedTasks.isEmpty()) {
                        for (AbsKscSyncTask merged : mMergedTasks) {
                            if (merged.isSame(mTask)) {
                                finder = merged;
                                break;
                            }
                        }
                    }
                }
                if (finder != this) {
                    finder.tryMerge(mTask);
                } else {
                    // The merged task adopts the host's DBTask and is brought to the host's
                    // current state at once. That may fire its own start or partial notices and
                    // listener calls right here.
                    mTask.mMergedBy = this;
                    mTask.mDBTask = mDBTask;
                    mMergedTasks.add(mTask);
                    mTask.changeState(mState, this);
                    if (LOGV) {
                        Log.v(LOG_TAG, mTask + "is merge to " + this);
                        Log.v(LOG_TAG, "This state:" + mState);
                    }
                }
                mBool = true;
            }
            if (mBool) {
                // A FORCE request from any merged task upgrades the host. For example, a host with
                // an AUTO request that absorbs a FORCE task will refresh in needRefresh.
                if (mRefresh != FileReq.ActionRule.FORCE
                        && (mTask.mReq != null)
                        && (mTask.mReq.refresh == FileReq.ActionRule.FORCE)) {
                    mRefresh = FileReq.ActionRule.FORCE;
                }
            }
            return mBool;
        }
        return false;
    }

    private boolean needRefresh() {
        // Requires mDBTask to be set; when the rule is not FORCE, the DBTask decides.
        return mRefresh == FileReq.ActionRule.FORCE
                || mDBTask.isNeedRefresh();
    }

    /**
     * 在执行开始时调用.<br/>
     * 无需刷新或者无法获取API时返回null.
     * 
     * @return 用于请求的OAuthApi对象
     */
    protected OAuthApi onPrepare() {
        // When no refresh is needed the task counts as a success and jumps to WAIT_SUBTASK, which
        // commits the DBTask end and sends the partial notice. It then returns null so that the
        // caller stops.
        synchronized (this) {
            // 如果无需刷新直接退出
            if (!needRefresh()) {
                onSkipRunning();
                mSuccess = true;
                changeState(STATE_WAIT_SUBTASK, this);
                return null;
            }
        }
        // Fetched outside the lock. A null API sets an error and completes the task directly; the
        // caller sees null here as well, but the state has already moved.
        final OAuthApi mApi = mSyncService.getApi(mAccount);
        if (mApi == null) {
            mError = new KscException(500001,
                            "Faied get API instance for " + mAccount);
            changeState(STATE_COMPLETED, this);
        }
        return mApi;
    }

    protected void onSkipRunning() { }

    protected synchronized void changeState(int state, AbsKscSyncTask sendTo) {
        // Missing flags are added in the order WAITING, RUNNING, WAIT_SUBTASK, COMPLETED, each
        // firing its handler, and flags are never removed. Example: from STATE_RUNNING (0x03) to
        // STATE_COMPLETED (0x0F), 0x04 fires commitEnd, the partial notice and
        // taskComplete(false); then 0x08 fires the end notice and taskComplete(true).
        if (mState != state) {
            if ((state & STATE_FLAG_WAITING) != 0
                    && (mState & STATE_FLAG_WAITING) == 0) {
                mState |= STATE_FLAG_WAITING;
                onStateChanged(STATE_FLAG_WAITING);
            }
            // next to RUNNING
            if ((state & STATE_FLAG_RUNNING) != 0
                    && (mState & STATE_FLAG_RUNNING) == 0) {
                mState |= STATE_FLAG_RUNNING;
                onStateChanged(STATE_FLAG_RUNNING);
            }
            // next to WAIT_SUBTASK
            if ((state & STATE_FLAG_WAIT_SUBTASK) != 0
                    && (mState & STATE_FLAG_WAIT_SUBTASK) == 0) {
                mState |= STATE_FLAG_WAIT_SUBTASK;
                onStateChanged(STATE_FLAG_WAIT_SUBTASK);
            }
            // next to COMPLETED
            if ((state & STATE_FLAG_COMPLETED) != 0
                    && (mState & STATE_FLAG_COMPLETED) == 0) {
                    // COMPLETED is set directly only when this task asks for it. When a host
                    // forwards it, onStateCompleteBy decides, so a merged task completes with its
                    // host only if it was marked end-by-merged.
                    if (sendTo == this) {
                        mState |= STATE_FLAG_COMPLETED;
                        onStateChanged(STATE_FLAG_COMPLETED);
                    } else {
                        onStateCompleteBy(sendTo);
                }
            }
            // Forwards the same target state to every merged task, with this host as the sender.
            if (mMergedTasks != null) {
                for (AbsKscSyncTask merged : mMergedTasks) {
                    merged.changeState(state, this);
                }
            }
        }
    }

    protected void markEndByMergedTask() {
        mEndByMerged = true;
    }

    protected boolean canEndByMergedTask() {
        return mEndByMerged;
    }

    protected void onStateCompleteBy(AbsKscSyncTask by) {
        // Otherwise the merged task stays at WAIT_SUBTASK and must finish through its own
        // sub-tasks or end().
        if (canEndByMergedTask()) {
            mState |= STATE_FLAG_COMPLETED;
            onStateChanged(STATE_FLAG_COMPLETED);
        }
    }

    public synchronized void run() {
        // Subclasses call this first; WAITING and RUNNING are added, which broadcasts TASK_START.
        changeState(STATE_RUNNING, this);
        mDBTask.commitStart(mContext);
        if(LOGV)Log.v("AbsKssSyncTask", "Start task:" + this);
    }

    /**
     * Used when the task could not be started; completing from here also fires the skipped RUNNING
     * and WAIT_SUBTASK handlers.
     */
    public synchronized void startFailed(Throwable e) {
    	mError = e;
        changeState(STATE_COMPLETED, this);
    }

    boolean isSuccess() {
        // A merged task succeeds if its host does, following the mMergedBy chain upward; otherwise
        // it needs its own mSuccess and no error.
        return (mMergedBy != null && mMergedBy.isSuccess())
                || (mSuccess && (mError == null));
    }

    private synchronized void onStateChanged(int newState) {
        // No case is needed for WAITING, since only RUNNING and later flags send notices or
        // report.
        switch (newState) {
            case STATE_FLAG_RUNNING:
                send(FLAG_SENT_START);
                break;
            case STATE_FLAG_WAIT_SUBTASK:
                // The DBTask records success as it stands at WAIT_SUBTASK. Listeners get
                // deleteSelf false, so a parent keeps this task in its sub-task map until
                // COMPLETED.
                mDBTask.commitEnd(mContext, isSuccess());
                send(FLAG_SENT_PARTIAL);
                mSyncService.taskComplete(this, false);
                if (mListener != null) {
                    mListener.onComplete(this, false);
                }
                break;
            case STATE_FLAG_COMPLETED:
                send(FLAG_SENT_END);
                mSyncService.taskComplete(this, true);
                if (mListener != null) {
                    mListener.onComplete(this, true);
                }
                mCompleteSent = true;
                break;
        }
    }

    protected synchronized void send(int state) {
        // A later notice also marks the earlier ones as sent. After TASK_END, a late start or
        // partial request is ignored; the skipped notices are not emitted.
        if ((state & FLAG_SENT_START) != 0
                && (mSendFlag & FLAG_SENT_START) == 0) {
            mSendFlag |= FLAG_SENT_START;
            onSend(FileReq.TASK_START);
        }
        if ((state & FLAG_SENT_PARTIAL) != 0
                && (mSendFlag & FLAG_SENT_PARTIAL) == 0) {
            mSendFlag |= (FLAG_SENT_PARTIAL | FLAG_SENT_START);
            onSend(FileReq.TASK_PARTIAL_COMPLETED);
        }
        if ((state & FLAG_SENT_END) != 0
                && (mSendFlag & FLAG_SENT_END) == 0) {
            mSendFlag |= (FLAG_SENT_END
                            | FLAG_SENT_PARTIAL | FLAG_SENT_START);
            onSend(FileReq.TASK_END);
        }
    }

    protected void onSend(int state) {
        if ((mReq != null) && mReq.notify) {
            // Broadcast the sync state for the requested uri
            if ((mError != null) || mSuccess
                    || (state != FileReq.TASK_PARTIAL_COMPLETED)) {
                Config config = ConfigFactory.getConfig(mContext);
                Intent intentToSend = new Intent(
                        config.getAction("DB_SYNC"));
                intentToSend.setData(mReq.uri);
                intentToSend.putExtra("state", state);
                if (mError != null) {
                    intentToSend.putExtra("IKscService.ERROR", mError);
                }
                if (mContext != null) {
                    mContext.sendBroadcast(intentToSend);
                }
            }
        }
    }

    /**
     * 表示该任务是否能与其它任务合并。默认为基于account相同,请确保子类的实现基于并优先调用父类的该方法。
     * @param mTask
     * @return
     */
    protected boolean canMerge(AbsKscSyncTask mTask) {
        // LangUtils.equals treats two null accounts as equal.
        return LangUtils.equals(mAccount, mTask.mAccount);
    }

    /**
     * 扩展该Task到多个Task。<br/>
     * 具体的扩展由子类的onExpand方法执行，每个Task只会扩展一次。
     * 
     * @return 扩展出来的新Task
     */
    public Collection<AbsKscSyncTask> expand() {
        // Returns null once expanded or after an error. mExpanded is set before the sync-mode
        // check, so a disabled task is not retried.
        if (mExpanded || (mError != null)) {
            return null;
        }
        mExpanded = true;
        if (!isEnableWithSyncMode()) {
            return null;
        }

        // Lets the task inherit its host's outcome before onExpand runs.
        onPrepareExpand(mMergedBy);
        final Collection<AbsKscSyncTask> mTasks = onExpand();
        if (mTasks != null) {
            for (AbsKscSyncTask task : mTasks) {
                mSubTasks.put(task.getTaskKey(), task);
            }
        }
        return mTasks;
    }

    /**
     * 在扩展前会调用该方法,父类提供了一个基本实现。<br/>
     * SUb-Task可以重写。
     * @param mergedBy 合并了该Task的Task。
     */
    protected void onPrepareExpand(AbsKscSyncTask mergedBy) {
        // A merged task copies its host's success. If it is the same work as the host, it may
        // complete along with the host.
        if (mergedBy != null) {
            mSuccess = mergedBy.mSuccess;
        }
        if (mergedBy != null && isSame(mergedBy)) {
            markEndByMergedTask();
        }
    }

    /**
     * 无法返回扩展Task时调用,这会使原本Run()中改变的RUNNING状态转变为COMPLETED。
     */
    public void end() {
        // Completing from RUNNING also passes through WAIT_SUBTASK, so both the partial and end
        // handlers fire.
        changeState(STATE_COMPLETED, this);
    }

    public void onComplete(AbsKscSyncTask expended,
            boolean deleteSelf) {
        // Sub-tasks call this as their listener. Only the deleteSelf=true call at COMPLETED
        // counts; removing an unknown key has no effect, and the parent completes when the map
        // becomes empty.
        if (deleteSelf) {
            final String key = expended.getTaskKey();
            if (mError == null) {
                if (expended.mError != null) {
                    mError = expended.mError;
                }
            }
            mSubTasks.remove(key);
            if (mSubTasks.isEmpty()) {
                changeState(STATE_COMPLETED, this);
            }
        }
    }

    protected Runnable getRunner() {
        return this;
    }

    public synchronized void setFuture(Future<?> future) {
        this.mFuture = future;
    }

    protected synchronized boolean isCanceled() {
        return mCanceled;
    }

    public synchronized void stop() {
        // Acts only while a future is set. cancel(true) interrupts the worker, and if COMPLETED
        // has not been sent, the task is completed now with an error so that the listener and the
        // broadcast still fire.
        if (mFuture != null) {
            mCanceled = true;
            mFuture.cancel(true);
            if (!mCompleteSent) {
                // Stop the task now
                mError = new ThreadDeath();
                changeState(STATE_COMPLETED, this);
            }
        }
    }

    public synchronized int getSyncMode() {
        // Example: a USER host (0x01) with a merged SYNC task (0x04) gives 0x05.
        int syncMode = mSyncMode;
        if (mMergedTasks != null) {
            for (AbsKscSyncTask subTask : mMergedTasks) {
                syncMode |= subTask.mSyncMode;
            }
        }
        return syncMode;
    }

    protected int getSyncDepth() {
        return mReq == null ? 0 : mReq.depth;
    }

    private synchronized void setSyncStopedFlag(int mode) {
        mSyncStopedByNet |= mode;
        if (mMergedTasks != null) {
            for (AbsKscSyncTask subTask : mMergedTasks) {
                subTask.mSyncStopedByNet |= mode;
            }
        }
    }

    protected boolean isEnableWithSyncMode() {
        // Modes are checked in turn. USER always enables; SYNC enables when not fully synced and
        // the network is available; otherwise the missing network is recorded as a stop flag.
        // Already synced yields false without a flag.
        final int syncMode = getSyncMode();
        // 用户操作
        if ((syncMode & SYNC_MODE_USER) != 0) {
            return true;
        }
        if ((syncMode & SYNC_MODE_SYNC) != 0) {
            if (!mSyncService.isSynced(isForShare(), true)) {
                if (mSyncService.isNetAvailable(true)) {
                    return true;
                }
                setSyncStopedFlag(SYNC_MODE_SYNC);
            }
        }
        if ((syncMode & SYNC_MODE_PART_SYNC) != 0) {
            if (!mSyncService.isSynced(isForShare(), false)) {
                if (mSyncService.isNetAvailable(false)) {
                    // Partial sync runs only above the request's depth. Example: a part-sync depth
                    // of 2 allows a depth-1 request but not a depth-2 one.
                    final int partSyncDepth = mSyncService.getPartSyncDepth(
                            isForShare());
                    return (partSyncDepth > getSyncDepth());
                }
                setSyncStopedFlag(SYNC_MODE_PART_SYNC);
            }
        }

        return false;
    }

    protected String getSyncPath() {
        return mReq != null ? mReq.uri.getPath() : null;
    }

    protected boolean isForShare() {
        return mDBTask.isForShare();
    }

    public boolean isStopedByNet(int mode) {
        return (mSyncStopedByNet & mode) != 0;
    }

    /**
     * 处理同步获取到的数据.
     */
    public abstract void onHandleData(Object obj);

    /**
     * Task用于Map的Key值.<br/>
     * 子类应该按自己的情况给定一个Key.
     * 
     * @return
     */
    public abstract String getTaskKey();

    @Override
    public abstract int hashCode();

    /**
     * Used by tryMerge to pick the merge target and by onPrepareExpand to decide end-by-merged.
     */
    protected abstract boolean isSame(AbsKscSyncTask task);

    /**
     * 扩展当前Task到多个Task
     * 
     * @return 扩展出来的新Task
     */
    protected abstract Collection<AbsKscSyncTask> onExpand();
}
