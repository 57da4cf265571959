/*
 * Handles incoming message broadcasts that carry a share link. It cuts the URL out of the MSG
 * extra, skips it when a row for the same URL and sender already exists, and otherwise records it.
 * Recording builds an extra string (the provider URI with TIME and NAME query parameters), inserts
 * the row, tells the application about the new item, shows a notification that opens LogoActivity,
 * and asks the pre-sharing service to query the link's files. Other code uses that extra string as
 * the row's key, and its hash is the notification id.
 */
package cn.sybedor.mishare;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.provider.KssReceiveSharingInfo;
import cn.sybedor.android.sdk.model.PreShareInfo;
import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IPreSharingService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.mishare.model.IReceiveDefines;
import cn.sybedor.mishare.model.ReceivedItem;
import cn.sybedor.mishare.model.SimpleProgressNotification;
import cn.sybedor.mishare.utils.ContactsUtils;

public class ShareReceiver extends BroadcastReceiver implements IReceiveDefines {

	private static final String LOG_TAG = "ShareReceiver";
	public static final int ACTION_UPDATE_INFO = 0;  //取消，更新收件箱信息
	
	@Override
	public void onReceive(Context context, Intent intent) {

		MiShareApplication.getInstance().reportEvent("new_message");
		String phoneNumber = intent.getStringExtra("SENDER_NUM");
		String msg = intent.getStringExtra("MSG");
		
		// Messages that are empty or contain no "http" are ignored after the event is reported.
		if(!TextUtils.isEmpty(msg) && msg.contains("http")){
			
			// Text before the first "http" is dropped; anything after the link is kept as part of
			// url.
			final String url = msg.substring(msg.indexOf("http"));
			
			if(!isAlreadyReceived(context, url, phoneNumber)){
			
				final String name = getName(context, phoneNumber);
				final String extra = getExtra(context, url, phoneNumber, name);
				addItem(context, extra, url, phoneNumber);
				String text = extra.hashCode() + "  " + name + "  " + extra;
				Log.i(LOG_TAG, text);
				
				MiShareApplication.getInstance().onNewItemGetted(extra);
				
				showNewShareNotification(context, extra, name,url, phoneNumber);
				queryFileInfo(url);
			}
		}

	}

	/**
	 * Counts provider rows matching the URL and sender. A null cursor is treated as not received,
	 * so such a message is recorded again.
	 */
	private boolean isAlreadyReceived(Context context, String url, String phoneNumber){
		boolean result = false;
		String selection = ReceivedItem.buildSelection(url, phoneNumber);
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(KssReceiveSharingInfo.getContentUri(), 
				null, selection, null, null);
		if(cursor != null){
			
			if(cursor.getCount() > 0){
				result = true;
			}else{
				result = false;
			}
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Inserts one receive row keyed by extra, stamped with the current time and holding the public
	 * link id parsed from the URL.
	 */
	public static void addItem(Context context, String extra, String url, String phoneNumber){
		
		ContentValues values = new ContentValues();
		values.put("extras", extra);
		values.put("url", url);
		values.put("receive_time", System.currentTimeMillis());
		values.put("phonenumber", phoneNumber);
		String id = PreShareInfo.getPublicLinkIdFromUrl(url);
		values.put("publicLinkId", id);
		context.getContentResolver().insert(KssReceiveSharingInfo.getContentUri(), values);
		
	}
	
	/**
	 * Produces the provider URI with TIME set to the current milliseconds and NAME set to the
	 * display name. Two messages handled in the same millisecond for the same name therefore get
	 * identical extras.
	 */
	public static String getExtra(Context context, String url, String phoneNumber, String name){

		Uri.Builder builder = KssReceiveSharingInfo.getContentUri().buildUpon();
		builder.appendQueryParameter("TIME", System.currentTimeMillis() + "");
		builder.appendQueryParameter("NAME", name);
		String extra = builder.build().toString();
		return extra;
	}
	
	/**
	 * Uses the matching contact's display name, or the number itself when no contact is found.
	 */
	public static String getName(Context context, String phoneNumber){
		
		String name;
		ContentResolver resolver = context.getContentResolver();
		ContactsUtils.Contact contact = ContactsUtils.querryContactByPhoneNumber(resolver, phoneNumber);
		if(contact != null)
			name = contact.mDisplayName;
		else 
			name = phoneNumber;
		
		return name;
	}

	private void showNewShareNotification(Context context, String extra, String name, String url, String phoneNumber){
				
		// The id also serves as the PendingIntent request code. Each share therefore gets its own
		// PendingIntent, rather than one reused with the previous share's extras.
		int notificationId = Math.abs(extra.hashCode());
		SimpleProgressNotification notification = new SimpleProgressNotification(context, notificationId, 
				MiShareApplication.getInstance().mNotificationManager);
		notification.setMessaage(context.getString(R.string.touch_to_receive));
		String title = context.getString(R.string.shared_you_files, name);
		notification.setTitle(title);
		
		Intent intent = new Intent(context, LogoActivity.class);
		intent.putExtra("URL", url);
		intent.putExtra("TYPE", TYPE_RECEIVE);
		intent.putExtra("SENDER_NUM", phoneNumber);
		notification.setPendingIntent(PendingIntent.getActivity(context, notificationId, intent, 0));
		notification.enableSound(true);
		notification.setProgressVisibility(false);
		notification.setTicker(title);
		notification.setFlags(Notification.FLAG_AUTO_CANCEL);
		notification.show();
	}
	
	/**
	 * Defers the query until the service manager reports ready, then calls the pre-sharing service
	 * with the current account. The callback result is not used here, and any exception from the
	 * call is caught and dropped.
	 */
	public static void queryFileInfo(final String url){

		MiShareApplication.getInstance().getServiceManager().callAfterReady(
				new ServiceManager.Callback(){

					public void onServiceReady(ServiceManager sm) {

						IPreSharingService preSharingService = sm.getService(IPreSharingService.class);
						IAccountService accountService = sm.getService(IAccountService.class);
						try {
							preSharingService.queryAllFileLinks(accountService.getCurrentAccount(), 
									url, new ICallback.Stub() {
								
								public void done(Result result) {
								}
							});
						} catch (Exception e) {
						}
					
					}
				
				});
	}
	
}
