/*
 * Backs one list view that merges three sources of share history into a single list sorted newest
 * first: outgoing transfer tasks, incoming share messages and online share records. Each setter
 * replaces its own source list and calls updateItems, which rebuilds mTotalItems from all three
 * and notifies the view, so the positions passed to getView, getItem and getItemId all index
 * mTotalItems. Rows are inflated once with a ListItemViewHolder tag and rebound for every
 * position, and binding picks a branch by item type. That branch puts a ClickHolder on the row's
 * action button, and onClick turns it into a content-provider update or an activity launch.
 */
package cn.sybedor.mishare;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sybedor.android.provider.KssReceiveSharingInfo;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.sdk.model.PreShareInfo;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Util;
import cn.sybedor.mishare.model.IDataCollector;
import cn.sybedor.mishare.model.MiShareItem;
import cn.sybedor.mishare.model.OnlineShareItem;
import cn.sybedor.mishare.model.ReceivedItem;
import cn.sybedor.mishare.model.ShareTransItem;
import cn.sybedor.mishare.utils.ContactsUtils;
import cn.sybedor.mishare.utils.MiShareUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import miui.util.FileIconHelper;

class ShareHistoryAdapter extends BaseAdapter implements View.OnClickListener{

	/**
	 * Action codes stored in ClickHolder.mBtID and dispatched by onClick; they only need to be
	 * distinct from each other.
	 */
	private static final int BT_PAUSE = 1;
	private static final int BT_START = 2;
	private static final int BT_RECEIVE = 3;
	private static final int BT_CANCEL = 4;
	private IDataCollector mDataCollector;
	
	/**
	 * Per-source lists, each replaced wholesale by its setter. mTotalItems is derived from them,
	 * so any change made to it directly, for example through getAllItems, is lost at the next
	 * updateItems.
	 */
	private ArrayList<ShareTransItem> mShareTaskItems;
	private ArrayList<ReceivedItem> mReceivedItem;
	private ArrayList<MiShareItem> mTotalItems;
	private ArrayList<OnlineShareItem> mOnlineShareItems;
	private LayoutInflater mInflater;
	private Context mContext;
	private TransportHelper mHelper;
	/**
	 * mTitleWarnColor is read once in the constructor. mTitleDefaultColor is captured from each
	 * newly inflated row and restored at the start of every bind, so a recycled row that showed a
	 * warning title goes back to normal.
	 */
	private int mTitleWarnColor; 
	private ColorStateList mTitleDefaultColor;
	private ContentResolver mResolver;
	
	// Newest items first
	Comparator<MiShareItem> mComparator = new Comparator<MiShareItem>(){
		// Sorts by getTime descending: times 200 and 100 give -1, so the item at 200 comes first.
		// If either side is null the result is 0, so a null compares equal to anything.
		public int compare(MiShareItem object1, MiShareItem object2) {
			
			int result = 0;
			if(object1 != null && object2 != null){
				
				if(object1.getTime() > object2.getTime())
					result = -1;
				else if(object1.getTime() < object2.getTime())
					result = 1;
			}
			
			return result;
			
		}
	};
	
	/**
	 * Starts with empty lists so getCount returns 0 before any setter runs. The TransportHelper
	 * and doCancel write through the same ContentResolver taken from this context.
	 */
	public ShareHistoryAdapter(Context context, IDataCollector collector) {
		
		mDataCollector = collector;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mShareTaskItems = new ArrayList<ShareTransItem>();
		mReceivedItem = new ArrayList<ReceivedItem>();
		mTotalItems = new ArrayList<MiShareItem>();
		mOnlineShareItems = new ArrayList<OnlineShareItem>();
		mResolver = context.getContentResolver();
		mHelper = new TransportHelper(mResolver);
		
		mTitleWarnColor = context.getResources().getColor(R.color.title_warn);
		
	}
	
	/**
	 * Ids come from getItemId's hash of each item's extra string, so an item keeps its id across
	 * re-sorts as long as its extra is unchanged.
	 */
	public boolean hasStableIds() {
		return true;
	}
	
	public ArrayList<MiShareItem> getAllItems(){
		return mTotalItems;
	}
	
	/**
	 * A recycled row already carries the holder tag set in newView, so only fresh rows are
	 * inflated. Every row is rebound, because a recycled one still shows the previous item's text,
	 * buttons and colours.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v;
		if (convertView == null) {
			v = newView(mContext, parent, position);
		} else {
			v = convertView;
		}
		
		bindView(position, v, mContext);
		return v;
	}

	/**
	 * Copies the elements into the adapter's own list, so later changes to the caller's list do
	 * not show until a setter is called again.
	 */
	public void setTransItems(ArrayList<ShareTransItem> items){
		
		mShareTaskItems.clear();
		mShareTaskItems.addAll(items);
		
		mTotalItems.clear();
		updateItems();
				
	}
	
	/**
	 * Concatenates transfers, then received items, then online items before sorting.
	 * Collections.sort is stable, so items with equal times keep that source order.
	 */
	public void updateItems(){

		mTotalItems.clear();

		mTotalItems.addAll(mShareTaskItems);
		mTotalItems.addAll(mReceivedItem);
		mTotalItems.addAll(mOnlineShareItems);
		Collections.sort(mTotalItems, mComparator);
		notifyDataSetChanged();
		
	}
	
	public void setReceivedItems(ArrayList<ReceivedItem> items){
		
		mReceivedItem.clear();
		mReceivedItem.addAll(items);
		updateItems();
		
	}
	
	public void setOnlineShareItems(ArrayList<OnlineShareItem> items){
		
		mOnlineShareItems.clear();
		mOnlineShareItems.addAll(items);
		updateItems();
		
	}
	
	/**
	 * Inflates without a parent. The holder is built once here and reused on every later bind of
	 * this row.
	 */
	private View newView(Context context, ViewGroup parent, int position) {

		View view = mInflater.inflate(R.layout.list_item, null);
		ListItemViewHolder holer = getViewFromParent(view);
		mTitleDefaultColor = holer.fileName.getTextColors();
		view.setTag(holer);
		return view;
	}
	
	public void bindView(int position, View view, Context context) {
		
		final ListItemViewHolder itemView = (ListItemViewHolder) view.getTag();
		setItemContent(itemView, mTotalItems.get(position));
	}
	
	/**
	 * Resets the title colour and picks the icon here, because each init method sets only what its
	 * branch needs. A transfer or receive holding exactly one file gets an icon chosen by its file
	 * extension; multi-file and online items keep unavailable_default.
	 */
	public void setItemContent(ListItemViewHolder itemView, MiShareItem miItem){
		
		int iconRes = R.drawable.unavailable_default;
		itemView.fileName.setTextColor(mTitleDefaultColor);
		
		if(miItem instanceof ShareTransItem){
			
			initTransItem(itemView, miItem);
			ShareTransItem i = (ShareTransItem)miItem;
			if(i.mTaskCount == 1){
				iconRes = FileIconHelper.getFileIcon(MiShareUtils.getExtFromFilename(i.mTaskName));
			}

		}else if(miItem instanceof ReceivedItem){
			
			initReceivedItem(itemView, (ReceivedItem)miItem);
			if(((ReceivedItem)miItem).getCount() == 1)
				iconRes = FileIconHelper.getFileIcon(MiShareUtils.getExtFromFilename(((ReceivedItem)miItem).getChildName()));
		}else if(miItem instanceof OnlineShareItem){
			initOnlineShareItem(itemView, (OnlineShareItem)miItem);
		}
		
		itemView.fileIcon.setImageResource(iconRes);
	}

	private void initTransItem(ListItemViewHolder itemView, MiShareItem miItem){
		
		ShareTransItem item = (ShareTransItem)miItem;
				
		long cursize = item.getCurSize();
		long totalSize = item.getTotalSize();
		// Uses long arithmetic so large byte counts cannot overflow. The integer division already
		// truncates before Math.round sees the value: 1 of 3 bytes gives 33, and 512 of 2048 gives
		// 25. A total of 0 or less counts as 100.
		int percent = 100;
		if(totalSize > 0){
			percent = Math.round(100L * cursize / totalSize);
		}

		// At exactly 100 the bar is hidden, and so is the empty-total case.
		if(percent == 100){
			itemView.mProgressBar.setVisibility(View.GONE);
		}else{
			itemView.mProgressBar.setVisibility(View.VISIBLE);
			itemView.mProgressBar.setProgress(percent);
		}
		
		String text_filesize;
		itemView.mCheckBox.setVisibility(View.INVISIBLE);
		// The branches set the priority: running beats paused, paused beats failed, and failed
		// beats waiting. The final branch is reached only when the waiting and failed counts are
		// also 0 or below, that is, when the task is finished.
		if(item.mRunningCount > 0){
			
			itemView.mOperButton.setVisibility(View.VISIBLE);
			itemView.mOperButton.setText(R.string.button_pause);
			ClickHolder holder = new ClickHolder();
			holder.mBtID = BT_PAUSE;
			holder.mItem = item;
			text_filesize = Util.convertStorage(cursize) + "/" + Util.convertStorage(totalSize);
			itemView.mOperButton.setTag(holder);
		}else if(item.mPausedCount > 0 ){
			
			itemView.mOperButton.setVisibility(View.VISIBLE);
			itemView.mOperButton.setText(R.string.button_start);
			ClickHolder holder = new ClickHolder();
			holder.mBtID = BT_START;
			holder.mItem = item;
			text_filesize = Util.convertStorage(cursize) + "/" + Util.convertStorage(totalSize);
			itemView.mOperButton.setTag(holder);

		}else if(item.mWaitingCount <= 0 && item.mFailedCount > 0 ){
			
			itemView.mOperButton.setVisibility(View.VISIBLE);
			itemView.mOperButton.setText(R.string.button_start);
			ClickHolder holder = new ClickHolder();
			holder.mBtID = BT_START;
			holder.mItem = item;
			int msgid = R.string.transport_status_task_error;
			text_filesize = mContext.getResources().getString(msgid);
			itemView.fileName.setTextColor(mTitleWarnColor);
			itemView.mOperButton.setTag(holder);
			
		}else if(item.mWaitingCount > 0){

			// The wait reason comes from the task's net type. Only a wifi wait offers a Start
			// button, and in that case doStart may change the net type when the network check
			// fails.
			KscTransportService.Wait w = TransItem.getWait(mContext, item.mNetType);
			if(w == KscTransportService.Wait.wifi){
				
				itemView.mOperButton.setVisibility(View.VISIBLE);
				itemView.mOperButton.setText(R.string.button_start);
				ClickHolder holder = new ClickHolder();
				holder.mBtID = BT_START;
				holder.mItem = item;
				itemView.mOperButton.setTag(holder);
			}else{
				itemView.mOperButton.setVisibility(View.INVISIBLE);
			}
			// getWaitMessage falls back to the generic wait text for a null or unlisted reason.
			int msgid = getWaitMessage(w);
			text_filesize = mContext.getResources().getString(msgid);
		}else{
			itemView.mOperButton.setVisibility(View.GONE);
			itemView.mProgressBar.setVisibility(View.GONE);
			// For download tasks, the sender shown is the contact's display name when the number
			// matches a contact, and otherwise the raw number read from the phone_number extra.
			String phoneNumber = PreShareInfo.getExtra(item.getExtra(), "phone_number");
			if(item.mTransType == TransItem.TYPE_DOWNLOAD){
				
				ContactsUtils.Contact contact = ContactsUtils.querryContactByPhoneNumber(mContext.getContentResolver(), phoneNumber);
				text_filesize = mContext.getResources().getString(R.string.share_success_message,
						Util.convertStorage(totalSize),
						MiShareUtils.formatTime(item.mFinishTime, "yy-MM-dd"),
						contact != null ? contact.mDisplayName : phoneNumber);
			}else{
	
				text_filesize = mContext.getResources().getString(R.string.share_success_online,
						Util.convertStorage(totalSize),
						MiShareUtils.formatTime(item.mFinishTime, "yy-MM-dd"));
			}
		}
		itemView.fileSize.setText(text_filesize);
		
		itemView.imageFrame.setVisibility(View.GONE);
		itemView.fileName.setText(item.mTaskName);
		itemView.fileSize.setVisibility(View.VISIBLE);
		itemView.modifyTime.setVisibility(View.GONE);
		// The icon next to the size text tells download tasks (message icon) from other transfer
		// types (link icon).
		Drawable d = mContext.getResources().getDrawable(item.mTransType == TransItem.TYPE_DOWNLOAD ?
				R.drawable.ic_message : R.drawable.ic_link);
		
		itemView.fileSize.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	}
	
	/**
	 * The title is the child name when the item holds one file and the item name otherwise, with a
	 * fixed fallback string when that name is empty.
	 */
	private void initReceivedItem(ListItemViewHolder itemView, ReceivedItem item){

		itemView.mProgressBar.setVisibility(View.GONE);
		
		String extra = item.getExtra();
		// Reads the NAME query parameter that ShareReceiver.getExtra builds into the extra, which
		// is the contact name or the sender's number.
		String phoneNumber = PreShareInfo.getExtra(extra, "NAME");
		
		String name = null;
		if(item.getCount() == 1){
			
			name = item.getChildName();
		}else{
			name = item.getName();
		}
		
		if(TextUtils.isEmpty(name))
			name = mContext.getString(R.string.share_source);
		
		itemView.mCheckBox.setTag(extra);
		
		// A pending item whose action is not ACTION_DEFAULT shows as failed with a Cancel button.
		// doCancel writes ACTION_DEFAULT back, and once the items are reloaded the row offers
		// Receive instead.
		if(!item.isReceived()){
			
			itemView.mCheckBox.setVisibility(View.INVISIBLE);
			ClickHolder holder = new ClickHolder();
			holder.mItem = item;
			itemView.mOperButton.setTag(holder);
			if(item.getAction() != KssReceiveSharingInfo.ACTION_DEFAULT){
				
				itemView.mOperButton.setVisibility(View.VISIBLE);
				itemView.mOperButton.setText(R.string.enclosure_canel);
				itemView.fileSize.setText(R.string.receive_fail);
				
				holder.mBtID = BT_CANCEL;
			}else{
				
				itemView.mOperButton.setVisibility(View.VISIBLE);
				itemView.mOperButton.setText(R.string.enclosure_recieve);
	
				String info = mContext.getString(R.string.receive_source,
						Util.convertStorage(item.getSize()),
						phoneNumber);
				itemView.fileSize.setText(info);
				
				holder.mBtID = BT_RECEIVE;
				
			}
			// Pending items, whether failed or waiting, get the warning title colour; received
			// items keep the default restored in setItemContent.
			itemView.fileName.setTextColor(mTitleWarnColor);
		}else{
			itemView.mOperButton.setVisibility(View.INVISIBLE);
			itemView.mCheckBox.setVisibility(View.INVISIBLE);
			itemView.fileSize.setText(MiShareUtils.formatTime(item.getTime()));
		}
		
		itemView.imageFrame.setVisibility(View.GONE);
		itemView.fileName.setText(name);
		itemView.fileSize.setVisibility(View.VISIBLE);
		Drawable d = mContext.getResources().getDrawable(R.drawable.ic_message);
		itemView.fileSize.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		itemView.modifyTime.setVisibility(View.GONE);
	}

	private void initOnlineShareItem(ListItemViewHolder itemView, OnlineShareItem item){
		
		// The TIME extra must parse as a long, or Long.valueOf throws NumberFormatException. For
		// extras built by ShareReceiver.getExtra, it holds the millisecond timestamp of receipt.
		long time = Long.valueOf(PreShareInfo.getExtra(item.getExtra(), "TIME"));
		String text = MiShareUtils.formatTime(time);
		itemView.fileName.setText(text);
		itemView.mOperButton.setVisibility(View.INVISIBLE);
		itemView.mProgressBar.setVisibility(View.GONE);
		itemView.mCheckBox.setVisibility(View.INVISIBLE);
		Drawable d = mContext.getResources().getDrawable(R.drawable.ic_book);
		itemView.fileSize.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		itemView.fileSize.setText(R.string.receive_online);
	}
	
	/**
	 * Tag for the action button that pairs an action code with the item the row held when it was
	 * bound. Rebinding replaces the tag, so a click acts on the row's current item.
	 */
	class ClickHolder{
	
		int mBtID;
		MiShareItem mItem;
	}
	
	/**
	 * Caches a row's child views so binding avoids repeated findViewById lookups.
	 */
	class ListItemViewHolder {
        public ImageView fileIcon;
        public TextView fileName;
        public TextView fileSize;
        public TextView modifyTime;
        public ImageView imageFrame;
        public ProgressBar mProgressBar;
        public Button mOperButton;
        public CheckBox mCheckBox;
    }
   
    /**
     * Registers this adapter as the click listener once per inflated row. The checkbox is made
     * non-focusable and non-clickable so that taps on the row still reach the list's own item
     * handling.
     */
    public ListItemViewHolder getViewFromParent(View parentView) {
    	
    	ListItemViewHolder itemView = new ListItemViewHolder();
    	itemView.fileIcon = (ImageView) parentView.findViewById(R.id.file_icon);
    	itemView.fileName = (TextView) parentView.findViewById(R.id.file_name);
    	itemView.fileSize = (TextView) parentView.findViewById(R.id.file_size);
    	itemView.modifyTime = (TextView) parentView.findViewById(R.id.modify_time);
    	itemView.imageFrame = (ImageView) parentView.findViewById(R.id.thumbnail_frame);
    	itemView.mProgressBar = (ProgressBar)parentView.findViewById(R.id.upload_pg);
    	itemView.mOperButton = (Button)parentView.findViewById(R.id.upload_operator_bt);
    	
    	itemView.mOperButton.setOnClickListener(this);
    	itemView.mCheckBox = (CheckBox)parentView.findViewById(android.R.id.checkbox);
    	itemView.mCheckBox.setFocusable(false);
    	itemView.mCheckBox.setClickable(false);
        return itemView;
    }
   
    private int getWaitMessage(KscTransportService.Wait w){
		
		int result = R.string.transport_wait;
		if(w != null){
			switch(w){
				case login:
					result = R.string.transport_wait_login;
					break;
				case net:
					result = R.string.transport_wait_net;
					break;
				case sdcard_lose:
					result = R.string.transport_wait_sdcard_lose;
					break;
				case wifi:
					result = R.string.transport_wait_wifi;
					break;
			}
		}
		
		return result;
	}

    /**
     * Button extends TextView, so the action button passes this check. Its tag must be a
     * ClickHolder for the cast to succeed.
     */
    public void onClick(View v) {
		
    	if(v instanceof TextView){
			ClickHolder holder = (ClickHolder)v.getTag();
			switch(holder.mBtID){
			
			case BT_PAUSE:
				doPause(holder.mItem);
				break;
			case BT_START:
				doStart(holder.mItem);

				break;
			case BT_RECEIVE:
				doReceive(holder.mItem);
				break;
			case BT_CANCEL:
				doCancel(holder.mItem);
				break;
			default:
				break;
			
			}
    	}
	}
	
	/**
	 * Marks every transfer row whose extras equal this item's extra as paused, by writing
	 * dest_state through TransportHelper.
	 */
	private void doPause(MiShareItem item){
		mDataCollector.reportEvent("pause_trans");
		String selection = "extras = ?";
		String[] selectionArgs = new String[]{ item.getExtra() };
		mHelper.setState(TransItem.getContentUri(), 
				TransItem.STATE_PAUSED, selection, selectionArgs);
	}
	
	/**
	 * Both updates select rows by the item's extra string, so every transfer sharing that extra is
	 * restarted together. If the network check returns false, net_type is set to NET_TYPE_ALL
	 * first and dest_state is then set to waiting.
	 */
	private void doStart(MiShareItem item){
		
		boolean isWifi= NetworkHelpers.isNetworkAvailable(mContext, false, false);
		String selection = "extras = ?";
		String[] selectionArgs = new String[]{ item.getExtra() };
		if(!isWifi){
			mDataCollector.reportEvent("start_without_wifi");
			mHelper.setNetType(TransItem.getContentUri(), TransItem.NET_TYPE_ALL, selection, selectionArgs);
		}else{
			mDataCollector.reportEvent("start_trans");
		}
		
		mHelper.setState(TransItem.getContentUri(), 
				TransItem.STATE_WAITING, selection, selectionArgs);
	}
	
	/**
	 * Opens ReceiveFileActivity with the URL and SENDER_NUM keys, the same keys ShareReceiver puts
	 * on its notification intent. Items that are not ReceivedItem are ignored.
	 */
	private void doReceive(MiShareItem item){

		if(item instanceof ReceivedItem){
			
			mDataCollector.reportEvent("receive");
			Intent intent = new Intent(mContext, ReceiveFileActivity.class);
			intent.putExtra("URL", ((ReceivedItem)item).getUrl());
			intent.putExtra("SENDER_NUM", ((ReceivedItem)item).getPhoneNumber());
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Resets the action column to ACTION_DEFAULT for receive rows matching this extra, which turns
	 * a failed row back into one offering Receive.
	 */
	private void doCancel(MiShareItem item){

		if(item instanceof ReceivedItem){
			
			mDataCollector.reportEvent("calcel_wait_receive");
			ContentValues values = new ContentValues();
			values.put("action", KssReceiveSharingInfo.ACTION_DEFAULT);
			mResolver.update(KssReceiveSharingInfo.getContentUri(), values, 
					"extras = ?", new String[]{ item.getExtra() });
		}
	}
	
	public int getCount() {
		
		int count = 0;
		if(mTotalItems != null ){
			count = mTotalItems.size();
		}
		
		return count;
	}

	public Object getItem(int position) {
		
		return mTotalItems.get(position);
	}

	/**
	 * String.valueOf turns a null extra into the text "null", so all such items share one id, and
	 * two different extras with the same hash share one too.
	 */
	public long getItemId(int position) {
		
		return String.valueOf(mTotalItems.get(position).getExtra()).hashCode();
	}

	/**
	 * Empties all four lists and notifies, so the view shows nothing until a setter runs again.
	 */
	public void clean() {
		
		mShareTaskItems.clear();
		mReceivedItem.clear();
		mOnlineShareItems.clear();
		mTotalItems.clear();
		notifyDataSetChanged();
	}
	
}
