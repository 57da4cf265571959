/*
 * Sends the backup service's requests for device sources, call logs, SMS, contacts and records
 * through one shared OAuthApi. Each public method looks up a prebuilt ApiConfig in CONFIGS by its
 * API_ id, fills a map of post fields, and passes both to mApi.execute with the class the result
 * should be parsed into. It then returns that object whole or pulls out one field such as sid,
 * rid, maxId, count or msg. CONFIGS is filled once by the static initializer and only read
 * afterwards. The instance itself holds just the OAuthApi and its Context, which the source and
 * record creation calls use to read the phone number, model, IMEI and IMSI.
 */
package cn.sybedor.android.service.backup.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.sybedor.android.http.KscHttpRequest.HttpMethod;
import cn.sybedor.android.log.KscReport;
import cn.sybedor.android.log.Log;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.exception.KscRuntimeException;
import cn.sybedor.android.sdk.exception.ServerMsgException;
import cn.sybedor.android.sdk.internal.ApiConfig;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.internal.OAuthMsgVerifier;
import cn.sybedor.android.sdk.model.CommonData;
import cn.sybedor.android.sdk.model.sync.DeviceData;
import cn.sybedor.android.sdk.model.sync.DeviceList;
import cn.sybedor.android.sdk.oauth.OAuthSession.SignType;
import cn.sybedor.android.service.backup.comm.CalllogData;
import cn.sybedor.android.service.backup.comm.SmsData;
import cn.sybedor.android.service.backup.comm.SmsThread;
import cn.sybedor.android.service.backup.contact.ContactData;
import cn.sybedor.android.service.backup.contact.ContactList;
import cn.sybedor.android.service.backup.contact.Record;
import cn.sybedor.android.service.backup.contact.Records;
import cn.sybedor.android.utils.ConstInfo;
import cn.sybedor.android.utils.ConstInfo.ConstKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements SyncConstants, which is where the URI_ constants used to build CONFIGS come from,
 * since this class neither defines nor imports them.
 */
public class SyncOAuthApi implements SyncConstants {

	/**
	 * Tag for the warning verifyMsg logs before it throws.
	 */
	private static final String LOG_TAG = "SyncOAuthApi";

	/**
	 * Passed as the last ApiConfig argument to every config whose call creates, uploads, deletes
	 * or recovers data, while CLIENT_RESEND goes to every list and count call; keep that split
	 * when adding a config.
	 */
	protected static final int CLIENT_NO_RESEND = 2;
	protected static final int CLIENT_RESEND = 3;
	/**
	 * Response key read by recoveryDeletedContacts, deleteCloudContacts and recoveryToRecord, and
	 * also named in setRequires for their configs.
	 */
	private static final String MSG = "msg";

	/**
	 * Keys into CONFIGS, grouped by tens per data kind; the gaps between groups are harmless
	 * because lookups only ever use get, but each value must stay unique or a later append would
	 * replace an earlier config.
	 */
	private static final int API_ADD_SOURCE = 0;
	private static final int API_GET_SOURCE = 1;
	private static final int API_BEGIN_REQUEST = 3;
	private static final int API_ADD_CALLLOGS = 11;
	private static final int API_GET_MISSED_CALLLOGS = 12;
	private static final int API_GET_INCOMING_CALLLOGS = 13;
	private static final int API_GET_OUTGOING_CALLLOGS = 14;
	private static final int API_GET_CALLLOG_TOTAL_COUNT = 15;
	private static final int API_ADD_SMS = 21;
	private static final int API_GET_THREADS = 22;
	private static final int API_GET_SMS = 23;
	private static final int API_GET_SMS_TOTAL_COUNT = 24;

	/**
	 * Contact sync ids run from 31 to 39.
	 */
	private static final int API_GET_UPDATED_CONTACTS = 31;

	private static final int API_GET_DELETED_CONTACTS = 32;
	private static final int API_GET_UPDATED_CONTACTS_COUNT = 33;
	private static final int API_GET_DELETED_CONTACTS_COUNT = 34;
	private static final int API_GET_CONTACTS_COUNT_AT_TIME = 35;
	private static final int API_GET_CONTACTS_AT_TIME = 36;
	private static final int API_RECOVERY_DELETED_CONTACTS = 37;
	private static final int API_UPLOAD_CONTACTS = 38;
	private static final int API_DELETE_ALL_CONTACTS = 39;

	/**
	 * Record (folder) ids run from 41 to 44.
	 */
	private static final int API_ADD_RECORD = 41;
	private static final int API_GET_RECORDS = 42;
	private static final int API_GET_RECORD_DETAILS = 43;
	private static final int API_RECOVERY_TO_RECORD = 44;

	/**
	 * Read only through get after the static block runs; asking for an id that was never appended
	 * returns null, and the following execute call would then receive a null config.
	 */
	private static final SparseArray<ApiConfig> CONFIGS = new SparseArray<ApiConfig>();
	static {

		// verifier is one shared instance given to most configs. targetExistVerifier is built with
		// "target_exist" and is shared by the add source, begin request, call log upload and SMS
		// upload configs.
		OAuthMsgVerifier verifier = new OAuthMsgVerifier();
		OAuthMsgVerifier targetExistVerifier = new OAuthMsgVerifier("target_exist");

		// setPosts lists the six device fields addSource may send; addSource leaves out any that
		// are empty, except platform, which it always sends. setRequires names "sid", the key
		// addSource reads from the result.
		CONFIGS.append(API_ADD_SOURCE, new ApiConfig("addSource", HttpMethod.POST, URI_ADD_SOURCE, SignType.USER, CLIENT_NO_RESEND)
				.setPosts(false, "phone_num", "platform", "device", "details", "imei", "imsi").setRequires(
						"sid").setVerifyer(targetExistVerifier));

		// Built with three field names and shared by the getSource and addRecord configs.
		OAuthMsgVerifier sourceVerifier = new OAuthMsgVerifier("phone_num", "imsi", "details");
		// Declares begin_id and limit, the two values getSource fills.
		CONFIGS.append(API_GET_SOURCE, new ApiConfig("getSource", HttpMethod.POST, URI_GET_SOURCE, SignType.USER, CLIENT_RESEND)
				.setPosts(true, "begin_id", "limit").setVerifyer(sourceVerifier));

		// Has the same URI, post fields, required key and verifier as API_ADD_SOURCE, but is
		// registered under its own id and the name "beginRequest".
		CONFIGS.append(API_BEGIN_REQUEST, new ApiConfig("beginRequest", HttpMethod.POST, URI_ADD_SOURCE, SignType.USER, CLIENT_NO_RESEND)
				.setPosts(false, "phone_num", "platform", "device", "details", "imei", "imsi").setRequires(
						"sid").setVerifyer(targetExistVerifier));

		// 通话记录相关的API

		CONFIGS.append(API_ADD_CALLLOGS, new ApiConfig("batchAddCallLogs", HttpMethod.POST, URI_ADD_CALLLOGS, SignType.USER,
				CLIENT_NO_RESEND).setQuerys(true, "sid").setPosts(true, "file").setRequires("maxId")
				.setVerifyer(targetExistVerifier));

		// The three call-log list configs differ only in name and URI; each declares sid, limit
		// and timestamp, which matches what the get*CallLogs methods put in their maps.
		CONFIGS.append(API_GET_MISSED_CALLLOGS, new ApiConfig("getMissedCallLogs", HttpMethod.POST, URI_GET_MISSED_CALLLOGS,
				SignType.USER, CLIENT_RESEND).setPosts(true, "sid", "limit", "timestamp").setVerifyer(verifier));

		CONFIGS.append(API_GET_INCOMING_CALLLOGS, new ApiConfig("getIncomingCallLogs", HttpMethod.POST, URI_GET_INCOMING_CALLLOGS,
				SignType.USER, CLIENT_RESEND).setPosts(true, "sid", "limit", "timestamp").setVerifyer(verifier));

		CONFIGS.append(API_GET_OUTGOING_CALLLOGS, new ApiConfig("getOutgoingCallLogs", HttpMethod.POST, URI_GET_OUTGOING_CALLLOGS,
				SignType.USER, CLIENT_RESEND).setPosts(true, "sid", "limit", "timestamp").setVerifyer(verifier));

		// Requires "count", the key getCallLogTotalCount reads as an int.
		CONFIGS.append(API_GET_CALLLOG_TOTAL_COUNT, new ApiConfig("getCallLogTotalCount", HttpMethod.POST, URI_GET_CALLLOG_TOTAL_COUNT,
				SignType.USER, CLIENT_RESEND).setPosts(true, "sid").setRequires("count").setVerifyer(verifier));

		// 短信相关API

		CONFIGS.append(API_ADD_SMS, new ApiConfig("batchAddSms", HttpMethod.POST, URI_ADD_SMS, SignType.USER, CLIENT_NO_RESEND)
				.setQuerys(true, "sid").setPosts(true, "file").setRequires("maxId").setVerifyer(targetExistVerifier));

		// Thread listing declares the same sid, limit and timestamp fields as the call-log lists.
		CONFIGS.append(API_GET_THREADS, new ApiConfig("getThreads", HttpMethod.POST, URI_GET_THREADS, SignType.USER, CLIENT_RESEND)
				.setPosts(true, "sid", "limit", "timestamp").setVerifyer(verifier));

		// Adds tid to the usual list fields so that a single thread's messages are selected.
		CONFIGS.append(API_GET_SMS, new ApiConfig("getSmses", HttpMethod.POST, URI_GET_SMS, SignType.USER, CLIENT_RESEND).setPosts(
				true, "sid", "tid", "limit", "timestamp").setVerifyer(verifier));

		// Requires "count", the key getSmsTotalCount reads.
		CONFIGS.append(API_GET_SMS_TOTAL_COUNT, new ApiConfig("getSmsTotalCount", HttpMethod.POST, URI_GET_SMS_TOTAL_COUNT,
				SignType.USER, CLIENT_RESEND).setPosts(true, "sid").setRequires("count").setVerifyer(verifier));

		// 联系人同步相关API
		CONFIGS.append(API_GET_UPDATED_CONTACTS, new ApiConfig("syncContacts", HttpMethod.POST, URI_GET_UPDATED_CONTACTS,
				SignType.USER, CLIENT_RESEND).setPosts(true, "timestamp", "limit").setVerifyer(verifier));

		// Declares the same timestamp and limit pair as the updated-contacts config.
		CONFIGS.append(API_GET_DELETED_CONTACTS, new ApiConfig("getDeletedContacts", HttpMethod.POST, URI_GET_DELETED_CONTACTS,
				SignType.USER, CLIENT_RESEND).setPosts(true, "timestamp", "limit").setVerifyer(verifier));

		// Posts only a timestamp and requires "count".
		CONFIGS.append(API_GET_UPDATED_CONTACTS_COUNT, new ApiConfig("syncContactsCount", HttpMethod.POST,
				URI_GET_UPDATED_CONTACTS_COUNT, SignType.USER, CLIENT_RESEND).setPosts(true, "timestamp").setRequires(
				"count").setVerifyer(verifier));

		// Requires "count", which getDeletedContactCount reads.
		CONFIGS.append(API_GET_DELETED_CONTACTS_COUNT, new ApiConfig("getDeletedContactsCount", HttpMethod.POST,
				URI_GET_DELETED_CONTACTS_COUNT, SignType.USER, CLIENT_RESEND).setRequires("count").setVerifyer(verifier));

		// Declares only timestamp and requires "count", which getContactCountAtTime reads.
		CONFIGS.append(API_GET_CONTACTS_COUNT_AT_TIME, new ApiConfig("getContactsCountAtTime", HttpMethod.POST,
				URI_GET_CONTACTS_COUNT_AT_TIME, SignType.USER, CLIENT_RESEND).setPosts(true, "timestamp").setRequires(
				"count").setVerifyer(verifier));

		// Declares timestamp and limit for the snapshot of contacts at a given time.
		CONFIGS.append(API_GET_CONTACTS_AT_TIME, new ApiConfig("getContactsAtTime", HttpMethod.POST, URI_GET_CONTACTS_AT_TIME,
				SignType.USER, CLIENT_RESEND).setPosts(true, "timestamp", "limit").setVerifyer(verifier));

		// setQuerys names rid and setPosts names file, the same split the call-log and SMS upload
		// configs use for sid; the method still puts both keys into the single posts map it
		// passes.
		CONFIGS.append(API_RECOVERY_DELETED_CONTACTS, new ApiConfig("recoveryDeletedContacts", HttpMethod.POST,
				URI_RECOVERY_DELETED_CONTACTS, SignType.USER, CLIENT_NO_RESEND).setQuerys(true, "rid").setPosts(true, "file")
				.setRequires(MSG).setVerifyer(verifier));

		// Declares only file and no required key, so uploadContacts returns the parsed ContactData
		// as a whole.
		CONFIGS.append(API_UPLOAD_CONTACTS, new ApiConfig("multiContactsOperation", HttpMethod.POST, URI_UPLOAD_CONTACTS,
				SignType.USER, CLIENT_NO_RESEND).setPosts(true, "file").setVerifyer(verifier));

		// Requires MSG; deleteCloudContacts then compares that value to "ok".
		CONFIGS.append(API_DELETE_ALL_CONTACTS, new ApiConfig("deleteAllContacts", HttpMethod.POST, URI_DELETE_ALL_CONTACTS,
				SignType.USER, CLIENT_NO_RESEND).setPosts(true, "rid").setRequires(MSG).setVerifyer(verifier));

		// 新建文件夹的API

		CONFIGS.append(API_ADD_RECORD, new ApiConfig("addRecord", HttpMethod.POST, URI_ADD_RECORD, SignType.USER, CLIENT_NO_RESEND)
				.setPosts(false, "phone_num", "platform", "device", "details", "imei", "imsi")
				.setRequires("rid").setVerifyer(sourceVerifier));

		// 获取文件夹的API

		CONFIGS.append(API_GET_RECORDS, new ApiConfig("getRecords", HttpMethod.POST, URI_GET_RECORDS, SignType.USER, CLIENT_RESEND)
				.setPosts(true, "timestamp", "limit").setVerifyer(verifier));

		// 恢复文件夹

		CONFIGS.append(API_RECOVERY_TO_RECORD, new ApiConfig("recoveryToRecord", HttpMethod.POST, URI_RECOVERY_TO_RECORD,
				SignType.USER, CLIENT_NO_RESEND).setPosts(true, "rid", "target_rid").setRequires(MSG)
				.setVerifyer(verifier));

		// 获取文件夹内容

		CONFIGS.append(API_GET_RECORD_DETAILS, new ApiConfig("getRecordDetails", HttpMethod.POST, URI_GET_RECORD_DETAILS,
				SignType.USER, CLIENT_RESEND).setPosts(true, "target_rid"));
	}

	/**
	 * Takes its Context from the given OAuthApi, so api must not be null because its field is read
	 * immediately; every request from this instance goes through this single OAuthApi.
	 */
	public SyncOAuthApi(OAuthApi api) {
		mApi = api;
		mContext = mApi.mContext;
	}

	/**
	 * Accepts "ok" in any letter case, or any non-empty entry of okMsgs matched while ignoring
	 * case; empty entries are skipped, so they never match. For example, msg "OK" passes with no
	 * extras, and msg "exists" passes only if okMsgs holds "exists" in some case. A null msg
	 * always fails.
	 */
	private static void verifyMsg(String apiName, String msg, String... okMsgs) throws KscException {
		boolean ok = "ok".equalsIgnoreCase(msg);
		if (!ok && okMsgs != null) {
			for (String okMsg : okMsgs) {
				if (!TextUtils.isEmpty(okMsg) && okMsg.equalsIgnoreCase(msg)) {
					ok = true;
					break;
				}
			}
		}
		// On failure it logs the exception, reports it under apiName and then throws it, so the
		// caller gets a ServerMsgException that carries status 200 and the rejected msg.
		if (!ok) {
			ServerMsgException e = new ServerMsgException(200, msg, "Msg is not valid, but statusCode is 200. msg=" + msg);
			Log.w(LOG_TAG, "Verify msg info failed.", e);
			Log.report(new KscReport(apiName, e));
			throw e;
		}
	}

	/**
	 * Used only by addSource and addRecord, for their ConstInfo lookups.
	 */
	private final Context mContext;
	/**
	 * Every public method sends its request through this object's execute.
	 */
	private final OAuthApi mApi;

	/**
	 * @param details 上传记录的设备详情
	 * @return 服务器返回的sid
	 * 
	 * @throws KscException
	 */
	public String addSource(String details) throws KscRuntimeException, KscException, InterruptedException {
		// Null becomes "", which the emptiness check before the details put still skips, so
		// details is posted only when it holds text.
		if (TextUtils.isEmpty(details))
			details = "";
		// Any of these four values may come back empty; empty ones are left out of the map rather
		// than sent blank.
		String phoneNum = ConstInfo.getValue(mContext, ConstKey.PHONE_NUMBER);
		String device = ConstInfo.getValue(mContext, ConstKey.DEVICE_MODEL);
		String imei = ConstInfo.getValue(mContext, ConstKey.PHONE_IMEI);
		String imsi = ConstInfo.getValue(mContext, ConstKey.PHONE_IMSI);

		ApiConfig config = CONFIGS.get(API_ADD_SOURCE);
		Map<String, Object> posts = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(phoneNum))
			posts.put("phone_num", phoneNum);
		// Always sent: the text "android " followed by the OS release string from
		// Build.VERSION.RELEASE.
		posts.put("platform", "android " + android.os.Build.VERSION.RELEASE);
		if (!TextUtils.isEmpty(device))
			posts.put("device", device);
		if (!TextUtils.isEmpty(imei))
			posts.put("imei", imei);
		if (!TextUtils.isEmpty(imsi))
			posts.put("imsi", imsi);
		if (!TextUtils.isEmpty(details))
			posts.put("details", details);
		// Every execute call in this class passes null as its second and fourth arguments; only
		// the config, the posts map and the result class change.
		CommonData data = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		// Returns the sid string the server sent back under the key the config requires.
		return data.getString("sid");
	}

	public ArrayList<DeviceData> getSource() throws KscRuntimeException, KscException, InterruptedException {

		ApiConfig config = CONFIGS.get(API_GET_SOURCE);
		Map<String, Object> posts = new HashMap<String, Object>();
		// begin_id "0" with limit Integer.MAX_VALUE, sent as "2147483647", asks for the whole
		// device list in one request instead of paging.
		posts.put("begin_id", "0");
		posts.put("limit", String.valueOf(Integer.MAX_VALUE));

		DeviceList deviceList = (DeviceList) mApi.execute(config, null, posts, null, DeviceList.class);
		// A null parse result is passed on as null rather than as an empty list, so callers must
		// check for it.
		return deviceList != null ? deviceList.getList() : null;
	}

	/**
	 * 上传通话记录
	 * 
	 * @param sid 同步标识
	 * @param file 通话记录文件
	 * @return 服务器返回的maxId
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public int addCalllogs(String sid, File file) throws KscRuntimeException, KscException, InterruptedException {
		// Both sid and file go into the posts map, although the config declares sid through
		// setQuerys and file through setPosts.
		ApiConfig config = CONFIGS.get(API_ADD_CALLLOGS);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("sid", sid);
		posts.put("file", file);

		CommonData data = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		// Returns maxId as an int, the key this config requires.
		return data.getInt("maxId");
	}

	/**
	 * 获取未接通话，如果timestamp为0，则从当前时间开始查询
	 * 
	 * @param sid 用户断点续传标识
	 * @param timestamp 同步时间戳
	 * @return 通话记录列表
	 * 
	 * @throws KscException
	 */
	public CalllogData getMissedCallLogs(String sid, long timestamp) throws KscRuntimeException, KscException,
			InterruptedException {
		// A zero timestamp means no cursor yet, so it is replaced by Long.MAX_VALUE and posted as
		// "9223372036854775807"; any other value is posted unchanged.
		if (timestamp == 0) {
			timestamp = Long.MAX_VALUE;
		}
		ApiConfig config = CONFIGS.get(API_GET_MISSED_CALLLOGS);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("sid", sid);
		posts.put("timestamp", String.valueOf(timestamp));
		// The page size is fixed at 50 and callers cannot change it.
		posts.put("limit", "50");

		// The parsed CalllogData is returned as it is, without a null check.
		CalllogData calllogData = (CalllogData) mApi.execute(config, null, posts, null, CalllogData.class);
		return calllogData;
	}

	/**
	 * 获取已接通话，如果timestamp为0，则从当前时间开始查询
	 * 
	 * @param sid 用户断点续传标识
	 * @param timestamp 同步时间戳
	 * @return 通话记录列表
	 * 
	 * @throws KscException
	 */
	public CalllogData getIncomingCallLogs(String sid, long timestamp) throws KscRuntimeException, KscException,
			InterruptedException {
		// Uses the same zero-to-Long.MAX_VALUE rule and 50-row page as getMissedCallLogs; only the
		// config lookup differs.
		if (timestamp == 0) {
			timestamp = Long.MAX_VALUE;
		}
		ApiConfig config = CONFIGS.get(API_GET_INCOMING_CALLLOGS);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("sid", sid);
		posts.put("timestamp", String.valueOf(timestamp));
		posts.put("limit", "50");

		CalllogData calllogData = (CalllogData) mApi.execute(config, null, posts, null, CalllogData.class);
		return calllogData;
	}

	/**
	 * 获取已拨通话，如果timestamp为0，则从当前时间开始查询
	 * 
	 * @param sid 用户断点续传标识
	 * @param timestamp 同步时间戳
	 * @return 通话记录列表
	 * 
	 * @throws KscException
	 */
	public CalllogData getOutgoingCallLogs(String sid, long timestamp) throws KscRuntimeException, KscException,
			InterruptedException {
		// Uses the same zero-to-Long.MAX_VALUE rule and 50-row page as the other two call-log
		// reads.
		if (timestamp == 0) {
			timestamp = Long.MAX_VALUE;
		}
		ApiConfig config = CONFIGS.get(API_GET_OUTGOING_CALLLOGS);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("sid", sid);
		posts.put("timestamp", String.valueOf(timestamp));
		posts.put("limit", "50");

		CalllogData calllogData = (CalllogData) mApi.execute(config, null, posts, null, CalllogData.class);
		return calllogData;
	}

	/**
	 * @param sid 通话记录同步标识
	 * @return 通话记录条数
	 * 
	 * @throws KscException
	 */
	public int getCallLogTotalCount(String sid) throws KscRuntimeException, KscException, InterruptedException {
		// Posts only sid and reads the required "count" as an int.
		ApiConfig config = CONFIGS.get(API_GET_CALLLOG_TOTAL_COUNT);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("sid", sid);
		CommonData data = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		return data.getInt("count");
	}

	/**
	 * 上传短信的API
	 * 
	 * @param sid 用户断点续传标识
	 * @param file 同步短信记录文件
	 * @return 服务器返回的maxId
	 * 
	 * @throws KscRuntimeException
	 * @throws KscException
	 * @throws InterruptedException
	 */
	public int addSms(String sid, File file) throws KscRuntimeException, KscException, InterruptedException {
		// Works like addCalllogs: sid and file go into one map and maxId comes back as an int.
		ApiConfig config = CONFIGS.get(API_ADD_SMS);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("sid", sid);
		posts.put("file", file);

		CommonData result = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		return result.getInt("maxId");
	}

	/**
	 * 获取所有短信会话列表，如果timestamp为0，则从当前时间开始查询
	 * 
	 * @param sid 用户断点续传标识
	 * @param timestamp 同步时间戳
	 * @return 会话列表
	 * 
	 * @throws KscException
	 */
	public SmsData getThreads(String sid, long timestamp) throws KscRuntimeException, KscException, InterruptedException {
		// A zero timestamp becomes Long.MAX_VALUE, as in the call-log reads, and the page size is
		// fixed at 50.
		if (timestamp == 0) {
			timestamp = Long.MAX_VALUE;
		}
		ApiConfig config = CONFIGS.get(API_GET_THREADS);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("sid", sid);
		posts.put("timestamp", String.valueOf(timestamp));
		posts.put("limit", "50");

		SmsData smsData = (SmsData) mApi.execute(config, null, posts, null, SmsData.class);
		return smsData;
	}

	/**
	 * 获取某一会话的短信列表，如果timestamp为0，则从当前时间开始查询
	 * 
	 * @param sid 用户断点续传标识
	 * @param tid 会话ID
	 * @param timestamp 同步时间戳
	 * @return 短信列表
	 * 
	 * @throws KscException
	 */
	public SmsThread getSms(String sid, String tid, long timestamp) throws KscRuntimeException, KscException,
			InterruptedException {
		// Uses the same zero substitution and 50-row page; tid picks the thread whose messages are
		// listed.
		if (timestamp == 0) {
			timestamp = Long.MAX_VALUE;
		}
		ApiConfig config = CONFIGS.get(API_GET_SMS);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("sid", sid);
		posts.put("tid", tid);
		posts.put("timestamp", String.valueOf(timestamp));
		posts.put("limit", "50");

		SmsThread smsThread = (SmsThread) mApi.execute(config, null, posts, null, SmsThread.class);
		return smsThread;
	}

	/**
	 * @param sid 短信同步标识
	 * @return 短信总数
	 * 
	 * @throws KscException 因为网络或协议等问题导致交互失败
	 */

	public int getSmsTotalCount(String sid) throws KscRuntimeException, KscException, InterruptedException {
		// Posts only sid and reads "count" as an int.
		ApiConfig config = CONFIGS.get(API_GET_SMS_TOTAL_COUNT);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("sid", sid);
		CommonData data = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		return data.getInt("count");
	}

	/**
	 * 获取更新过的联系人
	 * 
	 * @param timestamp 同步时间戳
	 * @param maxId 返回条数上限
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public ContactList getUpdatedContact(String timestamp, int maxId) throws KscRuntimeException, KscException,
			InterruptedException {
		// The timestamp string is posted unchanged, with no zero substitution as in the call-log
		// and SMS reads; maxId is sent as limit, so 100 posts "100".
		ApiConfig config = CONFIGS.get(API_GET_UPDATED_CONTACTS);
		HashMap<String, Object> posts = new HashMap<String, Object>();
		posts.put("timestamp", timestamp);
		posts.put("limit", String.valueOf(maxId));

		return (ContactList) mApi.execute(config, null, posts, null, ContactList.class);
	}

	/**
	 * 获取已删除的联系人
	 * 
	 * @param timestamp 同步时间戳
	 * @param maxId 返回条数上限
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public ContactList getDeletedContacts(String timestamp, int maxId) throws KscRuntimeException, KscException,
			InterruptedException {
		// Builds the same timestamp and limit pair as getUpdatedContact, but under the
		// deleted-contacts config.
		ApiConfig config = CONFIGS.get(API_GET_DELETED_CONTACTS);
		HashMap<String, Object> posts = new HashMap<String, Object>();
		posts.put("timestamp", timestamp);
		posts.put("limit", String.valueOf(maxId));

		return (ContactList) mApi.execute(config, null, posts, null, ContactList.class);
	}

	/**
	 * 获取更新过的联系人个数
	 * 
	 * @param timestamp 同步时间戳
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public int getUpdatedContactCount(String timestamp) throws KscRuntimeException, KscException, InterruptedException {
		// Posts only the timestamp and returns the "count" field as an int.
		ApiConfig config = CONFIGS.get(API_GET_UPDATED_CONTACTS_COUNT);
		HashMap<String, Object> posts = new HashMap<String, Object>();
		posts.put("timestamp", timestamp);

		CommonData data = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		return data.getInt("count");
	}

	/**
	 * 获取已删除的联系人个数
	 * 
	 * @param timestamp 同步时间戳
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public int getDeletedContactCount(String timestamp) throws KscRuntimeException, KscException, InterruptedException {
		// Puts the timestamp in the map and returns the "count" field as an int.
		ApiConfig config = CONFIGS.get(API_GET_DELETED_CONTACTS_COUNT);
		HashMap<String, Object> posts = new HashMap<String, Object>();
		posts.put("timestamp", timestamp);

		CommonData data = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		return data.getInt("count");
	}

	/**
	 * 获取timestamp时刻的联系人
	 * 
	 * @param timestamp 时间戳
	 * @param maxId 返回条数上限
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public ContactList getContactAtTime(String timestamp, int maxId) throws KscRuntimeException, KscException,
			InterruptedException {
		// Sends the timestamp unchanged and maxId as limit, then returns the parsed ContactList
		// whole.
		ApiConfig config = CONFIGS.get(API_GET_CONTACTS_AT_TIME);
		HashMap<String, Object> posts = new HashMap<String, Object>();
		posts.put("timestamp", timestamp);
		posts.put("limit", String.valueOf(maxId));

		return (ContactList) mApi.execute(config, null, posts, null, ContactList.class);
	}

	/**
	 * 获取timestamp时刻的联系人个数
	 * 
	 * @param timestamp 时间戳
	 * @throws KscException
	 * @throws InterruptedException
	 */
	public int getContactCountAtTime(String timestamp) throws KscRuntimeException, KscException, InterruptedException {
		// Posts only the timestamp and reads "count" as an int.
		ApiConfig config = CONFIGS.get(API_GET_CONTACTS_COUNT_AT_TIME);
		HashMap<String, Object> posts = new HashMap<String, Object>();
		posts.put("timestamp", timestamp);

		CommonData data = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		return data.getInt("count");
	}

	/**
	 * 恢复已删除的联系人
	 * 
	 * @param from
	 *            记录的rid
	 * @param file
	 *            待恢复的联系人文件
	 * @return 服务器返回"ok"时为true
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public boolean recoveryDeletedContacts(String from, File file) throws KscRuntimeException, KscException,
			InterruptedException {
		// The caller's from value is posted under the key rid.
		ApiConfig config = CONFIGS.get(API_RECOVERY_DELETED_CONTACTS);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("rid", from);
		posts.put("file", file);
		CommonData data = ((CommonData) mApi.execute(config, null, posts, null, CommonData.class));

		String msg = data.getString(MSG);
		// The comparison is case-sensitive: "ok" gives true and "OK" gives false, unlike
		// verifyMsg, which ignores case.
		return msg.equals("ok");
	}

	/**
	 * 上传联系人信息至服务器
	 * 
	 * @param rid
	 *            未使用
	 * @param file
	 *            待上传的联系人文件
	 * @return 上传结果
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public ContactData uploadContacts(String rid, File file) throws KscRuntimeException, KscException,
			InterruptedException {
		// rid is not sent; only the file is posted, and the whole parsed ContactData is returned.
		ApiConfig config = CONFIGS.get(API_UPLOAD_CONTACTS);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("file", file);
		return (ContactData) mApi.execute(config, null, posts, null, ContactData.class);
	}

	/**
	 * 清空服务器上该rid对应的联系人信息
	 * 
	 * @param rid
	 *            记录的rid
	 * @return 清空成功时返回true，否则返回false
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public boolean deleteCloudContacts(String rid) throws KscRuntimeException, KscException, InterruptedException {
		// Posts only rid and then checks the returned msg.
		ApiConfig config = CONFIGS.get(API_DELETE_ALL_CONTACTS);
		Map<String, Object> posts = new HashMap<String, Object>();
		posts.put("rid", rid);
		CommonData data = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		String msg = data.getString(MSG);
		// Returns true only for an exact, case-sensitive "ok".
		return msg.equals("ok");
	}

	/**
	 * 新建文件夹的API
	 * 
	 * @param details 上传记录的设备详情
	 * @return 服务器返回的rid
	 * 
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public String addRecord(String details) throws KscRuntimeException, KscException, InterruptedException {
		// Builds the same device map as addSource, with empty values left out and platform always
		// present; only the config and the returned key, rid instead of sid, differ.
		if (TextUtils.isEmpty(details))
			details = "";
		String phoneNum = ConstInfo.getValue(mContext, ConstKey.PHONE_NUMBER);
		String device = ConstInfo.getValue(mContext, ConstKey.DEVICE_MODEL);
		String imei = ConstInfo.getValue(mContext, ConstKey.PHONE_IMEI);
		String imsi = ConstInfo.getValue(mContext, ConstKey.PHONE_IMSI);

		ApiConfig config = CONFIGS.get(API_ADD_RECORD);
		Map<String, Object> posts = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(phoneNum))
			posts.put("phone_num", phoneNum);
		posts.put("platform", "android " + android.os.Build.VERSION.RELEASE);
		if (!TextUtils.isEmpty(device))
			posts.put("device", device);
		if (!TextUtils.isEmpty(imei))
			posts.put("imei", imei);
		if (!TextUtils.isEmpty(imsi))
			posts.put("imsi", imsi);
		if (!TextUtils.isEmpty(details))
			posts.put("details", details);

		CommonData data = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		// Returns the rid string that the API_ADD_RECORD config requires.
		return data.getString("rid");
	}

	/**
	 * 获取文件夹的API
	 * 
	 * @param timestamp 时间戳
	 * @param maxId 返回条数上限
	 * @return 文件夹列表
	 * 
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public ArrayList<Record> getRecords(String timestamp, String maxId) throws KscRuntimeException, KscException,
			InterruptedException {
		// maxId is already a String, so String.valueOf hands it back unchanged, and a null maxId
		// becomes the text "null".
		ApiConfig config = CONFIGS.get(API_GET_RECORDS);
		HashMap<String, Object> posts = new HashMap<String, Object>();
		posts.put("timestamp", timestamp);
		posts.put("limit", String.valueOf(maxId));

		Records records = (Records) mApi.execute(config, null, posts, null, Records.class);
		// Returns the item list from the parsed Records, without a null check on Records.
		return records.getRecordItems();
	}

	/**
	 * 恢复文件夹
	 * 
	 * @param from 源文件夹的rid
	 * @param to 恢复到的文件夹的rid
	 * 
	 * @throws KscException
	 * @throws InterruptedException
	 * @throws KscRuntimeException
	 */
	public boolean recoveryToRecord(String from, String to) throws KscRuntimeException, KscException,
			InterruptedException {
		ApiConfig config = CONFIGS.get(API_RECOVERY_TO_RECORD);
		HashMap<String, Object> posts = new HashMap<String, Object>();
		// from is posted as rid and to as target_rid.
		posts.put("rid", from);
		posts.put("target_rid", to);
		CommonData data = (CommonData) mApi.execute(config, null, posts, null, CommonData.class);
		String msg = data.getString(MSG);
		// Returns true only for an exact, case-sensitive "ok".
		return msg.equals("ok");
	}

}
