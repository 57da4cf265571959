/*
 * Supplies one process-wide Config, built on first request. The class name comes from the
 * application's "KSC_MID_CONFIG" manifest meta-data, or a fixed default name, and is instantiated
 * by reflection through a constructor taking a Context. If loading fails for any reason, a
 * built-in DefaultConfig with placeholder OAuth credentials is used.
 */
package cn.sybedor.android.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.aidl.UserBakConfig;

import java.io.File;
import java.lang.reflect.Constructor;

public final class ConfigFactory {

	private static final String LOG_TAG = "ConfigFactory";
	private static volatile Config sConfig;
	private static final String DEF_CONFIG_NAME = "cn.sybedor.android.MidConfig";

	/**
	 * Double-checked locking on the volatile field: the lock is taken only while no instance
	 * exists, and the second read inside it stops two threads from each creating one. The context
	 * passed on the first call is the one the instance keeps.
	 */
	public static Config getConfig(Context context) {
		Config loader = sConfig;
		if (loader == null) {
			synchronized (ConfigFactory.class) {
				loader = sConfig;
				if (loader == null) {
					loader = createConfig(context);
					sConfig = loader;
				}
			}
		}
		return loader;
	}

	private static Config createConfig(Context context) {
		String className = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// If the manifest has no meta-data, metaData is null and the resulting exception is
			// swallowed, leaving className null so the default name is used below.
			className = appInfo.metaData.getString("KSC_MID_CONFIG");
		} catch (Exception e) {
		}

		if (TextUtils.isEmpty(className)) {
			Log.i(LOG_TAG, "Not define KSC_MID_CONFIG meta-data in AndroidManifest.xml");
			className = DEF_CONFIG_NAME;
		}

		Config result = null;
		// Any Throwable, including a missing class, a missing Context constructor or a failed
		// cast, falls back to DefaultConfig, so this method does not throw.
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> con = clazz.getConstructor(Context.class);
			result = (Config) con.newInstance(context);
		} catch (Throwable e) {
			Log.w(LOG_TAG, "Failed load cofig from " + className, e);
			result = new DefaultConfig(context);
		}
		return result;
	}

	/**
	 * Fallback used when the configured class cannot be loaded; it stores its files under
	 * "Sybedor" in external storage instead of the inherited data directory.
	 */
	private static class DefaultConfig extends Config {

		private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
		private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

		private DefaultConfig(Context context) {
			super(context);
		}

		@Override
		public Session generateEmptySession() {
			return new OAuthSession(mContext, CONSUMER_KEY,
					CONSUMER_SECRET, Session.Root.SYBEDOR);
		}

		@Override
		public String getLocalFileRoot() {
			return new File(Environment.getExternalStorageDirectory(),
					"Sybedor").getPath();
		}

		@Override
		public String getActionPrefix() {
			return "cn.sybedor.android";
		}

		@Override
		public UserBakConfig createUserBakConfig() {
			return new UserBakConfig();
		}
	}

}
