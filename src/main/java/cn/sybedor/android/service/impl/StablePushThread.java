/*
 * Keeps a long-polling push request running for one account on a shared background handler thread,
 * and announces any file or share cursor changes it sees. start() queues MSG_START_PUSH. That
 * handler gets the push server url and device id, from cache or the API, and seeds both cursors in
 * the account's SharedPreferences. It then queues MSG_MONIT_PUSH, which submits a MoniterWorker to
 * a cached pool. The worker blocks in a push request, compares the returned cursors with the
 * stored ones, broadcasts each change, and asks for the next worker when it ends. mRunning and
 * mThreadCount are shared between the handler thread and the workers.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.internal.HttpApi;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.CommonData;
import cn.sybedor.android.sdk.model.SyncInfo;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.OAuthTimeUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

public class StablePushThread extends Handler implements IPushServiceDef {
	private static final String LOG_TAG = "StablePushThread";
	
	public static final String ACTION_PUSH = "cn.sybedor.android.push";

	public static final String ACCOUNT = "account";
	public static final String CURSOR = "cursor";
	public static final String OLD_CURSOR = "oldCursor";
	public static final String IS_SELF = "is_self";
	public static final String IS_INIT = "is_init";
	public static final String CURSOR_TYPE = "cursor_type";
	public static final int SHARE = CURSOR_TYPE_SHARESYNC;
	public static final int FILE = CURSOR_TYPE_FILESYNC;

	/**
	 * Twelve minutes is both the re-check period for MSG_MONIT_PUSH and the age after which a lone
	 * running worker gets a companion; each push request may block for up to the eighteen-minute
	 * timeout.
	 */
	private static final int PUSH_DURATION = 12 * 60 * 1000;
	private static final int PUSH_TIMEOUT = 18 * 60 * 1000;
	private static final String FILE_CURSOR = "file_cursor";
	private static final String SHARE_CURSOR = "share_cursor";
	private static final String SERV_INFO = "serv_info";
	private static final int MSG_START_PUSH = 1;
	private static final int MSG_MONIT_PUSH = 2;
	private static final int MSG_RECEIVE_PUSH = 3;
	/**
	 * Seven days in milliseconds (604,800,000), which still fits in an int; cached server info
	 * older than this is fetched again.
	 */
	private static final int MAX_VALID_DUR = 7 * 24 * 60 * 60 * 1000;
	
	private static final long INIT_REQUESTTIME = 4000;//ms
    private static final long MAX_REQUESTTIME = 1800000;//ms
    /**
     * Backoff delay shared by the init retry loops and every worker; waitRequestTime doubles it
     * before sleeping, so the first retry waits 8 s, then 16 s, up to the 30-minute cap.
     */
    private long requestTime = INIT_REQUESTTIME;
	
	/**
	 * One looper thread shared by all instances; createLooper makes a new one only when it is
	 * missing or dead.
	 */
	private static HandlerThread sThread;
	
	private final KscService mService;
	private final StablePushService mPushServ;
	private final KscAccountService mAccountServ;
	
	private ExecutorService mExecutor;
	private volatile boolean mRunning;
	/**
	 * Workers submitted and not yet finished: incremented on the handler thread before submit,
	 * decremented in each worker's finally.
	 */
	private final AtomicInteger mThreadCount;
	private String mUrl;
	private String mDeviceId;
	private SharedPreferences mPreferences;
	/**
	 * elapsedRealtime of the most recent worker submission; 0 means none since the last start or
	 * stop.
	 */
	private long mLatestStartTime;
	
	public StablePushThread(KscService service) {
		// The looper must exist before the Handler superclass is built, so it is obtained inside
		// the super call.
		super(createLooper());
		mService = service;
		mPushServ = (StablePushService) service.getSubService("stable_push");
		mAccountServ = (KscAccountService) service.getSubService("account");
		
		mThreadCount = new AtomicInteger(0);
		mRunning = false;
	}
	
	public void start(String account) {
		obtainMessage(MSG_START_PUSH, account).sendToTarget();
	}
	
	public void stop() {
		// Posting at the front of the queue makes stop run before any queued start or monitor
		// message. shutdown() lets running workers finish their current request, and their
		// follow-up monitor messages are then ignored.
		postAtFrontOfQueue(new Runnable() {		
			@Override
			public void run() {
				try {
					removeMessages(MSG_MONIT_PUSH);
					Log.w(LOG_TAG, "push thread stop.");
					mRunning = false;                        
					if (mExecutor != null) {
						mExecutor.shutdown();
						mExecutor = null;
					}
					mThreadCount.set(0);
					mLatestStartTime = 0;
				} catch (Exception e) {
					Log.w(LOG_TAG, "Meet exception when init push server info.", e);
				}
			}
		});
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START_PUSH: {
			// A second start while running is dropped. mRunning is set before init because
			// initServInfo and initCursor return at once when it is false.
			if (mRunning) {
				break;
			}
			String account = (String) msg.obj;
			if (TextUtils.isEmpty(account)) {
				break;
			}
			mRunning = true;
			if (!init(account)) {
				mRunning = false;
				break;
			}
			Log.e(LOG_TAG, "push thread count to 0");
			mThreadCount.set(0);
			mLatestStartTime = 0;
			obtainMessage(MSG_MONIT_PUSH, account).sendToTarget();
			break;
		}
		case MSG_MONIT_PUSH: {
			// A worker that ends after stop() asks for the next one: none starts while stopped.
			if (!mRunning) {
				break;
			}
			long current = SystemClock.elapsedRealtime();
			int threadCount = mThreadCount.get();
			Log.d(LOG_TAG, "push thread count=" + threadCount);
			
			// Clamps a negative count from unmatched decrements back to 0 before it is used.
			if (threadCount < 0) {
				threadCount = 0;
				mThreadCount.set(threadCount);
			}
			// Skips when workers are running, unless exactly one has run for at least
			// PUSH_DURATION. Example: one worker started at t=0 and checked at 5 min breaks here;
			// checked at 12 min, it gets a second worker started beside it. With two workers this
			// always breaks.
			if ((threadCount > 0) && (threadCount != 1 || current - mLatestStartTime < PUSH_DURATION)) {
				break;
			}
			// Drops pending monitor checks, so only the delayed one sent below remains.
			removeMessages(MSG_MONIT_PUSH);
			
			String account = (String) msg.obj;
			if (TextUtils.isEmpty(account)) {
				mRunning = false;
				break;
			}
			
			if (mExecutor == null) {
				mExecutor = Executors.newCachedThreadPool();
			}
			mThreadCount.incrementAndGet();
			
			mLatestStartTime = current;
			Log.d(LOG_TAG, "Start push work. threadCount=" + threadCount + mThreadCount + ", current" + "=" + current);
			mExecutor.submit(new MoniterWorker(account));
			
			// Re-checks after PUSH_DURATION even while the worker is still blocked, which drives
			// the stale-worker rule above.
			sendMessageDelayed(obtainMessage(MSG_MONIT_PUSH, account), PUSH_DURATION);
			break;
		}
		case MSG_RECEIVE_PUSH: {
			// Collapses every pending monitor and receive message into one immediate monitor
			// check.
			removeMessages(MSG_MONIT_PUSH);
			removeMessages(MSG_RECEIVE_PUSH);
			obtainMessage(MSG_MONIT_PUSH, msg.obj).sendToTarget();
			break;
		}
		default : {
			super.handleMessage(msg);
			break;
		}
		}
	}
	
	private class MoniterWorker implements Runnable {
		private final String mAccount;
		
		public MoniterWorker(String account) {
			mAccount = account;
		}
		
		@Override
		public void run() {
			// The name shows the count at the moment the worker begins.
			Thread.currentThread().setName("Push worker #" + mThreadCount);
			
            boolean interrupted = false;
			try {
				work();
			} catch (InterruptedException ie) {
				interrupted = true;
			} catch (Throwable e) {
                // Error code 240106 marks the account's auth as expired, so later init loops stop
                // asking the API for it.
                if (e instanceof IKscError 
                		&& ((IKscError)e).getErrorCode() == 240106) {
                    mAccountServ.authExpired(mAccount);
                }
				Log.e(LOG_TAG, "Meet exception in push monitor.", e);
                // A failure waits out the backoff before finally asks for the next worker; an
                // interrupt during that sleep ends the chain.
                interrupted = !waitRequestTime();
			}finally{
				mThreadCount.decrementAndGet();
				// Thread.interrupted() also clears the flag on the pooled thread before it is
				// reused; an interrupt stops the next worker from being requested.
				if (!interrupted && !Thread.interrupted()) {
					obtainMessage(MSG_MONIT_PUSH, mAccount).sendToTarget();
				}
                Thread.currentThread().setName("Stoped push worker");
			}
		}
		
		private void work() throws KscException, InterruptedException {
			// Same lock as the check in initCursor; each early return still counts as a finished
			// worker and leads to the next monitor message.
			synchronized (StablePushThread.this) {
				if (Thread.interrupted() || !mRunning) {
					return;
				}
				if (TextUtils.isEmpty(mDeviceId) || TextUtils.isEmpty(mUrl)) {
					return;
				}
				if (!NetworkHelpers.isNetworkAvailable(mService)) {
					return;
				}
			}
			longRequest(mAccount, PUSH_TIMEOUT);
			// Only a request that returns without throwing resets the backoff to 4 s.
			resetRequestTime();
		}
	}
	
	private String getCursor(String cursorType) {
		return mPreferences != null ? mPreferences.getString(cursorType, null) : null;
	}
	
	private void saveCursor(String cursorType, String cursor) {
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString(cursorType, cursor);
			editor.commit();
		}
	}
		
	/**
	 * Returns true only when server info was obtained and both cursors are stored or freshly
	 * fetched. The share cursor is not fetched when the file cursor failed. Preferences are kept
	 * in a file named after the account.
	 */
	private boolean init(String account) {
		boolean result = false;
		
		mPreferences = mService.getSharedPreferences(account, Context.MODE_PRIVATE);
		CommonData data = initServInfo(account);
		if (data != null) {
			mUrl = data.getString("url");
			mDeviceId = data.getString("device");
			
			String fileCursor = getCursor(FILE_CURSOR);
			String shareCursor = getCursor(SHARE_CURSOR);
			result = true;
			if (TextUtils.isEmpty(fileCursor)) {
				fileCursor = initCursor(account, false);
				if (fileCursor != null) {
					saveCursor(FILE_CURSOR, fileCursor);
				}
				result &= fileCursor != null;
			}
			if (result && TextUtils.isEmpty(shareCursor)) {
				shareCursor = initCursor(account, true);
				if (shareCursor != null) {
					saveCursor(SHARE_CURSOR, shareCursor);
				}
				result &= shareCursor != null;
			}
		}
		return result;
	}
	
	private CommonData initServInfo(String account) {
		CommonData data = null;
		resetRequestTime();
		
		// Retries with backoff until success, stop, no API, no network or an interrupt. An expired
		// auth returns null without calling the API.
		do {
			try {
				OAuthApi api = mAccountServ.getApi(account);
				if (!mRunning || api == null || !NetworkHelpers.isNetworkAvailable(mService)) {
					return data;
				}
				
				data = null;
				if (!mAccountServ.isAuthExpired(account)) {
					data = getPushServer(api);
					if (data == null) {
						throw new Exception("pullModel is emptry");
					}
					resetRequestTime();
				}
				return data;
			} catch (InterruptedException e) {
				return data;
			} catch (Exception e) {
                if (e instanceof IKscError 
                		&& ((IKscError)e).getErrorCode() == 240106) {
                    mAccountServ.authExpired(account);
                }
                
                Log.w(LOG_TAG, "Meet exception when init push server info.", e);
				if (!waitRequestTime()) {
					return data;
				}
			}
		} while(true); 
	}
	
	private CommonData getPushServer(OAuthApi api) throws KscException, InterruptedException {
		// Cache format is "<crc32 of token>:<save time>:<url>\n<device>", so a new token never
		// matches the old entry. Example: token hash 12345 matches only values starting with
		// "12345:".
		String servInfo = mPreferences.getString(SERV_INFO, null);
		String userToken = api.getUserToken();
		
		CRC32 crc = new CRC32();
		crc.update(userToken.getBytes());
		String tokenHash = crc.getValue() + ":";
		
		CommonData data = null;
		
		if (!TextUtils.isEmpty(servInfo)
				&& servInfo.startsWith(tokenHash)) {
			try {
				String cachedInfo = servInfo.substring(tokenHash.length());
				
				int index = cachedInfo.indexOf(":");
				// A missing ':' or a non-numeric time throws, and the catch below falls through to
				// the API.
				long cacheTime = Long.parseLong(cachedInfo.substring(0, index));
								
				if (OAuthTimeUtils.currentTime() - cacheTime <= MAX_VALID_DUR) {
					// cache[0] is the url and cache[1] the device id; a missing second part throws
					// and also falls back to the API.
					String[] cache = cachedInfo.substring(index + 1).split("\n");
					data = new CommonData();
					data.put("url", cache[0]);
					data.put("device", cache[1]);
					Log.d(LOG_TAG, "getPushServer info from cache");
				}
			} catch (Exception e) {
				// do nothing
			}
		}
		
		if (data == null) {
			data = api.getPushServer();
			Log.d(LOG_TAG, "getPushServer info from api");
			
			if (data != null) {
				StringBuilder sb = new StringBuilder(tokenHash);
				sb.append(OAuthTimeUtils.currentTime()).append(":");
				sb.append(data.getString("url")).append("\n");
				sb.append(data.getString("device"));
				
				// The cache is refreshed only after a successful API call.
				mPreferences.edit().putString(SERV_INFO, sb.toString()).commit();
			}
		}
		
		return data;
	}
	
	private String initCursor(String account, boolean shareInfo) {
		String cursor = null;
		resetRequestTime();
		
		do {
			try {
				OAuthApi api = mAccountServ.getApi(account);
				synchronized (StablePushThread.this) {
					if (Thread.interrupted() || !mRunning || api == null) {
						return cursor;
					}
					if (!NetworkHelpers.isNetworkAvailable(mService)) {
						return cursor;
					}
				}
				
				if (!mAccountServ.isAuthExpired(account)) {
					if (shareInfo) {
						cursor = api.getShareFromInfo().cursor;
					} else {
						cursor = api.getFileSyncInfo(null).cursor;
					}
					
					if (shareInfo) {
						// Share cursors are cut at the first '-': "abc-def" becomes "abc". With no
						// '-', substring throws, and that is caught and retried like any other
						// failure.
						cursor = cursor.substring(0, cursor.indexOf("-"));
					}
				}
				return cursor;
			} catch (InterruptedException e) {
				return cursor;
			} catch (Exception e) {
                if (e instanceof IKscError 
                		&& ((IKscError)e).getErrorCode() == 240106) {
                    mAccountServ.authExpired(account);
                }
                
                Log.w(LOG_TAG, "Meet exception when init cursor.", e);
				if (!waitRequestTime()) {
					return cursor;
				}
			}
		} while(true); 
	}

	private void resetRequestTime() {
        requestTime = INIT_REQUESTTIME;
    }

    private boolean waitRequestTime() {
        try {
            // Doubles first, then sleeps: 4000 becomes 8000 ms, and from 1,024,000 the next step
            // is capped at 1,800,000. Returns false only when interrupted.
            requestTime = Math.min(MAX_REQUESTTIME, (requestTime << 1));
            Thread.sleep(requestTime);
            return true;
        } catch (InterruptedException e) {
        }
        return false;
    }
	
	/**
	 * Synchronized so concurrent constructors share one thread. It is a daemon at background
	 * priority, and getLooper() waits until its looper is ready.
	 */
	private static synchronized Looper createLooper() {
		if (sThread == null || !sThread.isAlive()) {
			sThread = new HandlerThread("Push Daemon", Process.THREAD_PRIORITY_BACKGROUND);
			sThread.setDaemon(true);
			sThread.start();
			
		}
		return sThread.getLooper();
	}
	
	private void longRequest(String account, int timeOutDuration) throws KscException, InterruptedException {
		// Reads the fields into locals so one request uses a single url/device pair.
		String url = mUrl;
		String deviceId = mDeviceId;
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(deviceId)) {
			return;
		}
		SyncInfo info = HttpApi.getInstance(mService).sendPushRequest(url, timeOutDuration);
		// Results that arrive after stop() are discarded without broadcasting or saving.
		if (info != null && mRunning) {
			SyncInfo.CursorType[] cursorTypes = info.getUpdatedCursor();
			if (cursorTypes != null && cursorTypes.length > 0) {
				String cursor;
				String oldCursor;
				// isSelf is true when the response names this device as the source of the change.
				boolean isSelf = TextUtils.equals(mDeviceId, info.getDeviceId());
				
				for (SyncInfo.CursorType cursorType : cursorTypes) {
					switch (cursorType) {
						case file : {
							cursor = info.getCursor(cursorType);
							oldCursor = getCursor(FILE_CURSOR);
							if (!TextUtils.equals(oldCursor, cursor)) {
								// Broadcasts before saving, so listeners get the previous stored
								// cursor as oldCursor; unchanged cursors send nothing.
								sendPush(account, FILE, oldCursor, cursor, isSelf);
								saveCursor(FILE_CURSOR, cursor);
							}
							break;
						}
						case share : {
							cursor = info.getCursor(cursorType);
							oldCursor = getCursor(SHARE_CURSOR);
							if (!TextUtils.equals(oldCursor, cursor)) {
								sendPush(account, SHARE, oldCursor, cursor, isSelf);
								saveCursor(SHARE_CURSOR, cursor);
							}
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sends on two channels: an internal event to the push sub-service, and a global broadcast
	 * whose action comes from Config. Only the global one carries oldCursor and isSelf.
	 */
	public void sendPush(String account, int cursorType, String oldCursor, String cursor, boolean isSelf) {
		if (mService != null) {
			// Broadcast by ksc IPC
			Intent keyNotify = new Intent("IPushService.PUSH");
			keyNotify.putExtra("IKscService.ACCOUNT", account);
			keyNotify.putExtra("IPushService.CURSOR", cursor);
			keyNotify.putExtra("IPushService.CURSOR_TYPE", cursorType);
			mService.sendEvent(mPushServ, keyNotify);
			
			// Broadcast globally
	        Config config = ConfigFactory.getConfig(mService);
			Intent notify = new Intent(config.getAction("PUSH"));
			notify.putExtra(CURSOR, cursor);
			notify.putExtra(OLD_CURSOR, oldCursor);
			notify.putExtra(IS_SELF, isSelf);
			notify.putExtra(ACCOUNT, account);
			notify.putExtra(CURSOR_TYPE, cursorType);
			mService.sendBroadcast(notify);
		}
    }
	
	public boolean isStoped() {
		// True both before the first successful start and after stop().
		return !mRunning;
	}
}
