/*
 * Carries calls to an index of local file copies across processes over Binder. A caller wraps the
 * service's IBinder with Stub.asInterface. The Proxy writes each call's arguments into a Parcel
 * and transacts it under a numeric code. The server's Stub.onTransact reads those arguments back
 * in the same order, calls the concrete implementation and writes a status plus any result. Every
 * call here is two-way, so the Proxy blocks until the reply arrives, and readException rethrows a
 * failure the service recorded. A FileStoreInfo travels as a presence int, 1 then its body or a
 * lone 0, so a null survives the trip.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Index of the local copies of cloud files.
 */
public interface ILocalFileService extends IInterface {

    /**
     * Server-side base class. A concrete service extends it and supplies the five interface
     * methods, and the constructor registers the object so that callers in the same process skip
     * marshalling.
     */
    public abstract static class Stub extends Binder implements ILocalFileService {
        /**
         * The interface's full class name: ServiceManager looks services up by it, and
         * enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.ILocalFileService";
        /**
         * Wire codes shared with the other process, in declaration order. Keep them stable.
         */
        static final int TRANSACTION_getSavePath = 1;
        static final int TRANSACTION_getInfo = 2;
        static final int TRANSACTION_updateInfo = 3;
        static final int TRANSACTION_updateInfoWithCallback = 4;
        static final int TRANSACTION_clean = 5;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface, and so
            // asInterface, hand this very object to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in, null out. A local binder yields the object itself; a remote one gets a Proxy.
         */
        public static ILocalFileService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // For a binder from another process this returns null, so the instanceof test fails
            // and a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILocalFileService) {
                return (ILocalFileService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs in the serving process. A Parcel has no field names, so each case must read fields
         * in exactly the order the matching Proxy method wrote them. Reading out of order would
         * misread every later field.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case TRANSACTION_getSavePath: {
                // Consumes the interface token the Proxy wrote first, so it must come before any
                // argument is read.
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String remotePath = data.readString();
                String _result = getSavePath(account, remotePath);
                // The status goes ahead of the result because the Proxy calls readException before
                // reading the string.
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case TRANSACTION_getInfo: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String remote = data.readString();
                FileStoreInfo _result = getInfo(account, remote);
                reply.writeNoException();
                // A null result is sent as a lone 0. Otherwise the Stub sends 1 and then the
                // FileStoreInfo body, with PARCELABLE_WRITE_RETURN_VALUE marking it as a return
                // value.
                if (null != _result) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_updateInfo: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                FileStoreInfo info;
                // Mirrors the Proxy's presence flag. A 0 means the caller passed null and no
                // FileStoreInfo body follows, so nothing more is read for info.
                if (0 != data.readInt()) {
                    info = FileStoreInfo.CREATOR.createFromParcel(data);
                } else {
                    info = null;
                }
                updateInfo(account, info);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_updateInfoWithCallback: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                FileStoreInfo info;
                if (0 != data.readInt()) {
                    info = FileStoreInfo.CREATOR.createFromParcel(data);
                } else {
                    info = null;
                }
                // The callback arrives as a binder after the info fields. asInterface turns it
                // into an ICallback that the implementation can invoke.
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                updateInfoWithCallback(account, info, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_clean: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // Any nonzero int reads as true, and the Proxy writes 1 or 0.
                boolean onlyNotExist = (0 != data.readInt());
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                clean(account, onlyNotExist, callback);
                reply.writeNoException();
                return true;
            }
            // Answers descriptor queries such as IBinder.getInterfaceDescriptor. It reads no
            // token, because such a query carries none.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }
            // Codes not listed above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the interface. Each method fills a pooled Parcel, transacts with mRemote
         * and reads the reply in the order the Stub writes it.
         */
        private static class Proxy implements ILocalFileService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this Proxy onward hands over the original
                // service reference rather than a wrapper.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getSavePath(String account, String remotePath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    // The token must be written first, because the Stub's enforceInterface reads
                    // it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(remotePath);
                    // Flags 0 make this a blocking two-way call. It returns once the service's
                    // onTransact has filled _reply.
                    mRemote.transact(Stub.TRANSACTION_getSavePath, _data, _reply, 0);
                    // Rethrows an exception the service recorded in the reply, before the result
                    // string is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Both parcels go back to the pool even when transact throws, for example with
                    // a DeadObjectException after the service process has died.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public FileStoreInfo getInfo(String account, String remote) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                FileStoreInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(remote);
                    mRemote.transact(Stub.TRANSACTION_getInfo, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag the Stub wrote. A 0 yields null, and no body follows
                    // to be read.
                    if (0 != _reply.readInt()) {
                        _result = FileStoreInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updateInfo(String account, FileStoreInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // A present info goes out as 1 followed by its body so the Stub knows to read
                    // one. A null info sends only 0.
                    if (null != info) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_updateInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateInfoWithCallback(String account, FileStoreInfo info, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    if (null != info) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Only the callback's binder crosses the process boundary. A null callback is
                    // written as a null binder, so the Stub still finds a binder slot to read.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_updateInfoWithCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clean(String account, boolean onlyNotExist, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // The boolean travels as an int, 1 for true and 0 for false.
                    _data.writeInt(onlyNotExist ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_clean, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public String getSavePath(String account, String remotePath) throws RemoteException;

    public FileStoreInfo getInfo(String account, String remote) throws RemoteException;

    public void updateInfo(String account, FileStoreInfo info) throws RemoteException;

    public void updateInfoWithCallback(String account, FileStoreInfo info, ICallback callback) throws RemoteException;

    public void clean(String account, boolean onlyNotExist, ICallback callback) throws RemoteException;
}
