package cn.sybedor.android.service.aidl;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.provider.CallLog;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.service.backup.comm.CalllogItem;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.SyncErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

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

    @Test
    public void syncResultsCrossTheProcess() {
        // the idle status carries no result: what follows it in the parcel reads as written
        OperationResult idle = new OperationResult();
        idle.setSyncResult(null, OperationResult.ResultType.RT_NULL);
        idle.setErrorCode(SyncErrorCode.SYNC_SERVICE_IDLE);
        // a call log whose duration and number type are unknown
        CalllogItem item = new CalllogItem();
        item.setNumber("10086");
        item.setType(CallLog.Calls.MISSED_TYPE);
        ArrayList<CalllogItem> logs = new ArrayList<CalllogItem>();
        logs.add(item);
        OperationResult calls = new OperationResult();
        calls.setSyncResult(logs, OperationResult.ResultType.RT_CALLLOGLIST);
        calls.setErrorCode(SyncErrorCode.SYNC_OK);

        Parcel p = Parcel.obtain();
        idle.writeToParcel(p, 0);
        p.writeString("next");
        calls.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(SyncErrorCode.SYNC_SERVICE_IDLE, OperationResult.CREATOR.createFromParcel(p).getErrorCode());
        assertEquals("next", p.readString());
        CalllogItem got = ((ArrayList<CalllogItem>) OperationResult.CREATOR.createFromParcel(p).getSyncResult()).get(0);
        assertEquals("10086", got.getNumber());
        assertEquals(CallLog.Calls.MISSED_TYPE, got.getType().intValue());
        p.recycle();
    }
}
