/*
 * Builds an account manager with one account whose type has a syncable contacts sync adapter, and
 * registers StandInContactsProvider for the contacts authority. Then it starts LibraryJobHost for
 * contact_sync. The test adds one raw contact from that account and one from an account type with
 * no adapter. It waits until the signed-in account's contact_sync rows appear and expects exactly
 * one row, the first contact's.
 */
package cn.sybedor.android.service.impl.telephony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import cn.sybedor.android.provider.contact.ContactSyncData;
import cn.sybedor.android.service.LibraryJobHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * Local contact tracking: raw contacts of the contact accounts that sync with a loaded
 * account type become contact_sync rows of the signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTrackingTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private LibraryJobHost mHost;

    @Before
    public void setUp() throws Exception {
        // The system's sync settings service, which Robolectric leaves out: it takes the listener
        // that AccountTypeManagerImpl adds and does nothing.
        Class<?> contentService = Class.forName("android.content.IContentService");
        // Each method of the proxy returns null, which only suits methods with void or object
        // results; one with a primitive result would throw.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService",
                Proxy.newProxyInstance(contentService.getClassLoader(),
                        new Class<?>[] { contentService }, (proxy, method, args) -> null));
        // Cleared so that AccountTypeManager is built again from the accounts and sync adapters
        // set up below.
        ReflectionHelpers.setStaticField(AccountTypeManager.class, "sInstance", null);

        Account google = new Account("ann@gmail.com", "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAuthenticator(
                new AuthenticatorDescription("com.google", "com.google.android.gsf", 0, 0, 0, 0));
        shadowOf(accounts).addAccount(google);
        // Declares a contacts sync adapter for the one account type, so only accounts of that type
        // count as syncing contacts.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true) });
        ContentResolver.setIsSyncable(google, ContactsContract.AUTHORITY, 1);
        // Registered before the host starts, so the sub-service reads from this provider from its
        // first query.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);

        mHost = new LibraryJobHost(mFolder.newFolder(), "contact_sync");
    }

    @After
    public void tearDown() {
        mHost.stop();
        // Cleared so the proxy set in setUp does not carry over into the next test.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", null);
    }

    private void addRawContact(String accountName, String accountType, String name) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, accountName);
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
        mHost.app.getContentResolver().insert(RawContacts.CONTENT_URI, values);
    }

    /**
     * Rows ordered by _id, each written as account/display_name/state and joined by spaces; an
     * empty string means no row yet.
     */
    private String rows() {
        Cursor c = mHost.app.getContentResolver().query(
                ContactSyncData.getAccountUri(LibraryJobHost.ACCOUNT), null, null, null, "_id");
        StringBuilder result = new StringBuilder();
        while (c.moveToNext()) {
            result.append(c.getString(c.getColumnIndex("account"))).append('/')
                    .append(c.getString(c.getColumnIndex("display_name"))).append('/')
                    .append(c.getInt(c.getColumnIndex("state"))).append(' ');
        }
        c.close();
        return result.toString().trim();
    }

    @Test
    public void addedRawContactBecomesContactSyncRow() throws Exception {
        addRawContact("ann@gmail.com", "com.google", "Carl");
        // This account type has no sync adapter, so its contact must not become a row.
        addRawContact("x@other.example", "com.other", "Dora");

        mHost.waitUntil("row written", () -> !rows().isEmpty());
        assertEquals("ann@gmail.com/Carl/0", rows());
    }
}
