/*
 * Base data provider holding the owning instance and a list of registered handlers; notify
 * forwards each change object to them in registration order. init must run before any register,
 * unregister or notify call, because it creates the handler list. Start, stop, read and write do
 * nothing here.
 */
package cn.sybedor.android.service.backup.common;

import java.util.ArrayList;

public class BaseBackupDataProvider implements IBackupDataProvider {
	protected ArrayList<IBackupDataHandler> mHandlers;
	protected BaseBackupInstance mInstance;
	
	public BaseBackupDataProvider() {
	}

	public void start() {
	}

	public void stop() {

	}

	public void notify(Object EARG_DATA_MODIFIED) {
		for (IBackupDataHandler handler : mHandlers) {
			handler.notify(EARG_DATA_MODIFIED);
		}
	}

	public Object readData(Object name, Object... keys) {
		return null;
	}

	public void writeData(Object name, Object src, Object... keys) {

	}

	public void registerHandler(IBackupDataHandler observer) {
		if (observer == null) {
			throw new NullPointerException();
		}

		// Duplicates are skipped, so a handler registered twice is still notified once.
		if (mHandlers.indexOf(observer) == -1) {
			mHandlers.add(observer);
		}
	}

	public void unregisterHandler(IBackupDataHandler observer) {
		if (observer == null) {
			throw new NullPointerException();
		}

		if (mHandlers.indexOf(observer) != -1) {
			mHandlers.remove(observer);
		}
	}

	public void init(IBackupInstance instance) {
		mInstance = (BaseBackupInstance)instance;
		mHandlers = new ArrayList<IBackupDataHandler>();
	}
}
