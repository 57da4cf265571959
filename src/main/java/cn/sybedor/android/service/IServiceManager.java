/*
 * Passes name-to-binder lookups between processes over Binder. A caller wraps a binder with
 * Stub.asInterface and calls getService or addService. For a remote binder the wrapper is a Proxy,
 * which writes the interface token and the arguments into a Parcel and transacts; Stub.onTransact
 * in the serving process checks the token, reads the arguments back in the same order and calls
 * the implementation.
 */
package cn.sybedor.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Registry of the sub-services' binders, keyed by interface name. KscService publishes each
 * sub-service here, and clients fetch them through ServiceManager. Both calls are two-way.
 */
public interface IServiceManager extends IInterface {

    public abstract static class Stub extends Binder implements IServiceManager {
        /**
         * The interface's full class name: ServiceManager looks services up by it, and
         * enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.IServiceManager";
        /**
         * Wire codes shared with the other process, in declaration order. Keep them stable.
         */
        static final int TRANSACTION_getService = 1;
        static final int TRANSACTION_addService = 2;

        /**
         * Binding this object to DESCRIPTOR lets queryLocalInterface find it, so a caller in the
         * same process gets the object itself from asInterface and calls it directly.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in, null out. A local binder yields the object itself; a remote one gets a Proxy.
         */
        public static IServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IServiceManager) {
                return (IServiceManager) iin;
            }
            // Each call makes a new Proxy that holds only the binder.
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
            case TRANSACTION_getService: {
                // enforceInterface throws SecurityException when the caller's token is not
                // DESCRIPTOR, before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                String name = data.readString();
                IBinder _result = getService(name);
                // The exception header must come before the binder, since the Proxy's
                // readException reads it first.
                reply.writeNoException();
                // A null result is written as a null binder and read back as null.
                reply.writeStrongBinder(_result);
                return true;
            }
            case TRANSACTION_addService: {
                data.enforceInterface(DESCRIPTOR);
                String name = data.readString();
                // Name, then binder: the order in which the Proxy wrote them.
                IBinder service = data.readStrongBinder();
                addService(name, service);
                reply.writeNoException();
                return true;
            }
            // System code asking which interface this binder serves; answered with DESCRIPTOR
            // alone.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }
            // Other codes go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServiceManager {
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
            public IBinder getService(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    // The token goes first so that enforceInterface on the other side passes.
                    // Flags 0 make transact wait for the reply, and readException rethrows an
                    // exception written by the serving side. Both parcels go back to the pool in
                    // finally, even on failure.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_getService, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void addService(String name, IBinder service) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeStrongBinder(service);
                    mRemote.transact(Stub.TRANSACTION_addService, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public IBinder getService(String name) throws RemoteException;

    public void addService(String name, IBinder service) throws RemoteException;
}
