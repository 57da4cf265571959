/*
 * Turns system broadcasts into requests that start KscService with an action naming the data to
 * back up. Contact backup runs only inside a daytime hour window. SMS and call-log backups are
 * batched by static counters, so a request goes out on the fifth counted event. Clock or date
 * changes request a gallery backup. The nested callback classes take finished sync results through
 * BaseSyncReceiver.
 */
package cn.sybedor.android.service.backup.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import cn.sybedor.android.service.KscService;

import java.util.Calendar;
import java.util.Date;

public class AutoBackupReceiver extends BroadcastReceiver {
	public static final String AUTO_SYNC_ACTION_CONTACT = "autosync.action.contact";
	public static final String AUTO_SYNC_ACTION_SMS = "autosync.action.sms";
	public static final String AUTO_SYNC_ACTION_CALLLOG = "autosync.action.calllog";
	public static final String AUTO_SYNC_ACTION_GALLARY = "autosync.action.gallary";
	
	public static final String ACTION_TYPE = "type";
	static final int SMS_MAX_COUNT = 5;
	static final int CALLLOG_MAX_COUNT = 5;
	
	/**
	 * Static, so counts carry over between broadcasts within the process; each counter returns to
	 * 0 after it triggers a backup.
	 */
	public static Integer sSMSCounter = 0;
	public static Integer sCalllogCounter = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Phone-state and outgoing-call broadcasts both lead to call-log counting; actions not
		// matched here are ignored.
		String action = intent.getAction();
		if (action.equals("contact_auto_backup")) {
			backupContact(context);
		} else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
			backupSMS(context);
		} else if (action.equals("android.intent.action.PHONE_STATE") 
				|| action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
			backupCalllog(context);
		} else if (action.equals("android.intent.action.TIME_SET")
				|| action.equals("android.intent.action.TIMEZONE_CHANGED")
				|| action.equals("android.intent.action.DATE_CHANGED")) {
			backupImage(context);
		}
	}
	
	/**
	 * Inclusive hour bounds: hours 8 through 21 pass, so 21:59 still backs up while 22:00 and 7:59
	 * return early.
	 */
	final int MIN_HOUR = 8;
	final int MAX_HOUR = 21;
	void backupContact(Context context) {
		Date now = new Date(Calendar.getInstance().getTimeInMillis());
		int hour = now.getHours();
		if (hour < MIN_HOUR || hour > MAX_HOUR) {
			return;
		}
		
		Intent intent = new Intent(context, KscService.class);
		intent.setAction(AUTO_SYNC_ACTION_CONTACT);
		context.startService(intent);
	}
	
	void backupSMS(Context context) {
		synchronized (sSMSCounter) {
			// Example: four SMS broadcasts bring the counter to 4 with no backup; the fifth makes
			// it 5, which meets SMS_MAX_COUNT, starts the backup and resets the counter to 0.
			sSMSCounter++;

			if (sSMSCounter >= SMS_MAX_COUNT) {
				Intent intent = new Intent(context, KscService.class);
				intent.setAction(AUTO_SYNC_ACTION_SMS);
				context.startService(intent);
				
				sSMSCounter = 0;
			}
		}
	}
	
	void backupCalllog(Context context) {
		synchronized (sCalllogCounter) {
			TelephonyManager  tmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
					int ret = tmgr.getCallState();
	 
			// Only broadcasts that arrive while the phone is idle count toward the batch; offhook
			// and ringing leave the counter unchanged.
			switch (ret) 
			{
				case TelephonyManager.CALL_STATE_IDLE:
					sCalllogCounter++;
					
					if ( sCalllogCounter >= CALLLOG_MAX_COUNT) {
						Intent intent = new Intent(context, KscService.class);
						intent.setAction(AUTO_SYNC_ACTION_CALLLOG);
						context.startService(intent);
						sCalllogCounter = 0;
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					break;
			}
		}
	}
	
	void backupImage(Context context) {
		Intent intent = new Intent(context, KscService.class);
		intent.setAction(AUTO_SYNC_ACTION_GALLARY);
		context.startService(intent);
	}
	
	/**
	 * Runs the base complete step, which stores the parceled result, then reads its error code;
	 * any exception is printed and swallowed.
	 */
	public static class TimeChangedSyncReceiver extends BaseSyncReceiver {
		@Override
		public void complete(Bundle bundle) {
			try {
				super.complete(bundle);
				
				getErrorCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static class CalllogSyncReceiver extends BaseSyncReceiver {

		@Override
		public void complete(Bundle bundle) {
			try {
				super.complete(bundle);
				
				getErrorCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static class SMSSyncReceiver extends BaseSyncReceiver {
		
		@Override
		public void complete(Bundle bundle) {
			try {
				super.complete(bundle);
				
				getErrorCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
