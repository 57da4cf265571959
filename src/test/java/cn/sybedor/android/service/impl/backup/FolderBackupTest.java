/*
 * Drives the backup sub-service through IBackupService for one account. setUp starts
 * LibraryJobHost for "backup" and creates a Music folder holding a 4-byte a.mp3. backUp turns
 * backup on, sets the Wi-Fi-only flag and inserts a BakInfo for that folder. diffStates and
 * transfer read FileDiff and TransProvider back, and each test waits on them through
 * mHost.waitUntil before checking rows or the server's metadata.
 */
package cn.sybedor.android.service.impl.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.sybedor.android.provider.FileDiff;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.service.LibraryJobHost;
import cn.sybedor.android.service.ServiceHost;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.IBackupService;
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
 * Folder backup: the backup sub-service scans the account's folders into FileDiff rows,
 * makes the remote folder and queues changed files to the transport.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderBackupTest {
    private static final String ACCOUNT = LibraryJobHost.ACCOUNT;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private LibraryJobHost mHost;
    private IBackupService mBackup;
    private File mMusic;
    private File mSong;

    @Before
    public void setUp() throws Exception {
        mHost = new LibraryJobHost(mFolder.newFolder(), "backup");
        mBackup = mHost.manager.getService(IBackupService.class);
        mMusic = mFolder.newFolder("Music");
        mSong = new File(mMusic, "a.mp3");
        // Four fixed bytes, so the SHA-1 the server reports can be compared with the local file's.
        Files.write(mSong.toPath(), new byte[] { 1, 2, 3, 4 });
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Each test calls this once. The BakInfo maps the name Music to the local folder, and
     * /[MobileBackup]/Music is where the tests then look for its files.
     */
    private void backUp(boolean onlyWifi) throws Exception {
        mBackup.setEnabled(ACCOUNT, true);
        mBackup.setOnlyWifi(ACCOUNT, onlyWifi);
        BakInfo info = new BakInfo();
        info.setName("Music");
        info.setLocal(mMusic.getPath());
        info.setUsed(true);
        mBackup.insert(ACCOUNT, info);
    }

    /**
     * Keyed by local path, so both the folder's row and the song's row can be looked up; if a path
     * had two rows, the later one would overwrite the earlier in the map.
     */
    private Map<String, Integer> diffStates() {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        Cursor c = mHost.app.getContentResolver().query(FileDiff.getContentUri(), null, null, null, null);
        while (c.moveToNext()) {
            result.put(c.getString(c.getColumnIndex("path")), c.getInt(c.getColumnIndex("state")));
        }
        c.close();
        return result;
    }

    /** The song's transfer: {state, net_type}, or null while none is queued. */
    private int[] transfer() {
        // Matches on the fixed remote path of the song, so rows for other files are never
        // returned.
        Cursor c = mHost.app.getContentResolver().query(TransProvider.getContentUri(), null,
                "_to=?", new String[] { "/[MobileBackup]/Music/a.mp3" }, null);
        try {
            return c.moveToFirst() ? new int[] { c.getInt(c.getColumnIndex("state")),
                    c.getInt(c.getColumnIndex("net_type")) } : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void changedFileIsUploadedAndItsFolderMade() throws Exception {
        backUp(false);
        mHost.waitUntil("uploaded", () -> transfer() != null && transfer()[0] == 4);
        // The folder and the song must both reach FileDiff state 2003.
        assertEquals(Integer.valueOf(2003), diffStates().get(mMusic.getPath()));
        assertEquals(Integer.valueOf(2003), diffStates().get(mSong.getPath()));
        // The server must have made the remote folder and hold the song with the same SHA-1 as the
        // local file.
        assertTrue(mHost.api().metadata("/[MobileBackup]/Music", false, -1, -1, -1, null, null).isDirectory());
        assertEquals(Encode.SHA1Encode(mSong),
                mHost.api().metadata("/[MobileBackup]/Music/a.mp3", false, -1, -1, -1, null, null).sha1);
    }

    @Test
    public void wifiOnlyHoldsQueuedUploads() throws Exception {
        ConnectivityManager cm = mHost.app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // No active network while the backup queues its upload, so the row is made but stays
        // waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        backUp(false);
        mHost.waitUntil("queued", () -> transfer() != null);
        mBackup.setOnlyWifi(ACCOUNT, true);
        // Turning Wi-Fi-only on after queueing must rewrite the waiting row's net_type to 10.
        assertEquals(10, transfer()[1]);

        shadowOf(cm).setActiveNetworkInfo(mobile);
        // The network seen at start is restored and announced. After 41 waitUntil rounds the row
        // must still be at state 0, because the flag holds it.
        mHost.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        int[] rounds = { 0 };
        mHost.waitUntil("time passes", () -> ++rounds[0] > 40);
        assertEquals(0, transfer()[0]);

        mBackup.setOnlyWifi(ACCOUNT, false);
        // Turning the flag off sets the row's net_type back to 0.
        assertEquals(0, transfer()[1]);
    }

    @Test
    public void signingInAgainScansTheFoldersAgain() throws Exception {
        backUp(false);
        mHost.waitUntil("uploaded", () -> transfer() != null && transfer()[0] == 4);
        // The account is signed out through IAccountService, and the next sign-in starts a fresh
        // scan.
        ServiceHost.call(cb -> mHost.manager.getService(IAccountService.class).logout(ACCOUNT, cb));
        // a change that no observer reports: only the next scan sees it
        assertTrue(mSong.setLastModified(mSong.lastModified() - 60000));
        mHost.signIn(ACCOUNT);
        mHost.waitUntil("rescanned", () -> {
            Cursor c = mHost.app.getContentResolver().query(FileDiff.getContentUri(), null,
                    "path=?", new String[] { mSong.getPath() }, null);
            try {
                // The rescan is seen once the song's FileDiff row holds the modtime that
                // setLastModified gave it.
                return c.moveToFirst() && c.getLong(c.getColumnIndex("modtime")) == mSong.lastModified();
            } finally {
                c.close();
            }
        });
    }
}
