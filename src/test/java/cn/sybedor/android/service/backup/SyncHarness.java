package cn.sybedor.android.service.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.ServiceHost;
import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.ICalllogSyncService;
import cn.sybedor.android.service.aidl.IContactSyncService;
import cn.sybedor.android.service.aidl.IImageSyncService;
import cn.sybedor.android.service.aidl.ISmsSyncService;
import cn.sybedor.android.service.aidl.ISyncOperationCallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.SyncOperator;

import cloudserver.CloudServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone-data sync services as a caller reaches them: the stand-in cloud server, the stand-in
 * phone providers, KscService started with a Config that requires the sync sub-services, and an
 * account signed in through the account service.
 */
public class SyncHarness {
    public static final String ACCOUNT = "sync@example.com";

    public final Application app = RuntimeEnvironment.getApplication();
    public final CloudServer server;
    public final ServiceHost host;
    public final ServiceManager manager;

    public SyncHarness(File data) throws Exception {
        server = new CloudServer(data, 3600000);
        ShadowSystemProperties.override("ksc.mid.server", "http://127.0.0.1:" + server.start(0));
        PhoneProviders.install();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString("KSC_MID_CONFIG", SyncTestConfig.class.getName());
        Field config = ConfigFactory.class.getDeclaredField("sConfig");
        config.setAccessible(true);
        config.set(null, null);
        host = ServiceHost.start(app);
        manager = new ServiceManager(app, null);
        final BlockingQueue<Result> signedIn = new LinkedBlockingQueue<Result>();
        manager.getService(IAccountService.class).loginByXiaomi(ACCOUNT, "token", true, new ICallback.Stub() {
            @Override
            public void done(Result result) {
                signedIn.add(result);
            }
        });
        assertNull(signedIn.poll(20, TimeUnit.SECONDS).getError());
        // the sub-services take the account from the sign-in event, on the service's event thread
        long deadline = System.currentTimeMillis() + 20000;
        while (manager.getService(IContactSyncService.class).getLastSyncTime(ACCOUNT) < 0
                || manager.getService(ISmsSyncService.class).getSmsSyncTime(ACCOUNT) < 0
                || manager.getService(ICalllogSyncService.class).getLastSyncTime(ACCOUNT) < 0
                || manager.getService(IImageSyncService.class).getLastSyncTime(ACCOUNT) < 0) {
            assertTrue("sync services not signed in", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    public void stop() {
        host.stop();
        server.stop();
    }

    public Uri insert(Uri uri, Object... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return app.getContentResolver().insert(uri, values);
    }

    /** An operation that answers through an ISyncOperationCallback. */
    public interface Operation {
        void run(ISyncOperationCallback callback) throws Exception;
    }

    /** Runs the operation and waits for its result. */
    public static OperationResult call(Operation op) throws Exception {
        final BlockingQueue<OperationResult> results = new LinkedBlockingQueue<OperationResult>();
        op.run(new ISyncOperationCallback.Stub() {
            @Override
            public void complete(Bundle bundle) {
                bundle.setClassLoader(OperationResult.class.getClassLoader());
                results.add((OperationResult) bundle.getParcelable(SyncOperator.RECEIVER));
            }
        });
        OperationResult result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }
}
