/*
 * Checks gallery sync end to end. Each test writes a picture file under the emulated external
 * storage and registers it in the images table of PhoneProviders. It then starts an upload and
 * watches the transfer queue through TransProvider, matching rows by the file's path in _from. A
 * finished upload is checked against the server's metadata for the remote path, while a wifi-only
 * upload is checked to stay queued.
 */
package cn.sybedor.android.service.backup;

import static cn.sybedor.android.service.backup.SyncHarness.ACCOUNT;
import static cn.sybedor.android.service.backup.SyncHarness.call;
import static cn.sybedor.android.service.backup.SyncHarness.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.service.aidl.IImageSyncService;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.backup.image.ImageSyncCacheProcessor;
import cn.sybedor.android.service.backup.image.ImageSyncDBHelper;
import cn.sybedor.android.utils.Encode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

/** Gallery image sync: a new picture of the media store is uploaded into the phone's album. */
@RunWith(RobolectricTestRunner.class)
public class ImageSyncTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private SyncHarness mHarness;
    private IImageSyncService mService;

    @Before
    public void setUp() throws Exception {
        mHarness = new SyncHarness(mFolder.newFolder());
        mService = mHarness.manager.getService(IImageSyncService.class);
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    private File picture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        // Creates DCIM/Camera in case it does not exist yet.
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[80 * 1024];
        // Seeding with the name's hash makes each name's 80 KiB content repeatable from run to
        // run.
        new Random(name.hashCode()).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        // File times are in milliseconds and these columns take seconds, hence the division by
        // 1000.
        mHarness.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file.getPath(), "_size", bytes.length,
                "date_modified", file.lastModified() / 1000, "date_added", file.lastModified() / 1000,
                "bucket_display_name", "Camera");
        return file;
    }

    /** The picture's transfer: {state, net_type}, or null while none is queued. */
    private int[] transfer(File file) {
        try (Cursor c = mHarness.app.getContentResolver().query(TransProvider.getContentUri(),
                new String[] {"state", "net_type"}, "_from=?", new String[] {file.getPath()}, null)) {
            // Only the first row is read; a missing row means the transfer has left the queue or
            // was never queued.
            return c.moveToFirst() ? new int[] {c.getInt(0), c.getInt(1)} : null;
        }
    }

    private String remote(File file) throws Exception {
        // substring(1) drops the leading '/' of the absolute path, so a file at /x/a.jpg maps to
        // the remote folder followed by x/a.jpg.
        return mService.getRemoteFolder(ACCOUNT) + file.getPath().substring(1);
    }

    @Test
    public void newPictureUploadedToTheAlbum() throws Exception {
        // Turned off before the picture exists, so the upload may use any network.
        mService.setBackupWifiOnly(ACCOUNT, false);
        File file = picture("a.jpg");

        BlockingQueue<OperationResult> results = results(cb -> mService.uploadLocalDiffImageAsync(ACCOUNT, cb));
        // the operation ends when the transport reports the upload done, and its row goes on the
        // service's event thread just after that result is sent
        boolean[] ended = {false};
        mHarness.host.waitUntil("uploaded", () -> {
            OperationResult r = results.poll();
            // ended latches: once an OK result has been seen it stays true while later polls
            // return null.
            ended[0] |= r != null && r.getErrorCode() == SyncErrorCode.SYNC_OK;
            return ended[0] && transfer(file) == null;
        });

        // The server's SHA-1 of the remote copy must match the SHA-1 of the local file.
        assertEquals(Encode.SHA1Encode(file),
                mHarness.host.api().metadata(remote(file), false, -1, -1, -1, null, null).sha1);
        assertNull(transfer(file));
    }

    @Test
    public void wifiOnlyUploadWaitsOffWifi() throws Exception {
        File file = picture("b.jpg");
        mService.setBackupWifiOnly(ACCOUNT, true);

        // call returns on the first result past SYNC_WAITING, which need not mean that the
        // transfer has finished.
        call(cb -> mService.uploadLocalDiffImageAsync(ACCOUNT, cb));
        int[] rounds = {0};
        // Each check raises the counter, and the wait ends on the 41st check, giving the queue
        // time to act.
        mHarness.host.waitUntil("time passes", () -> ++rounds[0] > 40);

        // transfer() returns a row here, so the picture is still queued, unlike the finished
        // upload above, whose row is removed.
        assertEquals(10, transfer(file)[1]);
        assertEquals(0, transfer(file)[0]);
    }

    @Test
    public void failedFilesAreListedOnceAfterSigningInAgain() throws Exception {
        // The cache processor's singleton database, which the service also uses.
        ImageSyncDBHelper db = ImageSyncCacheProcessor.getInstance().getDBHelper();
        db.setFailedFiles("/sdcard/DCIM/Camera/c.jpg");
        // Signing in again must not add the path a second time: afterwards the stored list is
        // exactly the one path.
        mHarness.host.signIn(ACCOUNT);
        mHarness.drainEvents();
        assertEquals("/sdcard/DCIM/Camera/c.jpg", db.getFailedFiles());
    }
}
