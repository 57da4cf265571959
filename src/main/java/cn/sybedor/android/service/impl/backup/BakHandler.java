/*
 * Turns file-diff rows in the waiting state into upload requests or remote folders. A
 * KscCursorHandler on its own thread is given a cursor of waiting rows. It passes each row to
 * handle. Rows the account's config accepts are marked running. Then a remote path is resolved
 * through the seeder, a logged-in API is fetched, a remote copy with the same SHA-1 ends the row
 * as a success, and otherwise the file is queued as a transport or the folder is created remotely.
 * Any exception marks the row failed. Dispatcher events only call notifyDataChanged on the
 * handler.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import cn.sybedor.android.provider.FileDiff;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.service.impl.KscCursorHandler;
import cn.sybedor.android.service.impl.transport.ITransportServiceDef;
import cn.sybedor.android.service.impl.transport.TransportParams;
import cn.sybedor.android.utils.Encode;
import cn.sybedor.android.utils.SQLUtility;

import java.io.File;

import org.apache.http.util.LangUtils;

@SuppressWarnings("unused")
public class BakHandler extends IEventListener.AbsEventListener implements ITransportServiceDef{
	private static final String THREAD_NAME = "BakHandler";
	
	private KscAccountService mAccountServ;
	private ContentResolver mResolver;
	private Configurations mConfig;
	private ActionHandler mHandler;
	
	public BakHandler(KscService context, EventDispatcher dispatcher) {
		mResolver = context.getContentResolver();
		mConfig = Configurations.getConfig(context);
		mAccountServ = (KscAccountService)context.getSubService("account");
		HandlerThread t = new HandlerThread(THREAD_NAME);
		t.start();
		// The thread is started before getLooper is called, since a HandlerThread has no looper
		// until it runs. The cursor is built once, here.
		mHandler = new ActionHandler(t.getLooper(), getCursor());
	}
	
	@Override
	public void onLogined(String account) {
		// Each of these five events only calls notifyDataChanged and never touches rows directly.
		mHandler.notifyDataChanged();
	}
	
	@Override
	public void onLogout(String account) {
		mHandler.notifyDataChanged();
	}
	
	@Override
	public void onDatabaseChanged() {
		mHandler.notifyDataChanged();
	}
	
	@Override
	public void onNetChanged() {
		mHandler.notifyDataChanged();
	}
	
	@Override
	public void onMountStateChanged() {
		mHandler.notifyDataChanged();
	}
	
	@Override
	public void onSetOnlyWifi(String account, boolean value) {
		ContentValues c = new ContentValues();
		// 10 for Wi-Fi only and 0 otherwise, the same values addTransport writes, so transfers
		// already queued follow the new setting.
		c.put("net_type", value ? 10 : 0);
		String selection = TransItem.buildExtraSelection(
				true, "backup", "folderBackup");
		// The account filter plus the backup/folderBackup extra limit the update to transfers that
		// addTransport created for this account.
		selection = SQLUtility.and("account=?", selection);
		mResolver.update(TransProvider.getContentUri(), c, 
				selection, 
				new String[]{account});
	}

	private Cursor getCursor(){
		// Only STATE_WAITING rows are selected, ordered by _id so older diffs come first.
		return mResolver.query(
				FileDiff.getContentUri(), 
				null, 
				"state=?", 
				new String[]{String.valueOf(FileDiff.STATE_WAITING)}, 
				"_id");
	}
	
	private class ActionHandler extends KscCursorHandler{
		
		public ActionHandler(Looper looper, Cursor c) {
			super(looper, c, false, 1000L);
		}
		
		/**
		 * Rows this rejects are left untouched, still in the waiting state.
		 */
		protected boolean accept(FileDiff next) {
			String local = next.getPath();
			String account = next.getAccount();
			UserBakConfig config = mConfig.getByAccount(account);
			return config.needBackup(local);
		}
		
		@Override
		protected void handle(Cursor c) {
			FileDiff next = new FileDiff(c);
			if(accept(next)){
				try{
					// The running state is committed before process, so a later query for waiting
					// rows no longer returns this row.
					next.setInt("state", FileDiff.STATE_RUNNING);	
					next.commitChange(mResolver);
					
					process(next);
				}catch (Exception e) {
					next.setInt("state", FileDiff.STATE_FAIL);	
					next.commitChange(mResolver);
				}				
			}
		}
		
		private void process(FileDiff diff) throws Exception{
			String account = diff.getAccount();
			String local = diff.getPath();
			// The seeder returns null when no backup entry of the account contains this path.
			String remote = mConfig.getSeeder().getRemote(account, local);
			if(TextUtils.isEmpty(remote)){
				throw new IllegalStateException(
						"no available remotepath!");
			}

			OAuthApi api = mAccountServ.getUnexpiredApi(account);
			if(null == api){
				throw new IllegalStateException("Account not login!");
			}
			
			// A remote copy with the same hash ends the row as a success without any transfer.
			boolean exist = existSame(api, remote, local);
			if(exist){
				diff.setInt("state", FileDiff.STATE_SUCCESS);
				diff.commitChange(mResolver);
				return;
			}
			
			File localFile = new File(local);
			// isFile is false for directories and also for a path that no longer exists. Both of
			// those go to mkdirs rather than upload.
			if(localFile.isFile()){
				Uri result = addTransport(account, local, remote);
				if(result == null){
					throw new KscException(403999,
							"Unknow why addTransport failed!");
				}
				diff.setInt("trans_id", 
						(int)ContentUris.parseId(result));
			}else{
				api.mkdirs(remote);
			}
			diff.setInt("state", FileDiff.STATE_SUCCESS);
			diff.commitChange(mResolver);
		}
		/**
		 * Any exception, including a failed metadata call, is swallowed and counts as "not the
		 * same", so the caller goes on to upload or mkdirs.
		 */
		private boolean existSame(OAuthApi api, String path, String local){
			path = KssFile.makeRequestPath(
					mResolver, path);
			boolean same = false;
			try{
				SybedorFile remote = api.metadata(
						path, false, -1, -1, -1, null, null);
				same = LangUtils.equals(remote.sha1, 
						Encode.SHA1Encode(new File(local)));
			}catch (Exception e) {}
			return same;
		}
	
		/**
		 * Priority 30 and the backup/folderBackup extra mark the transfer as a folder backup. The
		 * net type is read from the config current at insert time.
		 */
		private Uri addTransport(String account, String from, String to){
			UserBakConfig uc = mConfig.getByAccount(account);
			
			final TransportParams p = new TransportParams(account, true, from);
			p.addExtra("backup", "folderBackup");
			p.setPriority(30);
			p.setNetType(uc.isOnlyWifi() ? 
					10 : 0);
		
			return mResolver.insert(TransProvider.getContentUri(), p.build(to));
		}
	}
}
