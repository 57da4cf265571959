/*
 * Carries start, success and fail notifications for a cloud path and an integer type across a
 * Binder boundary. A caller holding an IBinder gets a listener from Stub.asInterface: the local
 * object when the binder lives in this process, otherwise a Proxy around it. Proxy writes the
 * interface token, the path and the type into a parcel and sends it one-way. The receiving Stub's
 * onTransact checks the token, reads the two values back in the same order and calls the matching
 * method of its subclass.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHandlerListener extends IInterface {
   void start(String cloudPath, int type) throws RemoteException;
   
   void success(String cloudPath, int type) throws RemoteException;
   
   void fail(String cloudPath, int type) throws RemoteException;

    public static abstract class Stub extends Binder implements IHandlerListener  {
        /**
         * Interface token written before every call's arguments and checked by enforceInterface on
         * receipt; if the two sides disagree, enforceInterface throws and the listener method is
         * not called.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IHandlerListener";
        /**
         * Transaction codes shared by Proxy and onTransact; each code selects one listener method,
         * so changing a value on only one side would deliver calls to the wrong method.
         */
        static final int TRANSACTION_start = 1;
        static final int TRANSACTION_success = 2;
        static final int TRANSACTION_fail = 3;

        public Stub () { this.attachInterface(this, DESCRIPTOR); }

        public static IHandlerListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder owned by this process answers with the Stub itself, so calls reach it
            // directly without any parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IHandlerListener)) {
                return (IHandlerListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the descriptor query, which carries no interface token, so nothing is
            // enforced here.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            
            case TRANSACTION_start: {
                data.enforceInterface(DESCRIPTOR);
                // Values are read in the order Proxy wrote them, path first and then the int; no
                // reply is written because the sender passes none.
                String cloudPath = data.readString();
                int type = data.readInt();;
                this.start(cloudPath,type);
                return true;
            }
            
            case TRANSACTION_success: {
                data.enforceInterface(DESCRIPTOR);
                String cloudPath = data.readString();
                int type = data.readInt();;
                this.success(cloudPath,type);
                return true;
            }
            
            case TRANSACTION_fail: {
                data.enforceInterface(DESCRIPTOR);
                String cloudPath = data.readString();
                int type = data.readInt();;
                this.fail(cloudPath,type);
                return true;
            }
            
            default:
                break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHandlerListener {
            private IBinder mRemote;
            Proxy(IBinder remote) { mRemote = remote; }

            @Override
            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            public void start(String cloudPath, int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cloudPath);
                    data.writeInt(type);
                    // FLAG_ONEWAY returns without waiting for the receiver, so an exception thrown
                    // inside the listener never reaches this caller, and the reply parcel is null.
                    mRemote.transact(TRANSACTION_start, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    data.recycle();
                }
            }
                
            public void success(String cloudPath, int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cloudPath);
                    data.writeInt(type);
                    mRemote.transact(TRANSACTION_success, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
                
            public void fail(String cloudPath, int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cloudPath);
                    data.writeInt(type);
                    mRemote.transact(TRANSACTION_fail, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        };
    }
}
