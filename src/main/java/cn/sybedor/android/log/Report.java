/*
 * Collects string key/value pairs and serializes them as one flat JSON object, adding device,
 * account, network, package and version fields at serialization time. A free-text detail entry is
 * cut so the whole JSON stays within about MAX_SIZE UTF-8 bytes.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import cn.sybedor.android.utils.ConstInfo;
import cn.sybedor.android.utils.NetworkHelpers;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class Report {
	public static final String TYPE_ERROR = "appError";
	public static final String TYPE_SPEED = "transSpeed";
	
	private static final String KEY_INFOTYPE = "infoType";
	private static final String KEY_DEVICEID = "deviceId";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_NETWORK = "network";
	private static final String KEY_PACKAGE = "package";
	private static final String KEY_VERSION = "version";
	
	public static final String KEY_DETAIL = "detail";
	public static final String KEY_SPEED = "speed";
	public static final String KEY_TRANS_TYPE = "transType";

    /**
     * Unit Byte
     */
    private static final int MAX_SIZE = 1536; // default. Unable to be modify.
	
    public final String type;	
	private final Map<String, String> values = new HashMap<String, String>();
	
	public Report(String type) {
		// A null or empty type becomes TYPE_ERROR, so infoType is never blank.
		this.type = TextUtils.isEmpty(type) ? TYPE_ERROR : type;
	}
	
	public void put(String key, String value) {
		values.put(key, value);
	}
	
	/**
	 * Maps the helper's connectivity constant to a label; any type other than mobile or wifi is
	 * reported as no_network.
	 */
	private static String getNetType(Context context) {
		int type = NetworkHelpers.getCurrentNetType(context);
		String netType = "";
		switch (type) {
		case ConnectivityManager.TYPE_MOBILE:
			netType = "mobile";
			break;
		case ConnectivityManager.TYPE_WIFI:
			netType = "wifi";
			break;
		default:
			netType = "no_network";
			break;
		}
		return netType;
	}

	/**
	 * Walks code points and counts the UTF-8 length of each (1 to 4 bytes), stopping before the
	 * first one that would pass maxBytes. A surrogate pair is therefore never split. For example,
	 * "aé€" with maxBytes 4 keeps "aé" (1+2 bytes), because adding € (3) would make 6.
	 */
	private static String truncateUtf8(String s, int maxBytes) {
		int bytes = 0;
		int i = 0;
		while (i < s.length()) {
			int cp = s.codePointAt(i);
			int n = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
			if (bytes + n > maxBytes) break;
			bytes += n;
			i += Character.charCount(cp);
		}
		return s.substring(0, i);
	}
	/**
	 * Writes the standard fields into values itself, so repeated calls overwrite the same keys
	 * instead of adding new ones.
	 */
	public String toString(Context context, String account) {
		put(KEY_INFOTYPE, type);
		put(KEY_DEVICEID, ConstInfo.getValue(context, ConstInfo.ConstKey.DEVICE_ID));
		put(KEY_ACCOUNT, account);
		put(KEY_NETWORK, getNetType(context));
		put(KEY_PACKAGE, context.getPackageName());
		put(KEY_VERSION, ConstInfo.getValue(context, ConstInfo.ConstKey.APP_VERSION));
		
		// Works on a copy so that removing detail for measuring leaves values intact.
		final Map<String, String> out = new TreeMap<String, String>(values);
		String detail = out.remove(KEY_DETAIL);
		
		if(detail != null) {
			JSONObject object = new JSONObject(out);
			// Budget for detail is whatever remains of the 1536 bytes after the other fields. For
			// example, if they serialize to 1000 bytes, limit = 1536 - 1000 - 14 = 522. It is
			// clamped to 0, so an already oversized report keeps an empty detail.
			int limit = MAX_SIZE - object.toString().getBytes(Charset.forName("UTF-8")).length - 14; // 14 is JSON formatter length.
			limit = Math.max(limit, 0);
			
			if(detail.getBytes(Charset.forName("UTF-8")).length > limit) {
				detail = truncateUtf8(detail, limit);
			}
			out.put(KEY_DETAIL, detail);
		}
		
		JSONObject object = new JSONObject(out);
		return object.toString();
	}
}
