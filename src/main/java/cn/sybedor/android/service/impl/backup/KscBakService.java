/*
 * Implements the backup AIDL service. It keeps per-account backup settings and folder entries,
 * saves each change, and announces it through an EventDispatcher to the four listeners built in
 * onCreate. It also subscribes to account, connectivity, mount and transport events from the host
 * KscService and turns them into dispatcher calls. onCreate must run before any other method,
 * because the dispatcher and the configuration are null until then. Each mutator follows the same
 * order: read the account's UserBakConfig, change it, commit it, then notify the dispatcher, so
 * listeners that re-read the config see the new state.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.provider.AbsSubProvider;
import cn.sybedor.android.provider.FileDiff;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.SimpleSubProvider;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.IBackupService;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.service.impl.IAccountServiceDef;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.service.impl.transport.ITransportServiceDef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.util.LangUtils;

public class KscBakService extends IBackupService.Stub implements
		IKscService, IAccountServiceDef, ITransportServiceDef {

	private static final String TAG = "KscBakService";
	public static final String KEY_CATEGORY = "backup";
	public static final String CAT_BACKUP = "folderBackup";

	/**
	 * Names of the sub-services this one relies on; "account" is fetched by that name in
	 * onReceiveEvent.
	 */
	public static String[] getDepends(){
		return new String[] {
				"account",
				"local_file",
				"transport"
		};
	}	
	/**
	 * Builds the single sub-provider for the given table tag, backed by FileDiff rows; the list is
	 * sized for exactly one entry.
	 */
	public static ArrayList<AbsSubProvider<KssProvider>> createProvider(KssProvider instance, String tableTag){
		ArrayList<AbsSubProvider<KssProvider>> providers = new ArrayList<AbsSubProvider<KssProvider>>(1);
		providers.add(new SimpleSubProvider(
				instance, 
				tableTag,
				FileDiff.class,
				false));
		return providers;
	}

	/**
	 * Host service, used for config storage, the content resolver, sub-service lookup and event
	 * registration.
	 */
	private final KscService mContext;
	private EventDispatcher mDispatcher;
	private Configurations mConfig;
	private String mAccount;
	private ObserverManager mObserver;
	private FileScanner mScanner;
	private BakHandler mHandler;
	private MediaObserver mMediaObserver;
	
	public KscBakService(KscService context) {
		mContext = context;
	}
	
	@Override
	public void setEnabled(String account, boolean enable) {
		final UserBakConfig config = getUserConfig(account);
		// Writes and dispatches only when the flag really changes, so setting the same value again
		// causes no commit and no listener work.
		if (config.isEnabled() != enable) {
			config.setEnabled(enable);
			config.commit(mContext);
			
			mDispatcher.onSetEnabled(account, enable);
		}
	}
	@Override
	public void setOnlyWifi(String account, boolean onlyWifi) {
		final UserBakConfig config =  getUserConfig(account);
		if (config.isOnlyWifi() != onlyWifi) {
			config.setOnlyWifi(onlyWifi);
			config.commit(mContext);
			
			mDispatcher.onSetOnlyWifi(account, onlyWifi);
		}
	}
	@Override
	public UserBakConfig getUserConfig(String account) {
		return mConfig.getByAccount(account);
	}
	@Override
	public void insert(String account, BakInfo info) {
		final UserBakConfig config =  getUserConfig(account);
		// An entry whose local path conflicts with an existing one is dropped with a warning;
		// nothing is committed or dispatched.
		if(!config.isConflict(info.getLocal())) {
			config.getBaks().add(info);
			config.commit(mContext);
			
			mDispatcher.onInsert(account, info);
		} else {
			Log.w(TAG, "insert a conflicted bakInfo!");
		}
	}
	@Override
	public void update(String account, BakInfo info) {
		final UserBakConfig config =  getUserConfig(account);
		
		// The stored entry is found from the new info's local path; if none matches, or it already
		// equals the new info in every field, the call does nothing.
		final BakInfo old = config.searchByChild(info.getLocal());
		if (old != null && !old.fullEquals(info)) {
			List<BakInfo> list = config.getBaks();
			int index = list.indexOf(old);
			// Replacing at the same index keeps the entries in their original order.
			list.set(index, info);
			config.commit(mContext);
			
			mDispatcher.onUpdate(account, info);
		}
	}
	@Override
	public void remove(String account, BakInfo info) {
		final UserBakConfig config =  getUserConfig(account);
		
		final BakInfo old = config.searchByChild(info.getLocal());
		if (old != null) {
			List<BakInfo> list = config.getBaks();
			list.remove(old);
			config.commit(mContext);
			
			// Listeners get the stored entry rather than the caller's argument, so they see every
			// field of what was removed.
			mDispatcher.onRemove(account, old);
		}
	}

	@Override
	public void onCreate() {
		// The dispatcher is created first because each listener below takes it in its constructor.
		mDispatcher = new EventDispatcher();
		mConfig = Configurations.getConfig(mContext);
		mObserver = new ObserverManager(mContext, mDispatcher);
		mScanner = new FileScanner(mContext, mDispatcher);
		mHandler = new BakHandler(mContext, mDispatcher);
		mMediaObserver = new MediaObserver(mContext, mDispatcher);
		
		mDispatcher.registerEventListener(mObserver);
		mDispatcher.registerEventListener(mScanner);
		mDispatcher.registerEventListener(mHandler);
		mDispatcher.registerEventListener(mMediaObserver);
		
		// These seven registrations are matched one for one by the removals in onDestroy.
		mContext.registerEventListener("IAccountService.CURRENT_CHANGED", this);
		mContext.registerEventListener("IAccountService.LOGINED", this);
		mContext.registerEventListener("IAccountService.LOGOUT", this);
		mContext.registerEventListener("IAccountService.DELETE", this);
		mContext.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
		mContext.registerEventListener("KscService.MOUNT_STATE", this);
		mContext.registerEventListener("ITransportService.UPDATE_STATE", this);
		
	}
	@Override
	public void onStart() {
	}
	@Override
	public void onDestroy() {
		mDispatcher.unregisterEventListener(mObserver);
		mDispatcher.unregisterEventListener(mScanner);
		mDispatcher.unregisterEventListener(mHandler);
		mDispatcher.unregisterEventListener(mMediaObserver);
		
		mContext.unregisterEventListener("IAccountService.CURRENT_CHANGED", this);
		mContext.unregisterEventListener("IAccountService.LOGINED", this);
		mContext.unregisterEventListener("IAccountService.LOGOUT", this);
		mContext.unregisterEventListener("IAccountService.DELETE", this);
		mContext.unregisterEventListener("KscService.CONNECTIVITY_CHANGE", this);
		mContext.unregisterEventListener("KscService.MOUNT_STATE", this);
		mContext.unregisterEventListener("ITransportService.UPDATE_STATE", this);
	}

	@Override
	public void onReceiveEvent(IKscService service, Intent intent) {
		final String action = intent.getAction();
		
		if (TextUtils.equals(action, "IAccountService.CURRENT_CHANGED") ||
				TextUtils.equals(action, "IAccountService.LOGINED")) {
			final String account = 
					intent.getStringExtra("IKscService.ACCOUNT");
			
			// Login and account-switch events are ignored unless the account is still logged in
			// and its auth has not expired.
			KscAccountService suber = (KscAccountService) mContext.getSubService("account");
			if (!suber.isLogined(account) || suber.isAuthExpired(account)) {
				return;
			}
			
			onLogined(account);
		}else if (TextUtils.equals(action, "IAccountService.LOGOUT") ||
				TextUtils.equals(action, "IAccountService.DELETE")) {
		
			final String account = 
					intent.getStringExtra("IKscService.ACCOUNT");
			onLogout(account);
		} else if (TextUtils.equals(action, "KscService.CONNECTIVITY_CHANGE")){
			onNetChanged();
		} else if (TextUtils.equals(action, "KscService.MOUNT_STATE")) {
			onMountStateChanged();
		} else if (TextUtils.equals(action, "ITransportService.UPDATE_STATE")) {
			onUpdateTransState(intent);
		}
	}
	@Override
	public void onEventSent(Intent intent) {		
	}
	@Override
	public void onReceiveAction(Intent intent) {		
	}
	@Override
	public long needKeepService() {
		return 0;
	}
	
	/**
	 * Remembers the current account, then lets every dispatcher listener react to the login.
	 */
	private void onLogined(String account) {
		if (!LangUtils.equals(account, mAccount)) {
			mAccount = account;			
		}
		mDispatcher.onLogined(account);
	}
	private void onLogout(String account) {
		// Clears the remembered account only when it is the one logging out, but the logout is
		// forwarded for any account.
		if (LangUtils.equals(account, mAccount)) {
			mAccount = null;
		}
		mDispatcher.onLogout(account);
	}
	private void onNetChanged() {
		mDispatcher.onNetChanged();
	}
	private void onMountStateChanged() {
		mDispatcher.onMountStateChanged();
	}
	
	// Cancels the backup transfers that failed with error 403002
	private void onUpdateTransState(Intent intent) {
		// Three filters in turn: only failed transfers, only those tagged with the backup
		// category, and only the one error code; everything else returns early.
		final int state = 
			intent.getIntExtra("extra_state", -1);
		if (state != TransItem.STATE_FAILED) {
			return;
		}
		final String extra = intent.getStringExtra("extra_extras");
		final String extraCat = 
			TransItem.getExtra(extra, KEY_CATEGORY);
		if (!LangUtils.equals(CAT_BACKUP, extraCat)) {
			return;
		}		
		final int errorCode = intent.getIntExtra("IKscService.ERROR", -1);
		
		if (errorCode == 403002) {
			int[] vals = intent.getIntArrayExtra(
					"extra_id");
			// The ids go through a set so each is cancelled once; toArray yields boxed Integers.
			final HashSet<Integer> ids = new HashSet<Integer>();
			for (int v : vals) {
				ids.add(v);
			}
			TransItem.cancel(mContext.getContentResolver(), ids.toArray());
		}
	}
	
}
