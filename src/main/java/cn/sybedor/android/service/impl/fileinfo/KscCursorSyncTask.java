/*
 * Fetches the change list since a cursor, for shared or own files, applies it locally, and then
 * expands into refresh tasks for the changed paths plus follow-up cursor or full-folder tasks. run
 * fetches on a worker thread and hands the result to the service through syncTaskGotData.
 * onHandleData processes it and stores the changed paths and the next cursor. changeState is
 * overridden to save the own-files cursor once the task reaches WAIT_SUBTASK, and to hold back
 * COMPLETED in one case. Tasks merge only when account, cursor and share flag all match.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.DBTask;
import cn.sybedor.android.provider.FileReq;
import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.FileSyncInfo;
import cn.sybedor.android.sdk.model.SybedorFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.util.LangUtils;

public class KscCursorSyncTask extends AbsKscSyncTask {

    private static final String LOG_TAG = "KssCursorSyncTask";
    protected final boolean mForShare;

    private final String mCursor;
    /**
     * Changed paths returned by handleCursorModel; when non-empty, onExpand turns each one into a
     * forced refresh task.
     */
    private ArrayList<String> mRefreshPaths;
    private boolean mRefreshPathExpended;
    private boolean mCursorExpended;

    /**
     * Used only for own files; the share cursor is saved as soon as the data is handled.
     */
    private String mNextCursor;
    public KscCursorSyncTask(KscFileInfoService syncService, String account,
            String cursor, boolean forShare, Uri notifyUri,
            OnTaskCompleteListener listener, int syncMode) {
        // The DBTask is built by a static helper because no instance state exists before super().
        super(syncService, account, notifyUri, listener,
                generateDBTask(cursor, forShare), syncMode);
        mCursor = cursor;
        // If we were created with an cursor which contains some files,
        // we will sync the files with cursor expends.
        mRefreshPathExpended = false;
        mCursorExpended = false;

        mForShare = forShare;
    }

    public void run() {
        final Thread mThread = Thread.currentThread();
        mThread.setName("FileCursor sync worker - running");
        super.run();
        // Null means onPrepare has already moved the state, to WAIT_SUBTASK when skipped or to
        // COMPLETED when no API exists.
        final OAuthApi api = onPrepare();
        if (api == null) {
            return;
        }
        boolean sent = false;
        try {
            FileSyncInfo syncInfo;
            if (mForShare) {
                syncInfo = api.getShareSyncInfo(mCursor);
            } else {
                syncInfo = api.getFileSyncInfo(mCursor);
            }
            if (!isCanceled()) {
                // Once the data is handed over, the next state change comes from onHandleData.
                mSyncService.syncTaskGotData(this, syncInfo);
                sent = true;
            }
        } catch (Throwable e) {
            mError = e;
            Log.w(LOG_TAG,
                    "Meet exception when sync file info by cursor", e);
            // This one error code is reported to the service as an authorization expiry for the
            // account.
            if(e instanceof IKscError) {
            	final int error = ((IKscError) e).getErrorCode();
            	if(error == 240106) {
            		mSyncService.authExpired(mAccount);
            	}
            }
        } finally {
            // A failed or canceled fetch ends the task's own work. Clearing the future also makes
            // later stop calls do nothing.
            if (!sent) {
                changeState(STATE_WAIT_SUBTASK, this);
                setFuture(null);
            }
            mThread.setName("FileCursor sync worker - waiting");
        }
    }

    @Override
    public void onHandleData(Object obj) {
        boolean success = false;
        try {
            FileSyncInfo syncInfo = (FileSyncInfo) obj;
            if (mForShare) {
                if (!isCanceled()) {
                    // For share sync, an empty cursor counts as success without handling the file
                    // list. On success, the share cursor is updated at once.
                    if (TextUtils.isEmpty(mCursor)) {
                        success = true;
                    } else {
                        List<SybedorFile> sync = syncInfo.getSyncInfo();
                        success = mHelper.transforeShareFilePath(
                                mContext.getContentResolver(), sync);
                        if (success) {
                            mRefreshPaths = mHelper.handleCursorModel(sync);
                        }
                    }
                    if(success && !TextUtils.isEmpty(syncInfo.cursor)) {
                        mSyncService.updateCursor(true , syncInfo.cursor);
                    }
                }
            } else {
                if (!isCanceled()) {
                    // With an empty cursor no change list is processed, but the task still
                    // succeeds and records the next cursor.
                    if (!TextUtils.isEmpty(mCursor)) {
                        final List<SybedorFile> sync = syncInfo.getSyncInfo();
                        mRefreshPaths = mHelper.handleCursorModel(sync);
                    }
                    success = true;
                    if (!TextUtils.isEmpty(syncInfo.cursor)) {
                        mNextCursor = syncInfo.cursor;
                    }
                }
            }
            mSuccess = success;
        } catch (Exception e) {
            mError = e;
            Log.w(LOG_TAG,
                    "Meet exception when sync file info by cursor", e);
        } finally {
            // With no changed paths the task moves straight to WAIT_SUBTASK. With paths it only
            // reports to the service through taskComplete(false) and leaves the state unchanged.
            if (mRefreshPaths == null || mRefreshPaths.isEmpty()) {
                changeState(STATE_WAIT_SUBTASK, this);
            } else {
                mSyncService.taskComplete(this, false);
            }
            setFuture(null);
        }
    }

    @Override
    protected synchronized void changeState(int state,
            AbsKscSyncTask sendTo) {
        // A COMPLETED request that arrives after the refresh paths were expanded but before the
        // cursor tasks is held at WAIT_SUBTASK.
        if (state == STATE_COMPLETED
                && !mCursorExpended && mRefreshPathExpended) {
            state = STATE_WAIT_SUBTASK;
        }
        // The sender is replaced by this, so a host forwarding COMPLETED completes this task
        // directly rather than through onStateCompleteBy.
        super.changeState(state, this);
        // The next cursor is saved only once this task's own work has ended, on WAIT_SUBTASK or
        // on COMPLETED, which holds it.
        if ((state & STATE_WAIT_SUBTASK) == STATE_WAIT_SUBTASK) {
            if(!TextUtils.isEmpty(mNextCursor)) {
                mSyncService.updateCursor(false , mNextCursor);
            }
        }
    }

    @Override
    public String getTaskKey() {
        // Example: account "a", own files, cursor "c" gives "a@false:c"; a null account or cursor
        // appears as "null".
        StringBuilder sb = new StringBuilder(String.valueOf(mAccount));
        sb.append("@").append(mForShare).append(":").append(mCursor);
        return sb.toString();
    }

    /**
     * Refresh tasks for the changed paths, with the cursor tasks; without changed paths, the
     * cursor tasks alone.
     */
    @Override
    protected Collection<AbsKscSyncTask> onExpand() {
        if (!mRefreshPathExpended
                && (mRefreshPaths != null && !mRefreshPaths.isEmpty())) {
            final Collection<AbsKscSyncTask> coll = expandRefreshTask();
            // Refresh paths are expanded only once. A task expands only once, so the cursor tasks
            // come along.
            mRefreshPathExpended = true;
            // Set together with the refresh flag, so the COMPLETED hold-back in changeState
            // depends on both.
            coll.addAll(expandCursorTask());
            mCursorExpended = true;
            return coll;
        }
        return expandCursorTask();
    }

    private Collection<AbsKscSyncTask> expandRefreshTask() {
        final ArrayList<AbsKscSyncTask> mTasks;
        mTasks = new ArrayList<AbsKscSyncTask>(mRefreshPaths.size());
        for (String subPath : mRefreshPaths) {
            // Each changed path becomes a forced-refresh file-info task with this task as listener
            // and the combined sync mode.
            final Uri uri = FileReq.generateUri(subPath, 0,
                    127, FileReq.FileType.ALL,
                    3,
                    -1, null, 0,
                    2, null, FileReq.ActionRule.FORCE,
                    false, -1, null);
            final KscFileInfoSyncTask task = new KscFileInfoSyncTask(
                    mSyncService, mAccount, uri, this, getSyncMode());
            mTasks.add(task);
        }
        return mTasks;
    }

    private Collection<AbsKscSyncTask> expandCursorTask() {
        ArrayList<AbsKscSyncTask> mTasks = new ArrayList<AbsKscSyncTask>();
        // A user-mode task with a cursor chases the cursor currently stored by the service, adding
        // nothing if it equals this one. Any other case syncs the share root, or "/" for own
        // files, instead.
        if (!TextUtils.isEmpty(mCursor) && (mSyncMode & SYNC_MODE_USER) != 0) {
            String cursor = mSyncService.getCursor(mForShare);
            if (!TextUtils.equals(cursor, mCursor)) {
                KscCursorSyncTask task = new KscCursorSyncTask(mSyncService,
                        mAccount, cursor, mForShare, null, this,
                                SYNC_MODE_USER);
                mTasks.add(task);
            }
        } else if (mForShare) {
            final Uri uri = FileReq.generateUri(KssFolder.getShareRoot(), 0,
                    127, FileReq.FileType.ALL,
                    2, null);
            mTasks.add(new KscFileInfoSyncTask(mSyncService, mAccount, uri,
                    this, getSyncMode()));
        } else {
            final Uri uri = FileReq.generateUri("/", 0,
                    127, FileReq.FileType.ALL,
                    1, null);
            mTasks.add(new KscFileInfoSyncTask(mSyncService, mAccount, uri,
                    this, getSyncMode()));
        }
        return mTasks;
    }

    @Override
    protected boolean canMerge(AbsKscSyncTask mTask) {
        // Beyond the account check, both the cursor (equal when both are null) and the share flag
        // must match.
        if (super.canMerge(mTask) && (mTask != null)
                && (mTask instanceof KscCursorSyncTask)) {
            KscCursorSyncTask task = (KscCursorSyncTask)mTask;
            return LangUtils.equals(mCursor, task.mCursor)
                    && (mForShare == task.mForShare);
        }
        return false;
    }

    @Override
    protected boolean isSame(AbsKscSyncTask task) {
        // Equal to canMerge, so in tryMerge a matching task is always attached directly to the
        // host, never nested.
        return canMerge(task);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that canMerge compares.
        int hashCode = LangUtils.HASH_SEED;
        hashCode = LangUtils.hashCode(hashCode, mAccount);
        hashCode = LangUtils.hashCode(hashCode, mCursor);
        hashCode = LangUtils.hashCode(hashCode, mForShare);
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("KssCursorSyncTask{").append("syncMode=")
            .append(mSyncMode).append(" cursor=")
            .append(mCursor).append(" share=")
            .append(mForShare).append("}");
        return builder.toString();
    }

    @Override
    protected boolean isForShare() {
    	return mForShare;
    }

    private static DBTask generateDBTask(String cursor, boolean forShare) {
        // Always targets "/" with this cursor; only the second argument depends on the share flag.
        return new DBTask("/", forShare ? 6 : 5, cursor);
    }

    @Override
    protected String getSyncPath() {
        // Always null, whether or not a request uri exists.
        return null;
    }
}
