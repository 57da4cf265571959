/*
 * Exposes eight backup operations, each keyed by a uid string, as a Binder interface and carries
 * them across process boundaries. Code that holds an IBinder calls Stub.asInterface. It gets the
 * service object directly when that binder is local, or a Proxy that parcels the call when it is
 * remote. The Proxy writes the descriptor token, uid and arguments and transacts under a numbered
 * code. Stub.onTransact reads them back in the same order, calls the subclass, and for blocking
 * calls writes a no-exception marker then the result. Any change to codes, order or encodings must
 * be made on both sides.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The uid is always the first argument. The three methods with no return value are sent one-way
 * through the Proxy, so they neither wait nor report errors.
 */
public interface IVideoBackupService extends IInterface {

	void setBackupAuto(String uid, boolean auto) throws RemoteException;

	boolean isBackupAuto(String uid) throws RemoteException;

	void setNetType(String uid, int netType) throws RemoteException;

	int getNetType(String uid) throws RemoteException;

	long getLatestWorkingTime(String uid) throws RemoteException;
	
	BackupState startManualBackup(String uid) throws RemoteException;
	
	void stopManualBackup(String uid) throws RemoteException;
	
	/**
	 * Returns null when the service has no state to report; the Proxy passes that null through as
	 * a 0 flag.
	 */
	BackupState getManualBackupState(String uid) throws RemoteException;

    public static abstract class Stub extends Binder implements IVideoBackupService  {
        /**
         * First token in every request, checked by enforceInterface, and the key for
         * attachInterface and queryLocalInterface. Both processes must use this exact string.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IVideoBackupService";
        /**
         * Numbers that tell onTransact which method a request is for. Proxy and Stub use the same
         * constants, and a peer built with other numbers would hit the wrong method.
         */
        static final int TRANSACTION_setBackupAuto = 0x1;
        static final int TRANSACTION_isBackupAuto = 0x2;
        static final int TRANSACTION_setNetType = 0x3;
        static final int TRANSACTION_getNetType = 0x4;
        static final int TRANSACTION_getLatestWorkingTime = 0x5;
        static final int TRANSACTION_startManualBackup = 0x6;
        static final int TRANSACTION_stopManualBackup = 0x7;
        static final int TRANSACTION_getManualBackupState = 0x8;

        /**
         * Attaching under DESCRIPTOR makes queryLocalInterface return this object, so in-process
         * callers get it without a Proxy.
         */
        public Stub () { this.attachInterface(this, DESCRIPTOR); }

        /**
         * Gives null for a null binder and the object itself for a local one, so in-process calls
         * carry no parcels. Otherwise it wraps the binder in a new Proxy.
         */
        public static IVideoBackupService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IVideoBackupService)) {
                return (IVideoBackupService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() { return this; }

        /**
         * Handles each incoming request on the service side. Every case checks the token, reads
         * the uid and arguments in the order the Proxy wrote them, and calls the subclass.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case TRANSACTION_setBackupAuto: {
                // Rejects a request whose token differs from DESCRIPTOR before any field is read.
                data.enforceInterface(DESCRIPTOR);
                String uid = data.readString();
                // Decodes the Proxy's 1 or 0; any nonzero value becomes true.
                boolean auto = data.readInt() != 0;;
                this.setBackupAuto(uid,auto);
                return true;
            }
            
            case TRANSACTION_isBackupAuto: {
                data.enforceInterface(DESCRIPTOR);
                String uid = data.readString();
                boolean _result = this.isBackupAuto(uid);
                // Must precede the result, because the Proxy calls readException before reading
                // the value.
                reply.writeNoException();
                reply.writeInt((_result ? 1 : 0));
                return true;
            }
            
            case TRANSACTION_setNetType: {
                data.enforceInterface(DESCRIPTOR);
                String uid = data.readString();
                // The int arrives as the Proxy wrote it; no range check happens on either side.
                int netType = data.readInt();;
                this.setNetType(uid,netType);
                return true;
            }
            
            case TRANSACTION_getNetType: {
                data.enforceInterface(DESCRIPTOR);
                String uid = data.readString();
                int _result = this.getNetType(uid);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_getLatestWorkingTime: {
                data.enforceInterface(DESCRIPTOR);
                String uid = data.readString();
                // Sent back with writeLong to match the Proxy's readLong.
                long _result = this.getLatestWorkingTime(uid);
                reply.writeNoException();
                reply.writeLong(_result);
                return true;
            }
            case TRANSACTION_startManualBackup: {
                data.enforceInterface(DESCRIPTOR);
                String uid = data.readString();
                BackupState _result = this.startManualBackup(uid);
                reply.writeNoException();
                // The 1 or 0 flag lets the Proxy tell a null result from a parcelled BackupState,
                // which writes its fields only when it is non-null.
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                	reply.writeInt(0);
                }
                return true;
            }
            
            case TRANSACTION_stopManualBackup: {
                data.enforceInterface(DESCRIPTOR);
                String uid = data.readString();
                // One-way: no reply is written, in line with the Proxy's null reply parcel.
                this.stopManualBackup(uid);
                return true;
            }
            
            case TRANSACTION_getManualBackupState: {
                data.enforceInterface(DESCRIPTOR);
                String uid = data.readString();
                BackupState _result = this.getManualBackupState(uid);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                	reply.writeInt(0);
                }
                return true;
            }
            
            // Replies to the standard interface-name query with DESCRIPTOR, with no token check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            default:
                break;
            }
            // Unrecognised codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation holding only mRemote; each method becomes one transaction on
         * it.
         */
        private static class Proxy implements IVideoBackupService {
            private IBinder mRemote;
            Proxy(IBinder remote) { mRemote = remote; }

            @Override
            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            /**
             * Request layout: token, then uid, then 1 or 0. The call is one-way, so no reply
             * parcel is needed.
             */
            public void setBackupAuto(String uid, boolean auto) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    data.writeInt(auto ? 1 : 0);
                    // With FLAG_ONEWAY, transact returns without waiting for the service to apply
                    // the setting.
                    mRemote.transact(TRANSACTION_setBackupAuto, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the pooled parcel is returned even when transact
                    // throws.
                    data.recycle();
                }
            }
                
            public boolean isBackupAuto(String uid) throws RemoteException {
            	boolean _result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    // Flags 0 block until the service has filled reply.
                    mRemote.transact(TRANSACTION_isBackupAuto, data, reply, 0);
                    // Rethrows an exception the reply carries in place of the no-exception marker,
                    // before the result is read.
                    reply.readException();
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
                
            public void setNetType(String uid, int netType) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    data.writeInt(netType);
                    // One-way, like setBackupAuto: the new type is only queued, and nothing
                    // confirms it.
                    mRemote.transact(TRANSACTION_setNetType, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
                
            public int getNetType(String uid) throws RemoteException {
            	int _result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    mRemote.transact(TRANSACTION_getNetType, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
                
        	@Override
        	public long getLatestWorkingTime(String uid) throws RemoteException {
        		long _result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    mRemote.transact(TRANSACTION_getLatestWorkingTime, data, reply, 0);
                    reply.readException();
                    // readLong matches writeLong in onTransact; the two types must stay paired.
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
        	}
        	
        	@Override
        	public BackupState startManualBackup(String uid) throws RemoteException {
        		BackupState _result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    mRemote.transact(TRANSACTION_startManualBackup, data, reply, 0);
                    reply.readException();
                    // A 0 flag means null. Otherwise the remaining bytes are BackupState's own
                    // fields, read back by its CREATOR.
                    if (reply.readInt() != 0) {
                    	_result = BackupState.CREATOR.createFromParcel(reply);
                    } else {
                    	_result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
        	}
        	
        	@Override
        	public void stopManualBackup(String uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    // Returning only means the request was handed to the binder; it does not mean
                    // the backup has stopped.
                    mRemote.transact(TRANSACTION_stopManualBackup, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
        	}
        	
        	@Override
        	public BackupState getManualBackupState(String uid) throws RemoteException {
        		BackupState _result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    mRemote.transact(TRANSACTION_getManualBackupState, data, reply, 0);
                    reply.readException();
                    // Decodes the same way as startManualBackup: the flag first, then the state if
                    // the flag is nonzero.
                    if (reply.readInt() != 0) {
                    	_result = BackupState.CREATOR.createFromParcel(reply);
                    } else {
                    	_result = null;
                    }
                } finally {
                    // Both parcels are recycled on every path, including when readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
        	}
        };
    }
}
