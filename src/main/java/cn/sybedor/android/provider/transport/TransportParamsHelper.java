/*
 * Builds and checks ContentValues for the transfer table. makeInsertParams requires certain
 * fields, fills defaults, and derives the order, file type, depths and initial state. It takes the
 * order from the SequenceManager passed in. filterUpdateParams removes from an update every entry
 * that a caller in another process may not change. The static getters read typed values and, when
 * the key is absent, either return a default or throw.
 */
package cn.sybedor.android.provider.transport;

import android.content.ContentValues;
import android.os.Binder;

import cn.sybedor.android.provider.TransItem;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TransportParamsHelper implements ITransportDatabaseDef {
	/**
	 * Columns that callers in other processes may update. DEST_STATE is further limited to the
	 * values in COMMON_DEST_STATE.
	 */
	private static final Set<String> COMMON_UPDATE_COLUMNS = 
		new HashSet<String>();
	static {
		COMMON_UPDATE_COLUMNS.add(NET_TYPE);
		COMMON_UPDATE_COLUMNS.add(DEST_STATE);
		COMMON_UPDATE_COLUMNS.add(EXTRAS);
	}
	
	
	private static final Set<Integer> COMMON_DEST_STATE = 
		new HashSet<Integer>();
	static {
		COMMON_DEST_STATE.add(STATE_WAITING);
		COMMON_DEST_STATE.add(STATE_PAUSED);
		COMMON_DEST_STATE.add(STATE_DELETED);
	}
	
	
	private SequenceManager mSeqs;
	
	public TransportParamsHelper(SequenceManager seqs) {
		mSeqs = seqs;
	}
	
	/**
	 * Account, from, to and type are required, and a missing one throws IllegalArgumentException.
	 * Net type defaults to Wi-Fi, priority to normal and extras to an empty string. Keys not read
	 * here are dropped from the result. Each call uses up one order value from the sequence.
	 */
	public ContentValues makeInsertParams(ContentValues values) {
		String account = getStringOrThrow(ACCOUNT, values);
		String from = getStringOrThrow(FROM, values);
		String to = getStringOrThrow(TO, values);
		int type = getIntOrThrow(TYPE, values);
		int netType = getAsInt(NET_TYPE, values, NET_TYPE_WIFI);
		int priority = getAsInt(PRIORITY, values, PRIORITY_NORMAL);
		
		String extras = getAsString(EXTRAS, values, "");
		
		int order = getOrder(priority);
		
		// Only uploads inspect the local source path, so downloads are always recorded as files.
		int fileType = getFileType(type, from);
		int exeCount = 1;
		int depthFrom = TransItem.getDepth(from);
		int depthTo = TransItem.getDepth(to);
		int state = STATE_WAITING;
		
		ContentValues params = new ContentValues();
		params.put(ACCOUNT, account);
		
		params.put(FROM, from);
		params.put(TO, to);
		
		params.put(TYPE, type);
		params.put(NET_TYPE, netType);
		params.put(PRIORITY, priority);
		
		params.put(EXTRAS, extras);
		
		params.put(ORDER, order);
		params.put(FILE_TYPE, fileType);
		params.put(DEPTH_FROM, depthFrom);
		params.put(EXE_COUNT, exeCount);
		params.put(DEPTH_TO, depthTo);
		params.put(STATE, state);
		
		return params;
	}
	
	/**
	 * For calls from this process or from pid 0, nothing is removed. Otherwise entries are dropped
	 * through the value set iterator. For example, {dest_state: 1, speed: 5, net_type: 10} keeps
	 * only net_type, because running is not an allowed destination state and speed is not an
	 * allowed column.
	 */
	public static void filterUpdateParams(ContentValues values) {
		Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, Object> e = iter.next();
			// Binder.getCallingPid returns this process's own pid when no IPC call is being
			// handled, so local callers keep every value.
			int pid = Binder.getCallingPid();
			if (pid == android.os.Process.myPid() || pid == 0) {
				//allow system or itself update all value
				continue;
			}
			
			boolean result = true;
			String key = e.getKey();
			if (DEST_STATE.equals(key)) {
				int state = values.getAsInteger(key);
				result = COMMON_DEST_STATE.contains(state);
			} else {
				result = COMMON_UPDATE_COLUMNS.contains(key);
			}
			
			if (!result) {
				iter.remove();
			}
			
		}
	}
	
	private int getFileType(int type, String from) {
		int result = FILE_TYPE_FILE;
		if (type == TYPE_UPLOAD) {
			File f = new File(from);
			// A path that does not exist is neither a file nor a directory, so it stays
			// FILE_TYPE_FILE.
			if (!f.isFile() && f.isDirectory()) {
				result = FILE_TYPE_FOLDER;
			}
		}
		return result;
	}
	
	private int getOrder(int priority) {
		return mSeqs.next(priority);
	}
	
	/**
	 * A null ContentValues counts as missing the key, so the getters return their default or
	 * throw.
	 */
	public static boolean hasKey(String key, ContentValues values) {
		return (values != null && values.containsKey(key));
	}
	
	public static String getStringOrThrow(String key, ContentValues values) {
		if (!hasKey(key, values)) {
			throw new IllegalArgumentException("values contains no key:"	+ key);
		}
		return values.getAsString(key);
	}	
		
	public static String getAsString(String key, ContentValues values, 
			String defaultValue) {
		return hasKey(key, values) ? values.getAsString(key) : defaultValue;
	}
	
	public static int getIntOrThrow(String key, ContentValues values) {
		if (!hasKey(key, values)) {
			throw new IllegalArgumentException("values contains no key:" + key);
		}
		return values.getAsInteger(key);
	}
	
	public static int getAsInt(String key, ContentValues values, int defaultValue) {
		return hasKey(key, values) ? values.getAsInteger(key) : defaultValue;
	}
}
