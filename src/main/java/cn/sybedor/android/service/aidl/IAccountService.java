/*
 * Carries account calls between processes over Binder. A caller wraps a binder with
 * Stub.asInterface and calls the interface methods. For a remote binder that wrapper is a Proxy,
 * which writes the interface token and the arguments into a Parcel in a fixed order and calls
 * transact with the method's code. In the serving process Stub.onTransact checks the token, reads
 * the arguments back in that same order and calls the implementation. Two-way calls then write an
 * exception header and any result into the reply, while one-way calls send no reply Parcel and get
 * nothing back, so caller and service must agree on each method's code, its argument order and
 * whether it is one-way.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Account service: sign-in, accounts on this device, account info and sessions. The sign-in and
 * register calls are one-way, since the service talks to the server inside them, and report
 * through their ICallback; the others block until the service replies.
 */
public interface IAccountService extends IInterface {

    /**
     * Base of the implementation in the serving process: a subclass supplies the interface
     * methods, and Binder hands incoming transactions to onTransact. Because asBinder returns the
     * Stub itself, the same object is the IBinder that can be passed to another process or to
     * IServiceManager.addService.
     */
    public abstract static class Stub extends Binder implements IAccountService {
        /**
         * The interface's full class name: ServiceManager looks services up by it, and
         * enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IAccountService";
        /**
         * Wire codes shared with the other process, in declaration order. Keep them stable.
         */
        static final int TRANSACTION_getCurrentAccount = 1;
        static final int TRANSACTION_getAccountList = 2;
        static final int TRANSACTION_getWebToken = 3;
        static final int TRANSACTION_setCurrentAccount = 4;
        static final int TRANSACTION_register = 5;
        static final int TRANSACTION_registerByPhoneNumber = 6;
        static final int TRANSACTION_requestRegMobileCode = 7;
        static final int TRANSACTION_isLogined = 8;
        static final int TRANSACTION_login = 9;
        static final int TRANSACTION_loginByQQ = 10;
        static final int TRANSACTION_loginBySinaWeibo = 11;
        static final int TRANSACTION_initOathAccount = 12;
        static final int TRANSACTION_initAccount = 13;
        static final int TRANSACTION_logout = 14;
        static final int TRANSACTION_delete = 15;
        static final int TRANSACTION_requestRegisterSms = 16;
        static final int TRANSACTION_tryRegisterbySms = 17;
        static final int TRANSACTION_changePassword = 18;
        static final int TRANSACTION_getUserDataSize = 19;
        static final int TRANSACTION_cleanUserData = 20;
        static final int TRANSACTION_updateUserInfo = 21;
        static final int TRANSACTION_getUserInfo = 22;
        static final int TRANSACTION_getUserSession = 23;
        static final int TRANSACTION_registAuthExpiredListener = 24;
        static final int TRANSACTION_unregistAuthExpiredListener = 25;
        static final int TRANSACTION_registAccountListener = 26;
        static final int TRANSACTION_unregistAccountListener = 27;
        static final int TRANSACTION_checkin = 28;
        static final int TRANSACTION_bindAccount = 29;
        static final int TRANSACTION_assignNewToken = 30;
        static final int TRANSACTION_bindMobile = 31;
        static final int TRANSACTION_deleteSessions = 32;
        static final int TRANSACTION_authorizedToOther = 33;
        static final int TRANSACTION_sendWeiboAfterSign = 34;
        static final int TRANSACTION_loginByXiaomi = 35;
        static final int TRANSACTION_requestMergeAccount = 36;
        static final int TRANSACTION_loadPortrait = 37;
        static final int TRANSACTION_uploadPortrait = 38;

        /**
         * attachInterface binds this object to DESCRIPTOR, which is what lets queryLocalInterface
         * in asInterface find it when caller and service share a process, so such calls reach the
         * implementation without any Parcel.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in, null out. A local binder yields the object itself; a remote one gets a Proxy.
         */
        public static IAccountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface gives the object attached under this exact descriptor, or null
            // for a binder from another process; a null fails the instanceof test and falls
            // through to a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAccountService) {
                return (IAccountService) iin;
            }
            // A Proxy is made only for a binder whose object is not attached here. On a local Stub
            // the methods are plain Java calls in the caller's thread, so FLAG_ONEWAY plays no
            // part there and even the one-way methods run to their end before returning. Each
            // asInterface call builds a new Proxy, but all of them wrap the same binder and so
            // reach the same service.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the binder that crosses processes, so no separate IBinder is
            // kept.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Runs in the serving process for each incoming call. Every case but
            // INTERFACE_TRANSACTION starts with enforceInterface, which throws SecurityException
            // when the token written by the caller is not DESCRIPTOR, so a parcel meant for
            // another interface is rejected before any argument is read. Returning true tells
            // Binder the code was handled.
            switch (code) {
            // writeNoException must come before the result: the Proxy's readException consumes
            // that header first and only then calls readString, so the order here and there has to
            // match. A null name is written as null and read back as null.
            case TRANSACTION_getCurrentAccount: {
                data.enforceInterface(DESCRIPTOR);
                String _result = getCurrentAccount();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case TRANSACTION_getAccountList: {
                data.enforceInterface(DESCRIPTOR);
                Result _result = getAccountList();
                reply.writeNoException();
                // A Parcelable result is preceded by a presence flag: 1 followed by the object's
                // own writeToParcel, or 0 alone for null. The Proxy reads the flag first and calls
                // Result.CREATOR only on 1, so a null list reaches the caller as null rather than
                // as an empty object.
                if (null != _result) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                    // return value.
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // One-way: the Proxy sends this code with FLAG_ONEWAY and no reply Parcel, so this
            // case writes nothing back, not even the exception header, and the caller can learn
            // the outcome only through the callback rebuilt here from the received binder.
            case TRANSACTION_getWebToken: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                getWebToken(account, callback);
                return true;
            }
            // Two-way with no result: the reply carries only the exception header, so the caller
            // stays blocked until setCurrentAccount has returned here, and an exception it throws
            // is sent back and rethrown on the caller's side.
            case TRANSACTION_setCurrentAccount: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                setCurrentAccount(account);
                reply.writeNoException();
                return true;
            }
            // The arguments are read in the order the Proxy wrote them: account, password, then
            // the callback binder. Changing the order on one side only would, for example, hand
            // the password to the account parameter.
            case TRANSACTION_register: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String password = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                register(account, password, callback);
                return true;
            }
            case TRANSACTION_registerByPhoneNumber: {
                data.enforceInterface(DESCRIPTOR);
                String phoneNumber = data.readString();
                String password = data.readString();
                // Named _code only because code is already the transaction-code parameter of
                // onTransact; it is the third string the Proxy wrote, after phoneNumber and
                // password.
                String _code = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                registerByPhoneNumber(phoneNumber, password, _code, callback);
                return true;
            }
            // One-way like register: after the phone number only the callback binder follows, and
            // no reply is written.
            case TRANSACTION_requestRegMobileCode: {
                data.enforceInterface(DESCRIPTOR);
                String phoneNumber = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                requestRegMobileCode(phoneNumber, callback);
                return true;
            }
            case TRANSACTION_isLogined: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // Booleans travel as ints: the Proxy writes 1 or 0 and any non-zero value counts
                // as true here. The answer goes back the same way, so true is sent as 1 and the
                // Proxy turns the 1 back into true.
                boolean checkExpired = (0 != data.readInt());
                boolean _result = isLogined(account, checkExpired);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            // One-way, with the active flag sent as an int between password and callback. Since
            // nothing is written to a reply, an exception thrown by login cannot be rethrown to
            // the caller through this call.
            case TRANSACTION_login: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String password = data.readString();
                boolean active = (0 != data.readInt());
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                login(account, password, active, callback);
                return true;
            }
            // Same one-way layout as login, with two tokens in place of the password: account,
            // qqToken, openId, the active flag, then the callback.
            case TRANSACTION_loginByQQ: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String qqToken = data.readString();
                String openId = data.readString();
                boolean active = (0 != data.readInt());
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                loginByQQ(account, qqToken, openId, active, callback);
                return true;
            }
            // One-way; read as account, weiboToken, uId, active flag, then callback, mirroring the
            // Proxy's writes.
            case TRANSACTION_loginBySinaWeibo: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String weiboToken = data.readString();
                String uId = data.readString();
                boolean active = (0 != data.readInt());
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                loginBySinaWeibo(account, weiboToken, uId, active, callback);
                return true;
            }
            // Eight values in a fixed order: five strings, isRoot, active, then the callback.
            // Unlike initAccount just below, which takes the same first seven values, this call is
            // one-way and writes no reply.
            case TRANSACTION_initOathAccount: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String appKey = data.readString();
                String appSecret = data.readString();
                String tokenKey = data.readString();
                String tokenSecret = data.readString();
                boolean isRoot = (0 != data.readInt());
                boolean active = (0 != data.readInt());
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                initOathAccount(account, appKey, appSecret, tokenKey, tokenSecret, isRoot, active, callback);
                return true;
            }
            // Two-way counterpart of initOathAccount without a callback: the caller blocks until
            // initAccount returns and receives any exception it throws through the header written
            // after it.
            case TRANSACTION_initAccount: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String appKey = data.readString();
                String appSecret = data.readString();
                String key = data.readString();
                String secret = data.readString();
                boolean isRoot = (0 != data.readInt());
                boolean active = (0 != data.readInt());
                initAccount(account, appKey, appSecret, key, secret, isRoot, active);
                reply.writeNoException();
                return true;
            }
            // Takes a callback yet is two-way: the caller waits for writeNoException here, that is
            // until logout has returned, and the callback binder is passed along as well.
            case TRANSACTION_logout: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                logout(account, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_delete: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                delete(account, callback);
                reply.writeNoException();
                return true;
            }
            // The only argument is the callback, and the call is two-way, whereas tryRegisterbySms
            // just below is one-way; the Proxy's flags and the presence of writeNoException must
            // agree for each code.
            case TRANSACTION_requestRegisterSms: {
                data.enforceInterface(DESCRIPTOR);
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                requestRegisterSms(callback);
                reply.writeNoException();
                return true;
            }
            // One-way: no exception header follows, matching the Proxy's FLAG_ONEWAY.
            case TRANSACTION_tryRegisterbySms: {
                data.enforceInterface(DESCRIPTOR);
                String peerNumber = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                tryRegisterbySms(peerNumber, callback);
                return true;
            }
            case TRANSACTION_changePassword: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String oldPassword = data.readString();
                String newPassword = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                changePassword(account, oldPassword, newPassword, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getUserDataSize: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // The size travels as a 64-bit long through writeLong and readLong, so values
                // above the int range keep their full value.
                long _result = getUserDataSize(account);
                reply.writeNoException();
                reply.writeLong(_result);
                return true;
            }
            case TRANSACTION_cleanUserData: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // safeClean arrives as 1 or 0; any non-zero value means true.
                boolean safeClean = (0 != data.readInt());
                cleanUserData(account, safeClean);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_updateUserInfo: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                updateUserInfo(account, callback);
                reply.writeNoException();
                return true;
            }
            // Same presence flag as getAccountList: 1 followed by the UserInfo's fields, or 0 when
            // getUserInfo returns null.
            case TRANSACTION_getUserInfo: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                UserInfo _result = getUserInfo(account);
                reply.writeNoException();
                if (null != _result) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_getUserSession: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String[] _result = getUserSession(account);
                reply.writeNoException();
                // writeStringArray writes the length and then each string, or -1 for a null array;
                // the Proxy reads it with createStringArray, which gives null for -1 and a new
                // array otherwise, so an empty array stays empty rather than turning null.
                reply.writeStringArray(_result);
                return true;
            }
            case TRANSACTION_registAuthExpiredListener: {
                data.enforceInterface(DESCRIPTOR);
                // For a listener from another process, the object received here is a wrapper made
                // during this call, so the listener later passed to unregistAuthExpiredListener
                // may be a different object around the same binder; asBinder on both gives the
                // binder the two share.
                IAuthExpiredListener listener = IAuthExpiredListener.Stub.asInterface(data.readStrongBinder());
                registAuthExpiredListener(listener);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_unregistAuthExpiredListener: {
                data.enforceInterface(DESCRIPTOR);
                IAuthExpiredListener listener = IAuthExpiredListener.Stub.asInterface(data.readStrongBinder());
                unregistAuthExpiredListener(listener);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_registAccountListener: {
                data.enforceInterface(DESCRIPTOR);
                // Same handling as the auth-expired listener: the binder is rebuilt into an
                // IAccountListener and the call is two-way.
                IAccountListener listener = IAccountListener.Stub.asInterface(data.readStrongBinder());
                registAccountListener(listener);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_unregistAccountListener: {
                data.enforceInterface(DESCRIPTOR);
                IAccountListener listener = IAccountListener.Stub.asInterface(data.readStrongBinder());
                unregistAccountListener(listener);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_checkin: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                checkin(account, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_bindAccount: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String bindAccount = data.readString();
                String password = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                bindAccount(account, bindAccount, password, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_assignNewToken: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                assignNewToken(account, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_bindMobile: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String mobile = data.readString();
                String password = data.readString();
                String _code = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                bindMobile(account, mobile, password, _code, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_deleteSessions: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                // Three flags read in the order deleteCurrent, deleteBroswer, deleteApi; swapping
                // two of them on one side only would swap their meanings.
                boolean deleteCurrent = (0 != data.readInt());
                boolean deleteBroswer = (0 != data.readInt());
                boolean deleteApi = (0 != data.readInt());
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                deleteSessions(account, deleteCurrent, deleteBroswer, deleteApi, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_authorizedToOther: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String withAccount = data.readString();
                // expiresTime is read as a 64-bit long between the second string and the callback,
                // as the Proxy wrote it.
                long expiresTime = data.readLong();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                authorizedToOther(account, withAccount, expiresTime, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_sendWeiboAfterSign: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String weiboKey = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                sendWeiboAfterSign(account, weiboKey, callback);
                reply.writeNoException();
                return true;
            }
            // One-way: account, token, active flag, callback, and no reply.
            case TRANSACTION_loginByXiaomi: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String xiaomiToken = data.readString();
                boolean active = (0 != data.readInt());
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                loginByXiaomi(account, xiaomiToken, active, callback);
                return true;
            }
            // One-way: only the account and the callback binder, and no reply written.
            case TRANSACTION_requestMergeAccount: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                requestMergeAccount(account, callback);
                return true;
            }
            // Two-way even though it only hands over a url and a callback; the caller blocks until
            // loadPortrait returns.
            case TRANSACTION_loadPortrait: {
                data.enforceInterface(DESCRIPTOR);
                String url = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                loadPortrait(url, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_uploadPortrait: {
                data.enforceInterface(DESCRIPTOR);
                String account = data.readString();
                String path = data.readString();
                ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                uploadPortrait(account, path, callback);
                reply.writeNoException();
                return true;
            }
            // System code asking which interface a binder serves; answered with DESCRIPTOR alone,
            // with no enforceInterface and no exception header.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            }
            // Codes not matched above go to Binder's own onTransact, which handles its system
            // codes and reports any other code as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAccountService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IAccountService; it gives the same DESCRIPTOR the Stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getCurrentAccount() throws RemoteException {
                // Pattern of the two-way calls: take a data and a reply Parcel from the pool,
                // write DESCRIPTOR first so enforceInterface on the other side passes, call
                // transact with flags 0, which blocks until the Stub returns, then let
                // readException rethrow an exception the Stub sent before reading any result. The
                // finally block recycles both parcels even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentAccount, _data, _reply, 0);
                    _reply.readException();
                    // The result is copied out inside try, since the reply goes back to the pool
                    // in finally.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Result getAccountList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Result _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAccountList, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag the Stub wrote: on 0 the result is null and nothing
                    // more is read; on 1, Result.CREATOR rebuilds the object from the bytes that
                    // follow.
                    if (0 != _reply.readInt()) {
                        _result = Result.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getWebToken(String account, ICallback callback) throws RemoteException {
                // Pattern of the one-way calls: no reply Parcel is taken, and transact gets null
                // for it with FLAG_ONEWAY, so the call returns once Binder has accepted the data,
                // without waiting for the service. Nothing is read back and no exception from the
                // service is rethrown; only the data Parcel needs recycling.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // A null callback is sent as a null binder rather than failing here.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getWebToken, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void setCurrentAccount(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(Stub.TRANSACTION_setCurrentAccount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void register(String account, String password, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as account, password, callback, the order in which the Stub's
                    // register case reads them.
                    _data.writeString(account);
                    _data.writeString(password);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_register, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void registerByPhoneNumber(String phoneNumber, String password, String code, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(phoneNumber);
                    _data.writeString(password);
                    // Third string, read on the other side into _code.
                    _data.writeString(code);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerByPhoneNumber, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void requestRegMobileCode(String phoneNumber, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(phoneNumber);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_requestRegMobileCode, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean isLogined(String account, boolean checkExpired) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeInt(checkExpired ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_isLogined, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int from the Stub counts as true, matching its 1 or 0 encoding.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void login(String account, String password, boolean active, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(password);
                    // The flag goes as 1 or 0 after the password and before the callback.
                    _data.writeInt(active ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_login, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void loginByQQ(String account, String qqToken, String openId, boolean active, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(qqToken);
                    _data.writeString(openId);
                    _data.writeInt(active ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_loginByQQ, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void loginBySinaWeibo(String account, String weiboToken, String uId, boolean active, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(weiboToken);
                    _data.writeString(uId);
                    _data.writeInt(active ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_loginBySinaWeibo, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void initOathAccount(String account, String appKey, String appSecret, String tokenKey, String tokenSecret, boolean isRoot, boolean active, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order here, five strings, isRoot, active, then callback, is the
                    // only thing tying each value to its parameter on the other side.
                    _data.writeString(account);
                    _data.writeString(appKey);
                    _data.writeString(appSecret);
                    _data.writeString(tokenKey);
                    _data.writeString(tokenSecret);
                    _data.writeInt(isRoot ? 1 : 0);
                    _data.writeInt(active ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_initOathAccount, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void initAccount(String account, String appKey, String appSecret, String key, String secret, boolean isRoot, boolean active) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(appKey);
                    _data.writeString(appSecret);
                    _data.writeString(key);
                    _data.writeString(secret);
                    _data.writeInt(isRoot ? 1 : 0);
                    _data.writeInt(active ? 1 : 0);
                    // Flags 0 and a reply Parcel make this call wait, unlike initOathAccount
                    // above, which sends the same first seven values one-way.
                    mRemote.transact(Stub.TRANSACTION_initAccount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logout(String account, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Two-way despite the callback: the call returns only after the Stub has run
                    // logout and written the exception header.
                    mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void delete(String account, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_delete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestRegisterSms(ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Two-way, while tryRegisterbySms below goes one-way with FLAG_ONEWAY.
                    mRemote.transact(Stub.TRANSACTION_requestRegisterSms, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void tryRegisterbySms(String peerNumber, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(peerNumber);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // One-way: no reply Parcel, so the method returns before the service acts.
                    mRemote.transact(Stub.TRANSACTION_tryRegisterbySms, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void changePassword(String account, String oldPassword, String newPassword, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(oldPassword);
                    _data.writeString(newPassword);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_changePassword, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getUserDataSize(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(Stub.TRANSACTION_getUserDataSize, _data, _reply, 0);
                    _reply.readException();
                    // Reads the 64-bit value the Stub wrote with writeLong.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void cleanUserData(String account, boolean safeClean) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeInt(safeClean ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_cleanUserData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateUserInfo(String account, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_updateUserInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public UserInfo getUserInfo(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                UserInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(Stub.TRANSACTION_getUserInfo, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        // Only on a presence flag of 1 does UserInfo.CREATOR read the object;
                        // otherwise the result is null.
                        _result = UserInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String[] getUserSession(String account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    mRemote.transact(Stub.TRANSACTION_getUserSession, _data, _reply, 0);
                    _reply.readException();
                    // createStringArray gives null when the Stub wrote a null array, else a new
                    // array of the length it wrote.
                    _result = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The listener crosses as its binder; a null listener is sent as a null
                    // binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registAuthExpiredListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregistAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregistAuthExpiredListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registAccountListener(IAccountListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registAccountListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregistAccountListener(IAccountListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregistAccountListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void checkin(String account, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_checkin, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void bindAccount(String account, String bindAccount, String password, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(bindAccount);
                    _data.writeString(password);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_bindAccount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void assignNewToken(String account, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_assignNewToken, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void bindMobile(String account, String mobile, String password, String code, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(mobile);
                    _data.writeString(password);
                    _data.writeString(code);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_bindMobile, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteSessions(String account, boolean deleteCurrent, boolean deleteBroswer, boolean deleteApi, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    // The three booleans go as 1 or 0 in parameter order, which the Stub's
                    // deleteSessions case reads back in the same order.
                    _data.writeInt(deleteCurrent ? 1 : 0);
                    _data.writeInt(deleteBroswer ? 1 : 0);
                    _data.writeInt(deleteApi ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_deleteSessions, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void authorizedToOther(String account, String withAccount, long expiresTime, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(withAccount);
                    // The long goes between the two strings and the callback, the slot in which
                    // the Stub reads it.
                    _data.writeLong(expiresTime);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_authorizedToOther, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendWeiboAfterSign(String account, String weiboKey, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(weiboKey);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sendWeiboAfterSign, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void loginByXiaomi(String account, String xiaomiToken, boolean active, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(xiaomiToken);
                    _data.writeInt(active ? 1 : 0);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // One-way, as are the other login calls.
                    mRemote.transact(Stub.TRANSACTION_loginByXiaomi, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void requestMergeAccount(String account, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // One-way: returns before the service has handled the request.
                    mRemote.transact(Stub.TRANSACTION_requestMergeAccount, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void loadPortrait(String url, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Waits for the reply even though only a url and a callback are sent.
                    mRemote.transact(Stub.TRANSACTION_loadPortrait, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void uploadPortrait(String account, String path, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(path);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Two-way, like loadPortrait.
                    mRemote.transact(Stub.TRANSACTION_uploadPortrait, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Two-way; the name comes back as sent, null included.
     */
    public String getCurrentAccount() throws RemoteException;

    public Result getAccountList() throws RemoteException;

    /**
     * Through a Proxy this returns before the service has run, so any token it produces can only
     * reach the caller through callback.
     */
    public void getWebToken(String account, ICallback callback) throws RemoteException;

    public void setCurrentAccount(String account) throws RemoteException;

    public void register(String account, String password, ICallback callback) throws RemoteException;

    public void registerByPhoneNumber(String phoneNumber, String password, String code, ICallback callback) throws RemoteException;

    public void requestRegMobileCode(String phoneNumber, ICallback callback) throws RemoteException;

    /**
     * Both checkExpired and the answer cross as 1 or 0.
     */
    public boolean isLogined(String account, boolean checkExpired) throws RemoteException;

    public void login(String account, String password, boolean active, ICallback callback) throws RemoteException;

    public void loginByQQ(String account, String qqToken, String openId, boolean active, ICallback callback) throws RemoteException;

    public void loginBySinaWeibo(String account, String weiboToken, String uId, boolean active, ICallback callback) throws RemoteException;

    public void initOathAccount(String account, String appKey, String appSecret, String tokenKey, String tokenSecret, boolean isRoot, boolean active, ICallback callback) throws RemoteException;

    /**
     * Returns only after the service's initAccount has returned, and rethrows an exception the
     * service reported.
     */
    public void initAccount(String account, String appKey, String appSecret, String key, String secret, boolean isRoot, boolean active) throws RemoteException;

    public void logout(String account, ICallback callback) throws RemoteException;

    public void delete(String account, ICallback callback) throws RemoteException;

    public void requestRegisterSms(ICallback callback) throws RemoteException;

    public void tryRegisterbySms(String peerNumber, ICallback callback) throws RemoteException;

    public void changePassword(String account, String oldPassword, String newPassword, ICallback callback) throws RemoteException;

    public long getUserDataSize(String account) throws RemoteException;

    public void cleanUserData(String account, boolean safeClean) throws RemoteException;

    public void updateUserInfo(String account, ICallback callback) throws RemoteException;

    /**
     * Null when the service returns null, which the presence flag 0 carries across.
     */
    public UserInfo getUserInfo(String account) throws RemoteException;

    /**
     * A null array from the service arrives as null and an empty one as an empty array.
     */
    public String[] getUserSession(String account) throws RemoteException;

    /**
     * Two-way, so the caller waits until the service has taken the listener; a null listener
     * crosses as a null binder.
     */
    public void registAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException;

    public void unregistAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException;

    public void registAccountListener(IAccountListener listener) throws RemoteException;

    public void unregistAccountListener(IAccountListener listener) throws RemoteException;

    public void checkin(String account, ICallback callback) throws RemoteException;

    public void bindAccount(String account, String bindAccount, String password, ICallback callback) throws RemoteException;

    public void assignNewToken(String account, ICallback callback) throws RemoteException;

    public void bindMobile(String account, String mobile, String password, String code, ICallback callback) throws RemoteException;

    /**
     * The flags cross in the order deleteCurrent, deleteBroswer, deleteApi, each as 1 or 0.
     */
    public void deleteSessions(String account, boolean deleteCurrent, boolean deleteBroswer, boolean deleteApi, ICallback callback) throws RemoteException;

    public void authorizedToOther(String account, String withAccount, long expiresTime, ICallback callback) throws RemoteException;

    public void sendWeiboAfterSign(String account, String weiboKey, ICallback callback) throws RemoteException;

    /**
     * One-way through a Proxy: returns without waiting, and no exception from the service reaches
     * the caller.
     */
    public void loginByXiaomi(String account, String xiaomiToken, boolean active, ICallback callback) throws RemoteException;

    public void requestMergeAccount(String account, ICallback callback) throws RemoteException;

    public void loadPortrait(String url, ICallback callback) throws RemoteException;

    public void uploadPortrait(String account, String path, ICallback callback) throws RemoteException;
}
