/*
 * Defines a Binder IPC contract for a per-account contact sync and backup service, together with
 * the code that carries each call across processes. On the client side, Stub.asInterface returns
 * either the local service object or a Proxy that writes the interface token and the arguments
 * into a Parcel and calls transact with a fixed code. On the service side, Stub.onTransact checks
 * the token, reads the arguments back in the same order, calls the abstract method the service
 * implements, and for two-way calls writes a no-exception header followed by the result. The Proxy
 * and onTransact must agree on the DESCRIPTOR string, the transaction codes, the argument order
 * and which calls are one-way, so changing one side alone breaks the call.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method takes the account string as its first argument, and it is written first after the
 * interface token. Methods that take an ISyncOperationCallback send its binder along with the
 * call. For the long-returning ones, the Proxy reads the value from the reply parcel, so a remote
 * caller blocks until the service method itself has returned that long.
 */
public interface IContactSyncService
  extends IInterface
{
  /**
   * Through the Proxy this call is one-way, so a remote caller cannot learn whether paging started
   * or failed. When asInterface returned the local Stub object instead, the same call runs
   * directly on the caller's thread and any exception reaches the caller.
   */
  public abstract void beginCloudPaging(String account)
    throws RemoteException;
  
  public abstract void beginLocalPaging(String account)
    throws RemoteException;
  
  /**
   * opid travels as a 64-bit long and is not checked on either side. Through the Proxy the call is
   * one-way, so cancelling an opid the service does not know about raises nothing in the caller.
   */
  public abstract void cancel(String account, long opid)
    throws RemoteException;
  
  /**
   * One-way like cancel. The Bundle may be null, and it is sent after a 1 or 0 presence flag so
   * that the stub can rebuild a null Bundle as null.
   */
  public abstract void cancelConflictedPerson(String account, Bundle bundle)
    throws RemoteException;
  
  /**
   * Two-way: the Proxy blocks in transact until the service method returns its long. A null
   * receiver is sent as a null binder rather than rejected on the client side.
   */
  public abstract long deleteCloudContactsAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long deleteLocalContactsAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getCloudDeletedContactAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getCloudDeletedContactCountAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getCloudDiffContactAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getCloudDiffContactCountAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getCloudFullContactCountAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getCloudNewestContactAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getConflictedContactAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  /**
   * Unlike the Async methods with the same parameters, this returns nothing and the Proxy sends it
   * one-way. The receiver passed here is therefore the only object the service is handed for
   * answering.
   */
  public abstract void getCurrentWorkingStatus(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  /**
   * Takes no receiver. The Proxy waits for the reply and returns the long written by the
   * TRANSACTION_getLastSyncTime case unchanged.
   */
  public abstract long getLastSyncTime(String account)
    throws RemoteException;
  
  public abstract long getLocalDiffContactAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getLocalDiffContactCountAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getLocalFullContactAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getLocalFullContactCountAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getRecordsAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long getSyncStatusAsync(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long importConflictedPersonAsync(String account, Bundle bundle, ISyncOperationCallback receiver)
    throws RemoteException;
  
  /**
   * Booleans cross the wire as an int: the stub writes 1 or 0, and the Proxy treats any nonzero
   * value as true.
   */
  public abstract boolean isBackupAutomatically(String account)
    throws RemoteException;
  
  public abstract boolean isBackupWifiOnly(String account)
    throws RemoteException;
  
  /**
   * rule is passed through as a plain int with no range check in the Proxy or the stub, so any
   * value reaches the implementation.
   */
  public abstract long mergeContactsAsync(String account, int rule, ISyncOperationCallback receiver)
    throws RemoteException;
  
  /**
   * bundle may be null. Each of the three Bundle-taking methods writes a 1 or 0 flag before the
   * Bundle, and the stub reads that flag to decide whether to parse a Bundle at all.
   */
  public abstract long recoveryDeletedContactsAsync(String account, Bundle bundle, ISyncOperationCallback receiver)
    throws RemoteException;
  
  public abstract long recoveryToRecordAsync(String account, String rid, ISyncOperationCallback receiver)
    throws RemoteException;
  
  /**
   * Registration is one-way and returns nothing, while unregProgressReceiver is two-way and
   * returns a boolean. Only removal therefore reports an outcome to a remote caller.
   */
  public abstract void regProgressReceiver(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  /**
   * One-way through the Proxy, like setBackupWifiOnly: transact returns without waiting for the
   * service to apply the value, and nothing is written back.
   */
  public abstract void setBackupAutomatically(String account, boolean auto)
    throws RemoteException;
  
  public abstract void setBackupWifiOnly(String account, boolean wifiOnly)
    throws RemoteException;
  
  public abstract boolean unregProgressReceiver(String account, ISyncOperationCallback receiver)
    throws RemoteException;
  
  /**
   * Service-side base class. An implementation extends it and supplies the 31 interface methods,
   * and onTransact turns each incoming parcel into a call on one of them.
   */
  public static abstract class Stub
    extends Binder
    implements IContactSyncService
  {
    /**
     * Used in attachInterface, queryLocalInterface, enforceInterface, writeInterfaceToken and the
     * interface-descriptor reply. A mismatch makes enforceInterface fail, or stops asInterface
     * from finding the local object.
     */
    private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IContactSyncService";
    /**
     * These numbers are the wire protocol. Each is both the case label in onTransact and the
     * code passed to transact() in Proxy. Renumbering any of them breaks clients built
     * against the old numbers. They run 1 to 31 with no duplicates.
     */
    static final int TRANSACTION_beginCloudPaging = 13;
    static final int TRANSACTION_beginLocalPaging = 14;
    static final int TRANSACTION_cancel = 9;
    static final int TRANSACTION_cancelConflictedPerson = 26;
    static final int TRANSACTION_deleteCloudContactsAsync = 30;
    static final int TRANSACTION_deleteLocalContactsAsync = 31;
    static final int TRANSACTION_getCloudDeletedContactAsync = 17;
    static final int TRANSACTION_getCloudDeletedContactCountAsync = 18;
    static final int TRANSACTION_getCloudDiffContactAsync = 15;
    static final int TRANSACTION_getCloudDiffContactCountAsync = 20;
    static final int TRANSACTION_getCloudFullContactCountAsync = 19;
    static final int TRANSACTION_getCloudNewestContactAsync = 16;
    static final int TRANSACTION_getConflictedContactAsync = 24;
    static final int TRANSACTION_getCurrentWorkingStatus = 3;
    static final int TRANSACTION_getLastSyncTime = 10;
    static final int TRANSACTION_getLocalDiffContactAsync = 11;
    static final int TRANSACTION_getLocalDiffContactCountAsync = 21;
    static final int TRANSACTION_getLocalFullContactAsync = 12;
    static final int TRANSACTION_getLocalFullContactCountAsync = 22;
    static final int TRANSACTION_getRecordsAsync = 27;
    static final int TRANSACTION_getSyncStatusAsync = 4;
    static final int TRANSACTION_importConflictedPersonAsync = 25;
    static final int TRANSACTION_isBackupAutomatically = 6;
    static final int TRANSACTION_isBackupWifiOnly = 8;
    static final int TRANSACTION_mergeContactsAsync = 23;
    static final int TRANSACTION_recoveryDeletedContactsAsync = 29;
    static final int TRANSACTION_recoveryToRecordAsync = 28;
    static final int TRANSACTION_regProgressReceiver = 1;
    static final int TRANSACTION_setBackupAutomatically = 5;
    static final int TRANSACTION_setBackupWifiOnly = 7;
    static final int TRANSACTION_unregProgressReceiver = 2;
    
    /**
     * attachInterface ties this object to DESCRIPTOR. That lets queryLocalInterface on this binder
     * return the object itself, which is how asInterface avoids wrapping a same-process service in
     * a Proxy.
     */
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * Turns a raw IBinder into the interface. For example, a binder obtained in the same process
     * yields the Stub object itself, so calls become plain Java calls with no parceling and no
     * one-way behaviour. A binder from another process yields a new Proxy.
     */
    public static IContactSyncService asInterface(IBinder obj)
    {
      IContactSyncService service;
      // A null binder maps to a null service instead of a Proxy around null, which would fail on
      // its first transact.
      if (obj == null) {
        service = null;
      } else {
        // queryLocalInterface returns the object registered through attachInterface under this
        // descriptor when obj belongs to this process. For a remote binder it returns null, which
        // selects the Proxy branch below.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        // The instanceof check keeps a local object registered under the same descriptor but of
        // another type from being cast, which would throw ClassCastException. Such an object falls
        // through to the Proxy branch.
        if ((iin != null) && ((iin instanceof IContactSyncService))) {
          service = (IContactSyncService)iin;
        } else {
          // A new Proxy is made on each call for a remote binder. Two results for the same binder
          // are different objects, although their asBinder values are the same IBinder.
          service = new Proxy(obj);
        }
      }
      return service;
    }
    
    /**
     * The Stub is its own binder, so passing it to another process sends this object, and
     * asInterface on that side gets a Proxy pointing back here.
     */
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Dispatches on the transaction code. Each case first checks the interface token, then reads
     * the arguments in exactly the order the matching Proxy method wrote them. It calls the
     * abstract method and, only for two-way calls, writes a no-exception header and the result.
     * Returning true tells Binder the code was handled.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // INTERFACE_TRANSACTION answers a query for this binder's descriptor. It writes DESCRIPTOR
      // with no enforceInterface, because the caller asking for the descriptor does not yet send
      // one.
      case INTERFACE_TRANSACTION: 
      {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      case TRANSACTION_regProgressReceiver: 
      {
        // enforceInterface reads the token that writeInterfaceToken put first in the parcel. A
        // parcel built for another interface fails here instead of having its bytes misread as an
        // account string.
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        // readStrongBinder gets the callback binder the Proxy wrote, and
        // ISyncOperationCallback.Stub.asInterface wraps it so the implementation receives a
        // callback object rather than a raw IBinder.
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        // Nothing is written to reply because the Proxy sends this code one-way with a null reply
        // parcel.
        regProgressReceiver(account, receiver);
        return true;
      }
      case TRANSACTION_unregProgressReceiver: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        boolean result = unregProgressReceiver(account, receiver);
        // writeNoException must come before the result, because the Proxy calls readException
        // first. Writing the int first would make readException misread the boolean as an
        // exception header.
        reply.writeNoException();
        // Encoded as 1 or 0. Proxy.unregProgressReceiver maps any nonzero int back to true.
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getCurrentWorkingStatus: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        // One-way like regProgressReceiver, so the status is not returned here. The callback
        // object built above is what the implementation receives to answer through.
        getCurrentWorkingStatus(account, receiver);
        return true;
      }
      case TRANSACTION_getSyncStatusAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        // The long comes straight from the implementation and is written after the no-exception
        // header. The Proxy returns it unchanged.
        long result = getSyncStatusAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_setBackupAutomatically: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        // Any nonzero int becomes true. The Proxy only ever writes 1 or 0, so for example
        // setBackupAutomatically(account, true) arrives here as 1 and becomes true.
        boolean auto = data.readInt() != 0;
        setBackupAutomatically(account, auto);
        return true;
      }
      case TRANSACTION_isBackupAutomatically: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        boolean result = isBackupAutomatically(account);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_setBackupWifiOnly: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        boolean wifiOnly = data.readInt() != 0;
        setBackupWifiOnly(account, wifiOnly);
        return true;
      }
      case TRANSACTION_isBackupWifiOnly: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        boolean result = isBackupWifiOnly(account);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_cancel: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        // readLong must pair with the Proxy's writeLong after the account string. Reading an int
        // here would leave half of opid unread.
        long opid = data.readLong();
        cancel(account, opid);
        return true;
      }
      case TRANSACTION_getLastSyncTime: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        // No binder is read for this code because the Proxy writes only the account string.
        long result = getLastSyncTime(account);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getLocalDiffContactAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getLocalDiffContactAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getLocalFullContactAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getLocalFullContactAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_beginCloudPaging: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        // One-way paging calls read only the account string and write nothing back.
        beginCloudPaging(account);
        return true;
      }
      case TRANSACTION_beginLocalPaging: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        beginLocalPaging(account);
        return true;
      }
      case TRANSACTION_getCloudDiffContactAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getCloudDiffContactAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getCloudNewestContactAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getCloudNewestContactAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getCloudDeletedContactAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getCloudDeletedContactAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getCloudDeletedContactCountAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getCloudDeletedContactCountAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getCloudFullContactCountAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getCloudFullContactCountAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getCloudDiffContactCountAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getCloudDiffContactCountAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getLocalDiffContactCountAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getLocalDiffContactCountAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getLocalFullContactCountAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getLocalFullContactCountAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_mergeContactsAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        // rule is read between the account and the binder, matching the Proxy's write order. The
        // value is passed on with no range check.
        int rule = data.readInt();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = mergeContactsAsync(account, rule, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getConflictedContactAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getConflictedContactAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_importConflictedPersonAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        Bundle bundle;
        // Presence flag: 0 means the caller passed a null Bundle, and any nonzero value means a
        // Bundle follows. For example, a null bundle from the Proxy arrives as 0, bundle stays
        // null, and the next read is the callback binder.
        if (data.readInt() != 0) {
          bundle = Bundle.CREATOR.createFromParcel(data);
        } else {
          bundle = null;
        }
        // The binder is read only after the Bundle has been fully consumed by Bundle.CREATOR,
        // since it sits right behind the Bundle's bytes in the parcel.
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = importConflictedPersonAsync(account, bundle, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_cancelConflictedPerson: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        Bundle bundle;
        if (data.readInt() != 0) {
          // Same flag-then-Bundle layout as importConflictedPersonAsync, but this case reads no
          // binder because the Proxy writes none for it.
          bundle = Bundle.CREATOR.createFromParcel(data);
        } else {
          bundle = null;
        }
        // One-way, so the call ends after handing the Bundle on, and no reply is written.
        cancelConflictedPerson(account, bundle);
        return true;
      }
      case TRANSACTION_getRecordsAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = getRecordsAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_recoveryToRecordAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        // rid is read as a second string right after the account, before the binder, matching the
        // Proxy's write order.
        String rid = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = recoveryToRecordAsync(account, rid, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_recoveryDeletedContactsAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        Bundle bundle;
        if (data.readInt() != 0) {
          // Same flag-then-Bundle decoding as above. The callback binder follows, and then a long
          // is returned.
          bundle = Bundle.CREATOR.createFromParcel(data);
        } else {
          bundle = null;
        }
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = recoveryDeletedContactsAsync(account, bundle, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_deleteCloudContactsAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = deleteCloudContactsAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_deleteLocalContactsAsync: 
      {
        data.enforceInterface(DESCRIPTOR);
        String account = data.readString();
        ISyncOperationCallback receiver = ISyncOperationCallback.Stub.asInterface(data.readStrongBinder());
        long result = deleteLocalContactsAsync(account, receiver);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      default: 
        // Codes not handled above, such as the standard system transactions, go to
        // Binder.onTransact, which decides what to do with them.
        return super.onTransact(code, data, reply, flags);
      }
    }
    
    private static class Proxy
      implements IContactSyncService
    {
      /**
       * The only state a Proxy holds. It is set once in the constructor, and every method sends
       * its transaction through it.
       */
      private IBinder mRemote;
      
      /**
       * Only asInterface creates a Proxy, and it passes a non-null binder that is not local to
       * this process.
       */
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      /**
       * Returns the wrapped remote binder rather than this Proxy, so that passing the interface on
       * sends the real service binder to another process.
       */
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void beginCloudPaging(String account)
        throws RemoteException
      {
        // Parcels come from a pool through obtain. The finally block below returns this one even
        // when transact throws.
        Parcel dataParcel = Parcel.obtain();
        try
        {
          // The token must be written first, since every case in onTransact begins with
          // enforceInterface, which reads it before any argument.
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          // With IBinder.FLAG_ONEWAY there is no reply parcel and the call returns
          // without waiting for the service. The matching stub case writes nothing back, and an
          // exception thrown by the service never reaches this caller.
          this.mRemote.transact(TRANSACTION_beginCloudPaging, dataParcel, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          // Recycling in finally means a RemoteException from a dead remote does not leak the
          // pooled parcel.
          dataParcel.recycle();
        }
      }
      
      public void beginLocalPaging(String account)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          // Same one-way layout as beginCloudPaging: token, account, and no reply parcel.
          this.mRemote.transact(TRANSACTION_beginLocalPaging, dataParcel, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          dataParcel.recycle();
        }
      }
      
      public void cancel(String account, long opid)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          // opid is written after the account as a long, to match the stub's readString followed
          // by readLong.
          dataParcel.writeLong(opid);
          this.mRemote.transact(TRANSACTION_cancel, dataParcel, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          dataParcel.recycle();
        }
      }
      
      public void cancelConflictedPerson(String account, Bundle bundle)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          // A flag of 1 tells the stub to parse a Bundle, and 0 tells it the Bundle was null. The
          // stub checks only for nonzero.
          if (bundle != null)
          {
            dataParcel.writeInt(1);
            bundle.writeToParcel(dataParcel, 0);
          }
          else
          {
            // For a null bundle only the 0 flag is written, so the stub reads no Bundle bytes.
            dataParcel.writeInt(0);
          }
          this.mRemote.transact(TRANSACTION_cancelConflictedPerson, dataParcel, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          dataParcel.recycle();
        }
      }
      
      public long deleteCloudContactsAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        // Two-way calls need a second parcel to receive the exception header and the result
        // written by the stub.
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          // A null receiver becomes a null binder in the parcel, and a non-null one sends its
          // asBinder value.
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          // Flags 0 make this a blocking two-way call: transact returns only after the stub case
          // has written the reply.
          this.mRemote.transact(TRANSACTION_deleteCloudContactsAsync, dataParcel, replyParcel, 0);
          // readException rethrows an exception the service side wrote into the reply. Otherwise
          // it consumes the no-exception header so that readLong lands on the result.
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          // Both parcels are recycled on every path, including after readException throws.
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long deleteLocalContactsAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_deleteLocalContactsAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getCloudDeletedContactAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          // Same shape as deleteCloudContactsAsync. Only the transaction code selects which stub
          // case, and so which service method, runs.
          this.mRemote.transact(TRANSACTION_getCloudDeletedContactAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getCloudDeletedContactCountAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getCloudDeletedContactCountAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getCloudDiffContactAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getCloudDiffContactAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getCloudDiffContactCountAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          // The code here is 20 while the constant name lists the count variants together.
          // Whatever the numbers are, the Proxy and onTransact must use the same constant for each
          // method.
          this.mRemote.transact(TRANSACTION_getCloudDiffContactCountAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getCloudFullContactCountAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getCloudFullContactCountAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getCloudNewestContactAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getCloudNewestContactAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getConflictedContactAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getConflictedContactAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public void getCurrentWorkingStatus(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          // Although a receiver is sent, this call is one-way with a null reply parcel, so a
          // remote caller gets nothing back from transact itself.
          this.mRemote.transact(TRANSACTION_getCurrentWorkingStatus, dataParcel, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          dataParcel.recycle();
        }
      }
      
      public long getLastSyncTime(String account)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          // Only the token and the account are written, no binder, because the stub reads just the
          // account for this code.
          this.mRemote.transact(TRANSACTION_getLastSyncTime, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getLocalDiffContactAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getLocalDiffContactAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getLocalDiffContactCountAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getLocalDiffContactCountAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getLocalFullContactAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getLocalFullContactAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getLocalFullContactCountAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getLocalFullContactCountAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      /**
       * Not declared by IContactSyncService, so code holding the interface type cannot reach it.
       * It returns the constant locally without any transaction.
       */
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public long getRecordsAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getRecordsAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long getSyncStatusAsync(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_getSyncStatusAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long importConflictedPersonAsync(String account, Bundle bundle, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          if (bundle != null)
          {
            dataParcel.writeInt(1);
            // Flags 0 writes the Bundle plainly. Bundle.CREATOR on the stub side reads back what
            // writeToParcel wrote.
            bundle.writeToParcel(dataParcel, 0);
          }
          else
          {
            dataParcel.writeInt(0);
          }
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          // The binder is written after the Bundle or its flag, matching the stub's read of the
          // Bundle before readStrongBinder.
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_importConflictedPersonAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public boolean isBackupAutomatically(String account)
        throws RemoteException
      {
        // result starts false and becomes true only for a nonzero reply int. For example, the stub
        // writing 1 yields true and 0 leaves false.
        boolean result = false;
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          this.mRemote.transact(TRANSACTION_isBackupAutomatically, dataParcel, replyParcel, 0);
          replyParcel.readException();
          // This read must follow readException, because the stub writes the no-exception header
          // before the int.
          int value = replyParcel.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public boolean isBackupWifiOnly(String account)
        throws RemoteException
      {
        boolean result = false;
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          this.mRemote.transact(TRANSACTION_isBackupWifiOnly, dataParcel, replyParcel, 0);
          replyParcel.readException();
          int value = replyParcel.readInt();
          // Any nonzero value counts as true, matching how the stub decodes the boolean that
          // setBackupWifiOnly sends.
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long mergeContactsAsync(String account, int rule, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          // The order (account, rule, then binder) must match case TRANSACTION_mergeContactsAsync in onTransact.
          dataParcel.writeInt(rule);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          // The binder is written last, after rule, as the stub reads it last.
          dataParcel.writeStrongBinder(binder);
          this.mRemote.transact(TRANSACTION_mergeContactsAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long recoveryDeletedContactsAsync(String account, Bundle bundle, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          if (bundle != null)
          {
            dataParcel.writeInt(1);
            bundle.writeToParcel(dataParcel, 0);
          }
          else
          {
            dataParcel.writeInt(0);
          }
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          // Bundle-taking two-way call: token, account, flag and optional Bundle, then binder,
          // then a blocking wait for the long.
          this.mRemote.transact(TRANSACTION_recoveryDeletedContactsAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public long recoveryToRecordAsync(String account, String rid, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          // rid is written after account and before the binder, matching the
          // TRANSACTION_recoveryToRecordAsync case. writeString also accepts null.
          dataParcel.writeString(rid);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          // Blocking call: the long read below is the value the stub wrote after the no-exception
          // header for this code.
          this.mRemote.transact(TRANSACTION_recoveryToRecordAsync, dataParcel, replyParcel, 0);
          replyParcel.readException();
          long result = replyParcel.readLong();
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
      
      public void regProgressReceiver(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          // One-way, so registration failures in the service are not reported to this caller.
          // Compare unregProgressReceiver below, which waits for a boolean.
          this.mRemote.transact(TRANSACTION_regProgressReceiver, dataParcel, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          dataParcel.recycle();
        }
      }
      
      public void setBackupAutomatically(String account, boolean auto)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          // The boolean is sent as 1 or 0, and the stub turns any nonzero int back into true.
          dataParcel.writeInt(auto ? 1 : 0);
          this.mRemote.transact(TRANSACTION_setBackupAutomatically, dataParcel, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          dataParcel.recycle();
        }
      }
      
      public void setBackupWifiOnly(String account, boolean wifiOnly)
        throws RemoteException
      {
        Parcel dataParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          dataParcel.writeInt(wifiOnly ? 1 : 0);
          // One-way, so the Proxy returns before the service has stored the setting, and a later
          // isBackupWifiOnly call is a separate transaction.
          this.mRemote.transact(TRANSACTION_setBackupWifiOnly, dataParcel, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          dataParcel.recycle();
        }
      }
      
      public boolean unregProgressReceiver(String account, ISyncOperationCallback receiver)
        throws RemoteException
      {
        boolean result = false;
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try
        {
          dataParcel.writeInterfaceToken(DESCRIPTOR);
          dataParcel.writeString(account);
          IBinder binder = null;
          if (receiver != null) {
            binder = receiver.asBinder();
          }
          dataParcel.writeStrongBinder(binder);
          // Unlike regProgressReceiver, this waits for the reply, so the caller learns whether the
          // service reported the receiver as removed.
          this.mRemote.transact(TRANSACTION_unregProgressReceiver, dataParcel, replyParcel, 0);
          replyParcel.readException();
          // The stub writes 1 for true and 0 for false, and here any nonzero int becomes true.
          int value = replyParcel.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          replyParcel.recycle();
          dataParcel.recycle();
        }
      }
    }
  }
}
