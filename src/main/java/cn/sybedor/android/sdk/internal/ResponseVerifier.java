package cn.sybedor.android.sdk.internal;

import cn.sybedor.android.http.KscHttpResponse;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.exception.KscRuntimeException;
import cn.sybedor.android.utils.OAuthTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Decides whether an answer is a success; a failure is thrown.
 */
public abstract class ResponseVerifier {

	public abstract void verify(KscHttpResponse response, boolean appendMode)
			throws KscException, KscRuntimeException, InterruptedException;

	/** Takes the server's clock from the Date header, so signatures carry the server's time. */
	public static void syncServTime(HttpResponse response) {
		Header date = response == null ? null : response.getFirstHeader("Date");
		if (date == null) {
			return;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			OAuthTimeUtils.setServerTime(format.parse(date.getValue()).getTime());
		} catch (Exception e) {
			// keep the local clock
		}
	}
}
