/*
 * Lists the sync endpoints as compile-time String constants, each one SYNC_HOST followed by one
 * method name, grouped by source, call logs, SMS, contacts and records.
 */
package cn.sybedor.android.service.backup.common;

/**
 * Addresses of the sync APIs, one per API name. OAuthApi puts the server of the API address
 * setting (ksc.mid.server) in place of the shipped host.
 */
public interface SyncConstants {
	/**
	 * Ends with "/" so plain concatenation forms each address, e.g. URI_ADD_SOURCE is this prefix
	 * plus "addSource". Being compile-time constants, they are inlined into the classes that use
	 * them, and those classes must be recompiled after a change.
	 */
	String SYNC_HOST = "https://contactapi.example/contactsvr/";

	String URI_ADD_SOURCE = SYNC_HOST + "addSource";
	String URI_GET_SOURCE = SYNC_HOST + "getSource";

	String URI_ADD_CALLLOGS = SYNC_HOST + "batchAddCallLogs";
	/**
	 * Call-log reads come in three kinds: missed, incoming and outgoing.
	 */
	String URI_GET_MISSED_CALLLOGS = SYNC_HOST + "getMissedCallLogs";
	String URI_GET_INCOMING_CALLLOGS = SYNC_HOST + "getIncomingCallLogs";
	String URI_GET_OUTGOING_CALLLOGS = SYNC_HOST + "getOutgoingCallLogs";
	String URI_GET_CALLLOG_TOTAL_COUNT = SYNC_HOST + "getCallLogTotalCount";

	String URI_ADD_SMS = SYNC_HOST + "batchAddSms";
	String URI_GET_THREADS = SYNC_HOST + "getThreads";
	String URI_GET_SMS = SYNC_HOST + "getSmses";
	String URI_GET_SMS_TOTAL_COUNT = SYNC_HOST + "getSmsTotalCount";

	String URI_GET_UPDATED_CONTACTS = SYNC_HOST + "syncContacts";
	String URI_GET_DELETED_CONTACTS = SYNC_HOST + "getDeletedContacts";
	String URI_GET_UPDATED_CONTACTS_COUNT = SYNC_HOST + "syncContactsCount";
	String URI_GET_DELETED_CONTACTS_COUNT = SYNC_HOST + "getDeletedContactsCount";
	String URI_GET_CONTACTS_COUNT_AT_TIME = SYNC_HOST + "getContactsCountAtTime";
	String URI_GET_CONTACTS_AT_TIME = SYNC_HOST + "getContactsAtTime";
	String URI_RECOVERY_DELETED_CONTACTS = SYNC_HOST + "recoveryDeletedContacts";
	String URI_UPLOAD_CONTACTS = SYNC_HOST + "multiContactsOperation";
	String URI_DELETE_ALL_CONTACTS = SYNC_HOST + "deleteAllContacts";

	String URI_ADD_RECORD = SYNC_HOST + "addRecord";
	String URI_GET_RECORDS = SYNC_HOST + "getRecords";
	String URI_GET_RECORD_DETAILS = SYNC_HOST + "getRecordDetails";
	String URI_RECOVERY_TO_RECORD = SYNC_HOST + "recoveryToRecord";
}
