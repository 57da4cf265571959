/*
 * Defines a Binder IPC contract for file-link sharing: creating files with links, querying one
 * link's status, restoring a link, downloading through a link, and listing all links. Every call
 * is two-way and returns an int code, and every call also hands the service an ICallback binder.
 * Proxy writes that callback with writeStrongBinder, and Stub.onTransact turns it back into an
 * ICallback through ICallback.Stub.asInterface. Each onTransact case reads fields in exactly the
 * order the matching Proxy method writes them, starting with a key string.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPreSharingService extends IInterface
{
    public abstract int newFileAndCreateFileLink(String in_file_paths,String in_file_names,String[] out_file_paths, ICallback out_cb) throws RemoteException;
    public abstract int queryFileLinkStatus(String in_file_path,String out_link_id,ICallback out_cb) throws RemoteException;
    public abstract int restoreFileLink(String in_file_path,int in_link_id,String in_pwd,ICallback out_cb) throws RemoteException;
    public abstract int downloadFileLink(String in_file_path,int in_link_id,String in_byteRange,String in_pwd,ICallback out_cb) throws RemoteException;
    public abstract int queryAllFileLinks(String in_file_path,String in_type,ICallback out_cb) throws RemoteException;

    public static abstract class Stub extends Binder implements IPreSharingService
    {
        /**
         * Used by onTransact and Proxy, while the constructor and asInterface repeat the same
         * literal, so all copies must stay equal.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IPreSharingService";
        
        /**
         * Wire codes 1 to 5. Client and service builds must use the same numbers.
         */
        static final int TRANSACTION_newFileAndCreateFileLink = 1;

        static final int TRANSACTION_queryFileLinkStatus = 2;
        
        static final int TRANSACTION_restoreFileLink = 3;
        
        static final int TRANSACTION_downloadFileLink = 4;
        
        static final int TRANSACTION_queryAllFileLinks = 5;
        
        public Stub()
        {
            attachInterface(this, "cn.sybedor.android.service.aidl.IPreSharingService");
        }
        
        public IBinder asBinder ()
        {
            return this;
        }
        
        /**
         * Returns null for a null binder, the local Stub when it lives in this process, and
         * otherwise a Proxy over the remote binder.
         */
        public static IPreSharingService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface("cn.sybedor.android.service.aidl.IPreSharingService");
            if ((iin != null) && (iin instanceof IPreSharingService)) {
                return (IPreSharingService)iin;
            }
            return new Proxy(obj);
        }

        /**
         * Each case checks the interface token, unpacks its arguments, calls the implementation,
         * then writes the success header followed by the int code that Proxy reads back.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case Stub.TRANSACTION_newFileAndCreateFileLink: {
                data.enforceInterface(DESCRIPTOR);
                String in_key = data.readString();
                String in_file_paths = data.readString();
                // Reads the length-prefixed array written by writeStringArray. A null array
                // written by the client comes back as null.
                String[] arrString = data.createStringArray();
                // A null binder gives a null callback, so implementations must accept a missing
                // ICallback. An in-process callback arrives as the original object rather than a
                // proxy.
                ICallback cb = ICallback.Stub.asInterface(data
                        .readStrongBinder());
                int retCode = this.newFileAndCreateFileLink(in_key,in_file_paths,arrString,cb);
                reply.writeNoException();
                reply.writeInt(retCode);
                return true;
            }
            case Stub.TRANSACTION_queryFileLinkStatus:
            {   
                data.enforceInterface(DESCRIPTOR);
                String in_key = data.readString();
                String in_file_path = data.readString();
                ICallback cb = ICallback.Stub.asInterface(data.readStrongBinder());
                int retCode = this.queryFileLinkStatus(in_key,in_file_path,cb);
                reply.writeNoException();
                reply.writeInt(retCode);
                return true;
            }
            case Stub.TRANSACTION_restoreFileLink:
            {
                data.enforceInterface(DESCRIPTOR);
                String in_key = data.readString();
                // The link id travels as an int here, while queryFileLinkStatus sends its second
                // argument as a string.
                int in_link_id = data.readInt();
                String in_pwd = data.readString();
                ICallback cb = ICallback.Stub.asInterface(data.readStrongBinder());
                int retCode = this.restoreFileLink(in_key,in_link_id,in_pwd,cb);
                reply.writeNoException();
                reply.writeInt(retCode);
                return true;
            }
            case Stub.TRANSACTION_downloadFileLink:
            {
                data.enforceInterface(DESCRIPTOR);
                String in_key = data.readString();
                int in_link_id = data.readInt();
                String in_pwd = data.readString();
                // The fields are a key, an int link id, then two strings, then the callback, in
                // the same order as Proxy.downloadFileLink writes them.
                String in_dest_path = data.readString();
                ICallback cb = ICallback.Stub.asInterface(data.readStrongBinder());
                int retCode = this.downloadFileLink(in_key,in_link_id,in_pwd,in_dest_path,cb);
                reply.writeNoException();
                reply.writeInt(retCode);
                return true;
            }
            case Stub.TRANSACTION_queryAllFileLinks:
            {
                data.enforceInterface(DESCRIPTOR);
                String in_key = data.readString();
                String in_file_path = data.readString();
                ICallback cb = ICallback.Stub.asInterface(data.readStrongBinder());
                int retCode = this.queryAllFileLinks(in_key,in_file_path,cb);
                reply.writeNoException();
                reply.writeInt(retCode);
                return true;
            }
            // Replies with the descriptor for framework interface queries.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }
            // Codes outside 1 to 5 and the framework code go to Binder's default handler.
            return super.onTransact(code, data, reply, flags);

        }
        
        /**
         * Client-side forwarder. Each method builds a request Parcel, performs a blocking
         * transact, and reads back one int, recycling both Parcels in finally.
         */
        private static class Proxy implements IPreSharingService
        {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public int newFileAndCreateFileLink(String in_key,String in_file_paths,String[] arrPaths,ICallback out_cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(in_key);
                    _data.writeString(in_file_paths);
                    _data.writeStringArray(arrPaths);
                    // A null callback is sent as a null binder, which the stub turns back into
                    // null.
                    _data.writeStrongBinder(out_cb != null ? out_cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_newFileAndCreateFileLink, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException has confirmed that no remote exception was
                    // written.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // The return is reached only when the try block finished. A thrown exception skips
                // it after finally has recycled the Parcels.
                return _result;
            }
            
            public int queryFileLinkStatus (String in_key,String in_link_id,ICallback out_cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(IPreSharingService.Stub.DESCRIPTOR);
                    _data.writeString(in_key);
                    _data.writeString(in_link_id);
                    _data.writeStrongBinder(out_cb != null ? out_cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_queryFileLinkStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            public int restoreFileLink (String in_key,int in_link_id,String in_pwd,ICallback out_cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(IPreSharingService.Stub.DESCRIPTOR);
                    _data.writeString(in_key);
                    _data.writeInt(in_link_id);
                    _data.writeString(in_pwd);
                    _data.writeStrongBinder(out_cb != null ? out_cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_restoreFileLink, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            /**
             * Writes five fields plus the callback. Adding or reordering a field here requires the
             * same change in the TRANSACTION_downloadFileLink case.
             */
            public int downloadFileLink (String in_key,int in_link_id,String in_pwd,String in_dest_path,ICallback out_cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(IPreSharingService.Stub.DESCRIPTOR);
                    _data.writeString(in_key);
                    _data.writeInt(in_link_id);
                    _data.writeString(in_pwd);
                    _data.writeString(in_dest_path);
                    _data.writeStrongBinder(out_cb != null ? out_cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_downloadFileLink, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            public int queryAllFileLinks (String in_key,String in_dir_path,ICallback out_cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(IPreSharingService.Stub.DESCRIPTOR);
                    _data.writeString(in_key);
                    _data.writeString(in_dir_path);
                    _data.writeStrongBinder(out_cb != null ? out_cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_queryAllFileLinks, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
