/*
 * Gives tests a KscService and KssProvider set up as Android would at startup, plus a blocking
 * helper for ICallback-based calls. start switches the reported process name to the service's
 * android:process, creates the provider and then the service, registers the service's binder for
 * the bind intent, then restores the package name. call hands a new callback to a method and waits
 * up to 60 seconds for its Result.
 */
package cn.sybedor.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.Process;

import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part that Android would, inside Robolectric's single process: KssProvider and
 * KscService are created while the process carries the name that the manifest gives them
 * (android:process), and the service's binder answers the app's bindService with the
 * bindServiceManager action. Used by the tests and the start command.
 */
public final class ServiceHost {
    /**
     * getService and stop both go through this controller, so stop destroys the same instance that
     * start created.
     */
    private final ServiceController<KscService> mController;

    private ServiceHost(ServiceController<KscService> controller) {
        mController = controller;
    }

    public static ServiceHost start(Application app) throws PackageManager.NameNotFoundException {
        PackageManager pm = app.getPackageManager();
        ComponentName service = new ComponentName(app, KscService.class);
        // Throws NameNotFoundException if the manifest does not declare KssProvider; the
        // ProviderInfo is passed to create so the provider is built from the manifest's
        // declaration.
        ProviderInfo provider = pm.getProviderInfo(new ComponentName(app, KssProvider.class), 0);
        ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
        // While this is set, code that asks ActivityManager for the current process name during
        // creation sees the service's process, not the app's.
        setProcessName(am, pm.getServiceInfo(service, 0).processName);
        try {
            Robolectric.buildContentProvider(KssProvider.class).create(provider);
            // The same intent is used to create, to bind and to register, so a bindService with a
            // matching intent gets this binder.
            Intent bind = new Intent(app, KscService.class).setAction(ServiceManager.ACTION_BIND_SERVICE);
            ServiceController<KscService> controller = Robolectric.buildService(KscService.class, bind).create();
            IBinder binder = controller.get().onBind(bind);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, binder);
            // With this set, onServiceConnected runs inside bindService instead of later on the
            // looper.
            shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
            return new ServiceHost(controller);
        } finally {
            // Runs even if creation throws, so later code sees the main process name again.
            setProcessName(am, app.getPackageName());
        }
    }

    public KscService getService() {
        return mController.get();
    }

    public void stop() {
        mController.destroy();
    }

    /**
     * Replaces the whole running-process list with a single entry for this pid under the given
     * name.
     */
    private static void setProcessName(ShadowActivityManager am, String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                name, Process.myPid(), null);
        am.setProcesses(Collections.singletonList(info));
    }

    /** A call that reports through an ICallback. */
    public interface Call {
        void run(ICallback callback) throws Exception;
    }

    /** Runs the call and waits for the Result that it reports. */
    public static Result call(Call call) throws Exception {
        // The callback may report on another thread, so the result goes through a queue; only the
        // first Result reported is returned.
        final BlockingQueue<Result> results = new LinkedBlockingQueue<Result>();
        call.run(new ICallback.Stub() {
            @Override
            public void done(Result result) {
                results.add(result);
            }
        });
        // poll returns null after 60 seconds, which becomes an AssertionError, so a missing
        // callback fails the test instead of hanging it.
        Result result = results.poll(60, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no callback");
        }
        return result;
    }
}
