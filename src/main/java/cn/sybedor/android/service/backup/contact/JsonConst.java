/*
 * String constants with no logic, grouped as field names, type labels, criterion values and kind
 * names; changing any value changes the text it produces or matches wherever it is used.
 */
package cn.sybedor.android.service.backup.contact;

public class JsonConst {
	/**
	 * SERVER_ID2 and SERVER_ID below hold the same value "ID", so either yields the same string.
	 */
	public static final String SERVER_ID2 = "ID";
	public static final String DATA = "data";
	/**
	 * The TYPE_ labels are upper case with underscores, while the kind names further down spell
	 * related kinds differently, as in "STRUCTURED_NAME" here against "StructuredName" below, so
	 * the two sets are not interchangeable.
	 */
	public static final String TYPE_WEBSITE = "WEBSITE";
	public static final String TYPE_ORGANIZATION = "ORGANIZATION";
	public static final String TYPE_POST_ADDRESS = "POSTAL_ADDRESS";
	public static final String TYPE_PHOTO = "PHOTO";
	public static final String TYPE_PHONE = "PHONE";
	public static final String TYPE_NOTE = "NOTE";
	public static final String TYPE_NICKNAME = "NICKNAME";
	public static final String TYPE_NAME = "STRUCTURED_NAME";
	public static final String TYPE_LUNAR_BIRTHDAY = "LUNAR_BIRTHDAY";
	public static final String TYPE_IDENTITY = "IDENTITY";
	public static final String TYPE_GROUP_MEMBERSHIP = "GROUP_MEMBERSHIP";
	public static final String TYPE_EMAIL = "EMAIL";
	public static final String TYPE_CONTACT_EVENT = "CONTACT_EVENT";
	public static final String TYPE_SIP_ADDRESS = "SIP_ADDRESS";
	public static final String TYPE_RELATION = "RELATION";
	public static final String CODE = "error_code"; // 错误数字码
	public static final String MSG = "error_msg"; // 错误字符串
	public static final String IDENT = "request_id"; // 请求 ID
	public static final String SERVER_ID = "ID";
	public static final String LOCAL_ID = "local_id";
	/**
	 * The criterion values are lower case, and the one for removal is "delete", not "remove".
	 */
	public static final String TYPE_CRITERION_ADD = "add";
	public static final String TYPE_CRITERION_UPDATE = "update";
	public static final String TYPE_CRITERION_REMOVE = "delete";
	public static final String TYPE_CRITERION_SYNC = "sync";
	public static final String ACTION = "action";
	public static final String CRITERION = "criterion";
	public static final String TIMESTAMP = "timestamp";
	public static final String DETAILS = "details";
	public static final String COUNT = "count";
	public static final String EXTENSION = "extension";

	public static final String TOKEN = "access_token";
	public static final String RID = "rid";
	public static final String DEVICEID = "deviceid";
	public static final String OPREATIONS = "operations";
	public static final String TITLE = "contacts";
	public static final String VERSION = "version";

	/**
	 * DATA_CODE, LOCAL_ID, VERSION and EXTENSION hold the same strings as the like-named column
	 * constants in LocalDatabaseBuilder, but SERVER_ID does not: it is "ID" here and "server_id"
	 * there.
	 */
	public static final String DATA_CODE = "data_code";
	public static final String C_TIME = "c_time";
	public static final String D_TIME = "d_time";
	public static final String APP = "app";
	public static final String DEVICE = "device";
	public static final String PLATFORM = "platform";

	public static final String SUCCESS_IDS = "success_ids";
	public static final String FAILED_IDS = "failed_ids";
	public static final String ADD_COUNT = "add_count";
	public static final String TOTAL_COUNT = "total_count";
	public static final String DEL_COUNT = "del_count";
	public static final String UPDATE_COUNT = "update_count";
	public static final String RECORDS = "records";
	public static final String BEGIN_TIME = "begin_time";
	public static final String ADDED = "added";
	public static final String UPDATED = "updated";
	public static final String DELETED = "deleted";
	public static final String DELETE_IDS = "delete_ids";
	public static final String PHONE_NUM = "phone_num";
	public static final String PERSON = "person";

	/**
	 * Mixed-case kind names; values such as "SipAddresse" and "GroupMemebership" must keep their
	 * exact spelling to keep producing the same text.
	 */
	public static final String STRUCTUREDNAME = "StructuredName";
	public static final String SIPADDRESSE = "SipAddresse";
	public static final String EVENT = "Event";
	public static final String IM = "Im";
	public static final String WEBSITE = "Website";
	public static final String ORGANIZATION = "Organization";
	public static final String PHONE = "Phone";
	public static final String NOTE = "Note";
	public static final String NICKNAME = "Nickname";
	public static final String GROUPMEMEBERSHIP = "GroupMemebership";
	public static final String EMAIL = "Email";
	public static final String STRUCTUREDPOSTAL = "StructuredPostal";
	public static final String PHOTO = "Photo";
	public static final String RELATION = "Relation";

	/**
	 * TPYE_IM belongs with the upper-case TYPE_ labels above, giving "IM" against the mixed-case
	 * "Im" of IM.
	 */
	public static final String TPYE_IM = "IM";

	public static final String IMEI = "imei";
	public static final String IMSI = "imsi";

}
