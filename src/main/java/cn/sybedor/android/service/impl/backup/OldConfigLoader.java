/*
 * Reads an account's backup settings in the legacy layout: a Bundle kept in that account's
 * Preferences, holding the folder list plus enable and Wi-Fi-only flags. reload fills in defaults
 * and, when external storage is mounted, merges in a fixed set of well-known media folders that
 * exist on the device, so callers see them alongside the user's own entries. The constructor
 * builds that folder table before calling reload, which iterates it.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;

import cn.sybedor.android.R;
import cn.sybedor.android.service.aidl.BackupInfo;
import cn.sybedor.android.utils.JavaCalls;
import cn.sybedor.android.utils.Preferences;

import java.io.File;
import java.util.ArrayList;

public class OldConfigLoader {

	private static final String KEY_BACKUP_USER = "config_backup_user";
    /**
     * Set on the bundle so parcelables written under the old class name are read back as the
     * current BackupInfo.
     */
    public static final ClassLoader OLD_LOADER = new ClassLoader() {
    	private static final String OLD_CLASSNAME = "cn.sybedor.android.kss.BackupInfo";
    	
    	// Maps the old parcelable class name onto the current BackupInfo
    	@Override
    	protected Class<?> findClass(String className){
    		if (OLD_CLASSNAME.equals(className)) {
    			return BackupInfo.class;
				
			}else {
				// Any other name goes to findClass of the loader that loaded this class, called
				// through JavaCalls because findClass is protected.
				return (Class<?>) JavaCalls.callMethod(getClass().getClassLoader(), 
	    				"findClass", className);
			}
    	}
    };
	
	/**
	 * Computed once at class initialisation; every system folder path below is built from it.
	 */
	private static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String EXTRA_INFO = "extra_info";
	private static final String EXTRA_ENABLE = "extra_enable";
	private static final String EXTRA_ONLY_WIFI = "extra_only_wifi";
	
	private Bundle mBundle;
	private Context mContext;
	private String mAccount;
	private ArrayList<Pair<String, String>> mSystembackupfolders;
	
	public OldConfigLoader(Context context, String account) {	
		mContext = context;
		mAccount = account;
		initSysFolder();
		reload();
	}
	
	public String getAccount() {
		return mAccount;
	}
	/**
	 * Returns a new list, so callers can change it without touching the one held in the bundle; a
	 * missing entry gives an empty list.
	 */
	public ArrayList<BackupInfo> listAll() {
		final ArrayList<BackupInfo> list = mBundle.getParcelableArrayList(EXTRA_INFO);
		final ArrayList<BackupInfo> infos = new ArrayList<BackupInfo>();
		if (list != null) {
			for (BackupInfo info : list) {
				infos.add(info);				
			}
		}
		return infos;
	}
	
	public boolean isEnable() {
		return mBundle.getBoolean(EXTRA_ENABLE, false);
	}
	public boolean isOnlyWifi() {
		return mBundle.getBoolean(EXTRA_ONLY_WIFI, true);
	}

	public void reload() {
    	mBundle = getCurrentPreference().getBundle(KEY_BACKUP_USER, null);
    	if (mBundle == null) {
    		mBundle = new Bundle();
    	}
    	// Must be set before any parcelable list is read from the bundle, which listAll does next.
    	mBundle.setClassLoader(OLD_LOADER);
    	
    	if (!mBundle.containsKey(EXTRA_ENABLE)) {
	        mBundle.putBoolean(EXTRA_ENABLE, false);
    	}			
    	if (!mBundle.containsKey(EXTRA_ONLY_WIFI)) {
    		mBundle.putBoolean(EXTRA_ONLY_WIFI, true);
    	}
    	
    	if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
    		
    		// Merging starts from the stored entries so user folders keep their order and
    		// settings; each existing system directory is appended as an unused system entry
    		// unless an equal entry is already present.
    		final ArrayList<BackupInfo> infoList = new ArrayList<BackupInfo>();
    		infoList.addAll(listAll());
    		
			for (Pair<String, String> pair : mSystembackupfolders) {
				final File f = new File(pair.first);
				if (f.exists() && f.isDirectory()) {
					final BackupInfo info = new BackupInfo();
					info.mPath = pair.first;
					info.mName = pair.second;
					info.mIsSys = true;
					info.mIsUsed = false;					
					if (!infoList.contains(info)) {
						infoList.add(info);
					}
				}
			}
		
			// The merged list lives only in this in-memory bundle; nothing here writes it back to
			// Preferences.
			mBundle.putParcelableArrayList(EXTRA_INFO, infoList);
    	}
    }
	private void initSysFolder(){
		mSystembackupfolders = new ArrayList<Pair<String,String>>();
		// Several paths share one display name: the first three all use the camera label.
		mSystembackupfolders.add(new Pair<String, String>(
				SDCARD + "/DCIM/100MEDIA",mContext.getString(R.string.folder_camera)));
		mSystembackupfolders.add(new Pair<String, String>(
				SDCARD + "/Camera",mContext.getString(R.string.folder_camera)));
		mSystembackupfolders.add(new Pair<String, String>(
				SDCARD + "/DCIM/Camera" ,mContext.getString(R.string.folder_camera)));
		mSystembackupfolders.add(new Pair<String, String>(
				SDCARD + "/ScreenCapture",mContext.getString(R.string.folder_screenshots)));
		mSystembackupfolders.add(new Pair<String, String>(
				SDCARD + "/Pictures/Screenshots",mContext.getString(R.string.folder_screenshots)));
		mSystembackupfolders.add(new Pair<String, String>(
				SDCARD + "/MIUI/screen_cap",mContext.getString(R.string.folder_screenshots)));
		mSystembackupfolders.add(new Pair<String, String>(
				SDCARD + "/Pictures/Screenshotst",mContext.getString(R.string.folder_screenshots)));
		mSystembackupfolders.add(new Pair<String, String>(
				SDCARD + "/Recorder",mContext.getString(R.string.folder_sound))); 
		mSystembackupfolders.add(new Pair<String, String>(
				SDCARD + "/Sounds",mContext.getString(R.string.folder_sound)));
		mSystembackupfolders.add(new Pair<String, String>(
				SDCARD + "/MIUI/sound_recorder",mContext.getString(R.string.folder_sound)));
		
	}
	private Preferences getCurrentPreference() {
		return Preferences.getById(mContext, mAccount);
	}
	
	/**
	 * Checks only for the key, without loading the bundle, so a caller can tell whether legacy
	 * settings exist.
	 */
	public static boolean hasUserConfig(Context context, String account) {
		Preferences p = Preferences.getById(context, account);
		return p.contains(KEY_BACKUP_USER);
	}
}
