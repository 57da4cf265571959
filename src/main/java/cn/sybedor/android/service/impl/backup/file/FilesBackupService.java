/*
 * Exposes the general file backup through the IFilesBackupService binder interface and the service
 * lifecycle, delegating each call to a private AbsKscFileBackupService subclass. That subclass
 * supplies the settings for this backup: per-account config files, the preference name, tag,
 * backup root, settings-changed action and content URI, and no file filter. createProvider builds
 * the matching content provider on its own database, under the same content name the URI uses.
 */
package cn.sybedor.android.service.impl.backup.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;

import cn.sybedor.android.provider.AbsSubProvider;
import cn.sybedor.android.provider.FileBackupProvider;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.BackupState;
import cn.sybedor.android.service.aidl.IFilesBackupService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class FilesBackupService extends IFilesBackupService.Stub 
				implements IKscService{
	public static final String BACKUP_TAG = "FilesBackup";
	/**
	 * Handed to the base class through getBackupRoot(); ImageBackupService uses a sibling folder
	 * under the same parent.
	 */
	private static final String BACKUP_ROOT = "/[MobileBackup]/[Other]";

	private static final String CONFIG_PREFIX = "backup_files_";
	private static final String CONFIG_POSTFIX = ".conf";

	private static final String DATABASE = "files_backup.db";
	private static final String CONTENT_NAME = "files_backup";
	private static final String PREF_NAME = "service_files_backup";
	public static final String ACTION_POSTFIX_SETTING_CHANGED =
														"FILES_BACKUP_SETTING_CHANGED";
	private static Uri sContentUri;
	/**
	 * Built on the first call from KssProvider's URI with CONTENT_NAME appended, then reused.
	 * createProvider gives the same name to the provider, so the URI and the provider agree.
	 */
	public static Uri getContentUri() {
		if (sContentUri == null)
			sContentUri = Uri.withAppendedPath(KssProvider.getContentUri()
					, CONTENT_NAME);
		return sContentUri;
	}

	/**
	 * Per-account file in the app's files directory; for example, account user1 gives
	 * backup_files_user1.conf. The account name is used unchanged.
	 */
	public static File getConfigFile(Context context, String account) {
		return new File(context.getFilesDir(), CONFIG_PREFIX + account + CONFIG_POSTFIX);
	}
	/**
	 * Binds the shared backup logic to this service's constants; mService and mAppConfig come from
	 * the base class.
	 */
	private static class BackupServiceImpl extends AbsKscFileBackupService {
		public BackupServiceImpl(KscService context) {
			super(context);
		}

		@Override
		protected File getConfigFile(String account){
			return FilesBackupService.getConfigFile(mService, account);
		}
		@Override
		protected FileFilter getFileFilter() {
			// Returns null rather than a filter, unlike ImageBackupService, which limits files to
			// image extensions.
			return null;
		}
		@Override
		protected String getPreferenceName() {
			return PREF_NAME;
		}
		@Override
		protected String getBackupTag() {
			return FilesBackupService.BACKUP_TAG;
		}
		@Override
		protected String getBackupRoot() {
			return BACKUP_ROOT;
		}
		@Override
		protected String getSettingChangedAction() {
			// The app config expands the postfix, so the final action string depends on
			// mAppConfig.
			return mAppConfig.getAction(ACTION_POSTFIX_SETTING_CHANGED);
		}
		@Override
		protected Uri getBaseUri() {
			return FilesBackupService.getContentUri();
		}
	}

	/**
	 * Every interface and lifecycle call below forwards to this one instance without adding logic.
	 */
	private final AbsKscFileBackupService mServiceImpl;

	public FilesBackupService(KscService context) {
		mServiceImpl = new BackupServiceImpl(context);
	}
	@Override
	public void onCreate() {
		mServiceImpl.onCreate();
	}
	@Override
	public void onStart() {
		mServiceImpl.onStart();
	}
	@Override
	public void onDestroy() {
		mServiceImpl.onDestroy();
	}

	@Override
	public void onReceiveEvent(IKscService sender, Intent intent) {
		mServiceImpl.onReceiveEvent(sender, intent);
	}
	@Override
	public void onEventSent(Intent intent) {
		mServiceImpl.onEventSent(intent);
	}
	@Override
	public void onReceiveAction(Intent intent) {
		mServiceImpl.onReceiveAction(intent);
	}
	@Override
	public long needKeepService() {
		return mServiceImpl.needKeepService();
	}

	/**
	 * Static, so the dependency list is the base class's list, the same one ImageBackupService
	 * returns.
	 */
	public static String[] getDepends() {
		return AbsKscFileBackupService.getDepends();
	}

	@Override
	public void setBackupAuto(String accountName, boolean auto)
			throws RemoteException {
		mServiceImpl.setBackupAuto(accountName, auto);
	}
	@Override
	public boolean isBackupAuto(String accountName) throws RemoteException {
		return mServiceImpl.isBackupAuto(accountName);
	}
	@Override
	public void setNetType(String accountName, int netType)
			throws RemoteException {
		mServiceImpl.setNetType(accountName, netType);
	}
	@Override
	public int getNetType(String accountName) throws RemoteException {
		return mServiceImpl.getNetType(accountName);
	}
	@Override
	public long getLatestWorkingTime(String accountName) throws RemoteException {
		return mServiceImpl.getLatestWorkingTime(accountName);
	}
	@Override
	public BackupState startManualBackup(String accountName) {
		return mServiceImpl.startManualBackup(accountName);
	}
	@Override
	public void stopManualBackup(String accountName) {
		mServiceImpl.stopManualBackup(accountName);
	}
	@Override
	public BackupState getManualBackupState(String accountName)
			throws RemoteException {
		return mServiceImpl.getManualBackupState(accountName);
	}
	/**
	 * The list is sized for the single FileBackupProvider it holds, which is built with
	 * CONTENT_NAME and the files_backup.db database.
	 */
	public static ArrayList<AbsSubProvider<KssProvider>> createProvider(KssProvider context, String authority){
		ArrayList<AbsSubProvider<KssProvider>> providers = new ArrayList<AbsSubProvider<KssProvider>>(1);
		FileBackupProvider provider = new FileBackupProvider(context , authority, CONTENT_NAME, DATABASE);
		providers.add(provider);
		return providers;
	}
}
