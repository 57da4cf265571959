/*
 * Runs pre-sharing (public link) operations for an account: each public call queues a Message with
 * a Bundle, and ActionHandler runs the queue one action at a time on the API looper through
 * doAction, which reports to the caller's ICallback. Creating a link queues upload TransItems
 * whose extras URI carries the publiclink_id; transport events for those items later commit each
 * file to the server with batchCommitTransState, and the per-file commit_state is written back. A
 * second thread polls received links that are not yet at progress 100, with growing delays, until
 * it can queue a restore or download. A content observer, connectivity changes and account changes
 * feed that polling.
 */
package cn.sybedor.android.service.impl;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import cn.sybedor.android.provider.AbsSubProvider;
import cn.sybedor.android.provider.KssPreSharingFileInfo;
import cn.sybedor.android.provider.KssPreSharingInfo;
import cn.sybedor.android.provider.KssPreSharingProvider;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.KssReceiveSharingFileInfo;
import cn.sybedor.android.provider.KssReceiveSharingInfo;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.exception.KscRuntimeException;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.PreShareFileInfo;
import cn.sybedor.android.sdk.model.PreShareInfo;
import cn.sybedor.android.sdk.model.ReceiveShareFileInfo;
import cn.sybedor.android.sdk.model.ReceiveShareInfo;
import cn.sybedor.android.sdk.model.ShareLinkBatchUpdataResult;
import cn.sybedor.android.sdk.model.ShareLinkUpdataResult;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IPreSharingService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.service.impl.transport.ITransportServiceDef;
import cn.sybedor.android.utils.NetworkHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class KscPreSharingService extends IPreSharingService.Stub implements IKscService, IPreSharingServiceDef, ITransportServiceDef {
    private static final String TAG = "KscPreSharingService";

    /**
     * Internal message that pulls the next queued action; it is not an action itself.
     */
    private static final int MSG_ID_NEXT = 0;

    /**
     * Action codes double as Message.what values and are dispatched in ActionHandler and doAction.
     */
    private static final int MSG_ID_PRESHARE_CREATE = 1;
    private static final int MSG_ID_PRESHARE_QUERY = 4;
    private static final int MSG_ID_PRESHARE_STORE = 5;
    private static final int MSG_ID_PRESHARE_DOWNLOAD = 6;
    private static final int MSG_ID_PRESHARE_QUERY_ALL_FILE_LINKS = 7;
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_TO = "to";
    private static final String EXTRA_OLID = "olid";
    private static final String EXTRA_RECEIVE_ID = "receive_id";
    private static final String EXTRA_REMOTE_PATH = "remote_path";
    private static final String EXTRA_LOCAL_PATH = "local_path";    

	private KscService mService;
	/**
	 * Pending actions keyed by the id returned from addAction; entries are removed as nextAction
	 * takes them.
	 */
	private final SparseArray<Message> mActionMap;
    private Handler mHandler;
    
    /**
     * Id of the action last taken by nextAction; ids are taken in increasing order.
     */
    private int mCurrentId;
    /**
     * Highest id handed out so far; addAction increments it, so the first id is 1.
     */
    private int mLatestId;
    /**
     * When this equals mCurrentId, doAction aborts the action with InterruptedException.
     */
    private int mCanceledId;
    /**
     * Id of the action now inside doAction, or -1 once it has finished without throwing.
     */
    private int mRunningId;
    
    /**
     * Thread and handler for link polling; the handler is created lazily on this thread's looper.
     */
    private HandlerThread mQuerryThread;  
    private Handler mQuerryHandler;
    private static final int MSG_QUERRY = 0;
    /**
     * 24 hours in ms (86,400,000); received links older than this are no longer polled.
     */
    private static final long EXPIRE_TIME = 24 * 60 * 60 * 1000;
    /**
     * Treated as bytes per second: the first poll delay is size / 204800 seconds, before clamping.
     */
    private static final long AVG_TRANSPORT_SPEED = 200 * 1024;
    private static final long MIN_QUERRY_TIME_STEP = 20 * 1000;
    private static final long MAX_QUERRY_TIME_STEP = 60 * 60 * 1000;
    private static final String EXTRA_DELAYTIME = "delaytime";
    
    /**
     * URLs that currently have a poll message pending, used so a link is polled by one chain at a
     * time; guarded by locking on the set itself.
     */
    private HashSet<String> mQuerryLinksSet = new HashSet<String>();
    
    /**
     * Lets a message carry both a callback and a hook that doAction runs when the action is
     * interrupted; doAction also accepts a bare ICallback as msg.obj.
     */
    private class CallbackHolder {
        private ICallback mCallback;
        private InterruptedHandler mInterruptedHandler;
    }

    private interface InterruptedHandler {
        void onInterrupted();
    }

    
    /**
     * Runs on the API looper: MSG_ID_NEXT takes the next action and posts it to this handler, and
     * each action reposts MSG_ID_NEXT when done, so queued actions run one after another in id
     * order.
     */
    private class ActionHandler extends Handler {
        
        public ActionHandler(Looper looper) {
            super(looper);
        }

        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_NEXT: {
                    Message action = nextAction();
                    if (action != null) {
                        sendMessage(action);
                    }
                    break;
                }
                case MSG_ID_PRESHARE_CREATE:
                case MSG_ID_PRESHARE_QUERY:
                case MSG_ID_PRESHARE_STORE:
                case MSG_ID_PRESHARE_DOWNLOAD:
                case MSG_ID_PRESHARE_QUERY_ALL_FILE_LINKS: {
                    try {
                        // Exceptions are logged rather than rethrown so the queue keeps moving
                        // even when doAction rejects a message for a missing bundle or account.
                        doAction(msg, false);
                    } catch (Exception e) {
                        Log.e(TAG, "Meet excrption", e);
                    }
                    // Removing before sending keeps at most one MSG_ID_NEXT pending.
                    removeMessages(MSG_ID_NEXT);
                    sendEmptyMessage(MSG_ID_NEXT);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Names of the sub-services this one looks up, such as "account" in getApi and accountExpired.
     */
    public static String[] getDepends() {
        return new String[] {
                "account",
                "transport",
        };
    }

    /**
     * Supplies the single sub-provider that backs the pre-sharing tables this service reads and
     * writes.
     */
    public static ArrayList<AbsSubProvider<KssProvider>> createProvider(
            KssProvider parent, String AUTHORITY) {
        ArrayList<AbsSubProvider<KssProvider>> result =
                new ArrayList<AbsSubProvider<KssProvider>>(1);
        result.add(new KssPreSharingProvider(parent, AUTHORITY));
        return result;
    }

    public KscPreSharingService(KscService parent) {
        mService = parent;
        mActionMap = new SparseArray<Message>();
    }

    /*
     * (non-Javadoc)
     * @see cn.sybedor.android.service.IKscService#onCreate()
     */
    @Override
    public void onCreate() {
        synchronized (this) {
			// Only the thread starts here; the poll handler is built on its looper the first time
			// getQuerryHandler is called.
			mQuerryThread = new HandlerThread("Querry Link common Thread");
			mQuerryThread.start();
		}
        mService.registerEventListener("IAccountService.CURRENT_CHANGED", this);
        mService.registerEventListener("ITransportService.UPDATE_STATE", this);
        mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
        // With notifyForDescendants set to true, changes to any row under the receive-sharing URI
        // trigger a poll scan.
        mService.getContentResolver().registerContentObserver(KssReceiveSharingInfo.getContentUri(), true, mContentObserver);
    }

    /*
     * (non-Javadoc)
     * @see cn.sybedor.android.service.IKscService#onStart()
     */
    @Override
    public void onStart() {
    }

    /*
     * (non-Javadoc)
     * @see cn.sybedor.android.service.IKscService#onDestroy()
     */
    @Override
    public void onDestroy() {
        synchronized (this) {
			// Quitting the handler's looper stops the thread too, so the thread field is cleared
			// in the same step; the second block covers a thread whose handler was never created.
			if (mQuerryHandler != null) {
	            Looper looper = mQuerryHandler.getLooper();
	            if (looper != null) {
	                looper.quit();
	            }
	            mQuerryHandler = null;
	            mQuerryThread = null;
	        }
			if (mQuerryThread != null) {
				mQuerryThread.quit();
				mQuerryThread = null;
			}
		}
        mService.getContentResolver().unregisterContentObserver(mContentObserver);
        mService.unregisterEventListener("IAccountService.CURRENT_CHANGED", this);
        mService.unregisterEventListener("ITransportService.UPDATE_STATE", this);
        mService.unregisterEventListener("KscService.CONNECTIVITY_CHANGE", this);
    }

    /*
     * (non-Javadoc)
     * @see cn.sybedor.android.service.IKscService#onReceiveEvent(cn.sybedor.android.service.IKscService, android.content.Intent)
     */
    @Override
    public void onReceiveEvent(IKscService client, Intent intent) {
        String action = intent.getAction();
		Log.d(TAG, action);
		// Transfer state updates drive the server commit of pre-shared files; RemoteException from
		// the provider is only printed.
		if (TextUtils.equals(action, "ITransportService.UPDATE_STATE")) {
			try {
				onTransportEvent(intent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if ("KscService.CONNECTIVITY_CHANGE".endsWith(action)) {
			if (NetworkHelpers.isNetworkAvailable(mService)) {
				Log.d(TAG, "net state changed");
				// A restored network restarts polling for any pending received links.
				querryPreparedReceiveTask();
				// Commits that failed (commit_state 2 or 4) go to the server again, off this thread.
				getQuerryHandler().post(new Runnable() {
					@Override
					public void run() {
						redoBatchCommitFailingTask();
					}
				});
			}
		} else if(TextUtils.equals(action, "IAccountService.CURRENT_CHANGED")){
			// On account switch, pending polls and the dedupe set are dropped so the new account
			// starts fresh, and the provider is asked to rebuild its pre-sharing data on the poll
			// thread.
			getQuerryHandler().removeMessages(MSG_QUERRY);
			synchronized (mQuerryLinksSet) {
				mQuerryLinksSet.clear();
			}
			getQuerryHandler().post(new Runnable() {
				
				@Override
				public void run() {
					KssProvider.call(mService.getContentResolver(), KssProvider.getCallUri(), "presharing_rebuild",null, null);
					
				}
			});
		}
    }

    /*
     * (non-Javadoc)
     * @see cn.sybedor.android.service.IKscService#onEventSent(android.content.Intent)
     */
    @Override
    public void onEventSent(Intent intent) {
    }

    /*
     * (non-Javadoc)
     * @see cn.sybedor.android.service.IKscService#onReceiveAction(android.content.Intent)
     */
    @Override
    public void onReceiveAction(Intent action) {
    }

    /*
     * (non-Javadoc)
     * @see cn.sybedor.android.service.IKscService#needKeepService()
     */
    @Override
    public long needKeepService() {
        return 0L;
    }
    
    /**
     * Only transfers whose extras hold a publiclink_id are handled; _doPreShareLinkCreate and
     * _doDownload put that id in the extras URI. State 3 with error 403002 removes the transfer
     * rows and asks the server to delete the file links; state 4 asks it to update them.
     */
    private void onTransportEvent(Intent event) throws RemoteException {
		int state = event.getIntExtra("extra_state", -1);
		String account = event.getStringExtra("IKscService.ACCOUNT");
		String extra = event.getStringExtra("extra_extras");
		String olpid = PreShareInfo.getExtra(extra, "publiclink_id");
		if (!TextUtils.isEmpty(olpid)) {
			int ids[] = event.getIntArrayExtra("extra_id");
			switch (state) {
			case 3:
				int errorCode = event.getIntExtra(
						"IKscService.ERROR", -1);
				if (errorCode == 403002) {
					HashSet<Integer> idSet = new HashSet<Integer>();
					for (int id : ids) {
						idSet.add(id);
					}
					// The paths are read from the rows before the rows go.
					String[] paths = getTransPathFromIds(ids);
					TransItem.delete(mService.getContentResolver(), idSet.toArray());
					batchCommitTransState(getApi(account), account, olpid, paths, false);
				}
				break;
			case 4:
				String[] paths2 = getTransPathFromIds(ids);
				batchCommitTransState(getApi(account), account, olpid, paths2, true);
				break;
			default:
			}
		}
	}
    
    /**
     * Builds an IN list from the ids, e.g. {7, 9} gives "_id in(7,9)", and returns each row's _to
     * column. The array is sized by the row count, so ids with no row are left out, and the order
     * follows the cursor, not the ids.
     */
    private String[] getTransPathFromIds(int[] ids){
    	StringBuilder query = new StringBuilder();
    	for (int id : ids) {
			query.append(id);
			query.append(",");
		}
    	query.deleteCharAt(query.length() - 1);
    	String querystr = query.toString();
    	String[] paths = null;
    	Cursor cursor = null;
    	try{
    	cursor = mService.getContentResolver().query(TransItem.getContentUri(), new String[] {
                "_to" }, String.format("%s in(%s)",   
                		"_id",querystr), null, null);
    	paths = new String[cursor.getCount()];
    	int i = 0;
    	while (cursor != null && cursor.moveToNext()) {
    		paths[i] = cursor.getString(0);
    		i++;
      }
    	}
    	finally{
    		if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
    	}
        return paths;
    }

    /**
     * Created lazily and synchronized so every caller gets the same handler on the API looper.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new ActionHandler(mService.getApiLooper());
        }
        return mHandler;
    }

    /**
     * The OAuthApi comes from the account sub-service and may be null; doAction turns a null API
     * into error 500001.
     */
    private OAuthApi getApi(String account) {
        KscAccountService accSer = (KscAccountService)mService
                .getSubService("account");
        return accSer.getApi(account);
    }
    
    private void accountExpired(String account) {
        KscAccountService accSer = (KscAccountService)mService
                .getSubService("account");
        accSer.authExpired(account);
    }
    
    /**
     * Throws IllegalArgumentException when any argument is null or empty; no arguments passes.
     */
    private static void assertParams(String... params) {
        if (params != null && params.length > 0) {
            for (String param : params) {
                if (TextUtils.isEmpty(param)) {
                    throw new IllegalArgumentException("Invalid params.");
                }
            }
        }
    }
    
    /**
     * Runs one queued action and fills a Result that goes to the callback and is returned. The
     * bundle and account are checked before the try, so those failures throw to the caller and the
     * callback is not called.
     */
    private Result doAction(Message msg, boolean retry) {
        Bundle data = msg == null ? null : msg.peekData();
        if (data == null) {
            throw new IllegalArgumentException("Invalid params.");
        }

        String account = data.getString("IKscService.ACCOUNT");
        if (TextUtils.isEmpty(account)) {
            throw new IllegalArgumentException("account should not be empty.");
        }

        Result result = new Result(account);
        ICallback callback = null;
        InterruptedHandler h = null;
        if (msg.obj instanceof CallbackHolder) {
            callback = ((CallbackHolder)msg.obj).mCallback;
            h = ((CallbackHolder)msg.obj).mInterruptedHandler;
        } else if (msg.obj instanceof ICallback) {
            callback = (ICallback)msg.obj;
        }
        
        OAuthApi api = getApi(account);
        try {
            if (api == null) {
                throw new KscRuntimeException(500001, 
                        "Miss valid API, please login again!");
            }

            // The cancel check and the running-id marker are set under the same lock as the id
            // counters.
            synchronized (this) {
                if (mCanceledId == mCurrentId) {
                    throw new InterruptedException();
                }
                mRunningId = mCurrentId;
            }
            
            switch (msg.what) {
                case MSG_ID_PRESHARE_CREATE: {
                    String to = data.getString(EXTRA_TO);
                    String[] from = data.getStringArray(EXTRA_FROM);
                    assertParams(to);
                    
                    _doPreShareLinkCreate(api, account, to, from, result);
                    break;
                }
                case MSG_ID_PRESHARE_QUERY: {
                	String olpid = data.getString(EXTRA_OLID);
                	assertParams(olpid);
                	
                    result.setResult(_doPreShareLinkQuery(api, account, olpid));
                    break;
                }
                case MSG_ID_PRESHARE_STORE: { 
                    int receiveid = data.getInt(EXTRA_RECEIVE_ID);
                    String remotepath = data.getString(EXTRA_REMOTE_PATH);
                    assertParams(String.valueOf(receiveid), remotepath);
                    
                    _doPreShareLinkStore(api, account, receiveid, remotepath, "", false, result);
                    break;
                }
                case MSG_ID_PRESHARE_DOWNLOAD:{
                	int receiveid = data.getInt(EXTRA_RECEIVE_ID);
                    String remotepath = data.getString(EXTRA_REMOTE_PATH);
                    String localpath = data.getString(EXTRA_LOCAL_PATH);
                    assertParams(String.valueOf(receiveid), remotepath, localpath);
                    
                    _doPreShareLinkStore(api, account, receiveid, remotepath, localpath, true, result);
                	break;
                }
                case MSG_ID_PRESHARE_QUERY_ALL_FILE_LINKS:{
                	String uri = data.getString("extra_uri");
                	assertParams(uri);

                	_doqueryallfilelinks(api, account, uri);
                	break;
                }
            }

            synchronized (this) {
                mRunningId = -1;
            }
            
        } catch (Throwable e) {
            Log.e(TAG, "Meet exception when handle action.", e);
            result.setError(e);
            if (e instanceof InterruptedException && h != null) {
                h.onInterrupted();
            }
            if (e instanceof IKscError
                    // token expired
                    && ((IKscError)e).getErrorCode() == 240106) {
                // On the first expiry the token is refreshed and the whole action runs again with
                // retry set; a second expiry, or a failed refresh, marks the account expired.
                if (retry) {
                    accountExpired(account);
                } else {
                    try {
                        api.refreshToken();
                        // Returning the retried result skips the callback below, because the
                        // nested call has already sent it; the callback thus fires once.
                        return doAction(msg, true);
                    } catch (Throwable e2) {
                        accountExpired(account);
                    }
                }
            }
        }

        if (callback != null) {
            try {
                callback.done(result);
            } catch (RemoteException e) {
                Log.e(TAG, "Unscheduled exception.", e);
            }
        }
        return result;
    }
    
    /**
     * Ids come from mLatestId, so with mLatestId at 4 the next call stores the message under 5 and
     * returns 5.
     */
    private int addAction(Message msg) {
        int id;
        synchronized (this) {
            id = mLatestId + 1;
            mLatestId++;
            mActionMap.put(id, msg);
        }
        
        Handler handler = getHandler();
        handler.removeMessages(MSG_ID_NEXT);
        handler.sendEmptyMessage(MSG_ID_NEXT);
        
        return id;
    }
    
    /**
     * Advances mCurrentId until it hits a stored entry, skipping ids that are no longer in the
     * map; e.g. with mCurrentId 2 and only id 5 stored, ids 3 and 4 are passed over and 5 is
     * returned. Returns null when the map is empty.
     */
    private synchronized Message nextAction() {
        Message result = null;
        while (result == null && mActionMap.size() > 0) {
            result = mActionMap.get(++mCurrentId);
            mActionMap.remove(mCurrentId);
        }
        return result;
    }
    
    private void _doPreShareLinkCreate(OAuthApi api, String account, String parent,
    		String[] files, Result result) throws KscRuntimeException, KscException, InterruptedException, JSONException, OperationApplicationException, RemoteException {
       
    	PreShareInfo olinfo = api.newFileAndCreateFileLink(parent, files);
        Uri uri = Uri.parse("content://ps").buildUpon().build();
        Uri.Builder builder = uri.buildUpon();
	    builder.appendQueryParameter("publiclink_id", olinfo.getPublicID());
	    builder.appendQueryParameter("parent_name", parent);
	    builder.appendQueryParameter("time", "" + System.currentTimeMillis());
	    uri = builder.build();
        // Directories get no upload row; only files are transferred.
        for(int i = 0; i < olinfo.files.size(); i ++){
        	PreShareFileInfo info = olinfo.files.get(i);
        	
        	if (!info.isDirectory()) {
        		ContentValues values = new ContentValues();
                values.put("_from", info.localpath);
                values.put("_to", info.path);
                values.put("priority", TransItem.PRIORITY_NORMAL);
                values.put("net_type", TransItem.NET_TYPE_WIFI);
                values.put("type", TransItem.TYPE_UPLOAD);
                values.put("extras", uri.toString());
                values.put("account", account);
                mService.getContentResolver().insert(TransProvider.getContentUri(),
                        values);
			}
        }
        // The link and file rows are stored after the uploads are queued; the result carries the
        // link URL.
        storePreSharingInfo(olinfo, mService.getContentResolver());
        result.setResult(olinfo.getUrl());
    }
    
    /**
     * One batch: a link row, then one file row per non-directory entry, all tagged with the same
     * publiclink_id.
     */
    private static void storePreSharingInfo(PreShareInfo olinfo, ContentResolver cr) throws RemoteException, OperationApplicationException{
    	ArrayList<ContentProviderOperation> dboperations = new ArrayList<ContentProviderOperation>();
    	
    	Builder builder = ContentProviderOperation.newInsert(KssPreSharingInfo.getContentUri());
    	builder.withValue("parent_name", olinfo.parent_name);
    	builder.withValue("publiclink_id", olinfo.getPublicID());
    	builder.withValue("url", olinfo.getUrl());
    	builder.withValue("children_count", olinfo.children_count);
    	builder.withValue("children_name", olinfo.children_name);
    	dboperations.add(builder.build());
        
        for(int i = 0; i < olinfo.files.size(); i ++){
        	PreShareFileInfo info = olinfo.files.get(i);
        	
        	if (!info.isDirectory()) {
        		Builder builder2 = ContentProviderOperation.newInsert(KssPreSharingFileInfo.getContentUri());
                builder2.withValue("publiclink_id", olinfo.getPublicID());
                builder2.withValue("name", info.name);
                builder2.withValue("path", info.path);
                builder2.withValue("fileid", info.fileid);
                builder2.withValue("type", info.type);
                builder2.withValue("size", info.size);
                builder2.withValue("local_path", info.localpath);
                dboperations.add(builder2.build());
			}
        }
        
        cr.applyBatch(KssProvider.getAuthority(), dboperations);
    }
    
    /**
     * A link counts as known when a row matches either its publicLinkId or its URL.
     */
    private static void storeReceiveSharingInfo(ReceiveShareInfo linfo, ContentResolver cr) 
	throws RemoteException,	OperationApplicationException{
		
		boolean exists = false;
		String[] projection = {"extras"};
		String selection = String.format("%s=? or %s=?", "publicLinkId", "url");
		String[] selectionArgs = {String.valueOf(linfo.publiclink_id), linfo.url};
		Cursor cursor = cr.query(KssReceiveSharingInfo.getContentUri(), projection, selection, selectionArgs, null);
		try{
			exists = (cursor.getCount() > 0); 
		}
		finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();	
			}
		}
		
		ArrayList<ContentProviderOperation> dboperations = new ArrayList<ContentProviderOperation>();
		
		// For a known link the batch updates the link row, deletes its old file rows and inserts
		// the current non-directory files, so the file list is replaced rather than merged.
		if(exists){
			Builder builder = ContentProviderOperation.newUpdate(KssReceiveSharingInfo.getContentUri());
			builder.withSelection(selection, selectionArgs);
			builder.withValue("url", linfo.url);
	    	builder.withValue("publicLinkId", linfo.publiclink_id);
	    	builder.withValue("user_id", linfo.user_id);
	    	builder.withValue("user_name", linfo.user_name);
	    	builder.withValue("file_count", linfo.file_count);
	    	builder.withValue("progress", linfo.progress);
	    	builder.withValue("children_name", linfo.children_name);
	    	builder.withValue("name", linfo.name);
	    	builder.withValue("size", linfo.size);
	    	dboperations.add(builder.build());
	    	
	    	builder = ContentProviderOperation.newDelete(KssReceiveSharingFileInfo.getContentUri());
	    	builder.withSelection(String.format("%s=?", "publicLinkId"), new String[]{String.valueOf(linfo.publiclink_id)});
			dboperations.add(builder.build());
	        
	        for(int i = 0; i < linfo.files.size(); i ++){
	        	ReceiveShareFileInfo info = linfo.files.get(i);
	        	
	        	if (!info.isDirectory()) {
	        		builder = ContentProviderOperation.newInsert(KssReceiveSharingFileInfo.getContentUri());
	                builder.withValue("publicLinkId", linfo.publiclink_id);
	                builder.withValue("ufaid", info.ufaid);
	                builder.withValue("name", info.name);
	                builder.withValue("path", info.path);
	                builder.withValue("createTS", info.createTS);
	                builder.withValue("sha1", info.sha1);
	                builder.withValue("fileid", info.fileid);
	                builder.withValue("ftype", info.type);
	                builder.withValue("parentpath", info.parentpath);
	                builder.withValue("size", info.size);
	                builder.withValue("parent_id", info.parent_id);
	                dboperations.add(builder.build());
				}
	        }
	        
	        cr.applyBatch(KssProvider.getAuthority(), dboperations);
	        dboperations.clear();
		}
		else{
			Builder builder = ContentProviderOperation.newDelete(KssReceiveSharingFileInfo.getContentUri());
	    	builder.withSelection(String.format("%s=?", "publicLinkId"), new String[]{String.valueOf(linfo.publiclink_id)});
			dboperations.add(builder.build());
		}
		
	}
    /**
     * Splits the server's per-path answers by res "ok": with commitOK true, [a ok, b error] writes
     * commit_state 1 for a and 2 for b; a delete writes 3 and 4. If the call throws, every path is
     * written as 2 or 4, and the two later updates only cover results read before the throw.
     */
    private void batchCommitTransState(OAuthApi api, String account, String olpid, String[] paths, boolean commitOK) {
    	ArrayList<String> okPaths = new ArrayList<String>();
    	ArrayList<String> failedPaths = new ArrayList<String>();
    	try {
    		ShareLinkBatchUpdataResult batchUpdateResult;
    		if(commitOK){
    			batchUpdateResult = api.batchUpdateFileLinks(olpid, paths);
    		}else{
    			batchUpdateResult = api.batchDeleteFileLinks(olpid, paths);
    		}

    		ShareLinkUpdataResult shareLinkUpdataResult;
    		for (int i = 0; i <batchUpdateResult.links.size(); i++) {
    			shareLinkUpdataResult = batchUpdateResult.links.get(i);
    			if (shareLinkUpdataResult.res.equalsIgnoreCase("ok")) {
					okPaths.add(shareLinkUpdataResult.path);
    			}else {
    				failedPaths.add(shareLinkUpdataResult.path);
				}
			}
		} catch (Exception e) {
			updataPreSharingFileCommitState(olpid, paths, commitOK ? 2 : 4);
		}
    	updataPreSharingFileCommitState(olpid, ArrayListToArray(okPaths), commitOK ? 1 : 3);
    	updataPreSharingFileCommitState(olpid, ArrayListToArray(failedPaths), commitOK ? 2 : 4);
	}
    
    /**
     * One update per path, all applied in a single batch. Rows are matched on path and olpid.
     * Errors are only logged.
     */
    private void updataPreSharingFileCommitState(String olpid, String[] paths, int state){
    	Uri uri = KssPreSharingFileInfo.getContentUri();
    	ArrayList<ContentProviderOperation> dboperations = new ArrayList<ContentProviderOperation>();
        try {
        	for (int i = 0; i < paths.length; i++) {
			
				Builder builder = ContentProviderOperation.newUpdate(uri);
	    		builder.withValue("commit_state", state);
	    		builder.withSelection("path=? and publiclink_id=?", 
	    				new String[]{
	            		paths[i], olpid
	            		}); 
	    		dboperations.add(builder.build());
			}
	    	mService.getContentResolver().applyBatch(KssProvider.getAuthority(),
	        		dboperations);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
    }
    
    private int _doPreShareLinkQuery(OAuthApi api, String account,
			String olpid)throws KscRuntimeException, KscException, InterruptedException, JSONException {
    	
		// Reads the link's progress from the server and mirrors it into every receive row with
		// that publicLinkId.
		int progress = api.queryFileLinkStatus(olpid).getInt("progress");
		ContentValues values = new ContentValues();
		values.put("progress", progress);
		String selection = String.format("%s=?", "publicLinkId");
		String[] selectionArgs = {olpid};
		mService.getContentResolver().update(KssReceiveSharingInfo.getContentUri(), values, selection, selectionArgs);
        return progress;
    }
	
	/**
	 * Restores a received link into remotepath and, for a download, also queues the local
	 * transfer. zid is the _id of the receive row, which gives the publicLinkId.
	 */
	private void _doPreShareLinkStore(OAuthApi api, String account, int zid, String remotepath, String localpath, boolean isDownload, Result result)
	throws KscRuntimeException, KscException, InterruptedException, JSONException {
		Uri uri = KssReceiveSharingInfo.getContentUri();
		String selection = String.format("%s=?", "_id");
		String[] selectionArgs = {String.valueOf(zid)};
		String olpid = null;
		Cursor cursor = null;
		try{
			String[] projection = {"publicLinkId"};
			cursor = mService.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if(cursor != null && cursor.moveToFirst()){
				olpid = cursor.getString(0);
			}else{
				// A missing row is reported through the result, not thrown, so the caller's
				// callback still runs.
				result.setError(new Exception("receiveId not exists!"));
				return;
			}
		}
		finally{
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
		
		int progress = api.queryFileLinkStatus(olpid).getInt("progress");
		
		// Before the link reaches 100 the requested action and paths are saved on the row and
		// error 220064 is returned. The saved action lets querryPreparedReceiveTask pick the row
		// up, and the poll handler calls restoreFileLink or downloadFileLink again once progress
		// is 100.
		if(progress != 100){
			ContentValues values = new ContentValues();
			values.put("action", isDownload ? KssReceiveSharingInfo.ACTION_DOWNLOAD : KssReceiveSharingInfo.ACTION_RESTORE);
			values.put("progress", String.valueOf(progress));
			values.put("remote_path", remotepath);
			values.put("local_path", localpath);
			mService.getContentResolver().update(KssReceiveSharingInfo.getContentUri(), values, selection, selectionArgs);
			result.setError(new KscException(220064));
			return;
		}
		
		try {
			api.restoreFileLink(olpid, remotepath);
		} catch (KscException e) {
			// Error 220001 from the restore is ignored so the download and state update still
			// happen; any other code propagates.
			if (e.getErrorCode() != 220001) {
				throw e;
			}
		}
		if(isDownload){
			result.setResult(_doDownload(account, remotepath, localpath, zid, olpid));
		}
		
		ContentValues values = new ContentValues();
		values.put("state", isDownload ? KssReceiveSharingInfo.STATE_DOWNLOAD : KssReceiveSharingInfo.STATE_RESTORE);
		values.put("action", isDownload ? KssReceiveSharingInfo.ACTION_DOWNLOAD : KssReceiveSharingInfo.ACTION_RESTORE);
		values.put("remote_path", remotepath);
		values.put("local_path", localpath);
		mService.getContentResolver().update(KssReceiveSharingInfo.getContentUri(), values, selection, selectionArgs);
	}
	
	/**
	 * Queues a download TransItem whose extras URI names the link, the receive row and a
	 * parent_name taken from the last path segment, e.g. "/a/b/photos" gives "photos". The phone
	 * number is added only when the row has one, and the URI string is returned as the action
	 * result.
	 */
	private String _doDownload(String account, String remotepath, String localpath, int resultzid, String publiclink_id) {
		String phone_number = null;
		Cursor dcursor = null;
		Uri duri = KssReceiveSharingInfo.getContentUri();
		try{
			String[] dprojection = {"phonenumber"};
			String dselection = String.format("%s=?", "_id");
			String[] dselectionArgs = {String.valueOf(resultzid)};
			dcursor = mService.getContentResolver().query(duri, dprojection, dselection, dselectionArgs, null);
			if(dcursor != null && dcursor.moveToFirst()){
				phone_number = dcursor.getString(0);
			}
		}
		finally{
			if (dcursor != null && !dcursor.isClosed()) {
	            dcursor.close();
	        }
		}
		
		Uri uri = Uri.parse("content://ps").buildUpon().build();
        Uri.Builder builder = uri.buildUpon();
	    builder.appendQueryParameter("publiclink_id", publiclink_id);
	    builder.appendQueryParameter("receive_id", String.valueOf(resultzid));
	    builder.appendQueryParameter("parent_name", new File(remotepath).getName());
	    builder.appendQueryParameter("time", "" + System.currentTimeMillis());
	    if (!TextUtils.isEmpty(phone_number)) {
	    	builder.appendQueryParameter("phone_number", phone_number);
		}
	    uri = builder.build();
        
    	ContentValues values = new ContentValues();
        values.put("_from", remotepath);
        values.put("_to", localpath);
        values.put("priority", TransItem.PRIORITY_NORMAL);
        values.put("net_type", TransItem.NET_TYPE_WIFI);
        values.put("type", TransItem.TYPE_DOWNLOAD);
        values.put("extras", uri.toString());
        values.put("account", account);
        mService.getContentResolver().insert(TransItem.getContentUri(),
                values);
        return uri.toString();
	}
	
	/**
	 * The publiclink_id from the URL overrides whatever the server response set, so stored rows
	 * are keyed consistently with the URL.
	 */
	private ReceiveShareInfo _doqueryallfilelinks(OAuthApi api, String account, String url) throws KscRuntimeException,
	KscException, InterruptedException, JSONException, RemoteException, OperationApplicationException {
		ReceiveShareInfo linfo = api.queryAllFileLinks(url);
		linfo.publiclink_id = PreShareInfo.getPublicLinkIdFromUrl(url);
		Log.d(TAG, "queryallfilelinks:" + linfo.toString());
		storeReceiveSharingInfo(linfo, mService.getContentResolver());
		return linfo;
	}
    
    /**
     * Each public entry point packs its arguments into the message bundle, passes the ICallback as
     * msg.obj and returns the queue id from addAction; the work runs later on the API looper.
     */
    @Override
    public int newFileAndCreateFileLink(String account, String parent,
                        String[] files, ICallback callback) throws RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_PRESHARE_CREATE, callback);
        Bundle data = msg.getData();
        data.putString("IKscService.ACCOUNT", account);
        data.putStringArray(EXTRA_FROM, files);
        data.putString(EXTRA_TO, parent);
        
        return addAction(msg);
    }

    @Override
    public int queryFileLinkStatus(String account, String olpid, ICallback callback)
    				throws RemoteException {
    	Message msg = getHandler().obtainMessage(MSG_ID_PRESHARE_QUERY, callback);
        Bundle data = msg.getData();
        data.putString("IKscService.ACCOUNT", account);
        data.putString(EXTRA_OLID, olpid);
        
        return addAction(msg);
    }

    @Override
    public int restoreFileLink(String account, int receiveid,
                        String remotepath, ICallback callback) throws RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_PRESHARE_STORE, callback);
        Bundle data = msg.getData();
        data.putString("IKscService.ACCOUNT", account);
        data.putInt(EXTRA_RECEIVE_ID, receiveid);
        data.putString(EXTRA_REMOTE_PATH, remotepath);
        
        return addAction(msg);
    }

	@Override
	public int downloadFileLink(String account, int receiveid,
			String remotepath, String localpath, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_PRESHARE_DOWNLOAD, callback);
        Bundle data = msg.getData();
        data.putString("IKscService.ACCOUNT", account);
        data.putInt(EXTRA_RECEIVE_ID, receiveid);
        data.putString(EXTRA_REMOTE_PATH, remotepath);
        data.putString(EXTRA_LOCAL_PATH, localpath);
        
        return addAction(msg);
	}

	@Override
	public int queryAllFileLinks(String account, String url,
			ICallback callback) throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_PRESHARE_QUERY_ALL_FILE_LINKS, callback);
        Bundle data = msg.getData();
        data.putString("IKscService.ACCOUNT", account);
        data.putString("extra_uri", url);
        
        return addAction(msg);
	}
	
	
	/**
	 * Returns null before onCreate or after onDestroy has cleared the thread.
	 */
	public final Looper getQuerryLooper() {
        HandlerThread thread;
        synchronized (this) {
            thread = mQuerryThread;
        }
        return thread == null ? null : thread.getLooper();
    }
	
	private synchronized Handler getQuerryHandler() {
        if (mQuerryHandler == null) {
            mQuerryHandler = new QuerryReceiveLinkHandler(getQuerryLooper());
        }
        return mQuerryHandler;
    }
	
	/**
	 * The Handler is created on the thread that constructs this service, so onChange is delivered
	 * on that thread's looper.
	 */
	ContentObserver mContentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			Log.d(TAG, "Receive databases changed");
            querryPreparedReceiveTask();
        }
	};
	
	/**
	 * Scans receive rows whose action is not ACTION_DEFAULT, were received within EXPIRE_TIME and
	 * are not at progress 100, and starts one poll chain per URL. It does nothing unless the
	 * current account is logged in.
	 */
	private void querryPreparedReceiveTask() {
		KscAccountService accountService = (KscAccountService) mService.getSubService("account");
		String currentAccount = accountService.getCurrentAccount();
		if (TextUtils.isEmpty(currentAccount) || !accountService.isLogined(currentAccount)) {
			return;
		}
		
		Uri uri = KssReceiveSharingInfo.getContentUri();
		String[] projection = {
				"url",
				"state",
				"size",
				"action",
				"name",
				"local_path",
				"remote_path",
				"_id",
				"receive_time" };
		String selection = String.format("%s<>? and %s>? and %s<>?",
				"action",
				"receive_time",
				"progress");
		String[] selectionArgs = new String[] {
				String.valueOf(KssReceiveSharingInfo.ACTION_DEFAULT),
				String.valueOf(System.currentTimeMillis() - EXPIRE_TIME),
				String.valueOf(100) };
		
		Cursor cursor = mService.getContentResolver().query(uri, projection, selection, selectionArgs, null);

		try {
			int urlIndex = cursor.getColumnIndex("url");
			int stateIndex = cursor.getColumnIndex("state");
			int sizeIndex = cursor.getColumnIndex("size");
			int actionIndex = cursor.getColumnIndex("action");
			int nameIndex = cursor.getColumnIndex("name");
			int remotePathIndex = cursor.getColumnIndex("remote_path");
			int localPathIndex = cursor.getColumnIndex("local_path");
			int timeIndex = cursor.getColumnIndex("receive_time");
			int ZidIndex = cursor.getColumnIndex("_id");
			
			String url,publicLinkId,name,remote_path,local_path;
			int state,_id,action;
			long size,receive_time;
			
			while (cursor.moveToNext()) {
				url = cursor.getString(urlIndex);
				state = cursor.getInt(stateIndex);
				size = cursor.getLong(sizeIndex);
				action = cursor.getInt(actionIndex);
				name = cursor.getString(nameIndex);
				remote_path = cursor.getString(remotePathIndex);
				local_path = cursor.getString(localPathIndex);
				receive_time = cursor.getLong(timeIndex);
				_id = cursor.getInt(ZidIndex);
				
				// Checking and adding under one lock keeps two scans from both starting a chain
				// for the same URL; only rows in STATE_UNPREPARED are scheduled.
				synchronized (mQuerryLinksSet) {
					if (mQuerryLinksSet.contains(url)) {
						continue;
					}
					
					if (state != KssReceiveSharingInfo.STATE_UNPREPARED) {
						continue;
					}
					
					mQuerryLinksSet.add(url);
				}
				Message msg = getQuerryHandler().obtainMessage();
		        Bundle data = msg.getData();
		        msg.what = MSG_QUERRY;
		        data.putString("IKscService.ACCOUNT", currentAccount);
		        data.putString("url", url);
		        data.putInt("state", state);
		        data.putString("publicLinkId", PreShareInfo.getPublicLinkIdFromUrl(url));
		        data.putInt("_id", _id);
		        data.putLong("size", size);
		        data.putInt("action", action);
		        data.putString("name", name);
		        data.putString("remote_path", remote_path);
		        data.putString("local_path", local_path);
		        data.putLong("receive_time", receive_time);
		        
		        // First delay is size/204800 seconds clamped to 20 s through 1 h; e.g. 10,485,760
		        // bytes gives 51 s, while 1,048,576 bytes gives 5 s, which is raised to 20 s.
		        data.putLong(EXTRA_DELAYTIME, Math.min(
		        		Math.max((size / AVG_TRANSPORT_SPEED) * 1000, MIN_QUERRY_TIME_STEP),//calc delaytime
		        		MAX_QUERRY_TIME_STEP));
		        
		        // The first poll is sent with no delay; EXTRA_DELAYTIME is the wait used before
		        // the next poll.
		        getQuerryHandler().sendMessage(msg);
		        
		        Log.d(TAG, "send link querry");
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Groups failed commits by publiclink_id and resends each group in one call; e.g. rows (L1,
	 * /a, update fail), (L1, /b, update fail), (L2, /c, delete fail) give one update for L1 with
	 * [/a, /b] and one delete for L2 with [/c]. A query error is swallowed and leaves only the
	 * rows read so far.
	 */
	private void redoBatchCommitFailingTask() {
		Uri uri = KssPreSharingFileInfo.getContentUri();
		String[] projection = { "path",
				"publiclink_id",
				"commit_state" };
		String selection = String.format("%s in(?,?)",
				"commit_state");
		String[] selectionArgs = new String[] { String.valueOf(KssPreSharingFileInfo.COMMIT_DELETE_FAIL), String.valueOf(KssPreSharingFileInfo.COMMIT_UPDATA_FAIL)
		};

		HashMap<String, ArrayList<String>> updatemap = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<String>> deletemap = new HashMap<String, ArrayList<String>>();
		Cursor cursor = null;
		try {
			cursor = mService.getContentResolver().query(uri, projection,
					selection, selectionArgs, null);
			int pathIndex = cursor
					.getColumnIndex("path");
			int olpidIndex = cursor
					.getColumnIndex("publiclink_id");
			int commitstateIndex = cursor
					.getColumnIndex("commit_state");

			while (cursor.moveToNext()) {
				String olpid = cursor.getString(olpidIndex);
				String path = cursor.getString(pathIndex);
				int state = cursor.getInt(commitstateIndex);
				if (state == KssPreSharingFileInfo.COMMIT_UPDATA_FAIL) {
					if (updatemap.containsKey(olpid)) {
						ArrayList<String> paths = updatemap.get(olpid);
						paths.add(path);
					} else {
						ArrayList<String> paths = new ArrayList<String>();
						paths.add(path);
						updatemap.put(olpid, paths);
					}
				} else {
					if (deletemap.containsKey(olpid)) {
						ArrayList<String> paths = deletemap.get(olpid);
						paths.add(path);
					} else {
						ArrayList<String> paths = new ArrayList<String>();
						paths.add(path);
						deletemap.put(olpid, paths);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// The resend uses the current account's API, whatever account the rows were made under.
		String currentAccount = ((KscAccountService) mService
				.getSubService("account")).getCurrentAccount();
		OAuthApi api = ((KscAccountService) mService
				.getSubService("account")).getApi(currentAccount);

		Iterator iter = updatemap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			ArrayList<String> val = (ArrayList<String>) entry.getValue();
			batchCommitTransState(api, currentAccount, key,
					ArrayListToArray(val), true);
		}

		Iterator deleteiter = deletemap.entrySet().iterator();
		while (deleteiter.hasNext()) {
			Map.Entry entry = (Map.Entry) deleteiter.next();
			String key = (String) entry.getKey();
			ArrayList<String> val = (ArrayList<String>) entry.getValue();
			batchCommitTransState(api, currentAccount, key,
					ArrayListToArray(val), false);
		}
	}
	
	private String[] ArrayListToArray(ArrayList<String> al){
		String[] out = new String[al.size()];
		for (int i = 0; i < al.size(); i++) {
			out[i] = al.get(i);
		}
		return out;
	}
	
	/**
	 * Polls one received link per message: the stored state picks a full link query (0) or a
	 * progress query (1). At progress 100 it queues the saved restore or download; otherwise it
	 * reposts itself with a doubled delay until the link is older than EXPIRE_TIME.
	 */
	private class QuerryReceiveLinkHandler extends Handler {
        
        public QuerryReceiveLinkHandler(Looper looper) {
            super(looper);
        }

        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERRY: {
                	Bundle data = msg.getData();
                	// The "state" extra, not the "action" extra, chooses the query kind; any other
                	// state ends the chain and frees the URL.
                	int action = data.getInt("state");
                	String url = data.getString("url");
                	String olpid = data.getString("publicLinkId");
                	int _id = data.getInt("_id");
                	String account = data.getString("IKscService.ACCOUNT");
                	long size = data.getLong("size");
                	int receive_action = data.getInt("action");
                	String remote_path = data.getString("remote_path");
                	String local_path = data.getString("local_path");
                	long receive_time = data.getLong("receive_time");
                	// Starts at -1 so a failed query counts as not finished and leads to another
                	// poll.
                	int progress = -1;
                	OAuthApi api = getApi(account);
                	if (action == 0) {
                		try {
							ReceiveShareInfo info = _doqueryallfilelinks(api, account, url);
							progress = info.progress;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
                	else if (action == 1) {
                		try {
                    		progress = _doPreShareLinkQuery(api, account, olpid);
                    		Log.d(TAG, String.format("auto querry path=%s;progress=%d;time=%d", remote_path, progress, System.currentTimeMillis()));
                		} catch (Exception e) {
                			e.printStackTrace();
                		}
					} else {
						synchronized (mQuerryLinksSet) {
							mQuerryLinksSet.remove(url);
						}
					}
                	
                	// The URL is freed before the follow-up is queued, so a later scan can poll it
                	// again; receive_action 1 restores, 2 downloads, and a null callback means
                	// nobody is told of the result.
                	if (progress == 100) {
                		synchronized (mQuerryLinksSet) {
                			mQuerryLinksSet.remove(url);
                		}
                		try {
                			if (receive_action == 1) {
                    			restoreFileLink(account, _id, remote_path, null);
							} else if(receive_action == 2) {
								downloadFileLink(account, _id, remote_path, local_path, null);
							} else {
								break;
							}
                			
                			Log.d(TAG, String.format("%s upload ok %d",remote_path, System.currentTimeMillis()));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
                		break;
					} else {
						if (Math.abs(System.currentTimeMillis() - receive_time) > EXPIRE_TIME) {
							break;
						}
						
						// The repost waits the current delay and stores the doubled one, clamped
						// to 20 s through 1 h; e.g. 51 s waits 51 s and stores 102 s, and 40 min
						// stores 1 h.
						Message newmsg = obtainMessage();
						newmsg.copyFrom(msg);
						long delaytime = data.getLong(EXTRA_DELAYTIME);
						long nextdelaytime = delaytime * 2;
						nextdelaytime = Math.min(nextdelaytime, MAX_QUERRY_TIME_STEP);//max
						nextdelaytime = Math.max(nextdelaytime, MIN_QUERRY_TIME_STEP);//min
						newmsg.getData().putLong(EXTRA_DELAYTIME, nextdelaytime);
						sendMessageDelayed(newmsg, delaytime);
						Log.d(TAG, "send delay link querry delay:" + delaytime + " publiclinkid:" + olpid);
					}
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
