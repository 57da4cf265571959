/*
 * Wraps one transfer row behind typed getters and setters and defines, through BUILDER, the table
 * that holds such rows. The static helpers keep a small key/value list in the extras column as
 * entries separated by "/", where each entry is name, " EQUALS ", value. They build SQL conditions
 * that match those entries. The cancel and delete helpers act on many rows by id through
 * TransProvider's URI, 100 ids per call. Changes cannot be committed through commitChange; it
 * always throws.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.provider.transport.ITransportDatabaseDef;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.SQLUtility;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One row of the sybedor_trans transfer table. The three column sets tell AbsData which typed
 * accessor each column is read and written with.
 */
public class TransItem extends AbsData implements ITransportDatabaseDef {
    /**
     * Separator between an extra's name and value; EXTRAS_SPLITTER separates entries. Names and
     * values must contain neither string, or splitting breaks them apart.
     */
    private static final String EQUALS = " EQUALS ";
    private static final String EXTRAS_SPLITTER = "/";
    public static final DatabaseHelper.DBBuilder BUILDER;

    /**
     * Built on the first getContentUri call and reused afterwards.
     */
    private static Uri sContentUri;
    private static final Set<String> COLUMN_INT = new HashSet<String>();
    private static final Set<String> COLUMN_LONG = new HashSet<String>();
    private static final Set<String> COLUMN_STR = new HashSet<String>();
    static {
        COLUMN_INT.add("_id");
        COLUMN_INT.add("type");
        COLUMN_INT.add("net_type");
        COLUMN_INT.add("_order");
        COLUMN_INT.add("priority");
        COLUMN_INT.add("dest_state");
        COLUMN_INT.add("state");
        COLUMN_INT.add("file_type");
        COLUMN_INT.add("p_id");
        COLUMN_INT.add("r_id");
        COLUMN_INT.add("exe_count");
        COLUMN_INT.add("depth_from");
        COLUMN_INT.add("depth_to");
        COLUMN_INT.add("error");
        COLUMN_INT.add("_prepared");

        COLUMN_LONG.add("cur_size");
        COLUMN_LONG.add("total_size");
        COLUMN_LONG.add("speed");
        COLUMN_LONG.add("finish_time");

        COLUMN_STR.add("account");
        COLUMN_STR.add("_from");
        COLUMN_STR.add("_to");
        COLUMN_STR.add("extras");
        COLUMN_STR.add("sha1");
        COLUMN_STR.add("file_id");

        // Creates the sybedor_trans table. The upgrade hook does no migration and returns false.
        BUILDER = new DatabaseHelper.AbsDBBuilder("sybedor_trans") {

            @Override
            public void createTable(Context context, SQLiteDatabase db) {
                StringBuilder builder = new StringBuilder();
                builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
                builder.append("account").append(" TEXT NOT NULL, ");
                builder.append("_from").append(" TEXT NOT NULL, ");
                builder.append("_to").append(" TEXT NOT NULL, ");
                builder.append("type").append(" INTEGER NOT NULL, ");
                // The default values come from constants in ITransportDatabaseDef, so new rows are
                // wifi-only, normal priority, waiting, and file type unless set otherwise.
                builder.append("net_type").append(" INTEGER DEFAULT ")
                        .append(NET_TYPE_WIFI).append(", ");
                builder.append("_order").append(" INTEGER, ");
                builder.append("priority").append(" INTEGER DEFAULT ")
                        .append(PRIORITY_NORMAL).append(", ");
                builder.append("dest_state").append(" INTEGER,");
                builder.append("state").append(" INTEGER DEFAULT ")
                        .append(STATE_WAITING).append(", ");
                builder.append("file_type").append(" INTEGER DEFAULT ")
                        .append(FILE_TYPE_FILE).append(", ");

                builder.append("sha1").append(" TEXT, ");

                builder.append("file_id").append(" TEXT, ");
                builder.append("r_id").append(" INTEGER, ");
                builder.append("p_id").append(" INTEGER, ");
                builder.append("exe_count").append(" INTEGER, ");
                builder.append("depth_from").append(" INTEGER, ");
                builder.append("depth_to").append(" INTEGER, ");

                builder.append("_prepared").append(" INTEGER DEFAULT 0, ");
                builder.append("extras").append(" TEXT, ");
                builder.append("error").append(" INTEGER, ");
                // Under SQLite's affinity rules, the declared type LONG gives these columns
                // NUMERIC affinity.
                builder.append("cur_size").append(" LONG DEFAULT 0, ");
                builder.append("total_size").append(" LONG DEFAULT 0, ");
                builder.append("speed").append(" LONG, ");
                builder.append("finish_time").append(" LONG");
                SQLUtility.createTable(db, "sybedor_trans", builder.toString());
            }

            @Override
            public boolean updateTable(SQLiteDatabase db, int oldVersion,
                    int newVersion) {
                return false;
            }
        };
    }

    public TransItem(Cursor cursor) {
        super(cursor, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
    }

    public TransItem() {
        super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
    }

    public static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(
                    KssProvider.getContentUri(), "trans");
        return sContentUri;
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    /**
     * These synchronized overrides serialize setters with getUncommitedValues on the same
     * instance, so pending values are not read while they are being written.
     */
    @Override
    public synchronized void setString(String key, String value) {
        super.setString(key, value);
    }

    @Override
    public synchronized void setLong(String key, long value) {
        super.setLong(key, value);
    }

    @Override
    public synchronized void setInt(String key, int value) {
        super.setInt(key, value);
    }

    @Override
    public void commitChange(ContentResolver cr) {
        throw new IllegalArgumentException(
                "UnSupport operation, Use AbsThread.commotChange()!");
    }

    @Override
    public synchronized ContentValues getUncommitedValues(
            boolean createIfNeed) {
        return super.getUncommitedValues(createIfNeed);
    }

    /**
     * Looks up name in this row's extras column; returns null if the row has no extras or no such
     * entry.
     */
    public String getExtra(String name) {
        String extras = getString("extras");
        return getExtra(extras, name);
    }

    public boolean isPrepared() {
        return getInt("_prepared") > 0;
    }

    public boolean isUpload() {
        return getInt("type") == TYPE_UPLOAD;
    }

    public boolean isFile() {
        return getInt("file_type") == FILE_TYPE_FILE;
    }

    public boolean isDirectory() {
        return getInt("file_type") == FILE_TYPE_FOLDER;
    }

    public KscTransportService.Wait getWait(Context c) {
        return getWait(c, getInt("net_type"));
    }

    /**
     * A wait reported by KscTransportService takes precedence. Otherwise a wifi-only row gets
     * Wait.wifi when NetworkHelpers.isNetworkAvailable(c, false, true) is false, and any other
     * case returns null.
     */
    public static KscTransportService.Wait getWait(Context c, int netType) {
        KscTransportService.Wait wait = KscTransportService.getWait(c, null);
        if (wait == null) {
            boolean wifiOnly = netType == NET_TYPE_WIFI;
            if (wifiOnly && !NetworkHelpers.isNetworkAvailable(c, false, true)) {
                wait = KscTransportService.Wait.wifi;
            }
        }
        return wait;
    }

    /**
     * The single row's state, network type and priority are passed as one-element arrays, and both
     * numeric arguments in between are 0.
     */
    public Uri getPathUri() {
        return TransReq.generateUri(getString("account"), getInt("type"),
                getString("_from"), getString("_to"), 0, 0, getInt("file_type"),
                new int[]{getInt("state")}, new int[]{getInt("net_type")},
                new int[]{getInt("priority")});
    }

    /**
     * For "/a EQUALS 1/b EQUALS 2/" and name "b", the split on "/" gives "", "a EQUALS 1" and "b
     * EQUALS 2". The empty piece splits to one part and is skipped, so "2" is returned. The first
     * matching entry wins, and null comes back for empty input or no match.
     */
    public static String getExtra(String extras, String name) {
        String result = null;
        if (!TextUtils.isEmpty(extras)) {
            String[] ss = extras.split(EXTRAS_SPLITTER);
            for (String extra : ss) {
                String[] tmp = extra.split(EQUALS);
                if (tmp.length == 2 && tmp[0].equals(name))
                    return tmp[1];
            }
        }
        return result;
    }

    /**
     * Removing first keeps each name once; the new entry is added at the end.
     */
    public static String appendExtra(String extras, String name, String value) {
        String extra = removeExtra(extras, name);
        return _appendExtra(extra, name, value);
    }

    private static String _appendExtra(String extras, String name, String value) {
        // Null input starts from "/", so _appendExtra(null, "a", "1") gives "/a EQUALS 1/". Every
        // entry stays wrapped in separators on both sides.
        String prev = (extras == null ? new String(EXTRAS_SPLITTER) : extras);
        return prev + name + EQUALS + value + EXTRAS_SPLITTER;
    }

    /**
     * Rebuilds the list from "/", keeping every well-formed entry except those named name. For
     * example, removing "a" from "/a EQUALS 1/b EQUALS 2/" yields "/b EQUALS 2/". Malformed
     * entries are dropped. Empty or null input returns null, and removing the only entry returns
     * "/".
     */
    public static String removeExtra(String from, String name) {
        String result = null;
        if (!TextUtils.isEmpty(from)) {
            String[] ss = from.split(EXTRAS_SPLITTER);
            result = EXTRAS_SPLITTER;

            for (String extra : ss) {
                String[] tmp = extra.split(EQUALS);
                if (tmp.length != 2 || tmp[0].equals(name))
                    continue;

                result = _appendExtra(result, tmp[0], tmp[1]);
            }
        }
        return result;
    }

    /**
     * "a/b/c" splits into three pieces, giving 2. "a/b/" gives 1 because split drops trailing
     * empty pieces. null gives 0.
     */
    public static int getDepth(String path) {
        return path == null ? 0 : Math.max(0, path.split("/").length - 1);
    }

    public static String buildExtraSelection(boolean hasIt, String name,
            String value) {
        // The pattern needs a "/" on both sides of the entry, which the leading and trailing
        // separators from _appendExtra supply. When hasIt is false, rows with a null extras column
        // also match.
        String append = " like '%/" + name + EQUALS + value + "/%'";
        return hasIt ? ("extras" + append) : SQLUtility.or("extras"
                + " is null", "extras" + " not " + append);
    }

    public static boolean isContainExtra(String extras, String name,
            String value) {
        boolean result;
        if (TextUtils.isEmpty(extras))
            result = false;
        else {
            // Wrapping in separators makes the match exact: "/a EQUALS 1/" is not found in "/a
            // EQUALS 10/".
            String extraInRule = EXTRAS_SPLITTER + name + EQUALS + value +
                    EXTRAS_SPLITTER;

            result = extras.contains(extraInRule);
        }
        return result;

    }

    /**
     * Cancels rows by setting dest_state to STATE_DELETED instead of removing them. With 250 ids,
     * three updates run, for 100, 100 and 50 ids. Before each chunk, tmp is reset to null so a
     * short last chunk does not repeat ids from the previous one.
     */
    public static void cancel(ContentResolver cr, Object ... id) {
        if (id == null)
            return;

        // update in chunks of 100 ids
        Object[] tmp = new Object[100];
        for (int i = 0; i < id.length; i += tmp.length) {
            Arrays.fill(tmp, 0, tmp.length, null);
            System.arraycopy(id, i, tmp, 0, Math.min(tmp.length, id.length - i));
            String selection = SQLUtility.getSelectionWithTemplete(
                    "%s IN ( %s )", "_id", SQLUtility.genInValue(tmp));

            ContentValues values = new ContentValues(1);
            values.put("dest_state", Integer.valueOf(STATE_DELETED));
            cr.update(TransProvider.getContentUri(), values, selection,
                    null);
        }
    }

    /**
     * Same 100-id chunking as cancel, but the rows are deleted through TransProvider.
     */
    public static void delete(ContentResolver cr, Object ... id) {
        if (id == null)
            return;

        // delete in chunks of 100 ids
        Object[] tmp = new Object[100];
        for (int i = 0; i < id.length; i += tmp.length) {
            Arrays.fill(tmp, 0, tmp.length, null);
            System.arraycopy(id, i, tmp, 0, Math.min(tmp.length, id.length - i));
            String selection = SQLUtility.getSelectionWithTemplete(
                    "%s IN ( %s )", "_id", SQLUtility.genInValue(tmp));

            cr.delete(TransProvider.getContentUri(), selection, null);
        }
    }

    public long getSpeed() {
        return getLong("speed");
    }

    public long getFinishTime() {
        return getLong("finish_time");
    }

    public long getCurSize() {
        return getLong("cur_size");
    }

    public long getTotalSize() {
        return getLong("total_size");
    }

    public String getError() {
        return getString("error");
    }

    public String getSha1() {
        return getString("sha1");
    }

    /**
     * For an upload the remote side is the destination; for a download it is the source. getLocal
     * is the mirror image.
     */
    public String getRemote() {
        return getString(isUpload() ? "_to" : "_from");
    }

    public String getLocal() {
        return getString(isUpload() ? "_from" : "_to");
    }

    public int getState() {
        return getInt("state");
    }

    public int getType() {
        return getInt("type");
    }

    /**
     * Takes the last path segment of _from, whatever the transfer direction.
     */
    public String getName() {
        String from = getString("_from");
        return new File(from).getName();
    }

}
