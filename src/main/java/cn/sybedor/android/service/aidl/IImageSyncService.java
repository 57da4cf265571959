/*
 * Defines a Binder call contract for an image backup service, in which every call is keyed by an
 * account string. A caller turns an IBinder into an IImageSyncService with Stub.asInterface. Each
 * Proxy method writes the interface token, the account and any other arguments into a Parcel and
 * sends it under a numeric transaction code. On the service side, Stub.onTransact checks the
 * token, reads the arguments back in the same order, calls the abstract method the service
 * implements and writes any result into the reply. Six of the calls are sent one-way and return no
 * value; the other nine block until the reply arrives.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

//图片备份服务接口
public interface IImageSyncService extends IInterface {
    /**
     * The service implements the abstract interface methods by extending Stub. Because Stub is
     * itself a Binder, an instance can be handed to other processes, and incoming calls reach it
     * through onTransact.
     */
    abstract class Stub extends Binder implements IImageSyncService {
        /**
         * The proxy writes this string as the interface token on every call, and enforceInterface
         * checks it, so both sides must be built with the same value or every call will be
         * rejected.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IImageSyncService";

        /**
         * These codes are what identify each method on the wire, so client and service must agree
         * on them, and renumbering one breaks calls between builds that differ. They start at 1,
         * which is the value of FIRST_CALL_TRANSACTION, the first code Binder leaves free for user
         * calls.
         */
        static final int TRANSACTION_regProgressReceiver = 1;
        static final int TRANSACTION_unregProgressReceiver = 2;
        static final int TRANSACTION_getImageSyncStatusAsync = 3;
        static final int TRANSACTION_uploadLocalDiffImageAsync = 4;
        static final int TRANSACTION_setBackupAutomatically = 5;
        static final int TRANSACTION_isBackupAutomatically = 6;
        static final int TRANSACTION_setBackupWifiOnly = 7;
        static final int TRANSACTION_isBackupWifiOnly = 8;
        static final int TRANSACTION_setBackupExcludedFolders = 9;
        static final int TRANSACTION_getBackupExcludedFolders = 10;
        static final int TRANSACTION_getGallaryFoldersAsync = 11;
        static final int TRANSACTION_getLastSyncTime = 12;
        static final int TRANSACTION_getCurrentWorkingStatus = 13;
        static final int TRANSACTION_cancel = 14;
        static final int TRANSACTION_getRemoteFolder = 15;

        public Stub() {
           // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find
           // it for callers in the same process, so their calls go straight to the object without
           // being marshalled.
           attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the object itself when the binder is local
         * and of this type, and otherwise wraps the binder in a new Proxy on each call.
         */
        public static IImageSyncService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check stops a local object that was registered under the same
            // descriptor but does not implement this interface from being cast.
            if (((iin != null) && (iin instanceof IImageSyncService))) {
                return ((IImageSyncService) iin);
            }

            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case must read the arguments in exactly the order, and with the same Parcel types,
         * that the matching Proxy method writes them; a mismatch reads the wrong bytes rather than
         * failing cleanly. Returning true marks the code as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            // Answers a request for the interface name, such as IBinder.getInterfaceDescriptor,
            // without checking a token.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_regProgressReceiver: {
                // enforceInterface throws a SecurityException when the token at the head of data
                // is not DESCRIPTOR, so no argument is read from a parcel meant for a different
                // interface.
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ISyncOperationCallback _arg1 = ISyncOperationCallback.Stub
                        .asInterface(data.readStrongBinder());
                // Nothing is written to reply here, because the proxy sends this code with
                // FLAG_ONEWAY and a null reply parcel, so any value written would never be read.
                regProgressReceiver(account, _arg1);
                return true;
            }
            case TRANSACTION_unregProgressReceiver: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ISyncOperationCallback _arg1 = ISyncOperationCallback.Stub
                        .asInterface(data.readStrongBinder());
                boolean _result = unregProgressReceiver(account, _arg1);
                // writeNoException has to come before the result, because the proxy calls
                // readException first and only then reads the value.
                reply.writeNoException();
                // Booleans travel as an int, 1 or 0, and the proxy reads any non-zero value as
                // true.
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_getImageSyncStatusAsync: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ISyncOperationCallback _arg1 = ISyncOperationCallback.Stub
                        .asInterface(data.readStrongBinder());
                // The long from the implementation is sent back unchanged in the reply. The
                // callback binder stays with the implementation for any later reporting.
                long _result = getImageSyncStatusAsync(account, _arg1);
                reply.writeNoException();
                reply.writeLong(_result);
                return true;
            }
            case TRANSACTION_uploadLocalDiffImageAsync: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ISyncOperationCallback _arg1 = ISyncOperationCallback.Stub
                        .asInterface(data.readStrongBinder());
                long _result = uploadLocalDiffImageAsync(account, _arg1);
                reply.writeNoException();
                reply.writeLong(_result);
                return true;
            }
            case TRANSACTION_setBackupAutomatically: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // Any non-zero int counts as true, so a value of 2 written by some other client
                // still sets the flag.
                boolean flag = data.readInt() != 0;
                setBackupAutomatically(account, flag);
                return true;
            }
            case TRANSACTION_isBackupAutomatically: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                boolean _result = isBackupAutomatically(account);
                reply.writeNoException();
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_setBackupWifiOnly: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                boolean flag = data.readInt() != 0;
                setBackupWifiOnly(account, flag);
                return true;
            }
            case TRANSACTION_isBackupWifiOnly: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                boolean _result = isBackupWifiOnly(account);
                reply.writeNoException();
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_setBackupExcludedFolders: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // createStringArray builds a new array from the parcel. A null array written by
                // the caller arrives here as null, not as an empty array.
                String[] _arg1 = data.createStringArray();
                setBackupExcludedFolders(account, _arg1);
                return true;
            }
            case TRANSACTION_getBackupExcludedFolders: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String[] _result = getBackupExcludedFolders(account);
                reply.writeNoException();
                // A null result is written as a length of -1, and the proxy's createStringArray
                // turns that back into null.
                reply.writeStringArray(_result);
                return true;
            }
            case TRANSACTION_getGallaryFoldersAsync: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ISyncOperationCallback _arg1 = ISyncOperationCallback.Stub
                        .asInterface(data.readStrongBinder());
                long _result = getGallaryFoldersAsync(account, _arg1);
                reply.writeNoException();
                reply.writeLong(_result);
                return true;
            }
            case TRANSACTION_getLastSyncTime: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                long _result = getLastSyncTime(account);
                reply.writeNoException();
                reply.writeLong(_result);
                return true;
            }
            case TRANSACTION_getCurrentWorkingStatus: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ISyncOperationCallback _arg1 = ISyncOperationCallback.Stub
                        .asInterface(data.readStrongBinder());
                // Like the other one-way cases, this writes no reply, so the caller learns the
                // status only through the callback, if the implementation uses it.
                getCurrentWorkingStatus(account, _arg1);
                return true;
            }
            case TRANSACTION_cancel: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // The long is read exactly as the proxy wrote it and passed to cancel without any
                // check.
                long ops = data.readLong();
                cancel(account, ops);
                return true;
            }
            case TRANSACTION_getRemoteFolder: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String _result = getRemoteFolder(account);
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            }
            // Codes not matched above go to Binder, which handles its own system codes and returns
            // false for any it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The client side, used when the service lives in another process. Each method takes
         * Parcels from the pool and recycles them in finally, so a RemoteException thrown by
         * transact does not leak them.
         */
        private static class Proxy implements IImageSyncService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returning the wrapped binder means that passing this proxy on in another call ships
             * the service's original binder, not a new one.
             */
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void regProgressReceiver(String account,
                    ISyncOperationCallback receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token must be written first, since enforceInterface on the service side
                    // reads it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // A null receiver is sent as a null binder, so the service side gets whatever
                    // asInterface makes of null.
                    _data.writeStrongBinder((receiver != null) ? receiver
                            .asBinder() : null);
                    // With FLAG_ONEWAY and no reply parcel, transact returns without waiting for
                    // the service, so nothing the service throws comes back to this caller.
                    mRemote.transact(Stub.TRANSACTION_regProgressReceiver,
                            _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public boolean unregProgressReceiver(String account,
                    ISyncOperationCallback receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder((receiver != null) ? receiver
                            .asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregProgressReceiver,
                            _data, _reply, 0);
                    // readException rethrows an exception that the service wrote into the reply in
                    // place of writeNoException; reading the int only after this keeps the reply
                    // positions aligned.
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    // The result has already been copied into a local variable, so recycling both
                    // parcels before returning is safe.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public long getImageSyncStatusAsync(String account,
                    ISyncOperationCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder((callback != null) ? callback
                            .asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getImageSyncStatusAsync,
                            _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public long uploadLocalDiffImageAsync(String account,
                    ISyncOperationCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder((callback != null) ? callback
                            .asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_uploadLocalDiffImageAsync,
                            _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setBackupAutomatically(String account, boolean value)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // Encoded as 1 or 0 to match the readInt() != 0 test in onTransact.
                    _data.writeInt(((value) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_setBackupAutomatically,
                            _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public boolean isBackupAutomatically(String account)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(
                            Stub.TRANSACTION_isBackupAutomatically, _data,
                            _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setBackupWifiOnly(String account, boolean value)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeInt(((value) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_setBackupWifiOnly, _data,
                            null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public boolean isBackupWifiOnly(String account)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(
                            Stub.TRANSACTION_isBackupWifiOnly, _data,
                            _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setBackupExcludedFolders(String account,
                    String[] excludedFolders) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // A null array is written as a length of -1, which onTransact's
                    // createStringArray turns back into null.
                    _data.writeStringArray(excludedFolders);
                    mRemote.transact(Stub.TRANSACTION_setBackupExcludedFolders,
                            _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public String[] getBackupExcludedFolders(String account)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(
                            Stub.TRANSACTION_getBackupExcludedFolders, _data,
                            _reply, 0);
                    _reply.readException();
                    // This may be null when the service returned null.
                    _result = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public long getGallaryFoldersAsync(String account,
                    ISyncOperationCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder((callback != null) ? callback
                            .asBinder() : null);
                    mRemote.transact(
                            Stub.TRANSACTION_getGallaryFoldersAsync,
                            _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public long getLastSyncTime(String account)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(
                            Stub.TRANSACTION_getLastSyncTime, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void getCurrentWorkingStatus(String account, ISyncOperationCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The constant is named without Stub because Proxy is nested in Stub and can
                    // see its static fields directly.
                    mRemote.transact(TRANSACTION_getCurrentWorkingStatus, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            public void cancel(String account, long ops) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeLong(ops);
                    mRemote.transact(TRANSACTION_cancel, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            public String getRemoteFolder(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String path;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(TRANSACTION_getRemoteFolder, _data, _reply, 0);
                    _reply.readException();
                    // This may be null when the service wrote a null string.
                    path = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return path;
            }
        }
    }

    /**
     * When called through a Proxy this is one-way: it returns before the service has handled it
     * and cannot report a failure inside the service.
     */
    public void regProgressReceiver(String account, ISyncOperationCallback cb)
            throws RemoteException;

    /**
     * This blocks until the service replies, and returns the boolean that its implementation gave.
     */
    public boolean unregProgressReceiver(String account,
            ISyncOperationCallback cb) throws RemoteException;

    /**
     * The call blocks only until the service returns the long; any later reporting through cb is
     * up to the implementation.
     */
    public long getImageSyncStatusAsync(String account,
            ISyncOperationCallback cb) throws RemoteException;

    public long uploadLocalDiffImageAsync(String account,
            ISyncOperationCallback cb) throws RemoteException;

    /**
     * One-way through a Proxy, so calling isBackupAutomatically straight after it is not ordered
     * against it by this code.
     */
    public void setBackupAutomatically(String account, boolean value)
            throws RemoteException;

    public boolean isBackupAutomatically(String account) throws RemoteException;

    public void setBackupWifiOnly(String account, boolean value)
            throws RemoteException;

    public boolean isBackupWifiOnly(String account) throws RemoteException;

    /**
     * One-way through a Proxy. The array is copied into the parcel, so changing it after the call
     * does not affect what the service receives.
     */
    public void setBackupExcludedFolders(String account,
            String[] excludedFolders) throws RemoteException;

    /**
     * This may return null, as well as an empty array, depending on what the service writes.
     */
    public String[] getBackupExcludedFolders(String account)
            throws RemoteException;

    public long getGallaryFoldersAsync(String account,
            ISyncOperationCallback callback) throws RemoteException;

    public long getLastSyncTime(String account) throws RemoteException;
    
    /**
     * This returns no value and is sent one-way, so any status has to arrive through the callback.
     */
    public void getCurrentWorkingStatus(String account, ISyncOperationCallback callback) throws RemoteException;
    
    /**
     * One-way through a Proxy: the caller gets no confirmation that anything was cancelled.
     */
    public void cancel(String account, long ops) throws RemoteException;
    
    public String getRemoteFolder(String account) throws RemoteException;
}
