package cn.sybedor.android.service.impl.telephony;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import cn.sybedor.android.provider.contact.ContactSyncData;
import cn.sybedor.android.service.impl.telephony.model.ContactAccount;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.SQLUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the contact_sync rows of one client account in step with the raw contacts of the
 * contact accounts that the AccountTypeManager loaded. A row's sid comes from
 * ContactAccount.genSourceID over the raw contact id, cid is its contact id and cver its version.
 */
public class ContactHelper {
	private static final String LOG_TAG = "ContactHelper";

	private static final String[] PROJECTION = { RawContacts._ID, RawContacts.CONTACT_ID,
			RawContacts.VERSION, RawContacts.DISPLAY_NAME_PRIMARY };

	/**
	 * Writes a new row for every raw contact of the loaded accounts.
	 */
	public static void initLocal(AccountTypeManager manager, ContentResolver cr, String client) {
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		for (ContactAccount account : manager.getAccounts(false)) {
			readRawContacts(cr, client, account, rows);
		}
		ContactSyncData.insert(cr, client, rows);
	}

	/**
	 * Adds rows for new raw contacts, updates the version of changed ones and retires the rows
	 * whose raw contact is gone. Before the rows were first compared with the cloud
	 * (inited false) a change keeps a row new and a removal drops the row; after that they are
	 * marked modified and deleted. A failed read of an account's raw contacts changes no row.
	 */
	public static void scanChanges(AccountTypeManager manager, ContentResolver cr, String client,
			boolean inited) {
		HashMap<String, ContactSyncData> known = new HashMap<String, ContactSyncData>();
		Cursor cursor = cr.query(ContactSyncData.getAccountUri(client), null,
				SQLUtility.getSelectionWithTemplete("%s<>?", ContactSyncData.STATE),
				new String[] { String.valueOf(ContactSyncData.STATE_DELETED) }, null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				ContactSyncData row = new ContactSyncData(cursor);
				known.put(row.getString(ContactSyncData.SOURCE_ID), row);
			}
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, cursor);
		}

		ArrayList<ContentValues> current = new ArrayList<ContentValues>();
		for (ContactAccount account : manager.getAccounts(false)) {
			if (!readRawContacts(cr, client, account, current)) return;
		}
		ArrayList<ContentValues> added = new ArrayList<ContentValues>();
		for (ContentValues values : current) {
			ContactSyncData row = known.remove(values.getAsString(ContactSyncData.SOURCE_ID));
			if (row == null) {
				added.add(values);
			} else if (row.getInt(ContactSyncData.CONTACT_VERSION)
					!= values.getAsInteger(ContactSyncData.CONTACT_VERSION)) {
				ContentValues change = new ContentValues(4);
				change.put(ContactSyncData.CONTACT_ID, values.getAsInteger(ContactSyncData.CONTACT_ID));
				change.put(ContactSyncData.CONTACT_VERSION,
						values.getAsInteger(ContactSyncData.CONTACT_VERSION));
				change.put(ContactSyncData.DISPLAY_NAME,
						values.getAsString(ContactSyncData.DISPLAY_NAME));
				if (inited) {
					change.put(ContactSyncData.STATE, ContactSyncData.STATE_MODIFIED);
				}
				cr.update(rowUri(client, row), change, null, null);
			}
		}
		for (ContactSyncData row : known.values()) {
			if (inited) {
				ContentValues change = new ContentValues(1);
				change.put(ContactSyncData.STATE, ContactSyncData.STATE_DELETED);
				cr.update(rowUri(client, row), change, null, null);
			} else {
				cr.delete(rowUri(client, row), null, null);
			}
		}
		ContactSyncData.insert(cr, client, added);
	}

	private static Uri rowUri(String client, ContactSyncData row) {
		return ContentUris.withAppendedId(ContactSyncData.getAccountUri(client), row.getId());
	}

	private static boolean readRawContacts(ContentResolver cr, String client,
			ContactAccount account, ArrayList<ContentValues> out) {
		String selection = SQLUtility.and(
				SQLUtility.getSelectionAnd(RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE),
				RawContacts.DATA_SET + (account.dataSet == null ? " IS NULL" : "=?"),
				RawContacts.DELETED + "=0");
		String[] args = account.dataSet == null
				? new String[] { account.name, account.type }
				: new String[] { account.name, account.type, account.dataSet };
		Cursor cursor = null;
		try {
			cursor = cr.query(RawContacts.CONTENT_URI, PROJECTION, selection, args, null);
			while (cursor != null && cursor.moveToNext()) {
				String name = cursor.getString(3);
				out.add(ContactSyncData.getValues(client, cursor.getInt(1), cursor.getInt(2),
						account, cursor.getString(0), "", ContactSyncData.STATE_NEW, true,
						name, name == null ? 0 : name.hashCode()));
			}
		} catch (RuntimeException e) {
			Log.w(LOG_TAG, "Failed to read raw contacts of " + account, e);
			return false;
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, cursor);
		}
		return true;
	}
}
