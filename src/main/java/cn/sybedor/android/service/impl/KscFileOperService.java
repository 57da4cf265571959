/*
 * Runs remote file operations (copy, move, delete, mkdirs, sharing, link generation, sync info,
 * document preview) for the binder interface, one at a time on the service's API looper. Each
 * public call packs its arguments into a Message, stores it in mActionMap under an increasing id
 * and returns that id. ActionHandler pulls messages through nextAction in id order and runs
 * doAction, which calls the account's OAuthApi, sends a file-info event for changes and reports a
 * Result to the callback. The id fields, guarded by the instance lock, track dispatch and
 * cancellation, and account events drive reporting and clearing of the document cache.
 */
package cn.sybedor.android.service.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.sdk.PublicApi;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.exception.KscRuntimeException;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.FileSyncInfo;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IFileOperService;
import cn.sybedor.android.service.aidl.IProgressListener;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.ZipArchive;

import java.io.File;

public class KscFileOperService extends IFileOperService.Stub implements
		IKscService, IAccountServiceDef, IFileInfoServiceDef,
		IFileOperServiceDef {

	private static final String LOG_TAG = "KscActionService";

	/**
	 * Names the sub-service this one relies on; getApi and accountExpired look up the same
	 * "account" sub-service.
	 */
	public static String[] getDepends() {
		return new String[] { "account" };
	}

	private final KscService mService;

	/**
	 * Created lazily by getHandler on the API looper; every action and the MSG_ID_NEXT pump run on
	 * that thread.
	 */
	private Handler mHandler;
	
	/**
	 * mLatestId is the last id handed out, mCurrentId the last one taken off the queue, mRunningId
	 * the one inside doAction (-1 when none), and mCanceledId a dispatched id cancelled before it
	 * started. All start at -1 in onCreate, so the first id is 0.
	 */
	private int mCurrentId;
	private int mCanceledId;
	private int mLatestId;
	private int mRunningId;
	/**
	 * Set by nextAction when it hands out a message and cleared when a pull finds nothing; isEmpty
	 * relies on it.
	 */
	private boolean mBusy;
	/**
	 * Queued messages keyed by id; an entry leaves when it is dispatched or cancelled.
	 */
	private final SparseArray<Message> mActionMap;
	private static final String DOCUMENT_SUB_PATH = "document_cache";
	private static final String EXTRA_FROM = "from";
	private static final String EXTRA_TO = "to";
	private static final String EXTRA_NAME = "name";
	private static final String EXTRA_ACCESS_CODE = "access_code";
	private static final String EXTRA_CONV_TYPE = "conv_type";
	/**
	 * MSG_ID_NEXT drives the queue; the other codes select the operation in doAction.
	 */
	private static final int MSG_ID_NEXT = 0;
	private static final int MSG_ID_COPY = 1;
	private static final int MSG_ID_MOVE = 2;
	private static final int MSG_ID_DELETE = 3;
	private static final int MSG_ID_MKDIRS = 4;
	private static final int MSG_ID_DOCUMENT_VIEW = 5;
	private static final int MSG_ID_SHARE_TO = 6;
	private static final int MSG_ID_SHARE_LINK = 7;
	private static final int MSG_ID_SYNC_FILE = 8;
	private static final int MSG_ID_DOWNLOAD_LINK = 9;

	public KscFileOperService(KscService service) {
		mService = service;
		mActionMap = new SparseArray<Message>();
	}

	@Override
	public void onCreate() {
		mCurrentId = -1;
		mCanceledId = -1;
		mLatestId = -1;
		mRunningId = -1;
		
		mService.registerEventListener("IAccountService.GET_DATA_SIZE", this);
		mService.registerEventListener("IAccountService.DELETE", this);
		mService.registerEventListener("IAccountService.CLEAN_DATA", this);
		mService.registerEventListener("IAccountService.SPACE_CHANGED", this);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onDestroy() {
		mService.unregisterEventListener("IAccountService.GET_DATA_SIZE", this);
		mService.unregisterEventListener("IAccountService.DELETE", this);
		mService.unregisterEventListener("IAccountService.CLEAN_DATA", this);
		mService.unregisterEventListener("IAccountService.SPACE_CHANGED", this);
	}

	@Override
    public void onReceiveEvent(IKscService sender, Intent intent) {
	    if (sender == null) return;
	    
	    String action = intent.getAction();
	    if (sender instanceof IAccountService) {
	    	String account = intent.getStringExtra("IKscService.ACCOUNT");
	    	// Deleting or clearing an account wipes its document cache and the shared webview
	    	// caches.
	    	if (TextUtils.equals(action, "IAccountService.CLEAN_DATA")
	    			|| TextUtils.equals(action, "IAccountService.DELETE")) {
    			cleanDocument(account);
	    	} else if (TextUtils.equals(action, "IAccountService.GET_DATA_SIZE")) {
	    		// Adds this service's usage to the size already in the intent, treating a negative
	    		// incoming value as 0: an incoming -5 with 300 bytes here gives 300. The intent is
	    		// updated in place, so the caller reads the total from it.
	    		long size = intent.getLongExtra("IAccountService.SIZE", 0);
    			size = Math.max(0, size);
    			size += computeUserDataSize(account);
	    		intent.putExtra("IAccountService.SIZE", size);
	    	}
	    }
    }

	@Override
    public void onReceiveAction(Intent intent) {
    }

	@Override
    public void onEventSent(Intent intent) {}

    private Handler getHandler() {
		// Synchronized so concurrent binder calls end up sharing a single handler.
		synchronized (KscFileOperService.this) {
			if (mHandler == null) {
				mHandler = new ActionHandler(mService.getApiLooper());
			}
			return mHandler;
		}
    }
    private class ActionHandler extends Handler {
        public ActionHandler(Looper looper) {
        	super(looper);
        }

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_NEXT:
				// Takes one message off the queue and resends it to this handler; when nothing is
				// left the pump stops until addAction restarts it.
				Message next = nextAction();
				if (next != null) {
					sendMessage(next);
				}
				break;
			
			case MSG_ID_COPY:
			case MSG_ID_MOVE:
			case MSG_ID_DELETE:
			case MSG_ID_MKDIRS:
			case MSG_ID_DOCUMENT_VIEW:
			case MSG_ID_SHARE_TO:
			case MSG_ID_SHARE_LINK:
			case MSG_ID_SYNC_FILE:
			case MSG_ID_DOWNLOAD_LINK:
				// Exceptions are only logged; in every case MSG_ID_NEXT is re-queued, replacing
				// any pending one, so the following action runs.
				try {
					doAction(msg, false);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Meet excrption", e);
				}
				removeMessages(MSG_ID_NEXT);
				sendEmptyMessage(MSG_ID_NEXT);
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
    }
	/**
	 * Extracts the archive into a directory named after the path minus its extension and returns
	 * the first .html entry in that directory's listing, or null. For example /c/123.zip unpacks
	 * into /c/123 and may return /c/123/index.html. A path with no dot makes substring throw.
	 */
	private static String unzip(String path) throws Exception {
		String parent = path.substring(0, path.lastIndexOf("."));
		ZipArchive.upZipFileTo(new File(path), parent);
		String[] names = new File(parent).list();
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(".html")) {
					return new StringBuilder(parent)
							.append('/').append(name).toString();
				}
			}
		}
		return null;
	}
	/**
	 * Accepts only a plain name: "a/b" fails because getName gives "b", and null, empty, "." and
	 * ".." fail too, so the account always resolves to a direct child of document_cache.
	 */
	private static boolean isSinglePathElement(String name) {
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.equals(new File(name).getName());
	}
	/**
	 * Resolves document_cache/<account> through FileUtils.getCacheDir, trying again with the flag
	 * false when the first call yields null; the result can still be null. Throws
	 * IllegalArgumentException when the account is not a single path element.
	 */
	private File getDocumentPath(String account) {
		if (!isSinglePathElement(account)) {
			throw new IllegalArgumentException("Invalid account.");
		}
		String name = new File(DOCUMENT_SUB_PATH, account).getPath();
		File dir = FileUtils.getCacheDir(mService, name, true);
		if (dir == null) {
			dir = FileUtils.getCacheDir(mService, name, false);
		}
		if (dir != null){
			FileUtils.setPermissions(dir.getAbsolutePath(),
									509,-1, -1);
		}
		return dir;
	}

	/**
	 * Assigns the next id under the lock, then restarts the pump; removing before sending keeps
	 * only one MSG_ID_NEXT pending. The returned id is what cancelAction takes.
	 */
	private int addAction(Message msg) {
		int id = -1;
		synchronized (this) {
			id = ++mLatestId;
			mActionMap.put(id, msg);
		}
		Handler h = getHandler();
		h.removeMessages(MSG_ID_NEXT);
		h.sendEmptyMessage(MSG_ID_NEXT);
		return id;
	}
	/**
	 * Advances mCurrentId until it reaches an id still in the map. Ids removed by cancelAction are
	 * skipped over. Stops with null once mCurrentId reaches mLatestId.
	 */
	private synchronized Message nextAction() {
		Message next = null;
		// Example: mCurrentId 2, mLatestId 5, id 3 cancelled: 3 is absent, 4 is found and
		// mCurrentId ends at 4. Each visited id is removed, so a message is handed out at most
		// once.
		while (next == null && mCurrentId < mLatestId) {
			next = mActionMap.get(++mCurrentId);
			mActionMap.remove(mCurrentId);
		}
		mBusy = next != null;
		return next;
	}
	@Override
	public synchronized boolean cancelAction(int id) {
		boolean success = false;
		Message msg = mActionMap.get(id);
		if (msg != null) {
			success = true;
		}
		
		if (success) {
			mActionMap.remove(id);
			msg.recycle();
		} else {
			if (id == mRunningId) {
				// Interrupt the worker thread running this action
				try {
					getHandler().getLooper().getThread().interrupt();
				} catch (Throwable e) {
				}
			} else if (id == mCurrentId) {
				mCanceledId = id;
			}
		}
		return success;
	}
	
	/**
	 * True only when nothing is queued or running and the last dispatched id equals the last
	 * assigned one.
	 */
	private synchronized boolean isEmpty() {
		return (mCurrentId == mLatestId && mActionMap.size() <= 0 && !mBusy);
	}

	/**
	 * Each operation below obtains a message from the handler with the callback as obj, stores the
	 * account and paths in its data bundle under the keys doAction reads, and returns the queued
	 * id.
	 */
	@Override
	public int copy(String account, String oldPath, String newPath,
			ICallback callback) throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_COPY, callback);
		Bundle bundle = msg.getData();
		bundle.putString("IKscService.ACCOUNT", account);
		bundle.putString(EXTRA_FROM, oldPath);
		bundle.putString(EXTRA_TO, newPath);
		return addAction(msg);
	}

	@Override
	public int move(String account, String oldPath, String newPath,
			ICallback callback) throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_MOVE, callback);
		Bundle bundle = msg.getData();
		bundle.putString("IKscService.ACCOUNT", account);
		bundle.putString(EXTRA_FROM, oldPath);
		bundle.putString(EXTRA_TO, newPath);
		return addAction(msg);
	}

	@Override
	public int delete(String account, String path, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_DELETE, callback);
		Bundle bundle = msg.getData();
		bundle.putString("IKscService.ACCOUNT", account);
		bundle.putString(EXTRA_FROM, path);
		return addAction(msg);
	}

	@Override
	public int mkdirs(String account, String path, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_MKDIRS, callback);
		Bundle bundle = msg.getData();
		bundle.putString("IKscService.ACCOUNT", account);
		bundle.putString(EXTRA_FROM, path);
		return addAction(msg);
	}

	@Override
	public int shareTo(String from, String path, String to, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_SHARE_TO, callback);
		Bundle bundle = msg.getData();
		bundle.putString("IKscService.ACCOUNT", from);
		bundle.putString(EXTRA_FROM, path);
		bundle.putString(EXTRA_TO, to);
		return addAction(msg);
	}
	
	@Override
	public int shareLink(String account, String path, String message, String access,
    			ICallback callback)
            throws RemoteException {
		// The message text goes under EXTRA_NAME and the access code under EXTRA_ACCESS_CODE;
		// doAction reads them back in that pairing.
		Message msg = getHandler().obtainMessage(MSG_ID_SHARE_LINK, callback);
		Bundle bundle = msg.getData();
		bundle.putString("IKscService.ACCOUNT", account);
		bundle.putString(EXTRA_FROM, path);
		bundle.putString(EXTRA_ACCESS_CODE, access);
		bundle.putString(EXTRA_NAME, message);
		return addAction(msg);
    }
	
	@Override
	public int generateDownlondLink(String account, String path, ICallback callbak) {
		Message msg = getHandler().obtainMessage(MSG_ID_DOWNLOAD_LINK, callbak);
		Bundle bundle = msg.getData();
		bundle.putString("IKscService.ACCOUNT", account);
		bundle.putString(EXTRA_FROM, path);
		return addAction(msg);
	}

	/**
	 * Cleanup hook that doAction runs when an action fails with InterruptedException.
	 */
	private static interface InterruptedHandler {
		public void onInterrupted();
	}
	/**
	 * Used as msg.obj when an action needs more than an ICallback; doAction unpacks each field.
	 */
	private class CallbackHolder {
		private ICallback mCallback;
		private IProgressListener mProgressListener;
		private InterruptedHandler mInterruptedHandler;
	}
	@Override
    public int documentView(final String account, String conv_type,
    			final String onlinePath, ICallback callback,
    			IProgressListener listener) {
    	CallbackHolder holder = new CallbackHolder();
    	holder.mCallback = callback;
    	holder.mProgressListener = listener;
    	// Deletes a partial download; the file name (hashCode of onlinePath plus .zip in the
    	// account's document directory) must match the one built in _doDocumentView.
    	holder.mInterruptedHandler = new InterruptedHandler() {
    		public void onInterrupted() {
				File zipFile = new File(getDocumentPath(account),
						new StringBuilder(String.valueOf(onlinePath.hashCode()))
								.append(".zip").toString());
				if (zipFile.exists()) {
					zipFile.delete();
				}
    		}
    	};
    	Message msg = getHandler().obtainMessage(MSG_ID_DOCUMENT_VIEW, holder);
    	Bundle bundle = msg.getData();
    	bundle.putString(EXTRA_FROM, onlinePath);
    	bundle.putString(EXTRA_CONV_TYPE, conv_type);
    	bundle.putString("IKscService.ACCOUNT", account);
    	return addAction(msg);
    }
    
	@Override
    public int syncFile(String account, String cursor, ICallback callback) {
    	Message msg = getHandler().obtainMessage(MSG_ID_SYNC_FILE, callback);
    	Bundle bundle = msg.getData();
    	bundle.putString("IKscService.ACCOUNT", account);
    	bundle.putString(EXTRA_FROM, cursor);
    	return addAction(msg);
    }
    
    /**
     * Sums everything under the account's document directory plus the three webview cache
     * directories in the app cache dir; cleanDocument deletes the same set.
     */
    private long computeUserDataSize(String account) {
    	long size = 0;
    	
    	File dir = getDocumentPath(account);
    	File[] files = dir == null ? null : dir.listFiles();
    	if (files != null) {
    		for (File f : files) {
    			size += FileUtils.getSize(f);
    		}
    	}

    	dir = mService.getCacheDir();
    	size += FileUtils.getSize(new File(dir, "webviewCache"));
    	size += FileUtils.getSize(new File(dir, "webviewCacheChromium"));
    	size += FileUtils.getSize(new File(dir, "webviewCacheChromiumStaging"));
    	return size;
    }
    
	@Override
    public long needKeepService() {
    	// 0 when idle, -1 while any action is queued or running.
    	return isEmpty()? 0 : -1;
    }
    private synchronized void cleanDocument(String account) {
    	FileUtils.deletes(getDocumentPath(account));
    	

    	File dir = mService.getCacheDir();
    	FileUtils.deletes(new File(dir, "webviewCache"));
    	FileUtils.deletes(new File(dir, "webviewCacheChromium"));
    	FileUtils.deletes(new File(dir, "webviewCacheChromiumStaging"));
    }
	/**
	 * Fetches the account's OAuthApi from the account sub-service; doAction treats null as a
	 * missing login.
	 */
	private OAuthApi getApi(String account) {
		KscAccountService serv = (KscAccountService) mService
				.getSubService("account");
		return serv.getApi(account);
	}
	private void accountExpired(String account) {
		KscAccountService serv = (KscAccountService) mService
				.getSubService("account");
		serv.authExpired(account);
	}

	/**
	 * Throws IllegalArgumentException if any given value is null or empty; an empty argument list
	 * passes.
	 */
	private static void assertParams(String ... params) {
		if (params == null || params.length <= 0) {
			return;
		}
		for (String p : params) {
			if (TextUtils.isEmpty(p)) {
				throw new IllegalArgumentException("Invalid params.");
			}
		}
	}
	/**
	 * Runs on the handler thread. A missing bundle or empty account throws straight to
	 * handleMessage with no callback; failures inside the try, including a null API (error
	 * 500001), are stored in the Result and reported to the callback.
	 */
	private Result doAction(Message msg, boolean retry) {
		Bundle bundle = msg == null ? null : msg.peekData();
		if (bundle == null) {
			throw new IllegalArgumentException("Invalid params.");
		}
		final String account = bundle.getString("IKscService.ACCOUNT");
		final String param1 = bundle.getString(EXTRA_FROM);
		final String param2 = bundle.getString(EXTRA_TO);

		if (TextUtils.isEmpty(account)) {
			throw new IllegalArgumentException("account should not be empty.");
		}
		
		Result result = new Result(account);
		
		ICallback callback = null;
		IProgressListener processing = null;
		InterruptedHandler ih = null;
		Object cb = msg.obj;
		// documentView passes a CallbackHolder; every other operation passes a bare ICallback.
		if (cb instanceof CallbackHolder) {
			CallbackHolder holder = (CallbackHolder) msg.obj;
			callback = holder.mCallback;
			processing = holder.mProgressListener;
			ih = holder.mInterruptedHandler;
		} else if (cb instanceof ICallback) {
			callback = (ICallback) msg.obj;
		}
		OAuthApi api = getApi(account);
		try {
			if (api == null) {
				throw new KscRuntimeException(
						500001, "Miss valid API, please login again!");
			}

			//Test for interrupted
			synchronized (this) {
				if (mCanceledId == mCurrentId) {
					throw new InterruptedException();
				}
				// From here until mRunningId is reset, cancelAction interrupts the thread instead
				// of marking mCanceledId.
				mRunningId = mCurrentId;
			}

			switch (msg.what) {
			case MSG_ID_COPY:
				assertParams(param1, param2);
				_doCopy(api, account, param1, param2, result);
				break;

			case MSG_ID_MOVE:
				assertParams(param1, param2);
				_doMove(api, account, param1, param2, result);
				break;

			case MSG_ID_DELETE:
				assertParams(param1);
				_doDelete(api, account, param1, result);
				break;

			case MSG_ID_MKDIRS:
				assertParams(param1);
				_doMakedir(api, account, param1, result);
				break;

			case MSG_ID_DOCUMENT_VIEW:
				String conv_type = bundle.getString(EXTRA_CONV_TYPE);
				assertParams(param1, conv_type);
				_doDocumentView(api, account, conv_type, param1, processing, result);
				break;

			case MSG_ID_SHARE_TO:
				assertParams(param1, param2);
				_doShareTo(api, account, param1, param2, result);
				break;
				
			case MSG_ID_SHARE_LINK:
				assertParams(param1);
				String access = bundle.getString(EXTRA_ACCESS_CODE);
				String message = bundle.getString(EXTRA_NAME);
				_doShareLink(api, account, param1, message, access, result);
				break;

			case MSG_ID_SYNC_FILE:
				// The sync cursor is not checked by assertParams, so it may be empty.
				String cookie = bundle.getString(EXTRA_FROM);
				_doSyncFile(api, account, cookie, result);
				break;
				
			case MSG_ID_DOWNLOAD_LINK:
				String remotePath = bundle.getString(EXTRA_FROM);
				assertParams(remotePath);
				_doGenerateDownloadLink(api, account, remotePath, result);
				break;
			}
			
			synchronized (this) {
				mRunningId = -1;
			}
			
		} catch (Throwable e) {
			// mRunningId is cleared on both paths so a later cancel does not interrupt the thread
			// for an action that has ended.
			synchronized (this) {
				mRunningId = -1;
			}
			Log.e(LOG_TAG, "Meet exception when handle action.", e);
			result.setError(e);
			//Handle the interrupted process
			if (e instanceof InterruptedException && ih != null) {
				ih.onInterrupted();
			}
			//Update access token if session is expired
			if (e instanceof IKscError 
					&& ((IKscError) e).getErrorCode()
							== 240106) {
				// Only one retry: the first 240106 failure refreshes the token and reruns with
				// retry true, and that call reports to the callback itself. A second failure, or a
				// failed refresh, marks the account expired and the original error result is
				// reported.
				if (retry) {
					accountExpired(account);
				} else {
					try {
						api.refreshToken();
						return doAction(msg, true);
					} catch (Throwable t) {
						accountExpired(account);
					}
				}
			}
		}

		if (callback != null)
			try {
				callback.done(result);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Unscheduled exception.", e);
			}
		return result;
	}

	/**
	 * Puts the link under IKscService.EXTRA_DATA and echoes the access code, each only when
	 * non-empty.
	 */
	private void _doShareLink(OAuthApi api, String account, String remotePath,
			String message, String access, Result result) throws KscException,
			InterruptedException {
		String link = api.getShareLink(remotePath, access);
		Bundle rb = result.getBundle();
		if (!TextUtils.isEmpty(link)) {
			rb.putString("IKscService.EXTRA_DATA", link);
		}
		if (!TextUtils.isEmpty(access)) {
			rb.putString(EXTRA_ACCESS_CODE, access);
		}
	}
	
	private void _doSyncFile(OAuthApi api, String account, String cookie,
			Result result) throws KscException, InterruptedException {
		FileSyncInfo fileinfo = api.getFileSyncInfo(cookie);
		result.setResult(fileinfo);
	}
	
	private void _doGenerateDownloadLink(OAuthApi api, String account,
			String remotePath, Result result) throws KscException,
			InterruptedException {
		String link = api.generateDownloadLink(remotePath);
		Bundle rb = result.getBundle();
		if (!TextUtils.isEmpty(link)) {
			rb.putString("IKscService.EXTRA_DATA", link);
		}
	}
	
	private void _doShareTo(OAuthApi api, String from, String path, String to,
			Result result) throws KscException, InterruptedException {
		// Shares with write rights; the API's integer return becomes the result.
		int ret = api.shareTo(path, to, OAuthApi.ShareRight.write);
		result.setResult(ret);
	}

	/**
	 * The event is sent only after the remote call returns, so a failed copy sends none; move,
	 * delete and mkdirs below follow the same order.
	 */
	private void _doCopy(OAuthApi api, String account, String oldPath,
			String newPath, Result result) throws KscException,
			InterruptedException {
		api.copy(oldPath, newPath);

		Intent intent = new Intent("IFileInfoService.COPY");
		intent.putExtra("IKscService.ACCOUNT", account);
		intent.putExtra("IFileInfoService.PATH", oldPath);
		intent.putExtra("IFileInfoService.NEW_PATH", newPath);
		mService.syncSendEvent(this, intent);
	}

	private void _doMove(OAuthApi api, String account, String oldPath,
			String newPath, Result result) throws KscException,
			InterruptedException {
		api.move(oldPath, newPath);

		Intent intent = new Intent("IFileInfoService.MOVE");
		intent.putExtra("IKscService.ACCOUNT", account);
		intent.putExtra("IFileInfoService.PATH", oldPath);
		intent.putExtra("IFileInfoService.NEW_PATH", newPath);
		mService.syncSendEvent(this, intent);
	}

	private void _doDelete(OAuthApi api, String account, String path,
			Result result) throws KscException, InterruptedException {
		api.delete(path, true);

		Intent intent = new Intent("IFileInfoService.DELETE");
		intent.putExtra("IKscService.ACCOUNT", account);
		intent.putExtra("IFileInfoService.PATH", path);
		mService.syncSendEvent(this, intent);
	}

	void _doMakedir(OAuthApi api, String account, String path,
			Result result) throws KscException, InterruptedException {
		api.mkdirs(path);

		Intent intent = new Intent("IFileInfoService.MKDIR");
		intent.putExtra("IKscService.ACCOUNT", account);
		intent.putExtra("IFileInfoService.PATH", path);
		mService.syncSendEvent(this, intent);
	}

	/**
	 * Downloads the converted document as a zip into the account's document directory, forwarding
	 * receive progress to the listener, then unpacks it and returns the HTML entry path under
	 * IFileInfoService.PATH.
	 */
	private void _doDocumentView(OAuthApi api, String account,
			String conv_type, String onlinePath,
			final IProgressListener listener, Result result)
			throws KscException, InterruptedException {
		File pathFile = getDocumentPath(account);

		StringBuilder sb = new StringBuilder(pathFile.getAbsolutePath())
				.append('/').append(onlinePath.hashCode()).append(".zip");
		final String zipPath = sb.toString();

		api.documentView(KssFile.makeRequestPath(
				mService.getContentResolver(), onlinePath),
				PublicApi.DocType.parser(conv_type), true, zipPath,
				new IKscTransferListener.KscTransferListener() {
					@Override
					public void onDataSended(long size, long allSize) {
					}

					@Override
					public void onDataReceived(long size, long allSize) {
						if (listener != null) {
							// Listener errors are logged so they do not abort the download.
							try {
								listener.processing(size, allSize);
							} catch (RemoteException e) {
								Log.w(LOG_TAG, "_doDocumentView", e);
							}
						}
					}
				});

		String html;
		// An unzip failure is only logged: the result then carries neither data nor an error.
		try {
			html = unzip(zipPath);
			Bundle b = new Bundle();
			b.putString("IFileInfoService.PATH", html);
			result.setResult(b);
		} catch (Exception e) {
			Log.e(LOG_TAG, "_doDocumentView", e);
		}
	}
}
