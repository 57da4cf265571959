/*
 * Shared JSON key names and fixed string values for the backup sync messages.
 * CalllogJsonReaderHelper and CalllogJsonWriterHelper use them to read and build call-log
 * payloads, so changing a string changes the format on both sides.
 */
package cn.sybedor.android.service.backup.comm;

/**
 * CommJsonConst: define some common const for sms, contacts, applications..
 *
 */

public class CommJsonConst {

	public static final String ID = "id";
	public static final String CREATE_DATE = "create_date";
	public static final String SNIPPET = "snippet";
	public static final String TID = "tid";
	/**
	 * Its value decides whether the reader accepts a response: only ok or target_exist, ignoring
	 * case.
	 */
	public static final String ERROR_MSG = "error_msg";
	public static final String ERROR_CODE = "error_code";
	public static final String BODY = "body";
	public static final String SMS_TYPE = "sms_type";
	public static final String SMS_DATE = "sms_date";
	public static final String COUNT = "count";
	public static final String PLATFORM = "platform";
	public static final String CALLDATE = "calldate";
	public static final String CALLTYPE = "calltype";
	/**
	 * INCOMING, OUTGOING and MISSED are calltype values, not keys; the reader maps them to types
	 * 1, 2 and 3, and the writer emits them from Android call types.
	 */
	public static final String INCOMING = "INCOMING";
	public static final String OUTGOING = "OUTGOING";
	public static final String MISSED = "MISSED";
	public static final String DURATION = "duration";
	public static final String NAME = "name";
	public static final String NUMBERTYPE = "numbertype";
	public static final String NUMBER = "number";
	public static final String NUMBERLABEL = "numberlabel";
	public static final String COUNTRY = "country";
	public static final String CALLLOGS = "calllogs";
	public static final String DETAILS = "details";
	
	public static final String IMEI = "imei";
	public static final String IMSI = "imsi";
	public static final String DEVICE = "device";
	public static final String PHONE_NUM = "phone_num";
	
	public static final String SID = "sid";
	
	public static final String CALL_DATE = "call_date";
	public static final String MESSAGE_COUNT = "message_count";
	/**
	 * This key is camel case, unlike the other lowercase keys, and lookups are case-sensitive.
	 */
	public static final String MAXID = "maxId";
	public static final String SOURCES = "sources";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String REQUEST_ID = "request_id";
	
	public static final String SMSES = "smses";
	public static final String THREADS = "threads";
	public static final String SEND_DATE = "send_date";
	public static final String TYPE_INBOX = "TYPE_INBOX";
	public static final String TYPE_OUTBOX = "TYPE_OUTBOX";
}
