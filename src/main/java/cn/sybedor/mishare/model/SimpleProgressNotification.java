/*
 * Wraps a progress notification. Each setter stores a field and returns this for chaining, and
 * nothing reaches the system until show builds a Notification from the current fields and posts it
 * under mId. Calling show again with the same id replaces the posted notification, which is how
 * progress updates are pushed. hide cancels it by fetching the NotificationManager from the
 * context again.
 */
package cn.sybedor.mishare.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;

import cn.sybedor.mishare.LogoActivity;
import cn.sybedor.mishare.R;

import miui.app.ExtraNotification;

public class SimpleProgressNotification {
	private PendingIntent mPendingIntent;
	private int mProgress;
	private boolean mIndetermine;
	private int mId;
	private Context mContext;
	private String mMessage;
	private NotificationManager mManager;
	private String mTitle;
	private int mIcon;
	private int mFlags;
	private boolean mProgressVisible = true;
	private String mTicker;
	private boolean mEnableSound = false;

	public SimpleProgressNotification(Context context, int id, NotificationManager manager) {
		mContext = context;
		mManager = manager;
		mId = id;
		mMessage = mContext.getString(R.string.f_copying);
		mTitle = mContext.getString(R.string.f_copying);
		mIcon = R.drawable.notify_duliu;
		// By default the notification is ongoing and cannot be cleared by the user; setFlags
		// replaces these flags completely.
		mFlags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
	}

	public SimpleProgressNotification setMessaage(String message) {
		mMessage = message;
		return this;
	}
	
	public SimpleProgressNotification enableSound(boolean enable) {
		mEnableSound = enable;
		return this;
	}

	public SimpleProgressNotification setProgress(int progress) {
		mProgress = progress;
		return this;
	}
	
	public SimpleProgressNotification setIndetermine (boolean indetermine) {
		mIndetermine = indetermine;
		return this;
	}
	
	public SimpleProgressNotification setTitle(String title) {
		mTitle = title;
		return this;
	}
	
	public SimpleProgressNotification setTitle (int title) {
		mTitle = mContext.getString(title);
		return this;
	}
	
	public SimpleProgressNotification setProgressVisibility(boolean visible) {
		mProgressVisible = visible;
		return this;
	}

	public SimpleProgressNotification setTicker(String ticker) {
		mTicker = ticker;
		return this;
	}
	
	public SimpleProgressNotification setIcon(int icon) {
		mIcon = icon;
		return this;
	}
	
	public SimpleProgressNotification setFlags(int flags) {
		mFlags = flags;
		return this;
	}

	public SimpleProgressNotification setPendingIntent(PendingIntent pendingIntent) {
		mPendingIntent = pendingIntent;
		return this;
	}

	public SimpleProgressNotification show() {
		Notification.Builder builder = new Notification.Builder(mContext);
		builder.setSmallIcon(mIcon);
		Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_launcher);
		// The cast assumes ic_launcher resolves to a BitmapDrawable.
		builder.setLargeIcon(((BitmapDrawable)drawable).getBitmap());
		builder.setContentTitle(mTitle);
		builder.setContentText(mMessage);
		// When visibility is off and indeterminate is unset, a max of 0 hides the bar. Otherwise
		// progress uses a 0 to 100 scale, so 40 fills 40% of the bar.
		builder.setProgress(mProgressVisible ? 100 : 0, mProgress, mIndetermine);
		builder.setTicker(mTicker);
		// Falls back to opening LogoActivity with ACTION_VIEW when no intent was set.
		builder.setContentIntent(
				mPendingIntent == null ? getDefaultIntent() : mPendingIntent);
		
		if (mEnableSound) {
			builder.setSound(RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_NOTIFICATION));
		}

		Notification notification = builder.build();
		// Assigned after build, so it overwrites every flag the builder set.
		notification.flags = mFlags;
		ExtraNotification.setCustomizedIcon(notification, true);
		mManager.notify(mId, notification);
		return this;
	}

	public SimpleProgressNotification hide() {
		// An id of 0 is never cancelled.
		if (mId != 0) {
			cancel(mContext, mId);
		}
		return this;
	}

	private PendingIntent getDefaultIntent() {
		Intent notificationIntent = new Intent(mContext, LogoActivity.class);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		// FLAG_ONE_SHOT lets this intent be sent only once.
		return PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);
	}

	public static void cancel(Context context, int notificationId) {
		// Gets the manager from the given context, so it can be called without an instance.
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notificationId);
	}
}
