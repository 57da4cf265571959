/*
 * Sends thumbnail requests and cache and network settings across processes. Stub.asInterface
 * returns the in-process implementation or a Proxy around a remote binder. Each Proxy method
 * writes the interface token and its arguments in a fixed order, and Stub.onTransact reads them
 * back in that order and calls the implementation. Only fetchThumb returns a value, a String.
 * Every call is two-way, so even loadThumb blocks until the service's method returns, and an
 * exception the service records is rethrown by readException in the caller.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Thumbnails of cloud files. loadThumb queues the work and reports through its ICallback.
 */
public interface IThumbService extends IInterface {

    /**
     * Server-side base class. A subclass supplies the five methods, and the constructor registers
     * DESCRIPTOR so that same-process callers get the object without marshalling.
     */
    public abstract static class Stub extends Binder implements IThumbService {
        /**
         * The interface's full class name: ServiceManager looks services up by it, and
         * enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IThumbService";
        /**
         * Wire codes shared with the other process, in declaration order. Keep them stable.
         */
        static final int TRANSACTION_configCacheSize = 1;
        static final int TRANSACTION_configDefaultThumbSize = 2;
        static final int TRANSACTION_configNetwork = 3;
        static final int TRANSACTION_fetchThumb = 4;
        static final int TRANSACTION_loadThumb = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in, null out. A local binder yields the object itself; a remote one gets a Proxy.
         */
        public static IThumbService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // This is null for a binder owned by another process, which then falls through to a
            // Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IThumbService) {
                return (IThumbService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * A Parcel carries no field names, so every case reads in exactly the order its Proxy
         * method wrote. One mismatch shifts every later value.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case TRANSACTION_configCacheSize: {
                data.enforceInterface(DESCRIPTOR);
                // The size is read with readLong to match the Proxy's writeLong. Reading it as an
                // int would leave the count read from the wrong bytes.
                boolean internal = (0 != data.readInt());
                long size = data.readLong();
                int count = data.readInt();
                configCacheSize(internal, size, count);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_configDefaultThumbSize: {
                data.enforceInterface(DESCRIPTOR);
                // Width comes before height on both sides. Swapping either side would silently
                // swap the dimensions.
                int width = data.readInt();
                int height = data.readInt();
                configDefaultThumbSize(width, height);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_configNetwork: {
                data.enforceInterface(DESCRIPTOR);
                int normal = data.readInt();
                int sync = data.readInt();
                configNetwork(normal, sync);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_fetchThumb: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String path = data.readString();
                // Three strings and then two ints, the same order as fetchThumb's Proxy writes.
                String sha1 = data.readString();
                int width = data.readInt();
                int height = data.readInt();
                String _result = fetchThumb(account, path, sha1, width, height);
                reply.writeNoException();
                // The result string follows the status. A null result is written as null and reads
                // back as null.
                reply.writeString(_result);
                return true;
            }
            case TRANSACTION_loadThumb: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String path = data.readString();
                String sha1 = data.readString();
                int width = data.readInt();
                int height = data.readInt();
                Bundle extra;
                // Presence flag for extra: a 0 means null, and no Bundle body follows.
                if (0 != data.readInt()) {
                    extra = Bundle.CREATOR.createFromParcel(data);
                } else {
                    extra = null;
                }
                // The callback binder is read last, after extra, matching the Proxy's write order.
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                loadThumb(account, path, sha1, width, height, extra, callback);
                reply.writeNoException();
                return true;
            }
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }
            // Codes outside the five above and the descriptor query go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the interface. Each method fills a pooled Parcel, transacts with mRemote
         * and reads the reply in the order the Stub writes it.
         */
        private static class Proxy implements IThumbService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this Proxy on hands over the service
                // reference itself.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void configCacheSize(boolean internal, long size, int count) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(internal ? 1 : 0);
                    // Written as a long to match the Stub's readLong, so sizes beyond the int
                    // range survive the trip.
                    _data.writeLong(size);
                    _data.writeInt(count);
                    // Flags 0: the caller blocks until configCacheSize has returned in the
                    // service.
                    mRemote.transact(Stub.TRANSACTION_configCacheSize, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void configDefaultThumbSize(int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_configDefaultThumbSize, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void configNetwork(int normal, int sync) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(normal);
                    _data.writeInt(sync);
                    mRemote.transact(Stub.TRANSACTION_configNetwork, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String fetchThumb(String account, String path, String sha1, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(path);
                    _data.writeString(sha1);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_fetchThumb, _data, _reply, 0);
                    // Rethrows an exception the service recorded before the result string is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void loadThumb(String account, String path, String sha1, int width, int height, Bundle extra, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(path);
                    _data.writeString(sha1);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    // A present extra is prefixed with 1 so the Stub knows to read a Bundle, and a
                    // null extra sends only 0.
                    if (null != extra) {
                        _data.writeInt(1);
                        extra.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Only the callback's binder crosses the process boundary. A null callback
                    // still writes a binder slot, as null, so the Stub's final read stays aligned.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0: the caller blocks until the service's loadThumb returns.
                    mRemote.transact(Stub.TRANSACTION_loadThumb, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void configCacheSize(boolean internal, long size, int count) throws RemoteException;

    public void configDefaultThumbSize(int width, int height) throws RemoteException;

    public void configNetwork(int normal, int sync) throws RemoteException;

    public String fetchThumb(String account, String path, String sha1, int width, int height) throws RemoteException;

    public void loadThumb(String account, String path, String sha1, int width, int height, Bundle extra, ICallback callback) throws RemoteException;
}
