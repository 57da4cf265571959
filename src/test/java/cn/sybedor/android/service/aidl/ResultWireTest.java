package cn.sybedor.android.service.aidl;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.sybedor.android.sdk.exception.KscException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The service and the app live in two processes, so a Result reaches the app's ICallback parcelled:
 * the app tells a sign-in error by its KscException code and reads the extras from the bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultWireTest {

    /** The binder as another process sees it: no local interface, every call parcelled. */
    private static IBinder remote(final IBinder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void errorAndExtrasCrossTheProcess() throws Exception {
        final Result[] received = new Result[1];
        ICallback app = new ICallback.Stub() {
            @Override
            public void done(Result result) {
                received[0] = result;
            }
        };
        Result sent = new Result("mi@example.com");
        sent.setResult(42L);
        sent.setError(new KscException(240201, "wrong account or password"));
        sent.getBundle().putString("IKscService.EXTRA_DATA", "http://127.0.0.1/p.png");

        ICallback.Stub.asInterface(remote(app.asBinder())).done(sent);

        Result result = received[0];
        assertEquals("mi@example.com", result.getAccount());
        assertEquals(42L, result.getResult());
        assertEquals(240201, ((KscException) result.getError()).getErrorCode());
        assertEquals("http://127.0.0.1/p.png", result.getBundle().getString("IKscService.EXTRA_DATA"));
    }
}
