/*
 * Drives the account sub-service end to end: each test gets a new CloudServer in a temporary
 * folder and a LibraryJobHost bound to it with nobody signed in, then calls IAccountService
 * through the app's ServiceManager. Asynchronous methods run through ServiceHost.call, which
 * blocks until their ICallback reports a Result. Sign-in, user info, portrait upload, logout,
 * token expiry and renewal, a server that does not know the token, account switching and a failed
 * sign-in are each checked.
 */
package cn.sybedor.android.service;

import static cn.sybedor.android.service.ServiceHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.service.aidl.IAccountListener;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.service.aidl.UserInfo;

import cloudserver.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Accounts: the app's ServiceManager binds KscService, and KscAccountService signs in against
 * the replacement cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
    /**
     * Each server started by startServer gets its own new folder under this one, and JUnit deletes
     * it after the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Passed to CloudServer as its second argument; expiredTokenIsRenewed sleeps TOKEN_LIFE + 300
     * = 4300 ms before expecting the token to be refused, so the value is in milliseconds.
     */
    private static final long TOKEN_LIFE = 4000;

    private Application mApp;
    private CloudServer mServer;
    private LibraryJobHost mHost;
    private IAccountService mAccounts;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = startServer();
        // This LibraryJobHost constructor signs nobody in and, with no services named, uses the
        // Config from the app's manifest, so each test signs in itself.
        mHost = new LibraryJobHost(mServer);
        // Calls go through the app-side ServiceManager and so through the binder that ServiceHost
        // registered for the bind intent.
        mAccounts = mHost.manager.getService(IAccountService.class);
    }

    @After
    public void tearDown() {
        mHost.stop();
        // a test may have put another server in the first one's place
        mServer.stop();
    }

    /**
     * Needs mFolder, so it works only while a test runs; also used mid-test to put a server with a
     * new, empty folder in place of the first.
     */
    private CloudServer startServer() throws Exception {
        return LibraryJobHost.serve(new CloudServer(mFolder.newFolder(), TOKEN_LIFE));
    }

    /**
     * Fails the test on any error; the Result holds the user id as a Long, which
     * signInReadInfoAndLogout expects to be positive.
     */
    private long signIn(final String account, final String token) throws Exception {
        Result result = call(cb -> mAccounts.loginByXiaomi(account, token, true, cb));
        assertNull(result.getError());
        return (Long) result.getResult();
    }

    @Test
    public void signInReadInfoAndLogout() throws Exception {
        long userId = signIn("Mi@Example.com", "token-1");
        String account = "mi@example.com";
        assertTrue(userId > 0);
        assertEquals(account, mAccounts.getCurrentAccount());
        assertTrue(mAccounts.isLogined(account, false));

        // updateUserInfo fetches from the server; getUserInfo then reads the fetched info, whose
        // user id must match the one from sign-in.
        Result info = call(cb -> mAccounts.updateUserInfo(account, cb));
        assertNull(info.getError());
        UserInfo user = mAccounts.getUserInfo(account);
        assertEquals(userId, user.getUserId());
        assertTrue(user.getQuotaTotal() > 0);

        // A 40x40 all-black PNG written with ImageIO, so the upload sends a real image file.
        File portrait = mFolder.newFile("me.png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", portrait);
        assertNull(call(cb -> mAccounts.uploadPortrait(account, portrait.getPath(), cb)).getError());

        // The logout Result is not checked; only the state afterwards is: not logged in, and index
        // 2 of the session, the token, is empty.
        call(cb -> mAccounts.logout(account, cb));
        assertFalse(mAccounts.isLogined(account, false));
        assertTrue(TextUtils.isEmpty(mAccounts.getUserSession(account)[2]));
    }

    /**
     * Polls in real time every 50 ms and fails with the given message after 20 seconds; unlike
     * LibraryJobHost.waitUntil it does not move Robolectric's clock or run the main looper.
     */
    private static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    @Test
    public void expiredTokenIsRenewed() throws Exception {
        signIn("old@example.com", "token-2");
        String account = "old@example.com";
        // Index 2 of the session array is the token that renewal must replace.
        String token = mAccounts.getUserSession(account)[2];
        // A real sleep past the 4000 ms token life, with a 300 ms margin, so the server no longer
        // accepts the token.
        Thread.sleep(TOKEN_LIFE + 300);

        // The first call after expiry fails with KscException code 240106; the test then waits for
        // a different token rather than retrying at once.
        Result expired = call(cb -> mAccounts.updateUserInfo(account, cb));
        assertEquals(240106, ((KscException) expired.getError()).getErrorCode());
        waitUntil("token renewed", () -> !token.equals(mAccounts.getUserSession(account)[2]));
        assertTrue(mAccounts.isLogined(account, false));
        // With the renewed token the same call succeeds.
        assertNull(call(cb -> mAccounts.updateUserInfo(account, cb)).getError());
    }

    @Test
    public void unknownTokenSignsOutWithAuthFailed() throws Exception {
        signIn("gone@example.com", "token-3");
        String account = "gone@example.com";
        // serve points ksc.mid.server at the new server's port, so the next call reaches it;
        // tearDown stops this one through mServer.
        mServer.stop();
        mServer = startServer(); // a server that never issued the token

        Result result = call(cb -> mAccounts.updateUserInfo(account, cb));
        assertNotNull(result.getError());
        // The AUTH_FAILED broadcast may arrive after the callback, so it is polled for; then its
        // AUTH_STATE extra must be "auth_invalid" and the account is no longer logged in, checked
        // with true as the second argument.
        waitUntil("AUTH_FAILED sent", () -> authFailed(account) != null);
        assertEquals("auth_invalid", authFailed(account).getStringExtra("IAccountService.AUTH_STATE"));
        assertFalse(mAccounts.isLogined(account, true));
    }

    /**
     * Returns the first broadcast Robolectric recorded whose action is the current Config's
     * AUTH_FAILED action and whose IKscService.ACCOUNT extra names the account, or null if there
     * is none.
     */
    private Intent authFailed(String account) {
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (ConfigFactory.getConfig(mApp).getAction("AUTH_FAILED").equals(intent.getAction())
                    && account.equals(intent.getStringExtra("IKscService.ACCOUNT"))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void secondAccountAndSwitching() throws Exception {
        // Listener calls may arrive on another thread, so changes are queued and polled with a
        // 20-second timeout; a timeout yields null and fails the assertEquals.
        final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
        mAccounts.registAccountListener(new IAccountListener.Stub() {
            @Override
            public void onLogined(String account) {
            }

            @Override
            public void onLogout(String account) {
            }

            @Override
            public void onDeleteAccount(String account) {
            }

            @Override
            public void onCurrentAccountChanged(String oldAccount, String currentAccount) {
                changes.add(oldAccount + ">" + currentAccount);
            }
        });
        long first = signIn("one@example.com", "token-4");
        long second = signIn("two@example.com", "token-5");
        assertNotEquals(first, second);
        assertEquals("two@example.com", mAccounts.getCurrentAccount());
        assertEquals("null>one@example.com", changes.poll(20, TimeUnit.SECONDS));
        assertEquals("one@example.com>two@example.com", changes.poll(20, TimeUnit.SECONDS));

        mAccounts.setCurrentAccount("ONE@example.com");
        assertEquals("one@example.com", mAccounts.getCurrentAccount());
        assertEquals("two@example.com>one@example.com", changes.poll(20, TimeUnit.SECONDS));
        assertTrue(mAccounts.isLogined("two@example.com", false));
        // getAccountList answers synchronously, with the list inside a Result.
        List<?> accounts = (List<?>) mAccounts.getAccountList().getResult();
        assertTrue(accounts.contains("one@example.com") && accounts.contains("two@example.com"));
    }

    @Test
    public void signInErrorReachesCallback() throws Exception {
        // Plain login with a wrong password fails with KscException code 240201; the account is
        // not logged in and no account becomes current.
        Result result = call(cb -> mAccounts.login("nobody@example.com", "wrong", true, cb));
        assertEquals(240201, ((KscException) result.getError()).getErrorCode());
        assertFalse(mAccounts.isLogined("nobody@example.com", true));
        assertNull(mAccounts.getCurrentAccount());
    }
}
