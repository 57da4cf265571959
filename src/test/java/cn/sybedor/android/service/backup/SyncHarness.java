package cn.sybedor.android.service.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.LibraryJobHost;
import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.android.service.aidl.ICalllogSyncService;
import cn.sybedor.android.service.aidl.IContactSyncService;
import cn.sybedor.android.service.aidl.IImageSyncService;
import cn.sybedor.android.service.aidl.ISmsSyncService;
import cn.sybedor.android.service.aidl.ISyncOperationCallback;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.backup.common.SyncOperator;

import cloudserver.CloudServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone-data sync services as a caller reaches them: the stand-in phone providers, and
 * KscService under a Config that requires the sync sub-services, signed in (LibraryJobHost).
 */
public class SyncHarness {
    public static final String ACCOUNT = LibraryJobHost.ACCOUNT;

    public final LibraryJobHost host;
    public final Application app;
    public final ServiceManager manager;

    public SyncHarness(File data) throws Exception {
        this(new CloudServer(data, 600000));
    }

    public SyncHarness(CloudServer server) throws Exception {
        PhoneProviders.install();
        host = new LibraryJobHost(LibraryJobHost.serve(server), "contact", "sms", "calllog", "gallary");
        host.signIn(ACCOUNT);
        app = host.app;
        manager = host.manager;
        // the sub-services take the account from the sign-in events, on the service's event thread
        long deadline = System.currentTimeMillis() + 20000;
        while (manager.getService(IContactSyncService.class).getLastSyncTime(ACCOUNT) < 0
                || manager.getService(ISmsSyncService.class).getSmsSyncTime(ACCOUNT) < 0
                || manager.getService(ICalllogSyncService.class).getLastSyncTime(ACCOUNT) < 0
                || manager.getService(IImageSyncService.class).getLastSyncTime(ACCOUNT) < 0) {
            assertTrue("sync services not signed in", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        drainEvents();
    }

    /** Waits until the service's event thread has handled what was sent so far (twice: events send events). */
    public void drainEvents() throws Exception {
        Field field = KscService.class.getDeclaredField("sCommonThread");
        field.setAccessible(true);
        Handler events = new Handler(((HandlerThread) field.get(null)).getLooper());
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            events.post(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
    }

    public void stop() {
        host.stop();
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

    /** Runs the operation; its results arrive in the queue. */
    public static BlockingQueue<OperationResult> results(Operation op) throws Exception {
        final BlockingQueue<OperationResult> results = new LinkedBlockingQueue<OperationResult>();
        op.run(new ISyncOperationCallback.Stub() {
            @Override
            public void complete(Bundle bundle) {
                bundle.setClassLoader(OperationResult.class.getClassLoader());
                results.add((OperationResult) bundle.getParcelable(SyncOperator.RECEIVER));
            }
        });
        return results;
    }

    /** Runs the operation and waits for its first result (past the note that it waits its turn). */
    public static OperationResult call(Operation op) throws Exception {
        BlockingQueue<OperationResult> results = results(op);
        OperationResult result;
        do {
            result = results.poll(30, TimeUnit.SECONDS);
            assertNotNull("no result", result);
        } while (result.getErrorCode() == SyncErrorCode.SYNC_WAITING);
        return result;
    }
}
