/*
 * Keeps a name-to-binder map behind the IServiceManager stub. Unknown names return null, and
 * adding a name that is already present replaces its binder.
 */
package cn.sybedor.android.service;

import android.content.Context;
import android.os.IBinder;

import java.util.HashMap;

public class ServiceManagerNative extends IServiceManager.Stub{
	private HashMap<String, IBinder> mServices;
	
	public ServiceManagerNative(Context context) {
		mServices = new HashMap<String, IBinder>();
	}

	@Override
	public IBinder getService(String name) {
		return mServices.get(name);
	}

	@Override
	public void addService(String name, IBinder service) {
		mServices.put(name, service);
	}
	
	public void removeService(String name){
		mServices.remove(name);
	}
	
	public void clearAll(){
		mServices.clear();
	}

}
