package cn.sybedor.mishare.utils;

import android.content.Context;
import android.widget.Toast;

import cn.sybedor.mishare.R;

/**
 * Shows one toast at a time: a new message replaces the one still showing.
 */
public class ToastUtil {
	private final Context mContext;
	private Toast mToast;

	public ToastUtil(Context context) {
		mContext = context.getApplicationContext();
	}

	public void showToast(String msg, int duration) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(mContext, msg, duration);
		mToast.show();
	}

	public void showNoNetworkToast() {
		showNoNetworkToast(Toast.LENGTH_SHORT);
	}

	public void showNoNetworkToast(int duration) {
		showToast(mContext.getString(R.string.net_disconnect), duration);
	}

	public void showNoSDcardToast() {
		showNoSDcardToast(Toast.LENGTH_SHORT);
	}

	public void showNoSDcardToast(int duration) {
		showToast(mContext.getString(R.string.sdcard_lose), duration);
	}
}
