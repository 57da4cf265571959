/*
 * Per-application settings the service layer reads: empty session creation, local file root,
 * action naming, backup configuration and report-log rules. Subclasses must supply the session,
 * action prefix and backup config, while the other methods return defaults they may override. One
 * instance is obtained through ConfigFactory.
 */
package cn.sybedor.android.service;

import android.content.Context;
import android.text.TextUtils;

import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.utils.FileUtils;

public abstract class Config {

	private static final String ACTION_EMPTY = "EMPTY";

	protected final Context mContext;

	public Config(Context context) {
		mContext = context;
	}

	public abstract Session generateEmptySession();

	public String getLocalFileRoot() {
		return FileUtils.getExternalDataDir(mContext, false).toString();
	}

	public int getPreviewCount() {
		return 1;
	}

	public abstract String getActionPrefix();

	/**
	 * Null means no services are listed, not an empty array, so callers must check for null.
	 */
	public String[] getRequireServices() {
		return null;
	}

	/**
	 * An empty or null postfix becomes "EMPTY", so with prefix "cn.sybedor.android" and postfix ""
	 * the result is "cn.sybedor.android.EMPTY". The method is final, so every subclass builds
	 * actions the same way.
	 */
	public final String getAction(String postfix) {
		if (TextUtils.isEmpty(postfix)) {
			postfix = ACTION_EMPTY;
		}

		return getActionPrefix() + "." + postfix;
	}

	public abstract UserBakConfig createUserBakConfig();

	public long reportLogExistDuration() {
		return 0;
	}

	public boolean sendReportLogOnlyOnWifi() {
		return false;
	}
}
