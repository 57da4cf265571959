/*
 * Callback that receives a sync task when it completes.
 */
package cn.sybedor.android.service.impl.fileinfo;

public interface OnTaskCompleteListener {
	public void onComplete(AbsKscSyncTask syncTask, boolean allComplete);
}
