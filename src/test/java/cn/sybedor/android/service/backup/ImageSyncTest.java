package cn.sybedor.android.service.backup;

import static cn.sybedor.android.service.backup.SyncHarness.ACCOUNT;
import static cn.sybedor.android.service.backup.SyncHarness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.service.aidl.IImageSyncService;
import cn.sybedor.android.service.backup.common.SyncErrorCode;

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

/** S14 gallery image sync: a new picture of the media store is queued for upload into the phone's album. */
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
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[80 * 1024];
        new Random(name.hashCode()).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        mHarness.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file.getPath(), "_size", bytes.length,
                "date_modified", file.lastModified() / 1000, "date_added", file.lastModified() / 1000,
                "bucket_display_name", "Camera");
        return file;
    }

    /** The transport rows of the upload, waited for until the scan has queued them. */
    private Cursor queued() throws Exception {
        for (int i = 0; i < 100; i++) {
            Cursor c = mHarness.app.getContentResolver().query(TransProvider.getContentUri(),
                    new String[] {"_from", "_to", "net_type", "extras"}, null, null, null);
            if (c.moveToFirst()) return c;
            c.close();
            Thread.sleep(100);
        }
        throw new AssertionError("nothing queued");
    }

    @Test
    public void newPictureQueuedToTheAlbum() throws Exception {
        mService.setBackupWifiOnly(ACCOUNT, false);
        File file = picture("a.jpg");

        assertEquals(SyncErrorCode.SYNC_SCANING,
                call(cb -> mService.uploadLocalDiffImageAsync(ACCOUNT, cb)).getErrorCode());

        try (Cursor c = queued()) {
            assertEquals(file.getPath(), c.getString(0));
            assertEquals(mService.getRemoteFolder(ACCOUNT) + file.getPath().substring(1), c.getString(1));
            assertEquals(0, c.getInt(2));
            assertTrue(c.getString(3).contains("sync_key"));
            assertEquals(1, c.getCount());
        }
    }
}
