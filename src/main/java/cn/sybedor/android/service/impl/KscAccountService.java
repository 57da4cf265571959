/*
 * Runs the account side of the service: registration, login (by password, third-party token or
 * prepared OAuth keys), logout, deletion and token upkeep, all answered to remote callers through
 * ICallback results. Each logged-in account keeps one OAuthApi in mApis. Accounts whose
 * authorization has gone bad are marked in mExpiredAccounts, and account rows are stored through
 * KssUser in the content provider. Changes are announced as intents via KscService.sendEvent, and
 * onReceiveEvent turns this object's own events into listener broadcasts, token checks or queued
 * portrait downloads. A timer path (checkTokenTime, then checkToken) re-logs any account whose
 * stored token_time is more than seven days old. onCreate creates the listener lists and registers
 * the event names; onStart then loads the stored accounts, and isLogined waits until that load has
 * finished.
 */
package cn.sybedor.android.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import cn.sybedor.android.http.NetCacheManager;
import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.AbsSubProvider;
import cn.sybedor.android.provider.KscUserProvider;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.KssUser;
import cn.sybedor.android.sdk.PublicApi;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.exception.KscRuntimeException;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.internal.ThirdPartLoginFactory;
import cn.sybedor.android.sdk.model.SybedorUser;
import cn.sybedor.android.sdk.model.SessionArray;
import cn.sybedor.android.sdk.model.SessionInfo;
import cn.sybedor.android.sdk.model.SignInfo;
import cn.sybedor.android.sdk.model.TokenArray;
import cn.sybedor.android.sdk.oauth.AccessToken;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.sdk.oauth.Token;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.IAccountListener;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.IAuthExpiredListener;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.UserInfo;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.HttpUtil;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.OAuthTimeUtils;
import cn.sybedor.android.utils.SQLUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.util.LangUtils;

public class KscAccountService extends IAccountService.Stub implements
        IKscService, IAccountServiceDef {
    protected static final String LOG_TAG = "KscAccountService";

    private static final String PREF_NAME = "kss_account_serv";
    /**
     * Holds the value 4. It is passed to getSharedPreferences by storeUserId for the "ksc_account"
     * preferences.
     */
    private static final int MODE_MULTI_PROCESS =
            1 << 2; // Context.MODE_MULTI_PROCESS

    /**
     * Returns a one-element array whose single slot is left null.
     */
    public static final String[] getDepends() {
        return new String[1];
    }

    /**
     * Builds the sub-provider list for the given root: exactly one KscUserProvider, created with
     * the caller's localAuthor.
     */
    public static final ArrayList<AbsSubProvider<KssProvider>> createProvider(
            KssProvider root, String localAuthor) {
        ArrayList<AbsSubProvider<KssProvider>> result = new ArrayList<AbsSubProvider<KssProvider>>(
                1);
        result.add(new KscUserProvider(root, localAuthor));
        return result;
    }

    /**
     * The owning service. Events, API-thread work, broadcasts and system services all go through
     * it.
     */
    private final KscService mService;
    private final ContentResolver mResolver;
    /**
     * Private preferences ("kss_account_serv", mode 0). Only the current-account key is kept here.
     */
    private final SharedPreferences mPreferences;
    /**
     * Maps a lower-cased account name to its live OAuthApi. Reads and writes happen under this
     * object's monitor, either in synchronized blocks or in the synchronized getters.
     */
    private final HashMap<String, OAuthApi> mApis;
    /**
     * Account to flag. A false value means the account was marked by authExpired and no handler
     * has run for it yet. A true value means a handler has claimed it, or init loaded it as
     * expired. getUnexpiredApi treats any key as expired, whatever its value.
     */
    private final HashMap<String, Boolean> mExpiredAccounts;

    private static final String PREF_KEY_CURRENT_ACCOUNT = "current_account";

    /**
     * Created in onCreate and killed in onDestroy. Callers that register while it is null are
     * ignored.
     */
    private RemoteCallbackList<IAuthExpiredListener> mExpiredListeners;
    private RemoteCallbackList<IAccountListener> mAccountListeners;

    /**
     * Messages for portrait downloads. queueEvent adds to it and dispatchExec drains it, and both
     * synchronize on the list itself, not on this object.
     */
    private LinkedList<Message> mEventQueue;

    // PendingIntent for check token
    private static final String ACTION_CHECK_TOKEN = "IAccountService.CHECK_TOKEN";
    /**
     * 300,000 ms. checkTokenTime returns early while the last check time is within this span of
     * now.
     */
    private static final long CHECK_DUR = 5 * 60 * 1000; // Check every 5
    // minute.
    private static final long RELOGIN_DUR = 7 * 86400 * 1000; // after 7 day
    // not logined.
    private final PendingIntent mCheckTokenOperation;
    /**
     * Wall-clock time of the oldest non-negative token_time over all rows, or -1 when no row has
     * one. init sets it and updateOldestTokenTime recomputes it.
     */
    private long mOldestTokenTime = -1;
    private long mLatestCheckTime = -1;
    /**
     * Volatile because isLogined polls it from binder threads while init runs on another thread.
     */
    private volatile boolean mInited = false;

    public KscAccountService(KscService service) {
        mService = service;
        mResolver = service.getContentResolver();
        // Mode 0 opens the preferences privately to this app.
        mPreferences = service.getSharedPreferences(PREF_NAME, 0);
        mApis = new HashMap<String, OAuthApi>();
        mExpiredAccounts = new HashMap<String, Boolean>();
        mEventQueue = new LinkedList<Message>();
        // The PendingIntent targets the service class with ACTION_CHECK_TOKEN, and KscService
        // hands that action to onReceiveAction, which is registered in onCreate.
        Intent intent = new Intent(mService, mService.getClass());
        intent.setAction(ACTION_CHECK_TOKEN);
        // The action's hashCode serves as the request code. FLAG_UPDATE_CURRENT reuses the same
        // PendingIntent, so mCheckTokenOperation always stands for one alarm that later calls can
        // cancel and replace.
        mCheckTokenOperation = PendingIntent.getService(mService,
                ACTION_CHECK_TOKEN.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Loads every stored user row. For each row it folds token_time into mOldestTokenTime and
     * rebuilds an OAuthApi for rows that have a session. Rows flagged expired go straight into
     * mExpiredAccounts as true; the rest announce LOGINED. After the loop it sets mInited and
     * schedules the token check.
     */
    private void init() {
        Cursor cursor = null;
        try {
            cursor = mResolver.query(KssUser.getContentUri(), null, null, null,
                    null);
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                    .moveToNext()) {
                KssUser kssUser = new KssUser(cursor);
                String account = kssUser.getAccount();
                Session session = kssUser.getSession(mService);
                long userId = kssUser.getUserId();
                long tokenTime = kssUser.getLong("token_time");
                // Negative token times are skipped, so -1 means the row has no time. Example: rows
                // with times 5000, -1 and 3000 leave mOldestTokenTime at 3000.
                if (tokenTime >= 0)
                    mOldestTokenTime = mOldestTokenTime < 0 ? tokenTime : Math.min(
                            tokenTime, mOldestTokenTime);
                if (session != null) {
                    OAuthApi exist = new OAuthApi(mService, session);
                    exist.setUserId(userId);
                    mApis.put(account, exist);
                    // The listener is bound to this account name. Token changes are written back
                    // to this account's row, and an invalid token can log this account out.
                    exist.setAuthListener(getAuthListener(account));
                    if (kssUser.isExpired()) {
                        // Marked true, not false, so handleExpiredAccount will not try a refresh
                        // for it. It also emits no LOGINED event.
                        mExpiredAccounts.put(account, true);
                    } else {
                        sendEvent("IAccountService.LOGINED", account,
                                null);
                    }
                }
            }
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, cursor);
        }
        // Set only after the loop and the cursor close, so isLogined callers do not see a
        // half-filled mApis.
        mInited = true;
        checkTokenTime();
    }

    /**
     * Does nothing when no token time is known. Otherwise it either arms an alarm for the moment
     * the oldest token turns seven days old, or, if that moment has passed, sends the check-token
     * event right away.
     */
    private void checkTokenTime() {
        if (mOldestTokenTime < 0)
            return;
        long now = OAuthTimeUtils.currentTime();
        if (Math.abs(now - mLatestCheckTime) < CHECK_DUR) {
            return;
        }
        // Deadline in wall-clock time. Example: the oldest token was issued one day ago, so the
        // target lies six days (518,400,000 ms) ahead.
        long target = mOldestTokenTime + RELOGIN_DUR;
        if (target > now) {
            AlarmManager am = (AlarmManager) mService
                    .getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.ELAPSED_REALTIME counts from boot, so the deadline is turned into a
            // delay from now and then added to elapsedRealtime. In the example above, the alarm
            // fires at elapsedRealtime + 518,400,000.
            target -= OAuthTimeUtils.currentTime();
            target += SystemClock.elapsedRealtime();
            // Cancelling first keeps only the newest deadline armed for this PendingIntent.
            am.cancel(mCheckTokenOperation);
            am.set(AlarmManager.ELAPSED_REALTIME, target,
                    mCheckTokenOperation);
        } else {
            Intent intent = new Intent(mService, getClass());
            intent.setAction(ACTION_CHECK_TOKEN);
            // The deadline has already passed, so there is no alarm. The event comes back through
            // onReceiveEvent with this object as sender, and that runs checkToken.
            mService.sendEvent(this, intent);
        }
    }

    /**
     * For every account in mApis, including expired ones, it reads the row's token_time. Each
     * account whose token is seven or more days old is queued for a relogin on the API thread.
     * Nothing happens without accounts or without a network.
     */
    private void checkToken() {
        String[] accounts = getLoginedAccounts(false);
        if (accounts == null || accounts.length <= 0
                || !NetworkHelpers.isNetworkAvailable(mService)) {
            return;
        }
        long now = OAuthTimeUtils.currentTime();
        for (final String account : accounts) {
            final KssUser user = KssUser.getUser(mResolver, account);
            if (user != null) {
                long tokenTime = user.getLong("token_time");
                // Example: token_time T becomes due once now >= T + 604,800,000. A value of -1
                // never qualifies.
                if (tokenTime >= 0 && tokenTime + RELOGIN_DUR <= now) {
                    mService.runOnApiThread(new Runnable() {
                        @Override
                        public void run() {
                            OAuthApi api = getUnexpiredApi(account);
                            // An account with no usable api gets token_time set to -1. It then
                            // drops out of mOldestTokenTime and is not checked again until a new
                            // time is stored.
                            if (api == null) {
                                user.setLong("token_time", -1);
                                user.commitChange(mResolver);
                            } else {
                                try {
                                    // After a successful relogin the oldest time is recomputed
                                    // from the rows. Any failure is only logged, and the row keeps
                                    // its old time.
                                    api.relogin(false, true);
                                    updateOldestTokenTime();
                                } catch (Exception e) {
                                    Log.w(LOG_TAG,
                                            "Fail when relogin", e);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Rescans all user rows and replaces mOldestTokenTime with the smallest non-negative
     * token_time, or -1 if none is left. It uses the same folding rule as init.
     */
    private void updateOldestTokenTime() {
        Cursor cursor = null;
        try {
            long oldestTokenTime = -1;
            cursor = mResolver.query(KssUser.getContentUri(), null, null, null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                    .moveToNext()) {
                KssUser kssUser = new KssUser(cursor);
                long tokenTime = kssUser.getLong("token_time");
                if (tokenTime >= 0)
                    oldestTokenTime = oldestTokenTime < 0 ? tokenTime : Math.min(
                            tokenTime, oldestTokenTime);
            }
            mOldestTokenTime = oldestTokenTime;
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, cursor);
        }
    }

    /**
     * Builds and sends an event carrying the account, plus the previous account when that is
     * non-empty. It returns null without sending anything when the account is null or empty.
     */
    private Intent sendEvent(String action, String account, String lastAccount) {
        Intent intent = null;
        if (!TextUtils.isEmpty(account)) {
            intent = new Intent(action);
            intent.putExtra("IKscService.ACCOUNT", account);
            if (!TextUtils.isEmpty(lastAccount))
                intent.putExtra("IAccountService.OLD_ACCOUNT", lastAccount);
            mService.sendEvent(this, intent);
        }
        return intent;
    }

    /**
     * The session comes from the service Config. Each flow that does not yet have user tokens
     * starts from it: register, login, SMS and third-party flows.
     */
    private Session generateEmptySession() {
        Config config = ConfigFactory.getConfig(mService);
        return config.generateEmptySession();
    }

    @Override
    public void onCreate() {
        if (mExpiredListeners == null)
            mExpiredListeners = new RemoteCallbackList<IAuthExpiredListener>();
        if (mAccountListeners == null)
            mAccountListeners = new RemoteCallbackList<IAccountListener>();
        mService.registerActionListener(ACTION_CHECK_TOKEN, this);
        mService.registerEventListener("IAccountService.LOGINED", this);
        mService.registerEventListener("IAccountService.LOGOUT", this);
        mService.registerEventListener("IAccountService.DELETE", this);
        mService.registerEventListener(
                "IAccountService.CURRENT_CHANGED", this);
        mService.registerEventListener(ACTION_CHECK_TOKEN, this);
        mService.registerEventListener("IAccountService.SPACE_CHANGED",
                this);
        mService.registerEventListener("KscService.CONNECTIVITY_CHANGE",
                this);
        mService.registerEventListener(ACTION_PENDING_EXEC, this);
    }

    @Override
    public void onStart() {
        // Loading accounts happens here rather than in the constructor, after onCreate has
        // registered the listeners that the LOGINED events reach.
        init();
    }

    @Override
    public void onDestroy() {
        if (mExpiredListeners != null) {
            mExpiredListeners.kill();
            mExpiredListeners = null;
        }
        if (mAccountListeners != null) {
            mAccountListeners.kill();
            mAccountListeners = null;
        }
        mService.unregisterEventListener("IAccountService.LOGINED",
                this);
        mService.unregisterEventListener("IAccountService.LOGOUT", this);
        mService.unregisterEventListener("IAccountService.DELETE", this);
        mService.unregisterEventListener(
                "IAccountService.CURRENT_CHANGED", this);
        mService.unregisterEventListener(ACTION_CHECK_TOKEN, this);
        mService.unregisterEventListener(
                "IAccountService.SPACE_CHANGED", this);
        mService.unregisterEventListener(
                "KscService.CONNECTIVITY_CHANGE", this);
        mService.unregisterEventListener(ACTION_PENDING_EXEC, this);

        mService.unregisterActionListener(ACTION_CHECK_TOKEN);
    }

    @Override
    public void onReceiveAction(Intent intent) {
        // Only the check-token action is handled. It re-evaluates the schedule rather than
        // checking tokens directly; checkTokenTime decides whether a check is due.
        if (TextUtils.equals(intent.getAction(), ACTION_CHECK_TOKEN)) {
            checkTokenTime();
        }
    }

    @Override
    public void onReceiveEvent(IKscService sender, Intent event) {
        if (sender == null)
            return;
        String action = event.getAction();
        String account = event.getStringExtra("IKscService.ACCOUNT");
        if (sender == this) {
            if (TextUtils.equals(action, "IAccountService.LOGINED")) {
                onLogined(account);
            } else if (TextUtils.equals(action,
                    "IAccountService.CURRENT_CHANGED")) {
                onCurrentAccountChanged(event
                        .getStringExtra("IAccountService.OLD_ACCOUNT"),
                        account);
            } else if (TextUtils.equals(action,
                    "IAccountService.LOGOUT")) {
                onLogout(account);
            } else if (TextUtils.equals(action,
                    "IAccountService.DELETE")) {
                onDeleteAccount(account);
            } else if (TextUtils.equals(action, ACTION_CHECK_TOKEN)) {
                checkToken();
            } else if (TextUtils.equals(action, ACTION_PENDING_EXEC)) {
                dispatchExec();
            }
        }
        if (TextUtils.equals(action, "IAccountService.SPACE_CHANGED")) {
            // A missing size reads as 0, and updateSpaceInfo ignores 0.
            long size = event.getLongExtra("IAccountService.SIZE", 0);
            updateSpaceInfo(account, size);
        } else if (TextUtils.equals(action, "KscService.CONNECTIVITY_CHANGE")) {
            checkTokenTime();
        }
    }

    @Override
    public void onEventSent(Intent event) {
    }

    @Override
    public long needKeepService() {
        return 0;
    }

    @Override
    public String getCurrentAccount() {
        return mPreferences.getString(PREF_KEY_CURRENT_ACCOUNT, null);
    }

    @Override
    public cn.sybedor.android.service.aidl.Result getAccountList() {
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result();
        List<KssUser> users = KssUser.getUserList(mResolver);
        if (users.size() > 0) {
            ArrayList<String> accouts = new ArrayList<String>();
            for (KssUser user : users) {
                accouts.add(user.getAccount());
            }
            result.setResults(accouts);
        }
        return result;

    }

    @Override
    public void getWebToken(String account, ICallback callback) {
        String token;
        try {
            OAuthApi api = getApi(account);
            if (api == null) {
                throw new KscException(500001);
            }
            token = api.getWebToken();
        } catch (InterruptedException ie) {
            cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(account);
            result.setResult((String)null);
            result.setError(null);
            callback(result, callback);
            return;
        } catch (Throwable e) {
            cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(account);
            result.setResult((String)null);
            result.setError(e);
            callback(result, callback);
            return;
        }
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(account);
        result.setResult(token);
        result.setError(null);
        callback(result, callback);
    }

    @Override
    public void setCurrentAccount(String account) {
        if (account != null)
            account = account.toLowerCase();
        String lastAccount = mPreferences.getString(PREF_KEY_CURRENT_ACCOUNT,
                null);
        if (!TextUtils.equals(account, lastAccount)) {
            mPreferences.edit().putString(PREF_KEY_CURRENT_ACCOUNT, account)
                    .commit();
            // When the new value is empty, as delete passes, sendEvent sends nothing, so no
            // CURRENT_CHANGED reaches the listeners.
            sendEvent("IAccountService.CURRENT_CHANGED", account,
                    lastAccount);
        }
    }

    @Override
    public void register(String account, String password, ICallback callback) {
        account = account.toLowerCase();
        Session session = generateEmptySession();
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(account);
        OAuthApi api = new OAuthApi(mService, session);
        try {
            long userId = api.register(account, password);
            result.setResult(userId);
            storeUserId(account, userId);
            KssUser kssUser = KssUser.getUser(mResolver, account);
            kssUser.setUserId(userId);
            kssUser.commitChange(mResolver);
        } catch (Throwable t) {
            result.setError(t);
        } finally {
            callback(result, callback);
        }
    }

    @Override
    public void registerByPhoneNumber(String phoneNumber, String password,
            String code, ICallback callback) {
        phoneNumber = phoneNumber.toLowerCase();
        Session session = generateEmptySession();
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(phoneNumber);
        OAuthApi api = new OAuthApi(mService, session);
        try {
            long userId = api.mobileRegister(phoneNumber, password, code);
            result.setResult(userId);
            storeUserId(phoneNumber, userId);
            KssUser kssUser = KssUser.getUser(mResolver, phoneNumber);
            kssUser.setUserId(userId);
            kssUser.commitChange(mResolver);
        } catch (Throwable t) {
            result.setError(t);
        } finally {
            callback(result, callback);
        }
    }

    @Override
    public void requestRegMobileCode(String phoneNumber, ICallback callback) {
        phoneNumber = phoneNumber.toLowerCase();
        Session session = generateEmptySession();
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(phoneNumber);
        OAuthApi api = new OAuthApi(mService, session);
        try {
            api.mobileRegisterRequest(phoneNumber);
        } catch (Throwable t) {
            result.setError(t);
        } finally {
            callback(result, callback);
        }
    }

    @Override
    public boolean isLogined(String account, boolean checkExpired) {
        try {
            while (!mInited) {
                Thread.sleep(50);
            }
            if (checkExpired) {
                return getApi(account) != null;
            } else {
                return getUnexpiredApi(account) != null;
            }
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, "Exception in isLogined()", e);
            return false;
        }
    }

    /**
     * Does not wait for init, and ignores expiry marks.
     */
    public boolean isLogined(String account) {
        return getApi(account) != null;
    }

    /**
     * A null callback is skipped. A RemoteException from a dead caller is logged and not rethrown,
     * so the calling flow finishes normally.
     */
    private void callback(cn.sybedor.android.service.aidl.Result result, ICallback callback) {
        try {
            if (callback != null)
                callback.done(result);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed on callback.", e);
        }
    }

    @Override
    public void login(String account, String password, boolean active,
            ICallback callback) {
        account = account.toLowerCase();
        Session session = generateEmptySession();
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(account);
        OAuthApi api = new OAuthApi(mService, session);
        try {
            long userId = api.login(account, password);
            result.setResult(userId);
            storeUserId(account, userId);
            Token userToken = api.getSession().getUserToken();
            synchronized (this) {
                KssUser kssUser = KssUser.getUser(mResolver, account);
                kssUser.setToken(userToken.getKey(), userToken.getSecret());
                kssUser.setUserId(userId);
                kssUser.updateLoginDate();
                kssUser.commitChange(mResolver);

                mApis.put(account, api);
                mExpiredAccounts.remove(account);
            }
            // The listener is set after the lock is released. The LOGINED event then triggers a
            // user-info refresh and the listener broadcast.
            api.setAuthListener(getAuthListener(account));
            sendEvent("IAccountService.LOGINED", account, null);
            if (active) {
                setCurrentAccount(account);
            }
        } catch (Throwable e) {
            result.setError(e);
        } finally {
            callback(result, callback);
        }
    }

    @Override
    public void loginByQQ(String account, String qqToken, String openId,
            boolean active, ICallback callback) {
        loginByThirdPart(account, qqToken, openId, active, callback,
                ThirdPartLoginFactory.QQ_CALLBACK);
    }

    @Override
    public void loginBySinaWeibo(String account, String weiboToken, String uId,
            boolean active, ICallback callback) {
        loginByThirdPart(account, weiboToken, uId, active, callback,
                ThirdPartLoginFactory.WEIBO_CALLBACK);
    }

    /**
     * Shared path for QQ, Weibo and Xiaomi logins. It differs from login only in calling
     * loginBy3Part with the provider callback; storage, events and the active flag are handled the
     * same way.
     */
    private void loginByThirdPart(String account, String token, String tokenId,
            boolean active, ICallback callback, OAuthApi.I3PartCallback thirdPartCallback) {
        account = account.toLowerCase();
        Session session = generateEmptySession();
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(account);
        OAuthApi api = new OAuthApi(mService, session);
        try {
            long userId = api.loginBy3Part(token, tokenId, thirdPartCallback);
            result.setResult(userId);
            storeUserId(account, userId);
            Token userToken = api.getSession().getUserToken();
            synchronized (this) {
                KssUser kssUser = KssUser.getUser(mResolver, account);
                kssUser.setToken(userToken.getKey(), userToken.getSecret());
                kssUser.setUserId(userId);
                kssUser.updateLoginDate();
                kssUser.commitChange(mResolver);

                mApis.put(account, api);
                mExpiredAccounts.remove(account);
            }
            api.setAuthListener(getAuthListener(account));
            sendEvent("IAccountService.LOGINED", account, null);
            if (active) {
                setCurrentAccount(account);
            }
        } catch (Throwable e) {
            result.setError(e);
        } finally {
            callback(result, callback);
        }
    }

    @Override
    public void initOathAccount(String account, String appKey,
            String appSecret, String tokenKey, String tokenSecret,
            boolean isRoot, boolean active, ICallback callback) {
        account = account.toLowerCase();
        // isRoot true selects APP_FOLDER, not SYBEDOR.
        Session.Root root = isRoot ? Session.Root.APP_FOLDER : Session.Root.SYBEDOR;
        Session session = new OAuthSession(mService, appKey, appSecret, root);
        session.setTempToken(tokenKey, tokenSecret);
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(account);
        OAuthApi api = new OAuthApi(mService, session);
        try {
            long userId = api.accessToken();
            result.setResult(userId);
            storeUserId(account, userId);
            Token userToken = api.getSession().getUserToken();
            synchronized (this) {
                KssUser kssUser = KssUser.getUser(mResolver, account);
                kssUser.setToken(root, appKey, appSecret,
                        userToken.getKey(), userToken.getSecret());
                kssUser.setUserId(userId);
                kssUser.updateLoginDate();
                kssUser.commitChange(mResolver);

                mApis.put(account, api);
                mExpiredAccounts.remove(account);
            }
            api.setAuthListener(getAuthListener(account));
            sendEvent("IAccountService.LOGINED", account, null);
            if (active) {
                setCurrentAccount(account);
            }
        } catch (Throwable e) {
            result.setError(e);
        } finally {
            callback(result, callback);
        }
    }

    @Override
    public void initAccount(String account, String appKey, String appSecret,
            String key, String secret, boolean isRoot, boolean active) {
        account = account.toLowerCase();

        Session.Root root = isRoot ? Session.Root.APP_FOLDER : Session.Root.SYBEDOR;
        Session session = new OAuthSession(mService, appKey, appSecret, root);
        session.setAuthToken(key, secret);
        OAuthApi api = new OAuthApi(mService, session);
        synchronized (this) {
            KssUser kssUser = KssUser.getUser(mResolver, account);
            kssUser.setToken(root, appKey, appSecret, key, secret);
            kssUser.updateLoginDate();
            kssUser.commitChange(mResolver);

            mApis.put(account, api);
            mExpiredAccounts.remove(account);
        }
        api.setAuthListener(getAuthListener(account));
        sendEvent("IAccountService.LOGINED", account, null);
        if (active) {
            setCurrentAccount(account);
        }
    }

    @Override
    public void logout(String account, ICallback callback) {
        account = account.toLowerCase();
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(account);
        synchronized (this) {
            OAuthApi api = mApis.remove(account);
            mExpiredAccounts.remove(account);
            if (api != null) {
                api.setAuthListener(null);
            }
            KssUser kssUser = KssUser.getUser(mResolver, account);
            kssUser.clean();
            kssUser.commitChange(mResolver);
        }
        sendEvent("IAccountService.LOGOUT", account, null);
        callback(result, callback);
    }

    @Override
    public void delete(String account, ICallback callback) {
        account = account.toLowerCase();
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(account);

        if (LangUtils.equals(account, getCurrentAccount())) {
            setCurrentAccount("");
        }

        synchronized (this) {
            OAuthApi api = mApis.remove(account);
            mExpiredAccounts.remove(account);
            if (api != null) {
                api.setAuthListener(null);
            }
            KssUser kssUser = KssUser.getUser(mResolver, account);
            kssUser.delete(mResolver);
        }
        sendEvent("IAccountService.DELETE", account, null);
        callback(result, callback);
    }

    @Override
    public void requestRegisterSms(final ICallback callback) {
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                Session session = generateEmptySession();
                cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result();
                OAuthApi api = new OAuthApi(mService, session);
                try {
                    Pair<String, String> data = api.requestRegisterSms();
                    result.setResult(data.second);
                    Bundle bundle = result.getBundle();
                    bundle.putString(EXTRA_SMS_CENTER, data.first);
                    bundle.putString(EXTRA_SMS_CONTENT, data.second);
                } catch (Exception e) {
                    result.setError(e);
                } finally {
                    callback(result, callback);
                }
            }
        });
    }

    @Override
    public void tryRegisterbySms(String peerNumber, ICallback callback) {
        Session session = generateEmptySession();
        OAuthApi api = new OAuthApi(mService, session);
        cn.sybedor.android.service.aidl.Result result = null;
        try {
            try {
                SybedorUser user = api.checkSmsRegister(peerNumber);
                String account = TextUtils.isEmpty(user.user_name) ? user.mobile
                        : user.user_name;
                account = account.toLowerCase();
                result = new cn.sybedor.android.service.aidl.Result(account);
                result.setResult(user.user_id);
                Bundle bundle = result.getBundle();
                bundle.putString("IAccountService.MOBILE", user.mobile);
                bundle.putString("IAccountService.PASSWORD", user.password);
                storeUserId(account, user.user_id);

                KssUser kssUser = KssUser.getUser(mResolver, account);
                kssUser.setInfo(user);
                kssUser.commitChange(mResolver);
            } catch (Throwable t) {
                // A failure before the account is known still needs a result object to carry the
                // error.
                if (result == null) {
                    result = new cn.sybedor.android.service.aidl.Result();
                }
                result.setError(t);
            }
        } finally {
            callback(result, callback);
        }
    }

    @Override
    public void changePassword(final String account, final String oldPassword,
            final String newPassword, final ICallback callback) {
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                Bundle param = new Bundle();
                param.putString(EXTRA_OLD_PASSWORD, oldPassword);
                param.putString(EXTRA_NEW_PASSWORD, newPassword);
                doApiAction(ACTION_CHANGE_PASSWORD, account, param, callback);
            }
        });
    }

    @Override
    public long getUserDataSize(final String account) {
        Intent event = new Intent("IAccountService.GET_DATA_SIZE");
        event.putExtra("IKscService.ACCOUNT", account);
        mService.syncSendEvent(this, event);
        return event.getLongExtra("IAccountService.SIZE", 0);
    }

    @Override
    public void cleanUserData(final String account, final boolean safeClean) {
        Intent event = new Intent("IAccountService.CLEAN_DATA");
        event.putExtra("IKscService.ACCOUNT", account);
        // CLEAR_DB is the inverse of safeClean. The same intent is then delivered twice: once
        // synchronously and once through the async event path.
        event.putExtra("IAccountService.CLEAR_DB", !safeClean);
        mService.syncSendEvent(this, event);
        mService.sendEvent(this, event);
    }

    @Override
    public void updateUserInfo(final String account, final ICallback callback) {
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                doApiAction(ACTION_UPDATE_ACCOUNT_INFO, account, null, callback);
            }
        });
    }

    @Override
    public UserInfo getUserInfo(String account) {
        KssUser kssUser = KssUser.getUser(mResolver, account);
        return kssUser.getInfo();
    }

    @Override
    public String[] getUserSession(String account) {
        KssUser kssUser = KssUser.getUser(mResolver, account);
        return kssUser.getUserSession();
    }

    @Override
    public void registAuthExpiredListener(IAuthExpiredListener listener) {
        if (mExpiredListeners != null)
            mExpiredListeners.register(listener);
    }

    @Override
    public void unregistAuthExpiredListener(IAuthExpiredListener listener) {
        if (mExpiredListeners != null)
            mExpiredListeners.unregister(listener);
    }

    @Override
    public void registAccountListener(IAccountListener listener) {
        if (mAccountListeners != null)
            mAccountListeners.register(listener);
    }

    @Override
    public void unregistAccountListener(IAccountListener listener) {
        if (mAccountListeners != null)
            mAccountListeners.unregister(listener);
    }

    @Override
    public void checkin(final String account, final ICallback callback) {
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                doApiAction(ACTION_CHECK_IN, account, null, callback);
            }
        });
    }

    @Override
    public void bindAccount(final String account, final String bindAccount,
            final String password, final ICallback callback) {
        final Bundle extra = new Bundle();
        extra.putString(EXTRA_EMAIL, bindAccount);
        extra.putString("IAccountService.PASSWORD", password);
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                doApiAction(ACTION_BIND_EMAIL, account, extra, callback);
            }
        });
    }

    @Override
    public void assignNewToken(final String account, final ICallback callback) {
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                doApiAction(ACTION_ASSIGN_TOKEN, account, null, callback);
            }
        });
    }

    @Override
    public void bindMobile(final String account, final String mobile,
            final String password, final String code, final ICallback callback) {
        final Bundle extra = new Bundle();
        extra.putString("IAccountService.MOBILE", mobile);
        extra.putString("IAccountService.PASSWORD", password);
        extra.putString(EXTRA_CODE, code);
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                doApiAction(ACTION_BIND_MOBILE, account, extra, callback);
            }
        });
    }

    @Override
    public void deleteSessions(final String account,
            final boolean deleteCurrent, final boolean deleteBroswer,
            final boolean deleteApi, final ICallback callback) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_DELETE_OPEN_API, deleteBroswer);
        bundle.putBoolean(EXTRA_DELETE_API, deleteApi);
        bundle.putBoolean(EXTRA_DELETE_SELF, deleteCurrent);
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                doApiAction(ACTION_DELETE_SESSIONS, account, bundle, callback);
            }
        });
    }

    @Override
    public void authorizedToOther(final String account,
            final String withAccount, final long expiresTime,
            final ICallback callback) {
        final Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY, withAccount);
        bundle.putLong(EXTRA_EXPIRES_TIME, expiresTime);
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                doApiAction(ACTION_AUTHORIZED_OTHER, account, bundle, callback);
            }
        });
    }

    @Override
    public void sendWeiboAfterSign(final String account,
            final String weiboKey, final ICallback callback) {
        final Bundle bundle = new Bundle();
        bundle.putString(EXTRA_WEIBO_TOKEN, weiboKey);
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                doApiAction(ACTION_SEND_WEIBO_TO_ADD_SPACE, account, bundle,
                        callback);
            }
        });
    }

    private void onLogined(String account) {
        // Refreshes account info in the background, then tells every registered account listener.
        // A RemoteException from one listener is ignored so the others still get called.
        updateUserInfo(account, null);
        // Each beginBroadcast must be matched by finishBroadcast; without it the next broadcast on
        // this list cannot start.
        int count = mAccountListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                mAccountListeners.getBroadcastItem(i).onLogined(
                        account);
            } catch (RemoteException e) {
            }
        }
        mAccountListeners.finishBroadcast();
    }

    private void onLogout(String account) {
        int count = mAccountListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                mAccountListeners.getBroadcastItem(i).onLogout(
                        account);
            } catch (RemoteException e) {
            }
        }
        mAccountListeners.finishBroadcast();
    }

    private void onDeleteAccount(String account) {
        int count = mAccountListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                mAccountListeners.getBroadcastItem(i)
                        .onDeleteAccount(account);
            } catch (RemoteException e) {
            }
        }
        mAccountListeners.finishBroadcast();
    }

    private void onCurrentAccountChanged(String last, String current) {
        // Nothing is broadcast when the value did not change.
        if (TextUtils.equals(last, current))
            return;
        int count = mAccountListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                mAccountListeners.getBroadcastItem(i)
                        .onCurrentAccountChanged(last, current);
            } catch (RemoteException e) {
            }
        }
        mAccountListeners.finishBroadcast();
    }

    /**
     * Runs on the API thread after authExpired. Only the first caller that finds the mark still
     * false goes on: it flips the mark to true, so repeated expiry reports for the same account do
     * a single refresh. No mark, or a mark already true, returns at once.
     */
    private void handleExpiredAccount(String account) {
        synchronized (this) {
            Boolean value = mExpiredAccounts.get(account);
            if (value == null || value) {
                return;
            }
            mExpiredAccounts.put(account, true);
        }
        OAuthApi api = getApi(account);
        // Without an authorized session nothing can be refreshed. The mark then stays true and the
        // account counts as expired.
        if (api == null || api.getSession() == null
                || !api.getSession().isAuth())
            return;

        try {
            api.refreshToken();
            synchronized (this) {
                // A successful refresh clears the mark, making the account usable again through
                // getUnexpiredApi.
                mExpiredAccounts.remove(account);
            }
            updateUserInfo(account, null);
        } catch (Exception e) {
            KssUser user = KssUser.getUser(mResolver, account);
            if (user != null) {
                // A failed refresh persists the expired flag in the row, so init marks the account
                // expired again on the next start. Listeners and other apps are then told.
                user.setExpired();
                user.commitChange(mResolver);
                onAccountExpired(account);
            }
        }

    }

    /**
     * Acts only on accounts still present in mApis. It logs the account out, notifies the expiry
     * listeners and sends the auth-failed broadcast with state "auth_invalid".
     */
    private void onAuthFailed(String account) {
        if (!isLogined(account, true)) {
            return;
        }
        logout(account, null);

        if (mExpiredListeners != null) {
            int count = mExpiredListeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    IAuthExpiredListener listener = mExpiredListeners
                            .getBroadcastItem(i);
                    if (listener != null) {
                        listener.onAuthFailed(account);
                    }
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "onAuthFailed return a error", e);
                }
            }
            mExpiredListeners.finishBroadcast();
        }
        sendAuthFailedBroadcase(account, "auth_invalid");
    }

    /**
     * Used once a token refresh has failed. The account stays in mApis, unlike in onAuthFailed; it
     * is announced as expired to events, listeners and a broadcast with state "auth_expired".
     */
    private void onAccountExpired(String account) {
        sendEvent("IAccountService.EXPIRED", account, null);

        if (mExpiredListeners != null) {
            int count = mExpiredListeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    IAuthExpiredListener listener = mExpiredListeners
                            .getBroadcastItem(i);
                    if (listener != null) {
                        listener.onAuthExpired(account);
                    }
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "onAuthExpired return a error", e);
                }
            }
            mExpiredListeners.finishBroadcast();
        }
        sendAuthFailedBroadcase(account, "auth_expired");
    }

    private void sendAuthFailedBroadcase(String account, String state) {
        // The broadcast action name comes from the service Config, so its value depends on the
        // running configuration.
        Config config = ConfigFactory.getConfig(mService);
        String action = config.getAction("AUTH_FAILED");
        Intent intent = new Intent(action);
        intent.putExtra("IKscService.ACCOUNT", account);
        intent.putExtra("IAccountService.AUTH_STATE", state);
        mService.sendBroadcast(intent);
    }

    /**
     * One listener per account, which keeps the stored row in step with the api's tokens.
     */
    private PublicApi.AuthListener getAuthListener(final String account) {
        return new PublicApi.AuthListener() {

            // Called when the api receives new tokens. Writing them to the row lets init restore
            // the session after a restart.
            @Override
            public void onUserTokenChanged(AccessToken token) {
                KssUser kssUser = KssUser.getUser(mResolver, account);
                kssUser.setToken(token.getKey(), token.getSecret());
                kssUser.commitChange(mResolver);
            }

            @Override
            public void onUserTokenInvalid(Token token) {
                KssUser kssUser = KssUser.getUser(mResolver, account);
                Session session = kssUser == null ? null : kssUser
                        .getSession(mService);
                Token userToken = session == null ? null : session
                        .getUserToken();
                if (userToken != null
                        && TextUtils.equals(token.getKey(),
                                userToken.getKey())
                        && TextUtils.equals(token.getSecret(),
                                userToken.getSecret())) {
                    onAuthFailed(account);
                }
            }

        };
    }

    /**
     * Called from outside to report an expired authorization. It marks the account and schedules
     * handleExpiredAccount on the API thread.
     */
    public void authExpired(final String originalAccount) {
        authExpired(originalAccount, true);
    }
    
    /**
     * Empty names are ignored. The name is lower-cased so the mark matches mApis keys. An existing
     * mark is kept as it is, so a true value is never reset to false. With isAsync false it only
     * marks the account.
     */
    private void authExpired(final String originalAccount, boolean isAsync) {
        if (TextUtils.isEmpty(originalAccount)) {
            return;
        }
        final String account = originalAccount.toLowerCase();
        synchronized (this) {
            if (!mExpiredAccounts.containsKey(account)) {
                mExpiredAccounts.put(account, false);
            }
        }
        if (!isAsync) {
            return;
        }
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                handleExpiredAccount(account);
            }
        });
    }

    /**
     * Any key counts, whether it holds false or true.
     */
    public boolean isAuthExpired(String account) {
        synchronized (this) {
            return mExpiredAccounts.containsKey(account.toLowerCase());
        }
    }

    /**
     * Ignores expiry marks. Callers that must skip expired accounts use getUnexpiredApi.
     */
    public synchronized OAuthApi getApi(String account) {
        return mApis.get(account);
    }

    public synchronized OAuthApi getUnexpiredApi(String account) {
        if (mExpiredAccounts.containsKey(account))
            return null;
        return mApis.get(account);
    }

    /**
     * The shared runner for the queued account actions. It looks up the api, dispatches the action
     * and always reports through the callback, except on interrupt.
     */
    private void doApiAction(int action, String account, Bundle args,
            ICallback callback) {
        // The result keeps the account name exactly as passed in. Only the lookup below uses the
        // lower-cased form.
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result(account);
        if (account != null)
            account = account.toLowerCase();
        Throwable exception = null;
        boolean interrupted = false;
        try {
            OAuthApi api = getApi(account);
            // The return still passes through finally, which sets this error on the result and
            // calls the callback.
            if (api == null) {
                exception = new KscRuntimeException(500001, "Account not login");
                return;
            }
            handleApiAction(action, api, account, args, result);
        } catch (InterruptedException e) {
            exception = e;
            interrupted = true;
        } catch (Throwable e) {
            exception = e;
        } finally {
            if (exception != null) {
                result.setError(exception);
                // An IKscError with code 240106 marks the account through authExpired, which then
                // runs handleExpiredAccount on the API thread.
                if (exception instanceof IKscError
                        && ((IKscError) exception).getErrorCode() == 240106) {
                    authExpired(account);
                }
                Log.w(LOG_TAG, "Failed on do ApiAction in AccountServ for action:" + action,
                        exception);
            }
            // An interrupted action reports no result.
            if (!interrupted) {
                callback(result, callback);
            }
        }
    }

    /**
     * Maps an action code to its worker and pulls that worker's arguments from the bundle. A null
     * bundle gives null, false or 0 for each value. An unknown code does nothing, so the callback
     * gets an empty result.
     */
    private void handleApiAction(int action, OAuthApi api, String account,
            Bundle args, cn.sybedor.android.service.aidl.Result result) throws KscException,
            InterruptedException {
        switch (action) {
            case ACTION_UPDATE_ACCOUNT_INFO: {
                doUpdateUserInfo(api, account, result);
                break;
            }
            case ACTION_CHECK_IN: {
                doCheckIn(api, account, result);
                break;
            }
            case ACTION_BIND_EMAIL: {
                String email = args == null ? null : args
                        .getString(EXTRA_EMAIL);
                String password = args == null ? null : args
                        .getString("IAccountService.PASSWORD");
                doBindEmail(api, email, password, result);
                break;
            }
            case ACTION_BIND_MOBILE: {
                String mobile = args == null ? null : args
                        .getString("IAccountService.MOBILE");
                String password = args == null ? null : args
                        .getString("IAccountService.PASSWORD");
                String code = args == null ? null : args.getString(EXTRA_CODE);
                doBindMobile(api, mobile, password, code, result);
                break;
            }
            case ACTION_DELETE_SESSIONS: {
                boolean currentAccount = args == null ? false : args
                        .getBoolean(EXTRA_DELETE_SELF);
                boolean deleteApi = args == null ? false : args
                        .getBoolean(EXTRA_DELETE_API);
                boolean deleteOpenApi = args == null ? false : args
                        .getBoolean(EXTRA_DELETE_OPEN_API);
                doDeleteSessions(api, account, currentAccount, deleteOpenApi,
                        deleteApi, result);
                break;
            }
            case ACTION_ASSIGN_TOKEN: {
                doAssignToken(api, result);
                break;
            }
            case ACTION_AUTHORIZED_OTHER: {
                String withAccount = args == null ? null : args
                        .getString(EXTRA_KEY);
                long expiresTime = args == null ? 0 : args.getLong(
                        EXTRA_EXPIRES_TIME, 0);
                doAuthorizedOther(api, account, withAccount, expiresTime,
                        result);
                break;
            }
            case ACTION_CHANGE_PASSWORD: {
                String oldPassword = args == null ? null : args
                        .getString(EXTRA_OLD_PASSWORD);
                String newPassword = args == null ? null : args
                        .getString(EXTRA_NEW_PASSWORD);
                doChangePassword(api, account, oldPassword, newPassword, result);
                break;
            }
            case ACTION_SEND_WEIBO_TO_ADD_SPACE: {
                String weiboToken = args == null ? null : args
                        .getString(EXTRA_WEIBO_TOKEN);
                doSendWeiboToAddSpace(api, weiboToken, result);
                break;
            }

            case ACTION_UPLOAD_PORTRAIT: {
                String path = args == null ? null : args
                        .getString("IKscService.EXTRA_DATA");
                doUploadPortrait(account, api, path, result);
                break;
            }
        }
    }

    /**
     * Drains the queue one message at a time. The lock is held only while polling, so queueEvent
     * can add work while a message is being handled. Each message is recycled after use and must
     * not be touched afterwards.
     */
    private void dispatchExec() {
        while (true) {
            Message msg;
            synchronized (mEventQueue) {
                msg = mEventQueue.poll();
            }
            if (msg == null)
                break;
            pendingExec(msg);
            msg.recycle();
        }
    }

    private void pendingExec(Message msg) {
        Bundle arg;
        switch (msg.what) {
            // msg.obj holds the optional load listener that loadPhoto put there.
            case EXEC_LOAD_PORTRAIT:
                arg = msg.getData();
                doLoadPhoto(arg.getString("IKscService.ACCOUNT"),
                        arg.getString("IKscService.EXTRA_DATA"),
                        (OnLoadedListener) msg.obj);
                break;
        }
    }

    private interface OnLoadedListener {

        void onLoaded(String url, String account, Uri path);

    }

    /**
     * Downloads the image on an AsyncTask. With no account the bytes go to the private "portrait"
     * directory, named by the URL's hashCode, the same name loadPortrait looks up. With an account
     * they go into the user row through writePhoto. The listener is always called from finally,
     * with a null path on any failure.
     */
    private void doLoadPhoto(final String account, final String url,
            final OnLoadedListener listener) {
        AsyncTask<Void, Void, Void> thread = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ByteArrayOutputStream output = null;
                Uri path = null;
                try {
                    // 32 KB is only the starting buffer size; the stream grows as needed.
                    output = new ByteArrayOutputStream(32 * 1024);
                    HttpUtil.download(url, output);
                    byte[] buffer = output.toByteArray();
                    if (TextUtils.isEmpty(account)) {
                        int hash = url.hashCode();
                        File dir = mService.getDir("portrait", Context.MODE_PRIVATE);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File file = new File(dir, String.valueOf(hash));
                        ByteArrayInputStream input = new ByteArrayInputStream(buffer);
                        FileUtils.writeTo(input, file);
                        FileUtils.cleanTo(dir, 20);
                        path = Uri.fromFile(file);
                    } else {
                        KssUser user = KssUser.getUser(mResolver, account);
                        // The row is committed and its URI reported only when writePhoto returns
                        // true. Otherwise the path stays null.
                        if (user.writePhoto(url, buffer)) {
                            user.commitChange(mResolver);
                            path = user.getUri();
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed downlaod photo for "
                            + account + ", from: " + url, e);
                } finally {
                    MoreCloseables.closeQuietly(LOG_TAG, output);
                    if (listener != null) {
                        listener.onLoaded(url, account, path);
                    }
                }
                return null;
            }

        };
        thread.execute();
    }

    private static final int EXEC_LOAD_PORTRAIT = 1;

    private void updateSpaceInfo(String account, long size) {
        // Zero sizes and empty accounts are ignored. Other sizes are added to the stored
        // quota_used, including negative ones. Example: 1000 used plus a size of 200 stores 1200.
        if (size == 0 || TextUtils.isEmpty(account))
            return;
        account = account.toLowerCase();
        KssUser user = KssUser.getUser(mResolver, account);
        long now = user.getLong("quota_used");
        user.setLong("quota_used", now + size);
        user.commitChange(mResolver);
    }

    /**
     * The user id is saved as a string under the account name in the "ksc_account" preferences,
     * opened with the multi-process flag value.
     */
    private void storeUserId(String account, long userId) {
        SharedPreferences prefs = mService.getSharedPreferences("ksc_account",
                MODE_MULTI_PROCESS);
        prefs.edit().putString(account, String.valueOf(userId)).commit();
    }

    /**
     * Fetches account info, saves it to the row and the id store, and queues a portrait download
     * when the row has no loaded photo. The finally block puts the row's info into the result even
     * when the fetch fails, so an error result can still carry the last stored info.
     */
    private void doUpdateUserInfo(OAuthApi api, String account, cn.sybedor.android.service.aidl.Result result)
            throws KscException, InterruptedException {
        KssUser user = null;
        try {
            user = KssUser.getUser(mResolver, account);
            SybedorUser sybedorUser = api.getAccountInfo();
            if (sybedorUser == null) {
                throw new RuntimeException(
                        "Data not return with unknow reason.");
            }
            user.setInfo(sybedorUser);
            storeUserId(account, sybedorUser.user_id);
            user.commitChange(mResolver);
            if (!user.isPhotoLoaded()) {
                loadPhoto(user.getAccount(), user.getPhotoUrl(), null);
            }
        } finally {
            if (user != null) {
                result.setResult(user.getInfo());
            }
        }
    }

    /**
     * Empty URLs are skipped. The URL, account and listener go into a Message so the work runs
     * later through dispatchExec.
     */
    private void loadPhoto(String account, String url, OnLoadedListener l) {
        if (TextUtils.isEmpty(url))
            return;
        Message msg = Message.obtain(null, EXEC_LOAD_PORTRAIT, l);
        Bundle arg = msg.getData();
        arg.putString("IKscService.ACCOUNT", account);
        arg.putString("IKscService.EXTRA_DATA", url);
        queueEvent(msg);
    }

    /**
     * Adds the message, then sends PENDING_EXEC. onReceiveEvent accepts that event from this
     * object and drains the queue.
     */
    private void queueEvent(Message msg) {
        synchronized (mEventQueue) {
            mEventQueue.offer(msg);
        }
        mService.sendEvent(this, new Intent(ACTION_PENDING_EXEC));
    }

    /**
     * Action codes for handleApiAction's switch. They must stay distinct, or two actions would
     * reach the same case.
     */
    private static final int ACTION_UPDATE_ACCOUNT_INFO = 0;
    private static final int ACTION_CHECK_IN = 1;
    private static final int ACTION_BIND_EMAIL = 2;
    private static final int ACTION_BIND_MOBILE = 3;
    private static final int ACTION_DELETE_SESSIONS = 4;
    private static final int ACTION_ASSIGN_TOKEN = 5;
    private static final int ACTION_AUTHORIZED_OTHER = 6;
    private static final int ACTION_CHANGE_PASSWORD = 7;
    private static final int ACTION_SEND_WEIBO_TO_ADD_SPACE = 8;
    private static final int ACTION_UPLOAD_PORTRAIT = 9;

    private void doCheckIn(OAuthApi api, String account, cn.sybedor.android.service.aidl.Result result)
            throws KscException, InterruptedException {
        SignInfo info = api.checkIn();
        result.setResult(info);
        // Refreshes info in the background after check-in. The result holds the SignInfo, not the
        // refreshed info.
        updateUserInfo(account, null);
    }

    private void doDeleteSessions(OAuthApi api, String account,
            boolean currentAccount, boolean deleteBroswer,
            boolean deleteApi, cn.sybedor.android.service.aidl.Result result) throws KscException,
            InterruptedException {
        // The result is the total number of sessions deleted across the two kinds that were asked
        // for.
        int count = 0;
        if (deleteBroswer) {
            count += doDeleteApiSessions(api, account, currentAccount);
        }
        if (deleteApi) {
            count += doDeleteApiSessions(api, account);
        }
        result.setResult(count);
    }

    /**
     * Pages through the open-API session tokens 100 at a time and deletes each one. When
     * deleteSelf is false, the account's own token is kept.
     */
    private int doDeleteApiSessions(OAuthApi api, String account,
            boolean deleteSelf) throws KscException, InterruptedException {
        int deleted = 0;
        int count = 100;
        int start = 0;
        KssUser user = KssUser.getUser(mResolver, account);
        // Slot 2 of the stored session array is compared with each listed token to find the
        // account's own session.
        String selfToken = user.getUserSession()[2];
        while (true) {
            int deletedBefore = deleted;
            TokenArray array = api.getAllOpenApiSessions(
                    String.valueOf(start), String.valueOf(count));
            int realCount;
            if (array != null) {
                ArrayList<String> list = array.getList();
                realCount = list == null ? 0 : list.size();
                for (int i = 0; i < realCount; i++) {
                    String token = list.get(i);
                    if (!deleteSelf && TextUtils.equals(token, selfToken))
                        continue;
                    api.deleteOpenApiSession(token);
                    deleted++;
                }
            } else {
                realCount = 0;
            }
            // A short page means the list is exhausted. A null answer counts as an empty page.
            if (realCount < count)
                break;
            // Deleted tokens drop out of the server list, so the offset advances only past the
            // tokens that were kept. Example: a full page of 100 with the own token skipped
            // deletes 99 and moves start by 1. If all 100 are deleted, start stays put.
            start += realCount - (deleted - deletedBefore);
        }
        return deleted;
    }

    /**
     * Pages through API sessions by time cursor, starting from "None". Each page's latest time
     * becomes the next cursor. All listed sessions are deleted, and the loop continues while a
     * page comes back full at 100 entries.
     */
    private int doDeleteApiSessions(OAuthApi api, String account)
            throws KscException, InterruptedException {
        int count = 100;
        String lastTime = "None";
        int deleted = 0;
        int rtn;
        do {
            rtn = 0;
            SessionArray array = api.getAllApiSessions(lastTime,
                    String.valueOf(count));
            if (array != null && array.mSessionInfos != null) {
                lastTime = array.mLatestTime;
                ArrayList<SessionInfo> list = array.mSessionInfos;
                rtn = list.size();
                for (int i = 0; i < rtn; i++) {
                    SessionInfo item = list.get(i);
                    api.deleteApiSession(item.mSID);
                    deleted++;
                }
            }
        } while (rtn >= count);
        return deleted;
    }

    private void doAssignToken(OAuthApi api, cn.sybedor.android.service.aidl.Result result) throws KscException,
            InterruptedException {
        // The result holds the new AccessToken from relogin.
        AccessToken token = api.relogin(false, false);
        result.setResult(token);
    }

    private void doAuthorizedOther(OAuthApi api, String account,
            String key, long expiresTime,
            cn.sybedor.android.service.aidl.Result result) throws KscException, InterruptedException {
        api.authorizeTempToken(key, expiresTime);
    }

    /**
     * While the password changes, the account is marked expired without a handler, so
     * getUnexpiredApi returns null for it. The finally block clears the mark whether the change
     * worked or not.
     */
    private void doChangePassword(OAuthApi api, String account,
            String oldPassword, String newPassword, cn.sybedor.android.service.aidl.Result result)
            throws KscException, InterruptedException {
        authExpired(account, false);
        try {
            api.passwd(oldPassword, newPassword);
            try {
                // The api logs in again with the new password. A failure there is wrapped in
                // KscException 220203 with the cause kept.
                api.login(account, newPassword);
            } catch (Exception e) {
                throw new KscException(220203, null, e);
            }
        } finally {
            synchronized (this) {
                mExpiredAccounts.remove(account);
            }
        }
    }

    private void doBindEmail(OAuthApi api, String email, String password,
            cn.sybedor.android.service.aidl.Result result) throws KscException, InterruptedException {
        api.bindAccount(email, password);
    }

    private void doBindMobile(OAuthApi api, String mobile, String password,
            String code, cn.sybedor.android.service.aidl.Result result) throws KscException, InterruptedException {
        api.bindMobile(mobile, password, code);
    }

    private void doSendWeiboToAddSpace(OAuthApi api, String weiboToken,
            cn.sybedor.android.service.aidl.Result result) throws KscException, InterruptedException {
        // A fresh web token is fetched first and passed along with the Weibo token.
        String token = api.getWebToken();
        api.sendWeiboAfterSign(weiboToken, token);
    }

    /**
     * Uploads a portrait. A file that is larger than 480x480 or is neither PNG nor JPEG is first
     * decoded, shrunk if needed, and re-encoded as JPEG at quality 80 into a cache file. After the
     * upload, the URL and the bytes actually sent are stored in the user row.
     */
    private void doUploadPortrait(String account, OAuthApi api, String path,
            cn.sybedor.android.service.aidl.Result result) throws KscException, InterruptedException {
        NetCacheManager cacheManager = NetCacheManager.getInstance(mService,
                true);
        ByteArrayOutputStream output = null;
        File targetFile = null;
        try {
            File file = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only size and type, without allocating pixels. A null
            // outMimeType means the file could not be read as an image.
            BitmapFactory.decodeFile(path, options);
            if (options.outMimeType == null) {
                throw new KscException(501005);
            }
            // && binds tighter than ||, so the type test is "neither PNG nor JPEG". Example: a
            // 300x300 GIF is re-encoded without resizing, and a 400x400 JPEG is sent unchanged.
            boolean scale = options.outHeight > MAX_PORTRAIT_HEIGHT
                    || options.outWidth > MAX_PORTRAIT_WIDTH
                    || !"image/png".equalsIgnoreCase(options.outMimeType)
                    && !"image/jpeg".equalsIgnoreCase(options.outMimeType);
            Bitmap origin = null;
            if (scale) {
                options = new BitmapFactory.Options();
                options.inInputShareable = true;
                options.inPurgeable = true;
                try {
                    // The field is set by reflection only where this Options class has it. Any
                    // failure is ignored and decoding continues.
                    Field field = BitmapFactory.Options.class
                            .getField("inNativeAlloc");
                    field.setBoolean(options, true);
                } catch (Exception e) {
                }
                origin = BitmapFactory.decodeFile(path, options);
                boolean realScale = origin.getHeight() > MAX_PORTRAIT_HEIGHT
                        || origin.getWidth() > MAX_PORTRAIT_WIDTH;
                if (realScale) {
                    // The smaller ratio keeps the aspect within both limits. Example: a 1000x800
                    // (width x height) image gives min(480/800, 480/1000) = 0.48, so it becomes
                    // 480x384.
                    float factor = Math.min((float) MAX_PORTRAIT_HEIGHT
                            / origin.getHeight(), (float) MAX_PORTRAIT_WIDTH
                            / origin.getWidth());
                    Matrix matrix = new Matrix();
                    matrix.setScale(factor, factor);
                    Bitmap next = Bitmap.createBitmap(origin, 0, 0,
                            origin.getWidth(), origin.getHeight(), matrix,
                            true);
                    origin.recycle();
                    origin = next;
                }
                targetFile = cacheManager.assignCache();
                FileOutputStream output2 = null;
                try {
                    targetFile.createNewFile();
                    output2 = new FileOutputStream(targetFile);
                    boolean isOK = origin.compress(
                            Bitmap.CompressFormat.JPEG, 80, output2);
                    // When compress fails, file still points at the original path and that file is
                    // uploaded. On success the stream is closed before upload and nulled, so the
                    // finally block does not close it again.
                    if (isOK) {
                        file = targetFile;
                        MoreCloseables.closeQuietly(LOG_TAG, output2);
                        output2 = null;
                    }
                    origin.recycle();
                } finally {
                    MoreCloseables.closeQuietly(LOG_TAG, output2);
                }
            }
            String url = api.uploadPortrait(file);
            KssUser user = KssUser.getUser(mResolver, account);
            user.setPortraitInfo(url);
            // The uploaded file is read back in full so the row stores exactly the bytes that were
            // sent.
            output = new ByteArrayOutputStream((int) file.length());
            FileUtils.writeTo(file, output);
            if (user.writePhoto(url, output.toByteArray())) {
                user.commitChange(mResolver);
            }
        } catch (IOException e) {
            // IOExceptions are rethrown as KscException for doApiAction to report. The cache file
            // is handed back to NetCacheManager in every case.
            throw KscException.newInstance(e, "Failed on upload portait.");
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, output);
            if (targetFile != null) {
                cacheManager.releaseCache(targetFile);
            }
        }
    }

    /**
     * Returns a copy of the mApis keys. With ignoreExpired true, every account present in
     * mExpiredAccounts is removed, whatever its mark.
     */
    public synchronized String[] getLoginedAccounts(boolean ignoreExpired) {
        if (mApis == null)
            return null;
        HashSet<String> result = new HashSet<String>(mApis.keySet());
        if (ignoreExpired && mExpiredAccounts != null) {
            for (String account : mExpiredAccounts.keySet()) {
                result.remove(account);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public void loginByXiaomi(String account, String xiaomiToken,
            boolean b, ICallback callback) {
        loginByThirdPart(account, xiaomiToken, null, b, callback,
                ThirdPartLoginFactory.XIAOMI_CALLBACK);
    }

    @Override
    public void requestMergeAccount(String account, ICallback callback) {
        account = account.toLowerCase();
        cn.sybedor.android.service.aidl.Result result = new cn.sybedor.android.service.aidl.Result();
        Bundle bundle = result.getBundle();
        OAuthApi exist = getApi(account);
        if (exist == null || exist.getSession() == null
                || !exist.getSession().isAuth()) {
            bundle.putString("email", null);
        } else {
            try {
                String email = exist.requestMergeAccount();
                bundle.putString("email", email);
            } catch (Throwable e) {
                bundle.putString("email", null);
            }
        }
        callback(result, callback);
    }

    @Override
    public void loadPortrait(String url, final ICallback callback) {
        if (TextUtils.isEmpty(url) || callback == null) {
            return;
        }
        Uri result = null;
        int hash = url.hashCode();
        File dir = mService.getDir("portrait", Context.MODE_PRIVATE);
        File f = null;
        if (dir.exists()) {
            f = new File(dir, String.valueOf(hash));
        }
        if (f != null && f.exists()) {
            result = Uri.fromFile(f);
        }
        if (result == null) {
            String where = SQLUtility.getSelection("loaded_portrait_url");
            where = SQLUtility.and(where, SQLUtility.getSelectionWithTemplete("%s NOT NULL", "portrait"));
            String[] args = {url};
            Cursor csr = null;
            try {
                Uri uri = KssUser.getContentUri();
                String[] columns = {"_id"};
                csr = mResolver.query(uri, columns, where, args, null);
                if (csr != null && csr.getCount() > 0) {
                    // The content URI carries the URL as a query parameter rather than naming a
                    // file.
                    result = uri.buildUpon().appendQueryParameter("url", url).build();
                } else {
                    MoreCloseables.closeQuietly(LOG_TAG, csr);
                    csr = null;
                    where = SQLUtility.getSelection("portrait_url");
                    columns = new String[]{"account"};
                    String account = null;
                    csr = mResolver.query(uri, columns, where, args, null);
                    if (csr != null && csr.moveToFirst()) {
                        // The account whose portrait_url matches decides where the download is
                        // stored. Without a match the account stays null and doLoadPhoto stores
                        // the bytes in the hashed cache file.
                        account = csr.getString(csr.getColumnIndex("account"));
                    }
                    // The download answers the callback later through the listener. result stays
                    // null, so the final block below does not answer a second time.
                    loadPhoto(account, url, new OnLoadedListener() {

                        @Override
                        public void onLoaded(String url, String account, Uri path) {
                            cn.sybedor.android.service.aidl.Result ret = new cn.sybedor.android.service.aidl.Result();
                            ret.setResult(path);
                            ret.getBundle().putString("IKscService.EXTRA_DATA", url);
                            callback(ret, callback);
                        }
                    });
                }
            } catch (Exception e) {
            } finally {
                MoreCloseables.closeQuietly(LOG_TAG, csr);
            }
        }
        if (result != null) {
            cn.sybedor.android.service.aidl.Result ret = new cn.sybedor.android.service.aidl.Result();
            ret.setResult(result);
            ret.getBundle().putString("IKscService.EXTRA_DATA", url);
            callback(ret, callback);
        }
    }

    @Override
    public void uploadPortrait(final String account, final String path, final ICallback callback) {
        mService.runOnApiThread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putString("IKscService.EXTRA_DATA", path);
                doApiAction(ACTION_UPLOAD_PORTRAIT, account, data, callback);
            }
        });
    }
    
    /**
     * Bundle keys shared between the public methods that fill a bundle and handleApiAction, which
     * reads it. A key must match on both sides or the value arrives as null or false.
     */
    private static final String EXTRA_SMS_CENTER = "IAccountService.SMS_CENTER";
    private static final String EXTRA_SMS_CONTENT = "IAccountService.SMS_CONTENT";
    private static final String EXTRA_CODE = "KscAccountService.CODE";
    private static final String EXTRA_EMAIL = "KscAccountService.EMAIL";
    private static final String EXTRA_DELETE_SELF = "KscAccountService.DELETE_SELF";
    private static final String EXTRA_DELETE_OPEN_API = "KscAccountService.DELETE_OPEN_API";
    private static final String EXTRA_DELETE_API = "KscAccountService.DELETE_API";
    private static final String EXTRA_EXPIRES_TIME = "KscAccountService.EXPIRES_TIME";
    private static final String EXTRA_KEY = "KscAccountService.KEY";
    private static final String EXTRA_WEIBO_TOKEN = "KscAccountService.WEIBO_TOKEN";
    private static final String EXTRA_OLD_PASSWORD = "KscAccountService.OLD_PASSWORD";
    private static final String EXTRA_NEW_PASSWORD = "KscAccountService.NEW_PASSWORD";

    /**
     * Event name for draining mEventQueue. It is registered in onCreate and handled only when this
     * object sent it.
     */
    private static final String ACTION_PENDING_EXEC = "IAccountService.PENDING_EXEC";

    /**
     * Upper bounds in pixels for uploaded portraits. Larger images are scaled down to fit inside
     * 480x480.
     */
    private static final int MAX_PORTRAIT_HEIGHT = 480;
    private static final int MAX_PORTRAIT_WIDTH = 480;
}
