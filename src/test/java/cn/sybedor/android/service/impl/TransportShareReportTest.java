/*
 * Runs transfers, share links and reports end to end against a CloudServer kept in a temporary
 * folder, with the test feeding KscService its start intents by hand. setUp signs one account in
 * through LibraryJobHost and records every broadcast of the two transfer actions. Tests insert
 * TransProvider rows through transport and then call waitFor. waitFor passes each pending
 * startService intent to onStartCommand and moves the main looper on in 100 ms steps until a
 * condition holds. row, rows and assertReaches read the provider back, so each assertion checks
 * the state the queues wrote rather than any return value.
 */
package cn.sybedor.android.service.impl;

import static cn.sybedor.android.service.ServiceHost.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import cn.sybedor.android.log.ReportFactory;
import cn.sybedor.android.provider.KssPreSharingFileInfo;
import cn.sybedor.android.provider.KssReceiveSharingFileInfo;
import cn.sybedor.android.provider.KssReceiveSharingInfo;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.PreShareInfo;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.LibraryJobHost;
import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.android.service.aidl.IPreSharingService;
import cn.sybedor.android.service.aidl.IReportService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.service.impl.transport.TransportParams;

import cloudserver.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Transfers, share links and reports: rows go in through TransProvider, calls through
 * ServiceManager, and the bytes go to and from the replacement cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportShareReportTest {
    /**
     * Signed in once in setUp and passed to every transport row and every service call, so all
     * rows and links in a test belong to this one account.
     */
    private static final String ACCOUNT = "ann@example.com";

    /**
     * Holds the server's data folder and every local source and target file; JUnit deletes it
     * after each test, so no test sees another's files.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    /**
     * Root handed to CloudServer; the tests look in its files and reports subfolders for what the
     * server stored.
     */
    private File mData;
    private LibraryJobHost mHost;
    private ServiceManager mManager;
    /**
     * Filled by the receiver registered in setUp; only uploadThenDownloadGivesTheSameBytes reads
     * it, and only for the set of actions seen.
     */
    private final List<Intent> mBroadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mData = mFolder.newFolder();
        // Sets the network type to Wi-Fi before the host below is built.
        LibraryJobHost.network(ConnectivityManager.TYPE_WIFI);
        // Only these two actions are recorded, and the first test expects to have seen both by its
        // end.
        IntentFilter filter = new IntentFilter("com.miui.transfer.TRANS_STATE_CHANGED");
        filter.addAction("com.miui.transfer.TRANS_PROCESS");
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
        // One per process, while Robolectric gives each test a new application: made again here.
        ReflectionHelpers.setStaticField(ReportFactory.class, "sInstance", null);
        // under the app's own MidConfig, which its manifest names
        mHost = new LibraryJobHost(LibraryJobHost.serve(new CloudServer(mData, 600000)));
        // Hands out the service interfaces used below, such as IPreSharingService and
        // IReportService.
        mManager = mHost.manager;
        mHost.signIn(ACCOUNT);
        // The queues' first queries after sign-in wait out their one-second spacing here.
        settle();
    }

    @After
    public void tearDown() {
        // Runs what is still posted to the main looper first, so that work runs while the host is
        // still up.
        shadowOf(Looper.getMainLooper()).idle();
        mHost.stop();
    }

    /**
     * Hands the startService intents (TransProvider's, the alarms') to KscService as Android would,
     * and lets the clock run, until the condition holds or 30 s have passed.
     */
    private boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 600 rounds of 100 ms of looper time make the 30 s bound. Each round also sleeps 20 ms of
        // real time so that work off the main looper can move on between checks.
        for (int i = 0; i < 600; i++) {
            Intent started;
            // getNextStartedService removes each intent it returns. A service started from inside
            // onStartCommand is therefore picked up by this same while loop before the clock
            // moves.
            while ((started = shadowOf(mApp).getNextStartedService()) != null) {
                mHost.getService().onStartCommand(started, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked after the clock has moved. The loop returns false only
            // after every round has failed; assertReaches and settle ignore that result, while the
            // other callers assert on it.
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Two seconds on the clock, in which the queues ask for rows more than once. */
    private void settle() throws Exception {
        // A one-element array, since the lambda can only change captured state through a
        // reference. The condition turns true on its 21st call, so waitFor runs 21 rounds: 2.1 s
        // of looper time.
        final int[] rounds = { 0 };
        waitFor(() -> ++rounds[0] > 20);
    }


    /**
     * Builds the row's values from TransportParams for the signed-in account with net type 0 and
     * inserts them. The returned Uri names the new row, and row and setDestState use it. The local
     * path is from on upload and to on download, as the first test shows.
     */
    private Uri transport(String from, String to, boolean upload) {
        TransportParams params = new TransportParams(ACCOUNT, upload, from);
        params.setNetType(0);
        return mApp.getContentResolver().insert(TransProvider.getContentUri(), params.build(to));
    }

    /** The row's state and error, or null once the row is gone. */
    private int[] row(Uri uri) {
        // Queries the single row by its own Uri; an empty cursor is how a removed row shows.
        Cursor c = mApp.getContentResolver().query(uri, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            TransItem item = new TransItem(c);
            // The error code is read by its column name, since TransItem only has a getter for the
            // state.
            return new int[] { item.getState(), item.getInt("error") };
        } finally {
            c.close();
        }
    }

    /**
     * Waits up to 30 s and ignores the timeout, then asserts with the row's Uri as the message.
     * The compared text is "gone", the state reached, or the state with its error code. Example: a
     * row stuck at 3 with error 403002 reports "3 (error 403002)" against the expected "4".
     */
    private void assertReaches(final Uri uri, final int state) throws Exception {
        waitFor(() -> row(uri) != null && row(uri)[0] == state);
        int[] row = row(uri);
        assertEquals(uri.toString(), String.valueOf(state), row == null ? "gone"
                : row[0] == state ? String.valueOf(state) : row[0] + " (error " + row[1] + ")");
    }

    /**
     * Counts transport rows matching a raw selection. A null selection counts all rows, which
     * includes the children a folder upload adds.
     */
    private int rows(String selection) {
        Cursor c = mApp.getContentResolver().query(TransProvider.getContentUri(), null, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Writes only dest_state through the provider. In the tests below, a row given 2 settles at
     * state 2 and stays there, a row given 5 is deleted, and giving 0 again lets a held row reach
     * state 4.
     */
    private void setDestState(Uri uri, int state) {
        ContentValues values = new ContentValues();
        values.put("dest_state", state);
        mApp.getContentResolver().update(uri, values, null, null);
    }

    @Test
    public void uploadThenDownloadGivesTheSameBytes() throws Exception {
        // 300000 random bytes, read back now so they can be compared with the downloaded copy.
        File local = LibraryJobHost.randomFile(mFolder.newFolder(), "a.bin", 300000);
        byte[] bytes = Files.readAllBytes(local.toPath());
        assertReaches(transport(local.getPath(), "/up/a.bin", true), 4);
        // Gone locally, so the download has to fetch the bytes from the server.
        assertTrue(local.delete());

        // A separate folder, so the downloaded file cannot be the uploaded one.
        File back = new File(mFolder.newFolder(), "back.bin");
        assertReaches(transport("/up/a.bin", back.getPath(), false), 4);
        assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));

        // Broadcast order and count can vary, so only the set of actions is compared.
        HashSet<String> actions = new HashSet<String>();
        for (Intent intent : mBroadcasts) {
            actions.add(intent.getAction());
        }
        assertTrue(actions.contains("com.miui.transfer.TRANS_STATE_CHANGED"));
        assertTrue(actions.contains("com.miui.transfer.TRANS_PROCESS"));
    }

    @Test
    public void uploadToAFolderWhoseNameStartsLikeTheShareRoot() throws Exception {
        File local = LibraryJobHost.randomFile(mFolder.newFolder(), "a.bin", 1000);
        // The destination folder begins like the share root but is a different folder; this upload
        // is expected to finish at state 4 like any other.
        assertReaches(transport(local.getPath(), "/shareboxes/a.bin", true), 4);
    }

    @Test
    public void shareLinkOfTwoFilesListsBothAfterUpload() throws Exception {
        final IPreSharingService sharing = mManager.getService(IPreSharingService.class);
        final String[] files = { LibraryJobHost.randomFile(mFolder.newFolder(), "one.txt", 1000).getPath(), LibraryJobHost.randomFile(mFolder.newFolder(), "two.txt", 2000).getPath() };
        // The Result's value is the link URL; getPublicLinkIdFromUrl cuts out the id that the
        // status query and the received-link rows need.
        Result created = call(cb -> sharing.newFileAndCreateFileLink(ACCOUNT, "today", files, cb));
        assertNull(created.getError());
        final String url = (String) created.getResult();
        final String olpid = PreShareInfo.getPublicLinkIdFromUrl(url);
        // The status query is repeated each waitFor round until it returns 100, which is only
        // reached once both uploads are done.
        assertTrue(waitFor(() -> Integer.valueOf(100).equals(
                call(cb -> sharing.queryFileLinkStatus(ACCOUNT, olpid, cb)).getResult())));

        // As ShareReceiver stores a received link, then the link's files are listed.
        ContentValues received = new ContentValues();
        received.put("url", url);
        received.put("publicLinkId", olpid);
        received.put("receive_time", System.currentTimeMillis());
        mApp.getContentResolver().insert(KssReceiveSharingInfo.getContentUri(), received);
        // queryAllFileLinks is expected to fill KssReceiveSharingFileInfo with the link's files.
        // The query below reads them back by the link id, sorted by name.
        assertNull(call(cb -> sharing.queryAllFileLinks(ACCOUNT, url, cb)).getError());
        Cursor c = mApp.getContentResolver().query(KssReceiveSharingFileInfo.getContentUri(),
                new String[] { "name" }, "publicLinkId=?", new String[] { olpid }, "name");
        HashSet<String> names = new HashSet<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        // A set, so a file listed twice would still count once and fail the size check only if a
        // name were missing.
        assertEquals(2, names.size());
        assertTrue(names.contains("one.txt") && names.contains("two.txt"));
    }

    @Test
    public void shareLinkDropsAFileGoneBeforeItsUpload() throws Exception {
        final IPreSharingService sharing = mManager.getService(IPreSharingService.class);
        File gone = LibraryJobHost.randomFile(mFolder.newFolder(), "gone.txt", 1000);
        final String[] files = { LibraryJobHost.randomFile(mFolder.newFolder(), "kept.txt", 2000).getPath(), gone.getPath() };
        // With storage reported removed, the link is created but its uploads wait. That leaves
        // time to delete gone.txt before the transport reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Result created = call(cb -> sharing.newFileAndCreateFileLink(ACCOUNT, "today", files, cb));
        assertNull(created.getError());
        assertTrue(gone.delete());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mounted broadcast lets the held rows run: kept.txt uploads and gone.txt's row fails.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));

        // The failed row goes, and the link lets go of its file, so the link is complete.
        final String olpid = PreShareInfo.getPublicLinkIdFromUrl((String) created.getResult());
        assertTrue(waitFor(() -> Integer.valueOf(100).equals(
                call(cb -> sharing.queryFileLinkStatus(ACCOUNT, olpid, cb)).getResult())));
        // Only kept.txt's row is left, because the failed row has been removed.
        assertEquals(1, rows(null));
    }

    @Test
    public void failedLinkCommitIsSentAgainWhenTheNetworkReturns() throws Exception {
        // A link whose file is uploaded while its commit failed, as batchCommitTransState leaves it.
        File file = LibraryJobHost.randomFile(mFolder.newFolder(), "late.txt", 1500);
        // Uses the account's OAuthApi directly, so the link is made and its file uploaded without
        // any transport row.
        final OAuthApi api = ((KscAccountService) mHost.getService().getSubService("account")).getApi(ACCOUNT);
        final PreShareInfo link = api.newFileAndCreateFileLink("today", new String[] { file.getPath() });
        String path = link.files.get(0).path;
        api.kssUpload(file, path, null);
        ContentValues failed = new ContentValues();
        failed.put("publiclink_id", link.getPublicID());
        failed.put("path", path);
        failed.put("commit_state", 2);
        mApp.getContentResolver().insert(KssPreSharingFileInfo.getContentUri(), failed);

        // Only this broadcast is sent. The retry is checked by asking the server for the link's
        // progress rather than by reading a local row.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> api.queryFileLinkStatus(link.getPublicID()).getInt("progress") == 100));
    }

    @Test
    public void reportRecordIsPackedAndStoredByTheServer() throws Exception {
        // Checked first, so that a disabled service fails here instead of as a timeout further
        // down.
        assertTrue(mManager.getService(IReportService.class).isEnabled());
        // The record is named after the previous day, in yyyyMMdd form; 86400000 ms is one day.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
        File record = new File(mApp.getDir("log_store", 0), yesterday + "_no_user.log");
        Files.write(record.toPath(), "{\"type\":\"page\"}\n".getBytes("UTF-8"));

        // startService only queues the intent; the waitFor below passes it to KscService, and
        // MAKE_FILE is expected to consume the record.
        mApp.startService(new Intent(mApp, KscService.class).setAction("ReportService.MAKE_FILE"));
        assertTrue(waitFor(() -> !record.exists()));
        mApp.startService(new Intent(mApp, KscService.class).setAction("ReportService.SEND_FILE"));
        // The server writes received reports under mData/reports.
        final File stored = new File(mData, "reports");
        // the server writes the record as its body arrives, so it is read once it is whole
        assertTrue(waitFor(() -> stored.list() != null && stored.list().length == 1
                && unpacked(stored.listFiles()[0]) != null));
        assertEquals("{\"type\":\"page\"}\n", unpacked(stored.listFiles()[0]));
    }

    /** The gzip file's text, or null while it ends short of its trailer. */
    private static String unpacked(File file) throws Exception {
        // Reads in 1 KB chunks until read returns -1. GZIPInputStream throws EOFException when the
        // data stops before the trailer; that is taken as a file still being written, not as a
        // failure.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        } catch (EOFException e) {
            return null;
        }
        return out.toString("UTF-8");
    }

    @Test
    public void waitReasonHoldsTheRowUntilItClears() throws Exception {
        // With storage removed, the row cannot start; settle then gives the queues two seconds to
        // try.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Uri uri = transport(LibraryJobHost.randomFile(mFolder.newFolder(), "w.bin", 5000).getPath(), "/up/w.bin", true);
        settle();
        assertEquals(0, row(uri)[0]);
        // The wait reason is read back through TransItem and must name the missing storage.
        assertEquals(KscTransportService.Wait.sdcard_lose, TransItem.getWait(mApp, 0));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        assertReaches(uri, 4);
    }

    @Test
    public void pauseResumeAndCancelMoveTheRows() throws Exception {
        // Storage is removed first, so all three rows are held and their dest_state can be set
        // before any of them runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Uri paused = transport(LibraryJobHost.randomFile(mFolder.newFolder(), "p.bin", 5000).getPath(), "/up/p.bin", true);
        Uri cancelled = transport(LibraryJobHost.randomFile(mFolder.newFolder(), "c.bin", 5000).getPath(), "/up/c.bin", true);
        Uri other = transport(LibraryJobHost.randomFile(mFolder.newFolder(), "o.bin", 5000).getPath(), "/up/o.bin", true);
        setDestState(paused, 2);
        setDestState(cancelled, 5);
        assertReaches(paused, 2);
        assertTrue(waitFor(() -> row(cancelled) == null));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        // The third row finishes after the mount while the row given dest_state 2 stays at 2, so
        // the mount alone does not resume it.
        assertReaches(other, 4);
        assertEquals(2, row(paused)[0]);

        setDestState(paused, 0);
        assertReaches(paused, 4);
    }

    @Test
    public void folderUploadMovesEachChildOnce() throws Exception {
        File folder = mFolder.newFolder("album");
        Files.write(new File(folder, "x.jpg").toPath(), new byte[700]);
        Files.write(new File(folder, "y.jpg").toPath(), new byte[900]);
        // The folder's own row has to finish, and then all three rows, the folder's and one for
        // each file, must reach state 4.
        assertReaches(transport(folder.getPath(), "/up/album", true), 4);
        assertTrue(waitFor(() -> rows("state=4") == 3));
        // After two more seconds the count must still be three, so no child has been queued a
        // second time.
        settle();
        assertEquals(3, rows(null));
        // The server keeps files under files/, in a subfolder followed by the remote path;
        // listFiles()[0] takes the first such subfolder.
        File stored = new File(new File(mData, "files").listFiles()[0], "up/album/y.jpg");
        assertEquals(900, stored.length());
    }

    @Test
    public void failedUploadKeepsItsErrorCode() throws Exception {
        // The source file never existed, so the row must end at state 3 and keep error 403002.
        Uri uri = transport(new File(mFolder.getRoot(), "missing.bin").getPath(), "/up/missing.bin", true);
        assertReaches(uri, 3);
        assertEquals(403002, row(uri)[1]);
    }
}
