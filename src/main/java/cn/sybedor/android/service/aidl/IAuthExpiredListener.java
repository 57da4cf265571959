/*
 * Delivers two one-way notifications for an account, onAuthExpired and onAuthFailed, between
 * processes over Binder. The Proxy packs the interface token and the account string and sends a
 * transaction code without waiting for a reply. Stub.onTransact checks the token, reads the string
 * and calls the method a subclass implements. asInterface returns the object itself when the Stub
 * is in this process and a Proxy otherwise.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAuthExpiredListener extends IInterface {
	
	public abstract static class Stub extends Binder implements IAuthExpiredListener {
        /**
         * Token checked on every incoming call and returned for INTERFACE_TRANSACTION; both
         * processes must use the same string.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IAuthExpiredListener";
        /**
         * Codes 1 and 2 select the method on the receiving side and must match between Proxy and
         * Stub.
         */
        static final int TRANSACTION_onAuthExpired = 1;
        static final int TRANSACTION_onAuthFailed = 2;
        
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
        
		public static IAuthExpiredListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A result that is an IAuthExpiredListener means the Stub lives in this process, so it
            // is used directly and no marshaling happens.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAuthExpiredListener) {
                return (IAuthExpiredListener) iin;
            }
            return new Proxy(obj);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
	        switch (code) {
            case TRANSACTION_onAuthExpired: {
                // Rejects a parcel whose token is not DESCRIPTOR before the account is read.
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
	            onAuthExpired(account);
			    return true;
            }
            case TRANSACTION_onAuthFailed: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
            	// The account is passed on as read; a null written by the Proxy's writeString
            	// arrives here as null.
            	onAuthFailed(account);
			    return true;
            }
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
	        }
			return super.onTransact(code, data, reply, flags);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
        private static class Proxy implements IAuthExpiredListener {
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
    		public void onAuthExpired(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // One-way: returns without waiting for the receiver, and exceptions thrown by
                    // the receiver are not reported back.
                    mRemote.transact(TRANSACTION_onAuthExpired, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the Parcel is released even when transact throws.
                    _data.recycle();
                }
            }

    		@Override
    		public void onAuthFailed(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(TRANSACTION_onAuthFailed, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
	}

	public void onAuthExpired(String account) throws RemoteException;

	public void onAuthFailed(String account) throws RemoteException;
}
