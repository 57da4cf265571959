/*
 * Drives the app's share flows end to end under Robolectric, from the activity or broadcast a
 * phone would start down to the local cloud server. setUp builds a fresh AppHost for each test,
 * and tearDown stops it. Tests reach the services through MiShareApplication's ServiceManager and
 * read their answers from the Result that ServiceHost.call returns. They move the app forward only
 * through AppHost.waitFor, which polls a condition while it runs started services and the main
 * looper. Shared helpers sign in, write files to external storage, create links and wait for their
 * upload, deliver the message broadcast, count received rows and find notifications by title.
 */
package cn.sybedor.mishare;

import static cn.sybedor.android.service.ServiceHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.provider.KssReceiveSharingInfo;
import cn.sybedor.android.sdk.model.PreShareInfo;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.IPreSharingService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.mishare.model.IReceiveDefines;
import cn.sybedor.mishare.model.ReceivedItem;
import cn.sybedor.mishare.model.ShareTransItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Each share job, from the activity or receiver that the host starts, through the real services
 * against the replacement server; then the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /**
     * A new folder for each test gives each AppHost its own server data, so no test sees another's
     * files.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Recreated for each test and stopped after it.
     */
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        // The constructor clears singletons and binds the services, so it has to run before any
        // activity or service call.
        mHost = new AppHost(mFolder.newFolder());
    }

    @After
    public void tearDown() {
        // stop idles the main looper and releases the held server calls before stopping host and
        // server, so a test that ends while a call is held does not block the next one.
        mHost.stop();
    }

    /**
     * Looked up afresh on each call from the running application's ServiceManager.
     */
    private IAccountService accounts() {
        ServiceManager sm = MiShareApplication.getInstance().getServiceManager();
        return sm.getService(IAccountService.class);
    }

    @Test
    public void launcherSignsInWithTheSystemAccountAndShowsItsName() throws Exception {
        // with an avatar that can't be decoded the default picture stays
        File avatar = mFolder.newFile("avatar");
        Files.write(avatar.toPath(), new byte[] {1, 2, 3});
        // Registers the profile service again, so the sign-in below reads this file as the avatar.
        mHost.profile(avatar);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        final TextView name = (TextView) logo.findViewById(R.id.textview_name);
        // The service's current account and the name on screen must both match, so the wait covers
        // both the sign-in and the screen update that follows it.
        mHost.waitFor("sign-in", () -> {
            try {
                return AppHost.ACCOUNT.equals(accounts().getCurrentAccount())
                        && AppHost.USER_NAME.equals(name.getText().toString());
            } catch (Exception e) {
                // Service calls inside a condition can throw checked exceptions, which a
                // BooleanSupplier cannot declare; wrapping them in AssertionError fails the test
                // at once.
                throw new AssertionError(e);
            }
        });
        assertTrue(accounts().isLogined(AppHost.ACCOUNT, false));
    }

    /**
     * Sender number carried by the message broadcasts and expected in the notification title.
     */
    private static final String SENDER = "5550100";

    private IPreSharingService sharing() {
        return MiShareApplication.getInstance().getServiceManager().getService(IPreSharingService.class);
    }


    private void signIn() throws Exception {
        // A null error in the Result means the sign-in succeeded; the token passed is the part of
        // AUTH_TOKEN before its comma.
        assertEquals(null, call(cb -> accounts().loginByXiaomi(AppHost.ACCOUNT, "alice-token", true, cb)).getError());
    }

    /**
     * Every byte is set to the name's length, for example 5 for "a.jpg", so files of the same size
     * but different names differ in content.
     */
    private static File file(String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) name.length());
        Files.write(f.toPath(), data);
        return f;
    }

    /** A link to the given files, shared by the signed-in account. */
    private String link(File... files) throws Exception {
        // Paths are collected into a final array so the lambda below can capture them.
        final String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        // The Result carries the link URL as a String; the helper waits for the upload before
        // returning it, so callers get a link whose files are already on the server.
        Result r = call(cb -> sharing().newFileAndCreateFileLink(AppHost.ACCOUNT, "shared", paths, cb));
        assertEquals(null, r.getError());
        uploaded((String) r.getResult());
        return (String) r.getResult();
    }

    private void uploaded(String url) throws Exception {
        // The status query takes the link's id, which is derived from its URL.
        final String olpid = PreShareInfo.getPublicLinkIdFromUrl(url);
        mHost.waitFor("the link's files uploaded", () -> {
            try {
                // Status 100 counts as fully uploaded; calling equals on Integer.valueOf(100) also
                // gives false for a null result, where unboxing would throw.
                return Integer.valueOf(100).equals(
                        call(cb -> sharing().queryFileLinkStatus(AppHost.ACCOUNT, olpid, cb)).getResult());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private void receiveMessage(String url) {
        // The message arrives as free text with the link inside it, plus the sender's number, so
        // the app has to find the URL in the text.
        mHost.app.sendBroadcast(new Intent("cn.sybedor.mishare.Message")
                .putExtra("MSG", "Files for you: " + url).putExtra("SENDER_NUM", SENDER));
    }

    private int receivedRows(String url) {
        // Counts the rows of the received-sharing provider whose url column equals the link; the
        // cursor is closed in finally so that a failed count does not leak it.
        Cursor c = mHost.app.getContentResolver().query(KssReceiveSharingInfo.getContentUri(), null,
                "url = ?", new String[] { url }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private Notification notification(String title) {
        NotificationManager nm = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Matched by the title extra; the first match wins, and null means no notification
            // with that title was posted.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void sendOfTwoFilesEndsInALinkWhoseMessageOpensTheFolderOfTheFiles() throws Exception {
        // Two files of different sizes and types, shared the way an app shares several items at
        // once.
        ArrayList<Uri> streams = new ArrayList<Uri>();
        streams.add(Uri.fromFile(file("a.jpg", 2000)));
        streams.add(Uri.fromFile(file("b.txt", 300)));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        // setup takes the activity through create, start and resume with the send intent.
        final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, send).setup().get();
        final Intent[] chooser = new Intent[1];
        // The array cell lets the lambda hand out the started intent; the wait ends at the first
        // activity the screen starts.
        mHost.waitFor("the chooser", () -> (chooser[0] = shadowOf(logo).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the actual send intent, and the text of that intent carries the link.
        String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("I shared files with you: http"));
        // The message of a sent link: once uploaded, its folder on the server is opened
        String url = text.substring(text.indexOf("http"));
        // The link is the text from its first "http" to the end.
        uploaded(url);
        Intent view = new Intent(MiShareDefines.ACTION_MISHARE_VIEW, Uri.parse(url)).putExtra("MSG_TYPE", 2);
        final LogoActivity sent = Robolectric.buildActivity(LogoActivity.class, view).setup().get();
        final Intent[] open = new Intent[1];
        mHost.waitFor("the folder opened", () -> (open[0] = shadowOf(sent).getNextStartedActivity()) != null);
        // The started intent names a server folder in this extra; the test lists that folder
        // through the account service's API to check that both files landed there.
        String folder = open[0].getStringExtra(IReceiveDefines.EXTRA_FILEEXPLORER_PATH_TYPE);
        HashSet<String> names = new HashSet<String>();
        for (SybedorFile f : ((KscAccountService) mHost.host.getService().getSubService("account"))
                .getApi(AppHost.ACCOUNT).metadata(folder).getChildren()) {
            names.add(f.name);
        }
        // Compared as sets, so the order of the folder's children does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("a.jpg", "b.txt")), names);
    }

    @Test
    public void shareMessageMakesAReceivedRowAndANotification() throws Exception {
        signIn();
        String url = link(file("a.jpg", 2000));
        receiveMessage(url);
        // The receiver stores the link asynchronously, so the count is polled until it reaches
        // one.
        mHost.waitFor("the row", () -> receivedRows(url) == 1);
        assertNotNull(notification(SENDER + " shared files with you"));
        receiveMessage(url);
        // A condition that holds at once still runs one pass of started services and 100 ms of the
        // main looper, which gives the second broadcast a chance to be handled.
        mHost.waitFor("the second message", () -> true);
        // The same URL received twice must still leave a single row.
        assertEquals(1, receivedRows(url));
    }

    @Test
    public void viewActionOfANewMessageOpensTheReceiveScreen() throws Exception {
        signIn();
        String url = link(file("a.jpg", 2000));
        // No MSG_TYPE extra here, unlike the sent-link case; with a sender number, the view action
        // is expected to hand on to ReceiveFileActivity.
        Intent view = new Intent(MiShareDefines.ACTION_MISHARE_VIEW, Uri.parse(url)).putExtra("SENDER_NUM", SENDER);
        final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, view).setup().get();
        final Intent[] next = new Intent[1];
        mHost.waitFor("the next screen", () -> (next[0] = shadowOf(logo).getNextStartedActivity()) != null);
        assertEquals(ReceiveFileActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(url, next[0].getStringExtra("URL"));
        // The view action must also store the message, just as the broadcast does.
        mHost.waitFor("the message stored", () -> receivedRows(url) == 1);
    }

    @Test
    public void accountRemovedFromTheSystemLogsOut() throws Exception {
        signIn();
        // This is the broadcast the system sends before its accounts change, naming this account;
        // the app is expected to log that account out when it arrives.
        mHost.app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED")
                .putExtra("extra_update_type", 1).putExtra("extra_account", mHost.account));
        mHost.waitFor("the logout", () -> {
            try {
                return !accounts().isLogined(AppHost.ACCOUNT, false);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void pageReportReachesTheReportFiles() throws Exception {
        Robolectric.buildActivity(LogoActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The page report reaches its files asynchronously, so the joined records are polled until
        // they contain "main".
        mHost.waitFor("the page report", () -> records().contains("main"));
    }

    /** The report records of the app's process, all files together. */
    private String records() {
        StringBuilder all = new StringBuilder();
        // getDir creates the directory when it is missing, so a process that has logged nothing
        // gives an empty string.
        for (File f : mHost.app.getDir("log_store", 0).listFiles()) {
            try {
                // Decoded with the platform default charset; the callers only look for substrings.
                all.append(new String(Files.readAllBytes(f.toPath())));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return all.toString();
    }

    @Test
    public void historyListsTheRowsOfEachTabAndDeleteRemovesThem() throws Exception {
        signIn();
        String url = link(file("a.jpg", 2000));
        receiveMessage(url);
        mHost.waitFor("the row", () -> receivedRows(url) == 1);
        Intent open = new Intent(mHost.app, ShareHistoryActivity.class).putExtra(Constants.EXTRA_ACCOUNT, AppHost.ACCOUNT);
        final ShareHistoryActivity history = Robolectric.buildActivity(ShareHistoryActivity.class, open).setup().get();
        // The adapter starts empty and fills once the loaders finish.
        final ListView list = (ListView) history.findViewById(R.id.android_list);
        // all: the upload and the received link; sent: the upload; received: the link
        mHost.waitFor("both rows in all", () -> list.getAdapter().getCount() == 2);
        // the tabs, through the drop-down of the header panel in the action bar
        View panel = history.getActionBar().getCustomView().findViewById(R.id.expand_action_panel);
        final TextView title = (TextView) panel.findViewById(R.id.expand_action_title);
        assertEquals("All", title.getText().toString());
        // Going by the assertions below, index 0 of the drop-down is Sent and index 1 is Received;
        // All is already showing.
        for (int tab = 0; tab < 2; tab++) {
            panel.performClick();
            // The drop-down opens as the app's latest popup window, and its content is the list of
            // tabs.
            ListView tabs = (ListView) shadowOf(mHost.app).getLatestPopupWindow().getContentView();
            // The item is clicked through the view its adapter builds, as a tap would be; position
            // and id are both the tab index.
            tabs.performItemClick(tabs.getAdapter().getView(tab, null, tabs), tab, tab);
            final Class<?> row = tab == 0 ? ShareTransItem.class : ReceivedItem.class;
            // Each tab must narrow the list to its one row of the matching type: the upload as a
            // ShareTransItem, or the link as a ReceivedItem.
            mHost.waitFor("the row of the tab", () -> list.getAdapter().getCount() == 1
                    && row.isInstance(list.getAdapter().getItem(0)));
            assertEquals(tab == 0 ? "Sent" : "Received", title.getText().toString());
        }
        // opening on All reported view_all_history, then picking Sent view_send_history
        mHost.waitFor("the event of the tab", () -> {
            String records = records();
            // lastIndexOf compares the latest occurrence of each event, so the send event has to
            // be logged after the all event; a missing send event gives -1, which makes this
            // false.
            return records.lastIndexOf("view_send_history") > records.lastIndexOf("view_all_history");
        });

        // Checking a row starts the list's action mode, read from its editMode field; that mode's
        // delete item opens a confirmation dialog.
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "editMode");
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the provider row and the list entry have to go, so the delete must reach storage
        // and the list must reload.
        mHost.waitFor("the row deleted", () -> receivedRows(url) == 0 && list.getAdapter().getCount() == 0);
    }
    @Test
    public void receivedLinkDownloadsToThePhone() throws Exception {
        signIn();
        File shared = file("report.pdf", 50000);
        String url = link(shared);
        receiveMessage(url);
        mHost.waitFor("the row", () -> receivedRows(url) == 1);
        Intent open = new Intent(mHost.app, ReceiveFileActivity.class).putExtra("URL", url)
                .putExtra("SENDER_NUM", SENDER).putExtra(Constants.EXTRA_ACCOUNT, AppHost.ACCOUNT);
        final ReceiveFileActivity screen = Robolectric.buildActivity(ReceiveFileActivity.class, open).setup().get();
        final TextView name = (TextView) screen.findViewById(R.id.file_name);
        // The screen fills in the file name once the link's contents arrive from the server.
        mHost.waitFor("the link's files", () -> "report.pdf".equals(name.getText().toString()));
        final Button left = (Button) screen.findViewById(R.id.left_btn);
        // The right button starts the download, and the left button reads "Open" once it
        // completes.
        screen.findViewById(R.id.right_btn).performClick();
        mHost.waitFor("the download", () -> "Open".equals(left.getText().toString()));
        // The file lands in a folder named after the share, "shared", which is the name link()
        // gives it.
        File got = new File(IReceiveDefines.DOWNLOAD_PATH, "shared/report.pdf");
        // Byte-for-byte comparison of the source file and the downloaded copy.
        assertTrue(Arrays.equals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(got.toPath())));
    }

    @Test
    public void runningUploadShowsANotification() throws Exception {
        signIn();
        // the upload's bytes wait at the server until the notification of the running upload shows
        mHost.hold = "kssUpload";
        final String[] paths = { file("movie.mp4", 2000).getPath() };
        assertEquals(null, call(cb -> sharing().newFileAndCreateFileLink(AppHost.ACCOUNT, "shared", paths, cb)).getError());
        mHost.waitFor("the running upload's notification", () -> notification("Uploading") != null);
        // Releases one permit, which lets one held upload call through to the server.
        mHost.held.release();
        mHost.waitFor("the finished upload's notification", () -> notification("Upload complete") != null);
    }

    // the rules under the jobs

    @Test
    public void emptyShareListShowsTheEmptyView() throws Exception {
        Intent open = new Intent(mHost.app, ShareHistoryActivity.class).putExtra(Constants.EXTRA_ACCOUNT, AppHost.ACCOUNT);
        final ShareHistoryActivity history = Robolectric.buildActivity(ShareHistoryActivity.class, open).setup().get();
        final int[] steps = { 0 };
        // An empty list gives nothing to wait on, so the condition just counts passes: it first
        // holds on the 31st, after about 3.1 seconds of looper time for the loaders.
        mHost.waitFor("the loaders", () -> ++steps[0] > 30);
        assertEquals(0, ((ListView) history.findViewById(R.id.android_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void uploadWaitingForWifiSaysSoAndStartSendsItOverAnyNetwork() throws Exception {
        signIn();
        // The active network becomes mobile data in place of AppHost's Wi-Fi, so the new upload is
        // held back until Wi-Fi returns.
        shadowOf(mHost.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        final String[] paths = { file("a.jpg", 2000).getPath() };
        // The link is created at once; only its upload waits, so its id can be taken from the URL
        // now.
        Result r = call(cb -> sharing().newFileAndCreateFileLink(AppHost.ACCOUNT, "shared", paths, cb));
        final String olpid = PreShareInfo.getPublicLinkIdFromUrl((String) r.getResult());
        Intent open = new Intent(mHost.app, ShareHistoryActivity.class).putExtra(Constants.EXTRA_ACCOUNT, AppHost.ACCOUNT);
        final ShareHistoryActivity history = Robolectric.buildActivity(ShareHistoryActivity.class, open).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.android_list);
        final View[] row = new View[1];
        // The row view is built straight from the adapter and kept in the array, so the Start
        // button can be found in it below.
        mHost.waitFor("the waiting upload", () -> list.getAdapter().getCount() == 1
                && "Waiting for Wi-Fi".equals(((TextView) (row[0] = list.getAdapter().getView(0, null, list))
                        .findViewById(R.id.file_size)).getText().toString()));
        Button start = (Button) row[0].findViewById(R.id.upload_operator_bt);
        assertEquals("Start", start.getText().toString());
        // Start sends the held upload over the current network, which is mobile here.
        start.performClick();
        mHost.waitFor("the upload over the mobile network", () -> {
            try {
                return Integer.valueOf(100).equals(
                        call(cb -> sharing().queryFileLinkStatus(AppHost.ACCOUNT, olpid, cb)).getResult());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void runningDownloadPausesResumesAndCancels() throws Exception {
        signIn();
        File shared = file("movie.mp4", 2000);
        String url = link(shared);
        // the phone that receives has no copy of its own to take instead of the download
        assertTrue(shared.delete());
        receiveMessage(url);
        mHost.waitFor("the row", () -> receivedRows(url) == 1);
        Intent open = new Intent(mHost.app, ReceiveFileActivity.class).putExtra("URL", url)
                .putExtra("SENDER_NUM", SENDER).putExtra(Constants.EXTRA_ACCOUNT, AppHost.ACCOUNT);
        // The row must already be stored before the screen opens on the link.
        final ReceiveFileActivity screen = Robolectric.buildActivity(ReceiveFileActivity.class, open).setup().get();
        final Button left = (Button) screen.findViewById(R.id.left_btn);
        final Button right = (Button) screen.findViewById(R.id.right_btn);
        mHost.waitFor("the link's files", () -> "movie.mp4".equals(
                ((TextView) screen.findViewById(R.id.file_name)).getText().toString()));
        // the download's bytes wait at the server, one call for each permit
        mHost.hold = "kssDownload";
        // Checked in both running states, since a waiting download also shows "Pause" and only a
        // running one shows its progress.
        final View progress = screen.findViewById(R.id.progress);
        // The first click starts the download, whose first call to /kssDownload blocks at the
        // server.
        right.performClick();
        // "Pause" shows for a waiting download too; a running one shows its progress
        mHost.waitFor("the running download", () -> mHost.held.getQueueLength() == 1
                && "Pause".equals(right.getText().toString()) && progress.getVisibility() == View.VISIBLE);
        // The second click pauses the download; the held call stays queued at the server.
        right.performClick();
        mHost.waitFor("the paused download", () -> "Resume".equals(right.getText().toString())
                && "Paused".equals(((TextView) screen.findViewById(R.id.bottom_text)).getText().toString()));
        // The third click resumes; once one permit is released, the wait below expects exactly one
        // call to be blocked again.
        right.performClick();
        // the paused call is answered only now, after the resume
        mHost.held.release();
        mHost.waitFor("the resumed download", () -> mHost.held.getQueueLength() == 1
                && "Pause".equals(right.getText().toString()) && progress.getVisibility() == View.VISIBLE);
        assertEquals("Cancel", left.getText().toString());
        // Cancel turns the right button back to "Download" at once, with no waiting, and the row
        // stays in the provider.
        left.performClick();
        assertEquals("Download", right.getText().toString());
        // The row is read back to check its action column after the cancel.
        Cursor c = mHost.app.getContentResolver().query(KssReceiveSharingInfo.getContentUri(),
                new String[] { "action" }, "url = ?", new String[] { url }, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void messageWithoutALinkIsIgnored() throws Exception {
        // A message whose text holds no URL.
        mHost.app.sendBroadcast(new Intent("cn.sybedor.mishare.Message")
                .putExtra("MSG", "no link here").putExtra("SENDER_NUM", SENDER));
        final int[] steps = { 0 };
        // The condition first holds on the sixth pass, which gives about 600 ms of looper time for
        // the receiver to act before the checks.
        mHost.waitFor("the broadcast", () -> ++steps[0] > 5);
        // No selection here, so the provider must have no rows at all.
        Cursor c = mHost.app.getContentResolver().query(KssReceiveSharingInfo.getContentUri(), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(null, notification(SENDER + " shared files with you"));
    }
}
