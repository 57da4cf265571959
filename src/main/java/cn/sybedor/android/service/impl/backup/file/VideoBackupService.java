/*
 * Backs up video files by putting an IVideoBackupService binder in front of a private
 * AbsKscFileBackupService subclass. That subclass answers the base class's questions with
 * video-specific values: an extension-based file filter, a per-user config file, a preference
 * name, a log tag, a root path, a setting-changed action and a content URI. Every lifecycle
 * callback and remote call on the outer class is forwarded unchanged to mServiceImpl. Static
 * helpers expose the content URI, the config path and the one sub-provider used to register the
 * video_backup table with KssProvider.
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
import cn.sybedor.android.service.aidl.IVideoBackupService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoBackupService extends IVideoBackupService.Stub implements IKscService {
	public static final String ACTION_POSTFIX_SETTING_CHANGED = 
		"VIDEO_BACKUP_SETTING_CHANGED";
	public static final String BACKUP_TAG = "VideoBackup";
	
	private static final String CONTENT_NAME = "video_backup";
	/**
	 * Left null until getContentUri first runs, then holds the KssProvider root URI with the
	 * segment video_backup appended.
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
		// and authority, keyed by video_backup with its data in video_backup.db.
		ArrayList<AbsSubProvider<KssProvider>> results = 
			new ArrayList<AbsSubProvider<KssProvider>>(1);
		results.add(new FileBackupProvider(rootProvider,
				authority, CONTENT_NAME, DATABASE));
		return results;
	}
	
	
	private final static String CONFIG_PREFIX = "backup_video_";
	private final static String CONFIG_POSTFIX = ".conf";
	/**@hide*/ 
	public static File getConfigFile(Context context, String userName) {
		// Resolves to the app's private files directory; user1 gives backup_video_user1.conf, and
		// the user name is inserted without changes.
		return new File(context.getFilesDir(),
				CONFIG_PREFIX + userName + CONFIG_POSTFIX);
	}
	
	private static class BackupServiceImpl extends AbsKscFileBackupService  {
		/**
		 * Lowercases the file name and tests it against EXT_PATTERN with matches(), which needs
		 * the whole name to fit; Clip.MP4 passes, while clip.mp4.part and a name with no dot fail.
		 * The one static EXT_MATCHER is reset for each call.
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
			return VideoBackupService.getConfigFile(mService, userName);
		}

		@Override
		protected FileFilter getFileFilter() {
			return FILTER;
		}

		private static final String PREF_NAME = "service_video_backup";
		@Override
		protected String getPreferenceName() {
			return PREF_NAME;
		}
		
		@Override
		protected String getBackupTag() {
			return VideoBackupService.BACKUP_TAG;
		}

		protected String getBackupRoot() {
			// Fixed root path handed to the base class for video backups.
			return "/[MobileBackup]/[Videos]";
		}
		
		@Override
		protected String getSettingChangedAction() {
			// The action is composed by the base class's mAppConfig from the
			// VIDEO_BACKUP_SETTING_CHANGED postfix declared above.
			return mAppConfig.getAction(ACTION_POSTFIX_SETTING_CHANGED);
		}

		@Override
		protected Uri getBaseUri() {
			return VideoBackupService.getContentUri();
		}
	};

	
	/**
	 * Holds all of the work; the lifecycle and remote methods of this class only forward to it.
	 */
	private final AbsKscFileBackupService  mServiceImpl;
	public VideoBackupService(KscService service) {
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
	 * Compiles to .*\.(3gpp|3gp|...|movie), meaning any characters, a literal dot, then one listed
	 * extension ending the name; entries must stay lowercase because names are lowercased before
	 * matching.
	 */
	private final static Pattern EXT_PATTERN;
	static {
		StringBuilder temp = new StringBuilder();
		temp.append(".*\\.(");
		// The order of alternatives does not change the result: matches() backtracks, so both
		// x.3gp and x.3gpp are accepted even though 3gpp is tried first.
		temp.append("3gpp");
		temp.append('|');
		temp.append("3gp");
		temp.append('|');
		temp.append("3g2");
		temp.append('|');
		temp.append("dl");
		temp.append('|');
		temp.append("dif");
		temp.append('|');
		temp.append("dv");
		temp.append('|');
		temp.append("fli");
		temp.append('|');
		temp.append("m4v");
		temp.append('|');
		temp.append("mpeg");
		temp.append('|');
		temp.append("mpg");
		temp.append('|');
		temp.append("mpe");
		temp.append('|');
		temp.append("mp4");
		temp.append('|');
		temp.append("mkv");
		temp.append('|');
		temp.append("vod");
		temp.append('|');
		temp.append("vob");
		temp.append('|');
		temp.append("qt");
		temp.append('|');
		temp.append("mov");
		temp.append('|');
		temp.append("mxu");
		temp.append('|');
		temp.append("lsf");
		temp.append('|');
		temp.append("lsx");
		temp.append('|');
		temp.append("mng");
		temp.append('|');
		temp.append("asf");
		temp.append('|');
		temp.append("asx");
		temp.append('|');
		temp.append("wm");
		temp.append('|');
		temp.append("wmv");
		temp.append('|');
		temp.append("wmx");
		temp.append('|');
		temp.append("wvx");
		temp.append('|');
		temp.append("avi");
		temp.append('|');
		temp.append("movie");
		temp.append(")");
		EXT_PATTERN = Pattern.compile(temp.toString());
	}
	private final static Matcher EXT_MATCHER = 
		EXT_PATTERN.matcher("");
	
	/**
	 * Each remote method from here on hands its arguments straight to the delegate and returns its
	 * result.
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
