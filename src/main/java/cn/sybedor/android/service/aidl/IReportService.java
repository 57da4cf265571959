/*
 * Carries a single on/off flag across processes. Stub.asInterface picks the in-process object or
 * wraps a remote binder in a Proxy. The Proxy writes the interface token and any argument, and
 * Stub.onTransact reads them back and calls setEnable or isEnabled on the implementation. Both
 * calls are two-way, so a caller waits for the service, and a failure the service records comes
 * back through readException.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Switch for the usage report upload.
 */
public interface IReportService extends IInterface {

    public abstract static class Stub extends Binder implements IReportService {
        /**
         * The interface's full class name: ServiceManager looks services up by it, and
         * enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IReportService";
        /**
         * Wire codes shared with the other process, in declaration order. Keep them stable.
         */
        static final int TRANSACTION_setEnable = 1;
        static final int TRANSACTION_isEnabled = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in, null out. A local binder yields the object itself; a remote one gets a Proxy.
         */
        public static IReportService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IReportService) {
                return (IReportService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case TRANSACTION_setEnable: {
                data.enforceInterface(DESCRIPTOR);
                // Any nonzero int reads as true, and the Proxy sends 1 or 0.
                boolean enable = (0 != data.readInt());
                setEnable(enable);
                // setEnable returns nothing, but the status is still written because the Proxy
                // calls readException on the reply.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isEnabled: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = isEnabled();
                reply.writeNoException();
                // The flag follows the status, matching the Proxy's read order, and true is sent
                // as 1.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IReportService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setEnable(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    // Flags 0 make this two-way even without a result, so the caller waits until
                    // setEnable has run in the service.
                    mRemote.transact(Stub.TRANSACTION_setEnable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally so the pooled parcels go back to the pool even when the
                    // transaction fails.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isEnabled, _data, _reply, 0);
                    _reply.readException();
                    // Decodes the int the Stub wrote: 0 is false and anything else is true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    public void setEnable(boolean enable) throws RemoteException;

    public boolean isEnabled() throws RemoteException;
}
