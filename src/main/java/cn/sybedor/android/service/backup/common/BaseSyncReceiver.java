/*
 * Binder callback that receives a sync result: complete sets this class's loader on the Bundle so
 * it can unparcel the OperationResult stored under "receiver". Before any result arrives,
 * getErrorCode reports SYNC_OK and getSyncResult returns null.
 */
package cn.sybedor.android.service.backup.common;

import android.os.Bundle;
import android.os.RemoteException;

import cn.sybedor.android.service.aidl.ISyncOperationCallback;

public class BaseSyncReceiver extends ISyncOperationCallback.Stub {
	private OperationResult mResult;
	public BaseSyncReceiver() {
	}

	@Override
	public void complete(Bundle bundle) throws RemoteException {
		bundle.setClassLoader(getClass().getClassLoader());
		mResult = (OperationResult)bundle.getParcelable("receiver");
	}

	public SyncErrorCode getErrorCode() {
		if (mResult == null) {
			return SyncErrorCode.SYNC_OK;
		}
		return mResult.getErrorCode();
	}
	
	public Object getSyncResult() {
		if (mResult == null) {
			return null;
		}
		return mResult.getSyncResult();
	}
}
