/*
 * A process-wide singleton holding per-account backup settings and the rules that map local paths
 * to remote ones. Settings are stored as a Bundle under CONFIG_USER_BAK in preferences. Defaults
 * are built once from ConfigFactory when the singleton is made. The filter rejects hidden and .tmp
 * names. The seeder finds the account's BakInfo that contains a local path and builds the remote
 * path from it.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.utils.Preferences;

import java.io.File;
import java.io.FileFilter;

import org.apache.http.util.LangUtils;

public class Configurations implements IBakDef{
	private static Configurations sInstance;
	private static final String PREF_PREFIX = "FileBackServ:";
	// hidden files and .tmp files are skipped
	private static final String REGEX = "(\\..*|.*\\.tmp)";
	
	private Context mContext;
	/**
	 * A snapshot of the factory config. It is the fallback when a stored bundle is read and the
	 * whole config for a new account.
	 */
	private final Bundle mDefault;
	private final FileFilter mDefaultFilter = new FileFilter() {		
		@Override
		public boolean accept(File f) {
			// The match covers the whole name. So ".nomedia" and "a.tmp" are rejected, while
			// "a.tmp.txt" is kept.
			return ! f.getName().matches(REGEX);
		}
	};
	
	private final IRemoteSeeder mDefaultSeeder = new IRemoteSeeder() {		
		@Override
		public String getRemote(String account, String local) {
			// The account config is reloaded from storage on every call.
			UserBakConfig config = getByAccount(account);
			BakInfo bak = config.searchByChild(local);
			String remote;
			if(bak == null){
				remote = null;
			} else {
				remote = bak.getRemote();
				if(TextUtils.isEmpty(remote)){
					remote = getDefault(account, local, bak);
				} else if(!LangUtils.equals(local, remote)) {
					String childpath = local.substring(bak.getLocal().length());
					remote = remote + childpath;
				}
			}
			return remote;
		}
		
		// With no remote set, camera entries go under the fixed photo root and others under
		// /[MobileBackup]/<folder name>. For example, entry /sdcard/Docs maps /sdcard/Docs/a.txt
		// to /[MobileBackup]/Docs/a.txt.
		private String getDefault(String account, String local, BakInfo bak) {
			final String path = bak.getLocal();
			String root;
			if(bak.isCamera()){
				root = 
						"/[Pictures]/[MobilePhoto]";
			}else{
				String folderName = new File(path).getName();
				root = new File("/[MobileBackup]",folderName).getPath();
			}
			
			// local must be at least as long as the entry's path, or substring throws.
			String childpath = local.substring(path.length());
			return root + childpath;
		}
	};
	
	
	public interface IRemoteSeeder{
		String getRemote(String account, String local);
	}
	
	/**
	 * The context of the first caller is kept, and later contexts are ignored.
	 */
	public static synchronized Configurations getConfig(Context context){
		if(sInstance == null){
			sInstance = new Configurations(context);
		}
		return sInstance;
	}
	
	private Configurations(Context context){
		mContext = context;
		
		Config config = ConfigFactory.getConfig(context);
		UserBakConfig bakConfig = config.createUserBakConfig();
		mDefault = bakConfig.writeToBundle();
	}
	
	public FileFilter getFilter(){
		return mDefaultFilter;
	}
	
	public IRemoteSeeder getSeeder(){
		return mDefaultSeeder;
	}
	
	/**
	 * Lookup order is: the prefixed preferences, then preferences keyed by the bare account, then
	 * OldConfigLoader, then defaults. Only the last two are saved under the prefixed key. Each
	 * call builds a new object from storage. It holds the same lock as save, so a first lookup
	 * on another thread cannot save the defaults over a config committed meanwhile.
	 */
	public synchronized UserBakConfig getByAccount(String account) {
		Preferences pref = Preferences.getById(mContext, PREF_PREFIX + account);
		Preferences oldPref = Preferences.getById(mContext, account);
		
		UserBakConfig result;
		if(pref.contains(CONFIG_USER_BAK)){
			Bundle bundle = pref.getBundle(CONFIG_USER_BAK, mDefault);
			result = new UserBakConfig(bundle);
			result.setAccount(account);
		} else if(oldPref.contains(CONFIG_USER_BAK)){
			Bundle bundle = oldPref.getBundle(CONFIG_USER_BAK, mDefault);
			result = new UserBakConfig(bundle);
			result.setAccount(account);
		} else if(OldConfigLoader.hasUserConfig(mContext, account)){
			OldConfigLoader loader = new OldConfigLoader(mContext, account);
			result = new UserBakConfig(loader);
			save(account, result);
		} else {
			result = new UserBakConfig(mDefault);
			result.setAccount(account);
			save(account, result);
		}
		return result;
	}
	
	/**
	 * Writes only under the prefixed key. Bare-account preferences are left as they are, but
	 * getByAccount checks the prefixed key first.
	 */
	public synchronized void save(String account, UserBakConfig config){
		Preferences pref = Preferences.getById(
				mContext, PREF_PREFIX + account);
		Preferences.CustomEditor editor = pref.edit();
		editor.putBundle(CONFIG_USER_BAK, config.writeToBundle());
		editor.commit();
	}
}
