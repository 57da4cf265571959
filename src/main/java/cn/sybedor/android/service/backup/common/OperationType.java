package cn.sybedor.android.service.backup.common;

/**
 * The kinds of sync operation. The ordinal keys the status caches (DataCacheManager) and is
 * reported as SyncProgress.mOpID.
 */
public enum OperationType {
	OP_SYNC_GET_CONTACT_STATUS,
	OP_SYNC_GET_CALLLOG_STATUS,
	OP_SYNC_GET_SMS_STATUS,
	OP_SYNC_GET_GALLARY_STATUS,
	OP_SYNC_CONTACT_UPLOAD,
	OP_SYNC_CONTACT_MERGE,
	OP_SYNC_GET_CLOUD_CONTACT,
	OP_SYNC_CALLLOG_UPLOAD,
	OP_SYNC_SMS_UPLOAD,
	OP_SYNC_GALLARY_UPLOAD
}
