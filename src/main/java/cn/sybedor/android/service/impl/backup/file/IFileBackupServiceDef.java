/*
 * String constants added to IServiceDef: two keys prefixed with the interface name, a state-change
 * action postfix and a tag.
 */
package cn.sybedor.android.service.impl.backup.file;

import cn.sybedor.android.service.impl.IServiceDef;

public interface IFileBackupServiceDef extends IServiceDef {
	public static final String EXTRA_TAG = "IFileBackupService.TAG";
	public static final String EXTRA_STATE = "IFileBackupService.STATE";
	public static final String ACTION_POSTFIX_STATE_CHANGE =
	"BACKUP_STATE_CHANGED";
	public static final String BACKUP_TAG = "backup";
}
