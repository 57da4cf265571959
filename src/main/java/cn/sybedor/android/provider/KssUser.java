/*
 * Keeps one account's login tokens, profile, quota and portrait as a row of the kss_user table,
 * reached through a content URI under KssProvider. Each KssUser holds the stored row in values and
 * edits not yet written in changedValues. Setters compare against the stored copy, getters prefer
 * the pending copy, and commitChange inserts or updates the row and then merges the edits into
 * values. The static getUser and getUserList build instances from query cursors, and BUILDER
 * creates and upgrades the schema. The expected order is getUser, then setters, then commitChange;
 * sync re-reads a saved row, and delete removes it.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.sdk.model.SybedorUser;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.aidl.UserInfo;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.OAuthTimeUtils;
import cn.sybedor.android.utils.SQLUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.LangUtils;

public class KssUser implements BaseColumns {

    /**
     * Built on the first call to getContentUri and reused afterwards, so every later URI in this
     * class comes from the same base.
     */
    private static Uri sContentUri = null;

    public static Uri getContentUri() {
        if (null == sContentUri) {
            sContentUri = Uri.withAppendedPath(KssProvider.getContentUri(),
                    CONTENT_NAME);
        }
        return sContentUri;
    }

    private static final String LOG_TAG = "KssUser";

    public static final String DATABASE = "kssuser.db";

    /**
     * Must match the highest step handled in updateTable, which stops at the check for versions up
     * to 4, the portrait columns added for version 5.
     */
    public static final int DATABASE_VERSION = 5;

    public static final String CONTENT_NAME = "user";

    public static final String TABLE_NAME = "kss_user";

    public static final String ACCOUNT = "account";

    static final String ROOT = "root";

    static final String CTOKEN = "cus_token";

    static final String CSECRET = "cus_secret";

    static final String TOKEN = "token";

    static final String SECRET = "secret";

    public static final String TOKEN_TIME = "token_time";

    static final String EXPIRED = "expired";

    public static final String USER_ID = "user_id";

    public static final String USER_NAME = "user_name";

    static final String MAX_FILE_SIZE = "max_file_size";

    public static final String QUOTA_TOTAL = "quota_total";

    public static final String QUOTA_USED = "quota_used";

    static final String QUOTA_RECYCLED = "quota_recycled";

    static final String LAST_LOGIN_DATE = "last_login_date";

    public static final String PHONE_NUMBER = "phone_number";
    public static final String E_MAIL = "e_mail";
    public static final String PORTRAIT_URL = "portrait_url";
    public static final String LOADED_PORTRAIT_URL = "loaded_portrait_url";
    public static final String PORTRAIT = "portrait";

    /**
     * createTable writes the full version 5 schema in one statement, so a fresh install never runs
     * updateTable. ACCOUNT is unique and not null, which lets getUser look up at most one row per
     * account.
     */
    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();
            builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            builder.append(ACCOUNT).append(" TEXT NOT NULL UNIQUE, ");
            builder.append(ROOT).append(" TEXT, ");
            builder.append(CTOKEN).append(" TEXT, ");
            builder.append(CSECRET).append(" TEXT, ");

            builder.append(TOKEN).append(" TEXT, ");
            builder.append(SECRET).append(" TEXT, ");
            builder.append(USER_ID).append(" LONG, ");
            builder.append(USER_NAME).append(" TEXT, ");
            builder.append(MAX_FILE_SIZE).append(" LONG, ");
            builder.append(QUOTA_TOTAL).append(" LONG, ");
            builder.append(QUOTA_USED).append(" LONG, ");
            builder.append(QUOTA_RECYCLED).append(" LONG, ");
            builder.append(LAST_LOGIN_DATE).append(" LONG, ");
            builder.append(PHONE_NUMBER).append(" TEXT ,"); // V2
            builder.append(E_MAIL).append(" TEXT, ");
            builder.append(TOKEN_TIME).append(" LONG, ");
            builder.append(EXPIRED).append(" INTEGER, ");
            builder.append(PORTRAIT_URL).append(" TEXT, ");
            builder.append(LOADED_PORTRAIT_URL).append(" TEXT, ");
            builder.append(PORTRAIT).append(" BLOB "); // V5

            SQLUtility.createTable(db, TABLE_NAME, builder.toString());
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // The checks are independent ifs rather than else-ifs, so an old database runs every
            // later step in turn. For example, oldVersion 3 skips the first two blocks and then
            // adds EXPIRED and the three portrait columns.
            if (oldVersion <= 1) {
                SQLUtility.addColumn(db, TABLE_NAME, PHONE_NUMBER, "TEXT");
                SQLUtility.addColumn(db, TABLE_NAME, E_MAIL, "TEXT");
            }
            if (oldVersion <= 2) {
                SQLUtility.addColumn(db, TABLE_NAME, TOKEN_TIME, "LONG");
                ContentValues values = new ContentValues();
                // Rows that already hold a token get a non-zero TOKEN_TIME right away. The new
                // column would otherwise read back as 0 through getLong.
                values.put(TOKEN_TIME, OAuthTimeUtils.currentTime());

                // stamp every row that already holds a token with the current time
                String where = SQLUtility.getSelectionWithTemplete("%s>?", TOKEN);
                db.update(TABLE_NAME, 
                        values,
                        where, 
                        new String[] { "" });
            }
            if (oldVersion <= 3) {
                SQLUtility.addColumn(db, TABLE_NAME, EXPIRED, "INTEGER");
            }
            if (oldVersion <= 4) {
                SQLUtility.addColumn(db, TABLE_NAME, PORTRAIT_URL, "TEXT");
                SQLUtility.addColumn(db, TABLE_NAME, LOADED_PORTRAIT_URL,
                        "TEXT");
                SQLUtility.addColumn(db, TABLE_NAME, PORTRAIT, "BLOB");
            }
            // Always reports success; any exception thrown by addColumn or update passes straight
            // up to the caller.
            return true;
        }
    };

    /**
     * -1 marks an instance with no stored row, and commitChange then inserts instead of updating.
     * sync and delete also put it back to -1.
     */
    private long id = -1;

    /**
     * Snapshot of the row as last read or committed; setters compare against it to decide whether
     * a change is real.
     */
    private final ContentValues values = new ContentValues();

    /**
     * Edits not yet written; only these keys are sent by commitChange.
     */
    private final ContentValues changedValues = new ContentValues();

    /**
     * Selection on ACCOUNT with one bound argument, used by getUser with the lowercased account.
     */
    private static final String WHERE = SQLUtility.getSelection(ACCOUNT);

    /**
     * Copies every column except PORTRAIT, so the photo blob is never held in values.
     * getColumnIndexOrThrow throws if the cursor lacks any listed column, so the cursor must come
     * from a query for all columns.
     */
    public KssUser(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndexOrThrow(_ID));
        values.put(ACCOUNT,
                cursor.getString(cursor.getColumnIndexOrThrow(ACCOUNT)));
        values.put(ROOT,
                cursor.getString(cursor.getColumnIndexOrThrow(ROOT)));
        values.put(CTOKEN,
                cursor.getString(cursor.getColumnIndexOrThrow(CTOKEN)));
        values.put(CSECRET,
                cursor.getString(cursor.getColumnIndexOrThrow(CSECRET)));
        values.put(TOKEN,
                cursor.getString(cursor.getColumnIndexOrThrow(TOKEN)));
        values.put(SECRET,
                cursor.getString(cursor.getColumnIndexOrThrow(SECRET)));
        values.put(
                TOKEN_TIME,
                cursor.getLong(cursor.getColumnIndexOrThrow(TOKEN_TIME)));
        values.put(
                EXPIRED,
                cursor.getInt(cursor.getColumnIndexOrThrow(EXPIRED)));

        values.put(USER_ID,
                cursor.getLong(cursor.getColumnIndexOrThrow(USER_ID)));
        values.put(USER_NAME,
                cursor.getString(cursor.getColumnIndexOrThrow(USER_NAME)));
        values.put(
                MAX_FILE_SIZE,
                cursor.getLong(cursor
                        .getColumnIndexOrThrow(MAX_FILE_SIZE)));
        values.put(
                QUOTA_TOTAL,
                cursor.getLong(cursor.getColumnIndexOrThrow(QUOTA_TOTAL)));
        values.put(
                QUOTA_USED,
                cursor.getLong(cursor.getColumnIndexOrThrow(QUOTA_USED)));
        values.put(
                QUOTA_RECYCLED,
                cursor.getLong(cursor
                        .getColumnIndexOrThrow(QUOTA_RECYCLED)));
        values.put(
                LAST_LOGIN_DATE,
                cursor.getLong(cursor
                        .getColumnIndexOrThrow(LAST_LOGIN_DATE)));
        values.put(PHONE_NUMBER,
                cursor.getString(cursor.getColumnIndexOrThrow(PHONE_NUMBER)));
        values.put(E_MAIL,
                cursor.getString(cursor.getColumnIndexOrThrow(E_MAIL)));
        values.put(PORTRAIT_URL,
                cursor.getString(cursor.getColumnIndexOrThrow(PORTRAIT_URL)));
        values.put(LOADED_PORTRAIT_URL,
                cursor.getString(cursor.getColumnIndexOrThrow(LOADED_PORTRAIT_URL)));
    }

    /**
     * The account is lowercased here and in getUser, so lookups are case-insensitive in effect. It
     * goes into changedValues with id left at -1, so the first commitChange inserts a new row
     * carrying the account.
     */
    private KssUser(String account) {
        changedValues.put(ACCOUNT, account.toLowerCase());
    }

    /**
     * Re-reads the stored row by id and overwrites values, but leaves changedValues untouched, so
     * pending edits still win in the getters. Unsaved instances are skipped.
     */
    protected void sync(ContentResolver cr) {
        if (id < 0)
            return;
        Cursor result = cr.query(ContentUris.withAppendedId(getContentUri(),
                id), null, null, null, null);
        try {
            // If the row no longer exists, the snapshot is wiped and id reset, so a later
            // commitChange inserts the pending edits as a new row.
            if (result.moveToFirst()) {
                values.put(ACCOUNT,
                        result.getString(result.getColumnIndexOrThrow(ACCOUNT)));
                values.put(ROOT,
                        result.getString(result.getColumnIndexOrThrow(ROOT)));
                values.put(CTOKEN,
                        result.getString(result.getColumnIndexOrThrow(CTOKEN)));
                values.put(CSECRET,
                        result.getString(result.getColumnIndexOrThrow(CSECRET)));
                values.put(TOKEN,
                        result.getString(result.getColumnIndexOrThrow(TOKEN)));
                values.put(SECRET,
                        result.getString(result.getColumnIndexOrThrow(SECRET)));
                values.put(
                        TOKEN_TIME,
                        result.getLong(result
                                .getColumnIndexOrThrow(TOKEN_TIME)));
                values.put(
                        EXPIRED,
                        result.getInt(result
                                .getColumnIndexOrThrow(EXPIRED)));

                values.put(USER_ID,
                        result.getLong(result.getColumnIndexOrThrow(USER_ID)));
                values.put(USER_NAME, result.getString(result
                        .getColumnIndexOrThrow(USER_NAME)));
                values.put(MAX_FILE_SIZE, result.getLong(result
                        .getColumnIndexOrThrow(MAX_FILE_SIZE)));
                values.put(QUOTA_TOTAL,
                        result.getLong(result
                                .getColumnIndexOrThrow(QUOTA_TOTAL)));
                values.put(QUOTA_USED,
                        result.getLong(result
                                .getColumnIndexOrThrow(QUOTA_USED)));
                values.put(QUOTA_RECYCLED, result.getLong(result
                        .getColumnIndexOrThrow(QUOTA_RECYCLED)));
                values.put(LAST_LOGIN_DATE, result.getLong(result
                        .getColumnIndexOrThrow(LAST_LOGIN_DATE)));
                values.put(PHONE_NUMBER, result.getString(result
                        .getColumnIndexOrThrow(PHONE_NUMBER)));
                values.put(E_MAIL, result.getString(result
                        .getColumnIndexOrThrow(E_MAIL)));
                values.put(PORTRAIT_URL, result.getString(result
                        .getColumnIndexOrThrow(PORTRAIT_URL)));
                values.put(LOADED_PORTRAIT_URL, result.getString(result
                        .getColumnIndexOrThrow(LOADED_PORTRAIT_URL)));

            } else {
                values.clear();
                id = -1;
            }
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, result);
        }
    }

    public void commitChange(ContentResolver cr) {
        // When nothing is pending, no provider call is made at all. For example, a setLong with a
        // value equal to the stored one leaves changedValues empty.
        if (changedValues.size() > 0) {
            if (id < 0) {
                Uri target = cr.insert(getContentUri(), changedValues);
                // The new row id is read from the last path segment of the URI the provider
                // returns.
                id = ContentUris.parseId(target);
            } else {
                cr.update(
                        ContentUris.withAppendedId(getContentUri(), id),
                        changedValues, null, null);
            }
            // The merge comes after the write, so values matches the database only once the insert
            // or update call has returned.
            values.putAll(changedValues);
            changedValues.clear();
        }
    }

    /**
     * Comparing with the stored value, not the pending one, lets a setter undo an edit. For
     * example, stored name "a", then setString "b" and setString "a" leaves no pending change for
     * that key.
     */
    private void setString(String key, String value) {
        if (LangUtils.equals(values.getAsString(key), value))
            changedValues.remove(key);
        else
            changedValues.put(key, value);
    }

    private String getString(String key) {
        // A pending null is read as missing here and falls back to the stored value.
        String ret = changedValues.getAsString(key);
        if (ret == null)
            ret = values.getAsString(key);
        return ret;
    }

    private void setInt(String key, int value) {
        if (LangUtils.equals(values.getAsInteger(key), value))
            changedValues.remove(key);
        else
            changedValues.put(key, value);
    }

    private int getInt(String key) {
        Integer ret = changedValues.getAsInteger(key);
        if (ret == null)
            ret = values.getAsInteger(key);
        // Returns -1 when the key is in neither copy, so EXPIRED on a new user reads -1 and
        // isExpired is false.
        return ret == null ? -1 : ret;
    }

    /**
     * Same compare-with-stored rule as setString; the long is boxed before LangUtils.equals
     * compares the two objects.
     */
    public void setLong(String key, long value) {
        if (LangUtils.equals(values.getAsLong(key), value))
            changedValues.remove(key);
        else
            changedValues.put(key, value);
    }

    public long getLong(String key) {
        Long ret = changedValues.getAsLong(key);
        if (ret == null)
            ret = values.getAsLong(key);
        // A missing long reads as -1, which clean also writes as its reset value.
        return ret == null ? -1 : ret;
    }

    public void setUserId(long value) {
        setLong(USER_ID, value);
    }

    public long getUserId() {
        return getLong(USER_ID);
    }

    public Uri getUri() {
        // An id of 0 or below gives null, so an uncommitted user has no URI.
        return id <= 0 ? null : ContentUris.withAppendedId(getContentUri(), id);
    }

    public String getPhotoUrl() {
        return getString(PORTRAIT_URL);
    }

    public boolean isPhotoLoaded() {
        String loadedUrl = getString(LOADED_PORTRAIT_URL);
        // An empty loaded URL counts as loaded. Otherwise the loaded URL must equal the current
        // portrait URL; for example, loaded "x" and current "y" gives false.
        return TextUtils.isEmpty(loadedUrl) ? true : TextUtils.equals(loadedUrl,
                getString(PORTRAIT_URL));
    }

    /**
     * Clears ROOT and the consumer token and secret to empty strings. As a result, getSession
     * takes the configured empty-session branch for a token set this way.
     */
    public void setToken(String token, String secret) {
        setString(ROOT, "");
        setString(CTOKEN, "");
        setString(CSECRET, "");
        setString(TOKEN, token);
        setString(SECRET, secret);
        setLong(TOKEN_TIME, OAuthTimeUtils.currentTime());
        // Each new token resets the expired flag and gets a fresh TOKEN_TIME.
        setInt(EXPIRED, 0);
    }

    public void updateLoginDate() {
        setLong(LAST_LOGIN_DATE, System.currentTimeMillis());
    }

    public void setToken(Session.Root root, String cusToken, String cusSecret,
            String token, String secret) {
        // String.valueOf turns a null root into the text "null", which getSession does not treat
        // as empty.
        setString(ROOT, String.valueOf(root));
        setString(CTOKEN, cusToken);
        setString(CSECRET, cusSecret);
        setString(TOKEN, token);
        setString(SECRET, secret);
        setLong(TOKEN_TIME, OAuthTimeUtils.currentTime());
        setInt(EXPIRED, 0);
    }

    public void setInfo(SybedorUser u) {
        setInfo(u.user_id, u.user_name, u.mobile, u.e_mail, u.photo,
                u.max_file_size, u.quota_total, u.quota_used, u.quota_recycled);
    }

    public void setInfo(long userId, String name, String phone, String e_mail,
            String photoUrl, long max_file_size, long q_total, long q_used,
            long q_recycled) {
        setLong(USER_ID, userId);
        setString(USER_NAME, name);
        setLong(MAX_FILE_SIZE, max_file_size);
        setLong(QUOTA_TOTAL, q_total);
        setLong(QUOTA_USED, q_used);
        setLong(QUOTA_RECYCLED, q_recycled);
        setString(PHONE_NUMBER, phone);
        setString(E_MAIL, e_mail);
        setString(PORTRAIT_URL, photoUrl);

        // portrait removed: drop the cached photo
        String loadedUrl = getString(LOADED_PORTRAIT_URL);
        if (TextUtils.isEmpty(photoUrl)
                && !TextUtils.equals(loadedUrl, photoUrl))
            writePhoto(photoUrl, null);
    }

    public void setPortraitInfo(String photoUrl) {
        setString(PORTRAIT_URL, photoUrl);

        String loadedUrl = getString(LOADED_PORTRAIT_URL);
        if (TextUtils.isEmpty(photoUrl)
                && !TextUtils.equals(loadedUrl, photoUrl))
            writePhoto(photoUrl, null);
    }

    public boolean writePhoto(String photoUrl, byte[] data) {
        // Uses containsKey rather than getString, so a pending null URL counts as the current one
        // and is not hidden by the stored value.
        String currentUrl = changedValues.containsKey(PORTRAIT_URL)
                ? changedValues.getAsString(PORTRAIT_URL) : values.getAsString(PORTRAIT_URL);
        // A download that finishes after the portrait URL has changed is dropped and returns
        // false, so an outdated image is not stored.
        if (!TextUtils.equals(photoUrl, currentUrl)) {
            return false;
        }
        setString(LOADED_PORTRAIT_URL, photoUrl);
        // PORTRAIT skips the compare-with-stored step and is always queued, because values never
        // holds the blob.
        changedValues.put(PORTRAIT, data);
        return true;
    }

    /**
     * Only queues empty strings and -1 values and writes nothing until commitChange. The account
     * and EXPIRED are not touched, and LOADED_PORTRAIT_URL becomes empty, so isPhotoLoaded reports
     * true.
     */
    public void clean() {
        setString(ROOT, "");
        setString(CTOKEN, "");
        setString(CSECRET, "");
        setString(TOKEN, "");
        setString(SECRET, "");
        setLong(TOKEN_TIME, -1);

        setString(PHONE_NUMBER, "");
        setString(E_MAIL, "");
        setString(PORTRAIT_URL, "");
        setString(LOADED_PORTRAIT_URL, "");

        setLong(USER_ID, -1);
        setString(USER_NAME, "");
        setLong(MAX_FILE_SIZE, -1);
        setLong(QUOTA_TOTAL, -1);
        setLong(QUOTA_USED, -1);
        setLong(QUOTA_RECYCLED, -1);
        setLong(LAST_LOGIN_DATE, -1);

    }

    public String getAccount() {
        return getString(ACCOUNT);
    }

    public void setExpired() {
        setInt(EXPIRED, 1);
    }

    public boolean isExpired() {
        // Only an explicit 1 counts; 0 after a token is set and -1 when unset both read as not
        // expired.
        return getInt(EXPIRED) == 1;
    }

    private UserInfo mInfo;

    /**
     * Returns null when there is no name and the total quota is 0 or below, which includes the -1
     * set by clean.
     */
    public UserInfo getInfo() {
        String userName = getString(USER_NAME);
        if (TextUtils.isEmpty(userName) && getLong(QUOTA_TOTAL) <= 0)
            return null;

        // A single UserInfo is reused and refreshed on each call, so every caller gets the same
        // object.
        if (mInfo == null) {
            mInfo = new UserInfo();
        }
        mInfo.update(this.getUserId(), userName, this.getLong(MAX_FILE_SIZE),
                this.getLong(QUOTA_TOTAL), this.getLong(QUOTA_USED),
                this.getLong(QUOTA_RECYCLED), this.getString(PHONE_NUMBER),
                this.getString(E_MAIL), this.getString(PORTRAIT_URL));
        return mInfo;
    }

    public String[] getUserSession() {
        // The array order is fixed as consumer token, consumer secret, token, secret, root;
        // callers index it by position.
        return new String[] { 
                getString(CTOKEN), 
                getString(CSECRET),
                getString(TOKEN),
                getString(SECRET),
                getString(ROOT), 
            };
    }

    /**
     * Returns null unless both token and secret are set. When both consumer values are present, an
     * OAuthSession is built with the root defaulting to SYBEDOR. Otherwise the configured empty
     * session is used. The auth token is applied in both cases.
     */
    public Session getSession(Context ctx) {
        Session session = null;
        String token = getString(TOKEN);
        String secret = getString(SECRET);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            return null;
        }

        String ctoken = getString(CTOKEN);
        String csecret = getString(CSECRET);
        String root = getString(ROOT);
        // Both consumer values must be non-empty to take the OAuth branch. An empty ROOT falls
        // back to SYBEDOR, and any other text goes through Session.Root.parser.
        if (!(TextUtils.isEmpty(ctoken) || TextUtils.isEmpty(csecret))) {
            session = new OAuthSession(ctx,
                    ctoken,
                    csecret,
                    TextUtils.isEmpty(root) ? Session.Root.SYBEDOR : Session.Root.parser(root));
        } else {
            Config conf = ConfigFactory.getConfig(ctx);
            session = conf.generateEmptySession();
        }
        // Runs after either branch, so both session types carry the stored token and secret.
        session.setAuthToken(token, secret);
        return session;
    }

    /**
     * Only a stored row is deleted. The stored fields move into the pending set, so the getters
     * still return them afterwards, and id goes back to -1 so a later commit inserts them again.
     */
    public void delete(ContentResolver cr) {
        // Checks id > 0 and not id >= 0, matching getUri.
        if (id > 0) {
            cr.delete(
                    ContentUris.withAppendedId(getContentUri(), id),
                    null, null);
            // putAll must run before clear; in the other order the stored fields would be lost
            // instead of moved into the pending set.
            changedValues.putAll(values);
            values.clear();
            id = -1;
        }
    }

    public static KssUser getUser(ContentResolver cr, String account) {
        // Called before the try block, so a null account throws NullPointerException instead of
        // being logged and returning null.
        account = account.toLowerCase();
        Cursor cursor = null;
        try {
            cursor = cr.query(getContentUri(), null, WHERE,
                    new String[] { account }, null);
            // If no row matches, a new unsaved user with only the account pending is returned, so
            // callers get null only after an exception.
            KssUser ret = cursor.moveToFirst() ? new KssUser(cursor)
                    : new KssUser(account);
            return ret;
        } catch (Exception e) {
            // The message tells whether the failure came before the cursor existed ("null") or
            // while reading it ("cursor").
            Log.e(LOG_TAG, "Failed create kssUser by "
                    + ((cursor == null) ? "null" : "cursor"), e);
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, cursor);
        }
        return null;
    }

    public static List<KssUser> getUserList(ContentResolver cr) {
        List<KssUser> ret = new ArrayList<KssUser>();
        Cursor cursor = null;
        try {
            // Sorted by LAST_LOGIN_DATE descending, so the most recently logged-in account comes
            // first; rows reset by clean hold -1 and sort last.
            cursor = cr.query(getContentUri(), null, 
                    null,
                    null, 
                    LAST_LOGIN_DATE + " DESC");
            // Moves the cursor to before the first row, so the loop's first moveToNext lands on
            // row 0 and no row is skipped.
            cursor.moveToPrevious();
            while (cursor.moveToNext()) {
                KssUser user = new KssUser(cursor);
                ret.add(user);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed get user list from DB.", e);
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, cursor);
        }
        return ret;
    }

}
