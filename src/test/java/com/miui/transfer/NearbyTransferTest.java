/*
 * Runs real transfers between this Robolectric instance, which shares files into the transfer
 * screen (ReceiveActivity bound to a ReceiveService built here), and a ReceivingPeer started as a
 * separate JVM with its own ports and mode. A daemon reader thread copies the peer's "PEER "
 * lines, except "PEER HOSTING", into peerLines. The tests then check those lines and the sender's
 * status text and list rows. The tests that transfer call startPeer, then share, then
 * tapFirstReceiver. waitFor drains the main looper before each check, while step runs one
 * main-thread task at a time. tearDown closes whatever a test created.
 */
package com.miui.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sybedor.android.service.LibraryJobHost;

import com.lenovo.channel.base.ShareRecord;
import com.lenovo.sharesdk.ShareWrapper;
import com.miui.transfer.activity.DataHelper;
import com.miui.transfer.activity.ReceiveActivity;
import com.miui.transfer.activity.ReceiveService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Sending, receiving, the transfer list, asking first and a receiver that cancels, between two
 * instances over loopback: this process sends from the transfer screen, a second process
 * (ReceivingPeer) receives.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyTransferTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ReceiveService> service;
    private ActivityController<ReceiveActivity> screen;
    /**
     * The child JVM running ReceivingPeer; it stays null in a test that needs no receiver, and
     * tearDown then skips it.
     */
    private Process peer;
    /**
     * The reader thread writes this list and the test thread reads it, so both lock on the list
     * itself.
     */
    private final List<String> peerLines = new ArrayList<String>();

    /**
     * The screen goes first, through pause, stop and destroy, then the service, then the peer
     * process, each only if this test created it.
     */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (peer != null) {
            peer.destroy();
        }
    }

    @Test
    public void sendsTwoFilesAndATextThatArriveIntact() throws Exception {
        // The peer reports each record as status, name and Base64 SHA-256, so hashes of these same
        // files check that the bytes arrived unchanged.
        File first = LibraryJobHost.randomFile(app.getCacheDir(), "photo.jpg", 300000);
        File second = LibraryJobHost.randomFile(app.getCacheDir(), "notes.txt", 1000);
        // Three records: the two files plus the shared text, which the peer reports under the name
        // temp.txt.
        startPeer(3, "accept");
        share("Meet at six", first, second);
        tapFirstReceiver();
        waitFor(() -> peerLines.size() == 3);
        assertTrue(peerLines.contains("PEER COMPLETED photo.jpg " + ReceivingPeer.sha256(first)));
        assertTrue(peerLines.contains("PEER COMPLETED notes.txt " + ReceivingPeer.sha256(second)));
        // The text is hashed from its UTF-8 bytes and Base64-encoded, the same way
        // ReceivingPeer.sha256 treats a file.
        assertTrue(peerLines.contains("PEER COMPLETED temp.txt " + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest("Meet at six".getBytes("UTF-8")))));
        TextView status = (TextView) screen.get().findViewById(R.id.status);
        // The status_finished format filled with 3 and 3; polling is needed because the peer can
        // report before the sender's status text changes.
        String finished = String.format(app.getString(R.string.status_finished), 3, 3);
        waitFor(() -> finished.equals(status.getText().toString()));
    }

    @Test
    public void listShowsProgressAndCancelStopsTheTransfer() throws Exception {
        // 4 * 1024 * 1024 = 4194304 bytes, so the transfer runs over many main-thread tasks and
        // progress above zero can be seen before it ends.
        File big = LibraryJobHost.randomFile(app.getCacheDir(), "movie.mp4", 4 * 1024 * 1024);
        startPeer(1, "accept");
        share(null, big);
        tapFirstReceiver();
        // one main-thread task at a time: the sender waits for each progress event to be shown
        step(() -> row() != null && ((ProgressBar) row().findViewById(R.id.progress)).getProgress() > 0);
        // A cancel from the sender side; idle then runs the posted work, so the row's detail shows
        // error_receive_incompleted.
        row().findViewById(R.id.cancel).performClick();
        idle();
        assertEquals(app.getString(R.string.error_receive_incompleted),
                ((TextView) row().findViewById(R.id.detail)).getText().toString());
        waitFor(() -> peerLines.size() == 1);
        // The peer prints "-" in place of a hash because the cancelled record has no file path.
        assertEquals("PEER ERROR movie.mp4 -", peerLines.get(0));
        // the cancelled row, in the list built again after Back
        screen.get().onBackPressed();
        // Tapping receive builds the list again, and the cancelled row must still show the error,
        // with its cancel button now labelled share_item_reset.
        screen.get().findViewById(R.id.receive).performClick();
        idle();
        assertEquals(app.getString(R.string.error_receive_incompleted),
                ((TextView) row().findViewById(R.id.detail)).getText().toString());
        assertEquals(app.getString(R.string.share_item_reset), ((TextView) row().findViewById(R.id.cancel)).getText().toString());
    }

    @Test
    public void receiverAskingFirstCanDecline() throws Exception {
        File doc = LibraryJobHost.randomFile(app.getCacheDir(), "doc.pdf", 5000);
        // In decline mode the peer turns on asking first, presses the dialog's negative button and
        // prints its record count, which must be 0.
        startPeer(1, "decline");
        share(null, doc);
        tapFirstReceiver();
        waitFor(() -> peerLines.size() == 1);
        assertEquals("PEER DECLINED 0", peerLines.get(0));
        // After the decline the sender should have no online users, and no record named doc.pdf
        // may appear in its DataHelper.
        waitFor(() -> ShareWrapper.getInstance().listOnlineUsers().isEmpty());
        for (ShareRecord record : DataHelper.getInstance().getRecords()) {
            assertTrue(!record.getItem().getName().equals("doc.pdf"));
        }
    }

    @Test
    public void receiverThatCancelsShowsAsDeclinedAtTheSender() throws Exception {
        File big = LibraryJobHost.randomFile(app.getCacheDir(), "song.mp3", 4 * 1024 * 1024);
        // In cancel mode the peer cancels the record once it is processing; the sender's row must
        // read error_receive_decline, and the peer prints ERROR with "-".
        startPeer(1, "cancel");
        share(null, big);
        tapFirstReceiver();
        String declined = app.getString(R.string.error_receive_decline);
        waitFor(() -> row() != null && declined.equals(((TextView) row().findViewById(R.id.detail)).getText().toString()));
        waitFor(() -> peerLines.size() == 1);
        assertEquals("PEER ERROR song.mp3 -", peerLines.get(0));
    }

    @Test
    public void turningThePhoneKeepsTheTransferScreen() throws Exception {
        // No peer is started here; assertSame requires the very same ReceiveActivity after the
        // orientation change, so the screen must not be recreated.
        share(null, LibraryJobHost.randomFile(app.getCacheDir(), "a.txt", 10));
        ReceiveActivity shown = screen.get();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        assertSame(shown, screen.get());
    }


    /**
     * Starts the receiving instance in its own process, the way this one was started. Both use
     * ports free now, so that runs side by side on one machine keep apart.
     */
    private void startPeer(int records, String mode) throws Exception {
        // Port 0 lets the OS pick a free TCP port and a free UDP port; both sockets close when the
        // try ends, so the ports can be bound again, and the system properties carry the numbers.
        try (ServerSocket channel = new ServerSocket(0); DatagramSocket discovery = new DatagramSocket(0)) {
            System.setProperty("transfer.port", String.valueOf(channel.getLocalPort()));
            System.setProperty("transfer.discovery.port", String.valueOf(discovery.getLocalPort()));
        }
        // The child uses this JVM's java binary and classpath and runs ReceivingPeer under
        // JUnitCore, with the ports, record count and mode passed as -D properties;
        // redirectErrorStream merges stderr into the stream the reader drains.
        String java = System.getProperty("java.home") + "/bin/java";
        peer = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dtransfer.port=" + System.getProperty("transfer.port"),
                "-Dtransfer.discovery.port=" + System.getProperty("transfer.discovery.port"),
                "-Drobolectric.usePreinstrumentedJars=false", "-Dpeer.records=" + records, "-Dpeer.mode=" + mode,
                "org.junit.runner.JUnitCore", ReceivingPeer.class.getName()).redirectErrorStream(true).start();
        // Reads until the peer's output closes; as a daemon thread it never keeps the test JVM
        // alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("PEER ") && !line.equals("PEER HOSTING")) {
                        synchronized (peerLines) {
                            peerLines.add(line);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Shares the files and the text (if any) into the transfer screen of a phone with no records,
     * bound to its service as the system would.
     */
    private void share(String text, File... files) {
        // DataHelper is a shared instance, so records left by an earlier test are cleared first.
        DataHelper.getInstance().getRecords().clear();
        service = Robolectric.buildService(ReceiveService.class).create();
        // Any bindService to this component now gets this binder, as the system would hand it
        // over.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReceiveService.class),
                service.get().onBind(new Intent(app, ReceiveService.class)));
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        // text may be null, and then only the files are shared.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .putExtra(Intent.EXTRA_TEXT, text);
        // setup takes the activity through create, start and resume, and idle then runs what those
        // posted.
        screen = Robolectric.buildActivity(ReceiveActivity.class, intent).setup();
        idle();
    }

    private void tapFirstReceiver() throws Exception {
        ViewGroup receivers = (ViewGroup) screen.get().findViewById(R.id.receivers);
        // Rows appear only once the peer is discovered, so this waits before clicking the first
        // one.
        waitFor(() -> receivers.getChildCount() > 0);
        receivers.getChildAt(0).performClick();
    }

    private View row() {
        ListView list = (ListView) screen.get().findViewById(R.id.list);
        if (list == null || list.getCount() == 0) {
            return null;
        }
        // Measuring and laying out at 1000 by 1000 makes the ListView create its child rows;
        // without this, getChildAt(0) finds no row.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs at most one queued main-thread task per check and sleeps 5 ms when the queue is empty,
     * so the condition is tested between tasks; after 150 seconds it fails and lists what the peer
     * said.
     */
    private void step(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 150000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, peer said " + peerLines, System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /**
     * Drains the main looper before each check, holds the peerLines lock while testing so the
     * reader cannot add a line mid-check, and retries every 20 ms for up to 150 seconds.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 150000;
        while (true) {
            idle();
            synchronized (peerLines) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("timed out, peer said " + peerLines, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
