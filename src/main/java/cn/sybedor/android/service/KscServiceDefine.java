/*
 * String identifiers for the available services, collected as constants so that every caller uses
 * the same spelling.
 */
package cn.sybedor.android.service;

public interface KscServiceDefine {

	public static final String SERVICE_PRESHARING = "presharing";
	public static final String SERVICE_ACCOUNT = "account";
	public static final String SERVICE_TRANSPORT = "transport";

	/**
	 * The backup identifiers share the "backup" prefix, with one entry for all content and one for
	 * each media type.
	 */
	public static final String SERVICE_BACKUP = "backup";
	public static final String SERVICE_BACKUP_ALL = "backup_all";
	public static final String SERVICE_BACKUP_IMAGE = "backup_image";
	public static final String SERVICE_BACKUP_VIDEO = "backup_video";
	public static final String SERVICE_BACKUP_MUSIC = "backup_music";
	public static final String SERVICE_BACKUP_DOC = "backup_doc";

	public static final String SERVICE_FILEOPER = "file_oper";

	public static final String SERVICE_FILEPUSH = "file_push";

	public static final String SERVICE_SCHEDULE = "schedule";

	public static final String SERVICE_CONTACT = "contact";
	public static final String SERVICE_CONTACT_SYNC = "contact_sync";

	public static final String SERVICE_FILEINFO = "file_info";
	public static final String SERVICE_LOCAL_FILE = "local_file";

	public static final String SERVICE_CALLLOG = "calllog";

	public static final String SERVICE_SMS = "sms";
	public static final String SERVICE_STABLE_PUSH = "stable_push";

	public static final String SERVICE_GALLARY = "gallary";

	public static final String SERVICE_THUMB = "thumb";

	public static final String SERVICE_REPORT = "report";
}
