package cn.sybedor.android.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The thumbnail cache's limits: over a limit, the least recently used thumbnails go until 3/4 of
 * it is left.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbStoreTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void thumbStoreTrimsOldestToLimits() throws Exception {
        File root = mFolder.newFolder();
        ThumbStore store = new ThumbStore(RuntimeEnvironment.getApplication(), null, root, 4, 0);
        store.init();
        for (int i = 0; i < 5; i++) {
            File src = mFolder.newFile();
            Files.write(src.toPath(), new byte[100]);
            store.moveIn(String.format("%040d", i), 10, 10, src);
            if (i == 3) {
                assertNotNull(store.fetch(String.format("%040d", 0), true));
            }
        }
        // over 4 files it trims to three quarters of the limit, least recently used first
        assertEquals(3, root.list().length);
        assertNull(store.fetch(String.format("%040d", 1), false));
        assertNull(store.fetch(String.format("%040d", 2), false));
        assertNotNull(store.fetch(String.format("%040d", 0), false));
        assertNotNull(store.fetch(String.format("%040d", 4), false));

        store.updateLimit(0, 250);
        File src = mFolder.newFile();
        Files.write(src.toPath(), new byte[100]);
        store.moveIn(String.format("%040d", 9), 10, 10, src);
        // over 250 bytes it trims to 186: one file of 100 bytes is left, the newest
        assertEquals(1, root.list().length);
        assertNotNull(store.fetch(String.format("%040d", 9), false));
        assertEquals(100, store.size());
    }
}
