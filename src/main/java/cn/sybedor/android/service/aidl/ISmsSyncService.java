/*
 * Defines a Binder IPC contract for an SMS sync service keyed by account name, plus the
 * marshalling code for both ends of it. A client turns a raw IBinder into an ISmsSyncService with
 * Stub.asInterface. If the service is in another process, the client gets a Proxy that writes the
 * interface token and arguments into a Parcel and calls transact with a method code. The service's
 * Stub subclass then decodes that Parcel in onTransact and calls its own implementation. Proxy and
 * Stub share only the DESCRIPTOR string and the TRANSACTION_ codes, and for each method both sides
 * must write and read the same fields in the same order. Setter, paging, cancel, registration and
 * working-status calls are sent one-way and return nothing; the others block until the service
 * writes a reply holding an exception marker and then a boolean or long.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method takes the account name as its first argument. Methods that take an
 * ISyncOperationCallback send it as a Binder reference, so the service receives a handle to an
 * object that lives in the caller's process.
 */
public interface ISmsSyncService extends IInterface {
    void beginSmsPaging(String account) throws RemoteException;

    void beginSmsThreadPaging(String account) throws RemoteException;

    /**
     * Sent one-way, so the caller does not wait, and an exception thrown by the service's cancel
     * does not reach the caller. The operationId travels as a 64-bit long.
     */
    void cancel(String account, long operationId) throws RemoteException;

    long getAccountDevicesAsync(String account, ISyncOperationCallback receiver) throws RemoteException;

    /**
     * The tag and threadId are plain ints passed through unchanged; nothing here limits their
     * range.
     */
    long getCloudSmsThreadDetailAsync(String account, int tag, int threadId, ISyncOperationCallback receiver) throws RemoteException;

    long getCloudSmsThreadsDigestAsync(String account, int tag, ISyncOperationCallback receiver) throws RemoteException;

    long getLocalSmsThreadDetailAsync(String account, int threadId, ISyncOperationCallback receiver) throws RemoteException;

    long getLocalSmsThreadsDigestAsync(String account, ISyncOperationCallback receiver) throws RemoteException;

    long getSmsSyncStatusAsync(String account, ISyncOperationCallback receiver) throws RemoteException;

    long getSmsSyncTime(String account) throws RemoteException;

    /**
     * Unlike the other methods that take a receiver, this one returns void and is sent one-way, so
     * the call itself gives the caller nothing back.
     */
    void getSmsWorkingStatus(String account, ISyncOperationCallback receiver) throws RemoteException;

    boolean isSmsBackupAuto(String account) throws RemoteException;

    boolean isSmsBackupWifi(String account) throws RemoteException;

    void regProgressReceiver(String account, ISyncOperationCallback receiver) throws RemoteException;

    void setBackupPersons(String account, String[] persons) throws RemoteException;

    void setSmsBackupAuto(String account, boolean autoBackup) throws RemoteException;

    void setSmsBackupWifi(String account, boolean wifiOnly) throws RemoteException;

    boolean unregProgressReceiver(String account, ISyncOperationCallback receiver) throws RemoteException;

    long uploadSmsDiffAsync(String account, ISyncOperationCallback receiver) throws RemoteException;

    public static abstract class Stub extends Binder implements ISmsSyncService {
        /**
         * Proxy writes this as the interface token at the front of every request, and each case in
         * onTransact checks it with enforceInterface. It is also the key that attachInterface and
         * queryLocalInterface use. Changing it on only one side makes every call fail the token
         * check.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.ISmsSyncService";
        /**
         * The codes are not in declaration order. They only need to match on both ends, be unique,
         * and be at or above IBinder.FIRST_CALL_TRANSACTION, which is 1. A peer compiled with
         * different values would reach the wrong method.
         */
        static final int TRANSACTION_beginSmsPaging = 15;
        static final int TRANSACTION_beginSmsThreadPaging = 16;
        static final int TRANSACTION_cancel = 18;
        static final int TRANSACTION_getAccountDevicesAsync = 19;
        static final int TRANSACTION_getCloudSmsThreadDetailAsync = 12;
        static final int TRANSACTION_getCloudSmsThreadsDigestAsync = 10;
        static final int TRANSACTION_getLocalSmsThreadDetailAsync = 13;
        static final int TRANSACTION_getLocalSmsThreadsDigestAsync = 11;
        static final int TRANSACTION_getSmsSyncStatusAsync = 14;
        static final int TRANSACTION_getSmsSyncTime = 5;
        static final int TRANSACTION_getSmsWorkingStatus = 17;
        static final int TRANSACTION_isSmsBackupAuto = 4;
        static final int TRANSACTION_isSmsBackupWifi = 7;
        static final int TRANSACTION_regProgressReceiver = 1;
        static final int TRANSACTION_setBackupPersons = 9;
        static final int TRANSACTION_setSmsBackupAuto = 3;
        static final int TRANSACTION_setSmsBackupWifi = 6;
        static final int TRANSACTION_unregProgressReceiver = 2;
        static final int TRANSACTION_uploadSmsDiffAsync = 8;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the
         * object itself. This lets asInterface skip Binder marshalling for callers in the same
         * process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the local implementation when the binder
         * belongs to this process and implements the interface, and otherwise a new Proxy that
         * forwards each call through transact.
         */
        public static ISmsSyncService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface of some other type still gets a Proxy, so a mismatched object is
            // never cast to ISmsSyncService.
            if (iin == null || !(iin instanceof ISmsSyncService)) {
                return new Proxy(obj);
            }
            return (ISmsSyncService) iin;
        }

        /**
         * The Stub is itself the Binder object that clients receive.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a Binder thread of the service process for each incoming call. Each case checks
         * the token, reads the arguments in the order the matching Proxy method wrote them, and
         * calls the implementation. For two-way methods it then writes the no-exception marker
         * followed by the result. Returning true tells Binder the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These are shared by several cases, and each case assigns them before reading them.
            boolean _result;
            String _arg0;
            switch (code) {
                // One-way case: nothing is written to reply, matching the null reply Parcel and
                // FLAG_ONEWAY that the Proxy sends.
                case TRANSACTION_regProgressReceiver /*1*/:
                    // Throws if the caller's token is not DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    regProgressReceiver(data.readString(), cn.sybedor.android.service.aidl.ISyncOperationCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_unregProgressReceiver /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = unregProgressReceiver(data.readString(), cn.sybedor.android.service.aidl.ISyncOperationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_setSmsBackupAuto /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    // Any nonzero int decodes as true, so a peer sending 2 still enables the
                    // setting. The scope of this variable is the whole switch block, which is why
                    // case 6 assigns it without redeclaring it.
                    boolean enabled = data.readInt() != 0;
                    setSmsBackupAuto(_arg0, enabled);
                    return true;
                case TRANSACTION_isSmsBackupAuto /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = isSmsBackupAuto(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_getSmsSyncTime /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Reply layout for long results is the exception marker, then the 64-bit
                    // value; Proxy.getSmsSyncTime reads them in that order.
                    long _result3 = getSmsSyncTime(data.readString());
                    reply.writeNoException();
                    reply.writeLong(_result3);
                    return true;
                case TRANSACTION_setSmsBackupWifi /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    enabled = data.readInt() != 0;
                    setSmsBackupWifi(_arg0, enabled);
                    return true;
                case TRANSACTION_isSmsBackupWifi /*7*/:
                    data.enforceInterface(DESCRIPTOR);
                    _result = isSmsBackupWifi(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_uploadSmsDiffAsync /*8*/:
                    data.enforceInterface(DESCRIPTOR);
                    long _result4 = uploadSmsDiffAsync(data.readString(), cn.sybedor.android.service.aidl.ISyncOperationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeLong(_result4);
                    return true;
                case TRANSACTION_setBackupPersons /*9*/:
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArray reads a length-prefixed array as written by
                    // writeStringArray; a null array sent by Proxy comes back as null.
                    setBackupPersons(data.readString(), data.createStringArray());
                    return true;
                case TRANSACTION_getCloudSmsThreadsDigestAsync /*10*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Argument order is account, tag, receiver. Java evaluates call arguments left
                    // to right, so the reads consume the Parcel in exactly that order.
                    long _result5 = getCloudSmsThreadsDigestAsync(data.readString(), data.readInt(), cn.sybedor.android.service.aidl.ISyncOperationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeLong(_result5);
                    return true;
                case TRANSACTION_getLocalSmsThreadsDigestAsync /*11*/:
                    data.enforceInterface(DESCRIPTOR);
                    long _result6 = getLocalSmsThreadsDigestAsync(data.readString(), cn.sybedor.android.service.aidl.ISyncOperationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeLong(_result6);
                    return true;
                case TRANSACTION_getCloudSmsThreadDetailAsync /*12*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads tag before threadId, the order in which
                    // Proxy.getCloudSmsThreadDetailAsync writes them. Both are ints, so swapping
                    // the writes would not fail; it would silently swap the values.
                    long _result7 = getCloudSmsThreadDetailAsync(data.readString(), data.readInt(), data.readInt(), cn.sybedor.android.service.aidl.ISyncOperationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeLong(_result7);
                    return true;
                case TRANSACTION_getLocalSmsThreadDetailAsync /*13*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Only threadId follows the account here; unlike the cloud variant, there is
                    // no tag.
                    long _result8 = getLocalSmsThreadDetailAsync(data.readString(), data.readInt(), cn.sybedor.android.service.aidl.ISyncOperationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeLong(_result8);
                    return true;
                case TRANSACTION_getSmsSyncStatusAsync /*14*/:
                    data.enforceInterface(DESCRIPTOR);
                    long _result9 = getSmsSyncStatusAsync(data.readString(), cn.sybedor.android.service.aidl.ISyncOperationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeLong(_result9);
                    return true;
                case TRANSACTION_beginSmsPaging /*15*/:
                    data.enforceInterface(DESCRIPTOR);
                    beginSmsPaging(data.readString());
                    return true;
                case TRANSACTION_beginSmsThreadPaging /*16*/:
                    data.enforceInterface(DESCRIPTOR);
                    beginSmsThreadPaging(data.readString());
                    return true;
                case TRANSACTION_getSmsWorkingStatus /*17*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Although it takes a receiver, this case writes no reply, because the Proxy
                    // sends it one-way.
                    getSmsWorkingStatus(data.readString(), cn.sybedor.android.service.aidl.ISyncOperationCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_cancel /*18*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads 8 bytes as a long, matching the writeLong in Proxy.cancel.
                    cancel(data.readString(), data.readLong());
                    return true;
                case TRANSACTION_getAccountDevicesAsync /*19*/:
                    data.enforceInterface(DESCRIPTOR);
                    long _result10 = getAccountDevicesAsync(data.readString(), cn.sybedor.android.service.aidl.ISyncOperationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeLong(_result10);
                    return true;
                // Answers Binder's interface-descriptor query; no token check is done for this
                // code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Unknown codes fall through to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation used when the service lives in another process. Each method
         * builds a request Parcel and sends it over mRemote.
         */
        private static class Proxy implements ISmsSyncService {
            /**
             * The remote service's binder; every call goes through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the remote binder, not this object, so passing the proxy on to another
             * process forwards the original service reference.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * One-way: only a request Parcel is obtained, and it is recycled in finally whether or
             * not transact throws.
             */
            public void regProgressReceiver(String accountName, cn.sybedor.android.service.aidl.ISyncOperationCallback receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    // A null receiver is written as a null binder rather than causing a
                    // NullPointerException; what the service does with it depends on its
                    // implementation.
                    if (receiver != null) {
                        iBinder = receiver.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    // FLAG_ONEWAY with a null reply returns without waiting for the service to run
                    // the call.
                    this.mRemote.transact(TRANSACTION_regProgressReceiver, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * This is the two-way pattern the blocking methods share. It obtains request and reply
             * Parcels, writes the token and arguments, and transacts with flags 0. It then
             * rethrows any remote exception, reads the result, and recycles both Parcels on
             * success and again on the catch path.
             */
            public boolean unregProgressReceiver(String accountName, cn.sybedor.android.service.aidl.ISyncOperationCallback receiver) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    if (receiver != null) {
                        iBinder = receiver.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    // Flags 0 blocks this thread until the service's onTransact has written the
                    // reply.
                    this.mRemote.transact(Stub.TRANSACTION_unregProgressReceiver, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply. It must come before
                    // the result is read, since the marker precedes the result.
                    _reply.readException();
                    // Mirrors the stub's 1/0 encoding: any nonzero value is true.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    // Both Parcels are returned to the pool here on the normal path and in the
                    // catch block on the failure path.
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            public void setSmsBackupAuto(String accountName, boolean autoBackup) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    // Encoded as 1 or 0; the stub treats any nonzero value as true.
                    _data.writeInt(autoBackup ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_setSmsBackupAuto, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public boolean isSmsBackupAuto(String accountName) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    this.mRemote.transact(Stub.TRANSACTION_isSmsBackupAuto, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            /**
             * Same blocking layout as unregProgressReceiver, with only the account name as
             * argument and a long instead of a boolean in the reply.
             */
            public long getSmsSyncTime(String accountName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    this.mRemote.transact(Stub.TRANSACTION_getSmsSyncTime, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException because the stub writes the marker first and then
                    // the long.
                    long _result = _reply.readLong();
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            public void setSmsBackupWifi(String accountName, boolean wifiOnly) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    // Encoded as 1 or 0 and decoded by the stub's case 6 with != 0.
                    _data.writeInt(wifiOnly ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_setSmsBackupWifi, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public boolean isSmsBackupWifi(String accountName) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    this.mRemote.transact(Stub.TRANSACTION_isSmsBackupWifi, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            /**
             * Same blocking layout as getSmsSyncTime, plus a receiver binder after the account
             * name.
             */
            public long uploadSmsDiffAsync(String accountName, cn.sybedor.android.service.aidl.ISyncOperationCallback receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    if (receiver != null) {
                        iBinder = receiver.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    this.mRemote.transact(Stub.TRANSACTION_uploadSmsDiffAsync, _data, _reply, 0);
                    _reply.readException();
                    long _result = _reply.readLong();
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            /**
             * One-way, so the caller learns nothing about whether the service accepted the list.
             */
            public void setBackupPersons(String accountName, String[] persons) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    // writeStringArray accepts null and an empty array, and the stub's
                    // createStringArray restores either one.
                    _data.writeStringArray(persons);
                    this.mRemote.transact(Stub.TRANSACTION_setBackupPersons, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Writes account, tag, then receiver, the order in which the stub's case 10 reads
             * them.
             */
            public long getCloudSmsThreadsDigestAsync(String accountName, int tag, cn.sybedor.android.service.aidl.ISyncOperationCallback receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    _data.writeInt(tag);
                    if (receiver != null) {
                        iBinder = receiver.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    this.mRemote.transact(Stub.TRANSACTION_getCloudSmsThreadsDigestAsync, _data, _reply, 0);
                    _reply.readException();
                    long _result = _reply.readLong();
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            public long getLocalSmsThreadsDigestAsync(String accountName, cn.sybedor.android.service.aidl.ISyncOperationCallback receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    if (receiver != null) {
                        iBinder = receiver.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    this.mRemote.transact(Stub.TRANSACTION_getLocalSmsThreadsDigestAsync, _data, _reply, 0);
                    _reply.readException();
                    long _result = _reply.readLong();
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            /**
             * The write order account, tag, threadId, receiver must match the reads in the stub's
             * case 12.
             */
            public long getCloudSmsThreadDetailAsync(String accountName, int tag, int threadId, cn.sybedor.android.service.aidl.ISyncOperationCallback receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    _data.writeInt(tag);
                    _data.writeInt(threadId);
                    if (receiver != null) {
                        iBinder = receiver.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    this.mRemote.transact(Stub.TRANSACTION_getCloudSmsThreadDetailAsync, _data, _reply, 0);
                    _reply.readException();
                    long _result = _reply.readLong();
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            /**
             * Writes account, threadId, receiver; unlike the cloud detail call, there is no tag.
             */
            public long getLocalSmsThreadDetailAsync(String accountName, int threadId, cn.sybedor.android.service.aidl.ISyncOperationCallback receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(accountName);
                    _data.writeInt(threadId);
                    if (receiver != null) {
                        iBinder = receiver.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    this.mRemote.transact(Stub.TRANSACTION_getLocalSmsThreadDetailAsync, _data, _reply, 0);
                    _reply.readException();
                    long _result = _reply.readLong();
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            /**
             * Same blocking layout as the other receiver-taking calls, decoded by the stub's case
             * 14.
             */
            public long getSmsSyncStatusAsync(String account, cn.sybedor.android.service.aidl.ISyncOperationCallback receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(account);
                    if (receiver != null) {
                        iBinder = receiver.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    this.mRemote.transact(Stub.TRANSACTION_getSmsSyncStatusAsync, _data, _reply, 0);
                    _reply.readException();
                    long _result = _reply.readLong();
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }

            /**
             * One-way with only the account name, so the caller gets no result or error from the
             * service.
             */
            public void beginSmsPaging(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(account);
                    this.mRemote.transact(Stub.TRANSACTION_beginSmsPaging, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * One-way like beginSmsPaging, but sent with its own transaction code, 16.
             */
            public void beginSmsThreadPaging(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(account);
                    this.mRemote.transact(Stub.TRANSACTION_beginSmsThreadPaging, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void getSmsWorkingStatus(String account, cn.sybedor.android.service.aidl.ISyncOperationCallback receiver) throws RemoteException {
                // Initialised to null up front instead of in an else branch; a null receiver has
                // the same effect as in the other methods.
                IBinder iBinder = null;
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(account);
                    if (receiver != null) {
                        iBinder = receiver.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    // Sent one-way even though it carries a receiver, matching the stub's case 17,
                    // which writes no reply.
                    this.mRemote.transact(Stub.TRANSACTION_getSmsWorkingStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void cancel(String account, long operationId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(account);
                    // Sent as a 64-bit long, the type the stub's case 18 reads.
                    _data.writeLong(operationId);
                    this.mRemote.transact(Stub.TRANSACTION_cancel, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Blocking; returns the long that the service's getAccountDevicesAsync wrote to the
             * reply.
             */
            public long getAccountDevicesAsync(String account, cn.sybedor.android.service.aidl.ISyncOperationCallback receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(account);
                    if (receiver != null) {
                        iBinder = receiver.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    // Uses code 19, the highest code here, which the stub decodes last in its
                    // switch.
                    this.mRemote.transact(Stub.TRANSACTION_getAccountDevicesAsync, _data, _reply, 0);
                    _reply.readException();
                    long _result = _reply.readLong();
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
            }
        }
    }
}
