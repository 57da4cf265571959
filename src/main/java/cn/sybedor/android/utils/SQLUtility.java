package cn.sybedor.android.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;

/**
 * Builds SQL: tables, columns, and selections whose "?" placeholders keep the order of the
 * columns given.
 */
public class SQLUtility {

    public static void createTable(SQLiteDatabase db, String table, String columnDefs) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columnDefs + ")");
    }

    public static void createIndex(SQLiteDatabase db, String table, String index, String columns) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + index + " ON " + table + " (" + columns + ")");
    }

    public static void addColumn(SQLiteDatabase db, String table, String column, String type) {
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
    }

    /**
     * "col=?".
     */
    public static String getSelection(String column) {
        return column + "=?";
    }

    /**
     * "a=? AND b=? ..." in the order given.
     */
    public static String getSelectionAnd(String... columns) {
        String[] parts = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            parts[i] = getSelection(columns[i]);
        }
        return TextUtils.join(" AND ", parts);
    }

    /**
     * The template filled with the arguments, e.g. ("%s>?", "size") gives "size>?".
     */
    public static String getSelectionWithTemplete(String template, Object... args) {
        return String.format(template, args);
    }

    /**
     * The non-empty parts, each in parentheses, joined by AND in the order given; null when all
     * are empty.
     */
    public static String and(String... parts) {
        return join(" AND ", parts);
    }

    /**
     * As {@link #and(String...)}, joined by OR.
     */
    public static String or(String... parts) {
        return join(" OR ", parts);
    }

    private static String join(String op, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(op);
            }
            sb.append('(').append(part).append(')');
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * a followed by b; either may be null.
     */
    public static String[] mergeSelectionArg(String[] a, String[] b) {
        if (a == null || a.length == 0) {
            return b;
        }
        if (b == null || b.length == 0) {
            return a;
        }
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * The values as the list of an "IN ( %s )": numbers as they are, anything else as an escaped
     * SQL string; nulls are left out.
     */
    public static String genInValue(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            if (value instanceof Number) {
                sb.append(value);
            } else {
                DatabaseUtils.appendEscapedSQLString(sb, value.toString());
            }
        }
        return sb.toString();
    }

    public static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack,
            ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    /**
     * The blob of the query's first row and column, as a readable descriptor.
     */
    public static ParcelFileDescriptor blobFileDescriptorForQuery(SQLiteDatabase db, String sql,
            String[] args) throws FileNotFoundException {
        try {
            return DatabaseUtils.blobFileDescriptorForQuery(db, sql, args);
        } catch (SQLiteDoneException e) {
            throw new FileNotFoundException("No row for " + sql);
        }
    }
}
