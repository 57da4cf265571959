/*
 * Holds the sync state of the process in static fields; no instance is ever needed. The contact,
 * SMS and call-log timestamp setters update their field and also persist it through save under a
 * tm_ key. Paging cursors, ids, the contact position and the gallery times live in memory only.
 * clear resets the in-memory state without touching what save stored.
 */
package cn.sybedor.android.service.backup.common;

import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;

/**
 * Sync cursors and timestamps of the current account, and the last server message. The contact,
 * SMS and call-log sync times are kept in environment_table (tm_*), where loadState reads them.
 */
public class StatusCache {
	/**
	 * Public and mutable, so they can be set directly or through the setters below; clear resets
	 * them to null, 0 and null.
	 */
	public static String sMsg;
	public static int sCode;
	public static String sIdent;

	private static long sContactTimestamp;
	private static long sContactUserTimestamp;
	private static long sContactPagingTimestamp;
	/**
	 * These two start at Long.MAX_VALUE, and clear puts them back there, while every other cursor
	 * resets to 0.
	 */
	private static long sDeletedPagingTimestamp = Long.MAX_VALUE;
	private static long sRecordsPagingTimestamp = Long.MAX_VALUE;
	private static long sBeginTime;
	private static int sLocalContactPos;
	/**
	 * Starts true, and clear restores true.
	 */
	private static boolean sNeedCloudDiffContact = true;

	private static long sSmsTimestamp;
	private static long sSmsUserTimestamp;
	private static long sSmsID;
	private static long sSmsThreadID;
	private static long sCalllogTimestamp;
	private static long sCalllogUserTimestamp;
	private static long sCalllogID;

	/**
	 * An int, unlike every other timestamp here, and its setter does not persist it.
	 */
	private static int sGallaryTimestamp;
	private static long sGallaryUserTimestamp;

	/**
	 * Stores the value as its decimal string under name, e.g. setSmsTimestamp(1500) writes "1500"
	 * as tm_sms. When LocalDatabaseProcessor.getInstance() returns null the write is skipped with
	 * no error, so only the static field changes.
	 */
	private static void save(String name, long value) {
		LocalDatabaseProcessor processor = LocalDatabaseProcessor.getInstance();
		if (processor != null) {
			processor.setValue(name, String.valueOf(value));
		}
	}

	public static String getMsg() {
		return sMsg;
	}

	public static void setMsg(String msg) {
		sMsg = msg;
	}

	public static void setCode(int code) {
		sCode = code;
	}

	public static void setIdent(String ident) {
		sIdent = ident;
	}

	/** Forgets the account's state in memory; the stored times stay. */
	public static void clear() {
		sMsg = null;
		sCode = 0;
		sIdent = null;
		// The chained assignment sets all four to 0.
		sContactTimestamp = sContactUserTimestamp = sContactPagingTimestamp = sBeginTime = 0;
		sDeletedPagingTimestamp = sRecordsPagingTimestamp = Long.MAX_VALUE;
		sLocalContactPos = 0;
		sNeedCloudDiffContact = true;
		sSmsTimestamp = sSmsUserTimestamp = sSmsID = sSmsThreadID = 0;
		sCalllogTimestamp = sCalllogUserTimestamp = sCalllogID = 0;
		sGallaryTimestamp = 0;
		sGallaryUserTimestamp = 0;
	}

	/**
	 * Boxes the long field, so the Long returned is never null; the other Long getters below do
	 * the same.
	 */
	public static Long getContactTimestamp() {
		return sContactTimestamp;
	}

	public static void setContactTimestamp(long time) {
		sContactTimestamp = time;
		save("tm_contact", time);
	}

	public static long getContactUserTimestamp() {
		return sContactUserTimestamp;
	}

	public static void setContactUserTimestamp(long time) {
		sContactUserTimestamp = time;
		save("tm_contact_user", time);
	}

	public static Long getContactPagingTimestamp() {
		return sContactPagingTimestamp;
	}

	/**
	 * Memory only; unlike setContactTimestamp, this value is not saved.
	 */
	public static void setContactPagingTimestamp(long time) {
		sContactPagingTimestamp = time;
	}

	public static Long getDeletedPagingTimestamp() {
		return sDeletedPagingTimestamp;
	}

	public static void setDeletedPagingTimestamp(long time) {
		sDeletedPagingTimestamp = time;
	}

	public static Long getRecordsPagingTimestamp() {
		return sRecordsPagingTimestamp;
	}

	public static void setRecordsPagingTimestamp(long time) {
		sRecordsPagingTimestamp = time;
	}

	public static Long getBeginTime() {
		return sBeginTime;
	}

	public static void setBeginTime(long time) {
		sBeginTime = time;
	}

	public static int getLocalContactPos() {
		return sLocalContactPos;
	}

	/**
	 * Memory only; clear resets it to 0.
	 */
	public static void setLocalContactPos(int pos) {
		sLocalContactPos = pos;
	}

	public static boolean isNeedCloudDiffContact() {
		return sNeedCloudDiffContact;
	}

	public static void setNeedCloudDiffContact(boolean need) {
		sNeedCloudDiffContact = need;
	}

	public static long getSmsTimestamp() {
		return sSmsTimestamp;
	}

	public static void setSmsTimestamp(long time) {
		sSmsTimestamp = time;
		save("tm_sms", time);
	}

	public static long getSmsUserTimestamp() {
		return sSmsUserTimestamp;
	}

	public static void setSmsUserTimestamp(long time) {
		sSmsUserTimestamp = time;
		save("tm_sms_user", time);
	}

	public static long getSmsID() {
		return sSmsID;
	}

	/**
	 * Memory only, like the thread id and call-log id setters.
	 */
	public static void setSmsID(long id) {
		sSmsID = id;
	}

	public static long getSmsThreadID() {
		return sSmsThreadID;
	}

	public static void setSmsThreadID(long id) {
		sSmsThreadID = id;
	}

	public static long getCalllogTimestamp() {
		return sCalllogTimestamp;
	}

	public static void setCalllogTimestamp(long time) {
		sCalllogTimestamp = time;
		save("tm_calllog", time);
	}

	public static long getCalllogUserTimestamp() {
		return sCalllogUserTimestamp;
	}

	public static void setCalllogUserTimestamp(long time) {
		sCalllogUserTimestamp = time;
		save("tm_calllog_user", time);
	}

	public static long getCalllogID() {
		return sCalllogID;
	}

	public static void setCalllogID(long id) {
		sCalllogID = id;
	}

	public static int getGallaryTimestamp() {
		return sGallaryTimestamp;
	}

	/**
	 * Memory only; nothing calls save for gallery times.
	 */
	public static void setGallaryTimestamp(int time) {
		sGallaryTimestamp = time;
	}

	public static long getGallaryUserTimestamp() {
		return sGallaryUserTimestamp;
	}

	public static void setGallaryUserTimestamp(long time) {
		sGallaryUserTimestamp = time;
	}
}
