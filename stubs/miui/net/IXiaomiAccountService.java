// Stand-in for the system account's profile service (a sign-in service of the phone's system, not
// rebuilt): the binder interface the app calls, in the hand-written AIDL style.
package miui.net;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IXiaomiAccountService extends IInterface {
    String getNickName(Account account) throws RemoteException;

    String getUserName(Account account) throws RemoteException;

    ParcelFileDescriptor getAvatarFd(Account account) throws RemoteException;

    abstract class Stub extends Binder implements IXiaomiAccountService {
        private static final String DESCRIPTOR = "miui.net.IXiaomiAccountService";
        static final int TRANSACTION_getNickName = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getUserName = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAvatarFd = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IXiaomiAccountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IXiaomiAccountService) {
                return (IXiaomiAccountService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_getNickName || code > TRANSACTION_getAvatarFd) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
            reply.writeNoException();
            if (code == TRANSACTION_getNickName) {
                reply.writeString(getNickName(account));
            } else if (code == TRANSACTION_getUserName) {
                reply.writeString(getUserName(account));
            } else {
                ParcelFileDescriptor fd = getAvatarFd(account);
                reply.writeInt(fd != null ? 1 : 0);
                if (fd != null) {
                    fd.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                }
            }
            return true;
        }

        private static class Proxy implements IXiaomiAccountService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, Account account) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(account != null ? 1 : 0);
                    if (account != null) {
                        account.writeToParcel(data, 0);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String getNickName(Account account) throws RemoteException {
                Parcel reply = call(TRANSACTION_getNickName, account);
                String s = reply.readString();
                reply.recycle();
                return s;
            }

            @Override
            public String getUserName(Account account) throws RemoteException {
                Parcel reply = call(TRANSACTION_getUserName, account);
                String s = reply.readString();
                reply.recycle();
                return s;
            }

            @Override
            public ParcelFileDescriptor getAvatarFd(Account account) throws RemoteException {
                Parcel reply = call(TRANSACTION_getAvatarFd, account);
                ParcelFileDescriptor fd = reply.readInt() != 0
                        ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return fd;
            }
        }
    }
}
