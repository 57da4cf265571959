package cn.sybedor.android.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.service.impl.backup.Configurations;

import cloudserver.CloudServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

/**
 * The host's part for the service library's tests, in one place: the stand-in cloud server that the
 * ksc.mid.server setting points at, the Config that KSC_MID_CONFIG names, the phone's storage and
 * network, and KscService through ServiceHost; by default under a caller's Config that requires
 * library sub-services, with ACCOUNT signed in.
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
    public final ServiceHost host;
    private final CloudServer mServer;

    /** KscService under TestConfig requiring these services, with ACCOUNT signed in (a given token signs in). */
    public LibraryJobHost(File serverFolder, String... required) throws Exception {
        this(serve(new CloudServer(serverFolder, 600000)), required);
        signIn(ACCOUNT);
    }

    /**
     * KscService against the server (started by serve), nobody signed in, under TestConfig requiring
     * these services or, with none named, under the Config that the app's manifest names.
     */
    public LibraryJobHost(CloudServer server, String... required) throws Exception {
        if (required.length > 0) {
            require(required);
        } else {
            forgetConfig();
        }
        storage();
        mServer = server;
        host = ServiceHost.start(app);
        manager = new ServiceManager(app, null);
    }

    /** Names TestConfig, requiring these services, in the app's KSC_MID_CONFIG, as a caller's manifest does. */
    public static void require(String... services) {
        sRequired = services;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("KSC_MID_CONFIG", TestConfig.class.getName());
        forgetConfig();
    }

    /** Drops the Config kept for the process (and its backup settings), so that the next is read anew. */
    public static void forgetConfig() {
        ReflectionHelpers.setStaticField(ConfigFactory.class, "sConfig", null);
        ReflectionHelpers.setStaticField(Configurations.class, "sInstance", null);
    }

    /** Starts the stand-in server on 127.0.0.1 and points the ksc.mid.server setting at it. */
    public static CloudServer serve(CloudServer server) throws IOException {
        ShadowSystemProperties.override("ksc.mid.server", "http://127.0.0.1:" + server.start(0));
        return server;
    }

    /** The phone's storage card is in, with room to spare. */
    public static void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    /** The phone's active network is of this type (ConnectivityManager.TYPE_*), connected. */
    public static void network(int type) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A file of random bytes, the same for the same size. */
    public static File randomFile(File folder, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Signs the account in through the app's ServiceManager, as the system account's token does. */
    public void signIn(String account) throws Exception {
        Result result = ServiceHost.call(cb -> manager.getService(IAccountService.class)
                .loginByXiaomi(account, "token", true, cb));
        assertNull(result.getError());
    }

    public KscService getService() {
        return host.getService();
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
        host.stop();
        mServer.stop();
        forgetConfig();
    }
}
