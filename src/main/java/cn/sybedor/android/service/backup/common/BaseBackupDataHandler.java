/*
 * Base data handler that only keeps the owning instance given to init; notify ignores its
 * argument.
 */
package cn.sybedor.android.service.backup.common;

public class BaseBackupDataHandler implements IBackupDataHandler {
	protected BaseBackupInstance mInstance;
	
	public BaseBackupDataHandler() {
	}
	
	public void init(IBackupInstance instance) {
		mInstance = (BaseBackupInstance)instance;
	}

	public void notify(Object EARG_DATA_MODIFIED) {
	}

}
