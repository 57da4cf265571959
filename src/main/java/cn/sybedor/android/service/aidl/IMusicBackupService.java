/*
 * Defines a Binder IPC contract for a music-backup service: an auto-backup flag, a network type, a
 * last working time, and starting, stopping and reading a manual backup, with every call carrying
 * one string argument. Stub is the service side, and asInterface turns a caller's IBinder into
 * either the in-process Stub or a Proxy. Proxy marshals each call into a Parcel tagged with a
 * transaction code, and Stub.onTransact unmarshals by the same code in the same field order. The
 * setters and stopManualBackup are one-way, so no result or remote exception reaches the caller.
 * BackupState results travel as a presence int followed by the object's parceled fields.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMusicBackupService extends IInterface
{
    public abstract boolean isBackupAuto(String as_sybeDorKey) throws RemoteException;
    public abstract void setBackupAuto(String as_sybeDorKey,boolean ab_autoBackup) throws RemoteException;
    public abstract void setNetType(String as_sybeDorKey,int ai_type) throws RemoteException;
    public abstract int getNetType(String as_sybeDorKey) throws RemoteException;
    public abstract long getLatestWorkingTime(String as_sybeDorKey) throws RemoteException;
    
    public abstract BackupState startManualBackup(String as_sybeDorKey) throws RemoteException;
    public abstract void stopManualBackup(String as_sybeDorKey) throws RemoteException;
    public abstract BackupState getManualBackupState(String as_sybeDorKey) throws RemoteException;

    public static abstract class Stub extends Binder implements IMusicBackupService
    {
        /**
         * Interface token. The same literal is repeated in the constructor, asInterface,
         * onTransact and Proxy, and every copy must match or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IMusicBackupService";
        /**
         * Transaction codes are the wire identity of each method. Client and service must agree on
         * every number, so renumbering breaks a peer built against the old values.
         */
        static final int TRANSACTION_setBackupAuto = 1;

        static final int TRANSACTION_isBackupAuto = 2;

        static final int TRANSACTION_setNetType = 3;
        
        static final int TRANSACTION_getNetType = 4;
        
        static final int TRANSACTION_getLatestWorkingTime = 5;
        
        static final int TRANSACTION_startManualBackup = 6;

        static final int TRANSACTION_stopManualBackup = 7;
        
        static final int TRANSACTION_getManualBackupState = 8;

        /**
         * attachInterface registers this object under the descriptor, which is what lets
         * queryLocalInterface in asInterface find it within the same process.
         */
        public Stub ()
        {
            attachInterface(this, "cn.sybedor.android.service.aidl.IMusicBackupService");
        }

        public IBinder asBinder ()
        {
            return this;
        }

        /**
         * A null binder gives null. A binder owned by this process yields the Stub itself, so
         * calls become plain Java calls with no parceling. Any other binder is wrapped in a Proxy
         * that sends transactions.
         */
        public static IMusicBackupService asInterface (IBinder obj)
        {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface("cn.sybedor.android.service.aidl.IMusicBackupService");
            if ((iin != null) && (iin instanceof IMusicBackupService))
            {
                return (IMusicBackupService) iin;
            }
            return new Proxy(obj);
        }

        /**
         * Dispatches one incoming transaction by code. Each case reads data in exactly the order
         * the matching Proxy method wrote it, and any code not listed falls through to Binder's
         * default handling.
         */
        public boolean onTransact (int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            String descriptor = "cn.sybedor.android.service.aidl.IMusicBackupService";
            switch (code)
            {
                // Answers a descriptor query from the framework. No token check applies here,
                // because the caller is asking which interface this is.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_setBackupAuto:
                {
                    // enforceInterface compares the token written by writeInterfaceToken with the
                    // descriptor and throws SecurityException on a mismatch, before any argument
                    // is read.
                    data.enforceInterface(descriptor);   
                    String as_sybeDorKey = data.readString();
                    // The boolean travels as an int: 0 is false and any other value is true.
                    boolean ab_autoBackup = (data.readInt() != 0);
                    this.setBackupAuto(as_sybeDorKey, ab_autoBackup);
                    // Nothing is written to reply, because Proxy sends this call one-way and never
                    // reads a reply.
                    return true;
                }
                case TRANSACTION_isBackupAuto:
                {
                    data.enforceInterface(descriptor);
                    String as_sybeDorKey = data.readString();
                    boolean _result = this.isBackupAuto(as_sybeDorKey);
                    // writeNoException puts the success header first, because Proxy's
                    // readException consumes that header before it reads the result int.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setNetType:
                {
                    data.enforceInterface(descriptor);
                    String as_sybeDorKey = data.readString();
                    int ai_type = data.readInt();
                    this.setNetType(as_sybeDorKey, ai_type);
                    return true;
                }
                case TRANSACTION_getNetType:
                {
                    data.enforceInterface(descriptor);
                    String as_sybeDorKey = data.readString();
                    int result = this.getNetType(as_sybeDorKey);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getLatestWorkingTime:
                {
                    data.enforceInterface(descriptor);
                    String as_sybeDorKey = data.readString();
                    long result = this.getLatestWorkingTime(as_sybeDorKey);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_startManualBackup:
                {
                    data.enforceInterface(descriptor);
                    String as_sybeDorKey = data.readString();
                    BackupState result = this.startManualBackup(as_sybeDorKey);
                    reply.writeNoException();
                    // A leading 1 marks a present BackupState and a leading 0 marks null. Proxy
                    // reads this flag before deciding whether to call CREATOR.
                    if (result != null) {
                        reply.writeInt(1);
                        // The flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the object as a
                        // method's return value.
                        result.writeToParcel(reply,1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_stopManualBackup:
                {
                    data.enforceInterface(descriptor);
                    String as_sybeDorKey = data.readString();
                    this.stopManualBackup(as_sybeDorKey);
                    // Like setBackupAuto, this is one-way, so nothing goes into reply.
                    return true;
                }
                case TRANSACTION_getManualBackupState:
                {
                    data.enforceInterface(descriptor);
                    String as_sybeDorKey = data.readString();
                    BackupState result = this.getManualBackupState(as_sybeDorKey);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply,1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which handles framework codes and otherwise
            // returns false.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that forwards each call to the remote binder. Each method
         * obtains pooled Parcels and recycles them in finally, so they return to the pool even
         * when transact throws.
         */
        private static class Proxy implements IMusicBackupService
        {
            private IBinder mRemote;

            Proxy (IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder ()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor ()
            {
                return "cn.sybedor.android.service.aidl.IMusicBackupService";
            }

            public void setBackupAuto (String as_sybeDorKey, boolean ab_autoBackup) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IMusicBackupService");
                    _data.writeString(as_sybeDorKey);
                    _data.writeInt((ab_autoBackup) ? (1) : (0));
                    // FLAG_ONEWAY makes transact return without waiting for the service. The reply
                    // is null, and any exception thrown by the implementation is not reported back
                    // here.
                    mRemote.transact(Stub.TRANSACTION_setBackupAuto, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public boolean isBackupAuto (String as_sybeDorKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result;
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IMusicBackupService");
                    _data.writeString(as_sybeDorKey);
                    mRemote.transact(Stub.TRANSACTION_isBackupAuto, _data, _reply, 0);
                    // readException rethrows an exception that the service side wrote into the
                    // reply. Otherwise it just consumes the success header.
                    _reply.readException();
                    // Mirrors the stub's encoding: any nonzero int means true.
                    _result = 0 != _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void setNetType (String as_sybeDorKey,int ai_type) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IMusicBackupService");
                    _data.writeString(as_sybeDorKey);
                    _data.writeInt(ai_type);
                    mRemote.transact(Stub.TRANSACTION_setNetType, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            public int getNetType (String as_sybeDorKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IMusicBackupService");
                    _data.writeString(as_sybeDorKey);
                    mRemote.transact(Stub.TRANSACTION_getNetType, _data, _reply, 0);
                    _reply.readException();
                    // Returns the int exactly as the service produced it, with no range check on
                    // this side.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public long getLatestWorkingTime(String as_sybeDorKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IMusicBackupService");
                    _data.writeString(as_sybeDorKey);
                    mRemote.transact(Stub.TRANSACTION_getLatestWorkingTime, _data, _reply, 0);
                    _reply.readException();
                    // Read with readLong to match the stub's writeLong. Reading an int here
                    // instead would misalign the reply.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public BackupState startManualBackup (String as_sybeDorKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IMusicBackupService");
                    _data.writeString(as_sybeDorKey);
                    mRemote.transact(Stub.TRANSACTION_startManualBackup, _data, _reply,0);
                    _reply.readException();
                    // A flag of 0 means the service returned null. Otherwise CREATOR rebuilds a
                    // new BackupState from the fields that writeToParcel wrote.
                    if (0 != _reply.readInt()) {
                        return BackupState.CREATOR.createFromParcel(_reply);
                    }
                    return null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void stopManualBackup (String as_sybeDorKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IMusicBackupService");
                    _data.writeString(as_sybeDorKey);
                    // Sent one-way, so returning from this method does not mean the backup has
                    // stopped. getManualBackupState is the call that reports state.
                    mRemote.transact(Stub.TRANSACTION_stopManualBackup, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
            public BackupState getManualBackupState (String as_sybeDorKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IMusicBackupService");
                    _data.writeString(as_sybeDorKey);
                    mRemote.transact(Stub.TRANSACTION_getManualBackupState, _data, _reply,0);
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        // Decodes the reply the same way as startManualBackup, since the stub
                        // encodes both results identically.
                        return BackupState.CREATOR.createFromParcel(_reply);
                    }
                    return null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
