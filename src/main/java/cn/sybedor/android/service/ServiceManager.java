/*
 * Gives a process access to a registry that maps names to service binders. In a process whose name
 * differs from the package name, it builds a local ServiceManagerNative at once. In the main
 * process, it binds to KscService and gets an IServiceManager proxy later through
 * mServiceConnection. Callers can block in waitReady or queue work with callAfterReady; the queue
 * is drained under the instance lock when the connection arrives. Looked-up binders are cached by
 * interface class name, and the cache is emptied on every connect and disconnect.
 */
package cn.sybedor.android.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.utils.JavaCalls;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ServiceManager {
	
	public static final String ACTION_BIND_SERVICE = "bindServiceManager";
	
	private static final String LOG_TAG = "ServiceManager";
	
	public static interface Callback{
		void onServiceReady(ServiceManager manager);
	}
	
	public static interface ServiceCallback {
		void onServiceConnected();
		void onServiceDisconnected();
	}
	
	private final Context mContext;
	/**
	 * Volatile so that waitReady and callAfterReady can read it without a lock and still see the
	 * value set on connect. In the main process it is null until connected and becomes null again
	 * on disconnect.
	 */
	private volatile IServiceManager mIServiceManager;
	/**
	 * Keyed by interface class name and guarded by its own monitor rather than the instance lock.
	 */
	private final HashMap<String, IBinder> mCache = new HashMap<String, IBinder>();
	/**
	 * Holds callbacks that arrived before a connection, guarded by the instance lock;
	 * onServiceConnected runs them in the order they were added.
	 */
	private final LinkedList<Callback> mFunCallbacks = new LinkedList<Callback>();
	/**
	 * Set by onServiceDisconnected so that the next callAfterReady binds again; read and written
	 * under the instance lock.
	 */
	private boolean mDisconnected;
	/**
	 * Only assigned on the binding path, so it stays null in a process that builds its registry
	 * locally.
	 */
	private ServiceCallback mCallback;
	
	public ServiceManager(Context context, ServiceCallback callback){
		mContext = context;
		// true when running in a process other than the main package process (the service process)
		boolean remote = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> serves = am.getRunningAppProcesses();
		int pid = android.os.Process.myPid();
		ActivityManager.RunningAppProcessInfo info = null;
		// Finds this process's entry by pid; if none matches, remote stays false and the binding
		// path is taken.
		for(ActivityManager.RunningAppProcessInfo serv : serves){
			if(serv.pid == pid){
				info = serv;
				break;
			}
		}
		if(info != null){
			remote = !TextUtils.equals(info.processName, context.getPackageName());
			Log.v(LOG_TAG, "Process: " + info.processName + " started");
		}
		if(remote){
			// The registry is a plain local object, so nothing is bound and no connection
			// callbacks ever fire here.
			mIServiceManager = new ServiceManagerNative(context);
		}else{
			mCallback = callback;
			Intent intent = new Intent(context, KscService.class)
								.setAction(ACTION_BIND_SERVICE);
			// Binding is asynchronous: mIServiceManager stays null until onServiceConnected runs.
			context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			mDisconnected = false;
		}
	}
	
	/**
	 * Every service operation goes through this check, which throws IllegalStateException both
	 * before the first connection and once the manager's binder is no longer alive.
	 */
	private IServiceManager getIServiceManager(){
		IServiceManager im = mIServiceManager;
		if(im == null)
			throw new IllegalStateException("ServiceManagerService not conneceted.");
		IBinder impIm = im.asBinder();
		if(impIm == null || !impIm.isBinderAlive())
			throw new IllegalStateException("ServiceManager has dead.");
		return im;
	}
	
	public IServiceManager getNative(){
		return getIServiceManager();
	}
	
	/**
	 * Wakes every 50 ms to recheck the field, or earlier when onServiceConnected calls notifyAll.
	 * There is no timeout; it returns only once a manager is set or it is interrupted, and an
	 * interruption is logged and rethrown.
	 */
	public void waitReady() throws InterruptedException{
		try{
			while(true){
				IServiceManager im = mIServiceManager;
				if(im == null){
					synchronized (this) {
					    wait(50);
					}
				}else
					break;
			}
		}catch (InterruptedException e) {
			Log.w(LOG_TAG, "Meet exception in waitReady.", e);
			throw e;
		} 
	}

	/**
	 * A null callback is ignored. If connected, the callback runs right away on the caller's
	 * thread; otherwise it is queued and later runs on the thread that delivers
	 * onServiceConnected. A dead manager binder throws instead.
	 */
	public void callAfterReady(Callback callback){
		if(callback == null)
			return;
		
		IServiceManager im = mIServiceManager;
		if(im != null){
			IBinder impIm = im.asBinder();
			if(impIm == null || !impIm.isBinderAlive())
				throw new IllegalStateException("ServiceManager has dead.");
			callback.onServiceReady(this);
		}else 
			synchronized (this) {
				// Re-read under the lock: onServiceConnected sets the field and drains the queue
				// while holding this same lock, so a callback queued here cannot be missed.
				im = mIServiceManager;
				if(im != null){
					IBinder impIm = im.asBinder();
					if(impIm == null || !impIm.isBinderAlive())
						throw new IllegalStateException("ServiceManager has dead.");
					callback.onServiceReady(this);
				}else{
					// After a disconnect, the first caller binds again and clears the flag, so
					// callbacks queued after it do not bind again.
					if(mDisconnected){
			            Intent intent = new Intent(mContext, KscService.class)
			                                .setAction(ACTION_BIND_SERVICE);
			            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			            mDisconnected = false;
					}
					mFunCallbacks.add(callback);
				}
		}
	}
	
	/**
	 * Only removes a callback that is still queued; one that has already run is unaffected.
	 */
	public synchronized void cancalCallback(Callback callback){
		mFunCallbacks.remove(callback);
	}
	
	/**
	 * Registers the binder under its own interface descriptor. A RemoteException is logged and
	 * swallowed, but the IllegalStateException from getIServiceManager reaches the caller.
	 */
	public void addService(IBinder binder){
		try {
			getIServiceManager().addService(
					binder.getInterfaceDescriptor(),
					binder);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "error in addService" , e);
		}
	}
	
	/**
	 * Only the local registry can be cleared; on the binding path the manager is a proxy, so this
	 * throws.
	 */
	public void cleanAll(){
		IServiceManager im = getIServiceManager();
		if(im instanceof ServiceManagerNative)
			((ServiceManagerNative)im).clearAll();
		else
			throw new UnsupportedOperationException("Only call this method in Service Porcess");
	}
	
	/**
	 * Reuses a cached binder only while it is alive, otherwise asks the manager and caches the
	 * answer even when it is null. Returns null for a null class or after a RemoteException. The
	 * remote call is made while holding mCache, so concurrent lookups wait for one another.
	 */
	public <T extends IInterface> IBinder getServiceBinder(Class<T> cla){
		IBinder ibinder = null;
		try{
			if(cla != null){
				String name = cla.getName();

				synchronized (mCache) {
					ibinder = mCache.get(name);
					if(ibinder != null && !ibinder.isBinderAlive())
						ibinder = null;
					if(ibinder == null){
						ibinder = getIServiceManager().getService(name);
						mCache.put(name, ibinder);
					}
				}
			}
		}catch(RemoteException e){
			Log.e(LOG_TAG, "error in getService" , e);
		}
		return ibinder;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends IInterface> T getService(Class<T> cla){
		if(cla == null)
			return null;
		IBinder binder = getServiceBinder(cla);
		return binder == null ? null
				: (T) JavaCalls.callStaticMethod(cla.getName() + "$Stub" ,
						"asInterface", binder);
	}
	
	/**
	 * Unbinds whenever the manager is null or a proxy, that is, on the binding path. A local
	 * ServiceManagerNative was never bound, so nothing is unbound for it.
	 */
	public void release(){
		if(mIServiceManager == null || !(mIServiceManager instanceof ServiceManagerNative))
			mContext.unbindService(mServiceConnection);
	}
	
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "ServiceManager disconnected");
	    	synchronized (ServiceManager.this) {
		        mDisconnected = true;
		        mIServiceManager = null;
	    	}
	        synchronized (mCache) {
	            mCache.clear();
	        }
	        if (mCallback != null){
	        	mCallback.onServiceDisconnected();
	        }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "ServiceManager connected");
            synchronized (ServiceManager.this) {
                synchronized (mCache) {
                    mCache.clear();
                }
                mIServiceManager = IServiceManager.Stub.asInterface(service);
    	        if (mCallback != null)
    	        	mCallback.onServiceConnected();
    	        
	            while(!mFunCallbacks.isEmpty()){
	            	Callback callback = mFunCallbacks.removeFirst();
	            	callback.onServiceReady(ServiceManager.this);
	            }
			}
            try{
            	// Wakes any thread parked in waitReady now rather than at its next 50 ms check.
            	synchronized (ServiceManager.this) {
            		ServiceManager.this.notifyAll();
            	}
            }catch(Exception e){}
        }
    };
	
}
