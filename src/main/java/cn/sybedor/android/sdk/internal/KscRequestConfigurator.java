/*
 * Builds a set of client-identifying headers once from the Context and attaches them to every
 * outgoing request as a request parameter. Headers are kept in a map keyed by name, so adding one
 * with an existing name replaces it. updateUserId uses that to swap the user id, and getUserId
 * reads it back. setupRequest copies the current headers, adds the client's user agent, and stores
 * the set on the request.
 */
package cn.sybedor.android.sdk.internal;

import android.content.Context;
import android.text.TextUtils;

import cn.sybedor.android.http.RequestConfigurator;
import cn.sybedor.android.utils.ConstInfo;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class KscRequestConfigurator implements RequestConfigurator {

	private final static String KEY_PLATFORM = "kp-p";
	private final static String KEY_OS = "kp-os";
	private final static String KEY_APP_VERSION = "kp-v";
	private final static String KEY_OS_VERSION = "kp-ov";
	private final static String KEY_OS_CRASH = "kp-op";
	private final static String KEY_CHANNEL = "kp-f";
	private final static String KEY_DEVICE_ID = "kp-did";
	private final static String KEY_DEVICE_NAME = "kp-dname";
	private final static String KEY_APP_ID = "kp-appkey";
	private final static String KEY_USER_ID = "kp-uid";
	private final static String KEY_UA = "U-A";

	private final static String VAULE_PLATFORM = "2";
	private final static String VAULE_OS = "3";
	private final static String VAULE_OS_CRASH = "0";
	private final static String VAULE_USER_ID_UNKNOW = "-1";

	/**
	 * Holds one header per name; later puts under the same name overwrite earlier ones.
	 */
	private final HashMap<String, Header> mHeaders = new HashMap<String, Header>();

	/**
	 * ConstInfo values are read only here, so later changes to them are not reflected in the
	 * headers.
	 */
	public KscRequestConfigurator(Context context) {
		addHeader(new BasicHeader(KEY_PLATFORM, VAULE_PLATFORM));
		addHeader(new BasicHeader(KEY_OS, VAULE_OS));
		addHeader(new BasicHeader(KEY_APP_VERSION, ConstInfo.getValue(context,
				ConstInfo.ConstKey.APP_VERSION)));
		addHeader(new BasicHeader(KEY_OS_VERSION, ConstInfo.getValue(context,
				ConstInfo.ConstKey.SDK_VERSION)));
		addHeader(new BasicHeader(KEY_OS_CRASH, VAULE_OS_CRASH));
		addHeader(new BasicHeader(KEY_CHANNEL, ConstInfo.getValue(context,
				ConstInfo.ConstKey.CHANNEL)));
		addHeader(new BasicHeader(KEY_DEVICE_ID, ConstInfo.getValue(context,
				ConstInfo.ConstKey.DEVICE_ID)));
		addHeader(new BasicHeader(KEY_DEVICE_NAME, ConstInfo.getValue(context,
				ConstInfo.ConstKey.DEVICE_MODEL)));
		addHeader(new BasicHeader(KEY_APP_ID, ConstInfo.getValue(context,
				ConstInfo.ConstKey.APP_PACKAGE)));
		// The user id starts as "-1", so getUserId returns -1 until updateUserId stores a real id.
		addHeader(new BasicHeader(KEY_USER_ID, VAULE_USER_ID_UNKNOW));
	}

	/**
	 * Null headers are ignored; a header whose name already exists replaces the old one.
	 */
	private void addHeader(Header header) {
		if (header != null) {
			mHeaders.put(header.getName(), header);
		}
	}

	public void updateUserId(String userId) {
		// A null or empty id is ignored, so the previously stored id is kept rather than cleared.
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		addHeader(new BasicHeader(KEY_USER_ID, userId));
	}

	@Override
	public void setupRequest(HttpClient client, HttpUriRequest request) {
		// The values are copied so the user-agent header added below never enters mHeaders, and
		// each call starts from the stored headers alone.
		HashSet<Header> headers = new HashSet<Header>(mHeaders.values());
		String ua = HttpProtocolParams.getUserAgent(client.getParams());
		// The user-agent header is added only when the client's params define a non-empty user
		// agent.
		if (!TextUtils.isEmpty(ua)) {
			headers.add(new BasicHeader(KEY_UA, ua));
		}

		HttpParams params = request.getParams();
		params.setParameter(
				"ksc.default-headers", headers);
	}

	public long getUserId() {
		// The header always exists because the constructor adds it. For example, "-1" gives -1,
		// "12345" gives 12345, and an empty value gives 0.
		String value = mHeaders.get(KEY_USER_ID).getValue();
		return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
	}

}
