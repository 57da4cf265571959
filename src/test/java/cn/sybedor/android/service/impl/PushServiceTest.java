/*
 * Checks the push sub-services under a LibraryJobHost against a CloudServer in a temporary folder:
 * after the first sync, a change made by another device must come back as a PUSH broadcast and as
 * a new row in the file provider. A test receiver collects PUSH broadcasts in a queue, and the
 * waiting helper idles the main looper between polls so broadcasts and posted work get delivered.
 * The host is made only by start, so tearDown stops either the host or, when no host was made, the
 * served server alone.
 */
package cn.sybedor.android.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.LibraryJobHost;
import cn.sybedor.android.service.ServiceHost;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.IPushService;
import cloudserver.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: the push sub-services long-poll the stand-in cloud server for changed cursors, and a
 * push starts the file or share sync into the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static final String ACCOUNT = "ann@example.com";
    private static final String SHARER = "bob@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private CloudServer server;
    private LibraryJobHost host;
    /**
     * Filled on the main looper by the PUSH receiver and read by pushedType on the test thread.
     */
    private final BlockingQueue<Intent> pushes = new LinkedBlockingQueue<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LibraryJobHost.serve(new CloudServer(tmp.newFolder(), 3600000));
        // Only the main account is registered here; the sharing account registers in its own test.
        api().register(ACCOUNT, "pw");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushes.add(intent);
            }
        }, new IntentFilter("cn.sybedor.android.test.PUSH"));
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.stop();
        } else {
            server.stop();
        }
    }

    private OAuthApi api() {
        // Each call makes a new client that is not yet signed in; callers log in or register on
        // it.
        return new OAuthApi(app, new OAuthSession(app, "key", "secret", Session.Root.SYBEDOR));
    }

    /** Another device, signed in to the account. */
    private OAuthApi device(String account) throws Exception {
        OAuthApi api = api();
        api.login(account, "pw");
        return api;
    }

    /** KscService under a caller's Config requiring these services, signed in through the app's ServiceManager. */
    private void start(String... required) throws Exception {
        host = new LibraryJobHost(server, required);
        // The login's Result must carry no error before a test goes on.
        assertNull(ServiceHost.call(cb -> host.manager.getService(IAccountService.class)
                .login(ACCOUNT, "pw", true, cb)).getError());
    }

    /** Waits until the first file and share sync are done and the push thread has its cursors. */
    private void startSynced() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        start("file_info", "stable_push");
        SharedPreferences sync = app.getSharedPreferences("ksc_file_info_serv", 0);
        waitUntil("first sync", () -> sync.getInt("file_synced", 0) == 2 && sync.getInt("share_synced", 0) == 2);
        // The push thread's share cursor is kept in preferences named after the account; its
        // presence is the sign that the push is ready.
        waitUntil("push ready", () -> app.getSharedPreferences(ACCOUNT, 0).getString("share_cursor", null) != null);
        // the first sync ends with a diff from the present cursor, and a diff from the same cursor
        // within 5 s of the last counts as fresh (DBTask)
        Thread.sleep(6000);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            // Unlike CloudFilesTest's wait, this one fails with the given label after 30 s.
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private boolean inProvider(String path) {
        Cursor c = app.getContentResolver().query(KssFile.getContentUri(), null,
                KssFile.PATH + "=?", new String[] {path}, null);
        try {
            // True when at least one row has that path; a null cursor counts as absent.
            return c != null && c.moveToFirst();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void upload(OAuthApi device, String path) throws Exception {
        File local = tmp.newFile();
        // Each file's content is its own remote path, which keeps every upload distinct.
        Files.write(local.toPath(), path.getBytes());
        device.kssUpload(local, path, null);
    }

    /** The cursor type of the PUSH broadcast that came. */
    private int pushedType() {
        shadowOf(Looper.getMainLooper()).idle();
        // poll does not wait, so the looper is idled first to deliver any pending broadcast; a
        // missing push fails the assertion.
        Intent push = pushes.poll();
        assertNotNull(push);
        return push.getIntExtra(StablePushService.CURSOR_TYPE, 0);
    }

    @Test
    public void fileChangedOnServerReachesProviderThroughPush() throws Exception {
        startSynced();
        upload(device(ACCOUNT), "/drv/plan.txt");
        waitUntil("pushed into the provider", () -> inProvider("/drv/plan.txt"));
        // The push must name the file-sync cursor type.
        assertEquals(IPushServiceDef.CURSOR_TYPE_FILESYNC, pushedType());
    }

    @Test
    public void sharedFileReachesProviderThroughPush() throws Exception {
        OAuthApi sharer = api();
        sharer.register(SHARER, "pw");
        sharer.login(SHARER, "pw");
        sharer.mkdirs("/shared");
        sharer.shareTo("/shared", ACCOUNT, OAuthApi.ShareRight.write);
        startSynced();
        upload(sharer, "/shared/new.txt");
        // Shared content lands under /sharebox, then the sharer's account name.
        waitUntil("pushed into the provider", () -> inProvider("/sharebox/" + SHARER + "/shared/new.txt"));
        assertEquals(IPushServiceDef.CURSOR_TYPE_SHARESYNC, pushedType());
    }

    private void network(int type) {
        LibraryJobHost.network(type);
        // The broadcast and the idle make the services see the new network type at once.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiOnlyPushWaitsForWifi() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        start("file_push");
        final IKscService push = host.getService().getSubService("file_push");
        // Per the wait labels, -1 means the push sub-service is pushing and 0 that it is not.
        waitUntil("push on any network", () -> push.needKeepService() == -1);

        IPushService client = host.manager.getService(IPushService.class);
        // The Wi-Fi-only setting must read back at once, and on the mobile network it then stops
        // the push.
        client.setOnlyUseWifi(true);
        assertTrue(client.isOnlyUseWifi());
        waitUntil("no push on mobile", () -> push.needKeepService() == 0);

        network(ConnectivityManager.TYPE_WIFI);
        waitUntil("push on Wi-Fi", () -> push.needKeepService() == -1);
    }
}
