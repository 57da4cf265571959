/*
 * Supplies DatabaseHelper with the schema for the contact store. It defines a contact table of
 * server and local IDs, data code, version, state, an ignore flag and a blob extension, plus a
 * three-column environment table of property, name and account text. An upgrade between two
 * different versions rebuilds only the environment table, while dropping removes only the contact
 * table. ContactState defines the states whose ordinals Convertor writes into PersonContact, so
 * the order of its constants is the numeric code.
 */
package cn.sybedor.android.service.backup.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

public class LocalDatabaseBuilder implements DatabaseHelper.DBBuilder {

	private static final String _ID = "_id";
	public static final String SERVER_ID = "server_id";
	public static final String LOCAL_ID = "local_id";
	public static final String DATA_CODE = "data_code";
	public static final String VERSION = "version";
	public static final String CONTACT_ID = "contact_id";

	public static final String CONTACT_STATE = "contact_state";
	public static final String IGNORE_CONFLICTED = "ignore";

	public static final String CONTACT_TABLE = "contact_table";
	public static final String TM_SMS = "tm_sms";

	public static final String TM_SMS_USER = "tm_sms_user";

	public static final String TM_CALLLOG = "tm_calllog";

	public static final String TM_CALLLOG_USER = "tm_calllog_user";
	public static final String TM_CONTACT_USER = "tm_contact_user";
	public static final String TM_CONTACT = "tm_contact";

	public static final String EXTENSION = "extension";

	public static final String ENVIRONMENT_TABLE = "environment_table";
	public static final String NAME = "name";
	public static final String PROPERTY = "property";
	public static final String ACCOUNT = "account";


	// 通讯录自动备份开关
	public static final String CONTACT_AUTO = "contact_auto";
	// 通讯录仅Wi-Fi下备份开关
	public static final String CONTACT_ONLYWIFI = "contact_onlywifi";

	// 短信自动备份开关
	public static final String SMS_AUTO = "sms_auto";
	// 短信仅Wi-Fi下备份开关
	public static final String SMS_ONLYWIFI = "sms_onlywifi";

	// 通话记录自动备份开关
	public static final String CALLLOG_AUTO = "calllog_auto";
	// 通话记录仅Wi-Fi下备份开关
	public static final String CALLLOG_ONLYWIFI = "calllog_onlywifi";

	// 图片自动备份开关
	public static final String GALLARY_AUTO = "gallary_auto";
	// 图片仅Wi-Fi下备份开关
	public static final String GALLARY_ONLYWIFI = "gallary_onlywifi";

	public static final String BK_PERSONS = "bk_persons";

	public static final String BK_PERSONS2 = "bk_persons2";

	public static final int DATABASE_VERSION = 3;

	public static final String DATABASE_NAME = "ksc_contact.db";

	@Override
	public void createTable(Context context, SQLiteDatabase db) {
        // Column definitions are joined into one comma-separated string and passed with the table
        // name to SQLUtility.createTable. SQLite gives the LONG columns numeric affinity, because
        // the type name contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB.
        StringBuilder creates = new StringBuilder();
        creates.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        creates.append(SERVER_ID).append(" LONG, ");
        creates.append(LOCAL_ID).append(" LONG, ");
        creates.append(CONTACT_ID).append(" LONG, ");
        creates.append(DATA_CODE).append(" TEXT, ");
        creates.append(VERSION).append(" INT, ");
        creates.append(CONTACT_STATE).append(" INT, ");
        creates.append(IGNORE_CONFLICTED).append(" INT, ");
        creates.append(EXTENSION).append(" BLOB");

        SQLUtility.createTable(db, CONTACT_TABLE, creates.toString());

        // The environment table has no declared key, so nothing stops duplicate rows for one
        // property.
        StringBuilder envcreates = new StringBuilder();
        envcreates.append(PROPERTY).append(" TEXT, ");
        envcreates.append(NAME).append(" TEXT, ");
        envcreates.append(ACCOUNT).append(" TEXT");
        
        SQLUtility.createTable(db, ENVIRONMENT_TABLE, envcreates.toString());
	}

	@Override
	public void dropTable(SQLiteDatabase db) {
		// Only the contact table is dropped; the environment table stays.
		db.execSQL("DROP TABLE IF EXISTS " + CONTACT_TABLE);
	}

	@Override
	public String getTableName() {
		return CONTACT_TABLE;
	}

	/**
	 * Returns false without touching the database.
	 */
	@Override
	public boolean downgradeTable(SQLiteDatabase oldD, int oldV, int newV) {

		return false;
	}

    /**
     * Whenever the versions differ, the environment table is dropped and recreated, losing its
     * rows, while the contact table is left as it is. Its column list must stay in step with the
     * one in createTable. Returns true even when the versions are equal.
     */
    @Override
    public boolean updateTable(SQLiteDatabase db, int oldV, int newV) {
        if (oldV != newV) {
            db.execSQL("DROP TABLE IF EXISTS " + ENVIRONMENT_TABLE);
            
            StringBuilder envcreates = new StringBuilder();
            envcreates.append(PROPERTY).append(" TEXT, ");
            envcreates.append(NAME).append(" TEXT, ");
            envcreates.append(ACCOUNT).append(" TEXT");
            
            SQLUtility.createTable(db, ENVIRONMENT_TABLE, envcreates.toString());
        }
        return true;
    }


	/**
	 * Convertor compares and stores these states as ordinal ints, so STATE_SYNCED is 0, STATE_ADD
	 * 1, STATE_REMOVE 2, STATE_UPDATE 3 and STATE_IGNORE 4. Inserting or reordering constants
	 * changes what existing numbers mean.
	 */
	public enum ContactState {
		STATE_SYNCED, STATE_ADD, STATE_REMOVE, STATE_UPDATE, STATE_IGNORE,
	}
}
