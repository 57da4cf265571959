/*
 * Builds snapshots of contact-capable account types and the accounts that use them, and serves
 * them to callers of getAccounts and getAccountTypes. The constructor registers for package,
 * external-app, locale, sync-setting and account-update notifications. Each of these leads, on the
 * handler thread, to loadAccountsInBackground. That method collects types from contact sync
 * adapters and extension packages, maps device accounts onto them, sorts them, and swaps four list
 * fields together. Readers block on a one-shot latch until the first load finishes; the latch is
 * then cleared, and later reads never wait.
 */
package cn.sybedor.android.service.impl.telephony;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncAdapterType;
import android.content.SyncStatusObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;

import cn.sybedor.android.service.LooperManager;
import cn.sybedor.android.service.impl.telephony.model.AccountType;
import cn.sybedor.android.service.impl.telephony.model.ContactAccount;
import cn.sybedor.android.service.impl.telephony.model.ExchangeAccountType;
import cn.sybedor.android.service.impl.telephony.model.ExternalAccountType;
import cn.sybedor.android.service.impl.telephony.model.GoogleAccountType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Implementation of AccountTypeManager that loads the contact account types
 * and accounts from the AccountManager and reloads them on package, locale,
 * sync setting and account changes.
 */
class AccountTypeManagerImpl extends AccountTypeManager implements
		OnAccountsUpdateListener, SyncStatusObserver, TelConstants {

	private static final String LOG_TAG = "AccountTypeManagerImpl";

	private static final boolean LOGV = false;

	private static final int MESSAGE_LOAD_DATA = 0;

	private static final int MESSAGE_PROCESS_BROADCAST_INTENT = 1;

	/**
	 * Counted down once at the end of the first load and then set to null; volatile so reader
	 * threads see the null and skip waiting.
	 */
	private volatile CountDownLatch mInitializationLatch = new CountDownLatch(
			1);

	/**
	 * Each reload replaces these references with new fixed-size lists rather than mutating them,
	 * so a list already returned to a caller keeps its contents.
	 */
	private List<ContactAccount> mAccounts = Arrays.<ContactAccount> asList();
	private List<ContactAccount> mContactWritableAccounts = Arrays
			.<ContactAccount> asList();
	private List<AccountType> mReadOnlyAccountTypes = Arrays
			.<AccountType> asList();
	private List<AccountType> mWritableAccountTypes = Arrays
			.<AccountType> asList();

	private Handler mListenerHandler;

	/**
	 * Orders by name, then type, then data set; a null data set sorts before a non-null one.
	 * Example: ("a","t",null) against ("a","t","x") takes the adata == null branch and returns -1.
	 * Entries missing a name or type go after complete ones.
	 */
	private static final Comparator<Account> ACCOUNT_COMPARATOR = new Comparator<Account>() {
		@Override
		public int compare(Account a, Account b) {
			String adata = null;
			if (a instanceof ContactAccount)
				adata = ((ContactAccount) a).dataSet;

			String bdata = null;
			if (b instanceof ContactAccount)
				bdata = ((ContactAccount) b).dataSet;

			final int result;
			// TextUtils.equals treats two nulls as equal, so identical entries with null fields
			// still compare as 0.
			if (TextUtils.equals(a.name, b.name)
					&& TextUtils.equals(a.type, b.type)
					&& TextUtils.equals(adata, bdata)) {
				result = 0;
			} else if (b.name == null || b.type == null) {
				result = -1;
			} else if (a.name == null || a.type == null) {
				result = 1;
			} else {
				// Both have account name/type.
				final int res1 = a.name.compareTo(b.name);
				if (res1 != 0) {
					result = res1;
				} else {
					final int res2 = a.type.compareTo(b.type);
					if (res2 != 0) {
						result = res2;
					} else {
						// Check data set.
						if (adata != null) {
							if (bdata == null) {
								result = 1;
							} else {
								result = adata.compareTo(bdata);
							}
						} else {
							result = -1;
						}
					}
				}
			}
			return result;
		}
	};

	private final Context mContext;

	private final AccountManager mAccountManager;

	/**
	 * Broadcasts arrive on the main thread; the intent is posted so that handling happens on the
	 * handler's looper.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = mListenerHandler.obtainMessage(
					MESSAGE_PROCESS_BROADCAST_INTENT, intent);
			mListenerHandler.sendMessage(msg);
		}
	};

	public AccountTypeManagerImpl(Context context) {
		Looper looper;

		mContext = context;
		mAccountManager = AccountManager.get(mContext);

		// Uses the same looper name that ContactSyncService holds.
		looper = LooperManager.getInstance()
				.holdLooper(this, "TelephoneSync");

		Handler temp = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_LOAD_DATA:
					loadAccountsInBackground();
					break;

				case MESSAGE_PROCESS_BROADCAST_INTENT:
					processBroadcastIntent((Intent) msg.obj);
					break;
				}
			}
		};
		mListenerHandler = temp;

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// not match them.
		filter.addDataScheme("package");
		mContext.registerReceiver(mBroadcastReceiver, filter);

		IntentFilter sdFilter = new IntentFilter();
		sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		mContext.registerReceiver(mBroadcastReceiver, sdFilter);

		IntentFilter langChangeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		mContext.registerReceiver(mBroadcastReceiver, langChangeFilter);

		// false means no immediate callback on registration; updates are delivered on
		// mListenerHandler, so onAccountsUpdated runs on the loader thread.
		mAccountManager.addOnAccountsUpdatedListener(this, mListenerHandler,
				false);
		ContentResolver.addStatusChangeListener(
				ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, this);

		// Queues the first load; until it completes, getAccounts and getAccountTypes block in
		// ensureAccountsLoaded.
		mListenerHandler.sendEmptyMessage(MESSAGE_LOAD_DATA);
	}

	@Override
	public void onStatusChanged(int which) {
		// Sync settings have changed. Reload data.
		mListenerHandler.sendEmptyMessage(MESSAGE_LOAD_DATA);
	}

	/**
	 * The intent's contents are ignored: any registered broadcast triggers a full reload.
	 */
	public void processBroadcastIntent(Intent intent) {
		mListenerHandler.sendEmptyMessage(MESSAGE_LOAD_DATA);
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		// Already on the handler thread here, so it loads directly instead of queuing a message.
		loadAccountsInBackground();
	}

	@Override
	public List<ContactAccount> getAccounts(boolean contactWritableOnly) {
		ensureAccountsLoaded();

		// Returns the current snapshot reference itself.
		return contactWritableOnly ? mContactWritableAccounts : mAccounts;
	}

	@Override
	public List<AccountType> getAccountTypes(boolean writable) {
		ensureAccountsLoaded();

		return writable ? mWritableAccountTypes : mReadOnlyAccountTypes;
	}

	/**
	 * The field is copied into a local so the null check and the await use the same object. After
	 * the first load nulls the field, calls return without any locking. An interrupt does not cut
	 * the wait short; the interrupt status is restored and the wait resumes.
	 */
	void ensureAccountsLoaded() {
		// Note that this is carefully written to avoid locking on every call.
		CountDownLatch latch = mInitializationLatch;
		if (latch != null) {
			while (true) {
				try {
					latch.await();
					return;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Loads accounts and their corresponding account types from the
	 * AccountManager. The loaded data is available through
	 * {@link #getAccountTypes} and {@link #getAccounts}.
	 */
	protected void loadAccountsInBackground() {
		TimingLogger timings = new TimingLogger(LOG_TAG, "loadAccountsInBackground");

		final long startTime = SystemClock.currentThreadTimeMillis();
		final long startTimeWallClock = SystemClock.elapsedRealtime();

		final AccountManager am = mAccountManager;

		// oldAccountTypes gathers the read-only types and oldAccountWritableTypes the writable
		// ones. oldAccountTypesByType indexes both by account type string.
		ArrayList<AccountType> oldAccountTypes = new ArrayList<AccountType>();
		ArrayList<AccountType> oldAccountWritableTypes = new ArrayList<AccountType>();
		HashMap<String, List<AccountType>> oldAccountTypesByType = new HashMap<String, List<AccountType>>();

		Set<String> extensionPackages = new HashSet<String>();

		List<ContactAccount> allAccounts = new ArrayList<ContactAccount>();
		List<ContactAccount> contactWritableAccounts = new ArrayList<ContactAccount>();

		final SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
		final AuthenticatorDescription[] auths = am.getAuthenticatorTypes();
		for (SyncAdapterType sync : syncs) {
			// Only adapters for the contacts authority count, and each must have a matching
			// authenticator to supply its package, label and icon.
			if (!ContactsContract.AUTHORITY.equals(sync.authority)) {
				// Skip sync adapters that don't provide contact data.
				continue;
			}
			// Look for the formatting details provided by each sync adapter.
			final String type = sync.accountType;
			final AuthenticatorDescription auth = findAuthenticator(auths, type);
			if (auth == null) {
				Log.w(LOG_TAG, "No authenticator found for type=" + type
						+ ", ignoring it.");
				continue;
			}
			AccountType accountType;
			// The account type string selects the model class; any type not listed gets a generic
			// external type.
			if ("com.google".equals(type)) {
				accountType = new GoogleAccountType(mContext, auth.packageName);
			} else if ("com.android.exchange".equals(type)) {
				accountType = new ExchangeAccountType(mContext, auth.packageName);
			} else {
				accountType = new ExternalAccountType(mContext,
						auth.packageName, false);
			}
			if (!accountType.isInitialized()) {
				// Skip external account types that couldn't be initialized.
				continue;
			}
			// Type, title and icon always come from the authenticator, overriding whatever the
			// model set.
			accountType.accountType = auth.type;
			accountType.titleRes = auth.labelId;
			accountType.iconRes = auth.iconId;

			addAccountType(accountType, oldAccountTypes,
					oldAccountWritableTypes, oldAccountTypesByType);

			// Collected into a set, so a package named by several types is loaded only once below.
			extensionPackages.addAll(accountType.getExtensionPackageNames());
		}

		if (!extensionPackages.isEmpty()) {
			Log.d(LOG_TAG, "Registering " + extensionPackages.size()
					+ " extension packages");
			for (String extensionPackage : extensionPackages) {
				// Extension types are created with the flag true. They are kept only if they
				// initialized, carry contacts metadata and declare a non-empty account type.
				final ExternalAccountType accountType = new ExternalAccountType(
						mContext, extensionPackage, true);
				if (!accountType.isInitialized()) {
					continue;
				}
				if (!accountType.hasContactsMetadata()) {
					Log.w(LOG_TAG,
							"Skipping extension package "
									+ extensionPackage
									+ " because"
									+ " it doesn't have the CONTACTS_STRUCTURE metadata");
					continue;
				}
				if (TextUtils.isEmpty(accountType.accountType)) {
					Log.w(LOG_TAG,
							"Skipping extension package "
									+ extensionPackage
									+ " because"
									+ " the CONTACTS_STRUCTURE metadata doesn't have the accountType"
									+ " attribute");
					continue;
				}

				addAccountType(accountType, oldAccountTypes,
						oldAccountWritableTypes, oldAccountTypesByType);
			}
		}

		timings.addSplit("Loaded account types");

		// Map in each known account to its account type.
		for (Account account : mAccountManager.getAccounts()) {
			final boolean syncable = ContentResolver.getIsSyncable(account,
					ContactsContract.AUTHORITY) > 0;
			if (syncable) {
				final List<AccountType> accountTypes = oldAccountTypesByType
						.get(account.type);
				if (accountTypes != null) {
					for (AccountType accountType : accountTypes) {
						final ContactAccount accountWithDataSet = new ContactAccount(
								account.name, account.type,
								accountType.dataSet);
						Log.d(LOG_TAG, "Found account: "
								+ accountWithDataSet
								+ (accountType.areContactsWritable() ? " (writable)"
										: " (readonly)"));
						allAccounts.add(accountWithDataSet);
						if (accountType.areContactsWritable()) {
							contactWritableAccounts.add(accountWithDataSet);
						}
					}
				}
			}
		}
		Collections.sort(allAccounts, ACCOUNT_COMPARATOR);
		Collections.sort(contactWritableAccounts, ACCOUNT_COMPARATOR);

		timings.addSplit("Loaded accounts");

		// Fresh fixed-size lists are built from the working lists, and all four fields are
		// assigned inside one synchronized block.
		synchronized (this) {
			mReadOnlyAccountTypes = Arrays.asList(oldAccountTypes
					.toArray(new AccountType[oldAccountTypes.size()]));
			mWritableAccountTypes = Arrays.asList(oldAccountWritableTypes
					.toArray(new AccountType[oldAccountWritableTypes.size()]));
			mAccounts = Arrays.asList(allAccounts
					.toArray(new ContactAccount[allAccounts.size()]));
			mContactWritableAccounts = Arrays.asList(contactWritableAccounts
					.toArray(new ContactAccount[contactWritableAccounts.size()]));
		}
		timings.dumpToLog();

		final long endTimeWallClock = SystemClock.elapsedRealtime();
		final long endTime = SystemClock.currentThreadTimeMillis();

		Log.i(LOG_TAG, "Loaded meta-data for "
				+ (mWritableAccountTypes.size() + mReadOnlyAccountTypes
						.size()) + " account types, " + allAccounts.size()
				+ " accounts in " + (endTimeWallClock - startTimeWallClock)
				+ "ms(wall) " + (endTime - startTime) + "ms(cpu)");

		// Only the first load finds a latch. It counts down after the fields are assigned, so
		// released readers see loaded data.
		if (mInitializationLatch != null) {
			mInitializationLatch.countDown();
			mInitializationLatch = null;
		}
	}

	/**
	 * Each type goes into exactly one of the two lists by writability, and is also appended to the
	 * per-type list. Example: types "x" with data set null and "x" with data set "plus" end up as
	 * a two-element list under key "x".
	 */
	private static void addAccountType(AccountType accountType,
			Collection<AccountType> oldAccountTypes,
			Collection<AccountType> oldAccountWritableTypes,
			Map<String, List<AccountType>> accountTypesByType) {
		if (accountType.areContactsWritable()) {
			oldAccountWritableTypes.add(accountType);
		} else {
			oldAccountTypes.add(accountType);
		}
		List<AccountType> accountsForType = accountTypesByType
				.get(accountType.accountType);
		if (accountsForType == null) {
			accountsForType = new ArrayList<AccountType>();
		}
		accountsForType.add(accountType);
		accountTypesByType.put(accountType.accountType, accountsForType);

		Log.d(LOG_TAG, "Found type: " + accountType);
	}

	/**
	 * Linear search that returns the first authenticator whose type matches, or null when none
	 * does.
	 */
	private static AuthenticatorDescription findAuthenticator(
			AuthenticatorDescription[] auths, String accountType) {
		for (AuthenticatorDescription auth : auths) {
			if (accountType.equals(auth.type)) {
				return auth;
			}
		}
		return null;
	}
}
