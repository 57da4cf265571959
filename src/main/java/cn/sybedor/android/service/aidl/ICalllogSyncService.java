/*
 * Carries call-log sync requests between processes over Android Binder. A client obtains an
 * ICalllogSyncService through Stub.asInterface. In the same process that is the service object
 * itself, so calls are direct; in another process it is a Proxy that packs each call into a Parcel
 * and sends it with IBinder.transact. On the service side Stub.onTransact unpacks that Parcel by
 * transaction code and calls the matching abstract method on the subclass. Proxy and Stub must
 * agree, method by method, on the transaction code, the order of written fields and whether a
 * reply follows.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method takes the account name as its first argument. The Proxy sends the void-returning
 * methods one-way, so a remote caller gets no result and no remote exception from them. Only the
 * receiver callback can report back for those calls.
 */
public interface ICalllogSyncService extends IInterface {

	void regProgressReceiver(String name, ISyncOperationCallback receiver)
			throws RemoteException;

	boolean unregProgressReceiver(String name, ISyncOperationCallback receiver)
			throws RemoteException;

	void getCalllogWorkingStatus(String name, ISyncOperationCallback receiver)
			throws RemoteException;

	long getAccountDevicesAsync(String name, ISyncOperationCallback receiver)
			throws RemoteException;

	void setCalllogBackupAuto(String name, boolean auto) throws RemoteException;

	boolean isCalllogBackupAuto(String name) throws RemoteException;

	long getLastSyncTime(String name) throws RemoteException;

	void setCalllogBackupWifi(String name, boolean wifi) throws RemoteException;

	boolean isCalllogBackupWifi(String name) throws RemoteException;

	long uploadCallLogDiffAsync(String accountName,
			ISyncOperationCallback receiver) throws RemoteException;

	void beginCalllogPaging(String accountName) throws RemoteException;

	long getCloudCallLogAsync(String accountName, int mark, int filter,
			ISyncOperationCallback receiver) throws RemoteException;

	void getLocalCallLog(String accountName, int size,
			ISyncOperationCallback receiver) throws RemoteException;

	long getCalllogSyncStatusAsync(String accountName,
			ISyncOperationCallback receiver) throws RemoteException;

	/**
	 * Sent one-way. The stub reads the long as opid and passes it through unchanged.
	 */
	void cancel(String accountName, long ptr) throws RemoteException;

	public static abstract class Stub extends Binder implements
			ICalllogSyncService {
		/**
		 * The Proxy writes this token first in every call, and each Stub case checks it with
		 * enforceInterface. It is also the answer to INTERFACE_TRANSACTION. Changing it on only
		 * one side makes every call fail the check.
		 */
		private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.ICalllogSyncService";

		/**
		 * These codes are the wire identity of each method, and both Proxy and Stub refer to these
		 * constants. Client and service must therefore be built from matching copies. The first
		 * code, 1, equals IBinder.FIRST_CALL_TRANSACTION, and all fifteen fall inside the range
		 * Binder reserves for user calls.
		 */
		static final int TRANSACTION_regProgressReceiver = 1;

		static final int TRANSACTION_unregProgressReceiver = 2;

		static final int TRANSACTION_getCalllogWorkingStatus = 3;

		static final int TRANSACTION_getAccountDevicesAsync = 4;

		static final int TRANSACTION_setCalllogBackupAuto = 5;

		static final int TRANSACTION_isCalllogBackupAuto = 6;

		static final int TRANSACTION_getLastSyncTime = 7;

		static final int TRANSACTION_setCalllogBackupWifi = 8;

		static final int TRANSACTION_isCalllogBackupWifi = 9;

		static final int TRANSACTION_uploadCallLogDiffAsync = 10;

		static final int TRANSACTION_beginCalllogPaging = 11;

		static final int TRANSACTION_getCloudCallLogAsync = 12;

		static final int TRANSACTION_getLocalCallLog = 13;

		static final int TRANSACTION_getCalllogSyncStatusAsync = 14;

		static final int TRANSACTION_cancel = 15;

		public Stub() {
			// Registering the descriptor lets queryLocalInterface on this binder return this
			// object. That is how asInterface skips the Proxy for callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. It returns the local implementation when the binder
		 * lives in this process and implements the interface. Otherwise it wraps the binder in a
		 * new Proxy, so each call to it with a remote binder allocates a fresh Proxy.
		 */
		public static ICalllogSyncService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof ICalllogSyncService)) {
				return (ICalllogSyncService) iin;
			}
			return new ICalllogSyncService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// Each case reads fields in exactly the order the matching Proxy method wrote them.
			// Reading one field out of order shifts every later read.
			switch (code) {
			// A standard Binder query for the interface name, answered without an interface-token
			// check.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			// One-way transaction: the Proxy passes no reply Parcel, so this case writes nothing
			// to reply and just returns true. Any exception thrown by the implementation is not
			// delivered to the caller.
			case TRANSACTION_regProgressReceiver: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				// A client that passed a null receiver sends a null binder here. What the
				// implementation then gets depends on ISyncOperationCallback.Stub.asInterface.
				ISyncOperationCallback receiver = ISyncOperationCallback.Stub
						.asInterface(data.readStrongBinder());
				this.regProgressReceiver(accountName, receiver);
				return true;
			}

			case TRANSACTION_unregProgressReceiver: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				ISyncOperationCallback receiver = ISyncOperationCallback.Stub
						.asInterface(data.readStrongBinder());

				// Two-way transaction: writeNoException must come before the value, because the
				// Proxy calls readException first and then reads the result. A boolean travels as
				// int 1 or 0.
				boolean _result = this.unregProgressReceiver(accountName,
						receiver);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}

			case TRANSACTION_getCalllogWorkingStatus: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				ISyncOperationCallback receiver = ISyncOperationCallback.Stub
						.asInterface(data.readStrongBinder());
				this.getCalllogWorkingStatus(accountName, receiver);
				return true;
			}

			case TRANSACTION_getAccountDevicesAsync: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				ISyncOperationCallback receiver = ISyncOperationCallback.Stub
						.asInterface(data.readStrongBinder());
				// The long result is written back as is; this stub never inspects or alters it.
				long ptr = this.getAccountDevicesAsync(accountName, receiver);
				reply.writeNoException();
				reply.writeLong(ptr);
				return true;
			}

			case TRANSACTION_setCalllogBackupAuto: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				// Any non-zero int decodes as true, matching the 1/0 the Proxy writes.
				boolean auto = data.readInt() != 0;
				this.setCalllogBackupAuto(accountName, auto);
				return true;
			}

			case TRANSACTION_isCalllogBackupAuto: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				boolean _result = this.isCalllogBackupAuto(accountName);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}

			case TRANSACTION_getLastSyncTime: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				long _result = this.getLastSyncTime(accountName);
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}

			case TRANSACTION_setCalllogBackupWifi: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				boolean wifi = (0 != data.readInt());
				this.setCalllogBackupWifi(accountName, wifi);
				return true;
			}

			case TRANSACTION_isCalllogBackupWifi: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				boolean _result = this.isCalllogBackupWifi(accountName);
				reply.writeNoException();
				reply.writeInt((_result) ? 1 : 0);
				return true;
			}

			// Cases are matched by code, so their order in the switch does not matter.
			case TRANSACTION_beginCalllogPaging: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				beginCalllogPaging(accountName);
				return true;
			}

			case TRANSACTION_uploadCallLogDiffAsync: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				ISyncOperationCallback receiver = ISyncOperationCallback.Stub
						.asInterface(data.readStrongBinder());
				long _result = this.uploadCallLogDiffAsync(accountName, receiver);
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}

			case TRANSACTION_getCloudCallLogAsync: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				// mark is read before filter because the Proxy writes them in that order. Swapping
				// either side silently exchanges the two values.
				int mark = data.readInt();
				int filter = data.readInt();
				ISyncOperationCallback receiver = ISyncOperationCallback.Stub
						.asInterface(data.readStrongBinder());
				long _result = this.getCloudCallLogAsync(accountName, mark,
						filter, receiver);
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}

			case TRANSACTION_getLocalCallLog: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				int size = data.readInt();
				ISyncOperationCallback receiver = ISyncOperationCallback.Stub
						.asInterface(data.readStrongBinder());
				this.getLocalCallLog(accountName, size, receiver);
				return true;
			}

			case TRANSACTION_getCalllogSyncStatusAsync: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				ISyncOperationCallback receiver = ISyncOperationCallback.Stub
						.asInterface(data.readStrongBinder());
				long _result = this.getCalllogSyncStatusAsync(accountName,
						receiver);
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}

			case TRANSACTION_cancel: {
				data.enforceInterface(DESCRIPTOR);
				String accountName = data.readString();
				// cancel is one-way, so an unknown or stale opid produces no error for the caller.
				long opid = data.readLong();
				cancel(accountName, opid);
				return true;
			}
			}
			// Codes not handled above go to Binder's default handling, which covers the
			// system-defined transactions.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICalllogSyncService {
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
			public void regProgressReceiver(String accoutName,
					ISyncOperationCallback receiver) throws RemoteException {
				// One-way call: only a data Parcel is obtained, and transact returns without
				// waiting for the service to run the method.
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accoutName);
					// A null receiver is sent as a null binder rather than skipped, so the field
					// count the Stub expects stays the same.
					_data.writeStrongBinder(receiver != null ? receiver
							.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_regProgressReceiver,
							_data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public boolean unregProgressReceiver(String accountName,
					ISyncOperationCallback receiver) throws RemoteException {
				// Two-way call: transact blocks until the Stub writes the reply.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					_data.writeStrongBinder((receiver != null) ? receiver
							.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_unregProgressReceiver,
							_data, _reply, 0);
					// Rethrows, as the matching exception type here, any exception the Stub
					// recorded in the reply. This must happen before reading the result, which
					// follows it in the Parcel.
					_reply.readException();
					// The Stub writes 1 for true, and any non-zero value is accepted as true.
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void getCalllogWorkingStatus(String name,
					ISyncOperationCallback receiver) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					_data.writeStrongBinder((receiver != null) ? receiver
							.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_getCalllogWorkingStatus,
							_data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public long getAccountDevicesAsync(String accountName,
					ISyncOperationCallback receiver) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					_data.writeStrongBinder(receiver != null ? receiver
							.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_getAccountDevicesAsync,
							_data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setCalllogBackupAuto(String accountName, boolean auto)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					// Booleans have no direct Parcel encoding here, so they are sent as int 1 or
					// 0. For example, auto=false is sent as 0 and decoded by the Stub as false.
					_data.writeInt((auto) ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_setCalllogBackupAuto,
							_data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public boolean isCalllogBackupAuto(String accountName)
					throws RemoteException {
				boolean _result;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					// Blocks until the service answers. If the binder's process has died, transact
					// throws RemoteException and no result is read.
					mRemote.transact(Stub.TRANSACTION_isCalllogBackupAuto,
							_data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long getLastSyncTime(String accout) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accout);
					mRemote.transact(Stub.TRANSACTION_getLastSyncTime, _data,
							_reply, 0);
					_reply.readException();
					// Returns the long exactly as the Stub wrote it; no conversion happens on this
					// side.
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setCalllogBackupWifi(String accoutName, boolean wifi)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accoutName);
					_data.writeInt((wifi) ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_setCalllogBackupWifi,
							_data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public boolean isCalllogBackupWifi(String accountName)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					mRemote.transact(Stub.TRANSACTION_isCalllogBackupWifi,
							_data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long uploadCallLogDiffAsync(String accountName,
					ISyncOperationCallback receiver) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					_data.writeStrongBinder(receiver != null ? receiver
							.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_uploadCallLogDiffAsync,
							_data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void beginCalllogPaging(String accountName)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					// One-way: the caller cannot tell whether or when the service has handled
					// this, apart from any effect it sees later.
					mRemote.transact(Stub.TRANSACTION_beginCalllogPaging,
							_data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}

			}

			@Override
			public long getCloudCallLogAsync(String accountName, int mark,
					int filter, ISyncOperationCallback receiver)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					// The order mark, filter, receiver must match the reads in the Stub's
					// TRANSACTION_getCloudCallLogAsync case.
					_data.writeInt(mark);
					_data.writeInt(filter);
					_data.writeStrongBinder(receiver != null ? receiver
							.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_getCloudCallLogAsync,
							_data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void getLocalCallLog(String accountName, int size,
					ISyncOperationCallback receiver) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					// size is passed through unchanged; any range it must fall in is up to the
					// implementation.
					_data.writeInt(size);
					_data.writeStrongBinder((receiver != null) ? receiver
							.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_getLocalCallLog, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public long getCalllogSyncStatusAsync(String accountName,
					ISyncOperationCallback receiver) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					_data.writeStrongBinder(receiver != null ? receiver
							.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_getCalllogSyncStatusAsync,
							_data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void cancel(String accountName, long ptr)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(accountName);
					_data.writeLong(ptr);
					// One-way, so cancel returns before the service acts on ptr, and the call
					// reports no error if ptr matches nothing.
					mRemote.transact(Stub.TRANSACTION_cancel, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

		}
	}
}
