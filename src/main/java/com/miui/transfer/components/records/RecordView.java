/*
 * A list row that displays one ShareItem with its title, thumbnail, progress bar, size text, error
 * text and a cancel/resend button. bindItem fills the row according to the record's status. As an
 * Observer, update only posts message 17, and the Handler then sends the event element to the
 * progress, complete, error or thumbnail handling, so views are touched only on the Handler's
 * thread. The button either cancels the share through ShareWrapper or, after a send has failed,
 * sends the record again.
 */
package com.miui.transfer.components.records;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.channel.base.ShareRecord;
import com.lenovo.channel.exception.TransmitException;
import com.lenovo.content.base.ContentItem;
import com.lenovo.sharesdk.ShareWrapper;
import com.miui.transfer.R;
import com.miui.transfer.utils.FileUtils;
import com.miui.transfer.utils.ThumbnailUtils;
import com.miui.transfer.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RecordView extends LinearLayout implements Observer {
	/**
	 * The field is static, so every row shares it; inflateLayout overwrites it with the bar's own
	 * maximum.
	 */
	private static int PROGRESS_BAR_MAX = 1000;
	private ImageView mThumbnail;
	private TextView mTitle;
	private ProgressBar mProgress;
	private TextView mProgressInfo;
	private TextView mFailedInfo;
	private Button mButtonCancel;
	private Context mContext;
	/**
	 * Set true only after a failed send. It switches the button's next click from cancel to
	 * resend.
	 */
	private boolean mCanceled = false;
	private ShareItem mItem;
	private View mRootView;

	public RecordView(Context context) {
		super(context);
		inflateLayout(context);
	}

	private void inflateLayout(Context context) {
		mContext = context;
		mRootView = ((LayoutInflater) mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_item,
				this, true);
		mThumbnail = (ImageView) mRootView.findViewById(R.id.icon);
		mTitle = (TextView) mRootView.findViewById(R.id.title);
		mFailedInfo = (TextView) mRootView.findViewById(R.id.detail);
		mProgressInfo = (TextView) mRootView.findViewById(R.id.speed);
		mProgress = (ProgressBar) mRootView.findViewById(R.id.progress);
		// Copying the bar's max keeps the computed progress in the same units as the bar.
		PROGRESS_BAR_MAX = mProgress.getMax();
		mButtonCancel = (Button) mRootView.findViewById(R.id.cancel);

		mButtonCancel.setOnClickListener(mBtnCancelClickListener);
	}

	@Override
	public void update(Observable item, Object element) {
		// message 17: update the UI for the given event on the UI thread
		mHandler.sendMessage(mHandler.obtainMessage(17, element));
	}

	private void updateUI(Object element) {
		// Works on the currently bound mItem, not on the Observable that fired.
		ShareItem shareItem = mItem;
		switch ((ShareItem.EventElement) element) {
		case PROGRESS:
			updateProgress(shareItem);
			break;
		case COMPLETE:
			onComplete(shareItem);
			break;
		case ERROR:
			onError(shareItem);
			break;
		case THUMBNAIL:
			onThumbnailComplete(shareItem);
			break;
		}
	}

	private void updateProgress(ShareItem item) {
		ContentItem ci = item.getRecord().getItem();
		// Progress is a fraction of the content size scaled to the bar. Example: 250 of 1000 bytes
		// with a max of 1000 gives 250.
		int progress = (int) ((double) (item.mCompletedLength)
				/ ci.getSize() * PROGRESS_BAR_MAX);
		showProgressBar(progress);
		mFailedInfo.setText("");
		mButtonCancel.setEnabled(true);
		mButtonCancel.setText(R.string.share_item_cancel);
		// Example: 250 of 1000 bytes shows a percentage of 250*100/1000 = 25. With nothing
		// transferred yet, the bar is hidden and only the total size is shown.
		if (item.mCompletedLength > 0) {
			mProgressInfo.setText(String.format("%1$s | %2$s   %3$d%%",
					Util.formatFileSize(ci.getSize()),
					Util.formatFileSize(item.mCompletedLength),
					item.mCompletedLength * 100 / ci.getSize()));
		} else {
			mProgress.setVisibility(View.GONE);
			mProgressInfo.setText(Util.formatFileSize(ci.getSize()));
		}
	}

	private void onComplete(ShareItem item) {
		long size = item.mCompletedLength;
		// Shows the larger of the completed length and the content size.
		if (size < item.getRecord().getItem().getSize()) {
			size = item.getRecord().getItem().getSize();
		}
		mProgress.setVisibility(View.GONE);
		mButtonCancel.setVisibility(View.GONE);
		mProgressInfo.setText(Util.formatFileSize(size));
	}
	
	private void onThumbnailComplete(ShareItem item) {
		fillThumbnail();
	}

	private void onError(ShareItem item) {
		mFailedInfo.setText(mContext.getString(fetchErrorResourceId(item
				.getError())));
		mFailedInfo.setTextColor(Color.RED);
		// Only sent records can be retried: the button becomes "reset" and mCanceled is set. For
		// received records the button is disabled.
		if (mItem.getRecord().getType() == ShareRecord.ShareType.SEND) {
			mButtonCancel.setEnabled(true);
			mButtonCancel.setText(R.string.share_item_reset);
			mCanceled = true;
		} else {
			mButtonCancel.setEnabled(false);
		}
	}

	public void bindItem(ShareItem item) {
		try {
			// Clears error text and mCanceled left from any item bound before, then picks the
			// display from the record's status. Any exception is printed and swallowed.
			mItem = item;
			final ShareRecord sr = item.getRecord();
			ContentItem ci = item.getRecord().getItem();
			
			String title = ci.getName();

			mTitle.setText(title);
			mFailedInfo.setText("");
			mCanceled = false;
			if (sr.getStatus() == ShareRecord.Status.COMPLETED) {
				onComplete(item);
			} else if (sr.getStatus() == ShareRecord.Status.ERROR) {
				mButtonCancel.setVisibility(View.VISIBLE);
				onError(item);
			} else {
				mButtonCancel.setEnabled(true);
				updateProgress(item);
			}
			// A thumbnail cached on the item is reused; otherwise fillThumbnail fetches one and
			// caches it.
			Drawable thumbnail = mItem.getThumbnail();
			if (thumbnail == null) {
				fillThumbnail();
			} else {
				mThumbnail.setImageDrawable(thumbnail);
			}

			// The status is checked at click time, so a row bound before completion opens the file
			// once the record has completed. The file is opened with ACTION_VIEW using its MIME
			// type, and a missing handler activity is only logged.
			mRootView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (sr.getStatus() == ShareRecord.Status.COMPLETED) {
						String filePath = sr.getItem().getFilePath();
						File file = new File(filePath);
						String mimeType = FileUtils.getMimeType(new File(
								filePath));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), mimeType);

						try {
							mContext.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ShareItem getShareItem() {
		return mItem;
	}

	private void showProgressBar(int progress) {
		mProgress.setProgress(progress);
		mProgress.setVisibility(View.VISIBLE);
		mButtonCancel.setVisibility(View.VISIBLE);
	}

	/**
	 * Maps TransmitException codes to message strings. Codes 1, 2 and 4 share one message, code 5
	 * depends on whether external storage is mounted, and unknown codes get the generic failure
	 * text.
	 */
	private int fetchErrorResourceId(TransmitException exception) {
		int res;
		switch (exception.getCode()) {
		case 0:
			res = R.string.error_receive_decline;
			break;
		case 1:
			res = R.string.error_discover_dialog_title;
			break;
		case 2:
			res = R.string.error_discover_dialog_title;
			break;
		case 3:
			res = R.string.error_verify_failed;
			break;
		case 4:
			res = R.string.error_discover_dialog_title;
			break;
		case 5:
            boolean sdcardErr = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			res = sdcardErr ? R.string.sdcard_error : R.string.status_fail_storage_failed;
			break;
		case 6:
			res = R.string.error_unsupported;
			break;
		case 7:
			res = R.string.error_receive_incompleted;
			break;
		case 8:
			res = R.string.error_invalid_password;
			break;
		default:
			res = R.string.share_item_failed;
			break;
		}
		return res;
	}

	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 17 carries the event element in obj; message 18 shows the item's current
			// thumbnail.
			case 17:
				updateUI(msg.obj);
				break;
			case 18:
				mThumbnail.setImageDrawable(mItem.getThumbnail());
				break;
			}
		}
	};

	/**
	 * The first branch cancels by device id and share id and disables the button until a later
	 * event re-enables it. The resend branch casts the record to ItemShareRecord, sends it as a
	 * one-element list with null as the second argument, and restores the cancel state.
	 */
	private final View.OnClickListener mBtnCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!mCanceled) {
				mButtonCancel.setEnabled(false);
				mFailedInfo.setText(getContext().getString(R.string.share_item_cancelling));
				ShareWrapper.getInstance().cancelShareRecord(
						mItem.getRecord().getDeviceId(),
						mItem.getRecord().getShareId());

			} else {
				ArrayList<ShareRecord.ItemShareRecord> items = new ArrayList<ShareRecord.ItemShareRecord>();
				items.add(((ShareRecord.ItemShareRecord) mItem.getRecord()));
				ShareWrapper.getInstance().sendItems(items, null);
				mFailedInfo.setText("");
				mCanceled = false;
				mButtonCancel.setText(R.string.share_item_cancel);
			}
		}
	};

	/**
	 * The fetch is sized to the ImageView's measured width and height, which are 0 before layout.
	 * A non-null result is cached on the item, and message 18 then displays whatever thumbnail the
	 * item holds.
	 */
	public void fillThumbnail() {
		Drawable thumbnail = null;
		if (mItem.getRecord().getType() == ShareRecord.ShareType.RECEIVE) {
			thumbnail = ThumbnailUtils.fetchReceiveThumbnail(mContext, mItem.getRecord(),
					mThumbnail.getMeasuredWidth(),
					mThumbnail.getMeasuredHeight());
		} else {
			thumbnail = ThumbnailUtils.fetchSendThumbnail(mContext, mItem.getRecord(),
					mThumbnail.getMeasuredWidth(),
					mThumbnail.getMeasuredHeight());
		}
		if (thumbnail != null) {
			mItem.setThumbnail(thumbnail);
		}
		// message 18: show the thumbnail on the UI thread
		mHandler.sendMessage(mHandler.obtainMessage(18));
	}
}
