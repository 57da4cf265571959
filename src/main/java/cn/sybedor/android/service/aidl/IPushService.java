/*
 * Defines a Binder IPC contract for one push-service setting, whether only Wi-Fi may be used. The
 * setter is one-way and returns no result, and the getter is a blocking call that sends only the
 * interface token and reads back a boolean encoded as an int. As in the other contracts here,
 * asInterface chooses between the local Stub and a Proxy, and onTransact decodes by transaction
 * code.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPushService extends IInterface
{
    public abstract void setOnlyUseWifi(boolean onlyUseWifi) throws RemoteException;
    public abstract boolean isOnlyUseWifi() throws RemoteException;

    public static abstract class Stub extends Binder implements IPushService
    {
        /**
         * The same literal appears in the constructor, asInterface, onTransact and Proxy, and all
         * copies must agree.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IPushService";
        /**
         * Wire codes shared by client and service. Changing them breaks peers built with the old
         * values.
         */
        static final int TRANSACTION_setOnlyUseWifi = 1;

        static final int TRANSACTION_isOnlyUseWifi = 2;

        public Stub ()
        {
            attachInterface(this, "cn.sybedor.android.service.aidl.IPushService");
        }

        public IBinder asBinder ()
        {
            return this;
        }

        /**
         * Null gives null, a local binder gives the Stub itself, and any other binder is wrapped
         * in a Proxy.
         */
        public static IPushService asInterface (IBinder obj)
        {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface("cn.sybedor.android.service.aidl.IPushService");
            if ((iin != null) && (iin instanceof IPushService))
            {
                return (IPushService) iin;
            }
            return new Proxy(obj);
        }

        public boolean onTransact (int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            String descriptor = "cn.sybedor.android.service.aidl.IPushService";
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_setOnlyUseWifi:
                {
                    data.enforceInterface(descriptor);
                    // Any nonzero int decodes as true.
                    boolean onlyWifi = (0 != data.readInt());
                    this.setOnlyUseWifi(onlyWifi);
                    // One-way call, so no reply is written.
                    return true;
                }
                case TRANSACTION_isOnlyUseWifi:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isOnlyUseWifi();
                    // The success header comes before the result, so Proxy's readException can
                    // consume it first.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPushService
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
                return "cn.sybedor.android.service.aidl.IPushService";
            }

            /**
             * Sent with FLAG_ONEWAY, so a later isOnlyUseWifi is not guaranteed by this code to
             * see the new value.
             */
            public void setOnlyUseWifi (boolean onlyWifi) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IPushService");
                    _data.writeInt((onlyWifi) ? (1) : (0));
                    mRemote.transact(Stub.TRANSACTION_setOnlyUseWifi, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public boolean isOnlyUseWifi () throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result;
                    _data.writeInterfaceToken("cn.sybedor.android.service.aidl.IPushService");
                    // The request carries only the interface token, and the stub reads no
                    // arguments.
                    mRemote.transact(Stub.TRANSACTION_isOnlyUseWifi, _data, _reply, 0);
                    _reply.readException();
                    // Decodes the stub's 1/0 encoding, with any nonzero value meaning true.
                    _result = 0 != _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
