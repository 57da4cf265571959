/*
 * Defines a Binder interface for ten remote file operations. Each one takes an account or source
 * name, paths or other strings, and usually an ICallback binder, and returns an int, except
 * cancelAction, which takes an int and returns a boolean. On the client side, Proxy writes the
 * interface token, the arguments and any binders into a Parcel in a fixed order and makes a
 * blocking transact call. On the service side, Stub.onTransact checks the token, reads the values
 * back in that same order and calls the abstract method the subclass provides. It then writes a
 * no-exception status and the result. asInterface decides whether a caller talks to the Stub
 * object directly or through a Proxy, so the Proxy's write order and the Stub's read order must
 * stay identical for every transaction code.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote file operations. Each call queues the operation and returns its id at once; the
 * outcome arrives through the ICallback. cancelAction takes such an id.
 */
public interface IFileOperService extends IInterface {

    /**
     * Subclasses implement the ten abstract methods and are handed out as the service's binder.
     * The subclass never touches Parcels, because onTransact does all unmarshalling and reply
     * writing around each call.
     */
    public abstract static class Stub extends Binder implements IFileOperService {
        /**
         * The interface's full class name: ServiceManager looks services up by it, and
         * enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IFileOperService";
        /**
         * Wire codes shared with the other process, in declaration order. Keep them stable.
         */
        static final int TRANSACTION_copy = 1;
        static final int TRANSACTION_move = 2;
        static final int TRANSACTION_delete = 3;
        static final int TRANSACTION_mkdirs = 4;
        static final int TRANSACTION_shareTo = 5;
        static final int TRANSACTION_shareLink = 6;
        static final int TRANSACTION_generateDownlondLink = 7;
        static final int TRANSACTION_documentView = 8;
        static final int TRANSACTION_syncFile = 9;
        /**
         * cancelAction is the only code whose argument is an int and whose result is a boolean;
         * every other code sends strings and binders and gets an int back.
         */
        static final int TRANSACTION_cancelAction = 10;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it. Without this call, even callers in the same process would get a
            // Proxy and pay for a full transact round trip.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in, null out. A local binder yields the object itself; a remote one gets a Proxy.
         */
        public static IFileOperService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds an object only when obj is a Binder living in this process
            // with a matching descriptor. For a binder from another process it yields null, so
            // control falls through to the Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test is also false for null, which covers the remote case without a
            // separate null check.
            if (iin instanceof IFileOperService) {
                return (IFileOperService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The service side hands out itself as the binder, while Proxy.asBinder hands out the
            // remote reference it wraps.
            return this;
        }

        /**
         * This runs on a binder thread for every incoming call, so implementations of the abstract
         * methods may be entered concurrently. Returning true marks the code as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case TRANSACTION_copy: {
                // The token written by writeInterfaceToken sits ahead of the arguments. It must be
                // checked and consumed first, or the following readString calls would start at the
                // wrong position.
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // oldPath and newPath are both strings, so if their read order ever differed from
                // Proxy.copy, the paths would silently swap instead of failing.
                String oldPath = data.readString();
                String newPath = data.readString();
                // When the proxy sent a null callback, readStrongBinder yields null and
                // asInterface returns null, so implementations must accept a null callback. A
                // callback from another process arrives as an ICallback proxy, so calling it makes
                // a transaction back to the caller.
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                int _result = copy(account, oldPath, newPath, callback);
                // The status is written before the result because Proxy reads it with
                // readException first, and only then readInt.
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_move: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String oldPath = data.readString();
                String newPath = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                int _result = move(account, oldPath, newPath, callback);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_delete: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String path = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                int _result = delete(account, path, callback);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_mkdirs: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String path = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                int _result = mkdirs(account, path, callback);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_shareTo: {
                data.enforceInterface(DESCRIPTOR);
                // shareTo is the only call whose first string is named from rather than account. A
                // second string, to, follows the path.
                String from = data.readString();
                String path = data.readString();
                String to = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                int _result = shareTo(from, path, to, callback);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_shareLink: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String path = data.readString();
                // shareLink carries four strings in the order account, path, message, access,
                // matching the writes in Proxy.shareLink.
                String message = data.readString();
                String access = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                int _result = shareLink(account, path, message, access, callback);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_generateDownlondLink: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String path = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                int _result = generateDownlondLink(account, path, callback);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_documentView: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String convType = data.readString();
                String onlinePath = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                // documentView is the only call carrying two binders. They are read callback
                // first, then listener, and either may be null.
                IProgressListener listener = IProgressListener.Stub.asInterface(data.readStrongBinder());
                int _result = documentView(account, convType, onlinePath, callback, listener);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_syncFile: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // syncFile sends a cursor string in place of a path; it is passed through to the
                // implementation unchanged.
                String cursor = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                int _result = syncFile(account, cursor, callback);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_cancelAction: {
                data.enforceInterface(DESCRIPTOR);
                int id = data.readInt();
                boolean _result = cancelAction(id);
                reply.writeNoException();
                // The boolean travels as an int. Proxy.cancelAction treats any nonzero value as
                // true, so true becomes 1 and false becomes 0 here.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            // This code answers descriptor queries. The caller sends no interface token, so there
            // is nothing to enforce and no status is written before the string.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }
            // Codes not listed here go to Binder.onTransact, which handles the platform's built-in
            // codes and returns false for anything else.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFileOperService {
            /**
             * Assigned once in the constructor; every call goes through this reference, and
             * asBinder returns it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                // Answers locally from the constant without making a transaction.
                return DESCRIPTOR;
            }

            @Override
            public int copy(String account, String oldPath, String newPath, ICallback callback) throws RemoteException {
                // Both Parcels come from the platform pool. The finally block returns them even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(oldPath);
                    _data.writeString(newPath);
                    // A null callback is sent as a null binder, which the Stub turns back into a
                    // null ICallback.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make this a two-way call, so it blocks until the service's
                    // onTransact returns. transact throws RemoteException, for example when the
                    // service process has died.
                    mRemote.transact(Stub.TRANSACTION_copy, _data, _reply, 0);
                    // readException rethrows an exception that the service side wrote into the
                    // reply. Otherwise it consumes the no-exception status so that readInt lands
                    // on the result.
                    _reply.readException();
                    // _result is assigned only on the success path. If any earlier step throws,
                    // the exception leaves through finally and the return is never reached.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int move(String account, String oldPath, String newPath, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(oldPath);
                    _data.writeString(newPath);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_move, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int delete(String account, String path, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(path);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_delete, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int mkdirs(String account, String path, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(path);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_mkdirs, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int shareTo(String from, String path, String to, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(from);
                    _data.writeString(path);
                    _data.writeString(to);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_shareTo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int shareLink(String account, String path, String message, String access, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(path);
                    _data.writeString(message);
                    _data.writeString(access);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_shareLink, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int generateDownlondLink(String account, String path, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(path);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_generateDownlondLink, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int documentView(String account, String convType, String onlinePath, ICallback callback, IProgressListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(convType);
                    _data.writeString(onlinePath);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The listener binder goes after the callback; reversing these two writes
                    // would hand the Stub each binder as the other type.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_documentView, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int syncFile(String account, String cursor, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(cursor);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_syncFile, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean cancelAction(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the int id follows the token; no binder is sent for this call.
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_cancelAction, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true. For example, a reply of 1 gives true and 0
                    // gives false, matching the 1-or-0 the Stub writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * The int returned by each of the first nine methods is written unchanged into the reply and
     * read unchanged by Proxy; what it means is decided by the implementation.
     */
    public int copy(String account, String oldPath, String newPath, ICallback callback) throws RemoteException;

    public int move(String account, String oldPath, String newPath, ICallback callback) throws RemoteException;

    public int delete(String account, String path, ICallback callback) throws RemoteException;

    public int mkdirs(String account, String path, ICallback callback) throws RemoteException;

    public int shareTo(String from, String path, String to, ICallback callback) throws RemoteException;

    public int shareLink(String account, String path, String message, String access, ICallback callback) throws RemoteException;

    public int generateDownlondLink(String account, String path, ICallback callback) throws RemoteException;

    public int documentView(String account, String convType, String onlinePath, ICallback callback, IProgressListener listener) throws RemoteException;

    public int syncFile(String account, String cursor, ICallback callback) throws RemoteException;

    /**
     * The id is passed through as an int, and the boolean result crosses the wire as 1 or 0.
     */
    public boolean cancelAction(int id) throws RemoteException;
}
