package cn.sybedor.android.service.backup;

import android.content.Context;

import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.aidl.UserBakConfig;

/** A caller's Config that requires the phone-data sync sub-services. */
public class SyncTestConfig extends Config {
    public SyncTestConfig(Context context) {
        super(context);
    }

    @Override
    public String[] getRequireServices() {
        return new String[] {"contact", "sms", "calllog", "gallary"};
    }

    @Override
    public Session generateEmptySession() {
        return new OAuthSession(mContext, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", Session.Root.SYBEDOR);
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
