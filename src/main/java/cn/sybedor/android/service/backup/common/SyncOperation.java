/*
 * Holds one sync request: its Message (whose obj points back to this operation), a SyncProgress
 * record, a cancel flag and a list of remote callbacks that receive its results. dispatchResult
 * sends a Bundle to every registered callback and reports whether any were registered. close kills
 * and drops that list, so later dispatches reach no one and return false. SyncOperator relies on
 * that false to fall back to its own progress receivers.
 */
package cn.sybedor.android.service.backup.common;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import cn.sybedor.android.service.aidl.ISyncOperationCallback;

import java.io.Closeable;

public class SyncOperation implements Closeable{
	private final static String TAG = "SyncOperation";

	OperationResult.ResultType mResultType;

	Object mMsgObj;
	SyncProgress mProgress;
	RemoteCallbackList<ISyncOperationCallback> mReceivers;
	Message mMsg;
	long mOpID;
	boolean mCanceled;

	public SyncOperation(final Message msg, final OperationResult.ResultType resultType, 
			final ISyncOperationCallback receiver) {
		mReceivers = new RemoteCallbackList<ISyncOperationCallback>();
		// The ID is the creation time in milliseconds, so two operations built within the same
		// millisecond share an ID. SyncOperator.cancel matches on this value.
		mOpID = System.currentTimeMillis();
		mMsg = msg;
		// Whoever receives the Message can get back to this operation through msg.obj.
		mMsg.obj = this;
		mResultType = resultType;
		mProgress = new SyncProgress();
		setReceiver(receiver);
	}

	public long getOpID() {
		return mOpID;
	}

	public Message getMsg() {
		return mMsg;
	}
	
	public void setMsgObj(Object oj) {
		mMsgObj = oj;
	}
	
	public Object getMsgObj() {
		return mMsgObj;
	}
	
	public void setCanceled(boolean canceled) {
		mCanceled = canceled;
	}
	
	public boolean isCanceled(){
		return mCanceled;
	}
	
	public SyncProgress getProgress(){
		return mProgress;
	}
	
	public OperationResult.ResultType getResultType(){
		return mResultType;
	}
	
	/**
	 * Tells only this operation's own callbacks that it is waiting, using an empty RT_DEFAULT
	 * payload with SYNC_WAITING.
	 */
	public void dispatchWaiting(){
        OperationResult res = new OperationResult();
        res.setSyncResult("", OperationResult.ResultType.RT_DEFAULT);
        res.setErrorCode(SyncErrorCode.SYNC_WAITING);
        Bundle bundle = new Bundle();
		bundle.putParcelable(SyncOperator.RECEIVER, res);
		dispatchResult(bundle);
	}

	/**
	 * Walks the callbacks from last to first. A RemoteException from one client is swallowed so
	 * the rest still get the bundle. The result is true whenever at least one callback was
	 * registered, even if every call failed.
	 */
	public synchronized boolean dispatchResult(final Bundle bundle) {
		boolean broadcasted = false;
		int i = 0;
		try {
            if (mReceivers != null) {
                final int N = mReceivers.beginBroadcast();
                if (N > 0) {
                    broadcasted = true;
                    for (i = N; i > 0; --i) {
                        try {
                            final ISyncOperationCallback item = mReceivers.getBroadcastItem(i - 1);
                            item.complete(bundle);
                        } catch (RemoteException e) {
                            // such as is the DeadObjectException.
                        }
                    }
                }
            }
		} catch (Exception e) {
			Log.e(TAG, "dispatchResult", e);
		} finally {
		    if (mReceivers != null) {
		        // beginBroadcast must always be paired with finishBroadcast, or the next broadcast
		        // on this list fails.
		        mReceivers.finishBroadcast();
		    }
		}
		return broadcasted;
	}
	
	void setReceiver(ISyncOperationCallback resultReceiver) {
		mReceivers.register(resultReceiver);
	}

	/**
	 * Nulling the list makes every later dispatchResult skip broadcasting and return false.
	 */
	public void close() {
	    if(mReceivers != null){
	        mReceivers.kill();
	        mReceivers = null;
	    }
	}
}
