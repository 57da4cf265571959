package cn.sybedor.android.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.service.impl.backup.Configurations;

import cloudserver.CloudServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs KscService through ServiceHost under a caller's Config that requires library
 * sub-services, with ACCOUNT signed in to the stand-in cloud server.
 */
public final class LibraryJobHost {
    public static final String ACCOUNT = "bob@example.com";
    private static String[] sRequired;

    /** The caller's Config: it requires the sub-services the test names. */
    public static class TestConfig extends Config {
        public TestConfig(android.content.Context context) {
            super(context);
        }

        @Override
        public Session generateEmptySession() {
            return new OAuthSession(mContext, "key", "secret", Session.Root.SYBEDOR);
        }

        @Override
        public String getActionPrefix() {
            return "cn.sybedor.android.test";
        }

        @Override
        public UserBakConfig createUserBakConfig() {
            return new UserBakConfig();
        }

        @Override
        public String[] getRequireServices() {
            return sRequired;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceManager manager;
    private final CloudServer mServer;
    private final ServiceHost mHost;

    public LibraryJobHost(File serverFolder, String... required) throws Exception {
        sRequired = required;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("KSC_MID_CONFIG", TestConfig.class.getName());
        ReflectionHelpers.setStaticField(ConfigFactory.class, "sConfig", null);
        ReflectionHelpers.setStaticField(Configurations.class, "sInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mServer = new CloudServer(serverFolder, 600000);
        ShadowSystemProperties.override("ksc.mid.server", "http://127.0.0.1:" + mServer.start(0));
        mHost = ServiceHost.start(app);
        manager = new ServiceManager(app, null);
        final BlockingQueue<Result> done = new LinkedBlockingQueue<Result>();
        manager.getService(IAccountService.class).loginByXiaomi(ACCOUNT, "token", true,
                new ICallback.Stub() {
                    @Override
                    public void done(Result result) {
                        done.add(result);
                    }
                });
        Result result = done.poll(20, TimeUnit.SECONDS);
        assertNotNull("no sign-in", result);
        assertNull(result.getError());
    }

    public KscService getService() {
        return mHost.getService();
    }

    public OAuthApi api() {
        return ((KscAccountService) getService().getSubService("account")).getApi(ACCOUNT);
    }

    /** Sends an action to KscService as startService would. */
    public void startService(Intent intent) {
        getService().onStartCommand(intent, 0, 1);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Moves the clock on and hands KscService the starts its providers send (transport reloads),
     * until the condition holds.
     */
    public void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue(what, System.currentTimeMillis() < end);
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            ShadowLooper.idleMainLooper();
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                startService(start);
            }
            Thread.sleep(50);
        }
    }

    public void stop() {
        mHost.stop();
        mServer.stop();
        ReflectionHelpers.setStaticField(ConfigFactory.class, "sConfig", null);
    }
}
