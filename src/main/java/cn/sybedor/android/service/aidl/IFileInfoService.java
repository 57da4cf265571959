/*
 * Carries two settings calls from a client process to a service over Binder. A client gets an
 * IFileInfoService from asInterface; for a remote binder that is a Proxy, which writes the
 * interface token and the arguments into a Parcel and calls transact. In the service,
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the subclass's
 * implementation and writes a success status that the Proxy reads back.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Settings of the cloud file list sync. Both calls block until the service has stored them.
 */
public interface IFileInfoService extends IInterface {

    /**
     * A service subclasses this and implements the two interface methods, and onTransact routes
     * each incoming code to one of them.
     */
    public abstract static class Stub extends Binder implements IFileInfoService {
        /**
         * The interface's full class name: ServiceManager looks services up by it, and
         * enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IFileInfoService";
        /**
         * Wire codes shared with the other process, in declaration order. Keep them stable.
         */
        static final int TRANSACTION_setPartSyncDepth = 1;
        static final int TRANSACTION_configNetwork = 2;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it, so asInterface hands back the object instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in, null out. A local binder yields the object itself; a remote one gets a Proxy.
         */
        public static IFileInfoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // instanceof is false for null, so a binder with no local interface falls through to a
            // Proxy.
            if (iin instanceof IFileInfoService) {
                return (IFileInfoService) iin;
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
            case TRANSACTION_setPartSyncDepth: {
                data.enforceInterface(DESCRIPTOR);
                // The reads must follow the Proxy's write order, filePartDepth then
                // sharePartDepth; swapping either side would silently swap the two values.
                int filePartDepth = data.readInt();
                int sharePartDepth = data.readInt();
                setPartSyncDepth(filePartDepth, sharePartDepth);
                // The status is written only after setPartSyncDepth returns normally, so the
                // Proxy's readException reports success only once the call has finished.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_configNetwork: {
                data.enforceInterface(DESCRIPTOR);
                int operator = data.readInt();
                // Booleans arrive as ints, and any nonzero value reads as true. For operator 2
                // with true, false, true the Proxy sends 2, 1, 0, 1.
                boolean isPartSync = (0 != data.readInt());
                boolean checkMobile = (0 != data.readInt());
                boolean useMobile = (0 != data.readInt());
                configNetwork(operator, isPartSync, checkMobile, useMobile);
                reply.writeNoException();
                return true;
            }
            // Descriptor queries are answered without checking an interface token.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }
            // Unknown codes go to Binder.onTransact, which returns false for codes it does not
            // handle.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFileInfoService {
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
            public void setPartSyncDepth(int filePartDepth, int sharePartDepth) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(filePartDepth);
                    _data.writeInt(sharePartDepth);
                    // Flags 0 make a two-way call, so transact returns only after the service's
                    // onTransact has filled _reply.
                    mRemote.transact(Stub.TRANSACTION_setPartSyncDepth, _data, _reply, 0);
                    // An exception the service recorded in _reply is rethrown here to the caller.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void configNetwork(int operator, boolean isPartSync, boolean checkMobile, boolean useMobile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order operator, isPartSync, checkMobile, useMobile must match the
                    // reads in onTransact.
                    _data.writeInt(operator);
                    _data.writeInt(isPartSync ? 1 : 0);
                    _data.writeInt(checkMobile ? 1 : 0);
                    _data.writeInt(useMobile ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_configNetwork, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void setPartSyncDepth(int filePartDepth, int sharePartDepth) throws RemoteException;

    public void configNetwork(int operator, boolean isPartSync, boolean checkMobile, boolean useMobile) throws RemoteException;
}
