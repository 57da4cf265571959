/*
 * Defines a Binder callback contract for reporting transfer progress as two longs, a sent count
 * and a total. The receiving side subclasses Stub, and senders obtain a Proxy through asInterface.
 * Proxy sends each report one-way, so the sender never waits for the listener, and onTransact
 * reads the two longs in the order they were written.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProgressListener extends IInterface
{
    /**
     * Takes two byte counts. No relation between them is checked in this code.
     */
    public abstract void processing(long sentBytes,long totalBytes) throws RemoteException;

    public static abstract class Stub extends Binder implements IProgressListener
    {
        /**
         * The literal is repeated in the constructor, asInterface, onTransact and Proxy, and every
         * copy must match.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IProgressListener";

        static final int TRANSACTION_processing = 1;

        public Stub ()
        {
            attachInterface(this, "cn.sybedor.android.service.aidl.IProgressListener");
        }

        public IBinder asBinder ()
        {
            return this;
        }

        /**
         * Returns the listener object itself when it lives in the caller's process, so progress
         * calls then run synchronously with no parceling.
         */
        public static IProgressListener asInterface (IBinder obj)
        {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface("cn.sybedor.android.service.aidl.IProgressListener");
            if ((iin != null) && (iin instanceof IProgressListener))
            {
                return (IProgressListener) iin;
            }
            return new Proxy(obj);
        }

        public boolean onTransact (int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            String descriptor = "cn.sybedor.android.service.aidl.IProgressListener";
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                // Nothing is written to reply, because the proxy sends this call one-way.
                case TRANSACTION_processing:
                {
                    data.enforceInterface(descriptor);   
                    // The first long is the sent count and the second is the total, in the same
                    // order Proxy writes them.
                    long sentBytes = data.readLong();
                    long totalBytes = data.readLong();
                    this.processing(sentBytes,totalBytes);
                    return true;
                }
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IProgressListener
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
                return "cn.sybedor.android.service.aidl.IProgressListener";
            }

            public void processing (long sentBytes,long totalBytes) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IProgressListener");
                    _data.writeLong(sentBytes);
                    _data.writeLong(totalBytes);
                    // FLAG_ONEWAY returns as soon as the transaction is handed off. Exceptions
                    // thrown by the listener are therefore not reported to the sender.
                    mRemote.transact(Stub.TRANSACTION_processing, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            
        }
    }
}
