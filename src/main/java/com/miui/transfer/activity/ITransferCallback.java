/*
 * Defines a binder interface for reporting transfer events across processes. Stub is the receiving
 * side: it turns transaction codes 1 to 4 back into onStartSend, onStartReceive, onProgress and
 * onComplete. Proxy is the calling side: it writes the interface token and the arguments and sends
 * one-way transactions. asInterface returns the local Stub when caller and receiver share a
 * process, and otherwise wraps the binder in a Proxy. The codes and the argument order must stay
 * the same on both sides.
 */
package com.miui.transfer.activity;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITransferCallback
  extends IInterface
{
  public abstract void onComplete()
    throws RemoteException;
  
  public abstract void onProgress(long progress, long total, String current)
    throws RemoteException;
  
  public abstract void onStartReceive()
    throws RemoteException;
  
  public abstract void onStartSend()
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements ITransferCallback
  {
    /**
     * attachInterface registers the descriptor, so queryLocalInterface within the same process
     * returns this object without a Proxy.
     */
    public Stub()
    {
      attachInterface(this, "com.miui.transfer.activity.ITransferCallback");
    }
    
    /**
     * A null binder gives null; a local implementation is returned as is, and anything else is
     * wrapped in a Proxy.
     */
    public static ITransferCallback asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.miui.transfer.activity.ITransferCallback");
      if ((iin != null) && ((iin instanceof ITransferCallback))) {
        return (ITransferCallback)iin;
      }
      return new Proxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Codes 1 to 4 match the Proxy methods, INTERFACE_TRANSACTION returns the descriptor, and
     * unknown codes go to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.miui.transfer.activity.ITransferCallback");
        return true;
      case 1: 
        // enforceInterface checks the token written by Proxy and throws SecurityException on a
        // mismatch.
        data.enforceInterface("com.miui.transfer.activity.ITransferCallback");
        onStartSend();
        return true;
      case 2: 
        data.enforceInterface("com.miui.transfer.activity.ITransferCallback");
        onStartReceive();
        return true;
      case 3: 
        data.enforceInterface("com.miui.transfer.activity.ITransferCallback");
        // The reads go long, long, string, mirroring the order Proxy.onProgress writes them;
        // changing one side alone would misread the values.
        long _arg0 = data.readLong();
        long _arg1 = data.readLong();
        String _arg2 = data.readString();
        onProgress(_arg0, _arg1, _arg2);
        return true;
      case 4: 
        data.enforceInterface("com.miui.transfer.activity.ITransferCallback");
        onComplete();
        return true;
      }
    }
    
    /**
     * Runs in the caller's process and sends each method as a transaction to the remote binder.
     */
    private static class Proxy
      implements ITransferCallback
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void onStartSend()
        throws RemoteException
      {
        // The parcel comes from a pool and is recycled in finally, so it is returned even when
        // transact throws.
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.miui.transfer.activity.ITransferCallback");
          // FLAG_ONEWAY makes the call one-way. There is no reply parcel, the caller does not wait, and
          // errors in the callback are not reported back.
          this.mRemote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
      
      public void onStartReceive()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.miui.transfer.activity.ITransferCallback");
          this.mRemote.transact(2, _data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
      
      public void onProgress(long progress, long total, String current)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.miui.transfer.activity.ITransferCallback");
          // The write order progress, total, current must match the read order in onTransact case
          // 3.
          _data.writeLong(progress);
          _data.writeLong(total);
          _data.writeString(current);
          this.mRemote.transact(3, _data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
      
      public void onComplete()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.miui.transfer.activity.ITransferCallback");
          // Code 4 is the value onTransact dispatches to onComplete.
          this.mRemote.transact(4, _data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          _data.recycle();
        }
      }
    }
  }
}
