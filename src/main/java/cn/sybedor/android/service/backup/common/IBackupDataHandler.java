package cn.sybedor.android.service.backup.common;

/**
 * 数据接收者，接收Provider发出的数据变化通知。
 *
 */
public interface IBackupDataHandler {
	/**
	 * 当有数据变化时，接收变化的数据，并执行自己相关的数据处理策略。
	 * 
	 * @param EARG_DATA_MODIFIED
	 */
	void notify(Object EARG_DATA_MODIFIED);

	/**
	 * 初始化
	 * @param instance 所属的备份实例
	 */
	void init(IBackupInstance instance);
}
