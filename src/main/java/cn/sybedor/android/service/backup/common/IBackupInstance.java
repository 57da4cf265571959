/*
 * Contract for a backup job built from a provider, a handler and an environment, with start, stop
 * and a generic message dispatch through fire.
 */
package cn.sybedor.android.service.backup.common;

/**
 * 组织已有的IBackupDataHandler和IBackupDataProvider架构，完成特定类型的数据同步任务。
 * 如联系人。
 *
 */
public interface IBackupInstance {
	void startBackup();

	void stopBackup();
	
	Object fire(int msg, Object... args);
	
	void initBackupInstance(IBackupDataProvider provider,
			IBackupDataHandler handler, IBackupEnvironment environment);
	IBackupDataProvider getDataProvider();
	IBackupDataHandler getDataHandler();
	
	IBackupEnvironment getEnvironment();
}
