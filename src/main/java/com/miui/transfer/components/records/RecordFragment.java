/*
 * Shows the list of share records and keeps running counts of finished and failed transfers and
 * byte totals. On activity creation it registers receive and send listeners with the ShareWrapper
 * singleton and seeds the adapter from the records DataHelper holds. Both listeners funnel into
 * the same private handlers, which add or update ShareItems, pass progress and results on to them,
 * and post message 1 so the list refreshes through mHandler. The listeners are removed again in
 * onDestroy.
 */
package com.miui.transfer.components.records;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lenovo.channel.base.IShareReceiveListener;
import com.lenovo.channel.base.IShareSendListener;
import com.lenovo.channel.base.ShareRecord;
import com.lenovo.channel.exception.TransmitException;
import com.lenovo.sharesdk.ShareWrapper;
import com.miui.transfer.R;
import com.miui.transfer.activity.DataHelper;

import java.util.Collection;

public class RecordFragment extends Fragment {
	private ListView mRecords;

	private RecordAdapter mAdapter;
	private ShareWrapper sdk;

	private int mFinishedNum;
	private int mErrorNum;
	
	private long mCompletedSize = 0;
	private long mTransfered = 0;
    private long mTotalSize = 0;

	/**
	 * Receive callbacks share the fragment's handlers with the send callbacks, so both directions
	 * update the same items and counters.
	 */
	private final IShareReceiveListener mDownloadListener = new IShareReceiveListener() {
		@Override
		public void onReceived(Collection<ShareRecord> records) {
			onSendOrReceived(records);
		}

		@Override
		public void onProgress(ShareRecord record, long totalLength,
				long completedLength) {
			RecordFragment.this.onProgress(record, totalLength, completedLength);
		}

		@Override
		public void onResult(ShareRecord record, boolean isSuccessful,
				TransmitException exception, boolean isThumbnail) {
			RecordFragment.this.onResult(record, isSuccessful, exception, isThumbnail);
		}

	};

	/**
	 * onStarted does nothing here. onResult passes isThumbnail as false, so every send result
	 * counts toward the finished or error totals.
	 */
	private final IShareSendListener mSendCallback = new IShareSendListener() {

		@Override
		public void onSent(Collection<ShareRecord> toSend) {
			onSendOrReceived(toSend);
		}

		@Override
		public void onStarted(ShareRecord record, long totalLength) {
		}

		@Override
		public void onProgress(ShareRecord record, long totalLength,
				long completedLength) {
			RecordFragment.this.onProgress(record, totalLength, completedLength);
		}

		@Override
		public void onResult(ShareRecord record, boolean isSuccessful,
				TransmitException errorCode) {
			RecordFragment.this.onResult(record, isSuccessful, errorCode, false);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.recent_records, container, false);
        return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        mAdapter = new RecordAdapter(getActivity());
        mRecords = (ListView) view.findViewById(R.id.list);
        mRecords.setAdapter(mAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
      	 // Registration happens after onViewCreated has built mAdapter, because every callback
      	 // looks its record up in the adapter.
      	 sdk = ShareWrapper.getInstance();
      	 sdk.addReceiveListener(mDownloadListener);
         sdk.addSendListener(mSendCallback);
         Collection<ShareRecord> existedRecords = DataHelper.getInstance().getRecords();
         // A COMPLETED record counts as finished and an ERROR record as failed. If the adapter
         // already holds an item for the record, the error count drops by one, never below zero,
         // and the existing item's status is reset to WAITING.
         for (ShareRecord sr: existedRecords) {
			 Log.d(TAG, "item: " + sr.getItem().getName());
        	 ShareItem si = mAdapter.getItem(sr);
        	 if (sr.getStatus() == ShareRecord.Status.COMPLETED) {
        		 mFinishedNum ++;
        	 } else if (sr.getStatus() == ShareRecord.Status.ERROR) {
        		 mErrorNum ++;
        	 }
        	 // New records are inserted at position 0, so the latest appear at the top.
        	 if (si == null) {
        		mAdapter.addItem(0, new ShareItem(sr));
        	 } else {
        		if (mErrorNum > 0) {
        			mErrorNum --;
        		}
				si.getRecord().setStatus(ShareRecord.Status.WAITING);
        	 }
         }
	}

	@Override
	public void onDestroy() {
		 // sdk is assigned only in onActivityCreated, and these removals pair with the
		 // registrations made there.
		 sdk.removeReceiveListener(mDownloadListener);
		 sdk.removeSendListener(mSendCallback);
		super.onDestroy();
	}

	private static final String TAG = "RecordFragment";
	
	/**
	 * Unknown records get a new item at the top. A known record replaces the item's record and
	 * lowers the error count by one, never below zero. mTotalSize is then recomputed over every
	 * item in the adapter.
	 */
	private void onSendOrReceived(Collection<ShareRecord> toSend) {
		Log.d(TAG, "on send / receive something " + toSend);
          for (ShareRecord sr: toSend) {
			  Log.d(TAG, "item: " + sr.getItem().getName());
        	 ShareItem si = mAdapter.getItem(sr);
        	 if (si == null) {
        		mAdapter.addItem(0, new ShareItem(sr));
        	 } else {
         		if (mErrorNum > 0) {
        			mErrorNum --;
        		}
        		si.setRecord(sr);
        	 }
         }
         // message 1: refresh the adapter on the UI thread
         mHandler.sendMessage(mHandler.obtainMessage(1));
         mTotalSize = getTotalSize();
	}

	private void onProgress(ShareRecord record, long totalLength,
			long completedLength) {
		assert (record != null);
		ShareItem si = mAdapter.getItem(record);
		if (si != null) {
			// mTransfered keeps only the latest completedLength reported for any record; onResult
			// adds that value to mCompletedSize.
			mTransfered = completedLength; 
			si.onProgress(totalLength, completedLength);
		}
	}

	
	private void onResult(ShareRecord record, boolean isSuccessful,
			TransmitException errorCode, boolean isThumbnail) {
		ShareItem si = mAdapter.getItem(record);
		if (si == null) {
			return;
		}
		// Thumbnail results update the item but leave the counters alone. Example: a non-thumbnail
		// success adds 1 to mFinishedNum and adds mTransfered to mCompletedSize.
		if (isSuccessful) {
			if (!isThumbnail) {
				mFinishedNum ++;
				mCompletedSize += mTransfered;
			}
			si.onComplete(isThumbnail);
		}
		else {
			if (!isThumbnail) {
				mErrorNum ++;
			}
			si.onError(isThumbnail, errorCode);
		}
	}
	
	/**
	 * An empty adapter with no finished transfers also returns true, since 0 >= 0.
	 */
	public boolean isFinished() {
		return mFinishedNum >= mAdapter.getCount();
	}
	
	public int getFinishedNum() {
		return mFinishedNum;
	}
	
	public int getTotalNum() {
		return mAdapter.getCount();
	}
	
	/**
	 * Sums the content size of every item in the adapter and returns 0 when the adapter is empty.
	 */
	public long getTotalSize() {
		long ret = 0;
		for(int i = 0; i < mAdapter.getCount(); ++i) {
			ShareItem si = mAdapter.getItem(i);
			ret += si.getRecord().getItem().getSize();
		}
		return ret;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * notifyDataSetChanged runs on that thread.
	 */
	private final Handler mHandler = new Handler() {

        @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

}
