/*
 * Serves a table of transfer tasks in a SQLite database as one part of a content provider. Three
 * URI forms are mapped to local codes: the whole table, one row by id, and a to_path form that
 * TransReq turns into a selection. query, insert, update, delete and bulkInsert turn the URI into
 * a where clause before touching the table. Inserts take their _order from TransportParamsHelper
 * and SequenceManager, and the call methods reorder rows or insert child rows by shifting _order
 * ranges. After writes, observers of the content URI are notified and KscService is started with a
 * reload or update-state action. Every operation reads mMatchMap, which only registerMatch fills,
 * so it must run first; an unmapped code reads as 0 and is handled as TRANS.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.sybedor.android.provider.transport.SequenceManager;
import cn.sybedor.android.provider.transport.TransportParamsHelper;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.service.impl.transport.ITransportServiceDef;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.InsertIgnoreHelper;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.SQLUtility;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TransProvider extends AbsSubProvider<KssProvider> implements
		ITransportServiceDef {
	public static final String CALL_UPDATE_ORDER = "call_update_order";
	public static final String CALL_ADD_CHILDS = "call_add_childs";
	public static final String CALL_SET_TOP = "call_set_top";
	
	/**
	 * The method names this part accepts in call(), handed to the base class through
	 * getCallMathed.
	 */
	private static final String[] CALL_METHODS = {
		CALL_UPDATE_ORDER, CALL_ADD_CHILDS, CALL_SET_TOP
	};
	
	/**
	 * Created only in registerSQLiteOpenHelper; addChilds, updateOrder and setTop use it directly,
	 * so they depend on that method having run.
	 */
	private SQLiteOpenHelper mOpenHelper;
	private Context mContext;

	/**
	 * Local codes. TRANS is 0, which is also what SparseIntArray.get returns for a key it does not
	 * hold.
	 */
	private static final int TRANS = 0;
	private static final int TRANS_ID = 1;
	private static final int PATH = 2;

	/**
	 * Maps the global matcher codes handed out in registerMatch to TRANS, TRANS_ID or PATH.
	 */
	private SparseIntArray mMatchMap;

	private SequenceManager mSeqs;
	private TransportParamsHelper mParamsHelper;

	public TransProvider(KssProvider provider, String authority) {
		super(provider, authority);
		mContext = provider.getContext();
		mMatchMap = new SparseIntArray();
		mSeqs = new SequenceManager(mContext);
		mParamsHelper = new TransportParamsHelper(mSeqs);
	}

	@Override
	protected int registerMatch(UriMatcher matcher, int initialCode) {
		// Example: with initialCode 10, "trans" gets 10, "trans/#" gets 11 and every to_path form
		// gets 12; the return value is 3, the number of codes used.
		int code = initialCode;
		mMatchMap.put(code, TRANS);
		matcher.addURI(mAuthority, "trans", code++);
		mMatchMap.put(code, TRANS_ID);
		matcher.addURI(mAuthority, "trans/#", code++);
		mMatchMap.put(code, PATH);
		StringBuilder sb = new StringBuilder("trans/to_path");
		matcher.addURI(mAuthority, sb.toString(), code);
		// Registers to_path followed by anywhere from 0 to MAX_DEPTH wildcard segments.
		for (int i = 0; i < MAX_DEPTH; i++) {
			// every nesting depth of to_path shares the same PATH code
			sb.append("/*");
			matcher.addURI(mAuthority, sb.toString(), code);
		}
		code++;
		return code - initialCode;
	}

	@Override
	protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> helpers) {
		// The helper is built once, so repeated registration reuses the same database helper.
		if (mOpenHelper == null) {
			mOpenHelper = new DatabaseHelper(mContext, "sybedor_trans.db",
					DB_VERSION, TransItem.BUILDER);
		}
		int match = 0;
		// Every registered code is mapped to the one helper, so all three URI forms use the same
		// database.
		for (int i = 0, size = mMatchMap.size(); i < size; i++) {
			match = mMatchMap.keyAt(i);
			helpers.put(match, mOpenHelper);
		}
	}

	@Override
	protected boolean isSupportBulkInsert(int match) {
		// Only the plain table URI accepts bulk inserts; single-row and path URIs do not.
		int localMatch = mMatchMap.get(match);
		switch (localMatch) {
		case TRANS:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	protected String[] getCallMathed() {
		return CALL_METHODS;
	}
	
	public static Uri getContentUri() {
		return TransItem.getContentUri();
	}

	@Override
	public String getType(Uri uri, int match) {
		// An unknown code leaves type as null.
		int localMatch = mMatchMap.get(match);
		String type = null;
		switch (localMatch) {
		case TRANS:
			type = "vnd.android.cursor.dir/" + mAuthority + ".trans";
			break;
		case TRANS_ID:
			type = "vnd.android.cursor.item/" + mAuthority + ".trans";
			break;
		case PATH:
			type = "vnd.android.cursor.dir/" + mAuthority + ".trans";
			break;
		default:
			break;
		}
		return type;
	}

	@Override
	public Cursor query(SQLiteDatabase db, int match, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = null;
		String groupBy = null;
		int localMatch = mMatchMap.get(match);
		// Cursors watch the table's content URI whatever form was queried, so the notifyChange
		// calls in insert, update and delete reach all of them.
		Uri notifyUri = TransItem.getContentUri();

		long id = 0;
		switch (localMatch) {
		case TRANS:
			break;
		case TRANS_ID:
			// The id is taken from the last path segment and joined to any caller selection with
			// SQLUtility.and.
			id = ContentUris.parseId(uri);
			selection = SQLUtility.and("_id=" + id, selection);
			break;
		case PATH: {
			// The path's args are placed before the caller's, the same order in which the two
			// selections are passed to SQLUtility.and.
			TransReq req = new TransReq(uri);
			selection = SQLUtility.and(req.getSelection(), selection);
			selectionArgs = combineArgs(req.getSelectionArgs(), selectionArgs);
			groupBy = req.getGroupBy();
			break;
		}
		default:
			throw new IllegalArgumentException("Not support query for URI: " + uri);
		}
		c = db.query("sybedor_trans", projection, selection, selectionArgs, groupBy, null, sortOrder);
		if (c != null && notifyUri != null) {
			c.setNotificationUri(mResolver, notifyUri);
		}
		return c;
	}

	@Override
	public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
		int localMathc = mMatchMap.get(match);
		Uri result = null;
		switch (localMathc) {
		case TRANS: {
			// makeInsertParams can return an empty set; then nothing is written and null is
			// returned.
			ContentValues params = mParamsHelper.makeInsertParams(values);
			if (params.size() == 0) {
				return result;
			}
	
			// An _order of 0 marks an immediate task. Any row already at order 0 is moved to
			// mSeqs.next(PRIORITY_HIGH) first, so the new row does not share order 0 with an older one.
			boolean isImmediateTask = params.getAsInteger("_order").intValue() == 0;
			
			if (isImmediateTask) {
				ContentValues newOrder = new ContentValues();
				newOrder.put("_order", mSeqs.next(PRIORITY_HIGH));
				db.update("sybedor_trans", newOrder, "_order=0", null);
			}
			long id = db.insert("sybedor_trans", null, params);
			// -1 is SQLiteDatabase.insert's failure value; no notification or service action
			// follows a failed insert.
			if (id != -1) {
				result = ContentUris.withAppendedId(getContentUri(),
						id);
				
				//通知 Service
				if (isImmediateTask) {
					sendAction("ITransportService.RELOAD_IMMEDIATE",
							null);
				} else {
					sendAction("ITransportService.RELOAD_PREPARE",
							null);
				}
				
				final Uri notifyUri = getContentUri();
				mResolver.notifyChange(notifyUri, null, false);
				String account = params
						.getAsString("account");
				String extras = params
						.getAsString("extras");
				// The event carries the new row id, the account and extras from the stored params,
				// and the request URI.
				KscTransportService.sendUpdateEvent(null, mContext,account, 
						0, extras, uri, 
						0, (int) id);
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Not support insert for URI: " + uri);
		}
		return result;
	}

	@Override
	public int update(SQLiteDatabase db, int match, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {

		int localMatch = mMatchMap.get(match);
		final Uri notifyUri = TransItem.getContentUri();

		long id = 0;
		switch (localMatch) {
		case TRANS:
			break;
		case TRANS_ID: {
			id = ContentUris.parseId(uri);
			selection = SQLUtility.and("_id=" + id, selection);
			break;
		}
		case PATH: {
			TransReq req = new TransReq(uri);
			selection = SQLUtility.and(req.getSelection(), selection);
			selectionArgs = combineArgs(req.getSelectionArgs(), selectionArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Not support update for URI: " + uri);
		}

		int count = 0;
		// filterUpdateParams may remove keys; if none remain, nothing is written and 0 is
		// returned.
		TransportParamsHelper.filterUpdateParams(values);
		if (values.size() == 0) {
			return count;
		}

		// A dest_state change is written group by group (same account and extras) so KscService
		// gets one UPDATE_STATE intent per group with that group's ids.
		if (values.containsKey("dest_state")) {
			// For any target other than STATE_DELETED, rows already completed or already in the
			// target state are left out. Example: target 2 adds state NOT IN (STATE_COMPLETED, 2).
			if (values.getAsInteger("dest_state") != STATE_DELETED) {
				int state = values.getAsInteger("dest_state");
				String where = SQLUtility.getSelectionWithTemplete(
						"%s NOT IN ( %s )", "state",
						SQLUtility.genInValue(STATE_COMPLETED, state));
				selection = SQLUtility.and(selection, where);
			}
			// queryIds goes back through the resolver with the same URI, so this provider's query
			// resolves the URI form again.
			HashMap<Uri, HashSet<Integer>> ids = queryIds(db, uri, selection,
					selectionArgs);
			if (ids != null) {
				for (Map.Entry<Uri, HashSet<Integer>> item : ids.entrySet()) {
					Uri localUri = item.getKey();
					String account = localUri
							.getQueryParameter("account");
					String extras = localUri
							.getQueryParameter("extras");
					HashSet<Integer> chids = item.getValue();

					// The ids are written inline into the IN list, so no selection args are
					// passed.
					int localCount = db.update("sybedor_trans", values,
							SQLUtility.getSelectionWithTemplete(
									"%s IN ( %s )", "_id",
									SQLUtility.genInValue(chids.toArray())),
							null);
					count += localCount;
					// Only groups where rows changed produce an intent; the bundle carries the
					// request URI, not the group URI.
					if (localCount > 0) {
						int destState = values
								.getAsInteger("dest_state");
						Bundle bundle = new Bundle();
						bundle.putIntArray("extra_id", getIntArray(chids));
						bundle.putString("IKscService.ACCOUNT", account);
						bundle.putString("extra_extras", extras);
						bundle.putParcelable("extra_uri", uri);
						bundle.putInt("extra_dest_state", destState);
						sendAction("ITransportService.UPDATE_STATE", bundle);
					}
				}
			}
		} else {
			count = db.update("sybedor_trans", values, selection, selectionArgs);
		}
		if (count > 0) {
			// A change to net_type also asks the service to reload what it is executing.
			if (values.containsKey("net_type")) {
				sendAction("ITransportService.RELOAD_EXECUTE", null);
			}
			if (notifyUri != null) {
				mResolver.notifyChange(notifyUri, null, false);
			}
		}
		return count;
	}
	
	/**
	 * A null collection gives null. The array follows the collection's iteration order, which for
	 * a HashSet is unspecified.
	 */
	public static int[] getIntArray(Collection<? extends Number> container) {
		if (container == null) {
			return null;
		}
		int size = container.size();
		int[] result = new int[size];
		int i = 0;
		for (Number item : container) {
			result[i++] = item.intValue();
		}
		return result;
	}

	@Override
	public int delete(SQLiteDatabase db, int match, Uri uri,
			String selection, String[] selectionArgs) {

		// Binder.getCallingPid returns this process's pid outside a binder call, so only
		// same-process callers (or pid 0) may delete; others get IllegalArgumentException.
		int pid = Binder.getCallingPid();
		if (pid != android.os.Process.myPid() && pid != 0) {
			throw new IllegalArgumentException("Delete is not support to UI");
		}

		int localMatch = mMatchMap.get(match);
		final Uri notifyUri = TransItem.getContentUri();

		long id = 0;
		switch (localMatch) {
		case TRANS:
			break;
		case TRANS_ID: {
			id = ContentUris.parseId(uri);
			selection = SQLUtility.and("_id=" + id, selection);
			break;
		}
		case PATH: {
			TransReq req = new TransReq(uri);
			selection = SQLUtility.and(req.getSelection(), selection);
			selectionArgs = combineArgs(req.getSelectionArgs(), selectionArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Not support delete for URI: "
					+ uri);
		}

		// Delete only notifies observers; no service action is sent.
		int count = db.delete("sybedor_trans", selection, selectionArgs);
		if (count > 0) {
			if (notifyUri != null) {
				mResolver.notifyChange(notifyUri, null, false);
			}
		}
		return count;

	}

	@Override
	public int bulkInsert(SQLiteDatabase db, int match, Uri uri,
			ContentValues[] values) {
		int count = 0;
		// A single value goes through insert, so it may be an immediate task and triggers
		// RELOAD_IMMEDIATE; larger batches reject order 0.
		if (values.length == 1) {
			Uri result = insert(db, match, uri, values[0]);
			if (result != null) {
				count = 1;
			}
			return count;
		}

		// Inserted ids grouped by a content URI carrying account and, if not empty, extras as
		// query parameters, the same keys queryIds builds.
		HashMap<Uri, HashSet<Integer>> ids = new HashMap<Uri, HashSet<Integer>>();

		db.beginTransaction();
		try {
			InsertIgnoreHelper helper = new InsertIgnoreHelper(db, "sybedor_trans");

			Uri.Builder b = getContentUri().buildUpon();
			for (int i = 0; i < values.length; i++) {
				ContentValues params = mParamsHelper
						.makeInsertParams(values[i]);
				if (params.size() == 0) {
					continue;
				}
				// This IllegalArgumentException is not a SQLException, so it escapes the catch;
				// the transaction ends without being marked successful and is rolled back.
				if (params.getAsInteger("_order") == 0) {
					throw new IllegalArgumentException(
							"Unsupport bulkInsert immediate task!");
				}
				long id = helper.replace(params);
				// 清除返回 Uri
				if (id >= 0) {
					count++;
					// Drops the previous row's parameters so each key holds only this row's
					// account and extras.
					b.query(null);
					b.appendQueryParameter("account",
							params.getAsString("account"));
					String extras = params.getAsString("extras");
					// Empty extras are left off, so "" and null give the same group key.
					if (!TextUtils.isEmpty(extras)) {
						b.appendQueryParameter("extras", extras);
					}
					Uri resultUri = b.build();
					HashSet<Integer> idVector = ids.get(resultUri);
					if (idVector == null) {
						idVector = new HashSet<Integer>();
						ids.put(resultUri, idVector);
					}
					idVector.add((int) id);
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			ids.clear();
			count = 0;
		} finally {
			db.endTransaction();
		}
		// Notifications are sent only after endTransaction.
		if (count > 0) {
			sendAction("ITransportService.RELOAD_PREPARE", null);
			final Uri notifyUri = getContentUri();
			mResolver.notifyChange(notifyUri, null, false);
			for (Map.Entry<Uri, HashSet<Integer>> item : ids.entrySet()) {
				Uri uri1 = item.getKey();
				HashSet<Integer> idSet = item.getValue();
				String account = uri1.getQueryParameter("account");
				String extras = uri1.getQueryParameter("extras");
				KscTransportService.sendUpdateEventIds(null, mContext, account, 
						0, extras, uri,
						0, idSet.toArray(new Integer[idSet.size()]));
			}
		}
		return count;
	}
	
	@Override
	public Bundle call(String method, String uri, Bundle extras) {
		// An unknown method does nothing, and every method returns null.
		if (CALL_UPDATE_ORDER.equals(method)) {
			int id = extras.getInt("extra_id");
			int order = extras.getInt("extra_order");
			updateOrder(id, order);
		} else if (CALL_ADD_CHILDS.equals(method)) {
			int id = extras.getInt("extra_id");
			String[] names = extras.getStringArray("extra_childs");
			addChilds(id, names);
		} else if (CALL_SET_TOP.equals(method)) {
			int id = extras.getInt("extra_id");
			setTop(id);
		}
		return null;
	}

	/**
	 * Inserts one child row per name right after the parent. Example: parent _order 5, three
	 * names, mSeqs.getMax(5) 100: rows with _order from 6 to 99 move up by 3, and the children
	 * take 6, 7 and 8.
	 */
	private void addChilds(int id, String[] names) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// 新插入Item
		db.beginTransaction();
		Cursor c = null;
		try {
			Uri uri = ContentUris
					.withAppendedId(TransProvider.getContentUri(), id);
			// Reads the parent through the resolver, so the read passes through this provider's
			// TRANS_ID query path.
			c = mContext.getContentResolver().query(uri, null,
					null, null, null);
			// If the parent is missing, nothing is written and the transaction ends without being
			// marked successful.
			if (c.moveToFirst() && !c.isAfterLast()) {
				TransItem item = new TransItem(c);
				int r_id = item.getInt("r_id");
				// Children share the parent's root id, or use the parent's own id as root when the
				// parent has none.
				if (r_id <= 0) {
					r_id = id;
				}
				int order = item.getInt("_order");
				String path = item.getString("_from");
				String save = item.getString("_to");
				String account = item.getString("account");
				String extras = item.getString("extras");
				ContentValues base = item.getAllValues(false, false);
				ContentValues[] values = new ContentValues[names.length];
				for (int i = 0; i < names.length; i++) {
					ContentValues one = new ContentValues(base);
					one.put("r_id", r_id);
					one.put("p_id", id);
					one.put("_order", order + i + 1);
					// Each child's source and target are the parent's paths joined with the child
					// name.
					one.put("_from", new File(path, names[i]).getPath());
					one.put("_to", new File(save, names[i]).getPath());
					one.put("account", account);
					one.put("extras", extras);
					values[i] = one;
				}
				int end = mSeqs.getMax(order);
				db.execSQL("update sybedor_trans set _order=_order+" + names.length + " where _order>" + order
						+ " and _order<" + end);
				InsertIgnoreHelper helper = new InsertIgnoreHelper(db, "sybedor_trans");
				HashSet<Integer> idSet = new HashSet<Integer>();
				for (ContentValues one : values) {
					long chid = helper.replace(one);
					// Only positive ids returned by replace are reported to the service.
					if(chid>0){
					idSet.add((int) chid);}
				}
				db.setTransactionSuccessful();

				sendAction("ITransportService.RELOAD_PREPARE", null);
				mResolver.notifyChange(TransProvider.getContentUri(), null);
				KscTransportService.sendUpdateEventIds(null, mContext, account, 
						0, extras, uri, 
						0, idSet.toArray(new Integer[idSet.size()]));
			}
		} finally {
			db.endTransaction();
			MoreCloseables.closeQuietly(null, c);
		}
	}
	

	/**
	 * Moves row id to order. Rows from order up to but not including mSeqs.getMax(order) move up
	 * by one first, so the slot is free. Example: order 3 with rows at 3, 4, 5 gives 4, 5, 6, and
	 * then the target gets 3. Both statements run in one transaction.
	 */
	private void updateOrder(int id,int order) {
		String addOrder = "update sybedor_trans set _order=_order+1 where _order>="
				+ order + " and _order<" + mSeqs.getMax(order);
		String changeOrder = "update sybedor_trans set _order="
				+ order
				+ " where _id="
				+ id;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(addOrder);
			db.execSQL(changeOrder);
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
		sendAction("ITransportService.RELOAD_PREPARE", null);
		sendAction("ITransportService.RELOAD_EXECUTE", null);
	}
	
	/**
	 * Moves a row ahead of every pending task: n is the lowest positive _order among rows with
	 * state 0, or 1 if there are none.
	 */
	private void setTop(int id){
		String tag ="n";
		String[] cols = new String[] {
			"min(_order) as " + tag
		};
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor c = null;
		int n = 1;
		try {
			c = db.query("sybedor_trans", cols, "_order>0 and state=0", null, null,
					null, null);
			// min() over no rows still returns one row holding NULL, hence the isNull check before
			// reading n.
			if (c.moveToFirst() && !c.isNull(c.getColumnIndex(tag))) {
				n = c.getInt(c.getColumnIndex(tag));
			}
		}finally {
			MoreCloseables.closeQuietly(null, c);
		}
		updateOrder(id, n);
	}

	/**
	 * Starts KscService with an explicit intent; the action string selects the work, and the
	 * bundle, if any, is passed as extras.
	 */
	private void sendAction(String action, Bundle bundle) {
		Intent intent = new Intent(mContext, KscService.class);
		intent.setAction(action);
		if (bundle != null)
			intent.putExtras(bundle);
		mContext.startService(intent);
	}
	
	/**
	 * Client-side helpers that send their arguments through KssProvider's call URI, where call()
	 * dispatches them.
	 */
	public static void callUpdateOrder(ContentResolver resolver, int id,
			int order) {
		Bundle extras = new Bundle();
		extras.putInt("extra_id", id);
		extras.putInt("extra_order", order);
		KssProvider.call(resolver, KssProvider.getCallUri(), CALL_UPDATE_ORDER, null, extras);
	}
	
	public static void callSetTop(ContentResolver resolver, int id) {
		Bundle extras = new Bundle();
		extras.putInt("extra_id", id);
		KssProvider.call(resolver, KssProvider.getCallUri(), CALL_SET_TOP, null, extras);
	}
	
	public static void callAddChilds(ContentResolver resolver,
			int id, String[] fileNames) {
		Bundle extras = new Bundle();
		extras.putInt("extra_id", id);
		extras.putStringArray("extra_childs", fileNames);
		KssProvider.call(resolver, KssProvider.getCallUri(), CALL_ADD_CHILDS, null, extras);
	}

	/**
	 * Treats null as empty, so two nulls give an empty array rather than null. Example: ["a"] and
	 * ["b","c"] give ["a","b","c"].
	 */
	private static String[] combineArgs(String[] args1, String[] args2) {
		int len1 = args1 != null ? args1.length : 0;
		int len2 = args2 != null ? args2.length : 0;
		String[] result = new String[len1 + len2];
		if (args1 != null) {
			System.arraycopy(args1, 0, result, 0, args1.length);
		}
		if (args2 != null) {
			System.arraycopy(args2, 0, result, len1, len2);
		}
		return result;
	}

	/**
	 * Groups matching row ids by account and extras. Rows are sorted on those two columns, so
	 * equal pairs are consecutive and one group ends whenever the pair changes. Empty extras count
	 * as null. Example: rows (1,u,null), (2,u,null), (3,v,x) give two keys holding {1,2} and {3}.
	 */
	private HashMap<Uri, HashSet<Integer>> queryIds(SQLiteDatabase db, Uri uri,
			String selection, String[] selectionArgs) {
		String[] cols = new String[] { "_id", "account",
				"extras" };

		HashMap<Uri, HashSet<Integer>> ret = new HashMap<Uri, HashSet<Integer>>();
		Cursor c = null;
		try {
			c = mResolver.query(uri, cols, selection, selectionArgs, "account, extras");
			if (c == null) {
				return ret;
			}
			int idIndex = c.getColumnIndex("_id");
			int accIndex = c.getColumnIndex("account");
			int extIndex = c.getColumnIndex("extras");

			String baseAcc = null;
			String baseExt = null;
			HashSet<Integer> idSet = new HashSet<Integer>();
			Uri.Builder b = getContentUri().buildUpon();
			// For an empty cursor isAfterLast is already true, so the loop is skipped and an empty
			// map is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String account = c.getString(accIndex);
				String extras = c.getString(extIndex);
				if (TextUtils.isEmpty(extras)) {
					extras = null;
				}
				if (!TextUtils.equals(account, baseAcc)
						|| !TextUtils.equals(extras, baseExt)) {
					// On the first row idSet is empty, so nothing is stored; only the base pair is
					// set.
					if (!idSet.isEmpty()) {
						b.query(null);
						b.appendQueryParameter("account", baseAcc);
						if (!TextUtils.isEmpty(baseExt)) {
							b.appendQueryParameter("extras", baseExt);
						}
						ret.put(b.build(), idSet);
						idSet = new HashSet<Integer>();
					}
					baseAcc = account;
					baseExt = extras;
				}

				idSet.add(c.getInt(idIndex));
				c.moveToNext();
			}
			// Stores the last group, which the loop never closes because no later row changes the
			// pair.
			if (!idSet.isEmpty()) {
				b.query(null);
				b.appendQueryParameter("account", baseAcc);
				if (!TextUtils.isEmpty(baseExt)) {
					b.appendQueryParameter("extras", baseExt);
				}
				ret.put(b.build(), idSet);
			}
			return ret;
		} finally {
			MoreCloseables.closeQuietly(null, c);
		}
	}
}
