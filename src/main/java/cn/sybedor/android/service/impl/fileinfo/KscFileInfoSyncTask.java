/*
 * Fetches file information for one cloud path on a worker thread, passes the result to the sync
 * service, and later stores it and plans follow-up work. The constructor classifies the request
 * into a DBTask type with generateDBTask, and run() calls the matching API method. onHandleData
 * writes the data through mHelper and collects subfolder paths in mSubFolders, which onExpand
 * turns into child tasks (or a share-root retry after a failed share lookup). mSubFolders is
 * shared by onSkipRunning, run, onHandleData, onPrepareExpand and onExpand. run() completes the
 * task itself only when nothing was handed to the service; otherwise onHandleData completes it.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.DBTask;
import cn.sybedor.android.provider.FileReq;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.KssShareFolder;
import cn.sybedor.android.provider.KssShareUser;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.sdk.model.ShareInfo;
import cn.sybedor.android.utils.MoreCloseables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.http.util.LangUtils;

public class KscFileInfoSyncTask extends AbsKscSyncTask{
	private static final String LOG_TAG = "KssFileInfoSyncTask";
	
	/**
	 * Merged filter extensions, set only for folder-filter tasks and null otherwise; a non-empty
	 * value also makes onExpand give every child task the depth range 0..0.
	 */
	private final String mExts;
	/**
	 * Subfolder paths to descend into, filled from the provider in onSkipRunning or by the helper
	 * in onHandleData, extended in onPrepareExpand, and read by onExpand.
	 */
	private final HashSet<String> mSubFolders = new HashSet<String>();
	
	
	public KscFileInfoSyncTask(
			KscFileInfoService syncService, String account, Uri uri,
			OnTaskCompleteListener listener, int syncMode) {
		// The type is derived from the uri before the superclass constructor runs, which is why
		// generateDBTask must be static and parse its own FileReq.
		super(syncService, account, uri, listener, generateDBTask(new FileReq(uri)), syncMode);
		if (mDBTask.getInt("type") == DBTask.TYPE_FOLDER_FILTER){
			mExts = mReq.getMergedFilterExt();
		} else {
			mExts = null;
		}
	}

	@Override
	public String getTaskKey() {
		// The key is account@path only, so requests for the same path with different depths or
		// filters land in the same SyncTaskHandler bucket and are then checked by canMerge.
		return new StringBuilder().append(mAccount).append("@").append(mReq.path).toString();
	}

	@Override
	protected void onSkipRunning() {
		// Filter tasks have no folder tree to walk, so they skip this; other types load the direct
		// subfolders already stored locally so onExpand can still descend without a fetch.
		int type = mDBTask.getInt("type");
		if (type == DBTask.TYPE_FOLDER_FILTER)
			return;
		
		Uri subFoldersUri = FileReq.generateUri(
				mReq.path, 1, 1, FileReq.FileType.FOLDER, 
				isForShare() ? 2 : 1, 
				FileReq.ActionRule.NOT_DO);
		
		Cursor cursor = mContext.getContentResolver().query(subFoldersUri, 
				null, null, null, "name COLLATE LOCALIZED ASC");
		if (cursor != null){
			try {
				int columnIndex = cursor.getColumnIndexOrThrow("path");
				// On an empty cursor moveToFirst leaves it after the last row, so the loop body
				// never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()){
					String path = cursor.getString(columnIndex);
					mSubFolders.add(path);
					
					cursor.moveToNext();
				}
			} finally {
				MoreCloseables.closeQuietly(LOG_TAG, cursor);
			}
		}
	}

	
	@Override
	public void run() {
		Thread thread = Thread.currentThread();
		thread.setName("FileInfo sync worker - running");
		// Starts at -1 so the catch block still works if the failure happens before the type is
		// read.
		int genType = -1;
		super.run();

		// Stays true unless data was handed to the service, which completes the task later.
		boolean over = true;
		OAuthApi api = onPrepare();
		if (api != null){
			try{
				boolean done = true;
				genType = mDBTask.getInt("type");
				// Drops subfolders left by onSkipRunning or an earlier run; the helper refills the
				// set in onHandleData.
				mSubFolders.clear();
				
				switch(genType){
				case DBTask.TYPE_METADATA:
					SybedorFile file = api.metadata(mReq.path);
					if (!isCanceled()){
						mSyncService.syncTaskGotData(this, file);
						done = false;
					}
					break;
				case DBTask.TYPE_FOLDER_FILTER:
					List<String> files = api.folderFilter(mExts, 0L);
					if (!isCanceled()){
						mSyncService.syncTaskGotData(this, files);
						done = false;
					}
					break;
				case DBTask.TYPE_SHAREINFO:
					ShareInfo shareInfo = api.getShareFromInfo();
					if (!isCanceled()){
						mSyncService.syncTaskGotData(this, shareInfo);
						done = false;
					}
					break;
				case DBTask.TYPE_SHARE_METADATA:
					KssShareUser.UserMap users = KssShareUser.getMap(mContext.getContentResolver());
					String userName = KssShareFolder.parserShareUser(mReq.path);
					int userId = users.getIdByName(userName);
					// If the owner name from the path has no local user id, nothing is sent, done
					// stays true and the task completes here without data.
					if (userId > 0){
						String userSID = users.getUser(userId).getString("s_user_id");
						String shareFilePath = KssFile.makeShareRequestPath(
								mContext.getContentResolver(), userName, userSID, mReq.path);
						SybedorFile shareFile = api.metadata(shareFilePath);
						if (!isCanceled()){
							mSyncService.syncTaskGotData(this, shareFile);
							done = false;
						}
					}
					break;
				case DBTask.TYPE_SHARE_USER:
					ShareInfo info = api.getShareFromInfo();
					if (!isCanceled()){
						mSyncService.syncTaskGotData(this, info);
						done = false;
					}
					break;
				}
				over = done;
			} catch (Exception e){
				// Code 240401, or 240302 for a type 2 task, is treated as a missing target: the
				// exception itself goes to the service as data, so onHandleData deletes the local
				// record instead of storing an error.
				boolean notExist = e instanceof IKscError && 
						(((IKscError)e).getErrorCode() == 240401
						|| (genType == 2
								&& ((IKscError)e).getErrorCode() == 240302));
				if (notExist){
					Log.w(LOG_TAG, "Target file/folder not exist.", e);
					mSyncService.syncTaskGotData(this, e);
					over = false;
				} else {
					// Any other failure is kept in mError and the task completes in the finally
					// block without data.
					mError = e;
					Log.w(LOG_TAG, "Meet exception when sync file info ", e);
					// Authorization expired
					if (e instanceof IKscError && 
							((IKscError)e).getErrorCode() == 240106)
						mSyncService.authExpired(mAccount);
				}
				
			} finally {
				// When data was handed off, completion is left to the finally block of
				// onHandleData.
				if (over){
					changeState(7, this);
					setFuture(null);
				}
				thread.setName("FileInfo sync worker - waiting");
			}
		}

	}

	@Override
	protected void onPrepareExpand(AbsKscSyncTask mergedBy) {
		super.onPrepareExpand(mergedBy);
		// When this task cannot end through the task that merged it, it takes over that task's
		// subfolders so its own expansion covers them too.
		if (mergedBy != null && !canEndByMergedTask() 
				&& mergedBy instanceof KscFileInfoSyncTask){
			KscFileInfoSyncTask task = (KscFileInfoSyncTask)mergedBy;
			mSubFolders.addAll(task.mSubFolders);
		}
	}
	
	@Override
	protected Collection<AbsKscSyncTask> onExpand() {
		// Null means no subtasks for a cancelled task.
		if (isCanceled())
			return null;
		
		Collection<AbsKscSyncTask> ret = new ArrayList<AbsKscSyncTask>();
		
		// A failed share-metadata lookup retries from the share root for all file types; the depth
		// range covers depth 0 to depthTo + depth - 1, e.g. depth 3 and depthTo 1 give 0..3.
		if (!mSuccess && mDBTask.getInt("type") == DBTask.TYPE_SHARE_METADATA){
			String shareNodeUri = KssFolder.getShareRoot();
			Uri retryUri = FileReq.generateUri(shareNodeUri, 
					0, mReq.depthTo + mReq.depth - 1,
					FileReq.FileType.ALL, 3,
					-1, null, 0, 2, null, mReq.refresh, false, -1, null);
			KscFileInfoSyncTask subTask = new KscFileInfoSyncTask(
					mSyncService, mAccount, retryUri, this, getSyncMode());
			ret.add(subTask);
		} else if (mSuccess && !mSubFolders.isEmpty() && mReq.depthTo >= 1){
			for (String subFolder : mSubFolders) {
				// Depths are made relative to the subfolder: with request depth 2, a subfolder at
				// depth 3 gives offset 1, so a window of 1..2 becomes 0..1 and the absolute levels
				// stay the same.
				int depth = KssFile.getDepth(subFolder) - mReq.depth;
				int depthFrom = mReq.depthFrom - depth;
				int depthTo = mReq.depthTo - depth;
				if (!TextUtils.isEmpty(mExts)){
					depthFrom = 0;
					depthTo = 0;
				}
				Uri subFolderUri = FileReq.generateUri(
						subFolder, depthFrom, depthTo,
						mReq.type, mReq.partSelection, 
						-1, null, -1, 2, 
						null, mReq.refresh, false, -1, null);
				KscFileInfoSyncTask subTask = new KscFileInfoSyncTask(
						mSyncService, mAccount, subFolderUri, this,
						getSyncMode());
				ret.add(subTask);
			}
		}
		
		return ret;
	}

	@Override
	protected boolean canMerge(AbsKscSyncTask task) {
		boolean ret = super.canMerge(task);
		if (ret && task != null && task instanceof KscFileInfoSyncTask){
			FileReq req = ((KscFileInfoSyncTask)task).mReq;
			// Beyond the superclass rules, only file-info tasks with equal path, type, filter type
			// and filter extensions merge; depth ranges are not compared.
			ret = LangUtils.equals(mReq.path, req.path)
					&& LangUtils.equals(mReq.type, req.type)
					&& mReq.filterType == req.filterType
					&& LangUtils.equals(mReq.filterExt, req.filterExt);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	protected boolean isSame(AbsKscSyncTask task) {
		boolean ret = false;
		if (task == null || !(task instanceof KscFileInfoSyncTask))
			return false;
		FileReq req = ((KscFileInfoSyncTask)task).mReq;
		// Same as mergeable plus an identical depth range.
		ret = canMerge(task) && (mReq.depthFrom == req.depthFrom) && (mReq.depthTo == req.depthTo);
		return ret;
	}

	@Override
	public int hashCode() {
		// Built from the account and the fields canMerge compares, leaving out depth.
		int result = LangUtils.hashCode(17, mAccount);
		result = LangUtils.hashCode(result, mReq.path);
		result = LangUtils.hashCode(result, mReq.type);
		result = LangUtils.hashCode(result, mReq.filterType);
		result = LangUtils.hashCode(result, mReq.filterExt);
		return result;
	}

	public String toString() {
		return "KssFileInfoSyncTask{syncMode=" 
				+ mSyncMode 
				+ " uri=" + mReq.uri + "}";
	}

	@Override
	public void onHandleData(Object data) {
		boolean result = false;
		
		try {
			mSubFolders.clear();
			// An IKscError here is the missing-target error forwarded by run(), so the local entry
			// for the path is deleted through the provider and this counts as success.
			if (data != null && data instanceof IKscError){
				KssProvider.call(mContext.getContentResolver(),
						KssProvider.getCallUri(), "delete", mReq.path, null);
				result = true;
			} else 
				switch(mDBTask.getInt("type")){
				case DBTask.TYPE_METADATA:
					SybedorFile file = (SybedorFile)data;
					if (!isCanceled()){
						result = mHelper.handleSybedorFile(file, mSubFolders);
					}
					break;
				case DBTask.TYPE_FOLDER_FILTER:
					List<String> filters = (List<String>)data;
					if (!isCanceled()){
						result = mHelper.handleFolderFilterResult(
								filters, mExts, mReq.filterType, mSubFolders);
					}
					break;
				case DBTask.TYPE_SHAREINFO:
					ShareInfo info = (ShareInfo)data;
					if (!isCanceled()){
						result = mHelper.handleShareInfo(mSyncService, info, mSubFolders);
					}
					break;
				case DBTask.TYPE_SHARE_METADATA:
					SybedorFile shareFile = (SybedorFile)data;
					if (!isCanceled()){
						// The share file's path is converted first; if that fails, nothing is
						// stored and result stays false.
						if (mHelper.transforeShareFilePath(
								mContext.getContentResolver(), shareFile)){
							result = mHelper.handleSybedorFile(shareFile, mSubFolders);
						}
					}
					break;
				case DBTask.TYPE_SHARE_USER:
					ShareInfo shareInfo = (ShareInfo)data;
					if (!isCanceled()){
						result = mHelper.handleShareInfo(mSyncService, shareInfo, mSubFolders);
					}
					break;
				}
			// onExpand reads this: false for a share-metadata task triggers the share-root retry,
			// true allows subfolder tasks.
			mSuccess = result;
		} catch (Exception e){
			mError = e;
			Log.w(LOG_TAG, "Meet exception when sync file info ", e);
		} finally {
			// Runs even on exception or cancellation, so every handed-off task still completes.
			changeState(7, this);
			setFuture(null);
		}
	}

	
	// Task types: 0 filtered folder search, 1 file metadata,
	// 2 file under the share root, 3 share root info.
	private static DBTask generateDBTask(FileReq req){
		// Precedence: the share root itself gives type 3, a non-empty filter outside the share
		// tree gives 0, a path under the share root gives 3 at request depth 2 and 2 otherwise,
		// and anything else gives 1. Type 3 always rewrites the path to the share root, and
		// extensions are kept only for type 0.
		String path = req.path;
		String shareNode = KssFolder.getShareRoot();
		boolean beShareNode = shareNode.equals(path);
		boolean beDownShareNode = !beShareNode 
				&& path.startsWith(shareNode + "/");
		String exts = req.getMergedFilterExt();
		boolean filter = !beShareNode && !beDownShareNode 
				&& !TextUtils.isEmpty(exts);
		
		int type = 1;
		if (beShareNode)
			type = 3;
		else if (filter)
			type = 0;
		else if (beDownShareNode){
			if (req.depth == 2)
				type = 3;
			else 
				type = 2;
		}
		
		if (type == 3)
			path = shareNode;
		
		return new DBTask(path, type, filter ? exts : null);
	}

}
