/*
 * Runs the transfer pipeline for the current account: transfer rows are read from a content
 * provider into a prepare queue (rows with _prepared=0) and an execute queue (_prepared=1), and
 * each queue gets up to two worker threads. Rows with _order=0 skip the queues and run alone on an
 * ImmediateThread. A HandlerThread looper is shared by both queues and by ActionHandler, so state
 * updates and thread resets run one at a time on it. Account, storage and connectivity events
 * requery the queues, and every state change is announced through sendUpdateEvent. The constructor
 * needs the "account" sub-service, and onCreate must run before any event or action arrives,
 * because it creates the handler and the queues.
 */
package cn.sybedor.android.service.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.provider.AbsSubProvider;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.provider.TransReq;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.impl.transport.ExecuteThread;
import cn.sybedor.android.service.impl.transport.ITransportServiceDef;
import cn.sybedor.android.service.impl.transport.ImmediateThread;
import cn.sybedor.android.service.impl.transport.PrepareThread;
import cn.sybedor.android.service.impl.transport.ThreadContainer;
import cn.sybedor.android.service.impl.transport.TransportQueue;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.SQLUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class KscTransportService implements IKscService, IAccountServiceDef, ITransportServiceDef {
    private static final String THREAD_NAME = "KscTransportService";
    /**
     * Upper bound on PrepareThread workers; onSizeChanged never grows the pool past it.
     */
    private static final int MAX_PREPARE_THREAD_NUM = 2;
    private static final int MAX_EXECUTE_THREAD_NUM = 2;
    /**
     * Free-space threshold used by isSdFull.
     */
    private static final int STORAGE_MIN_SIZE = 1024 * 1024;//1M
    private static final int[] WHERE_ALL_NET_ACCEPT = new int[1];
    /**
     * Events after which both queues are requeried, because they can change what getWait returns
     * and therefore whether the queue queries return rows.
     */
    private static final Set<String> REQUERY_EVENT_SET = new HashSet<String>();
    
    static {
        REQUERY_EVENT_SET.add("KscService.CONNECTIVITY_CHANGE");
        REQUERY_EVENT_SET.add("KscService.MOUNT_STATE");
        REQUERY_EVENT_SET.add("IAccountService.LOGINED");
        REQUERY_EVENT_SET.add("IAccountService.LOGOUT");
        REQUERY_EVENT_SET.add("IAccountService.DELETE");
        REQUERY_EVENT_SET.add("IAccountService.EXPIRED");
    }
    
    private final KscService mService;
    private final ContentResolver mResolver;
    
    private KscAccountService mAccountService;
    private HandlerThread mCommonThread;
    private ActionHandler mHandler;
    
    private ThreadContainer mPrepareThreads;
    private ThreadContainer mExecuteThreads;
    private ImmediateThread mImmediateThread;

    private TransportQueue mPrepareQueue;
    private TransportQueue mExecuteQueue;
    
    /**
     * Sub-services this one relies on; the constructor fetches "account" directly from KscService.
     */
    public static String[] getDepends() {
    	return new String[] {
    			"account",
    			"local_file"
    	};
    }
    
    /**
     * Reasons a transfer must wait; getWait returns sdcard_lose, net or login, or null when
     * nothing blocks.
     */
    public static enum Wait {
        sdcard_lose,
        wifi,
        net,
        login
    }

    /**
     * Exposes one TransProvider under the parent KssProvider; this is the provider that TransItem
     * and TransProvider URIs in this class resolve against.
     */
    public static ArrayList<AbsSubProvider<KssProvider>> createProvider(
    		KssProvider parent, String baseAuthority) {
        ArrayList<AbsSubProvider<KssProvider>> list = 
        		new ArrayList<AbsSubProvider<KssProvider>>(1);
        list.add(new TransProvider(parent, baseAuthority));
        return list;
    }

    /**
     * The account sub-service is cast to KscAccountService, so it must already be registered with
     * that concrete type when this constructor runs.
     */
    public KscTransportService(KscService service) {
    	mService = service;
    	mResolver = mService.getContentResolver();
    	mAccountService = (KscAccountService) mService.getSubService("account");
    }

    @Override
    public void onCreate() {
    	// Both queues and the handler get this same looper, so their callbacks and messages are
    	// serialized on one thread.
    	Looper looper = getLooper();
        mHandler = new ActionHandler(looper);
        mPrepareThreads = new ThreadContainer();
        mExecuteThreads = new ThreadContainer();
        
        // The 100 passed to each queue is handed to the TransportQueue constructor and is not used
        // elsewhere in this class.
        mPrepareQueue = new TransportQueue(mPrepareQueueListener, 
        		100, looper);
        mExecuteQueue = new TransportQueue(mExecuteQueueListener, 
        		100, looper);
        
        mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
        mService.registerEventListener("KscService.MOUNT_STATE", this);
        mService.registerEventListener("IAccountService.LOGINED", this);
        mService.registerEventListener("IAccountService.LOGOUT", this);
        mService.registerEventListener("IAccountService.DELETE", this);
        mService.registerEventListener("IAccountService.EXPIRED", this);
        
        mService.registerActionListener("ITransportService.RELOAD_PREPARE", this);
        mService.registerActionListener("ITransportService.RELOAD_EXECUTE", this);
        mService.registerActionListener("ITransportService.RELOAD_IMMEDIATE", this);
        mService.registerActionListener("ITransportService.UPDATE_STATE", this);
        mService.registerActionListener("ITransportService.TRANS_STATE_CHANGED", this);
    }
    
    /**
     * Starts a new HandlerThread if there is none yet or the previous one has died, so callers
     * always get a live looper.
     */
    public Looper getLooper() {
        HandlerThread hr = mCommonThread;
        if (hr == null || !hr.isAlive()){
            hr = new HandlerThread(THREAD_NAME);
            hr.setPriority(Thread.NORM_PRIORITY);
            hr.start();
            mCommonThread = hr;
        }
        return mCommonThread.getLooper();
    }

    @Override
    public void onStart() {
    	// Runs at startup so rows that the resetDb query selects are set back to state 0 before
    	// the queues start pulling work.
    	resetDb();
    }
    
    @Override
    public void onDestroy() {
    	mService.unregisterEventListener("KscService.CONNECTIVITY_CHANGE", this);
        mService.unregisterEventListener("KscService.MOUNT_STATE", this);
        mService.unregisterEventListener("IAccountService.LOGINED", this);
        mService.unregisterEventListener("IAccountService.LOGOUT", this);
        mService.unregisterEventListener("IAccountService.DELETE", this);
        mService.unregisterEventListener("IAccountService.EXPIRED", this);
        
        mService.unregisterActionListener("ITransportService.RELOAD_PREPARE");
        mService.unregisterActionListener("ITransportService.RELOAD_EXECUTE");
        mService.unregisterActionListener("ITransportService.RELOAD_IMMEDIATE");
        mService.unregisterActionListener("ITransportService.UPDATE_STATE");
        mService.unregisterActionListener("ITransportService.TRANS_STATE_CHANGED");
        
        // getLooper can start a fresh HandlerThread here if the old one is no longer alive; that
        // thread's looper is then the one quit.
        Looper looper = getLooper();
        if (looper != null) {
        	looper.quit();
        }
    }
    
    @Override
    public long needKeepService() {
        return 0;
    }

    
    @Override
    public void onEventSent(Intent event) {
    }
    
    @Override
    public void onReceiveEvent(IKscService firedService, Intent event) {
        String action = event.getAction();
        // Any account, storage or connectivity change can unblock or block transfers, so both
        // queues reload from the provider.
        if (REQUERY_EVENT_SET.contains(action)) {
            mPrepareQueue.requery();
            mExecuteQueue.requery();
        }

        if ("KscService.CONNECTIVITY_CHANGE".endsWith(action)) {
            mHandler.sendEmptyMessage(MSG_RESET_THREAD);
        }

        // The deleted account's name arrives in the IKscService.ACCOUNT extra.
        if ("IAccountService.DELETE".equals(action)) {
        	onAccountDeleted(event.getStringExtra("IKscService.ACCOUNT"));
        }
    }

    /**
     * Marks every transfer row of the account with dest_state STATE_DELETED rather than deleting
     * rows here. String.valueOf turns a null account into the literal text "null".
     */
    private void onAccountDeleted(String account) {
    	ContentValues values = new ContentValues();
    	values.put("dest_state", TransItem.STATE_DELETED);
    	
    	ContentResolver resolver = mService.getContentResolver();
    	resolver.update(TransItem.getContentUri(), 
    			values, 
    			"account=?", 
    			new String[] { String.valueOf(account) });
	}

    @Override
    public void onReceiveAction(Intent action) {
        String actionName = action.getAction();
        
        if ("ITransportService.RELOAD_PREPARE".equals(actionName)) {
        	mPrepareQueue.requery();
        	
        } else if ("ITransportService.RELOAD_EXECUTE".equals(actionName)) {
        	// Both queues are requeried here, not only the execute queue.
        	mPrepareQueue.requery();
        	mExecuteQueue.requery();
        	
        } else if ("ITransportService.RELOAD_IMMEDIATE".equals(actionName)) {
        	reloadImmediate();
        	
        } else if ("ITransportService.UPDATE_STATE".equals(actionName)) {
            // The action's extras are passed unchanged to ActionHandler, which reads extra_uri,
            // extra_dest_state, IKscService.ACCOUNT, extra_extras and extra_id from them.
            Message msg = mHandler.obtainMessage(MSG_UPDATE_STATE);
            msg.setData(action.getExtras());
            msg.sendToTarget();    		

        } else if ("ITransportService.TRANS_STATE_CHANGED".equals(actionName)) {
        	// Reached when sendUpdateEvent ran outside KscService and started the service with
        	// this action; republishing with this service as sender takes sendUpdateEvent's other
        	// branch, which sends the internal event and the broadcast.
        	String account = action.getStringExtra("IKscService.ACCOUNT");
        	String extras = action.getStringExtra("extra_extras");
        	int state = action.getIntExtra("extra_state", -1);
        	Uri pathUri = (Uri) action.getParcelableExtra("extra_uri");
        	// failKind defaults to 0 and state to -1 when the extras are missing.
        	int failKind = action.getIntExtra("IKscService.ERROR", 0);
        	int[] ids = action.getIntArrayExtra("extra_id");
        	sendUpdateEvent(this, mService, account, state, extras, pathUri, failKind, ids);
        }
    }
    
    private final TransportQueue.IQueueListener mPrepareQueueListener = 
    		new TransportQueue.IQueueListener () {
    	
		// Returns null while getWait reports a blocker, so the queue receives no rows until a
		// requery after the blocking condition clears.
		public Cursor query(int getSize) {
			Cursor cursor = null;
			if (checkEnv()) {
                Uri allUri = TransReq.generateNoPathUri(
                        mAccountService.getCurrentAccount(), 
                        -1, // All type 
                        -1, // All order
                        new int[1],
                        NetworkHelpers.getCurrentNetType(mService) == 0
                                ? WHERE_ALL_NET_ACCEPT : null, 
                        null);
                // Only unprepared rows with a positive order are queued; rows with _order 0 are
                // the immediate task handled by reloadImmediate.
                String where = "_prepared" 
                		+ "=0" + " and " 
                		+ "_order" + ">0";
                // The row limit rides on the sort clause, e.g. getSize 10 gives "_order asc limit
                // 10", lowest order first.
                String sortOrder = "_order" 
                		+ " asc limit " + getSize;
                cursor = mResolver.query(allUri, null, 
                		where, null, sortOrder);
            }
			return cursor;
		}
		
		// Worked example: 0 threads and curSize 5 gives min(0+5, 2) = 2, so two PrepareThreads
		// start; 1 thread and curSize 0 gives min(1, 2) = 1, so none start. Threads are only added
		// here, never removed.
		public void onSizeChanged(int curSize) {
			// 根据当前Size数量，保证有足够的线程去获取抓取,并添加新加的线程。
			int newThreadSize = Math.min(mPrepareThreads.size() + 
					curSize, MAX_PREPARE_THREAD_NUM);
			while (mPrepareThreads.size() < newThreadSize) {
				PrepareThread pt = new PrepareThread(mService, mPrepareQueue);
				mPrepareThreads.putAndStart(pt);
			}
		}
	};
	
	private final TransportQueue.IQueueListener mExecuteQueueListener = 
			new TransportQueue.IQueueListener() {
		public Cursor query(int getSize) {
			Cursor cursor = null;
			if (checkEnv()) {
                Uri allUri = TransReq.generateNoPathUri(mAccountService.getCurrentAccount(), 
                        -1, // All type 
                        -1, // All order
                        new int[1],
                        NetworkHelpers.getCurrentNetType(mService) == 0
                                ? WHERE_ALL_NET_ACCEPT : null, 
                        null);
                // Same query as the prepare listener except it selects rows already marked
                // _prepared=1.
                String where = "_prepared" 
                		+ "=1" + " and " 
                		+ "_order" + ">0";
                String sortOrder = "_order" 
                		+ " asc limit " + getSize;
                cursor = mResolver.query(allUri, null, 
                		where, null, sortOrder);
            }
			return cursor;
		}
		
		// Same growth rule as the prepare pool, capped at MAX_EXECUTE_THREAD_NUM, each thread
		// pulling from mExecuteQueue.
		public void onSizeChanged(int curSize) {
			// 根据当前Size数量，保证有足够的线程去获取抓取,并添加新加的线程。
			int newThreadSize = Math.min(mExecuteThreads.size() + 
					curSize, MAX_EXECUTE_THREAD_NUM);
			while (mExecuteThreads.size() < newThreadSize) {
				ExecuteThread pt = new ExecuteThread(mService, mExecuteQueue);
				mExecuteThreads.putAndStart(pt);
			}
		}
	};
    
    public TransportQueue getExecuteQueue() {
    	return mExecuteQueue;
    }
	
    
    /**
     * True only when storage is mounted, the network is available and the current account is
     * logged in, or the login check threw.
     */
    public boolean checkEnv() {
        return getWait(mService, mAccountService) == null;
    }

    private static final int MSG_UPDATE_STATE = 1002;
    private static final int MSG_RESET_THREAD = 1003;
    
    private class ActionHandler extends Handler {
        
		public ActionHandler(Looper looper) {
        	super(looper);
        }
        
        /**
         * Runs on the shared looper thread, so a state update and a thread reset never overlap.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_STATE:
            	Bundle bundle = msg.getData();
                Uri absUri = (Uri) bundle.getParcelable("extra_uri");
                int dstState = bundle.getInt("extra_dest_state");
                
                String accountId = bundle.getString("IKscService.ACCOUNT");
                String extras = bundle.getString("extra_extras");
                int[] ids = bundle.getIntArray("extra_id");
                updateState(accountId, extras, absUri, dstState, ids);
                break;
                
            case MSG_RESET_THREAD:
                reset();
                break;
            default:
                break;
            }
        }
    }
    
    private static final Uri BASE_URI = TransItem.getContentUri();
    
    /**
     * Applies a user-requested state to the given ids. Waiting and paused update the state column;
     * deleted removes the rows. Running tasks for these ids are cancelled first so no worker keeps
     * writing to a row being changed.
     */
    private void updateState(
            String account, String extras, Uri absUri, int dstState, int... ids) {
    	ContentValues values = new ContentValues();
    	values.put("state", dstState);
    	String where = getSelectionByIds(ids);
    	int updateCount = 0;
    	
    	switch (dstState) {
    	case TransItem.STATE_WAITING:
    		cancelTasks(ids);
    		updateCount = mResolver.update(BASE_URI, values, where, null);
    		// Queues are reloaded only when a row actually changed, so a waiting request for
    		// unknown ids triggers no requery.
    		if (updateCount > 0) {
    			mPrepareQueue.requery();
    			mExecuteQueue.requery();
    		}
    		break;
    		
    	case TransItem.STATE_DELETED:
    		cancelTasks(ids);
			mResolver.delete(BASE_URI, where, null);
    		break;
    		
    	case TransItem.STATE_PAUSED:
    		cancelTasks(ids);
    		// The paused update runs while holding the execute queue's lock, so it cannot
    		// interleave with other code that holds the same lock.
    		ReentrantLock locker = mExecuteQueue.getLocker();
    		try {
    			locker.lock();
    			mResolver.update(BASE_URI, values, where, null);
    		} finally {
    			locker.unlock();
    		}
    		break;
    	}
    	
    	// The event is sent for every dstState, including values that match no case and change no
    	// rows.
    	sendUpdateEvent(this, mService, account, dstState, extras, absUri, 0, ids);
    	return;
    }

	/**
	 * A null array or an empty one returns without touching queues or threads. Otherwise the ids
	 * are removed from both queues, cancelled in both pools and, if the immediate thread is still
	 * running, cancelled there too.
	 */
	private void cancelTasks(int[] ids) {
		Set<Integer> idSet = convert2Set(ids);
		if (idSet == null || idSet.size() <= 0) {
			return;
		}
		mPrepareQueue.removeAll(idSet);
		mExecuteQueue.removeAll(idSet);

		mPrepareThreads.cancel(idSet);
		mExecuteThreads.cancel(idSet);
		
		if (mImmediateThread != null && !mImmediateThread.isStopped()) {
		    mImmediateThread.cancelIfHas(idSet);
		}
	}
    
	/**
	 * Interrupts any running immediate transfer before looking for the next one; a new thread
	 * starts only if an _order=0 row exists for the current account.
	 */
	private void reloadImmediate() {
	    if (mImmediateThread != null && !mImmediateThread.isStopped()) {
	        mImmediateThread.interrupt();
	    }
	    
	    TransItem immediateTask = queryImmediate();
	    if (immediateTask != null) {
	        mImmediateThread = new ImmediateThread(mService, immediateTask);
	        mImmediateThread.start();
	    }
    }
	
	private TransItem queryImmediate() {
	    Cursor c = null;
	    try {
	        String accountId = mAccountService.getCurrentAccount();
	        c = mResolver.query(TransProvider.getContentUri(), 
	        		null, 
	        		"account" + "=? and " + "_order" + "=0", 
	        		new String[] { accountId }, 
	        		null);
	        
	        // Only the first matching row is used; further _order=0 rows for the account are
	        // ignored.
	        if (c.moveToFirst() && !c.isAfterLast()) {
	            return new TransItem(c);
	        }
	    } finally {
	        MoreCloseables.closeQuietly(null, c);
	    }
	    
        return null;
    }

	/**
	 * Sent on connectivity change: the current account's upload chunk size is reset through its
	 * API, if it has one, and the execute threads are reset.
	 */
	private void reset() {
        String aId = mAccountService.getCurrentAccount();
        OAuthApi api = mAccountService.getApi(aId);
        if (api != null) {
        	api.getKssMaster().resetUploadChunkSize();
        }
        mExecuteThreads.reset();
    }

    /**
     * Selects rows through a TransReq URI built with no account, all types and orders, and the
     * one-element array {1}, then sets each selected row to state 0.
     */
    private void resetDb() {
        Uri allExecUri = TransReq.generateNoPathUri(null, -1, -1, new int[] {
        			1
        		},
                null, null);
        updateState(allExecUri, 0);
    }

    /**
     * Collects ids per (account, extras) pair and issues one update and one event per pair.
     * Example: rows (a,x,1), (a,x,2), (b,x,3) give an update for ids 1 and 2 under a/x, then one
     * for id 3 under b/x.
     */
    private void updateState(Uri uri, int dstState) {
        Cursor c = null;
        try {
            final String ID = "_id";
            final String ACCOUNT = "account";
            final String EXTRAS = "extras";
            
            String[] columns = new String[] {
                    ID, ACCOUNT, EXTRAS
            };
            c = mResolver.query(uri, columns, null, null, ACCOUNT + ", " + EXTRAS);
            if (c == null) {
                return;
            }
            
            int idIndex = c.getColumnIndex(ID);
            int accountIndex = c.getColumnIndex(ACCOUNT);
            int extrasIndex = c.getColumnIndex(EXTRAS);
            String lastAccount = null;
            String lastExtras = null;
            Set<Integer> ids = new HashSet<Integer>();
            // Rows are sorted by account and extras, so ids are flushed per group
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                String account = c.getString(accountIndex);
                String extras = c.getString(extrasIndex);
                // A change in either key closes the previous group before the current row starts a
                // new one.
                if (!TextUtils.equals(account, lastAccount) || !TextUtils.equals(extras, lastExtras)) {
                	if (!ids.isEmpty()) {
                        updateState(dstState, lastAccount, lastExtras, ids.toArray(EMPTY_INTEGER));
                        ids.clear();
                    }
                    lastAccount = account;
                    lastExtras = extras;
                }
                ids.add(c.getInt(idIndex));
            }
            
            // The last group is never closed inside the loop, so it is flushed here.
            if (!ids.isEmpty()) {
                updateState(dstState, lastAccount, lastExtras, ids.toArray(EMPTY_INTEGER));
            }
        } catch (Exception e) {
            Log.e(THREAD_NAME, "State reset failed", e);
        } finally {
            MoreCloseables.closeQuietly(null, c);
        }
    }

	private static final Integer[] EMPTY_INTEGER = new Integer[0];
	/**
	 * Writes the state to the listed ids and announces it with no URI and failKind 0.
	 */
	private void updateState(
	        int dstState, String account, String extras, Integer... ids) {
	    ContentValues updateValues = new ContentValues();
	    updateValues.put("state", dstState);
	    
	    // The template is filled with the column and the id list from SQLUtility.genInValue,
	    // giving a selection of the form "_id IN ( ... )".
	    final String format = "%s IN ( %s )";
	    final String selection = SQLUtility.getSelectionWithTemplete(
	                format, "_id", SQLUtility.genInValue(ids));
	    mResolver.update(TransItem.getContentUri(), 
	            updateValues, 
	            selection, 
	            null);
	    sendUpdateEventIds(this, mService, account, dstState, extras, null, 0, ids);
    }

    public static Wait getWait(Context context, IAccountService accountService) {
        
        // Checked in this order, so unmounted storage is reported even when the network and login
        // are also missing.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Wait.sdcard_lose;
        } else if (!NetworkHelpers.isNetworkAvailable(context)) {
            return Wait.net;
        } else {
            try {
                // A null account service skips the login check, and an exception from it is
                // swallowed, so both cases count as not blocked.
                if (null != accountService && !accountService.isLogined(accountService.getCurrentAccount(), false)) {
                    return Wait.login;
                }
            } catch (Exception e) {
            }
        }

        return null;
    }
    
    /**
     * Compares the free size reported by FileUtils for the external storage path against
     * STORAGE_MIN_SIZE; anything below counts as full.
     */
    public static boolean isSdFull() {
    	String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	long availSize = FileUtils.getFreeSize(sdcardPath);
    	if (availSize < STORAGE_MIN_SIZE) {
    		return true;
    	}
    	return false;
    }

	/**
	 * Builds a WHERE clause on _id. Null or empty gives "1=2", which matches no row; {5} gives
	 * "_id=5"; {3,7} gives "_id IN (3,7)".
	 */
	public static String getSelectionByIds(int[] ids) {
		String where = null;
		if (ids == null || ids.length == 0) {
		    where = "1=2";
		} else if (ids.length == 1) {
			where = "_id" + "=" + ids[0];
		} else {
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("_id").append(" IN (");
			for (int i=0;i<ids.length;i++) {
				whereBuilder.append(ids[i]);
				if (i != ids.length - 1) {
					whereBuilder.append(",");
				} else {
					whereBuilder.append(")");
				}
			}
			where = whereBuilder.toString();
		}
		return where;
	}
	
	/**
	 * Unboxes the ids for sendUpdateEvent; a null entry becomes id 0.
	 */
	public static void sendUpdateEventIds(IKscService firedService, Context context, 
	        String accountId, int state, String extras, Uri uri, 
	        int failKind, Integer... ids) {
	    int[] iIds = new int[ids.length];
	    for (int i=0;i<ids.length;i++) {
	        iIds[i] = ids[i] == null ? 0 : ids[i].intValue();
	    }
	    
	    sendUpdateEvent(firedService, context, accountId, state, extras, uri, failKind, iIds);
	}
	
    /**
     * Skips null input and items whose id is not positive. Inside KscService a copy goes out as
     * the internal UPDATE_PROCESS event; the broadcast with the configured TRANS_PROCESS action is
     * sent in every case that gets this far.
     */
    public static void sendTransDateEvent(Context context, IKscService firedService, TransItem item) {
        if (context == null || item == null || item.getId() <= 0) {
            return;
        }
        
        Intent intent = new Intent();
        intent.putExtra("IKscService.ACCOUNT", item.getString("account"));
        intent.putExtra("extra_id", item.getId());
        intent.putExtra("extra_uri", item.getPathUri());
        intent.putExtra("extra_cur_size", item.getLong("cur_size"));
        intent.putExtra("extra_total_size", item.getLong("total_size"));
        
        if (context instanceof KscService) {
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setAction("ITransportService.UPDATE_PROCESS");
            ((KscService) context).sendEvent(firedService, serviceIntent);
        }
        
        intent.setAction(ConfigFactory.getConfig(context).getAction("TRANS_PROCESS"));
        context.sendBroadcast(intent);
    }
	
	/**
	 * With a sender and a KscService context, fires the internal UPDATE_STATE event and broadcasts
	 * the configured TRANS_STATE_CHANGED action. Otherwise it starts KscService with
	 * TRANS_STATE_CHANGED, whose onReceiveAction calls back here with a sender and so takes the
	 * first branch.
	 */
	public static void sendUpdateEvent(IKscService firedService, Context context, 
			String accountId, int state, String extras,
			Uri uri, int failKind, int... ids) {        
    	Intent intent = new Intent();
        intent.putExtra("IKscService.ACCOUNT", accountId);
    	intent.putExtra("extra_state", state);
        intent.putExtra("extra_extras", extras);
    	intent.putExtra("extra_uri", uri);
    	intent.putExtra("IKscService.ERROR", failKind);
    	intent.putExtra("extra_id", ids);
    	
    	if (firedService != null && context instanceof KscService) {
    	    intent.setAction("ITransportService.UPDATE_STATE");
    	    ((KscService) context).sendEvent(firedService, intent);
    	    
    	    Intent intent2 = new Intent(intent);
    	    intent2.setAction(ConfigFactory.getConfig(context).getAction(
    	            "TRANS_STATE_CHANGED"));
            context.sendBroadcast(intent2);
    	} else {
            intent.setAction("ITransportService.TRANS_STATE_CHANGED");
            intent.setClass(context, KscService.class);
            context.startService(intent);
    	}
    }
	
	/**
	 * Returns null for a null array; duplicate ids collapse into one entry.
	 */
	private static Set<Integer> convert2Set(int[] ids) {
		if (ids == null) {
			return null;
		}
		
		Set<Integer> result = new HashSet<Integer>();
		for (int id : ids) {
			result.add(id);
		}
		return result;
	}

}
