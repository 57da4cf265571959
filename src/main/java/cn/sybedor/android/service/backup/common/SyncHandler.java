package cn.sybedor.android.service.backup.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 同步任务的处理基类，任务在给定Looper所在的线程上执行
 */
public abstract class SyncHandler extends Handler {

	private final static Long DELAYED_TIME = 10000L;

	protected OperationQueue mOpQueue = null;
	protected SyncOperator mOperator = null;

	public SyncHandler(Looper looper, SyncOperator operator) {
		super(looper);
		mOpQueue = new OperationQueue();
		mOperator = operator;
		// The operator gets this handler's queue, so both act on the same pending operations.
		mOperator.setOpQueue(mOpQueue);
	}

	public OperationQueue getOpQueue() {
		return mOpQueue;
	}
	
	/**
	 * 执行任务：若当前有任务在运行则入队等待，否则立即发送
	 * @param op 任务基类
	 */
	public void runOperation(SyncOperation op) {
		// Checked and queued under the operator's lock, which completeOperation also takes, so an
		// operation that ends meanwhile still finds this one in the queue after doOperation.
		synchronized (mOperator) {
			if (!mOperator.isRunning()) {
				mOperator.setCurrentOperation(op);
				sendMessage(op.getMsg());
				return;
			}
			mOpQueue.put(op);
		}
		op.dispatchWaiting();
	}
	
	/**
	 * 延迟执行任务：若当前有任务在运行则入队，否则延迟发送
	 * @param op 任务基类
	 */
	public void runOperationDelayed(SyncOperation op){
		synchronized (mOperator) {
			if (mOperator.isRunning()) {
				mOpQueue.put(op);
			}else{
				// Removing the pending message first merges repeated calls into one send, and the
				// 10-second wait restarts each time.
				removeMessages(op.getMsg().what);
				sendMessageDelayed(op.getMsg(), DELAYED_TIME);
			}
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		removeMessages(msg.what);
		mOpQueue.clean(msg.what);
		doOperation(msg);
		synchronized (mOperator) {
			if (!mOpQueue.isEmpty()) {
				// The next operation starts only after doOperation returns. The queued message's
				// obj must be its SyncOperation.
				Message nm = mOpQueue.get().mMsg;
				mOperator.setCurrentOperation((SyncOperation)nm.obj);
				sendMessage(nm);
			}
		}
	}
	
	/**
	 * 所有继承者需实现此方法
	 * @param msg 传来的msg
	 */
	public abstract void doOperation(Message msg);
}
