/*
 * Covers the backup_image sub-service through IImageBackupService. configure writes name=path
 * lines to the account's config file and sends the setting-changed intent, after which the service
 * records matching files and queues their uploads. records reads backup rows by local path, and
 * transfers reads transport rows whose extras mention ImageBackup. The tests wait on those two
 * through mHost.waitUntil. setUp turns automatic backup on for every test, and the manual test
 * turns it off again.
 */
package cn.sybedor.android.service.impl.backup.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.service.LibraryJobHost;
import cn.sybedor.android.service.aidl.BackupState;
import cn.sybedor.android.service.aidl.IImageBackupService;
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
import java.util.HashMap;
import java.util.Map;

/**
 * Typed file backups: the backup_image sub-service uploads the images of the folders in the
 * account's .conf through the transport queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageBackupTest {
    private static final String ACCOUNT = LibraryJobHost.ACCOUNT;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private LibraryJobHost mHost;
    private IImageBackupService mImages;

    @Before
    public void setUp() throws Exception {
        mHost = new LibraryJobHost(mFolder.newFolder(), "backup_image");
        mImages = mHost.manager.getService(IImageBackupService.class);
        // Auto backup is on before any config is written, so the first configure already starts a
        // backup.
        mImages.setBackupAuto(ACCOUNT, true);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Makes the missing parent folders. Each file holds its own name, so files with different
     * names differ in content and hash.
     */
    private static File write(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    /** Writes the account's settings file and tells the service that it changed. */
    private void configure(String... lines) throws Exception {
        File conf = ImageBackupService.getConfigFile(mHost.app, ACCOUNT);
        Files.write(conf.toPath(), String.join("\n", lines).getBytes());
        // The intent goes through the host's startService, carrying the account under the extra
        // key the service reads.
        mHost.startService(new Intent("cn.sybedor.android.test.IMAGE_BACKUP_SETTING_CHANGED")
                .putExtra("IKscService.ACCOUNT", ACCOUNT));
    }

    /** Backup records by local path, with their state. */
    private Map<String, Integer> records() {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        Cursor c = mHost.app.getContentResolver().query(ImageBackupService.getContentUri(),
                null, null, null, null);
        while (c.moveToNext()) {
            result.put(c.getString(c.getColumnIndex("local_path")), c.getInt(c.getColumnIndex("state")));
        }
        c.close();
        return result;
    }

    /** Transport rows of this backup: destination and net type. */
    private Map<String, Integer> transfers() {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        // Selects only rows whose extras contain the ImageBackup tag, so other transfers are not
        // counted.
        Cursor c = mHost.app.getContentResolver().query(TransProvider.getContentUri(),
                null, "extras LIKE '%ImageBackup%'", null, null);
        while (c.moveToNext()) {
            result.put(c.getString(c.getColumnIndex("_to")), c.getInt(c.getColumnIndex("net_type")));
        }
        c.close();
        return result;
    }

    @Test
    public void newImageInBackedUpFolderIsUploadedAndMarkedDone() throws Exception {
        // Without this, the default net type 10 holds the upload, as
        // wifiOnlyUploadWaitsOnMobileNetwork shows.
        mImages.setNetType(ACCOUNT, 0);
       
        File dcim = mFolder.newFolder("DCIM");
        File image = write(dcim, "a.jpg");
        // Not an image, so it must get no record: records() ends with a single entry.
        write(dcim, "notes.txt");
        configure("camera=" + dcim.getAbsolutePath() + ",1,1,0");

        // Record state 2 is reached once the upload has been done.
        mHost.waitUntil("record done", () -> Integer.valueOf(2).equals(records().get(image.getPath())));
        assertEquals(Encode.SHA1Encode(image),
                mHost.api().metadata("/[MobileBackup]/[Pictures]/camera/a.jpg", false, -1, -1, -1, null, null).sha1);
        assertEquals(1, records().size());
    }

    @Test
    public void nameTypeAndDepthShapeTheUploads() throws Exception {
        mImages.setNetType(ACCOUNT, 0);
       
        File flat = mFolder.newFolder("Flat");
        File top = write(flat, "x.png");
        write(flat, "sub/y.png");
        File deep = mFolder.newFolder("Deep");
        write(deep, "one/two/z.gif");
        File far = write(deep, "one/two/three/w.gif");
        configure("flat=" + flat.getAbsolutePath() + ",0,1,2",
                "deep=" + deep.getAbsolutePath() + ",2,1,0");

        // Two uploads are expected: x.png from the top of Flat, and z.gif two folders down in
        // Deep. sub/y.png and w.gif are not queued.
        mHost.waitUntil("uploads queued", () -> transfers().size() == 2);
        // The expected name is x.png's modified time in this format plus its extension, so it
        // matches whatever time the file got when it was written.
        String dated = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")
                .format(new java.util.Date(top.lastModified()));
        assertTrue(transfers().containsKey("/[MobileBackup]/[Pictures]/flat/" + dated + ".png"));
        assertTrue(transfers().containsKey("/[MobileBackup]/[Pictures]/deep/one/two/z.gif"));
        // w.gif lies three folders down and must get no backup record at all.
        assertFalse(records().containsKey(far.getPath()));
    }

    @Test
    public void wifiOnlyUploadWaitsOnMobileNetwork() throws Exception {
        // The default net type is 10, and this test does not change it.
        assertEquals(10, mImages.getNetType(ACCOUNT));
        File dcim = mFolder.newFolder("DCIM");
        File image = write(dcim, "a.jpg");
        configure("camera=" + dcim.getAbsolutePath() + ",0,1,0");

        mHost.waitUntil("upload queued", () -> transfers().size() == 1);
        assertEquals(Integer.valueOf(10), transfers().get("/[MobileBackup]/[Pictures]/camera/a.jpg"));
        int[] rounds = { 0 };
        mHost.waitUntil("time passes", () -> ++rounds[0] > 40);
        // After 41 rounds the record is still at state 1, since the queued upload is held on the
        // default network.
        assertEquals(Integer.valueOf(1), records().get(image.getPath()));
    }

    @Test
    public void manualBackupRunsWithAutoOffAndReportsItsState() throws Exception {
        mImages.setBackupAuto(ACCOUNT, false);
        mImages.setNetType(ACCOUNT, 0);
        File dcim = mFolder.newFolder("DCIM");
        File image = write(dcim, "a.jpg");
        configure("camera=" + dcim.getAbsolutePath() + ",0,1,0");
        // With auto off, the configure only records the image, at state 0.
        mHost.waitUntil("record pending", () -> Integer.valueOf(0).equals(records().get(image.getPath())));

        mImages.startManualBackup(ACCOUNT);
        mHost.waitUntil("record done", () -> Integer.valueOf(2).equals(records().get(image.getPath())));
        BackupState state = null;
        // The loop keeps the last matching broadcast, so the state checked is the latest that
        // ImageBackup sent.
        for (Intent sent : shadowOf(mHost.app).getBroadcastIntents()) {
            if ("cn.sybedor.android.test.BACKUP_STATE_CHANGED".equals(sent.getAction())
                    && "ImageBackup".equals(sent.getStringExtra("IFileBackupService.TAG"))) {
                state = sent.getParcelableExtra("IFileBackupService.STATE");
            }
        }
        assertEquals(1, state.getTotal());
        assertEquals(1, state.getCompleted());
    }
}
