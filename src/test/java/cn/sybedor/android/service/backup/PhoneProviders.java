/*
 * Backs the tests' phone data with a single in-memory SQLite database serving five authorities. A
 * uri is mapped to a table or view by its authority and first path segment, and a trailing numeric
 * segment adds an _id condition. Writes aimed at the data view go to its data_rows table. Views
 * derive conversations, canonical addresses, contacts and per-row display names from the base
 * tables, and triggers keep contact ids and data rows in step with raw contacts.
 */
package cn.sybedor.android.service.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Plain stand-ins for the phone's own providers that the sync jobs read and write: SMS and its
 * conversations, the call log, contacts (raw contacts, data, contacts) and the media store's
 * images. Each keeps its rows in an in-memory SQLite table; a path ending in an id names that row.
 */
public class PhoneProviders extends ContentProvider {
    /**
     * Appended to data_rows, so the fifteen data columns exist there and, through d.*, in the data
     * view.
     */
    private static final String DATA = ", data1, data2, data3, data4, data5, data6, data7, data8, data9, data10,"
            + " data11, data12, data13, data14, data15";
    /**
     * Each raw contact becomes its own contact: the insert trigger copies its _id into contact_id,
     * the contacts view lists one row per raw contact sorted by id, and deleting a raw contact
     * deletes its data rows. conversations groups sms by thread, and beside max(date) SQLite takes
     * the snippet from the newest message. The data view adds contact_id, version and
     * display_name, which is the data1 of the same raw contact's vnd.android.cursor.item/name row
     * (StructuredName.CONTENT_ITEM_TYPE).
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address, person, type INTEGER, body,"
                + " subject, date INTEGER)",
        "CREATE VIEW conversations AS SELECT thread_id AS _id, max(date) AS date, count(*) AS message_count,"
                + " body AS snippet, thread_id AS recipient_ids FROM sms GROUP BY thread_id",
        "CREATE VIEW canonical_addresses AS SELECT thread_id AS _id, address FROM sms GROUP BY thread_id",
        "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number, date INTEGER, duration INTEGER, type INTEGER,"
                + " new INTEGER, name, numbertype INTEGER, numberlabel)",
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, deleted INTEGER DEFAULT 0,"
                + " version INTEGER DEFAULT 1, aggregation_mode INTEGER, account_name, account_type)",
        "CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts BEGIN"
                + " UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END",
        "CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN"
                + " DELETE FROM data_rows WHERE raw_contact_id = old._id; END",
        "CREATE TABLE data_rows (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, is_primary INTEGER,"
                + " is_super_primary INTEGER" + DATA + ")",
        "CREATE VIEW data AS SELECT d.*, r.contact_id AS contact_id, r.version AS version,"
                + " (SELECT data1 FROM data_rows n WHERE n.raw_contact_id = d.raw_contact_id"
                + " AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name"
                + " FROM data_rows d JOIN raw_contacts r ON r._id = d.raw_contact_id",
        "CREATE VIEW contacts AS SELECT _id, _id AS sort_key FROM raw_contacts",
        "CREATE TABLE images (_id INTEGER PRIMARY KEY, _data, bucket_display_name, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, _size INTEGER, isprivate INTEGER)",
    };

    private SQLiteDatabase mDb;

    /** Installs the stand-ins under the authorities that the phone's providers have. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        // The authorities are separated by semicolons, so the one instance answers all five of
        // them and every table shares mDb.
        info.authority = "sms;mms-sms;call_log;com.android.contacts;media";
        Robolectric.buildContentProvider(PhoneProviders.class).create(info);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lasts only as long as this provider.
        mDb = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            mDb.execSQL(sql);
        }
        return true;
    }

    /** The table of a uri: sms, conversations, canonical_addresses, calls, raw_contacts, data, contacts, images. */
    private static String table(Uri uri) {
        String authority = uri.getAuthority();
        // With no path segment, the table name is empty.
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (authority.equals("sms")) return "sms";
        if (authority.equals("mms-sms")) return first.replace('-', '_');
        if (authority.equals("media")) return "images";
        // call_log and com.android.contacts use the first segment as it stands: calls,
        // raw_contacts, data, contacts.
        return first;
    }

    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return selection;
        String id = "_id=" + ContentUris.parseId(uri);
        // For example, raw_contacts/7 with "deleted=0" gives "(deleted=0) AND _id=7"; the
        // parentheses keep an OR in the selection from bypassing the id test.
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    private static String writable(String table) {
        // data is a view, so inserts, updates and deletes go to data_rows instead.
        return table.equals("data") ? "data_rows" : table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(writable(table(uri)), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(writable(table(uri)), where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (table(uri).equals("raw_contacts")) {
            // Raises version under the same condition before the values are applied, so each
            // update of a raw contact adds one to the version that the data view reports.
            mDb.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE " + where(uri, selection),
                    selectionArgs == null ? new Object[0] : selectionArgs);
        }
        return mDb.update(writable(table(uri)), values, where(uri, selection), selectionArgs);
    }
}
