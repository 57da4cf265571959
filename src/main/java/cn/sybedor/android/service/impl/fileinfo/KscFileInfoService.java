/*
 * Keeps a local file and share metadata store in step with a remote storage account. It reacts to
 * account, network, push and file-operation broadcasts from the host KscService and turns them
 * into sync tasks or provider calls. Sync progress is kept in one SharedPreferences file: the
 * synced account, a NOT/PART/FULL state per tree, cursor triples, part-sync depths and a network
 * bit mask. Sync tasks go to a SyncTaskHandler on one HandlerThread, and provider writes go to a
 * FileInfoModifyHandler on another. Finished tasks report back through onComplete, which raises
 * the stored state and queues cursor diffs. onCreate must run before any event arrives.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.AbsSubProvider;
import cn.sybedor.android.provider.DBTask;
import cn.sybedor.android.provider.FileProvider;
import cn.sybedor.android.provider.FileReq;
import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.KssShareFolderProvider;
import cn.sybedor.android.provider.KssShareUserProvider;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.IFileInfoService;
import cn.sybedor.android.service.impl.IAccountServiceDef;
import cn.sybedor.android.service.impl.IFileInfoServiceDef;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.util.LangUtils;

public class KscFileInfoService extends IFileInfoService.Stub implements
		IKscService, IAccountServiceDef, IFileInfoServiceDef,
		OnTaskCompleteListener {

	private static final String LOG_TAG = "KscFileInfoService";
	/**
	 * Read once at class load from a system property; only gates the verbose log in refreshData.
	 */
	private static final boolean LOGV = SystemProperties.getBoolean(
			"ksc.mid.debug.fileInfo", false);

	private static final String PREF_NAME = "ksc_file_info_serv";
	private static final String PREF_KEY_SYNCED_ACCOUNT = "synced_account";
	/**
	 * Each tree (files, shares) has its own state key, holding one of the STATE_ values below.
	 */
	private static final String PREF_KEY_FILE_SYNCED = "file_synced";
	private static final String PREF_KEY_SHARE_SYNCED = "share_synced";
	/**
	 * Cursor triple per tree: LAST is the newest cursor announced by a push, CURENT is written by
	 * updateCursor, and OLD keeps the CURENT value it replaced.
	 */
	private static final String PREF_KEY_OLD_FILE_CURSOR = "cursor_old_file";
	private static final String PREF_KEY_CURENT_FILE_CURSOR = "cursor_curent_file";
	private static final String PREF_KEY_LAST_FILE_CURSOR = "cursor_last_file";
	private static final String PREF_KEY_OLD_SHARE_CURSOR = "cursor_old_share";
	private static final String PREF_KEY_CURENT_SHARE_CURSOR = "cursor_curent_share";
	private static final String PREF_KEY_LAST_SHARE_CURSOR = "cursor_last_share";
	private static final String PREF_KEY_FILE_PART_SYNC_DEPTH = "file_part_depth";
	private static final String PREF_KEY_SHARE_PART_SYNC_DEPTH = "share_part_depth";
	private static final String PREF_KEY_NETWORK_CONFIG = "network_config";

	/**
	 * The values are ordered so that isSynced can test with >= and onComplete can only raise a
	 * state.
	 */
	private static final int STATE_NOT_SYNCED = 0;
	private static final int STATE_PART_SYNCED = 1;
	private static final int STATE_SYNCED = 2;

	/**
	 * Three bits per operator group, shifted by 0 for full sync and 3 for part sync. Traced
	 * through getNetConfig: 0x3C gives (0x3C & 7) = 4 at offset 0, so only OTHER is set, and
	 * ((0x3C >> 3) & 7) = 7 at offset 3, so all three bits are set.
	 */
	private static final int NET_MASK_DEFAULT = 0x3C;
	private static final int NET_MASK_MOBILE = 0x01;
	private static final int NET_MASK_ROAMING = 0x02;
	private static final int NET_MASK_OTHER = 0x04;
	/**
	 * Equals 7; used to extract or clear one operator group.
	 */
	private static final int NET_MASK_ALL = NET_MASK_MOBILE | NET_MASK_ROAMING
			| NET_MASK_OTHER;

	private static final int EVENT_ID_NET_CHANGED = 0;
	private static final int EVENT_ID_ACCOUNT_CLEAN_DATA = 1;
	private static final int EVENT_ID_ACCOUNT_CURRENT_CHANGED = 2;
	private static final int EVENT_ID_ACCOUNT_LOGINED = 3;
	private static final int EVENT_ID_ACCOUNT_LOGOUT = 4;
	private static final int EVENT_ID_ACCOUNT_DELETE = 5;
	private static final int EVENT_ID_ACCOUNT_EXPIRED = 6;
	private static final int EVENT_ID_FILE_REFRESH = 7;
	private static final int EVENT_ID_FILE_COPY = 8;
	private static final int EVENT_ID_FILE_MOVE = 9;
	private static final int EVENT_ID_FILE_DELETE = 10;
	private static final int EVENT_ID_FILE_MKDIR = 11;
	private static final int EVENT_ID_PUSH = 12;
	/**
	 * Keyed by String.hashCode of the broadcast action so that onReceiveEvent can switch on an int
	 * id.
	 */
	private static final SparseIntArray EVENT_MAP = new SparseIntArray();
	static {
		EVENT_MAP.put("KscService.CONNECTIVITY_CHANGE".hashCode(),
				EVENT_ID_NET_CHANGED);
		EVENT_MAP.put("IAccountService.CLEAN_DATA".hashCode(),
				EVENT_ID_ACCOUNT_CLEAN_DATA);
		EVENT_MAP.put("IAccountService.CURRENT_CHANGED".hashCode(),
				EVENT_ID_ACCOUNT_CURRENT_CHANGED);
		EVENT_MAP.put("IAccountService.LOGINED".hashCode(),
				EVENT_ID_ACCOUNT_LOGINED);
		EVENT_MAP.put("IAccountService.LOGOUT".hashCode(),
				EVENT_ID_ACCOUNT_LOGOUT);
		EVENT_MAP.put("IAccountService.DELETE".hashCode(),
				EVENT_ID_ACCOUNT_DELETE);
		EVENT_MAP.put("IAccountService.EXPIRED".hashCode(),
				EVENT_ID_ACCOUNT_EXPIRED);
		EVENT_MAP.put("IFileInfoService.REFRESH".hashCode(),
				EVENT_ID_FILE_REFRESH);
		EVENT_MAP.put("IFileInfoService.COPY".hashCode(),
				EVENT_ID_FILE_COPY);
		EVENT_MAP.put("IFileInfoService.MOVE".hashCode(),
				EVENT_ID_FILE_MOVE);
		EVENT_MAP.put("IFileInfoService.DELETE".hashCode(),
				EVENT_ID_FILE_DELETE);
		EVENT_MAP.put("IFileInfoService.MKDIR".hashCode(),
				EVENT_ID_FILE_MKDIR);
		EVENT_MAP.put("IPushService.PUSH".hashCode(), EVENT_ID_PUSH);
	}

	/**
	 * Names the "account" sub-service, which getAccountService and authExpired fetch from the
	 * host.
	 */
	public static String[] getDepends() {
		return new String[] { "account", };
	}

	/**
	 * Each of the three sub-providers gets the same host provider and authority.
	 */
	public static ArrayList<AbsSubProvider<KssProvider>> createProvider(
			KssProvider serv, String authority) {
		ArrayList<AbsSubProvider<KssProvider>> provider = new ArrayList<AbsSubProvider<KssProvider>>(
				3);
		provider.add(new FileProvider(serv, authority));
		provider.add(new KssShareUserProvider(serv, authority));
		provider.add(new KssShareFolderProvider(serv, authority));
		return provider;
	}

	protected final KscService mService;
	private final ContentResolver mResolver;
	private final SharedPreferences mPreferences;

	/**
	 * Fetched lazily by getAccountService on first use.
	 */
	private KscAccountService mAccountService;

	private HandlerThread mSyncThread;
	private SyncTaskHandler mSyncHandler;

	private HandlerThread mDataThread;
	private FileInfoModifyHandler mDataHandler;

	/**
	 * Only stores references; the worker threads are created later in onCreate.
	 */
	public KscFileInfoService(KscService serv) {
		mService = serv;
		mResolver = serv.getContentResolver();
		mPreferences = serv.getSharedPreferences(PREF_NAME, 0);
	}

	@Override
	public void onCreate() {
		// A thread is only rebuilt when it is missing or dead, so a repeated onCreate keeps the
		// running loopers.
		if (mSyncThread == null || !mSyncThread.isAlive()) {
			mSyncThread = new HandlerThread("Service - FileInfo(SyncManager)");
			mSyncThread.start();
			mSyncHandler = new SyncTaskHandler(mSyncThread.getLooper(), mService);
		}
		
		if (mDataThread == null || !mDataThread.isAlive()) {
			mDataThread = new HandlerThread(
					"Service - FileInfo(DataModifier)");
			mDataThread.start();
			mDataHandler = new FileInfoModifyHandler(mDataThread.getLooper());
		}

		// Listeners are registered only after both handlers exist, because startSync, onFileAction
		// and cleanData use the handlers without null checks.
		mService.registerActionListener("IFileInfoService.REFRESH", this);
		mService.registerActionListener("IFileInfoService.REBUILDED",
				this);

		mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
		mService.registerEventListener("IAccountService.CLEAN_DATA", this);
		mService.registerEventListener("IAccountService.CURRENT_CHANGED", this);
		mService.registerEventListener("IAccountService.LOGINED", this);
		mService.registerEventListener("IAccountService.LOGOUT", this);
		mService.registerEventListener("IAccountService.DELETE", this);
		mService.registerEventListener("IAccountService.EXPIRED", this);
		mService.registerEventListener("IFileInfoService.REFRESH", this);
		mService.registerEventListener("IFileInfoService.COPY", this);
		mService.registerEventListener("IFileInfoService.MOVE", this);
		mService.registerEventListener("IFileInfoService.DELETE", this);
		mService.registerEventListener("IFileInfoService.MKDIR", this);
		mService.registerEventListener("IPushService.PUSH", this);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onDestroy() {
		// Quitting the loopers ends both worker threads; the handler fields keep their old
		// objects.
		if (mSyncThread != null) {
			Looper looper = mSyncThread.getLooper();
			if (looper != null) {
				looper.quit();
			}

			mSyncThread = null;
		}

		if (mDataThread != null) {
			Looper looper = mDataThread.getLooper();
			if (looper != null) {
				looper.quit();
			}

			mDataThread = null;
		}

		mService.unregisterActionListener("IFileInfoService.REFRESH");
		mService.unregisterActionListener("IFileInfoService.REBUILDED");

		mService.unregisterEventListener("KscService.CONNECTIVITY_CHANGE", this);
		mService.unregisterEventListener("IAccountService.CLEAN_DATA", this);
		mService.unregisterEventListener("IAccountService.CURRENT_CHANGED", this);
		mService.unregisterEventListener("IAccountService.LOGINED", this);
		mService.unregisterEventListener("IAccountService.LOGOUT", this);
		mService.unregisterEventListener("IAccountService.DELETE", this);
		mService.unregisterEventListener("IAccountService.EXPIRED", this);
		mService.unregisterEventListener("IFileInfoService.REFRESH", this);
		mService.unregisterEventListener("IFileInfoService.COPY", this);
		mService.unregisterEventListener("IFileInfoService.MOVE", this);
		mService.unregisterEventListener("IFileInfoService.DELETE", this);
		mService.unregisterEventListener("IFileInfoService.MKDIR", this);
		mService.unregisterEventListener("IPushService.PUSH", this);
	}

	/**
	 * Returns -1 while either handler reports work in progress and 0 otherwise. The handlers are
	 * copied to locals so that each field is read once.
	 */
	@Override
	public synchronized long needKeepService() {
		boolean canStop = true;
		long result = 0;
		SyncTaskHandler syncHandler = mSyncHandler;
		FileInfoModifyHandler dataHandler = mDataHandler;

		if (syncHandler != null) {
			canStop &= !syncHandler.isInSyncing();
		}

		if (dataHandler != null) {
			canStop &= !dataHandler.isWorking();
		}

		if (!canStop) {
			// Keep the service running while syncing or modifying data
			result = -1;
		}

		return result;
	}

	/**
	 * Casts whatever the host returns for "account"; any other type fails here with a
	 * ClassCastException.
	 */
	KscAccountService getAccountService() {
		if (mAccountService == null) {
			mAccountService = (KscAccountService) mService
					.getSubService("account");
		}

		return mAccountService;
	}

	@Override
	public void onReceiveEvent(IKscService serv, Intent intent) {
		String action = intent.getAction();
		// Both the source service and a non-empty action are required before the hash lookup.
		if (serv == null || TextUtils.isEmpty(action)) {
			return;
		}

		// The account extra is read once here and handed to every branch that needs it.
		String account = intent.getStringExtra("IKscService.ACCOUNT");
		switch (EVENT_MAP.get(action.hashCode())) {
		case EVENT_ID_NET_CHANGED:
		case EVENT_ID_ACCOUNT_CURRENT_CHANGED:
		case EVENT_ID_ACCOUNT_LOGINED:
			startSync();
			break;
		case EVENT_ID_ACCOUNT_EXPIRED:
		case EVENT_ID_ACCOUNT_LOGOUT:
			stopSync(account);
			break;
		case EVENT_ID_ACCOUNT_CLEAN_DATA:
			// A clean-data event without the CLEAR_DB flag set to true is ignored. With the flag,
			// the store is rebuilt and a fresh sync is started.
			if (intent.getBooleanExtra("IAccountService.CLEAR_DB", false)) {
				cleanData(account);
				startSync();
			}
			break;
		case EVENT_ID_ACCOUNT_DELETE:
			// Deleting an account only clears its data; no new sync is started.
			cleanData(account);
			break;

		case EVENT_ID_FILE_REFRESH:
			refreshData(account, intent.getData());
			break;

		case EVENT_ID_FILE_COPY:
			onCopyed(account, intent.getStringExtra("IFileInfoService.PATH"),
					intent.getStringExtra("IFileInfoService.NEW_PATH"));
			break;
		case EVENT_ID_FILE_MOVE:
			onMoved(account, intent.getStringExtra("IFileInfoService.PATH"),
					intent.getStringExtra("IFileInfoService.NEW_PATH"));
			break;
		case EVENT_ID_FILE_DELETE:
			onDelete(account, intent.getStringExtra("IFileInfoService.PATH"));
			break;
		case EVENT_ID_FILE_MKDIR:
			onMakeDir(account, intent.getStringExtra("IFileInfoService.PATH"));
			break;

		case EVENT_ID_PUSH:
			onPushed(intent);
			break;
		}
	}

	@Override
	public void onEventSent(Intent intent) {
	}

	/**
	 * The four callbacks below map onto provider actions. Copy and move require a destination
	 * path, while delete and mkdir pass none.
	 */
	private void onCopyed(final String account, String path, String newPath) {
		onFileAction(account, "copy", path, newPath, true);
	}

	private void onMoved(final String account, String path, String newPath) {
		onFileAction(account, "move", path, newPath, true);
	}

	private void onDelete(final String account, String path) {
		onFileAction(account, "delete", path, null, false);
	}

	private void onMakeDir(final String account, String path) {
		onFileAction(account, "mkdir", path, null, false);
	}

	private void onFileAction(final String account, final String action,
			final String from, final String to, final boolean hasToPath) {
		// Drops the event when the account or source path is empty, or when a destination is
		// needed and empty.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(from)
				|| (hasToPath && TextUtils.isEmpty(to))) {
			return;
		}

		try {
			mDataHandler.syncRun(new Runnable() {
				@Override
				public void run() {
					// The synced account is read when the runnable runs on the data thread, not
					// when it is posted. Any account switch that happened in between is therefore
					// caught here.
					String syncedAcc = mPreferences.getString(
							PREF_KEY_SYNCED_ACCOUNT, null);
					if (TextUtils.equals(syncedAcc, account)) {
						Bundle args = null;
						if (hasToPath) {
							// The destination is split into parent and name, so "/a/b/c.txt"
							// becomes des_dir "/a/b" and des_name "c.txt".
							File toFile = new File(to);
							args = new Bundle();
							args.putString("des_dir",
									toFile.getParent());
							args.putString("des_name",
									toFile.getName());
						}
						
						KssProvider.call(mResolver, KssProvider.getCallUri(),
								action, from, args);
					}
				}
			}, true);
		} catch (Exception e) {
			// Failures from scheduling or running the runnable are only logged; the event is not
			// retried.
			Log.e(LOG_TAG, "Exception in onFileAction() - " + action, e);
		}

	}

	public void onPushed(Intent intent) {
		if (intent == null) {
			return;
		}

		String account = intent.getStringExtra("IKscService.ACCOUNT");
		String nextCursor = intent.getStringExtra("IPushService.CURSOR");
		int cursorType = intent.getIntExtra("IPushService.CURSOR_TYPE", 0);
		String syncedAcc = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
		// A push is ignored unless it carries a cursor and belongs to the synced account.
		if (!TextUtils.isEmpty(nextCursor)
				&& TextUtils.equals(account, syncedAcc)) {
			// Cursor type 2 is the share cursor, anything else the file cursor
			if (cursorType == 2) {
				// The announced cursor is stored even when no diff follows, so LAST can run ahead
				// of CURENT.
				mPreferences.edit()
						.putString(PREF_KEY_LAST_SHARE_CURSOR, nextCursor)
						.commit();

				String oldCursor = mPreferences.getString(
						PREF_KEY_CURENT_SHARE_CURSOR, null);
				int shareSynced = mPreferences.getInt(PREF_KEY_SHARE_SYNCED,
						STATE_NOT_SYNCED);
				// A diff is queued only for a fully synced tree whose current cursor differs. For
				// example, a push cursor "B" against a current "A" on a SYNCED share tree queues
				// syncDiff(true), while a PART_SYNCED tree only records "B".
				if (shareSynced == STATE_SYNCED
						&& !TextUtils.equals(nextCursor, oldCursor)) {
					syncDiff(true);
				}
			} else {
				mPreferences.edit()
						.putString(PREF_KEY_LAST_FILE_CURSOR, nextCursor)
						.commit();

				String oldCursor = mPreferences.getString(
						PREF_KEY_CURENT_FILE_CURSOR, null);
				int fileSynced = mPreferences.getInt(PREF_KEY_FILE_SYNCED,
						STATE_NOT_SYNCED);
				if (fileSynced == STATE_SYNCED
						&& !TextUtils.equals(nextCursor, oldCursor)) {
					syncDiff(false);
				}
			}
		}

	}

	@Override
	public void onReceiveAction(Intent intent) {
		String action = intent.getAction();
		if (TextUtils.equals(action, "IFileInfoService.REFRESH")) {
			String account = intent.getStringExtra("IKscService.ACCOUNT");
			if (TextUtils.isEmpty(account)) {
				// When the action names no account, the refresh falls back to the stored synced
				// account.
				account = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
			}
			refreshData(account, intent.getData());
		} else if (TextUtils.equals(action, "IFileInfoService.REBUILDED")) {
			// The state is reset first, so startSync sees no synced account and skips cleanData
			// for the previous one.
			resetSyncState();
			startSync();
		}
	}

	private void startSync() {
		KscAccountService accService = getAccountService();
		String account = accService.getCurrentAccount();
		// Syncing needs a current account that is logged in and not expired, plus an available
		// network.
		if (TextUtils.isEmpty(account) || !accService.isLogined(account)
				|| accService.isAuthExpired(account)) {
			return;
		}

		if (!NetworkHelpers.isNetworkAvailable(mService)) {
			return;
		}

		String syncedAcc = mPreferences
				.getString(PREF_KEY_SYNCED_ACCOUNT, null);
		int fileSynced = mPreferences.getInt(PREF_KEY_FILE_SYNCED,
				STATE_NOT_SYNCED);
		int shareSynced = mPreferences.getInt(PREF_KEY_SHARE_SYNCED,
				STATE_NOT_SYNCED);
		// A different, previously synced account has its data rebuilt first. The local states are
		// then forced to NOT_SYNCED, because they were read before cleanData reset them.
		if (!TextUtils.isEmpty(syncedAcc) && !TextUtils.equals(account, syncedAcc)) {
			cleanData(syncedAcc);
			fileSynced = shareSynced = STATE_NOT_SYNCED;
		}

		// Must follow cleanData, since cleanData compares against the stored account and then
		// clears it.
		mPreferences.edit().putString(PREF_KEY_SYNCED_ACCOUNT, account)
				.commit();
		mSyncHandler.changeAccount(account);
		// Sync mode: 4 for a full sync, 2 for a partial sync
		int mode;
		// Full-sync network rules are tried first. If they fail, part-sync rules are tried, and if
		// both fail nothing is queued.
		if (isNetAvailable(true)) {
			mode = 4;
		} else if (isNetAvailable(false)) {
			mode = 2;
		} else {
			return;
		}

		// A tree is resynced when it has never synced, or when it has only part-synced and a full
		// sync is now allowed.
		if (fileSynced == STATE_NOT_SYNCED
				|| (fileSynced == STATE_PART_SYNCED && mode == 4)) {
			String curent = mPreferences.getString(
					PREF_KEY_CURENT_FILE_CURSOR, null);
			// Without a stored file cursor, a cursor task starting from null runs; otherwise the
			// file tree is walked from "/".
			if (curent == null) {
				addTask(new KscCursorSyncTask(this, account, null, false, null,
						this, mode));
			} else {
				Uri uri = FileReq.generateUri("/", 0, 127,
						FileReq.FileType.ALL, 1, null);
				addTask(new KscFileInfoSyncTask(this, account, uri, this, mode));
			}
		}

		// The share tree always uses a folder walk from the share root and never a cursor task.
		if (shareSynced == STATE_NOT_SYNCED
				|| (shareSynced == STATE_PART_SYNCED && mode == 4)) {
			Uri uri = FileReq.generateUri(KssFolder.getShareRoot(), 0,
					127, FileReq.FileType.ALL,
					2, null);
			addTask(new KscFileInfoSyncTask(this, account, uri, this, mode));
		}
	}

	private void refreshData(String account, Uri uri) {
		if (TextUtils.isEmpty(account) || uri == null || !FileReq.isValid(uri)) {
			return;
		} else if (LOGV) {
			Log.v(LOG_TAG, "Try start task for " + account + " with Uri:" + uri);
		}

		// Mode 1 is used here, and null is passed where startSync passes this service.
		KscFileInfoSyncTask forceSync = new KscFileInfoSyncTask(this, account,
				uri, null, 1);
		AbsKscSyncTask runningTask = forceSync;
		KscAccountService accService = getAccountService();

		// The task is queued only for the synced account while it is logged in and unexpired; any
		// other case fails the task and asks the host to stop.
		if (TextUtils.equals(account,
				mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null))
				&& accService.isLogined(account)
				&& !accService.isAuthExpired(account)) {
			// Type 0 and 1 are file requests, type 2 is a share request
			switch (forceSync.mDBTask.getInt("type")) {
			case DBTask.TYPE_FOLDER_FILTER:
			case DBTask.TYPE_METADATA:
				// A non-forced file request on a fully synced tree is replaced by a cursor diff
				// from the current file cursor, so it is answered from changes rather than a full
				// listing.
				if (forceSync.mReq.refresh != FileReq.ActionRule.FORCE
						&& mPreferences.getInt(PREF_KEY_FILE_SYNCED,
								STATE_NOT_SYNCED) == STATE_SYNCED) {
					runningTask = new KscCursorSyncTask(this, account,
							mPreferences.getString(PREF_KEY_CURENT_FILE_CURSOR,
									null), false, uri, null, 1);
				}
				break;
			case DBTask.TYPE_SHARE_METADATA:
				String cursor = mPreferences.getString(
						PREF_KEY_CURENT_SHARE_CURSOR, null);
				// Share requests additionally need a non-empty stored share cursor before the diff
				// replaces the folder task.
				if (forceSync.mReq.refresh != FileReq.ActionRule.FORCE
						&& mPreferences.getInt(PREF_KEY_SHARE_SYNCED,
								STATE_NOT_SYNCED) == STATE_SYNCED
						&& !TextUtils.isEmpty(cursor)) {
					runningTask = new KscCursorSyncTask(this, account,
							mPreferences.getString(
									PREF_KEY_CURENT_SHARE_CURSOR, null), true,
							uri, null, 1);
				}
				break;
			}

			addTask(runningTask);
		} else {
			// The error reaches the request through startFailed, since the task is never queued.
			forceSync.startFailed(new KscException(500001,
					"SyncInfo can't work for account " + account));
			Log.w(LOG_TAG,
					"The request target account isn't logined or current. Stop sync task.");
			mService.sendEmptyEvent(this, "KscService.TRY_STOP");
		}
	}

	private void cleanData(String account) {
		String syncedAccount = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT,
				null);
		// Only the data of the currently synced account is rebuilt.
		if (!TextUtils.equals(account, syncedAccount)) {
			return;
		}

		// Running tasks are stopped before the rebuild call is queued, so no sync writes into the
		// data being rebuilt.
		stopSync(account);
		try {
			mDataHandler.syncRun(new Runnable() {
				@Override
				public void run() {
					KssProvider.call(mResolver, KssProvider.getCallUri(),
							"rebuild", null, null);
				}
			}, false);
		} catch (Exception e) {
			// Only the cause is logged, so an exception without a cause logs a null throwable.
			Log.e(LOG_TAG, "Unschedule exception in cleanData()", e.getCause());
		}

		resetSyncState();
	}

	/**
	 * Clears both tree states, all six cursors and the synced account. Part-sync depths and the
	 * network mask are kept.
	 */
	private void resetSyncState() {
		mPreferences
				.edit()
				.putInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED)
				.putInt(PREF_KEY_SHARE_SYNCED, STATE_NOT_SYNCED)
				.putString(PREF_KEY_SYNCED_ACCOUNT, null)
				.putString(PREF_KEY_OLD_SHARE_CURSOR, null)
				.putString(PREF_KEY_CURENT_SHARE_CURSOR, null)
				.putString(PREF_KEY_LAST_SHARE_CURSOR, null)
				.putString(PREF_KEY_OLD_FILE_CURSOR, null)
				.putString(PREF_KEY_CURENT_FILE_CURSOR, null)
				.putString(PREF_KEY_LAST_FILE_CURSOR, null).commit();

		// Also clears the sync handler's account so that it matches the cleared preference.
		mSyncHandler.changeAccount(null);
	}

	private void stopSync(String account) {
		String syncedAccount = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT,
				null);
		// TextUtils.equals treats two nulls as equal, so a null account stops everything when no
		// account is stored.
		if (TextUtils.equals(account, syncedAccount)) {
			mSyncHandler.stopAll();
		}
	}

	/**
	 * A task is silently dropped if the sync handler does not exist yet.
	 */
	private void addTask(AbsKscSyncTask task) {
		SyncTaskHandler handler = mSyncHandler;
		if (handler != null) {
			handler.addTask(task);
		}
	}

	/**
	 * Stores the given cursor as the current one and keeps the previous
	 * current cursor as the old one.
	 */
	public void updateCursor(boolean forShare, String cursor) {
		if (TextUtils.isEmpty(cursor)) {
			Log.w(LOG_TAG, "cursor is null.");
			return;
		}
		SharedPreferences preferences = mService.getSharedPreferences(
				PREF_NAME, 0);
		String curentKey, oldKey;
		if (forShare) {
			curentKey = PREF_KEY_CURENT_SHARE_CURSOR;
			oldKey = PREF_KEY_OLD_SHARE_CURSOR;
		} else {
			curentKey = PREF_KEY_CURENT_FILE_CURSOR;
			oldKey = PREF_KEY_OLD_FILE_CURSOR;
		}

		// Example: with current "A", passing "B" leaves current "B" and old "A". Passing "A" again
		// writes nothing, so OLD is not overwritten with the same value.
		String oldValue = preferences.getString(curentKey, null);
		if (!LangUtils.equals(cursor, oldValue)) {
			preferences.edit().putString(curentKey, cursor)
					.putString(oldKey, oldValue).commit();
		}
	}

	OAuthApi getApi(String account) {
		return getAccountService().getUnexpiredApi(account);
	}

	/**
	 * Forwards a task result to the sync handler; posotive is passed through unchanged.
	 */
	void taskComplete(AbsKscSyncTask task, boolean posotive) {
		mSyncHandler.taskCompleted(task, posotive);
	}

	/**
	 * Returns the CURENT cursor of the chosen tree, or null after resetSyncState.
	 */
	String getCursor(boolean forShare) {
		String name = forShare ? PREF_KEY_CURENT_SHARE_CURSOR
				: PREF_KEY_CURENT_FILE_CURSOR;
		return mPreferences.getString(name, null);
	}

	@Override
	public void setPartSyncDepth(int filePartDepth, int sharePartDepth) {
		// Negative depths are clamped to 0, and the share depth is stored 2 higher. For example,
		// (-1, 3) stores file 0 and share 5.
		filePartDepth = Math.max(0, filePartDepth);
		sharePartDepth = Math.max(0, sharePartDepth);
		sharePartDepth += 2;
		mPreferences.edit()
				.putInt(PREF_KEY_FILE_PART_SYNC_DEPTH, filePartDepth)
				.putInt(PREF_KEY_SHARE_PART_SYNC_DEPTH, sharePartDepth)
				.commit();
	}

	/**
	 * Both depths default to 2 until setPartSyncDepth has stored a value.
	 */
	int getPartSyncDepth(boolean forShare) {
		return forShare ? mPreferences.getInt(PREF_KEY_SHARE_PART_SYNC_DEPTH,
				2) : mPreferences.getInt(
				PREF_KEY_FILE_PART_SYNC_DEPTH, 2);
	}

	@Override
	public void configNetwork(int operator, boolean isPartSync,
			boolean checkMobile, boolean useMobile) {
		int oldValue = mPreferences.getInt(PREF_KEY_NETWORK_CONFIG,
				NET_MASK_DEFAULT);
		// The mask is built from the three flags and then shifted into the operator's group.
		int mask = 0x00;
		if (checkMobile) {
			mask |= NET_MASK_MOBILE;
		}

		if (useMobile) {
			mask |= NET_MASK_ROAMING;
		}

		if (isPartSync) {
			mask |= NET_MASK_OTHER;
		}

		mask <<= operator;
		int opMask = NET_MASK_ALL << operator;
		// Only the operator's three bits are replaced. Example: operator 3, isPartSync and
		// useMobile set, checkMobile clear gives mask 6 << 3 = 48. With the default 60 stored, (60
		// & ~56) | 48 = 52.
		int newValue = (oldValue & ~opMask) | mask;
		// The preference is written only when the value changes.
		if (oldValue != newValue) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt(PREF_KEY_NETWORK_CONFIG, newValue);
			editor.commit();
		}
	}

	private boolean getNetConfig(int operator, int mask) {
		int originMask = mPreferences.getInt(PREF_KEY_NETWORK_CONFIG,
				NET_MASK_DEFAULT);
		// Shifts the operator's group down to bits 0 to 2 before testing the requested bit.
		originMask = (originMask >> operator) & NET_MASK_ALL;
		return (originMask & mask) != 0;
	}

	boolean isNetAvailable(boolean isFullSync) {
		if (!NetworkHelpers.isNetworkAvailable(mService)) {
			return false;
		}

		// Bit offset of the network config: 0 for full sync, 3 for part sync
		int operator = isFullSync ? 0 : 3;
		// The OTHER bit acts as the on/off switch for the mode; the MOBILE and ROAMING bits are
		// then passed on to NetworkHelpers.
		if (!getNetConfig(operator, NET_MASK_OTHER)) {
			return false;
		} else if (!NetworkHelpers.isNetworkAvailable(mService,
				getNetConfig(operator, NET_MASK_MOBILE),
				getNetConfig(operator, NET_MASK_ROAMING))) {
			return false;
		}

		return true;
	}

	/**
	 * A partial check accepts PART_SYNCED or SYNCED, while a full check accepts only SYNCED.
	 */
	boolean isSynced(boolean isShare, boolean isFullSync) {
		String key = isShare ? PREF_KEY_SHARE_SYNCED : PREF_KEY_FILE_SYNCED;
		int syncSynced = STATE_PART_SYNCED;
		if (isFullSync) {
			syncSynced = STATE_SYNCED;
		}

		return mPreferences.getInt(key, STATE_NOT_SYNCED) >= syncSynced;
	}

	@Override
	public void onComplete(AbsKscSyncTask task, boolean stoped) {
		// Only tasks that report stoped as true change state; other completions are ignored.
		if (!stoped) {
			return;
		}

		int mode = task.getSyncMode();
		// The mode is a bit set. For example, the mode 5 that syncDiff uses counts as full, and
		// the mode 1 that refresh tasks use counts as neither, so neither changes state.
		boolean isFullSync = (mode & 4) != 0;
		boolean isPartSync = (mode & 2) != 0;

		// A failed task, or one stopped by a network rule for a mode it ran in, leaves the stored
		// state unchanged.
		if (!task.isSuccess()
				|| (isFullSync && task.isStopedByNet(4))
				|| (isPartSync && task.isStopedByNet(2))) {
			return;
		}

		boolean isShareSync = task.isForShare();
		boolean isFileSync = !isShareSync;
		SharedPreferences.Editor editor = mPreferences.edit();
		int newState = STATE_NOT_SYNCED;
		if (isFullSync) {
			newState = STATE_SYNCED;
		} else if (isPartSync) {
			newState = STATE_PART_SYNCED;
		}

		if (newState != STATE_NOT_SYNCED) {
			if (isFileSync) {
				int oldState = mPreferences.getInt(PREF_KEY_FILE_SYNCED,
						STATE_NOT_SYNCED);
				// The state only moves upward, so a later partial sync never downgrades a SYNCED
				// tree.
				if (newState > oldState) {
					editor.putInt(PREF_KEY_FILE_SYNCED, newState);
				}

				// After each successful full sync of a tree, a diff from that tree's current
				// cursor is queued.
				if (isFullSync) {
					syncDiff(false);
				}
			}

			if (isShareSync) {
				int oldState = mPreferences.getInt(PREF_KEY_SHARE_SYNCED,
						STATE_NOT_SYNCED);
				if (newState > oldState) {
					editor.putInt(PREF_KEY_SHARE_SYNCED, newState);
				}

				if (isFullSync) {
					syncDiff(true);
				}
			}

			// One commit covers the state change, whichever tree it belongs to.
			editor.commit();
		}
	}

	/**
	 * Uses the account service's current account, not the stored synced account. Mode 4 makes a
	 * successful diff count as a full sync; mode 1 lets the diff expand on the synced tree, into
	 * the refresh of each new folder and a diff from a moved cursor.
	 */
	private void syncDiff(boolean forShare) {
		KscAccountService accService = getAccountService();
		String account = accService.getCurrentAccount();
		if (TextUtils.isEmpty(account)) {
			return;
		}
		// The cursor may be null here, for example after resetSyncState; it is passed to the task
		// unchanged.
		String oldCursor = mPreferences.getString(forShare ? PREF_KEY_CURENT_SHARE_CURSOR
						: PREF_KEY_CURENT_FILE_CURSOR, null);
		addTask(new KscCursorSyncTask(this, account, oldCursor, forShare, null,
				null, 1 | 4));
	}
	
	/**
	 * Hands the task result to the data thread's handler, which applies it to the store.
	 */
	public void syncTaskGotData(AbsKscSyncTask syncTask, Object result) {
		mDataHandler.syncTaskCall(syncTask, result);
	}
	
	/**
	 * Reports expiry to the account service, looked up directly here rather than through the
	 * cached field.
	 */
	void authExpired(String account) {
		KscAccountService accService = (KscAccountService) mService.getSubService("account");
		accService.authExpired(account);
	}
}
