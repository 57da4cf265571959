/*
 * Backs up music files by putting an IMusicBackupService binder in front of a private
 * AbsKscFileBackupService subclass. Every lifecycle callback and remote call is forwarded
 * unchanged to mServiceImpl. BackupServiceImpl supplies the music-specific settings the base class
 * asks for: a file filter built from a static extension regex, a per-user config file, a
 * preference name, a log tag, a root path, a setting-changed action and a content URI. Static
 * helpers expose the same URI, the config path and a single sub-provider for registration with
 * KssProvider.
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
import cn.sybedor.android.service.aidl.IMusicBackupService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicBackupService extends IMusicBackupService.Stub implements IKscService {
	public static final String ACTION_POSTFIX_SETTING_CHANGED = 
		"MUSIC_BACKUP_SETTING_CHANGED";
	public static final String BACKUP_TAG = "MusicBackup";
	
	private static final String CONTENT_NAME = "music_backup";
	/**
	 * Built on the first getContentUri call and reused afterwards; it is the KssProvider root URI
	 * with the segment music_backup appended.
	 */
	private static Uri sContentUri = null;
	/**@hide*/
	public static Uri getContentUri() {
		if (sContentUri == null)
			sContentUri = Uri.withAppendedPath(
					KssProvider.getContentUri(), CONTENT_NAME);
		return sContentUri;
	}
	
	private static final String DATABASE = CONTENT_NAME + ".db";
	/**@hide*/
	public static String[] getDepends() {
		return AbsKscFileBackupService.getDepends();
	}
	/**@hide*/
	public static ArrayList<AbsSubProvider<KssProvider>> 
			createProvider(KssProvider rootProvider, String authority) {
		// Returns a list holding exactly one FileBackupProvider, bound to the given root provider
		// and authority, keyed by music_backup and stored in music_backup.db.
		ArrayList<AbsSubProvider<KssProvider>> results = 
			new ArrayList<AbsSubProvider<KssProvider>>(1);
		results.add(new FileBackupProvider(rootProvider,
				authority, CONTENT_NAME, DATABASE));
		return results;
	}
	
	private final static String CONFIG_PREFIX = "backup_music_";
	private final static String CONFIG_POSTFIX = ".conf";
	/**@hide*/ 
	public static File getConfigFile(Context context, String userName) {
		// Puts the file in the app's private files directory, with the user name inserted as is;
		// user1 gives backup_music_user1.conf.
		return new File(context.getFilesDir(),
				CONFIG_PREFIX + userName + CONFIG_POSTFIX);
	}
	
	private static class BackupServiceImpl extends AbsKscFileBackupService  {
		/**
		 * Accepts a file only when its lowercased name matches EXT_PATTERN as a whole, so
		 * Track.MP3 passes while a.mp3.bak and a bare name mp3 with no dot fail; it reuses the one
		 * static EXT_MATCHER by resetting it to each name.
		 */
		private static final FileFilter FILTER = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String tempName = pathname.getName().toLowerCase();
				Matcher tempMatcher = EXT_MATCHER.reset(tempName);
				return tempMatcher.matches();
			}
		};
		
		public BackupServiceImpl(KscService service) {
			super(service);
		}

		@Override
		protected File getConfigFile(String userName) {
			return MusicBackupService.getConfigFile(mService, userName);
		}

		@Override
		protected FileFilter getFileFilter() {
			return FILTER;
		}

		private static final String PREF_NAME = "service_music_backup";
		@Override
		protected String getPreferenceName() {
			return PREF_NAME;
		}
		
		@Override
		protected String getBackupTag() {
			return MusicBackupService.BACKUP_TAG;
		}

		/**
		 * Fixed root path handed to the base class for music backups.
		 */
		protected String getBackupRoot() {
			return "/[MobileBackup]/[Music]";
		}
		
		@Override
		protected String getSettingChangedAction() {
			// The action string is built by the base class's mAppConfig from the
			// MUSIC_BACKUP_SETTING_CHANGED postfix declared above.
			return mAppConfig.getAction(ACTION_POSTFIX_SETTING_CHANGED);
		}

		@Override
		protected Uri getBaseUri() {
			return MusicBackupService.getContentUri();
		}
	};

	/**
	 * All behavior lives in this delegate, and the public methods below only forward to it, so
	 * changes in behavior belong in BackupServiceImpl or its base class.
	 */
	private final AbsKscFileBackupService  mServiceImpl;
	public MusicBackupService(KscService service) {
		mServiceImpl = new BackupServiceImpl(service);
    }
	public void onCreate() {
		mServiceImpl.onCreate();
	}
	public void onStart() {
		mServiceImpl.onStart();
	}
	public void onDestroy() {
		mServiceImpl.onDestroy();
	}
	public void onReceiveEvent(IKscService service, Intent event) {
		mServiceImpl.onReceiveEvent(service, event);
	}
	public void onEventSent(Intent event) {
		mServiceImpl.onEventSent(event);
	}
	public void onReceiveAction(Intent action) {
		mServiceImpl.onReceiveAction(action);
	}
	public long needKeepService() {
		return mServiceImpl.needKeepService();
	}
	/**
	 * Compiles to .*\.(snd|mid|...|wav), meaning any characters, a literal dot, then one listed
	 * extension ending the name; names are lowercased before matching, so every entry must stay
	 * lowercase.
	 */
	private final static Pattern EXT_PATTERN;
	static {
		StringBuilder temp = new StringBuilder();
		temp.append(".*\\.(");
		temp.append("snd");
		temp.append('|');
		temp.append("mid");
		temp.append('|');
		temp.append("midi");
		temp.append('|');
		temp.append("kar");
		temp.append('|');
		temp.append("mpga");
		temp.append('|');
		temp.append("mpega");
		temp.append('|');
		temp.append("mp2");
		temp.append('|');
		temp.append("mp3");
		temp.append('|');
		temp.append("m4a");
		temp.append('|');
		temp.append("m3u");
		temp.append('|');
		temp.append("mka");
		temp.append('|');
		temp.append("sid");
		temp.append('|');
		temp.append("aif");
		temp.append('|');
		temp.append("aiff");
		temp.append('|');
		temp.append("aifc");
		temp.append('|');
		temp.append("gsm");
		temp.append('|');
		temp.append("aac");
		temp.append('|');
		temp.append("ac3");
		temp.append('|');
		temp.append("wma");
		temp.append('|');
		temp.append("wax");
		temp.append('|');
		temp.append("ra");
		temp.append('|');
		temp.append("rm");
		temp.append('|');
		temp.append("ram");
		temp.append('|');
		temp.append("ra");
		temp.append('|');
		temp.append("pls");
		temp.append('|');
		temp.append("sd2");
		temp.append('|');
		temp.append("wav");
		temp.append(")");
		EXT_PATTERN = Pattern.compile(temp.toString());
	}
	private final static Matcher EXT_MATCHER = 
		EXT_PATTERN.matcher("");
	
	/**
	 * Each remote method from here on passes the user name and arguments straight to the delegate
	 * and returns its result.
	 */
	@Override
	public void setBackupAuto(String userName, boolean bAuto) throws RemoteException {
		mServiceImpl.setBackupAuto(userName, bAuto);
	}
	@Override
	public boolean isBackupAuto(String userName) throws RemoteException {
		return mServiceImpl.isBackupAuto(userName);
	}
	@Override
	public void setNetType(String userName, int netType) throws RemoteException {
		mServiceImpl.setNetType(userName, netType);
	}
	@Override
	public int getNetType(String userName) throws RemoteException {
		return mServiceImpl.getNetType(userName);
	}
	@Override
	public long getLatestWorkingTime(String userName) throws RemoteException {
		return mServiceImpl.getLatestWorkingTime(userName);
	}
	@Override
	public BackupState startManualBackup(String userName) {
		return mServiceImpl.startManualBackup(userName);
	}
	@Override
	public void stopManualBackup(String userName) {
		mServiceImpl.stopManualBackup(userName);
	}
	@Override
	public BackupState getManualBackupState(String userName) throws RemoteException {
		return mServiceImpl.getManualBackupState(userName);
	}
}
