/*
 * Sends a single nullable Result back to a caller as a one-way Binder call. Proxy.done writes the
 * token, a presence flag and, when present, the Result's fields. Stub.onTransact checks the token,
 * rebuilds the Result through its CREATOR or passes null, and calls done on the subclass. The
 * sender does not wait for done to run.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {
	
	public abstract static class Stub extends Binder implements ICallback {
        /**
         * Must be identical in sender and receiver; enforceInterface rejects any parcel carrying
         * another token.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.ICallback";
        /**
         * Only code 1 is handled besides INTERFACE_TRANSACTION; any other code goes to Binder's
         * default handling.
         */
        static final int TRANSACTION_done = 1;
        
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
        
		/**
		 * Gives the local Stub directly when it is in this process, a Proxy for a remote binder,
		 * and null for null.
		 */
		public static ICallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICallback) {
                return (ICallback) iin;
            }
            return new Proxy(obj);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
	        switch (code) {
            case TRANSACTION_done: {
                data.enforceInterface(DESCRIPTOR);
                Result result;
                // A flag of 0 means the sender passed null and no Result fields follow, so nothing
                // more is read.
                if (0 != data.readInt()) {
                	result = Result.CREATOR.createFromParcel(data);
                } else {
                	result = null;
                }
            	// Runs the subclass callback; because the call is one-way, anything it throws does
            	// not reach the sender.
            	done(result);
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
		
        private static class Proxy implements ICallback {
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
    		public void done(Result result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != result) {
                    	_data.writeInt(1);
                    	// Flags 0 write the Result as an argument; the Stub reads it back through
                    	// Result.CREATOR in the same field order.
                    	result.writeToParcel(_data, 0);
                    } else {
                    	_data.writeInt(0);
                    }
                    // No reply parcel and FLAG_ONEWAY: this returns without waiting for done to
                    // run on the other side.
                    mRemote.transact(TRANSACTION_done, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
	}

	public void done(Result result) throws RemoteException;
}
