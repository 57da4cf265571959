package cn.sybedor.android.sdk.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.model.PreShareFileInfo;
import cn.sybedor.android.sdk.model.PreShareInfo;
import cn.sybedor.android.sdk.model.ReceiveShareInfo;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.Session;

import cloudserver.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** OAuthApi against the stand-in cloud server, started here on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OAuthApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServer server;

    private void start(long tokenLifeMs) throws Exception {
        server = new CloudServer(tmp.newFolder(), tokenLifeMs);
        ShadowSystemProperties.override(Constants.SERVER_SETTING, "http://127.0.0.1:" + server.start(0));
    }

    @After
    public void stop() {
        server.stop();
    }

    private static OAuthApi api() {
        return new OAuthApi(RuntimeEnvironment.getApplication(), new OAuthSession(
                RuntimeEnvironment.getApplication(), "key", "secret", Session.Root.SYBEDOR));
    }

    private static OAuthApi signedIn(String account) throws Exception {
        api().register(account, "pw");
        OAuthApi api = api();
        api.login(account, "pw");
        return api;
    }

    private File localFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(tmp.newFolder(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void signInAndReadAccountInfo() throws Exception {
        start(60000);
        long id = api().register("ann@example.com", "pw");
        OAuthApi api = api();
        assertEquals(id, api.login("ann@example.com", "pw"));
        assertEquals("ann@example.com", api.getAccountInfo().user_name);
        assertEquals(id, api.getAccountInfo().user_id);
    }

    @Test
    public void uploadsInPartsAndDownloadsWholeAndResumed() throws Exception {
        start(60000);
        OAuthApi api = signedIn("bob");
        File local = localFile("f.bin", 700 * 1024);
        api.mkdirs("/d/e");
        api.kssUpload(local, "/d/e/f.bin", null);

        SybedorFile folder = api.metadata("/d/e");
        assertEquals(1, folder.getChildren().size());
        SybedorFile file = folder.getChildren().get(0);
        assertEquals("/d/e/f.bin", file.path);
        assertEquals(local.length(), file.size);

        File whole = new File(tmp.getRoot(), "whole");
        api.kssDownload("/d/e/f.bin", -1, whole, false, null);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(whole.toPath()));

        File part = new File(tmp.getRoot(), "part");
        Files.write(part.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(local.toPath()), 1000));
        api.kssDownload("/d/e/f.bin", -1, part, true, null);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(part.toPath()));
    }

    @Test
    public void shareLinkIsCommittedListedByUrlAndRestored() throws Exception {
        start(60000);
        OAuthApi owner = signedIn("owner");
        File local = localFile("photo.jpg", 5000);
        PreShareInfo link = owner.newFileAndCreateFileLink("t1", new String[] {local.getPath()});
        PreShareFileInfo entry = link.files.get(0);
        assertEquals(local.getPath(), entry.localpath);
        assertEquals(0, owner.queryFileLinkStatus(link.publiclink_id).getInt("progress"));

        owner.kssUpload(local, entry.path, null);
        assertEquals("ok", owner.batchUpdateFileLinks(link.publiclink_id, new String[] {entry.path}).links.get(0).res);
        assertEquals(100, owner.queryFileLinkStatus(link.publiclink_id).getInt("progress"));

        OAuthApi receiver = signedIn("receiver");
        ReceiveShareInfo got = receiver.queryAllFileLinks(link.getUrl());
        assertEquals("owner", got.user_name);
        assertEquals("photo.jpg", got.children_name);
        receiver.restoreFileLink(PreShareInfo.getPublicLinkIdFromUrl(link.getUrl()), "/got");
        assertEquals(5000, receiver.metadata("/got/photo.jpg").size);
    }

    @Test
    public void expiredTokenAndMissingPathGiveTheirCodes() throws Exception {
        start(0);
        OAuthApi expired = signedIn("carl");
        try {
            expired.getAccountInfo();
            fail();
        } catch (KscException e) {
            assertEquals(240106, e.getErrorCode());
        }
        server.stop();
        start(60000);
        OAuthApi api = signedIn("dora");
        try {
            api.metadata("/nothing/here");
            fail();
        } catch (KscException e) {
            assertEquals(240401, e.getErrorCode());
        }
    }
}
