/*
 * Describes the contact_sync table, which records for each contact its version, a generated source
 * id, data info, sync state, account and display details. getValues builds a row from a
 * ContactAccount. The insert methods write a batch through a ContentResolver to a URI that carries
 * the account as a query parameter, using insert for one row and bulkInsert for several. The
 * column type sets feed the AbsData constructor when a Cursor row is wrapped, and BUILDER creates
 * the table with the source id unique.
 */
package cn.sybedor.android.provider.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.service.impl.telephony.model.ContactAccount;
import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SQLUtility;

import java.util.Collection;
import java.util.HashSet;

public class ContactSyncData extends AbsData{
	
	static final String TABLE_NAME = "contact_sync";
	static final String CONTENT_NAME = TABLE_NAME;

	public static final String CONTACT_ID = "cid";
	public static final String CONTACT_VERSION = "cver";
	public static final String SOURCE_ID = "sid";
	public static final String DATA_INFO = "data_info";
	public static final String STATE = "state";
	public static final String ACCOUNT = "account";
	public static final String ACCOUNT_TYPE = "account_type";
	public static final String DATA_SET = "data_set";
	public static final String VISABLE = "visable";
	public static final String JOIN_SID = "join_sid";
	public static final String DISPLAY_NAME = "display_name";
	public static final String HASH = "hash";
	
	/**
	 * State values for the state column; 0 (STATE_NEW) is also the column default.
	 */
	public static final int STATE_UNKNOW =-1;
	public static final int STATE_NEW = 0;
	public static final int STATE_MODIFIED = 1;
	public static final int STATE_DELETED = 2;
	public static final int STATE_UPLOATED = 3;

	/**
	 * visable is the only column read as a boolean, and hash is read as an int.
	 */
	private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
	private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
	private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
	private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
	static {
		
		COLUMNS_INT.add("_id");
		COLUMNS_INT.add(CONTACT_ID);
		COLUMNS_INT.add(CONTACT_VERSION);
		
		COLUMNS_STR.add(SOURCE_ID);
		COLUMNS_STR.add(DATA_INFO);
		
		COLUMNS_INT.add(STATE);
		COLUMNS_STR.add(ACCOUNT);
		COLUMNS_STR.add(ACCOUNT_TYPE);
		
		COLUMNS_STR.add(DATA_SET);
		COLUMNS_BOOL.add(VISABLE);
		
		COLUMNS_STR.add(JOIN_SID);
		COLUMNS_STR.add(DISPLAY_NAME);
		COLUMNS_INT.add(HASH);
	}
	
	private static Uri sContentUri = null;

	public static Uri getContentUri() {
		if (sContentUri == null) {
			sContentUri = Uri.withAppendedPath(KssProvider.getContentUri(), CONTENT_NAME);
		}
		return sContentUri;
	}
	/**
	 * Unlike getContentUri, this builds a new URI on every call; a null or empty account leaves
	 * the query off, so the path matches getContentUri, while account "a1" gives
	 * .../contact_sync?account=a1.
	 */
	public static Uri getAccountUri(String account){
		Uri.Builder builder = KssProvider.getContentUri().buildUpon();
		builder .appendEncodedPath(CONTENT_NAME);
		if (!TextUtils.isEmpty(account)){
			builder.appendQueryParameter(ACCOUNT, account);
		}
		return builder.build();
	}	
	
	public static ContentValues getValues(String clientName, int cid,
			int cver, ContactAccount account, String sid, String info,
			int state, boolean showAccount ,String displayName ,int hash){
		// Capacity 11 matches the eleven keys put below; join_sid is left unset.
		ContentValues result = new ContentValues(11);
		result.put(CONTACT_ID, cid);
		result.put(CONTACT_VERSION, cver);
		// The stored source id is what account.genSourceID returns for the client and sid, not sid
		// itself, and it must be unique across the table.
		String newSid = account.genSourceID(clientName, sid);
		result.put(SOURCE_ID, newSid);
		result.put(DATA_INFO, info);
		result.put(STATE, state);
		result.put(ACCOUNT, account.name);
		result.put(ACCOUNT_TYPE, account.type);
		result.put(DATA_SET, account.dataSet);
		// The boolean lands in the integer visable column, which defaults to 1 when not given.
		result.put(VISABLE, showAccount);
		result.put(DISPLAY_NAME, displayName);
		result.put(HASH, hash);
		
		return result;
	}
	
	public ContactSyncData(Cursor data) {
		super(data, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG,COLUMNS_BOOL);
	}

    static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
        @Override
        public void createTable(Context context, SQLiteDatabase db) {
        	StringBuilder sb = new StringBuilder();
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            
            sb.append(CONTACT_ID).append(" INTEGER NOT NULL DEFAULT 0, ");
            sb.append(CONTACT_VERSION).append(" INTEGER NOT NULL, ");
            // UNIQUE on sid means two rows with the same generated source id cannot both be
            // stored.
            sb.append(SOURCE_ID).append(" TEXT UNIQUE NOT NULL, ");
            sb.append(DATA_INFO).append(" TEXT NOT NULL DEFAULT (''), ");
            sb.append(STATE).append(" INTEGER NOT NULL DEFAULT 0, ");
            sb.append(ACCOUNT).append(" TEXT, ");
            sb.append(ACCOUNT_TYPE).append(" TEXT, ");
            sb.append(DATA_SET).append(" TEXT, ");
            sb.append(VISABLE).append(" INTEGER NOT NULL DEFAULT 1, ");
            sb.append(JOIN_SID).append(" TEXT, ");
            sb.append(DISPLAY_NAME).append(" TEXT, ");
            sb.append(HASH).append(" INTEGER NOT NULL DEFAULT 0");
            
            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }
    };

	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}
	
	/**
	 * Does nothing for a null resolver or a null or empty collection; one value is passed as a
	 * single ContentValues, more are copied into an array, and both reach the varargs overload
	 * below.
	 */
	public static void insert(ContentResolver cr, String client,Collection<ContentValues> values){
		if (cr == null || values == null || values.isEmpty()) return;
		if (values.size() == 1){
			insert(cr,client,values.iterator().next());
		}else{
			insert(cr,client,values.toArray(new ContentValues[values.size()]));
		}
	}
	
	private static void insert(ContentResolver cr,String client,ContentValues... values){
		if (cr == null || values == null|| values.length <= 0) return;
		if (values.length == 1){
			// The client name becomes the account query parameter of the target URI for both the
			// single insert and bulkInsert.
			cr.insert(getAccountUri(client), values[0]);
		}else{
			cr.bulkInsert(getAccountUri(client), values);
		}		
	}
}
