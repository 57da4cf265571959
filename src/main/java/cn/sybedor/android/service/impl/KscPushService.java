/*
 * Keeps a long-poll push connection open for the current logged-in account and turns server cursor
 * changes into in-process events and app broadcasts. KscPushService listens to account and
 * connectivity events from KscService and stops or restarts one background PushThread; startPush
 * creates a thread only when the push-type preference and network allow it and the account's auth
 * has not expired. The thread first gets the push server url and device id, cached in preferences
 * under a CRC32 of the user token, plus the file and share cursors, retrying with doubling delays.
 * It then repeats long requests until it is stopped, interrupted, offline or auth-expired. The
 * outer mAccount, mDeviceId and mUrl fields are shared between event handlers and the worker
 * thread.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.exception.ServerException;
import cn.sybedor.android.sdk.internal.HttpApi;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.CommonData;
import cn.sybedor.android.sdk.model.SyncInfo;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.IPushService;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.OAuthTimeUtils;

import java.util.zip.CRC32;

public class KscPushService extends IPushService.Stub implements IKscService, IAccountServiceDef, IPushServiceDef{
	public static final String ACCOUNT = "account";
	public static final String CURSOR = "cursor";
	public static final String CURSOR_TYPE = "cursor_type";
	public static final int FILE = CURSOR_TYPE_FILESYNC;
	private static final String FILE_CURSOR = "file_cursor";
	public static final String IS_INIT = "is_init";
	public static final String IS_SELF = "is_self";
	private static final String LOG_TAG = "PushService";
	/**
	 * Age limit for the cached server info: 7 days in milliseconds is 604800000, which still fits
	 * in an int.
	 */
	private static final int MAX_VALID_DUR = 7 * 24 * 60 * 60 * 1000;
	public static final String PUSH_TYPE = "push_type";
	/**
	 * Stored under PUSH_TYPE and read back with PUSH_TYPE_ALL as the default, so a fresh install
	 * pushes on any network.
	 */
	public static final int PUSH_TYPE_ALL = 2;
	public static final int PUSH_TYPE_OFF = 0;
	public static final int PUSH_TYPE_WIFI = 1;
	private static final String SERV_INFO = "serv_info";
	public static final int SHARE = CURSOR_TYPE_SHARESYNC;
	private static final String SHARE_CURSOR = "share_cursor";
	
	private final KscService mService;
	private SharedPreferences mPreferences;
	private String mAccount;
	private String mDeviceId;
	private String mUrl;
	private int mPushType;
	private PushThread mPushThread;
	
	/**
	 * The account sub-service named here is fetched through getSubService(ACCOUNT) and cast to
	 * KscAccountService throughout this class.
	 */
	public static String[] getDepends(){
		String[] depend = {ACCOUNT};
		return depend;
	}
	
	public KscPushService(KscService service){
		mService = service;
		// One preferences file, named after LOG_TAG, holds the push type, both cursors and the
		// server-info cache; it is not keyed by account.
		mPreferences = mService.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate() {
		mAccount = null;
		mDeviceId = null;
		mUrl = null;
		// Session fields are cleared and only the push type survives a restart; the account is
		// picked up later from the LOGINED or CURRENT_CHANGED events.
		mPushType = mPreferences.getInt(PUSH_TYPE, PUSH_TYPE_ALL);
		
		mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
		mService.registerEventListener("IAccountService.LOGINED", this);
		mService.registerEventListener("IAccountService.LOGOUT", this);
		mService.registerEventListener("IAccountService.EXPIRED", this);
		mService.registerEventListener("IAccountService.CURRENT_CHANGED", this);
		mService.registerEventListener("IAccountService.DELETE", this);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onDestroy() {
		// Stops without joining; a thread whose running flag is already cleared is left to finish
		// alone.
		if (mPushThread != null && !mPushThread.isInStoped()) {
			mPushThread.stopPush();
			mPushThread = null;
		}
	}

	@Override
	public void onReceiveEvent(IKscService sender, Intent event) {
		String action = event.getAction();
		if (TextUtils.equals(action, "IAccountService.CURRENT_CHANGED")
				|| TextUtils.equals(action, "IAccountService.LOGINED")
				|| TextUtils.equals(action, "IAccountService.EXPIRED")) {
			// All three events re-read the current account; an expired account is turned into null
			// there, which stops the push.
			onCurrentAccountChanged();
		} else if (TextUtils.equals(action, "IAccountService.LOGOUT")
				|| TextUtils.equals(action, "IAccountService.DELETE")) {
			// The extra carries the affected account, and onLogout ignores it unless it is the one
			// being pushed for.
			String account = event.getStringExtra("IKscService.ACCOUNT");
			onLogout(account);
		} else if (TextUtils.equals(action, "KscService.CONNECTIVITY_CHANGE")) {
			onNetChanged();
		}
	}

	@Override
	public void onEventSent(Intent event) {
	}
	
	@Override
	public void onReceiveAction(Intent request) {
	}
	
	private void startPush() {
		boolean canStart = canStartPush(mService);
		if (!canStart) {
			stopPush();
		} else {
			String account = mAccount;
			// A live, running thread is kept as is, so repeated connectivity events do not start
			// duplicate connections.
			if (mPushThread == null || !mPushThread.isAlive() || mPushThread.isInStoped()) {
				OAuthApi api = null;
				// api stays null for an empty account or expired auth, in which case no thread is
				// started.
				if (!TextUtils.isEmpty(account)) {
					KscAccountService accountServ = 
							(KscAccountService) mService.getSubService(ACCOUNT);
					if (!accountServ.isAuthExpired(account)) {
						api = accountServ.getApi(account);
					}
				}
				if (api != null) {
					mPushThread = new PushThread(account, api);
					mPushThread.start();
				}
			}
		}
	}
	
	@Override
	public void setOnlyUseWifi(boolean isWifi) throws RemoteException {
		int type = isWifi ? PUSH_TYPE_WIFI : PUSH_TYPE_ALL;
		// The preference is committed before the field changes, and startPush then re-checks the
		// network: switching to wifi-only while on mobile data stops the thread.
		mPreferences.edit().putInt(PUSH_TYPE, type).commit();
		this.mPushType = type;
		startPush();
	}

	public void stopPush(){
		// The reference is cleared only when a running thread is stopped; a finished thread stays
		// referenced, and startPush replaces it because it checks isAlive and isInStoped.
		if(mPushThread != null && mPushThread.isAlive() && !mPushThread.isInStoped()){
			mPushThread.stopPush();
			mPushThread = null;
		}
	}
	
	private void onCurrentAccountChanged() {
		KscAccountService accountServ = (KscAccountService) mService.getSubService(ACCOUNT);
		String account = accountServ.getCurrentAccount();
		// A current account that is not logged in or whose auth has expired counts as no account.
		if (!accountServ.isLogined(account) || accountServ.isAuthExpired(account)) {
			account = null;
		}
		
		// On a real change, url and device id are cleared so the new thread fetches server info
		// for the new account before polling.
		if (!TextUtils.equals(mAccount, account)) {
			mAccount = account;
			mDeviceId = null;
			mUrl = null;
			try {
				stopPush();
				startPush();
			} catch (Exception e) {
				Log.e(LOG_TAG, "onCurrentAccountChanged", e);
			}
		}
	}
	
	private void onLogout(String account) {
		if(account != null && account.equals(mAccount)){
			stopPush();
			mAccount = null;
			mDeviceId = null;
			mUrl = null;
		}
	}
	
	private void onNetChanged() {
		startPush();
	}

	/**
	 * Each instance is bound to one account and API object; mRunning is read and written under
	 * this thread's own monitor, the same lock stopPush and isInStoped use.
	 */
	class PushThread extends Thread {
		private final String mAccount;
		private final OAuthApi mApi;
		
		private PushThread(String account, OAuthApi api) {
			super("Push-Thread");
			setDaemon(true);
			mAccount = account;
			mApi = api;
		}
		
		@Override
		public void start() {
			if (mApi != null) {
				// The flag is set before the thread starts, so isInStoped reports false at once
				// and startPush will not start a second thread.
				mRunning = true;
				super.start();
			}
		}

		private boolean initData() {
			// Server info lives in the outer fields, so a thread restarted for the same account
			// after a network change skips this fetch.
			if (TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(mDeviceId)) {
				CommonData cdObj = initServInfo();
				if (cdObj == null) {
					return false;
				}
				synchronized (this) {
					// The fetch may take long; if the thread was stopped or the account changed
					// meanwhile, the result is dropped rather than stored for the wrong account.
					if (!mRunning || !TextUtils.equals(mAccount, KscPushService.this.mAccount)) {
						return false;
					}
					mUrl = cdObj.getString("url");
					mDeviceId = cdObj.getString("device");
				}
			}

			// A missing cursor is fetched once and saved; the share cursor is tried only if the
			// file cursor succeeded, and any failure makes run return without polling.
			boolean bSuc = true;
			String cursor = getCursor(FILE_CURSOR);
			String shareCursor = getCursor(SHARE_CURSOR);

			if (TextUtils.isEmpty(cursor)) {
				cursor = initCursor(false);
				if (cursor != null) {
					saveCursor(FILE_CURSOR, cursor);
				}
				bSuc &= cursor != null;
			}
			if (bSuc && TextUtils.isEmpty(shareCursor)) {
				shareCursor = initCursor(true);
				if (shareCursor != null) {
					saveCursor(SHARE_CURSOR, shareCursor);
				}
				bSuc &= shareCursor != null;
			}

			return bSuc;
		}

		private CommonData initServInfo() {
			CommonData cdObj = null;
			KscAccountService accountServ = (KscAccountService) mService.getSubService(ACCOUNT);
			resetRequestTime();
			// Retries until a result is obtained, the thread stops or is interrupted, or the
			// network is gone; expired auth ends the loop with null.
			while (true) {
				try {
					CommonData tCdObj = null;
					synchronized (this) {
						if (Thread.interrupted() || !mRunning || mApi == null
								|| !NetworkHelpers.isNetworkAvailable(mService)) {
							break;
						}
					}
					
					if (!accountServ.isAuthExpired(mAccount)){
						tCdObj = getPushServer(mApi);
						if (tCdObj == null) {
							throw new Exception("pullModel is emptry");
						}else{
							cdObj = tCdObj;
						}
					}
					break;
				} catch (ServerException e) {
					// Error code 503504 goes straight to the next attempt without the backoff
					// sleep or a log line.
					if (e.getErrorCode() != 503504) {
						waitRequestTime();
						Log.w(LOG_TAG, "Meet exception when init push server info.", e);
					}
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					if (e instanceof IKscError) {// token过期
						int code = ((IKscError) e).getErrorCode();
						// authExpired marks the account, so the next pass sees isAuthExpired,
						// leaves the loop and returns null.
						if (code == 240106) {
							accountServ.authExpired(mAccount);
						}
					}
					waitRequestTime();
					Log.w(LOG_TAG, "Meet exception when init push server info.", e);
				}
			}
			return cdObj;
		}

		private CommonData getPushServer(OAuthApi api) throws KscException, InterruptedException{
			CommonData cdObj = null;
			String prefHeader = mPreferences.getString(SERV_INFO, null);
			String token = api.getUserToken();
			// Example: with header "42:" the cached "42:1000:u\nd" yields time 1000, url "u" and
			// device "d", reused while currentTime is at most 1000 + 604800000.
			CRC32 crc = new CRC32();
			crc.update(token.getBytes());
			long tokenCode = crc.getValue();
			String header = tokenCode + ":";
			
			if (!TextUtils.isEmpty(prefHeader) && prefHeader.startsWith(header)) {					
				// A malformed entry, such as one with no colon or no newline so that info[1]
				// throws, is ignored and falls through to a fresh API call.
				try {
					// "tokenCode:time:url\ndevice"
					prefHeader = prefHeader.substring(header.length());
					int index = prefHeader.indexOf(":");
					long time = Long.parseLong(prefHeader.substring(0, index));
					if (OAuthTimeUtils.currentTime() - time <= MAX_VALID_DUR) {
						String[] info = prefHeader.substring(index + 1).split("\n");
						cdObj = new CommonData();
						cdObj.put("url", info[0]);
						cdObj.put("device", info[1]);
						Log.d(LOG_TAG, "getPushServer info from cache");
					}
				} catch (Exception e) {
				}
			}
			
			if (cdObj == null) {
				cdObj = api.getPushServer();
				Log.d(LOG_TAG, "getPushServer info from api");
				if (cdObj != null) {
					String newPrefHeader = new StringBuilder(header)
													.append(OAuthTimeUtils.currentTime())
													.append(":").append(cdObj.getString("url"))
													.append("\n").append(cdObj.getString("device"))
													.toString();
					// Because the key starts with the token's CRC32, a new token misses this entry
					// and triggers a fresh call.
					mPreferences.edit().putString(SERV_INFO, newPrefHeader).commit();
				}
			}
			return cdObj;
		}

		private String initCursor(boolean isShare) {
			String cursor = null;
			final KscAccountService accountServ = (KscAccountService) mService.getSubService(ACCOUNT);
			resetRequestTime();
			while (true) {
				try {
					synchronized (this) {
						if (Thread.interrupted() || !mRunning || mApi == null
								|| !NetworkHelpers.isNetworkAvailable(mService)) {
							break;
						}
					}
					if (!accountServ.isAuthExpired(mAccount)){
						if (isShare) {
							SyncInfo sInfo = mApi.getShareFromInfo();
							cursor = sInfo.cursor;
						} else {
							cursor = mApi.getFileSyncInfo(null).cursor;
						}
						// Only the text before the first '-' is kept for the share cursor, e.g.
						// "abc-17" becomes "abc"; a cursor with no '-' makes substring throw,
						// which is caught below and retried after the backoff.
						cursor = isShare ? cursor.substring(0, cursor.indexOf("-")) : cursor;
					}
					break;
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					if (e instanceof IKscError) {// token过期
						int code = ((IKscError) e).getErrorCode();
						if (code == 240106) {
							accountServ.authExpired(mAccount);
						}
					}
					waitRequestTime();
					Log.w(LOG_TAG, "Meet exception when init cursor.", e);
				}
			}

			return cursor;
		}

		/**
		 * Backoff starts at 4000 ms and is doubled before each sleep, giving waits of 8 s, 16 s
		 * and so on up to 1800000 ms (30 minutes); PUSH_TIMEOUT is passed to each long request.
		 */
		private static final int INIT_REQUESTTIME = 4000;
		private static final long MAX_REQUESTTIME = 1800000;
		private long requestTime = INIT_REQUESTTIME;
		private static final int PUSH_TIMEOUT = 960000;
		boolean mRunning = false;

		private void resetRequestTime() {
			requestTime = INIT_REQUESTTIME;
		}

		private void waitRequestTime() {
			try {
				requestTime = Math.min(MAX_REQUESTTIME, requestTime << 1);
				// The interrupt is swallowed here, which clears the thread's interrupt flag; the
				// loops still end because stopPush clears mRunning before it interrupts.
				sleep(requestTime);
			} catch (InterruptedException e) {
			}
		}

		private String getCursor(String key) {
			String cursor = mPreferences.getString(key, null);
			return cursor;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			if (!initData()) {
				return;
			}
			resetRequestTime();
			final KscAccountService accountServ = (KscAccountService) mService.getSubService(ACCOUNT);
			while (true) {
				try {
					synchronized (this) {
						if (Thread.interrupted() || !mRunning) {
							break;
						}
						// Missing server info or no network ends the thread; a later connectivity
						// event starts a new one through startPush.
						if (TextUtils.isEmpty(mDeviceId) || TextUtils.isEmpty(mUrl) || !NetworkHelpers.isNetworkAvailable(mService)) {
							mRunning = false;
							return;
						}
					}
					if (!accountServ.isAuthExpired(mAccount)){
						longRequest(PUSH_TIMEOUT);
						// Backoff resets only after a long request returns without throwing.
						resetRequestTime();
					}else{
						mRunning = false;
						return;
					}
				} catch (InterruptedException e) {
					mRunning = false;
					return;
				} catch (Exception e) {
					if (e instanceof IKscError) {// token过期
						int code = ((IKscError) e).getErrorCode();
						if (code == 240106) {
							accountServ.authExpired(mAccount);
						}
					}
					waitRequestTime();
					Log.w(LOG_TAG, "Meet exception when getPush.", e);
				}
			}
			mRunning = false;
		}

		private void longRequest(int timeout) throws Exception {
			// The outer fields are copied locally because event handlers on another thread may
			// clear them during the request.
			final String url = mUrl;
			final String deviceId = mDeviceId;
			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(deviceId)){
				return;
			}
			SyncInfo mSyncInfo = HttpApi.getInstance(mService).sendPushRequest(url, timeout);
			if (mSyncInfo == null) {
				return;
			}
			SyncInfo.CursorType[] cursorTypes = mSyncInfo.getUpdatedCursor();
			if (cursorTypes == null || cursorTypes.length <= 0){
				return;
			}
			// isSelf tells receivers whether the change came from this device, by comparing the
			// device id the server reports with our own.
			boolean isSelf = TextUtils.equals(deviceId, mSyncInfo.getDeviceId());
			for (SyncInfo.CursorType cursorType : cursorTypes) {
				switch(cursorType){
				case share:{
					String shareCursor = mSyncInfo.getCursor(cursorType);
					String oldShare = getCursor(SHARE_CURSOR);
					// The new cursor is saved before notifying, and a cursor equal to the stored
					// one sends nothing.
					if (!TextUtils.equals(oldShare, shareCursor)) {
						saveCursor(SHARE_CURSOR, shareCursor);
						sendPush(SHARE, shareCursor, false, isSelf);
					}
					break;
				}
				case file:{
					String cursor = mSyncInfo.getCursor(cursorType);
					String oldCursor = getCursor(FILE_CURSOR);
					if (!TextUtils.equals(oldCursor, cursor)) {
						saveCursor(FILE_CURSOR, cursor);
						sendPush(FILE, cursor, false, isSelf);
					}
					break;
				}
				}
			}
		}

		/**
		 * Sends two notifications: an IPushService.PUSH event to KscService listeners and a
		 * broadcast whose action comes from Config; the shown callers always pass isInit false.
		 */
		public void sendPush(int cursorType, String cursor, boolean isInit, boolean isSelf) {
			if (mService != null) {
				Intent event = new Intent("IPushService.PUSH");
				event.putExtra("IKscService.ACCOUNT", mAccount);
				event.putExtra("IPushService.CURSOR", cursor);
				event.putExtra("IPushService.CURSOR_TYPE", cursorType);
				mService.sendEvent(KscPushService.this, event);
				
				Config mConfig = ConfigFactory.getConfig(mService);
				Intent intent = new Intent(mConfig.getAction("PUSH"));
				intent.putExtra(CURSOR, cursor);
				intent.putExtra(IS_INIT, isInit);
				intent.putExtra(IS_SELF, isSelf);
				intent.putExtra(ACCOUNT, mAccount);
				intent.putExtra(CURSOR_TYPE, cursorType);
				mService.sendBroadcast(intent);
			}
		}

		private void saveCursor(String key, String cursor) {
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putString(key, cursor);
			edit.commit();
		}

		/**
		 * Clearing the flag under the same lock as the loop checks means a loop that holds the
		 * lock sees the stop on its next pass even if the interrupt lands during a sleep.
		 */
		public synchronized void stopPush() {
			mRunning = false;
			interrupt();
		}

		public synchronized boolean isInStoped() {
			return !mRunning;
		}
	}

	public synchronized boolean canStartPush(Context context) {
		boolean result = false;
		// PUSH_TYPE_OFF never allows push; otherwise the second argument to isNetworkAvailable is
		// true only for PUSH_TYPE_ALL.
		if (mPushType != PUSH_TYPE_OFF) {
			result = mPushType == PUSH_TYPE_ALL;
			result = NetworkHelpers.isNetworkAvailable(context, result, true);
		}
		return result;
	}

	@Override
	public long needKeepService() {
		// Returns -1 while a push thread is alive and running, else 0.
		if (mPushThread != null && mPushThread.isAlive() && !mPushThread.isInStoped()) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public boolean isOnlyUseWifi() throws RemoteException {
		int type = mPreferences.getInt(PUSH_TYPE, PUSH_TYPE_ALL);
		// Reads the stored type rather than mPushType, and reports true for both PUSH_TYPE_WIFI
		// and PUSH_TYPE_OFF.
		return type != PUSH_TYPE_ALL;
	}
}
