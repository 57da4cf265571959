package cn.sybedor.android.service.impl;

import android.content.Context;

import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.aidl.UserBakConfig;

/** A caller's Config that requires the cloud file sub-services, as the app's MidConfig does. */
public class FilesTestConfig extends Config {
    public FilesTestConfig(Context context) {
        super(context);
    }

    @Override
    public String[] getRequireServices() {
        return new String[] {"file_info", "file_oper", "local_file", "thumb"};
    }

    @Override
    public Session generateEmptySession() {
        return new OAuthSession(mContext, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", Session.Root.SYBEDOR);
    }

    @Override
    public String getActionPrefix() {
        return "com.miui.transfer";
    }

    @Override
    public UserBakConfig createUserBakConfig() {
        return new UserBakConfig();
    }
}
