/*
 * Runs transfer tasks one at a time on its own thread: either one given item, or items peeked from
 * a TransportQueue in the state getInitState returns. For each item, run calls innerRun, which
 * loads the item's fields, calls the subclass's onProcess and then onSuccess, onCancel or onError.
 * It then flushes the item's changes and releases it from its queue. Changes are queued with
 * commitChange and written in batches by commitAll, which a Handler on the transport service's
 * looper triggers at most once per MIN_COMMIT_DUR. The thread's own monitor guards mStopped, mItem
 * and the change cache, so quit, cancelIfHas and the run loop all see one consistent current item.
 */
package cn.sybedor.android.service.impl.transport;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.KscServiceDefine;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.service.impl.KscTransportService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public abstract class AbsThread extends Thread implements Handler.Callback, KscServiceDefine, ITransportServiceDef {
    /**
     * What handleMessage handles; every commit request sends this same code, so pending requests
     * can be removed and merged into one.
     */
    private static final int MSG_COMMIT = 0;
    /**
     * Milliseconds that must pass between two throttled commits, measured with
     * SystemClock.elapsedRealtime.
     */
    private static final long MIN_COMMIT_DUR = 1000;
    
    /**
     * Monitor that syncCancel waits on and that innerRun's finally block notifies once an item has
     * been released.
     */
    private Object mLocker = new Object();
    
    protected final KscService mService;
    protected final ContentResolver mResolver;

    protected final KscAccountService mAccountService;
    protected final KscTransportService mTransportService;

    /**
     * Runs handleMessage on the transport service's looper, not on this thread, so throttled
     * commits still happen while onProcess blocks.
     */
    private final Handler mHandler;
    private TransportQueue mQueue;
    private TransItem mSingleItem;
    /**
     * State value passed to TransportQueue.peek; it is read once, in the constructor, from the
     * subclass.
     */
    private final int mInitState;

    /**
     * Copied from mItem by init before onProcess; subclasses read these fields instead of the
     * item.
     */
    protected String mAccount;
    protected String mFrom, mTo;
    protected boolean isUpload;
    protected TransItem mItem;
    protected int mId;
    /**
     * Items with uncommitted changes, held without duplicates; put2Cache fills it and commitAll
     * drains it.
     */
    private Queue<TransItem> mCachedItems;
    /**
     * elapsedRealtime of the last throttled commit; it starts at zero, so the first request
     * commits at once.
     */
    private long mLatestCommit;
    
    private boolean mStopped = false;

    /**
     * Both public constructors pass through here; the Handler needs the looper of the sub-service
     * registered as "transport".
     */
    private AbsThread(KscService service) {
        mService = service;
        mResolver = service.getContentResolver();
        
        mAccountService = (KscAccountService) service.getSubService(
                "account");
        mTransportService = (KscTransportService) service.getSubService(
                "transport");

        mHandler = new Handler(mTransportService.getLooper(), this);
        mInitState = getInitState();
        mCachedItems = new LinkedList<TransItem>();
    }

    public AbsThread(KscService service, TransportQueue queue) {
        this(service);
        mQueue = queue;
    }

    public AbsThread(KscService service, TransItem item) {
        this(service);
        mSingleItem = item;
    }

    //************************************************************
    // Override
    //************************************************************

    protected abstract int getInitState();

    protected void onSuccess() {}

    protected void onError(Throwable t,
            KscTransportService.Wait wait) {}
    
    protected void onReset() {}
    
    protected void onCancel() {}

    /**
     * Does the item's work; an InterruptedException leads to onCancel and any other throwable to
     * onError.
     */
    protected abstract void onProcess() throws Exception;

    /**
     * Do not override this
     */
    @Override
    public final void run() {
        // Each pass takes the next item under the monitor, so quit and cancelIfHas never see a
        // half-switched mItem; a null item ends the loop and marks the thread stopped.
        while (true) {
            synchronized (this) {
                if (mStopped) {
                    break;
                }
                mItem = next();
                if (mItem == null) {
                    mStopped = true;
                    break;
                }
                // Clears an interrupt left over from the previous item, such as one from
                // cancelIfHas, so it cannot cancel the new item.
                interrupted();
            }
            innerRun();
        }
    }
    
    /**
     * Loads the item's columns into fields and queues the item, so later throttled commits include
     * it.
     */
    private void init() {
        if (mItem != null) {
            mId = mItem.getId();
            mAccount = mItem.getString("account");
            mFrom = mItem.getString("_from");
            mTo = mItem.getString("_to");
            isUpload = mItem.isUpload();
            commitChange();
        }
    }

    protected final void innerRun() {
        try {
            init();
            onProcess();
            onSuccess();
        } catch (InterruptedException e) {
            onCancel();
        } catch (Throwable t) {
            Log.w("AbsThread", "execute task meet error!", t);
            onError(t);
        } finally {
            // The item's last changes are written before the queue lets go of it, so a later
            // query sees it prepared or finished; left to the throttled commit, a query in
            // between took the item up again (a folder's children were added twice).
            commitAll();
            synchronized (mLocker) {
                mLocker.notifyAll();
            }
            // In single-item mode, clearing mSingleItem makes next return null, so run ends after
            // one item.
            if (mSingleItem == mItem) {
                mSingleItem = null;
            } else if (mQueue != null) {
                mQueue.removeUsed();
                // a query that ran while this thread held the item passed it over: a cancelled
                // item that was set going again is taken up by the next one
                mQueue.requery();
            }
        }
    }

    /**
     * If getWait reports a reason to wait, the item goes back to waiting and the thread stops
     * after this item without an interrupt; otherwise the subclass's onError runs with a null
     * wait.
     */
    protected final void onError(Throwable t) {
        KscTransportService.Wait wait = KscTransportService.getWait(mService,
                mAccountService);
        if (wait != null) {
            mItem.setInt("state", TransItem.STATE_WAITING);
            commitChange();
            quit(false);
        } else {
            onError(t, wait);
        }
    }

    /**
     * Sets the stop flag so run exits before taking the next item; with isWait true it also
     * interrupts the current item.
     */
    public final synchronized void quit(boolean isWait) {
        if (!mStopped) {
            mStopped = true;
            if (isWait) {
                interrupt();
            }
        }
    }
    
    public synchronized boolean isStopped() {
        return mStopped;
    }

    /**
     * Interrupts the current item and blocks until innerRun's finally block notifies mLocker.
     */
    public final void syncCancel() {
        synchronized (mLocker) {
            try {
                interrupt();
                mLocker.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Interrupts the thread and returns true when the running item's id is in idSet. Otherwise, if
     * the pending single item is listed, it is dropped so next will not return it, and the result
     * is still false.
     */
    public final synchronized boolean cancelIfHas(Set<Integer> idSet) {
        if (mItem == null) {
            return false;
        }
        int id = mItem.getId();
        if (idSet.contains(id)) {
            interrupt();
            return true;
        } else if (mSingleItem != null
                && idSet.contains(mSingleItem.getId())) {
            mSingleItem = null;
        }
        return false;
    }

    /**
     * The single item takes priority; a queue-backed thread peeks items in mInitState; with
     * neither, the null result ends run.
     */
    public final TransItem next() {
        return mSingleItem != null ? mSingleItem
                : (mQueue != null ? mQueue.peek(mInitState) : null);
    }

    //****************************************************************
    // Servce call method
    //****************************************************************

    protected final OAuthApi getApi() throws KscException {
        // Error 240106 is raised when the account service has no unexpired API for mAccount.
        OAuthApi api = mAccountService.getUnexpiredApi(mAccount);
        if (api == null) {
            throw new KscException(240106, "account not logined:" + mAccount);
        }
        return api;
    }

    /**
     * Remote paths pass through KssFile.makeRequestPath before every API call; mkdirs, download
     * and upload below do the same.
     */
    protected final SybedorFile metadata(OAuthApi api, String scPath)
            throws Exception {
        return api.metadata(KssFile.makeRequestPath(mResolver, scPath));
    }

    protected final void mkdirs(OAuthApi api, String scPath) throws Exception {
        api.mkdirs(KssFile.makeRequestPath(mResolver, scPath));
    }

    protected final void download(OAuthApi api, String scPath, int start,
            File dest, boolean append,
            IKscTransferListener listener) throws Exception {
        api.kssDownload(KssFile.makeRequestPath(mResolver,scPath), start, dest,
                append, listener);
    }

    protected final void upload(OAuthApi api, File target, String scPath,
            IKscTransferListener listener) throws Exception {
        api.kssUpload(target, KssFile.makeRequestPath(mResolver, scPath), listener);
    }

    //*************************************************************
    // @ Call back
    //*************************************************************

    private void sendStateChanged(TransItem item) {
        // Only the completed and failed states are broadcast; other state changes are written but
        // raise no event.
        int state = item.getInt("state");

        if (state == TransItem.STATE_COMPLETED
                || state == TransItem.STATE_FAILED) {
        	KscTransportService
        	.sendUpdateEvent(mTransportService, mService,
        			item.getString("account"),
        			state,
        			item.getString("extras"),
        			item.getPathUri(),
        			item.getInt("error"),
        			item.getId());
        }
    }

    // Commits cached changes at most once per MIN_COMMIT_DUR, otherwise reschedules.
    @Override
    public boolean handleMessage(Message msg) {
        // Removing pending commits first merges bursts: with the last commit at 10000 ms and a
        // request at 10400 ms, dur is 400, so one message is scheduled 600 ms later instead of
        // committing now.
        mHandler.removeMessages(MSG_COMMIT);
        long now = SystemClock.elapsedRealtime();
        long dur = now - mLatestCommit;

        if (dur > MIN_COMMIT_DUR) {
            commitAll();
            mLatestCommit = now;
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_COMMIT, MIN_COMMIT_DUR - dur);
        }
        return true;
    }

    /**
     * Callable from any thread: the item is cached here, and the commit itself runs on the
     * Handler's looper.
     */
    protected void commitChange() {
        if (mItem != null) {
            put2Cache(mItem);
            mHandler.sendEmptyMessage(MSG_COMMIT);
        }
    }

    private synchronized void put2Cache(TransItem item) {
        // An item already in the cache is not added again; one entry covers all its changes until
        // commitAll drains it.
        if (!mCachedItems.contains(item)) {
            mCachedItems.add(item);
        }
    }

    /**
     * Synchronized on this, like put2Cache and run's item switch, so the cache is drained while no
     * item is being added and no new item is being taken.
     */
    private synchronized void commitAll() {
        ArrayList<ContentProviderOperation> ops =
            new ArrayList<ContentProviderOperation>();

        LinkedList<TransItem> stateChanges =
            new LinkedList<TransItem>();

        LinkedList<TransItem> sizeChanges =
            new LinkedList<TransItem>();
        boolean prepared = false;

        while (true) {
            TransItem item = mCachedItems.poll();
            if (item == null) {
                break;
            }
            // Items with no uncommitted values leave the cache without producing an update
            // operation.
            ContentValues values = item.getUncommitedValues(true);
            if (values.size() == 0) {
                continue;
            }
            // Locks the item while sorting it into the event lists and building its update.
            synchronized (item) {
                if (values.containsKey("state")) {
                    stateChanges.add(item);
                }
                if (values.containsKey("cur_size")) {
                    sizeChanges.add(item);
                }
                prepared |= values.containsKey("_prepared");
                ops.add(ContentProviderOperation.newUpdate(item.getUri())
                        .withValues(values).build());
            }
        }
        try {
            // All updates go in one batch; events are sent only after the batch succeeds, and an
            // exception produces only a log line.
            mResolver.applyBatch(KssProvider.getAuthority(), ops);
            // A query of the execute queue that ran before this commit has dropped the items that
            // PrepareThread handed it, as their rows were not yet prepared; it asks again now.
            if (prepared) {
                mTransportService.getExecuteQueue().requery();
            }

            for (TransItem item : stateChanges) {
                sendStateChanged(item);
            }
            // Each item with a new cur_size raises a progress event that carries the item.
            for (TransItem item : sizeChanges) {
                KscTransportService.sendTransDateEvent(mService,
                        mTransportService, item);
            }
        } catch (Exception e) {
            Log.e("AbsThread", "bulkUpdate error!");
        }
    }
}
