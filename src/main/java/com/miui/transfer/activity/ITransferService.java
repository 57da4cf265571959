package com.miui.transfer.activity;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of ReceiveService. The descriptor string and codes 1 to 8 must match between
 * Stub and Proxy on both sides.
 */
public interface ITransferService
  extends IInterface
{
  public abstract void send(Intent intent)
    throws RemoteException;
  
  public abstract void startSend()
    throws RemoteException;
  
  public abstract void startReceive()
    throws RemoteException;
  
  public abstract void setCallback(ITransferCallback callback)
    throws RemoteException;
  
  public abstract void stop()
    throws RemoteException;
  
  public abstract int getStatus()
    throws RemoteException;
  
  public abstract int getType()
    throws RemoteException;
  
  public abstract String getLastFilePath()
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements ITransferService
  {
    public Stub()
    {
      attachInterface(this, "com.miui.transfer.activity.ITransferService");
    }
    
    public static ITransferService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.miui.transfer.activity.ITransferService");
      if ((iin != null) && ((iin instanceof ITransferService))) {
        return (ITransferService)iin;
      }
      return new Proxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.miui.transfer.activity.ITransferService");
        return true;
      case 1: 
        data.enforceInterface("com.miui.transfer.activity.ITransferService");
        // A leading 0 stands for a null intent.
        send(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
        reply.writeNoException();
        return true;
      case 2: 
        data.enforceInterface("com.miui.transfer.activity.ITransferService");
        startSend();
        reply.writeNoException();
        return true;
      case 3: 
        data.enforceInterface("com.miui.transfer.activity.ITransferService");
        startReceive();
        reply.writeNoException();
        return true;
      case 4: 
        data.enforceInterface("com.miui.transfer.activity.ITransferService");
        setCallback(ITransferCallback.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case 5: 
        data.enforceInterface("com.miui.transfer.activity.ITransferService");
        stop();
        reply.writeNoException();
        return true;
      case 6: 
        data.enforceInterface("com.miui.transfer.activity.ITransferService");
        int _status = getStatus();
        reply.writeNoException();
        reply.writeInt(_status);
        return true;
      case 7: 
        data.enforceInterface("com.miui.transfer.activity.ITransferService");
        int _type = getType();
        reply.writeNoException();
        reply.writeInt(_type);
        return true;
      case 8: 
        data.enforceInterface("com.miui.transfer.activity.ITransferService");
        String _path = getLastFilePath();
        reply.writeNoException();
        reply.writeString(_path);
        return true;
      }
    }
    
    private static class Proxy
      implements ITransferService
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
      
      public void send(Intent intent)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.miui.transfer.activity.ITransferService");
          if (intent != null) {
            _data.writeInt(1);
            intent.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.mRemote.transact(1, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public void startSend()
        throws RemoteException
      {
        call(2);
      }
      
      public void startReceive()
        throws RemoteException
      {
        call(3);
      }
      
      public void setCallback(ITransferCallback callback)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.miui.transfer.activity.ITransferService");
          _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(4, _data, _reply, 0);
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public void stop()
        throws RemoteException
      {
        call(5);
      }
      
      public int getStatus()
        throws RemoteException
      {
        return call(6).readInt();
      }
      
      public int getType()
        throws RemoteException
      {
        return call(7).readInt();
      }
      
      public String getLastFilePath()
        throws RemoteException
      {
        return call(8).readString();
      }
      
      /**
       * Makes a call without arguments and returns its reply, positioned after the exception
       * header. The caller reads it once; it is not put back in the pool.
       */
      private Parcel call(int code)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.miui.transfer.activity.ITransferService");
          this.mRemote.transact(code, _data, _reply, 0);
          _reply.readException();
          return _reply;
        }
        finally
        {
          _data.recycle();
        }
      }
    }
  }
}
