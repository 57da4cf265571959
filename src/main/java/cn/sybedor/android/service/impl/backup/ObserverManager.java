/*
 * Keeps filesystem watchers on the backup folders of the logged-in account and forwards each file
 * change to the dispatcher tagged with that account. Whenever that account's settings or folder
 * list change, or storage is mounted again, it discards every watcher and builds new ones from the
 * current config; on logout or unmount it only discards them.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.UserBakConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.http.util.LangUtils;

public class ObserverManager extends IEventListener.AbsEventListener
		implements RecursiveFileObserver.IFileChangedListener{
	
	private Configurations mConfig;
	private String mAccount;
	private Queue<RecursiveFileObserver> mObservers;
	private EventDispatcher mDispatcher;
	
	public ObserverManager(Context context, EventDispatcher dispatcher) {
		mDispatcher = dispatcher;
		mConfig = Configurations.getConfig(context);
		mObservers = new LinkedList<RecursiveFileObserver>();
	}
	
	@Override
	public void onFileChanged(String path) {
		// Changes are tagged with whichever account is current when the event arrives.
		mDispatcher.onFileChanged(mAccount, path);
	}
	
	@Override
	public void onLogined(String account) {
		if (!LangUtils.equals(account, mAccount)) {
			mAccount = account;
			startObserver();			
		}
	}
	
	@Override
	public void onLogout(String account) {
		if (LangUtils.equals(account, mAccount)) {
			stopObserver();		
			mAccount = null;
		}
	}
	
	@Override
	public void onMountStateChanged() {
		if (!TextUtils.isEmpty(mAccount)) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				startObserver();
			} else {
				stopObserver();				
			}
		}
	}
	
	@Override
	public void onSetEnabled(String account, boolean enable) {
		// Rebuilding also covers disabling: startObserver first stops everything and then adds
		// nothing when the config is disabled.
		if (LangUtils.equals(account, mAccount)) {
			startObserver();	
		}
	}
	@Override
	public void onInsert(String account, BakInfo info) {
		if (LangUtils.equals(account, mAccount)) {
			startObserver();	
		}
	}
	@Override
	public void onUpdate(String account, BakInfo info) {
		if (LangUtils.equals(account, mAccount)) {
			startObserver();	
		}
	}
	@Override
	public void onRemove(String account, BakInfo info) {
		if (LangUtils.equals(account, mAccount)) {
			startObserver();	
		}
	}
	
	private void startObserver() {
		// Stopping first means repeated calls never stack duplicate watchers on the same folder.
		stopObserver();
		UserBakConfig config = mConfig.getByAccount(mAccount);
		if (config.isEnabled()) {
			List<BakInfo> baks = config.getBaks();
			for (BakInfo info : baks) {
				// Only entries marked as used are watched, each with the config's shared file
				// filter.
				if (info.isUsed()) {
					addObserver(info.getLocal());
				}
			}
		}
	}
	private void stopObserver() {
		while(mObservers.size() > 0) {
			mObservers.poll().stopWatching();
		}
	}
	private void addObserver(String path) {
		RecursiveFileObserver observer = 
				new RecursiveFileObserver(path, this);
		observer.setFileFilter(mConfig.getFilter());
		observer.startWatching();
		mObservers.add(observer);
	}
}
