package cn.sybedor.mishare.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.sybedor.mishare.LogoActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the share screens: the launcher badge, times and file extensions.
 */
public class MiShareUtils {

	/**
	 * Also names the remote folder of a share, so it holds no character a path forbids.
	 */
	private static final String TIME_PATTERN = "yyyy-MM-dd HH-mm-ss";

	/**
	 * Asks the launcher to show the count on the app's icon. Zero clears the badge.
	 */
	public static void sendApplicationUpdateMiShare(Context context, int count) {
		Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
		intent.putExtra("android.intent.extra.update_application_component_name",
				new ComponentName(context, LogoActivity.class).flattenToShortString());
		intent.putExtra("android.intent.extra.update_application_message_text",
				count > 0 ? String.valueOf(count) : null);
		context.sendBroadcast(intent);
	}

	public static String formatTime(long millis) {
		return formatTime(millis, TIME_PATTERN);
	}

	public static String formatTime(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * The extension without its dot, or "" when the name has none.
	 */
	public static String getExtFromFilename(String name) {
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1);
	}
}
