/*
 * Serves one in-memory SQLite table through the content-provider calls. onCreate builds the
 * database and its raw_contacts table, query runs every request against that table whatever the
 * Uri, and insert adds a row and then notifies observers. The database field is set only in
 * onCreate, so the provider must be created before any query or insert reaches it.
 */
package cn.sybedor.android.service.impl.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

/**
 * Test stand-in for the system contacts provider: only the raw_contacts rows that ContactHelper
 * reads, kept in memory; an insert notifies RawContacts.CONTENT_URI as the real provider does.
 */
public class StandInContactsProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// SQLiteDatabase.create(null) opens a database held only in memory, so its rows last as
		// long as this provider instance.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id INTEGER, version INTEGER NOT NULL DEFAULT 1, display_name TEXT,"
				+ " account_name TEXT, account_type TEXT, data_set TEXT,"
				+ " deleted INTEGER NOT NULL DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("raw_contacts");
		// The Uri is not consulted; projection, selection, arguments and order pass straight to
		// the one table, with no grouping or having clause.
		return qb.query(mDb, projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.insert("raw_contacts", null, values);
		// Observers of RawContacts.CONTENT_URI are told after the row is written and before its
		// Uri is returned.
		getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
		return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
