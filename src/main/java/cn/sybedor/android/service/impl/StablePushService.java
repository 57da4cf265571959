/*
 * Runs a push thread for the current logged-in, non-expired account when the stored network policy
 * allows, reacting to account and connectivity events. The policy is an int preference (off, wifi
 * only or any network) that defaults to any network. Every restart goes through startPush, which
 * stops the existing thread first and then starts it again only if canStartPush passes, so a
 * policy or network change takes effect at once. The thread object is created lazily and reused
 * across restarts until onDestroy drops it.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.IPushService;
import cn.sybedor.android.utils.NetworkHelpers;

public class StablePushService extends IPushService.Stub implements 
IKscService, IAccountServiceDef, IPushServiceDef {
    
    private static final String LOG_TAG = "StablePushService";
    
    public static final String ACTION_PUSH           = "cn.sybedor.android.push";
    
    public static final String PUSH_TYPE = "push_type";
    public static final int PUSH_TYPE_OFF = 0;
    public static final int PUSH_TYPE_WIFI = 1;
    public static final int PUSH_TYPE_ALL = 2;
    
    public static final String ACCOUNT               = "account";
    public static final String CURSOR                = "cursor";
    public static final String CURSOR_TYPE           = "cursor_type";

    public static final String IS_SELF               = "is_self";
    public static final String IS_INIT               = "is_init";
    
    public static final String OLD_CURSOR            = "oldCursor";
    
    public static final int    FILE                  = CURSOR_TYPE_FILESYNC;
    public static final int    SHARE                 = CURSOR_TYPE_SHARESYNC;
    
    /**
     * Lists the account sub-service, which onCurrentAccountChanged fetches through getSubService.
     */
    public static String[] getDepends() {
        return new String[] { ACCOUNT };
    }
    
    private StablePushThread mPushThread;
    
    private final SharedPreferences mPreferences;
    private final KscService mService;
    private String mAccount;
    
    public StablePushService(KscService service) {
        mService = service;
        mPreferences = mService.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
    }
    
    private void startPush() {
        stopPush();
        
        boolean canStart = canStartPush(mService);
        if (canStart) {
            if (mPushThread == null)
                mPushThread = new StablePushThread(mService);
            mPushThread.start(mAccount);
        }
    }
    
    @Override
    public void setOnlyUseWifi(boolean onlyUseWifi) throws RemoteException {
        // Only wifi-only or any network can be chosen here; this method never writes
        // PUSH_TYPE_OFF.
        int type = onlyUseWifi ? PUSH_TYPE_WIFI : PUSH_TYPE_ALL;
        mPreferences.edit().putInt(PUSH_TYPE, type).commit();
        startPush();
    }
    
    public void stopPush() {
        if (mPushThread != null)
            mPushThread.stop();
    }
    
    /**
     * Off always yields false. Wifi-only asks NetworkHelpers with anyNet false, and any network
     * with anyNet true, so a stored 1 becomes isNetworkAvailable(context, false, true).
     */
    public synchronized boolean canStartPush(Context context) {
        int pushType = mPreferences.getInt(PUSH_TYPE, PUSH_TYPE_ALL);
        boolean canPush = false;
        
        if (pushType != PUSH_TYPE_OFF){
            boolean anyNet = pushType == PUSH_TYPE_ALL;
            canPush = NetworkHelpers.isNetworkAvailable(context, anyNet, true);
        }
        
        return canPush;
    }
    
    @Override
    public long needKeepService() {
        // -1 while a push thread exists and is not stopped, 0 otherwise.
        return (mPushThread == null || mPushThread.isStoped()) ? 0 : -1;
    }
    
    @Override
    public void onCreate() {
        mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
        // register account event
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
        if (mPushThread != null) {
            // Quits the looper the thread returns, then drops the reference so a later startPush
            // builds a new thread.
            Looper looper = mPushThread.getLooper();
            if (looper != null)
                looper.quit();
            mPushThread = null;
        }
    }
    
    @Override
    public boolean isOnlyUseWifi() throws RemoteException {
        int pushType = mPreferences.getInt(PUSH_TYPE, PUSH_TYPE_ALL);
        // Any value other than PUSH_TYPE_ALL reads as true, so a stored PUSH_TYPE_OFF (0) also
        // reports wifi-only.
        return pushType != PUSH_TYPE_ALL;
    }
    
    private void onLogout(String account) {
        // Only a logout or deletion of the tracked account stops push; events for other accounts
        // are ignored.
        if (TextUtils.equals(account, mAccount)) {
            mAccount = null;
            stopPush();
        }
    }
    
    /**
     * An account that is not logged in or whose auth has expired counts as none. Push restarts
     * only when this effective account differs from mAccount, so a repeated LOGINED for the same
     * account does nothing.
     */
    private void onCurrentAccountChanged() {
        KscAccountService accountServ = (KscAccountService)mService.getSubService(ACCOUNT);
        String account = accountServ.getCurrentAccount();
        if (!accountServ.isLogined(account) ||
            accountServ.isAuthExpired(account)) {
            account = null;
        }
        
        if (!TextUtils.equals(mAccount, account)) {
            mAccount = account;
            try {
                startPush();
            } catch (Exception exc) {
                Log.e(LOG_TAG, "onCurrentAccountChanged", exc);
            }
        }
    }
    
    private void onNetChanged(){
        startPush();
    }
    
    @Override
    public void onReceiveEvent(IKscService subService, Intent event) {
        
        String action = event.getAction();
        
        // Login, expiry and current-account changes all recompute the account from the account
        // service, while logout and delete act on the account named in the event extra.
        if (TextUtils.equals(action, "IAccountService.CURRENT_CHANGED") || 
                TextUtils.equals(action, "IAccountService.LOGINED") || 
                TextUtils.equals(action, "IAccountService.EXPIRED")) {
            onCurrentAccountChanged();
        } else if (TextUtils.equals(action, "IAccountService.LOGOUT") || 
                TextUtils.equals(action, "IAccountService.DELETE")) {
            String account = event.getStringExtra("IKscService.ACCOUNT");
            onLogout(account);
        } else if (TextUtils.equals(action, "KscService.CONNECTIVITY_CHANGE")){
            onNetChanged();
        }
        
    }

    @Override
    public void onEventSent(Intent event) {
    }
    
    @Override
    public void onReceiveAction(Intent action) { }
    
}
