package cn.sybedor.android.service;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadow.api.Shadow;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The host's part of a bind to KscService before the service runs: Robolectric would answer it at
 * once with no binder, as if the service had nothing to give. Here the bind waits, as on a device
 * while the service process starts, and is answered by connectPending once ServiceHost has
 * registered the service's binder. Named in robolectric.properties, so it holds for every test,
 * under the app's own Application too.
 */
@Implements(Instrumentation.class)
public class ShadowHostInstrumentation extends ShadowInstrumentation {
    private final Map<ServiceConnection, Intent> mPending = new LinkedHashMap<>();

    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor,
            ServiceConnection connection) {
        if (waits(intent, connection)) {
            return true;
        }
        return super.bindService(intent, flags, executor, connection);
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (waits(intent, connection)) {
            return true;
        }
        return super.bindService(intent, connection, flags);
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        if (mPending.remove(connection) == null) {
            super.unbindService(connection);
        }
    }

    private boolean waits(Intent intent, ServiceConnection connection) {
        if (ServiceManager.ACTION_BIND_SERVICE.equals(intent.getAction())
                && getServiceConnectionDataWrapper(intent) == defaultServiceConnectionData) {
            mPending.put(connection, intent);
            return true;
        }
        return false;
    }

    /** Answers the binds that waited, now that the service's binder is registered. */
    public static void connectPending() {
        ShadowHostInstrumentation shadow = Shadow.extract(getInstrumentation());
        Map<ServiceConnection, Intent> pending = new LinkedHashMap<>(shadow.mPending);
        shadow.mPending.clear();
        for (Map.Entry<ServiceConnection, Intent> e : pending.entrySet()) {
            shadow.bindService(e.getValue(), e.getKey(), 0);
        }
    }
}
