/*
 * Stateless static helpers for byte-limited truncation, human-readable file sizes, short date or
 * time labels, dp-to-pixel conversion and leading-character trimming.
 */
package com.miui.transfer.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

public final class Util {

	/**
	 * Cuts the string to at most dataLength bytes in the default charset without splitting a code
	 * point. It walks the string one code point at a time, adds up the encoded sizes, and stops at
	 * the first code point that would exceed the limit. In UTF-8, "ab中" (1+1+3 bytes) with a limit
	 * of 4 gives "ab".
	 */
	public static String getCompleteSubString(String subString, int dataLength) {
		if (subString.getBytes().length > dataLength) {
			String strTemp = "";
			int iNum = 0;
			for (int i = 0; i < subString.length(); i = subString.offsetByCodePoints(i, 1)) {
				String strTemp2 = subString.substring(i, subString.offsetByCodePoints(i, 1));
				iNum += strTemp2.getBytes().length;
				if (iNum > dataLength)
					break;
				strTemp += strTemp2;
			}
			subString = strTemp;
		}
		return subString;

	}

	/**
	 * Uses binary units with one decimal place in the default locale; zero or a negative size
	 * gives "0" with no unit. For example, 500 gives "500B" and 1536 gives "1.5KB".
	 */
	public static String formatFileSize(long fileS) {
		String result = "0";
		if (fileS <= 0) {
			return result;
		}
		double flag = 0;
		if (fileS < 1024) {
			return result = String.valueOf(fileS) + "B";
		} else if (fileS >= 1024 && fileS < 1024 * 1024) {
			flag = (double) ((fileS * 1.0) / 1024.0);
			result = String.format("%1$.1fKB", flag);
		} else if (fileS >= (1024 * 1024) && fileS < (1024 * 1024 * 1024)) {
			flag = (double) ((fileS * 1.0) / (1024.0 * 1024.0));
			result = String.format("%1$.1fMB", flag);
		} else if (fileS >= (1024 * 1024 * 1024) && fileS < (1024L * 1024 * 1024 * 1024)) {
			flag = (double) ((fileS * 1.0) / (1024.0 * 1024.0 * 1024.0));
			result = String.format("%1$.1fGB", flag);
		} else {
			flag = (double) ((fileS * 1.0) / (1024.0 * 1024.0 * 1024.0 * 1024.0));
			result = String.format("%1$.1fTB", flag);
		}

		return result;
	}

	@SuppressWarnings("deprecation")
	public static String formatTime(long time){

		Calendar calendar = Calendar.getInstance();
		Date date = new Date(time);

		if (calendar.get(Calendar.YEAR) == date.getYear() + 1900 &&
			calendar.get(Calendar.MONTH) + 1 == date.getMonth() + 1 &&
			calendar.get(Calendar.DAY_OF_MONTH) == date.getDate()) {

			return date.getHours() + ":" + (date.getMinutes() < 10 ? "0" : "") + date.getMinutes();

		} else if (calendar.get(Calendar.YEAR) == date.getYear() + 1900) {

			return (date.getMonth() + 1) + "-" + date.getDate();

		} else {

			return date.getYear() + 1900 + "-" + (date.getMonth() + 1) + "-" + date.getDate() ;

		}

	}


	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive results to the nearest pixel; for example,
		// 3dp at density 1.5 gives 4.5 + 0.5, which is 5.
		return (int) (dpValue * scale + 0.5F);
	}

	/**
	 * Strips only leading non-graphic characters and keeps trailing ones, so "  ab " becomes "ab
	 * ". Null or empty input gives null, and an all-blank string gives "".
	 */
	public static String trim(String str) {
		if (!TextUtils.isEmpty(str)) {
			int length = str.length();
			int i = 0;
			while (i < length && !TextUtils.isGraphic(str.charAt(i))) {
				i++;
			}
			str = str.substring(i);
		} else
			str = null;
		return str;
	}
}
