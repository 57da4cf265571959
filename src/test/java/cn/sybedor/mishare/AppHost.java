package cn.sybedor.mishare;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.sybedor.android.log.LogCtrl;
import cn.sybedor.android.log.ReportFactory;
import cn.sybedor.android.log.ReportHandler;
import cn.sybedor.android.service.LibraryJobHost;
import cn.sybedor.android.service.ServiceHost;
import cn.sybedor.android.service.ShadowHostInstrumentation;

import cloudserver.CloudServer;

import com.sun.net.httpserver.HttpExchange;

import miui.net.XiaomiAccountService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the share screens, as a phone would give it: the replacement cloud server on
 * 127.0.0.1 (the ksc.mid.server setting points at it), the system account with its token and its
 * profile service, and the service process (ServiceHost) that the app's Application binds.
 * Used by the tests and by the start command.
 */
public final class AppHost {
    public static final String ACCOUNT = "alice@example.com";
    public static final String USER_NAME = "Alice";
    /** The system account hands out "token,signature"; the app signs in with the token part. */
    public static final String AUTH_TOKEN = "alice-token,sig";

    public final Application app;
    public final CloudServer server;
    public final ServiceHost host;
    public final Account account = new Account(ACCOUNT, "com.xiaomi");
    /** Calls to the server named by hold wait here, each for a permit, as on a slow network. */
    public final Semaphore held = new Semaphore(0);
    public volatile String hold;

    public AppHost(File data) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // singletons of earlier tests hold the context of an Application that is gone
        reset(AccountHelper.class, "mAccountHelperInstance");
        reset(ReportFactory.class, "sInstance");
        reset(LogCtrl.class, "sInstance");
        reset(ReportHandler.class, "sInstance");
        LibraryJobHost.forgetConfig();
        server = new CloudServer(data, 30L * 24 * 3600 * 1000) {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if (ex.getRequestURI().getPath().equals("/" + hold)) {
                    held.acquireUninterruptibly();
                }
                super.handle(ex);
            }
        };
        LibraryJobHost.serve(server);
        // a phone with its storage card in and Wi-Fi up
        LibraryJobHost.storage();
        LibraryJobHost.network(ConnectivityManager.TYPE_WIFI);
        AccountManager am = AccountManager.get(app);
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "sybedor", AUTH_TOKEN);
        profile(null);
        host = ServiceHost.start(app);
        ShadowHostInstrumentation.connectPending();
    }

    /** The system account's profile service, answering with this avatar (or none) from now on. */
    public void profile(File avatar) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE")
                        .setPackage(LogoActivity.XIAOMI_ACCOUNT_PACKAGE),
                new ComponentName(LogoActivity.XIAOMI_ACCOUNT_PACKAGE, "XiaomiAccountService"),
                new XiaomiAccountService(USER_NAME, "ally", avatar));
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs the main thread, its clock a tenth of a second a step, and hands the services that the
     * app starts to KscService, until the condition holds; fails after 60 seconds.
     */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                host.getService().onStartCommand(started, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public void stop() {
        // changes still queued for the services are handled while they run
        shadowOf(Looper.getMainLooper()).idle();
        hold = null;
        held.release(1000);
        host.stop();
        server.stop();
    }
}
