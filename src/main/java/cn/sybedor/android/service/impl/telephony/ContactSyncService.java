/*
 * Keeps contact sync state for the host service's logged-in accounts, with all work run on a
 * handler bound to the "TelephoneSync" looper. onCreate sets up the handler, a raw-contacts
 * observer and account event listeners, and onStart queues an initial scan. Login events, contact
 * changes and scans all reach doScanChanges. With no account given, it queues one scan per
 * logged-in account. Otherwise it throttles scans to one per MIN_SCAN_DUR, then runs either
 * first-time initialization or a change scan, depending on an init state stored in
 * SharedPreferences. After onDestroy, messages are dropped.
 */
package cn.sybedor.android.service.impl.telephony;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.provider.AbsSubProvider;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.contact.ContactSyncProvider;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.LooperManager;
import cn.sybedor.android.service.impl.IAccountServiceDef;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.utils.LogedHandler;
import cn.sybedor.android.utils.TwoKeyHashMap;

import java.util.ArrayList;

public class ContactSyncService implements IKscService, IAccountServiceDef,
		Handler.Callback, LogedHandler.MessageLooker, TelConstants {

	/**
	 * Names the sub-service that getAccounts later looks up.
	 */
	public static String[] getDepends() {
		return new String[] { "account" };
	}

	public static ArrayList<AbsSubProvider<KssProvider>> createProvider(
			KssProvider provider, String authority) {
		ArrayList<AbsSubProvider<KssProvider>> list = new ArrayList<AbsSubProvider<KssProvider>>(
				1);
		list.add(new ContactSyncProvider(provider, authority));
		return list;
	}

	private static final String LOG_TAG = "ContactSyncService";

	private static final boolean LOGV = true;

	private static final String PREF_NAME = "conteact_sync";

	private static final String PREF_KEY_ = "";
	/**
	 * Prefixed to the account name to form the per-account key; account "user1" uses key
	 * "init.user1".
	 */
	private static final String PREF_KEY_INITSTATE = "init.";

	/**
	 * A missing key reads as UNINIT, which leads to doInit; doInit stores UNCOMP. scanChanges is
	 * told whether the state equals INITED.
	 */
	private static final int PREF_VALUE_INITSTATE_UNINIT = 0;
	private static final int PREF_VALUE_INITSTATE_UNCOMP = 1;
	private static final int PREF_VALUE_INITSTATE_INITED = 2;

	private static final int MSG_ACCOUNT_LOGINED = 1;
	private static final int MSG_ACCOUNT_LOGOUT = 2;
	private static final int MSG_CLEAR_DATA = 3;
	private static final int MSG_SCAN_CHANGES = 4;
	private static final int MSG_CONTACT_CHANGED = 5;

	/**
	 * Minimum gap, in milliseconds of elapsedRealtime, between two scans of one account.
	 */
	private static final long MIN_SCAN_DUR = 1000;

	private final KscService mService;
	private final Config mAppConfig;
	private final SharedPreferences mPreferences;
	private final ContentResolver mResolver;
	private final AccountTypeManager mAccountTypeManager;

	private LogedHandler mHandler;
	private ContentObserver mObserver;

	/**
	 * Keyed by (account, phase); holds the elapsedRealtime of the last scan and is used only from
	 * doScanChanges on the handler thread.
	 */
	private final TwoKeyHashMap<String, String, Long> mLatests = new TwoKeyHashMap<String, String, Long>();

	public ContactSyncService(KscService service) {
		mService = service;
		mAppConfig = ConfigFactory.getConfig(service);
		mPreferences = service.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		mResolver = service.getContentResolver();
		mAccountTypeManager = AccountTypeManager.getInstance(service);
	}

	@Override
	public void onCreate() {
		Looper looper = LooperManager.getInstance()
				.holdLooper(this, "TelephoneSync");
		mHandler = new LogedHandler(looper, this);
		mHandler.setDumper(LOG_TAG, this);

		// Built on mHandler, so onChange runs on the handler thread. It sends no account, so any
		// raw-contact change triggers a scan of every logged-in account.
		mObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				sendMessage(MSG_CONTACT_CHANGED);
			}
		};

		mService.registerEventListener("IAccountService.LOGINED", this);
		mService.registerEventListener("IAccountService.LOGOUT", this);
		mService.registerEventListener("IAccountService.EXPIRED", this);
		mService.registerEventListener("IAccountService.DELETE", this);

		// true also reports changes to URIs beneath RawContacts.CONTENT_URI.
		mResolver.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true,
				mObserver);
	}

	@Override
	public void onStart() {
		sendMessage(MSG_SCAN_CHANGES);
	}

	@Override
	public void onDestroy() {
		mResolver.unregisterContentObserver(mObserver);

		mService.unregisterEventListener("IAccountService.LOGINED", this);
		mService.unregisterEventListener("IAccountService.LOGOUT", this);
		mService.unregisterEventListener("IAccountService.EXPIRED", this);
		mService.unregisterEventListener("IAccountService.DELETE", this);

		// With the handler nulled, the send helpers recycle and drop later messages instead of
		// posting them.
		mHandler = null;
		LooperManager.getInstance().unholdLooper(this, "TelephoneSync");
	}

	@Override
	public void onReceiveEvent(IKscService sender, Intent intent) {
		String action = intent.getAction();
		// Only login events produce work; the other three registered events are ignored here.
		if (TextUtils.equals(action, "IAccountService.LOGINED")) {
			String account = intent.getStringExtra("IKscService.ACCOUNT");
			sendMessage(Message.obtain(null, MSG_ACCOUNT_LOGINED, account));
		}
	}

	@Override
	public void onReceiveAction(Intent intent) {
	}

	@Override
	public void onEventSent(Intent intent) {
	}

	@Override
	public long needKeepService() {
		return 0L;
	}

	private void sendMessage(int what) {
		sendMessage(Message.obtain(mHandler, what));
	}

	/**
	 * Reads the field once so that a concurrent onDestroy cannot null it between the check and the
	 * send.
	 */
	private void sendMessage(Message msg) {
		Handler handler = mHandler;
		if (handler == null) {
			Log.w(LOG_TAG, "Service is stoped. Ignore msg:" + msg);
			msg.recycle();
		} else {
			handler.sendMessage(msg);
		}
	}

	private void sendMessageDelay(Message msg, long delay) {
		Handler handler = mHandler;
		if (handler == null) {
			Log.w(LOG_TAG, "Service is stoped. Ignore msg:" + msg);
			msg.recycle();
		} else {
			handler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Handler compares obj by reference, so only queued messages carrying this same String
	 * instance are removed.
	 */
	private void removeMessage(int what, Object obj) {
		Handler handler = mHandler;
		if (handler != null) {
			handler.removeMessages(what, obj);
		}
	}

	/**
	 * Returns 0 when the account was never scanned, so dur becomes the full time since boot and
	 * the first scan is not delayed.
	 */
	private long getLatest(String account, String phase) {
		Long latest = mLatests.get(account, phase);
		return latest == null ? 0L : latest;
	}

	private String[] getAccounts() {
		KscAccountService service = (KscAccountService) mService
				.getSubService("account");
		return service.getLoginedAccounts(true);
	}

	/**
	 * Records UNCOMP right after the local initialization, so the next scan of this account takes
	 * the scanChanges path.
	 */
	private void doInit(String account) {
		ContactHelper.initLocal(mAccountTypeManager, mResolver, account);
		mPreferences.edit()
				.putInt(PREF_KEY_INITSTATE + account,
						PREF_VALUE_INITSTATE_UNCOMP).commit();
	}

	private void doInitCompare(String account) {

	}

	private void doScanChanges(String account) {
		if (TextUtils.isEmpty(account)) {
			// No account given: queue a scan for every logged in account.
			String[] accounts = getAccounts();
			if (accounts == null) {
				return;
			}
			for (String a : accounts)
				sendMessage(Message.obtain(mHandler, MSG_SCAN_CHANGES, a));
			return;
		}
		long last = getLatest(account, "scan");
		long dur = SystemClock.elapsedRealtime() - last;
		// Example: a scan ran at 10000 ms and another arrives at 10400; dur is 400, so it is
		// reposted with a delay of 600 ms.
		if (dur < MIN_SCAN_DUR) {
			sendMessageDelay(Message.obtain(mHandler, MSG_SCAN_CHANGES,
					account), MIN_SCAN_DUR - dur);
			return;
		}
		// The time is stamped before scanning. Pending login, scan and change messages for this
		// account are then cleared, so a burst of them collapses into this one scan.
		mLatests.put(account, "scan", SystemClock.elapsedRealtime());
		removeMessage(MSG_ACCOUNT_LOGINED, account);
		removeMessage(MSG_SCAN_CHANGES, account);
		removeMessage(MSG_CONTACT_CHANGED, account);

		int state = mPreferences.getInt(PREF_KEY_INITSTATE + account,
				PREF_VALUE_INITSTATE_UNINIT);
		switch (state) {
		case PREF_VALUE_INITSTATE_UNINIT:
			doInit(account);
			break;
		default:
			ContactHelper.scanChanges(mAccountTypeManager, mResolver, account,
					state == PREF_VALUE_INITSTATE_INITED);
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		boolean result = true;

		// All three message kinds lead to the same scan. An unknown code returns false so the
		// handler reports it as unhandled.
		switch (what) {
		case MSG_ACCOUNT_LOGINED:
		case MSG_SCAN_CHANGES:
		case MSG_CONTACT_CHANGED:
			doScanChanges((String) msg.obj);
			break;

		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public String msgToString(int what) {
		String name = null;
		switch (what) {
		case MSG_ACCOUNT_LOGINED:
			name = "ACCOUNT_LOGINED";
			break;
		case MSG_SCAN_CHANGES:
			name = "SCAN_CHANGES";
			break;
		default:
			name = "unknow(" + what + ")";
		}
		return name;
	}

}
