/*
 * Shows one received share (sender, file name and size) and lets the user save it into the account
 * or download it to the device, then follows the transfer's progress. Two cursor loaders drive the
 * screen: the info loader, keyed by the URL and sender number from the intent, fills mReceivedItem
 * and the header. When a download call returns its extras key, startDownload restarts the trans
 * loader, and updataProgress turns its rows into progress, button labels and animations. Clicks
 * are dispatched by the button's current label text, so whatever initViews, updataProgress or
 * doOpenFile last wrote decides what the next click does. doAction is given action codes that
 * afterServiceReady routes to _doQuerry, _doRestore or _doDownload, whose service callbacks hand
 * view work to runOnUiThread.
 */
package cn.sybedor.mishare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sybedor.android.provider.KssReceiveSharingInfo;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransReq;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IPreSharingService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.Util;
import cn.sybedor.mishare.model.IReceiveDefines;
import cn.sybedor.mishare.model.ReceivedItem;
import cn.sybedor.mishare.model.ShareTransItem;
import cn.sybedor.mishare.model.SimpleProgressNotification;
import cn.sybedor.mishare.utils.ContactPhotoManager;
import cn.sybedor.mishare.utils.ContactsUtils;
import cn.sybedor.mishare.utils.MiShareUtils;
import cn.sybedor.mishare.view.ArcImageView;

import miui.util.FileIconHelper;

/**
 * Acts as its own loader callback and click listener, so one onCreateLoader, one onLoadFinished
 * and one onClick serve both loaders and both buttons.
 */
public class ReceiveFileActivity extends BasicActivity  implements LoaderManager.LoaderCallbacks<Cursor>,View.OnClickListener,IReceiveDefines{

	private static final String TAG = "ReceiveFileActivity";
	
	/**
	 * Loader ids: LOADER_INFO reads the share record, and LOADER_TRANS reads the grouped transfer
	 * rows for one extras key.
	 */
	private static final int LOADER_TRANS = 1;
	private static final int LOADER_INFO = 2;
	
	/**
	 * Bundle key telling the auto-restore dialog whether a download (true) or a save (false)
	 * failed.
	 */
	private static final String IS_DOWNLOAD = "is_download";
	
	/**
	 * Action codes passed to doAction and matched in afterServiceReady: STORE goes to _doRestore,
	 * QUERRY to _doQuerry, DOWNLOAD to _doDownload.
	 */
	private static final int ACTION_STORE_FILE_LINK = 1;
	private static final int ACTION_QUERRY_FILE_LINK = 2;
	private static final int ACTION_DOWNLOAD_FILE_LINK = 3;
	
	/**
	 * Dialog ids for showDialog; any other id falls through to the superclass in onCreateDialog.
	 */
	private static final int DIALOG_AUTO_RESTORE = 0;
	private static final int DIALOG_RETRY = 3;
	
	/**
	 * Both come from the launching intent and together select the share record in the info loader.
	 */
	private String mUrl;
	private String mPhoneNumber;
	
	private TextView mTextViewFileName;
	private RelativeLayout mTopInfoContainer;
	
	private TextView mRightSize;
	private TextView mBottomSize;
	private ProgressBar mProgressBar;
	
	private Button mLeftButton;
	private Button mRightButton;
	
	private ArcImageView mPerIcon;
	private TextView mPerName;
	
	private ContactPhotoManager mPhotoCache;
	/**
	 * Set true after a successful restore and false after a download starts; doOpen uses it to
	 * choose between the remote receive path with tab 2 and the local download path with tab 1.
	 */
	private boolean mIsRestore = false;
	private ReceivedItem mReceivedItem;
	private ShareTransItem mShareTransItem;
	/**
	 * Extras key returned by downloadFileLink; it identifies the transfer rows that the trans
	 * loader, manageTrans and doResume act on, and stays null until a download has started.
	 */
	private String mTransItemExtras;
	
	private View mAnimationBg;
	private View mAnimationIcon;
	/**
	 * Half the measured height of the top info container; it is used as the top margin of both
	 * animation views and as the travel range of ProgressAnimation.
	 */
	private int mAnimationHeight;
	
	private TransportHelper mHelper;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		initData();
		initViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Measures the container here so a height is known for placing the animation views,
		// independent of whether a layout pass has run yet.
		mTopInfoContainer.measure(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		mAnimationHeight = mTopInfoContainer.getMeasuredHeight()/2;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAnimationBg.getLayoutParams();
		params.setMargins(0, mAnimationHeight, 0, 0);
		mAnimationBg.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) mAnimationIcon.getLayoutParams();
		params.setMargins(0, mAnimationHeight, 0, 0);
		mAnimationIcon.setLayoutParams(params);
	}
	
	/**
	 * Fills the header from mReceivedItem and cancels its notification; it does nothing while the
	 * item is null. The notification id is the absolute hash of the item's extra, the same id that
	 * showAutoDealNotification posts under.
	 */
	public void initInfo(){
		if(null != mReceivedItem){
			int tag = Math.abs(mReceivedItem.getExtra().hashCode());
			MiShareApplication.getInstance().mNotificationManager.cancel(tag);	
			String name = null;
			String restorStoragePath = null;
			// Any count other than one (including zero) shows the share as a folder with its count
			// and total size; exactly one shows the child file's name and an icon chosen from its
			// extension.
			if(mReceivedItem.getCount() != 1){
				name = mReceivedItem.getName();
				restorStoragePath = getString(R.string.show_download_folder_path_num, mReceivedItem.getCount(),Util.convertStorage(mReceivedItem.getSize()));
				mBottomSize.setText(restorStoragePath);
				((ImageView) findViewById(R.id.file_icon)).setImageResource(R.drawable.miuishare_pic_default_folder);
			}else{
				name = mReceivedItem.getChildName();
				((ImageView) findViewById(R.id.file_icon)).setImageResource(FileIconHelper.getFileIcon(MiShareUtils.getExtFromFilename(name)));
				restorStoragePath = Util.convertStorage(mReceivedItem.getSize());
				mBottomSize.setText(restorStoragePath);
			}
			
			// A null or empty name falls back to a label built from the sender's number.
			if(TextUtils.isEmpty(name)){
				name = this.getString(R.string.text_unknow_filename, mReceivedItem.getPhoneNumber());
			}
			
			mTextViewFileName.setVisibility(View.VISIBLE);
			mTextViewFileName.setText(name);
			// While the progress bar is shown, the size text sits to the right of it; otherwise it
			// goes under the name.
			if(mProgressBar.isShown()){
				mBottomSize.setVisibility(View.GONE);
				mRightSize.setVisibility(View.VISIBLE);
			}else{
				mBottomSize.setVisibility(View.VISIBLE);
				mRightSize.setVisibility(View.GONE);
			}
		}
		
	};
	
	@Override
	public void initViews() {
		mTopInfoContainer = (RelativeLayout) findViewById(R.id.top_info);
		
		mPerIcon = (ArcImageView) findViewById(R.id.person_icon);
		mPerName = (TextView) findViewById(R.id.person_name);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mProgressBar.setVisibility(View.GONE);
		
		mRightSize = (TextView) findViewById(R.id.right_text);
		mBottomSize =  (TextView) findViewById(R.id.bottom_text);
		mTextViewFileName = (TextView) findViewById(R.id.file_name);
		
		mLeftButton = (Button) setupOnClick(R.id.left_btn);
		mRightButton = (Button) setupOnClick(R.id.right_btn);
		
		mAnimationBg = findViewById(R.id.animation_bg);
		mAnimationIcon = findViewById(R.id.animation_trans);
		
		// These two labels are what onClick matches to start a save or a download, so every call
		// resets the screen to its initial choice.
		mLeftButton.setText(R.string.save_to_phone);
		mRightButton.setText(R.string.download_file_from_phone);
		mLeftButton.setVisibility(View.VISIBLE);
		mRightButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void initData() {
		// Both loaders are destroyed before the info loader restarts, so a new intent gets no
		// results from the previous share. The trans loader only starts again through
		// startDownload. Clearing mReceivedItem makes onLoadFinished treat the next record as the
		// first, which may trigger a query.
		MiShareApplication.getInstance().receiveOneItem();
		mUrl = getIntent().getStringExtra("URL");
		mPhoneNumber = getIntent().getStringExtra("SENDER_NUM");
		getLoaderManager().destroyLoader(LOADER_INFO);
		getLoaderManager().destroyLoader(LOADER_TRANS);
		getLoaderManager().restartLoader(LOADER_INFO, null, this);
		mPhotoCache = MiShareApplication.getInstance().getPhotoCache();
		mHelper= new TransportHelper(getContentResolver());
		mReceivedItem = null;
		mShareTransItem = null;
	}
	
	public void initPerInfo(){
		// A matching contact supplies the display name and, if it has one, a photo with a stroke.
		// Without a contact, the raw number and the stranger icon are shown with no stroke. A null
		// item only shows the deleted toast.
		if(null == mReceivedItem){
			showMsgToast(R.string.share_delete);
		}else{
			String phoneNumber = mReceivedItem.getPhoneNumber();
			ContactsUtils.Contact contact = ContactsUtils.querryContactByPhoneNumber(getContentResolver(), phoneNumber);
			String name  = phoneNumber;
			mPerIcon.setImageResource(R.drawable.miuishare_ic_share_stranger);
			if(null != contact){
				name = contact.mDisplayName;
				String photoUri = contact.mPhotoUri;
				if(!TextUtils.isEmpty(photoUri)){
					mPhotoCache.loadPhoto(mPerIcon, Uri.parse(contact.mPhotoUri), R.drawable.miuishare_ic_share_stranger, this);
					mPerIcon.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.arc_image_stroke_width));
				}
			}else{
				mPerIcon.setStrokeWidth(0);
			}
			
			mPerName.setText(name);
		}
	}
	
	@Override
	protected int getContentViewID() {
		return R.layout.receive_page;
	}	
	
	/**
	 * The bundle is read only for DIALOG_AUTO_RESTORE, which is always shown with one;
	 * DIALOG_RETRY is shown without a bundle. The auto-restore dialog also posts a notification,
	 * and confirming it closes the activity. The retry dialog's positive button reruns doQuery.
	 */
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		final Dialog dialog;
		switch(id){
			case DIALOG_AUTO_RESTORE:
				boolean isDownload = bundle.getBoolean(IS_DOWNLOAD);
				showAutoDealNotification(isDownload);
				dialog = new AlertDialog.Builder(this)
					.setTitle(isDownload ?R.string.download_failed_title:R.string.save_failed_title)
		            .setMessage(isDownload? R.string.download_failed_cause: R.string.save_failed_cause)
		            .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	finish();
		                }
		            })
		            .create();
				break;
			case DIALOG_RETRY:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.auto_query_failed_title)
		        .setMessage(R.string.auto_query_failed_cause)
		        .setPositiveButton(R.string.auto_query_retry,new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	doQuery();
		            }
		        }).setNegativeButton(R.string.cancel, null)
		        .create();
				break;
			default:
				dialog = super.onCreateDialog(id, bundle);
		}
		
		return dialog;
	};
	
	
	@Override
	public void onClick(View v) {
		// A view that is not a Button yields an empty label, which matches none of the branches
		// below.
		String text = "";
		if(v instanceof Button){
			text  = ((Button)v).getText().toString();
		}
		if(text.equals(getString(R.string.cancel))){
			// Cancel marks the transfer rows deleted, returns the share record to the prepared
			// state with the default action, restores the initial labels and destroys the trans
			// loader so no further progress updates arrive.
			reportEvent("calcel_receive");
			manageTrans(TransItem.STATE_DELETED);
			ContentValues values = new ContentValues();
			values.put("action", KssReceiveSharingInfo.ACTION_DEFAULT);
			values.put("state", KssReceiveSharingInfo.STATE_PREPARED);
			getContentResolver().update(KssReceiveSharingInfo.getContentUri()
						, values
						, "extras = ?", new String[]{mReceivedItem.getExtra()});
			mLeftButton.setText(R.string.save_to_phone);
			mRightButton.setText(R.string.download_file_from_phone);
			mProgressBar.setVisibility(View.GONE);
			mRightSize.setVisibility(View.GONE);
			startTransAnmiation(false);
			getLoaderManager().destroyLoader(LOADER_TRANS);
		}else if(text.equals(getString(R.string.save_to_phone))){
			reportEvent("restore");
			// Saving needs only some network to be available; without one the user sees a toast
			// and no action starts.
			if(NetworkHelpers.isNetworkAvailable(ReceiveFileActivity.this)){
				doAction(ACTION_STORE_FILE_LINK, mUrl);
			}else{
				showMsgToast(R.string.net_disconnect);
			}
			
		}else if(text.equals(getString(R.string.btn_open))){
			doOpen();
			finish();
		}else if(text.equals(getString(R.string.continue_running))){
			// The continue_running label is shown while a transfer runs, so this click asks for a
			// pause by writing STATE_PAUSED as the destination state.
			manageTrans(TransItem.STATE_PAUSED);
		}else if(text.equals(getString(R.string.download_file_from_phone))){
			if(NetworkHelpers.isNetworkAvailable(ReceiveFileActivity.this)){
				// This second check only picks which event name is reported; the download action
				// is issued either way.
				if(NetworkHelpers.isNetworkAvailable(ReceiveFileActivity.this, false, false)){
					reportEvent("download");
				}else{
					reportEvent("download_without_wifi");
				}
				doAction(ACTION_DOWNLOAD_FILE_LINK, mUrl);
			}else{
				showMsgToast(R.string.net_disconnect);
			}
		}else if(text.equals(getString(R.string.continue_paused)) || text.equals(getString(R.string.auto_query_retry))){
			// Resume and retry share this path: the trans loader restarts for the current extras,
			// then the rows are set back to waiting.
			startDownload(mTransItemExtras);
			doResume();
		}
	}
	
	/**
	 * Opens the file explorer at the file, finishing the activity once the explorer has been
	 * launched. After a restore it opens the remote receive path in tab 2; otherwise it opens
	 * DOWNLOAD_PATH plus the name in tab 1.
	 */
	private void doOpen(){
		if(null == mReceivedItem){
			showMsgToast(R.string.share_delete);
		}else{
			final String name = mReceivedItem.getName();
			
			String path = null;
			if(mIsRestore){
				path = String.format("/%s/%s","/[ShareBox]/[Receive]", name);
			}else{
				path = DOWNLOAD_PATH+name;
			}
			Intent i = new Intent();
			ComponentName componentName = new ComponentName("com.android.fileexplorer", "com.android.fileexplorer.FileExplorerTabActivity");
			i.setComponent(componentName);
			i.putExtra("explorer_tab", mIsRestore?2:1);
			i.putExtra("explorer_path", path);
			startActivity(i);
			finish();
		}	
	}
	
	public void doDownload(String url, boolean b){
		// Issues ACTION_STORE_FILE_LINK, which afterServiceReady routes to _doRestore.
		doAction(ACTION_STORE_FILE_LINK, url, b);
	}
	
	/**
	 * Needs mReceivedItem to be set. A null name shows the retry dialog. A name with a ".."
	 * segment is refused before any local path is built from it, which keeps the target under
	 * DOWNLOAD_PATH. Otherwise the file is fetched from the remote receive folder to DOWNLOAD_PATH
	 * plus the name.
	 */
	public void _doDownload(ServiceManager sm, Object... params){
		
		final String name = mReceivedItem.getName();
		
		if(null == name){
			showDialog(DIALOG_RETRY);
		}else if(hasParentSegment(name)){
			showMsgToast(R.string.download_download_fail);
		}else{
			IPreSharingService service = sm.getService(IPreSharingService.class);
			try {    
				String localpath = DOWNLOAD_PATH+name;
				// On success the result is the transfer's extras key, which is stored and used to
				// start the trans loader on the UI thread. Error code 220064 shows the
				// auto-restore dialog with IS_DOWNLOAD true. Other KscException codes toast a
				// failure, and errors of other types show nothing.
				service.downloadFileLink(getAccount(), mReceivedItem.getID(), String.format("/%s/%s","/[ShareBox]/[Receive]", name), localpath, new ICallback.Stub() {

					@Override
					public void done(Result result) throws RemoteException {
						if (null != result.getError()) {
							Throwable t = result.getError();
						    if (t instanceof KscException) {
						        if (((KscException) t).getErrorCode() == 220064) {
						        	runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Bundle b = new Bundle();
								            b.putBoolean(IS_DOWNLOAD, true);
								            showDialog(DIALOG_AUTO_RESTORE, b);
										}
									});
						            
						        } else {
						        	showMsgToast(R.string.download_download_fail);
						        }
						    }
					
						}else{
							final String extras = (String) result.getResult();
							// Cleared so that a later Open goes to the local download path instead
							// of the remote one.
							mIsRestore = false;
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mTransItemExtras = extras; 
									startDownload(extras);
								}
							});
							
						}
						
					}
					
				});
			} catch (RemoteException e) {
				showMsgToast(R.string.download_download_fail);
			}
			
		}
	}
	
	/**
	 * Splits on both forward and back slashes and reports whether any segment is exactly "..". For
	 * example, "a/../b" gives true, while "a..b" and "..a/b" give false. Empty segments from
	 * leading or doubled slashes never match.
	 */
	private static boolean hasParentSegment(String name){
		for(String segment : name.split("[/\\\\]")){
			if("..".equals(segment)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same null-name rule as _doDownload, with no ".." check because no local path is
	 * built. Success toasts, sets mIsRestore and switches the left button to Open. Error code
	 * 220064 shows the auto-restore dialog with IS_DOWNLOAD false; other errors show nothing.
	 */
	public void _doRestore(ServiceManager sm, Object... params){
		final String name = mReceivedItem.getName();
		
		if(null == name){
			showDialog(DIALOG_RETRY);
		}else{
			IPreSharingService service = sm.getService(IPreSharingService.class);
			try {    
				service.restoreFileLink(getAccount(),  mReceivedItem.getID(), String.format("/%s/%s","/[ShareBox]/[Receive]", name), new ICallback.Stub() {

					@Override
					public void done(Result result) throws RemoteException {
						if (null != result.getError()) {
							Throwable t = result.getError();
						    if (t instanceof KscException) {
						        if (((KscException) t).getErrorCode() == 220064) {
						        	runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Bundle b = new Bundle();
								            b.putBoolean(IS_DOWNLOAD, false);
								            showDialog(DIALOG_AUTO_RESTORE, b);
										}
									});
						        } 
						    }
					
						}else{
							showMsgToast(R.string.show_success_saveto_sybedor);
							mIsRestore = true;
							doOpenFile();
						}
						
					}
					
				});
			} catch (RemoteException e) {
				showMsgToast(R.string.save_failed_title);
			}
			
		}
		
	}
	
	/**
	 * Posts to the UI thread because it is called from the service callback. Leaving "Open" on the
	 * left button routes the next click to doOpen.
	 */
	private void doOpenFile(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mProgressBar.setVisibility(View.GONE);
				mBottomSize.setText(R.string.show_success_saveto_sybedor);
				mLeftButton.setText(R.string.btn_open);
				mRightSize.setVisibility(View.GONE);
				mRightButton.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * The progress dialog shown here is dismissed in _doQuerry's callback or in its
	 * RemoteException branch.
	 */
	public void doQuery(){
		showProgressDialog(R.string.wait_rebuild_notification);
		doAction(ACTION_QUERRY_FILE_LINK, mUrl);
	}
	
	private void _doQuerry(ServiceManager sm, Object... params){
		// Acts only when given exactly one String parameter, the URL. Only an error is surfaced,
		// as a toast; the result itself is not read here.
		if(params.length == 1 && (params[0] instanceof String)){
			String urlString = (String) params[0];
			
			IPreSharingService service = sm.getService(IPreSharingService.class);
			try {
				service.queryAllFileLinks(getAccount(), urlString, new ICallback.Stub() {
					
					@Override
					public void done(Result result) throws RemoteException {
						dismissProgressDialog();
						if(null != result.getError()){
							showMsgToast(R.string.auto_query_failed_title);
						}
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
				dismissProgressDialog();
				showMsgToast(R.string.auto_query_failed_title);
			}
			
		}
	}
	

	@Override
	protected void afterServiceReady(ServiceManager sm, int action, Object... params) {
		switch(action){
		case ACTION_QUERRY_FILE_LINK:
			_doQuerry(sm, params);
			break;
		case ACTION_STORE_FILE_LINK:
			_doRestore(sm, params);
			break;
		case ACTION_DOWNLOAD_FILE_LINK:
			_doDownload(sm, params);
			break;
		}
	}
	
	
	@Override
	public String getPageName() {
		return "receive";
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		CursorLoader loader = null;
		switch(id){
		case LOADER_INFO:
			String selection = ReceivedItem.buildSelection(mUrl, mPhoneNumber);
			loader = new CursorLoader(this, KssReceiveSharingInfo.getContentUri(), null, selection, null, null);
			break;
   		case LOADER_TRANS:
   			Uri uri = TransReq.generateGroupByUri(getAccount(), "extras");
   			selection = String.format("%s=? and %s=?", "file_type", "extras");
   			String[] selectionArgs = new String[]{String.valueOf(TransItem.FILE_TYPE_FILE), bundle.getString("extras")};
   			loader = new CursorLoader(this, uri, ShareTransItem.getProjections(), selection, selectionArgs, null);
   			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch(loader.getId()) {
			case LOADER_INFO:
				ReceivedItem receivedItem = null;
				// Only the first row is used. If no item was held yet and the new one has no name
				// or a progress other than 100 (for example 40), a query is started. Later reloads
				// skip the query because mReceivedItem is already set, and an empty cursor keeps
				// the previous item.
				if(null != cursor && cursor.moveToFirst()){
					receivedItem = new ReceivedItem(cursor);
					if(mReceivedItem == null && (receivedItem.getName() == null || receivedItem.getProgress() != 100)){
						doQuery();
					}
					
					mReceivedItem = receivedItem;
				}
				
				initInfo();
				initPerInfo();
				// Each info load hides the transfer icon and starts the waiting animation;
				// updataProgress decides later which one stays.
				mAnimationIcon.setVisibility(View.GONE);
				startWaitAnimation(true);
				break;
			case LOADER_TRANS:
				Log.d(TAG, "LOADER_TRANS onLoadFinished ");
				updataProgress(cursor);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
	
	/**
	 * Start is skipped while an animation is attached, so repeated calls from each loader result
	 * do not restart it.
	 */
	private void startWaitAnimation(boolean isStart){
		if(!isStart){
			mAnimationBg.setAnimation(null);
		}else{
			if(mAnimationBg.getAnimation() == null){
				Animation a = AnimationUtils.loadAnimation(this, R.anim.wait_animation);
		        mAnimationBg.startAnimation(a);
			}
		}
	}
	
	/**
	 * Starting attaches an endless 2000 ms ProgressAnimation over mAnimationHeight, unless one is
	 * already attached. Stopping hides the icon and detaches its animation.
	 */
	private void startTransAnmiation(boolean isStart){
		if(!isStart){
			mAnimationIcon.setVisibility(View.GONE);
			mAnimationIcon.setAnimation(null);
		}else{
			if(mAnimationIcon.getAnimation() == null){
				mAnimationIcon.setVisibility(View.VISIBLE);
				mAnimationIcon.setAnimation(null);
				mAnimationIcon.setVisibility(View.VISIBLE);
		        ProgressAnimation a = new ProgressAnimation(mAnimationIcon, 0, mAnimationHeight);
		        a.setDuration(2000);
		        a.setRepeatCount(Animation.INFINITE);
		        a.setRepeatMode(Animation.RESTART);
		        mAnimationIcon.startAnimation(a);
			}
		}
	}
	
	private void startDownload(String extras){
		Bundle bundle = new Bundle();
		bundle.putString("extras", extras);
		// restartLoader rather than initLoader, so a new extras key replaces the query of any
		// earlier transfer.
		getLoaderManager().restartLoader(LOADER_TRANS, bundle, this);
	}
	
	/**
	 * Moves the view's bottom margin from the full range down to zero over the animation.
	 */
	class ProgressAnimation extends Animation
	{
		private View mView;
		private int mMinHeight;
		private int mHeight;

		public ProgressAnimation(View view, int minHeight, int height) {
			mView = view;
			mMinHeight = minHeight;
			mHeight = height;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// With mHeight 200 and mMinHeight 0, the bottom margin is 200 at t = 0, 100 at t = 0.5
			// and 0 at t = 1, then it restarts. The view's params must be MarginLayoutParams, and
			// its other margins are kept.
			int height = (int) ((mHeight - mMinHeight) * (1 - interpolatedTime));
			Log.i(TAG, ""+height);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
			lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, height);
			mView.setLayoutParams(lp);
			mView.invalidate();
		}
	}
	
	/**
	 * Maps the first grouped transfer row to the screen. Counts are checked in the order running,
	 * paused, waiting, failed, so a group with any running transfer shows as running even if
	 * others failed, and a group with none of these counts is treated as finished. isStart drives
	 * the moving transfer icon and isWiteAnimation drives the waiting background; with no row,
	 * only the waiting background is shown.
	 */
	private void updataProgress(Cursor cursor){
		boolean isStart = true;
		boolean isWiteAnimation = false;
		if(null != cursor && cursor.moveToFirst()){
			mShareTransItem = new ShareTransItem(cursor);
			
			mBottomSize.setVisibility(View.GONE);
			
			mProgressBar.setVisibility(View.VISIBLE);
			long max = mShareTransItem.mTotalSize;
			long current = mShareTransItem.mCurSize;
			mRightSize.setVisibility(View.VISIBLE);
			mRightSize.setText(Util.convertStorage(current)+"/"+Util.convertStorage(max));
			mProgressBar.setMax(100);
			// Percent is current*100/max in long arithmetic, so 5 MB of 20 MB gives 25. A zero
			// total leaves the bar's previous value.
			if(max != 0){
				mProgressBar.setProgress((int)(current*100/max));
			}
			
			if(mShareTransItem.mRunningCount > 0){
				mLeftButton.setText(R.string.cancel);
				mRightButton.setText(R.string.continue_running);
				mProgressBar.setVisibility(View.VISIBLE);
				mRightSize.setVisibility(View.VISIBLE);
				mBottomSize.setVisibility(View.GONE);
			}else if(mShareTransItem.mPausedCount > 0){
				mLeftButton.setText(R.string.cancel);
				mRightButton.setText(R.string.continue_paused);
				isStart = false;
				isWiteAnimation = true;
				mProgressBar.setVisibility(View.VISIBLE);
				mBottomSize.setText(R.string.paused);
			}else if(mShareTransItem.mWaitingCount > 0){
				isStart = false;
				isWiteAnimation = true;
				mRightSize.setVisibility(View.GONE);
				mBottomSize.setVisibility(View.VISIBLE);
				
				KscTransportService.Wait wait = TransItem.getWait(this, mShareTransItem.mNetType);
				mBottomSize.setText(getString(getWaitMessage(wait)));
				mProgressBar.setVisibility(View.GONE);
				mLeftButton.setText(R.string.cancel);
				// When waiting for wifi, the right button is labelled continue_paused so it goes
				// through doResume, which also resets the net type. Otherwise it goes through
				// manageTrans(TransItem.STATE_PAUSED).
				if(wait == KscTransportService.Wait.wifi){
					mRightButton.setText(R.string.continue_paused);
				}else{
					mRightButton.setText(R.string.continue_running);
				}
			}else if(mShareTransItem.mFailedCount > 0){
				isStart = false;
				isWiteAnimation = true;
				mProgressBar.setVisibility(View.GONE);
				mRightSize.setVisibility(View.GONE);
				mBottomSize.setVisibility(View.VISIBLE);
				mBottomSize.setText(R.string.failed);
				mLeftButton.setText(R.string.cancel);
				mRightButton.setText(R.string.auto_query_retry);
			}else{
				isStart = false;
				mLeftButton.setText(R.string.btn_open);
				mRightSize.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				mBottomSize.setText(R.string.succees);
				mRightButton.setVisibility(View.GONE);
			}
		}else{
			isStart = false;
			isWiteAnimation = true;
		}
		
		startWaitAnimation(isWiteAnimation);
		startTransAnmiation(isStart);
	}
	
	/**
	 * Writes the requested state into dest_state, not state, on every transfer row whose extras
	 * equals mTransItemExtras.
	 */
	private void manageTrans(int state){
		String selection = String.format("%s=? ", "extras");
		String[] selectionArgs = new String[]{mTransItemExtras};
		ContentValues values = new ContentValues();
		values.put("dest_state", state);
		getContentResolver().update(TransItem.getContentUri(), values, selection, selectionArgs);
	}
	
	/**
	 * Reads mShareTransItem, so a trans row must have loaded first. Rows waiting for wifi get
	 * NET_TYPE_ALL before being set back to STATE_WAITING.
	 */
	private void doResume(){
		String selection = String.format("%s=? ", "extras");
		String[] selectionArgs = new String[]{mTransItemExtras};
		if(TransItem.getWait(this, mShareTransItem.mNetType) == KscTransportService.Wait.wifi){
			mHelper.setNetType(TransItem.getContentUri(), TransItem.NET_TYPE_ALL, selection, selectionArgs);
		}
		mHelper.setState(TransItem.getContentUri(), TransItem.STATE_WAITING, selection, selectionArgs);
	}
	
	/**
	 * A null wait, or one not listed here, gives the generic waiting text.
	 */
	private int getWaitMessage(KscTransportService.Wait wait){
		int result = R.string.waitting;
		if(null != wait){
			switch(wait){
			case sdcard_lose:
				result = R.string.sdcard_lose;
				break;
			case net:
				result = R.string.transport_wait_net;
				break;
			case wifi:
				result = R.string.wifi_disconnect;
				break;
			case login:
				result = R.string.login_error;
				break;
			}
		}
		return result;
	}
	
	private void showAutoDealNotification(boolean isDownload){
		// Posts under the same id that initInfo cancels, so opening the share again clears it.
		// Tapping it launches LogoActivity with TYPE_TRANS and the item's extra as URL.
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0.
		int tag = Math.abs(mReceivedItem.getExtra().hashCode());
		SimpleProgressNotification notification = new SimpleProgressNotification(ReceiveFileActivity.this, tag, MiShareApplication.getInstance().mNotificationManager);
		Intent ni = new Intent(ReceiveFileActivity.this,LogoActivity.class);
		ni.putExtra("TYPE", TYPE_TRANS);
		ni.putExtra("URL", mReceivedItem.getExtra());
		PendingIntent intent = PendingIntent.getActivity(ReceiveFileActivity.this, 0, ni, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setPendingIntent(intent);
		notification.setTitle(isDownload ? R.string.download_failed_title : R.string.save_failed_title);
		notification.setMessaage(getString(R.string.auto_deal_failed_message));
		notification.setProgressVisibility(false);
		notification.setFlags(Notification.FLAG_AUTO_CANCEL);
		notification.show();
	}
}
