/*
 * Ties one provider, one handler and one environment together for a backup job. initBackupInstance
 * casts each to its Base class and inits the provider first, so its handler list exists. It then
 * inits the handler and registers it with the provider, so provider notifications reach it. Start,
 * stop and fire are empty here.
 */
package cn.sybedor.android.service.backup.common;

public class BaseBackupInstance implements IBackupInstance {

	public static final int SET_BACKUP_WIFI_ONLY = 1;
	public static final int SET_BACKUP_AUTO = 2;
	
	protected BaseBackupEnvironment mEnvironment;
	protected BaseBackupDataProvider mProvider;
	protected BaseBackupDataHandler mHandler;
	
	public BaseBackupInstance() {
	}
	
	public void initBackupInstance(IBackupDataProvider provider,
			IBackupDataHandler handler, IBackupEnvironment environment) {
		mHandler = (BaseBackupDataHandler) handler;
		mProvider = (BaseBackupDataProvider) provider;
		mEnvironment = (BaseBackupEnvironment) environment;
		
		mProvider.init(this);
		mHandler.init(this);
		
		mProvider.registerHandler(mHandler);
	}

	public void startBackup() {

	}

	public void stopBackup() {

	}
	
	public IBackupDataProvider getDataProvider() {
		return mProvider;
	}
	
	public IBackupDataHandler getDataHandler() {
		return mHandler;
	}

	public IBackupEnvironment getEnvironment() {
		return mEnvironment;
	}
	
	public Object fire(int sig, Object... args) {
		return null;
	}
}
