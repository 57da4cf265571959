/*
 * Scans the backup folders of the logged-in account on a background thread and records new or
 * changed paths in the file-diff table with state 2000. Events queue MSG_SCAN messages, each
 * carrying one root path. The handler scans that path recursively, compares each lastModified with
 * its stored row, and hands the changes to onFinished on the same thread. onFinished commits those
 * still under an enabled, used entry and then signals onDatabaseChanged through the dispatcher.
 * mAccount is the one current account, set on login, cleared on logout and read on both threads.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.provider.FileDiff;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.utils.MoreCloseables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.LangUtils;

public class FileScanner extends IEventListener.AbsEventListener implements IBakDef, IScanCallback {
	private static final String THREAD_NAME = "FileScanner";
	private static final String EXTRA_PATH = "extra_path";
	
	private static final int MSG_SCAN = 1000;
	
	private String mAccount;
	private ContentResolver mResolver;
	private IEventListener mDispatcher;
	private Configurations mConfig;
	
	private Handler mHandler;
	
	public FileScanner(Context context, EventDispatcher dispatcher) {
		mDispatcher = dispatcher;
		mResolver = context.getContentResolver();
		mConfig = Configurations.getConfig(context);
		HandlerThread t = new HandlerThread(THREAD_NAME);
		t.start();
		mHandler = new ActionHandler(t.getLooper());
	}
	
	@Override
	public void onSetEnabled(String account, boolean value) {
		// Events for any account other than the current one are ignored.
		if(LangUtils.equals(account, mAccount)){
			if(value){
				startScan();
			}else{
				stopScan();
			}
		}
	}
	
	@Override
	public void onInsert(String account, BakInfo info) {
		if(LangUtils.equals(account, mAccount)
				&& info.isUsed()){
			scanOne(info.getLocal());
		}
	}
	
	@Override
	public void onUpdate(String account, BakInfo info) {
		if(LangUtils.equals(account, mAccount)
				&& info.isUsed()){
			scanOne(info.getLocal());
		}
	}
	
	@Override
	public void onFileChanged(String account, String path) {
		if(LangUtils.equals(account, mAccount)){
			File target = new File(path);
			// The filter sees only this path's own name, not its parent folders.
			if(!(mConfig.getFilter().accept(target))){
				return;
			}
			
			UserBakConfig config = mConfig.getByAccount(account);
			if(!config.isEnabled()){
				return;
			}
			
			BakInfo bak = config.searchByChild(path);
			if(bak != null && bak.isUsed()){
				scanOne(path);
			}
		}
	}

	@Override
	public void onMountStateChanged() {
		// When an account is logged in, a mounted card triggers a full rescan and any other state
		// drops pending scans.
		if(!TextUtils.isEmpty(mAccount)){
			if(Environment.MEDIA_MOUNTED.equals(
					Environment.getExternalStorageState())){
				startScan();
			}else{
				stopScan();
			}
		}
	}
	
	@Override
	public void onLogined(String account) {
		// A repeated login for the same account does nothing. Logout stops scans and clears
		// mAccount, so a later login for it rescans.
		if(!LangUtils.equals(account, mAccount)){
			mAccount = account;
			startScan();
		}	
	}

	@Override
	public void onLogout(String account) {
		if(LangUtils.equals(account, mAccount)){
			stopScan();
			mAccount = null;
		}	
	}

	@Override
	public void onFinished(List<FileDiff> results) {
		// The doScan shown here always returns a list, so this guard only matters for other
		// callers.
		if(results == null){
			return;
		}
		int count = 0;
		for(FileDiff diff : results){
			String account = diff.getAccount();
			// Each diff is checked again when it is committed. A config disabled, or an entry
			// dropped, after the scan was queued stops the write.
			UserBakConfig config = mConfig.getByAccount(account);
			if(!config.isEnabled()){
				continue;
			}

			String path = diff.getPath();
			BakInfo bak = config.searchByChild(path);
			if(bak != null && bak.isUsed()){
				diff.commitChange(mResolver);
				count ++;
			}
		}
		if(count > 0){
			// One notification per batch, sent only when at least one row was committed.
			mDispatcher.onDatabaseChanged();
		}
	}
	
	private void startScan(){
		// Pending scans are dropped first, so each used entry is queued once. A scan already
		// running is not stopped.
		stopScan();
		
		UserBakConfig config = mConfig.getByAccount(mAccount);
		if(config.isEnabled()){
			List<BakInfo> baks = config.getBaks();
			for(BakInfo bak : baks){
				if(bak.isUsed()){
					scanOne(bak.getLocal());
				}
			}
		}
	}
	
	private void stopScan(){
		mHandler.removeMessages(MSG_SCAN);
	}
	
	private void scanOne(String path){
		// obj is this scanner, so the handler calls back onFinished here.
		Message msg = mHandler.obtainMessage(MSG_SCAN, this);
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_PATH, path);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	private class ActionHandler extends Handler{
		
		public ActionHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_SCAN){
				IScanCallback cb = (IScanCallback)msg.obj;
				Bundle data = msg.getData();
				String path = data.getString(EXTRA_PATH);
				List<FileDiff> results = doScan(path);
				if(cb != null){
					cb.onFinished(results);
				}
			}
		}
		
		private List<FileDiff> doScan(String path){
			List<FileDiff> results = new ArrayList<FileDiff>();
			// mAccount is read when the scan runs, not when it was queued.
			if(TextUtils.isEmpty(mAccount) 
					|| TextUtils.isEmpty(path)){
				return results;
			}
			
			File parent = new File(path);
			// A missing path yields nothing, so deletions are never recorded.
			if(parent.exists()){
				// One query per visited path. With no row, a new one is made. If the stored
				// modtime is 1000 and the file now reads 1500, the row gets 1500 and state 2000.
				// Unchanged paths add nothing, but their children are still visited.
				FileDiff oldDiff = queryByPath(mAccount, path);
				if(oldDiff == null){
					FileDiff newDiff = new FileDiff(path);
					newDiff.setLong("modtime", 
							parent.lastModified());
					newDiff.setInt("state", 
							2000);
					newDiff.setString("account", 
							mAccount);
					results.add(newDiff);
				} else if (oldDiff.getModtime() != parent.lastModified()){
					oldDiff.setLong("modtime", 
							parent.lastModified());
					oldDiff.setInt("state", 
							2000);
					oldDiff.setString("account", 
							mAccount);
					results.add(oldDiff);
				}

				if(parent.isDirectory()){
					File[] childs = parent.listFiles();
					// listFiles returns null on an I/O error or denied access, and that folder is
					// then skipped.
					if(childs != null){
						for(File child : childs){
							// Children are not passed through getFilter, and onFinished does not
							// filter either.
							results.addAll(doScan(child.getPath()));
						}
					}
				}
			}
			return results;
		}
		
		private FileDiff queryByPath(String account, String path){
			Cursor c = null;
			try{
				c = mResolver.query(FileDiff.getContentUri(), 
						null, 
						"account=? and path=?", 
						new String[]{account, path}, 
						null);
				// If several rows share the account and path, only the first is used.
				if(!c.moveToFirst()){
					return null;
				}
				
				return new FileDiff(c);
			}finally{
				// The FileDiff is built before this finally block runs, so the cursor is closed on
				// every path, returns included.
				MoreCloseables.closeQuietly(null, c);
			}
		}
	}
}
