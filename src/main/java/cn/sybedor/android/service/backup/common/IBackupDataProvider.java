/*
 * Contract for a data source that reads and writes data by name and keys, and pushes change
 * notices to registered handlers.
 */
package cn.sybedor.android.service.backup.common;

/**
 * 数据提供者，读写备份数据，并将数据变化通知已注册的Handler。
 * 
 */
public interface IBackupDataProvider {
	void start();

	void stop();

	void notify(Object EARG_DATA_MODIFIED);

	Object readData(Object name, Object... keys);

	void writeData(Object name, Object src, Object... keys);

	void registerHandler(IBackupDataHandler observer);

	void unregisterHandler(IBackupDataHandler observer);

	void init(IBackupInstance instance);
}
