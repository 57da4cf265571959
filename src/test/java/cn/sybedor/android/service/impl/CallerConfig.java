package cn.sybedor.android.service.impl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.aidl.UserBakConfig;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * A caller's Config, as README shows it: it requires the library jobs push, schedule and the file
 * list sync that a push starts.
 */
public class CallerConfig extends Config {
    public CallerConfig(Context context) {
        super(context);
    }

    @Override
    public String[] getRequireServices() {
        return new String[] {"file_info", "stable_push", "schedule"};
    }

    @Override
    public Session generateEmptySession() {
        return new OAuthSession(mContext, "key", "secret", Session.Root.SYBEDOR);
    }

    @Override
    public String getActionPrefix() {
        return "com.example.caller";
    }

    @Override
    public UserBakConfig createUserBakConfig() {
        return new UserBakConfig();
    }

    /** Names the config in the app's KSC_MID_CONFIG meta-data, as a caller's manifest does. */
    static void use(Class<? extends CallerConfig> config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("KSC_MID_CONFIG", config.getName());
        forget();
    }

    /** Drops the Config that ConfigFactory keeps for the process, so that the next one is read anew. */
    static void forget() throws Exception {
        Field cached = ConfigFactory.class.getDeclaredField("sConfig");
        cached.setAccessible(true);
        cached.set(null, null);
    }
}
