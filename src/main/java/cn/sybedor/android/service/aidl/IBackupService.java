/*
 * Exposes per-account backup operations across processes over Binder: switching backup on or off,
 * limiting it to Wi-Fi, inserting, updating and removing BakInfo records, and reading the
 * account's UserBakConfig. The setters and record operations are one-way, so the Proxy writes the
 * token, account and arguments and returns without a reply. getUserConfig is the only two-way
 * call: the Stub writes an exception header, then a presence flag and the config, while the Proxy
 * waits, rethrows any remote exception and rebuilds the object. Booleans and nullable parcelables
 * travel behind an int, so both sides must write and read fields in the same order.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IBackupService extends IInterface {
	
	public abstract static class Stub extends Binder implements IBackupService {
        /**
         * Interface token written by every Proxy call and checked by enforceInterface on arrival;
         * a mismatch rejects the call.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IBackupService";
        /**
         * Codes 1 to 6 map one-to-one onto the interface methods and must be identical in Proxy
         * and Stub.
         */
        static final int TRANSACTION_setEnabled = 1;
        static final int TRANSACTION_setOnlyWifi = 2;
        static final int TRANSACTION_insert = 3;
        static final int TRANSACTION_update = 4;
        static final int TRANSACTION_remove = 5;
        static final int TRANSACTION_getUserConfig = 6;
        
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
        
		/**
		 * Returns null for a null binder, the local Stub when it is in this process (no Parcel
		 * involved), or otherwise a Proxy around the remote binder.
		 */
		public static IBackupService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBackupService) {
                return (IBackupService) iin;
            }
            return new Proxy(obj);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
	        switch (code) {
            case TRANSACTION_setEnabled: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // Any non-zero int reads as true; the Proxy writes 1 for true and 0 for false.
                boolean enabled = (0 != data.readInt());
                setEnabled(account, enabled);
                return true;
            }
	        case TRANSACTION_setOnlyWifi: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                boolean onlyWifi = (0 != data.readInt());
                setOnlyWifi(account, onlyWifi);
                return true;
            }
	        case TRANSACTION_insert: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                BakInfo info;
                // Presence flag: 1 means a BakInfo follows and is rebuilt through its CREATOR, and
                // 0 means null was sent and nothing follows; update and remove use the same
                // layout.
                if (0 != data.readInt()) {
                    info = BakInfo.CREATOR.createFromParcel(data);
                } else {
                    info = null;
                }
                insert(account, info);
                return true;
            }
	        case TRANSACTION_update: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                BakInfo info;
                if (0 != data.readInt()) {
                    info = BakInfo.CREATOR.createFromParcel(data);
                } else {
                    info = null;
                }
                update(account, info);
                return true;
            }
	        case TRANSACTION_remove: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                BakInfo info;
                if (0 != data.readInt()) {
                    info = BakInfo.CREATOR.createFromParcel(data);
                } else {
                    info = null;
                }
                remove(account, info);
                return true;
            }
	        case TRANSACTION_getUserConfig: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
	            // The only case that produces a result, so it is also the only one that writes to
	            // reply.
	            UserBakConfig config = getUserConfig(account);
	            // Writes the success header first; the Proxy's readException consumes it before
	            // the presence flag.
	            reply.writeNoException();
				if (null != config) {
                    // Example: a non-null config gives a reply of [no-exception header][1][config
                    // fields], while a null config gives [no-exception header][0].
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE tells the config it is being written as a
                    // return value rather than as an argument.
                    config.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
			    return true;
            }
	        case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
	        }
			// Unhandled codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
        /**
         * Sending side: each method builds one Parcel in the order the Stub reads it and sends it
         * on the wrapped binder, which is its only state.
         */
        private static class Proxy implements IBackupService {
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
    		public void setEnabled(String account, boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // true is sent as 1 and false as 0, matching the non-zero check in onTransact.
                    _data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(TRANSACTION_setEnabled, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

    		@Override
    		public void setOnlyWifi(String account, boolean onlyWifi) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeInt(onlyWifi ? 1 : 0);
                    mRemote.transact(TRANSACTION_setOnlyWifi, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

    		@Override
    		public void insert(String account, BakInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // Writes 1 followed by the BakInfo, or only 0 for null, so the Stub knows
                    // whether to read a body.
                    if (null != info) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way: returns without waiting, so the caller learns nothing of whether
                    // the insert succeeded.
                    mRemote.transact(TRANSACTION_insert, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

    		@Override
    		public void update(String account, BakInfo info)
    				throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    if (null != info) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_update, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

    		@Override
    		public void remove(String account, BakInfo info)
    				throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    if (null != info) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Like insert and update, this is fire-and-forget, and any exception on the
                    // service side stays there.
                    mRemote.transact(TRANSACTION_remove, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
    		
    		@Override
    		public UserBakConfig getUserConfig(String account) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Assigned inside try but returned after finally, so it is set before either
                // parcel is recycled.
                UserBakConfig _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // Flags 0 make this a blocking call: transact returns only after the Stub has
                    // filled _reply.
                    mRemote.transact(TRANSACTION_getUserConfig, _data, _reply, 0);
                    // Rethrows an exception recorded by the remote side; when the Stub wrote the
                    // no-exception header, it just moves past it.
                    _reply.readException();
                    // 0 maps back to null, so callers must handle a missing config.
                    if (0 != _reply.readInt()) {
                        _result = UserBakConfig.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Both parcels are recycled even if transact or readException throws; _result
                    // was already built, so it stays valid.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
	}

	public void setEnabled(String account, boolean enabled) throws RemoteException;

	public void setOnlyWifi(String account, boolean onlyWifi) throws RemoteException;
	
	public void insert(String account, BakInfo info) throws RemoteException;
	
	public void update(String account, BakInfo info) throws RemoteException;
	
	public void remove(String account, BakInfo info) throws RemoteException;

	public UserBakConfig getUserConfig(String account) throws RemoteException;
}
