/*
 * Carries four account notifications (login, logout, deletion and a switch of the current account)
 * across a Binder boundary as one-way calls. A caller gets an IAccountListener through
 * Stub.asInterface, which hands back a Proxy when the binder belongs to another process. The Proxy
 * writes the interface token and the string arguments into a Parcel and sends a transaction code.
 * The receiving Stub.onTransact checks the token, reads the arguments back in the same order and
 * calls the matching method that a subclass implements.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccountListener extends IInterface {
	
	/**
	 * Receiving side: a concrete listener subclasses Stub and implements the four callbacks, which
	 * onTransact invokes when a transaction arrives from another process.
	 */
	public abstract static class Stub extends Binder implements IAccountListener {
        /**
         * Written as the interface token by every Proxy call, checked by enforceInterface and
         * returned for INTERFACE_TRANSACTION; changing it on one side only makes every call fail
         * the token check.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IAccountListener";
        /**
         * Transaction codes shared by Proxy and Stub; each value must select the same method in
         * both processes, so renumbering one side alone misroutes calls.
         */
        static final int TRANSACTION_onLogined = 1;
        static final int TRANSACTION_onLogout = 2;
        static final int TRANSACTION_onDeleteAccount = 3;
        static final int TRANSACTION_onCurrentAccountChanged = 4;
        
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it and asInterface can skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }
        
		/**
		 * Returns null for a null binder and the object itself when it lives in this process, so
		 * calls stay plain Java calls with no Parcel; otherwise it returns a new Proxy that
		 * marshals each call.
		 */
		public static IAccountListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAccountListener) {
                return (IAccountListener) iin;
            }
            return new Proxy(obj);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
	        switch (code) {
            case TRANSACTION_onLogined: {
                // enforceInterface throws when the sender's token is not DESCRIPTOR, so no
                // argument is read from a parcel meant for another interface.
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
	            onLogined(account);
			    return true;
            }
            case TRANSACTION_onLogout: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
	            onLogout(account);
			    return true;
            }
            case TRANSACTION_onDeleteAccount: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
	            onDeleteAccount(account);
			    return true;
            }
            case TRANSACTION_onCurrentAccountChanged: {
                data.enforceInterface(DESCRIPTOR);
                // Reads must follow the Proxy's write order, old account first and then new;
                // swapping them would silently swap the two values.
                String oldAccount = data.readString();
                String newAccount = data.readString();
	            onCurrentAccountChanged(oldAccount, newAccount);
			    return true;
            }
            // Answers the descriptor query; no other case writes to reply, because every method
            // here is one-way.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
	        }
			// Codes not handled above fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
        /**
         * Sending side: wraps a remote binder and turns each method call into one transaction; the
         * binder is its only state.
         */
        private static class Proxy implements IAccountListener {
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
    		public void onLogined(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // FLAG_ONEWAY with a null reply: the call returns without waiting for the
                    // listener, and nothing the listener throws comes back here.
                    mRemote.transact(TRANSACTION_onLogined, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }

    		@Override
    		public void onLogout(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(TRANSACTION_onLogout, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

    		@Override
    		public void onDeleteAccount(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(TRANSACTION_onDeleteAccount, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

    		@Override
    		public void onCurrentAccountChanged(String oldAccount, String newAccount) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(oldAccount);
                    _data.writeString(newAccount);
                    mRemote.transact(TRANSACTION_onCurrentAccountChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
	}

	public void onLogined(String account) throws RemoteException;

	public void onLogout(String account) throws RemoteException;

	public void onDeleteAccount(String account) throws RemoteException;

	public void onCurrentAccountChanged(String oldAccount, String currentAccount) throws RemoteException;
}
