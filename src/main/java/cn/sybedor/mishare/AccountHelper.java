/*
 * Wraps the platform AccountManager for one fixed account type and always uses the first account
 * of that type that it finds. A single shared instance caches the account name and an auth token.
 * initAuthToken fills them, adding an account first when none exists, and invalidateAuthToken
 * drops the token and fetches a new one. getAccountToken then hands out the first comma-separated
 * part of the cached token.
 */
package cn.sybedor.mishare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

public class AccountHelper {

	private final static String LOG_TAG = "AccountHelper";
	private final static String XIAOMI_KEY_ACCOUNT_TYPE = "com.xiaomi";
	private final static String SYBEDOR_AUTHTOKEN_TYPE = "sybedor";
	private AccountManager mAccountManager;
	private String mAccountName;
	private String mAuthToken;
	private Context mContext;
	
	private AccountHelper(Context context) {
		mContext = context;
		mAccountManager = AccountManager.get(mContext);
		// The account name is read at construction, so it reflects the accounts present at first
		// use until initAccount or initAuthToken runs again.
		initAccount(context);
	}
	
	private static AccountHelper mAccountHelperInstance;
	
	/**
	 * Creates the instance lazily on first use. The Context passed on that first call is kept for
	 * the instance's lifetime, and contexts passed later are ignored.
	 */
	public static AccountHelper getInstance(Context context) {
		if(mAccountHelperInstance == null) {
			mAccountHelperInstance = new AccountHelper(context);
		}
		return mAccountHelperInstance;
	}
	
	/**
	 * 取得当前账户名称
	 * 
	 * @param context
	 */
	public void initAccount(Context context) {
		Account[] accounts = mAccountManager.getAccountsByType(XIAOMI_KEY_ACCOUNT_TYPE);
		// With no account of the type present, the previously cached name is left unchanged.
		if(accounts.length > 0) {
			mAccountName = accounts[0].name;
		}
	}
	
	/**
	 * 根据当前登录小米账号设置AuthToken
	 * 没有小米账号时，先添加账号
	 * 
	 * @param activity
	 */
	public void initAuthToken(final Activity activity) {
		Account[] accounts = mAccountManager.getAccountsByType(XIAOMI_KEY_ACCOUNT_TYPE);
		// No account yet: the cached values are cleared and the platform add-account flow is
		// started with the given activity.
		if(accounts.length == 0) {
			mAccountName = null;
			mAuthToken = null;
			final AccountManagerFuture<Bundle> future = mAccountManager
					.addAccount(XIAOMI_KEY_ACCOUNT_TYPE, SYBEDOR_AUTHTOKEN_TYPE,
							null, null, activity, null, null);
			// getResult blocks until the user finishes the flow, so the wait runs on a new thread.
			// Name and token are set when that thread completes, not when this method returns.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Bundle bnd = future.getResult();
						final String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
						// An empty account name from the flow leaves both cached values null.
						if(!TextUtils.isEmpty(accountName)) {
							final Account account = new Account(accountName, bnd.getString(AccountManager.KEY_ACCOUNT_TYPE));
							final AccountManagerFuture<Bundle> f = mAccountManager.getAuthToken(account, SYBEDOR_AUTHTOKEN_TYPE, null, 
									(Activity) mContext, null, null);
							mAccountName = account.name;
							mAuthToken = f.getResult().getString(AccountManager.KEY_AUTHTOKEN);
						}
					} catch (OperationCanceledException e) {
						// Cancel, authenticator and I/O failures are only logged. If the failure
						// comes from the token request, the name is already cached while the token
						// stays null.
						Log.e(LOG_TAG, "error", e);
					} catch (AuthenticatorException e) {
						Log.e(LOG_TAG, "error", e);
					} catch (IOException e) {
						Log.e(LOG_TAG, "error", e);
					}
				}
			}).start();
		}else {
			final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(accounts[0], SYBEDOR_AUTHTOKEN_TYPE, 
					null, activity, null, null);
			mAccountName = accounts[0].name;
			// In this branch getResult blocks the calling thread until the token arrives. On
			// failure the name is already cached and the token keeps its previous value.
			try {
				mAuthToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
			} catch (OperationCanceledException e) {
				Log.e(LOG_TAG, "error", e);
			} catch (AuthenticatorException e) {
				Log.e(LOG_TAG, "error", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "error", e);
			}
		}
	}
	
	/**
	 * auth token invalid
	 * 
	 * @param activity
	 */
	public void invalidateAuthToken(Activity activity) {
		Log.i(LOG_TAG, "invalidate auto token");
		// Removes the token from AccountManager's cache so the following initAuthToken asks the
		// authenticator for a new one rather than getting the same value back.
		mAccountManager.invalidateAuthToken(XIAOMI_KEY_ACCOUNT_TYPE, mAuthToken);
		mAuthToken = null;
		initAuthToken(activity);
	}
	
	public String getAccountToken() {
		if(!TextUtils.isEmpty(mAuthToken)) {
			// The token must have exactly two comma-separated parts: "abc,xyz" yields "abc". "abc"
			// and "a,b,c" yield null, and so does "abc,", because split drops the trailing empty
			// part.
			String[] pToken = mAuthToken.split(",");
			if(pToken.length == 2) {
				return pToken[0];
			}
		}
		return null;
	}
	
	public String getAccountName() {
		// Queries AccountManager afresh on each call instead of returning the cached mAccountName.
		Account[] accounts = mAccountManager.getAccountsByType(XIAOMI_KEY_ACCOUNT_TYPE);
		if(accounts.length > 0) {
			return accounts[0].name;
		}
		return null;
	}
	
	public boolean hasXiaomiAccount() {
		Account[] accounts = mAccountManager.getAccountsByType(XIAOMI_KEY_ACCOUNT_TYPE);
		if(accounts.length > 0) {
			return true;
		}
		return false;
	}
}
