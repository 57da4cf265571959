/*
 * Follows the same structure as FilesBackupService, but for pictures. Binder and lifecycle calls
 * go straight to a private AbsKscFileBackupService subclass, which carries its own config prefix,
 * preference name, tag, backup root, database and content URI. The behavioural difference is the
 * file filter, which accepts only names whose lowercased extension appears in a fixed list of
 * image formats.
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
import cn.sybedor.android.service.aidl.IImageBackupService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageBackupService extends IImageBackupService.Stub 
				implements IKscService{
	public static final String BACKUP_TAG = "ImageBackup";
	/**
	 * Handed to the base class through getBackupRoot(); it is a sibling of the root that
	 * FilesBackupService uses.
	 */
	private static final String BACKUP_ROOT = "/[MobileBackup]/[Pictures]";

	private static final String CONFIG_PREFIX = "backup_image_";
	private static final String CONFIG_POSTFIX = ".conf";

	private static final String DATABASE = "image_backup.db";
	private static final String CONTENT_NAME = "image_backup";
	private static final String PREF_NAME = "service_image_backup";
	public static final String ACTION_POSTFIX_SETTING_CHANGED =
														"IMAGE_BACKUP_SETTING_CHANGED";
	private static Uri sContentUri;
	/**
	 * Built on the first call from KssProvider's URI with image_backup appended, then reused, and
	 * matched by the provider that createProvider builds.
	 */
	public static Uri getContentUri() {
		if (sContentUri == null)
			sContentUri = Uri.withAppendedPath(KssProvider.getContentUri()
					, CONTENT_NAME);
		return sContentUri;
	}

	/**
	 * Per-account file in the app's files directory; for example, account user1 gives
	 * backup_image_user1.conf.
	 */
	public static File getConfigFile(Context context, String account) {
		return new File(context.getFilesDir(), CONFIG_PREFIX + account + CONFIG_POSTFIX);
	}

	private static class BackupServiceImpl extends AbsKscFileBackupService {
		public BackupServiceImpl(KscService context) {
			super(context);
		}

		@Override
		protected File getConfigFile(String account){
			return ImageBackupService.getConfigFile(mService, account);
		}

		/**
		 * The name is lowercased before matching, so IMG_01.JPG passes as img_01.jpg. matches()
		 * needs the whole name to fit, so photo.jpg.txt fails, and so does a name without a dot.
		 */
		private static final FileFilter FILTER = new FileFilter () {
			@Override
			public boolean accept(File pathname) {
				String path = pathname.getName().toLowerCase();
				return EXT_MATCHER.reset(path).matches();
			}
		};
		@Override
		protected FileFilter getFileFilter() {
			return FILTER;
		}
		@Override
		protected String getPreferenceName() {
			return PREF_NAME;
		}
		@Override
		protected String getBackupTag() {
			return ImageBackupService.BACKUP_TAG;
		}
		@Override
		protected String getBackupRoot() {
			return BACKUP_ROOT;
		}
		@Override
		protected String getSettingChangedAction() {
			// The app config expands the postfix into the full action string.
			return mAppConfig.getAction(ACTION_POSTFIX_SETTING_CHANGED);
		}
		@Override
		protected Uri getBaseUri() {
			return ImageBackupService.getContentUri();
		}
	}

	/**
	 * One compiled matcher is reset with each name that the filter checks. The pattern takes any
	 * prefix, then a dot, then one listed extension at the very end. The nested filter reads it
	 * only when accept runs, so its place after the nested class does not matter.
	 */
	private static final Matcher EXT_MATCHER =
	Pattern.compile(".*\\.(bmp|gif|cur|ico|ief|jpeg|jpg|jpe|pcx|png|svg|svgz|tiff|tif|djvu|"+
		"djv|wbmp|ras|cdr|pat|cdt|cpt|icon|art|jng|psd|pnm|pbm|pgm|ppm|rgb|xbm|xpm|xwd|raw)")
		.matcher("");

	/**
	 * Every interface and lifecycle call below forwards to this one instance without adding logic.
	 */
	private final AbsKscFileBackupService mServiceImpl;

	public ImageBackupService(KscService context) {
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
	 * Static, so the dependency list is the base class's list, shared with FilesBackupService.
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
	 * The list holds the single FileBackupProvider, built with image_backup and the
	 * image_backup.db database.
	 */
	public static ArrayList<AbsSubProvider<KssProvider>> createProvider(KssProvider context, String authority){
		ArrayList<AbsSubProvider<KssProvider>> providers = new ArrayList<AbsSubProvider<KssProvider>>(1);
		FileBackupProvider provider = new FileBackupProvider(context , authority, CONTENT_NAME, DATABASE);
		providers.add(provider);
		return providers;
	}
}
