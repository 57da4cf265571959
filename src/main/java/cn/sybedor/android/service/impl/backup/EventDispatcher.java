/*
 * Sends every IEventListener callback to each registered listener in registration order, on the
 * calling thread. It is itself an IEventListener, so it can be handed to code that expects one
 * listener. FileScanner holds it that way and calls onDatabaseChanged on it. A listener that
 * throws stops the rest of that loop, and the exception reaches the caller.
 */
package cn.sybedor.android.service.impl.backup;

import cn.sybedor.android.service.aidl.BakInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher implements IEventListener {
	
	private List<IEventListener> mListeners = 
			new CopyOnWriteArrayList<IEventListener>();
	
	/**
	 * The list is a copy-on-write list. Registering or unregistering from inside a callback
	 * during dispatch takes effect from the next event.
	 */
	public void registerEventListener(IEventListener l){
		mListeners.add(l);
	}
	
	public void unregisterEventListener(IEventListener l){
		// This removes only the first equal entry. A listener registered twice receives each event
		// twice and needs two removals.
		mListeners.remove(l);
	}

	@Override
	public void onSetEnabled(String account, boolean value) {
		for(IEventListener l : mListeners){
			l.onSetEnabled(account, value);
		}
	}

	@Override
	public void onSetOnlyWifi(String account, boolean value) {
		for(IEventListener l : mListeners){
			l.onSetOnlyWifi(account, value);
		}
	}

	@Override
	public void onInsert(String account, BakInfo info) {
		for(IEventListener l : mListeners){
			l.onInsert(account, info);
		}		
	}

	@Override
	public void onUpdate(String account, BakInfo info) {
		for(IEventListener l : mListeners){
			l.onUpdate(account, info);
		}	
	}

	@Override
	public void onRemove(String account, BakInfo info) {
		for(IEventListener l : mListeners){
			l.onRemove(account, info);
		}	
	}

	@Override
	public void onFileChanged(String account, String path) {
		for(IEventListener l : mListeners){
			l.onFileChanged(account, path);
		}	
	}
	
	@Override
	public void onDatabaseChanged() {
		for(IEventListener l : mListeners){
			l.onDatabaseChanged();
		}	
	}

	@Override
	public void onLogout(String account) {
		for(IEventListener l : mListeners){
			l.onLogout(account);
		}	
	}

	@Override
	public void onLogined(String account) {
		for(IEventListener l : mListeners){
			l.onLogined(account);
		}	
	}
	
	@Override
	public void onNetChanged() {
		for(IEventListener l : mListeners){
			l.onNetChanged();
		}	
	}

	@Override
	public void onMountStateChanged() {
		for(IEventListener l : mListeners){
			l.onMountStateChanged();
		}	
	}
}
