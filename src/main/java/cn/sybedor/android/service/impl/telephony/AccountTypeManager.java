package cn.sybedor.android.service.impl.telephony;

import android.content.Context;
import android.util.Log;

import cn.sybedor.android.service.impl.telephony.model.AccountType;
import cn.sybedor.android.service.impl.telephony.model.ContactAccount;

import java.util.List;

/**
 * Interface for managing the account types.
 */
public abstract class AccountTypeManager {
	private static final String LOG_TAG = "AccountTypeManager";

	public static final String ACCOUNT_TYPE_SERVICE = "AccountTypesService";

	private static AccountTypeManager sInstance;

	/**
	 * Returns an instance of the {@link AccountTypeManager}
	 */
	public static AccountTypeManager getInstance(Context context) {
		// Lookup goes through the application context so every caller resolves the same service no
		// matter which context it passes.
		Context applicationContext = context.getApplicationContext();

		AccountTypeManager accountTypes = (AccountTypeManager) applicationContext
				.getSystemService(ACCOUNT_TYPE_SERVICE);

		// When the context offers no such service, fall back to the process-wide singleton; the
		// error log marks that fallback, but callers still get a usable manager.
		if (accountTypes == null) {
			accountTypes = createAccountTypeManager(applicationContext);
			Log.e(LOG_TAG, "No account type service in context: "
					+ applicationContext);
		}
		return accountTypes;
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static synchronized AccountTypeManager createAccountTypeManager(
			Context context) {
		if (sInstance == null) {
			sInstance = new AccountTypeManagerImpl(context);
		}
		return sInstance;
	}

	/**
	 * List all the eligible {@link ContactAccount}s. If
	 * <code>contactWritableOnly</code> is true, only return the ones are
	 * contact writable.
	 */
	public abstract List<ContactAccount> getAccounts(boolean contactWritableOnly);

	/**
	 * List of all the eligible Account types. If <code>writable</code> is true,
	 * only return the writable account types.
	 */
	public abstract List<AccountType> getAccountTypes(boolean writable);
}
