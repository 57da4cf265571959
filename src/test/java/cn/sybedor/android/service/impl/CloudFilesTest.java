/*
 * Drives the app's cloud-file sub-services end to end under Robolectric. Each test starts a
 * LibraryJobHost serving a CloudServer rooted in a temporary folder and signs in through the app's
 * ServiceManager, while a second OAuthApi client changes the same account's cloud directly.
 * Results are read back by querying the content provider through FileReq URIs. Robolectric only
 * records startService calls, so deliverStarts hands those intents to KscService by hand between
 * polls. The waiting helpers poll for up to 20 s, so each test checks the state the background
 * sync settles in rather than a fixed moment.
 */
package cn.sybedor.android.service.impl;

import static cn.sybedor.android.service.ServiceHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import cn.sybedor.android.provider.FileReq;
import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.provider.KssShareFolder;
import cn.sybedor.android.provider.KssShareUser;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.LibraryJobHost;
import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.IFileInfoService;
import cn.sybedor.android.service.aidl.IFileOperService;
import cn.sybedor.android.service.aidl.ILocalFileService;
import cn.sybedor.android.service.aidl.IThumbService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.utils.Encode;

import cloudserver.CloudServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Cloud files: file list sync into FileProvider, file operations, local copies and
 * thumbnails, through the app's ServiceManager against the replacement cloud server. Another
 * device changes the cloud through its own OAuthApi.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFilesTest {
    /**
     * Account that both the app and the other device sign in to; expected local save paths are
     * built from it.
     */
    private static final String ACCOUNT = "ann@example.com";

    /**
     * A fresh temporary root per test, which JUnit deletes afterwards; it holds the server's
     * storage and the local files made for upload.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private LibraryJobHost mHost;
    private ServiceManager mManager;
    /**
     * Client acting as another device on the same account; its changes reach the app only through
     * sync.
     */
    private OAuthApi mOther;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // each test is a fresh install: the Config and the providers' caches of folders and share
        // users start empty, as in a new process
        for (Class<?> c : new Class<?>[] {KssFolder.class, KssShareFolder.class, KssShareUser.class}) {
            // Static fields can outlive a single test in the same class loader, so without this a
            // cache filled by an earlier test could carry into this one.
            ReflectionHelpers.setStaticField(c, "sMap", null);
        }
        // The host gets the served CloudServer and the names of the sub-services these tests need;
        // its manager is the app-side entry point for every service call below.
        mHost = new LibraryJobHost(LibraryJobHost.serve(new CloudServer(mFolder.newFolder(), 3600000)),
                "file_info", "file_oper", "local_file", "thumb");
        mManager = mHost.manager;
        mOther = new OAuthApi(mApp, new OAuthSession(mApp, "key", "secret", Session.Root.SYBEDOR));
        // Registering through the other device creates the account on the server, so the app's
        // later sign-in with the same password succeeds.
        mOther.register(ACCOUNT, "pw");
        mOther.login(ACCOUNT, "pw");
    }

    @After
    public void tearDown() {
        // Stopping the host also covers the served server; PushServiceTest stops the server by
        // itself only when no host was made.
        mHost.stop();
    }

    private void signIn() throws Exception {
        IAccountService accounts = mManager.getService(IAccountService.class);
        // ServiceHost.call turns the callback-style login into a blocking call that returns the
        // Result; a null error means sign-in succeeded.
        assertNull(call(cb -> accounts.login(ACCOUNT, "pw", true, cb)).getError());
    }

    private File upload(String remote, byte[] bytes) throws Exception {
        // A new folder per call lets two uploads share a file name; the local file takes the last
        // segment of the remote path.
        File file = new File(mFolder.newFolder(), new File(remote).getName());
        Files.write(file.toPath(), bytes);
        mOther.kssUpload(file, remote, null);
        return file;
    }

    /**
     * The clock moves on, so delayed messages run, and the startService calls of the provider
     * reach KscService, as Android would deliver them.
     */
    private void deliverStarts() {
        // Idling 50 ms of virtual time first lets posted messages queue further startService calls
        // before the loop drains them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Each recorded intent is popped and fed to onStartCommand until none is left.
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null;) {
            mHost.getService().onStartCommand(intent, 0, 0);
        }
    }

    private List<String> paths(Uri uri) {
        List<String> paths = new ArrayList<String>();
        // Sorted by path, so the list's toString can be compared to a string such as [/docs,
        // /docs/a.txt].
        Cursor c = mApp.getContentResolver().query(uri, new String[] {"path"}, null, null, "path");
        while (c.moveToNext()) {
            paths.add(c.getString(0));
        }
        c.close();
        return paths;
    }

    private static Uri tree(String path, int depthFrom, int depthTo, FileReq.FileType type) {
        // The fourth argument 1 and ActionRule.NOT_DO are fixed for every tree read; tests that
        // want a refresh build their own URI with ActionRule.AUTO instead.
        return FileReq.generateUri(path, depthFrom, depthTo, type, 1, FileReq.ActionRule.NOT_DO);
    }

    private interface Condition {
        /**
         * Lets a lambda that throws checked exceptions serve as the polled test.
         */
        boolean holds() throws Exception;
    }

    /**
     * Polls until the condition holds or 20 s of wall time pass, delivering starts between polls
     * so the service keeps working; it never fails by itself, so each caller asserts afterwards to
     * report the value it last saw.
     */
    private void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            deliverStarts();
            Thread.sleep(50);
        }
    }

    private void waitForTree(Uri uri, String expected) throws Exception {
        waitUntil(() -> expected.equals(paths(uri).toString()));
        // The assertion after the wait reports the last observed paths when the tree never
        // matched.
        assertEquals(expected, paths(uri).toString());
    }

    @Test
    public void fileListSyncsAfterSignIn() throws Exception {
        // The network type is set before sign-in so the first sync already sees Wi-Fi.
        LibraryJobHost.network(ConnectivityManager.TYPE_WIFI);
        mOther.mkdirs("/docs/old");
        upload("/docs/a.txt", "hello".getBytes());
        // A second account owns /team and shares it with the signed-in account, so the share sync
        // has something to bring in.
        OAuthApi bob = new OAuthApi(mApp, new OAuthSession(mApp, "key", "secret", Session.Root.SYBEDOR));
        bob.register("bob@example.com", "pw");
        bob.login("bob@example.com", "pw");
        bob.mkdirs("/team/sub");
        bob.shareTo("/team", ACCOUNT, OAuthApi.ShareRight.write);
        signIn();
        // Depth 1 to 127 from the root lists every synced path; the empty /docs/old shows that
        // folders sync as well as files.
        waitForTree(tree("/", 1, 127, FileReq.FileType.ALL), "[/docs, /docs/a.txt, /docs/old]");
        // Shared trees appear under /sharebox, beneath a folder named after the sharing account.
        waitForTree(FileReq.generateShareUri("/sharebox", 1, 127, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.NOT_DO, false), "[/sharebox/bob@example.com, "
                + "/sharebox/bob@example.com/team, /sharebox/bob@example.com/team/sub]");
        // After the share sync, the share-user table must hold the sharing account with a positive
        // id.
        assertTrue(KssShareUser.getMap(mApp.getContentResolver()).getIdByName("bob@example.com") > 0);
    }

    @Test
    public void changedCursorReachesProvider() throws Exception {
        LibraryJobHost.network(ConnectivityManager.TYPE_WIFI);
        mOther.mkdirs("/docs/old");
        upload("/docs/a.txt", "hello".getBytes());
        signIn();
        Uri all = tree("/", 1, 127, FileReq.FileType.ALL);
        waitForTree(all, "[/docs, /docs/a.txt, /docs/old]");
        // the diff that follows the full sync ends, and the service may stop
        IKscService fileInfo = mHost.getService().getSubService("file_info");
        waitUntil(() -> fileInfo.needKeepService() == 0);
        assertEquals(0, fileInfo.needKeepService());

        // Three changes by the other device: a rename, a delete and an upload into a new folder;
        // all of them must arrive through one refresh.
        mOther.move("/docs/old", "/docs/new");
        mOther.delete("/docs/a.txt", true);
        upload("/pics/b.txt", "b".getBytes());
        // later (a diff from the same cursor is asked again only after 5 s), a plain query that
        // asks for a refresh, as a list screen makes
        Thread.sleep(5100);
        // The rows of this query are thrown away; only the refresh it asks for matters.
        paths(FileReq.generateUri("/", 0, 1, FileReq.FileType.ALL, -1, null, FileReq.ActionRule.AUTO, false));
        waitForTree(all, "[/docs, /docs/new, /pics, /pics/b.txt]");
        // The server's present file cursor, read by the other device, is what the app must have
        // stored once the changes are applied.
        String cursor = mOther.getFileSyncInfo(null).cursor;
        // The key cursor_curent_file is used as it stands, since that is the name the preferences
        // are read by.
        waitUntil(() -> cursor.equals(mApp.getSharedPreferences("ksc_file_info_serv", 0)
                .getString("cursor_curent_file", null)));
        assertEquals(cursor, mApp.getSharedPreferences("ksc_file_info_serv", 0)
                .getString("cursor_curent_file", null));
        // After the refresh the sub-service must again report that it no longer needs the service
        // kept.
        waitUntil(() -> fileInfo.needKeepService() == 0);
        assertEquals(0, fileInfo.needKeepService());
    }

    @Test
    public void partSyncStopsAtConfiguredDepth() throws Exception {
        LibraryJobHost.network(ConnectivityManager.TYPE_MOBILE);
        mOther.mkdirs("/a/b/c/d");
        // full sync is off on mobile by default; part sync expands folders above depth 1 only
        mManager.getService(IFileInfoService.class).setPartSyncDepth(1, 0);
        signIn();
        // With depth 1 only /a is expanded, so its child /a/b is listed but nothing below it.
        waitForTree(tree("/", 1, 127, FileReq.FileType.ALL), "[/a, /a/b]");
        // The half-second pause checks that no later sync adds deeper paths once the first match
        // was seen.
        Thread.sleep(500);
        assertEquals("[/a, /a/b]", paths(tree("/", 1, 127, FileReq.FileType.ALL)).toString());

        // full sync allowed on mobile: the next network change syncs the whole tree
        mManager.getService(IFileInfoService.class).configNetwork(0, true, true, false);
        // The connectivity broadcast is what makes the service look at the network again and run
        // the full sync that is now allowed.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForTree(tree("/", 1, 127, FileReq.FileType.ALL), "[/a, /a/b, /a/b/c, /a/b/c/d]");
    }

    @Test
    public void refreshAfterLogoutFailsAndLetsTheUnboundServiceStop() throws Exception {
        LibraryJobHost.network(ConnectivityManager.TYPE_WIFI);
        signIn();
        // the sign-in's full sync has ended for the account (it is the synced one), and the
        // service may stop; the sync begins on the event thread, after login answers
        IKscService fileInfo = mHost.getService().getSubService("file_info");
        SharedPreferences state = mApp.getSharedPreferences("ksc_file_info_serv", 0);
        // Both conditions together mark the end of the sign-in sync; waiting for only one could
        // let the logout overlap a sync still running.
        waitUntil(() -> state.getInt("file_synced", 0) == 2 && fileInfo.needKeepService() == 0);
        IAccountService accounts = mManager.getService(IAccountService.class);
        // The logout's own result is not checked; the test only needs the account gone before the
        // refresh.
        call(cb -> accounts.logout(ACCOUNT, cb));
        // Unbinding the manager's binding leaves the service with no client, so it can stop itself
        // once no sub-service needs it.
        mHost.getService().onUnbind(new Intent(mApp, KscService.class).setAction(ServiceManager.ACTION_BIND_SERVICE));

        // An AUTO query with no account signed in asks for a refresh that must fail.
        paths(FileReq.generateUri("/", 0, 1, FileReq.FileType.ALL, -1, null, FileReq.ActionRule.AUTO, true));
        waitUntil(() -> shadowOf(mHost.getService()).isStoppedBySelf());
        assertTrue(shadowOf(mHost.getService()).isStoppedBySelf());
        Intent end = null;
        // The last DB_SYNC broadcast with state 1 is kept; its error must carry 500001, the same
        // code the unknown-account move in fileOperationErrorReachesCallback gets.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ("cn.sybedor.android.test.DB_SYNC".equals(intent.getAction()) && intent.getIntExtra("state", -1) == 1) {
                end = intent;
            }
        }
        assertEquals(500001, ((IKscError) end.getSerializableExtra("IKscService.ERROR")).getErrorCode());
    }

    @Test
    public void fileReqDepthAndTypeFilters() throws Exception {
        LibraryJobHost.network(ConnectivityManager.TYPE_WIFI);
        mOther.mkdirs("/docs/sub");
        upload("/docs/a.txt", "a".getBytes());
        upload("/docs/sub/b.txt", "b".getBytes());
        upload("/top.txt", "t".getBytes());
        signIn();
        waitForTree(tree("/", 1, 127, FileReq.FileType.ALL),
                "[/docs, /docs/a.txt, /docs/sub, /docs/sub/b.txt, /top.txt]");
        // Depth 1 to 1 gives only the direct children of the root.
        assertEquals("[/docs, /top.txt]", paths(tree("/", 1, 1, FileReq.FileType.ALL)).toString());
        // FILE keeps files at every depth, so /docs and /docs/sub drop out.
        assertEquals("[/docs/a.txt, /docs/sub/b.txt, /top.txt]",
                paths(tree("/", 1, 127, FileReq.FileType.FILE)).toString());
        // From /docs, depth 1 to 2 with FOLDER gives /docs/sub, but not /docs itself nor any file.
        assertEquals("[/docs/sub]", paths(tree("/docs", 1, 2, FileReq.FileType.FOLDER)).toString());
        // Depth 0 to 0 returns the start path itself.
        assertEquals("[/docs]", paths(tree("/docs", 0, 0, FileReq.FileType.ALL)).toString());
    }

    @Test
    public void fileOperationsReachCloudAndProvider() throws Exception {
        LibraryJobHost.network(ConnectivityManager.TYPE_WIFI);
        upload("/a.txt", "a".getBytes());
        signIn();
        Uri all = tree("/", 1, 127, FileReq.FileType.ALL);
        waitForTree(all, "[/a.txt]");
        IFileOperService oper = mManager.getService(IFileOperService.class);
        // Each operation is a blocking call through ServiceHost.call; a null error means it
        // succeeded.
        assertNull(call(cb -> oper.mkdirs(ACCOUNT, "/d", cb)).getError());
        assertNull(call(cb -> oper.copy(ACCOUNT, "/a.txt", "/d/c.txt", cb)).getError());
        assertNull(call(cb -> oper.move(ACCOUNT, "/a.txt", "/d/m.txt", cb)).getError());
        waitForTree(all, "[/d, /d/c.txt, /d/m.txt]");
        // Reading /d straight from the server confirms that the copy and the move reached the
        // cloud, not only the provider.
        assertEquals(2, mOther.metadata("/d").getChildren().size());
        assertNull(call(cb -> oper.delete(ACCOUNT, "/d/c.txt", cb)).getError());
        waitForTree(all, "[/d, /d/m.txt]");

        // The link text in EXTRA_DATA is checked only for the id_ marker, and the access code must
        // come back unchanged.
        Result link = call(cb -> oper.shareLink(ACCOUNT, "/d", "look", "1234", cb));
        assertTrue(link.getBundle().getString("IKscService.EXTRA_DATA").contains("id_"));
        assertEquals("1234", link.getBundle().getString("access_code"));
        Result download = call(cb -> oper.generateDownlondLink(ACCOUNT, "/d/m.txt", cb));
        // The download link points at the served CloudServer on the loopback address.
        assertTrue(download.getBundle().getString("IKscService.EXTRA_DATA").startsWith("http://127.0.0.1:"));
    }

    @Test
    public void fileOperationErrorReachesCallback() throws Exception {
        signIn();
        IFileOperService oper = mManager.getService(IFileOperService.class);
        // Deleting a path the cloud lacks must bring the server's error code back in the Result
        // rather than throw.
        Result result = call(cb -> oper.delete(ACCOUNT, "/missing", cb));
        assertEquals(240401, ((IKscError) result.getError()).getErrorCode());
        // An account that never signed in gets error 500001.
        result = call(cb -> oper.move("nobody@example.com", "/a", "/b", cb));
        assertEquals(500001, ((IKscError) result.getError()).getErrorCode());
    }

    @Test
    public void localCopiesAreIndexed() throws Exception {
        signIn();
        ILocalFileService local = mManager.getService(ILocalFileService.class);
        // The save path comes from the account and the remote path, so it can be asked for before
        // any file exists.
        String path = local.getSavePath(ACCOUNT, "/docs/a.txt");
        assertTrue(path.endsWith("/" + ACCOUNT + "/docs/a.txt"));
        // the account's index opens, and makes its folder, when the sign-in event reaches it
        waitUntil(() -> new File(local.getSavePath(ACCOUNT, "/")).isDirectory());
        File file = new File(path);
        // The test writes the local copy itself, making its parent folders first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "hello".getBytes());

        FileStoreInfo info = new FileStoreInfo();
        info.setRemote("/docs/a.txt");
        // Only the remote path is set; the returned info must carry the SHA-1 of the file at the
        // save path, as Encode computes it.
        Result hashed = call(cb -> local.updateInfoWithCallback(ACCOUNT, info, cb));
        assertEquals(Encode.SHA1Encode(file), ((FileStoreInfo) hashed.getResult()).getSha1());
        FileStoreInfo got = local.getInfo(ACCOUNT, "/docs/a.txt");
        assertEquals(path, got.getPath());
        assertEquals(Encode.SHA1Encode(file), got.getSha1());

        // a copy deleted on disk leaves the index
        assertTrue(file.delete());
        // Cleaning with true must drop the index row of a copy deleted on disk; the index database
        // is opened read-only to count rows for /docs/a.txt.
        assertNull(call(cb -> local.clean(ACCOUNT, true, cb)).getError());
        SQLiteDatabase index = SQLiteDatabase.openDatabase(local.getSavePath(ACCOUNT, "/" + LocalFile.DATABASE),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, DatabaseUtils.queryNumEntries(index, LocalFile.TABLE_NAME, "remote=?",
                new String[] {"/docs/a.txt"}));
        index.close();

        Files.write(file.toPath(), "hello".getBytes());
        // With the file written back, cleaning with false deletes the copy itself and clears its
        // path in the index.
        assertNull(call(cb -> local.clean(ACCOUNT, false, cb)).getError());
        assertFalse(file.exists());
        assertNull(local.getInfo(ACCOUNT, "/docs/a.txt").getPath());
    }

    @Test
    public void thumbnailsByServerThumbAndSmallDownload() throws Exception {
        LibraryJobHost.network(ConnectivityManager.TYPE_WIFI);
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        // Random pixels from a fixed seed give a PNG that compresses poorly and is the same on
        // every run; the small text file is the other case, whose result holds its whole content.
        Random random = new Random(1);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 400; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        File big = mFolder.newFile("big.png");
        ImageIO.write(image, "png", big);
        mOther.kssUpload(big, "/big.png", null);
        upload("/small.txt", "not much".getBytes());
        signIn();
        waitForTree(tree("/", 1, 1, FileReq.FileType.ALL), "[/big.png, /small.txt]");

        IThumbService thumbs = mManager.getService(IThumbService.class);
        // Asks for a 60 by 40 thumbnail; the returned path is a local image that must fit inside
        // that box.
        Result thumb = call(cb -> thumbs.loadThumb(ACCOUNT, "/big.png", null, 60, 40, null, cb));
        assertNull(thumb.getError());
        File file = new File(thumb.getBundle().getString("IFileInfoService.PATH"));
        BufferedImage read = ImageIO.read(file);
        assertTrue(read.getWidth() <= 60 && read.getHeight() <= 40);
        // The cached thumbnail is found by account, path, the original's SHA-1 and size, while 120
        // by 80, a size never loaded, gives null.
        assertEquals(file.getPath(), thumbs.fetchThumb(ACCOUNT, "/big.png", Encode.SHA1Encode(big), 60, 40));
        assertNull(thumbs.fetchThumb(ACCOUNT, "/big.png", Encode.SHA1Encode(big), 120, 80));

        Result small = call(cb -> thumbs.loadThumb(ACCOUNT, "/small.txt", null, 60, 40, null, cb));
        // For the small text file the returned path holds the whole file content.
        assertEquals("not much", new String(Files.readAllBytes(
                new File(small.getBundle().getString("IFileInfoService.PATH")).toPath())));
    }
}
