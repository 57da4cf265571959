/*
 * Builds the JSON record that a report sends. The constructor fixes the type and a creation time
 * in seconds. Subclasses set account, name and extra through setBasicAttr, supply their own params
 * object through getValue, and choose delivery bits through getSendFlag. getBasicData merges app
 * and device fields from ConstInfo, a stored uid, the network type and the subclass params into
 * one object. getStoreData returns that object as it is, while getSendStr turns it into a string
 * and trims the detail param when a UDP string would pass the size limit.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.sybedor.android.utils.ConstInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据上报信息，目前使用UDP发送。
 */
public abstract class AbsReport {

	/**
	 * Bit flags that getSendFlag ORs together; isNeedStore, isUdpDirectSend and isTcpDirectSend
	 * each test one bit, so one report can ask for several deliveries.
	 */
	public static final int FLAG_TCP_PANDDING = 0x1;
	public static final int FLAG_UDP_DIRECT = 0x2;
	public static final int FLAG_TCP_DIRECT = 0x4;

	public static final String KEY_SOURCE = "source";
	public static final String KEY_APP_VER = "appver";
	public static final String KEY_TYPE = "type";
	public static final String KEY_NAME = "name";
	public static final String KEY_DEVICEID = "deviceid";
	public static final String KEY_CHANNEL = "channel";
	public static final String KEY_UID = "uid";
	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_TIME = "t";
	public static final String KEY_PARAMS = "params";
	public static final String KEY_EXTRA = "extra";
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_NETWORK = "net";
	public static final String KEY_DETAIL = "detail";

	/**
	 * Name of the SharedPreferences file that getUid reads, with entries keyed by account.
	 */
	public static final String PREF_USERID = "ksc_account";

	final public String type;

	private static final String LOG_TAG = "AbsReport";
	private String account;
	private String name;
	private String extra;
	private long time;

	private static final int ANDROID_SOURCE = 2;
	// UDP一个包内容最大限制为1500，所以能发送的数据需要限制大小
	private static final int MAX_UDP_SIZE = 1500;

	protected AbsReport(String type) {
		this.type = type;
		// Seconds since the epoch, not milliseconds; sent as the t field.
		this.time = System.currentTimeMillis() / 1000;
	}

	/*
	 * 定义需要发送的标志，实现需要使用FLAG_定义的常量
	 */
	protected abstract int getSendFlag();

	protected abstract JSONObject getValue() throws JSONException;

	public boolean isTcpDirectSend() {
		return (getSendFlag() & FLAG_TCP_DIRECT) != 0;
	}

	public boolean isUdpDirectSend() {
		return (getSendFlag() & FLAG_UDP_DIRECT) != 0;
	}

	public boolean isNeedStore() {
		return (getSendFlag() & FLAG_TCP_PANDDING) != 0;
	}

	/*
	 * 该ID用于整合重复，不同类型，同一个名字，同一个额外信息的数据被重复记录，将会被唯一化
	 */
	public String getKey() {
		// A null name or extra concatenates as the text null; two different strings with equal
		// hash codes also give equal keys.
		return String.valueOf((type + getName() + getExtra()).hashCode());
	}

	public String getAccount() {
		return account;
	}

	public String getName() {
		return name;
	}

	public String getExtra() {
		return extra;
	}

	protected void setBasicAttr(String account, String name, String... extra) {
		this.account = account;
		this.name = name;
		// Extra values are joined with a comma and a space, giving for example a, b, c; passing no
		// values leaves extra null, and putOpt then leaves it out of params.
		if (extra != null && extra.length > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(extra[0]);
			for (int index = 1; index < extra.length; index++) {
				sb.append(", ").append(extra[index]);
			}
			this.extra = sb.toString();
		} else {
			this.extra = null;
		}
	}

	protected JSONObject getStoreData(Context context) throws JSONException {
		return getBasicData(context);
	}

	public String getSendStr(Context context, boolean udpType) {
		try {
			JSONObject result = getBasicData(context);
			String value = result.toString();
			int len = value == null ? 0 : value.length();

			// Only the detail param is cut, by the number of characters the string is over: with
			// len 1800 and a 500-character detail, limit is 500 - 1800 + 1500 = 200, so 200
			// characters are kept; if detail is shorter than the excess, limit drops to 0 and the
			// key is removed.
			if (udpType && len > MAX_UDP_SIZE) {
				JSONObject params = result.getJSONObject(KEY_PARAMS);
				String detail = params.optString(KEY_DETAIL, null);
				int detailLen = detail == null ? 0 : detail.length();
				int limit = Math.max(detailLen - len + MAX_UDP_SIZE, 0);
				detail = detail == null ? null : detail.substring(0, limit);
				if (TextUtils.isEmpty(detail)) {
					params.remove(KEY_DETAIL);
				} else {
					params.put(KEY_DETAIL, detail);
				}
				result.put(KEY_PARAMS, params);
				value = result.toString();
			}
			return value;
		} catch (JSONException e) {
			Log.w(LOG_TAG, "Failed create send string for type:" + type);
		}
		return null;
	}

	public String getUid(Context context, String account) {
		SharedPreferences sp = context.getSharedPreferences(PREF_USERID,
				Context.MODE_MULTI_PROCESS);
		return sp.getString(account, null);
	}

	public static String getNetType(Context context) {
		String result = "none";
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null) {
			String name = info.getTypeName();
			int type = info.getType();

			// On a mobile network only the subtype name is used; other networks with a subtype
			// give typeName_subtype; an empty subtype falls back to the type name; no active
			// network leaves none.
			result = info.getSubtypeName();
			if (!TextUtils.isEmpty(result)) {
				if (type != ConnectivityManager.TYPE_MOBILE) {
					result = name + "_" + result;
				}
			} else {
				result = name;
			}
		}
		return result;
	}

	private JSONObject getBasicData(Context context) {
		JSONObject result = new JSONObject();
		try {
			result.put(KEY_SOURCE, ANDROID_SOURCE);
			result.put(KEY_APP_VER,
					ConstInfo.getValue(context, ConstInfo.ConstKey.APP_VERSION));
			result.put(KEY_TYPE, type);
			result.put(KEY_NAME, getName());
			String deviceId = ConstInfo.getValue(context,
					ConstInfo.ConstKey.DEVICE_ID);
			result.put(KEY_DEVICEID, deviceId);

			// The uid is looked up by the account field, and a missing entry is sent as -1; a null
			// account or channel is sent as an empty string.
			String uid = getUid(context, this.account);
			result.putOpt(KEY_UID, uid == null ? "-1" : uid);

			String account = getAccount();
			result.put(KEY_ACCOUNT, account == null ? "" : account);

			String channel = ConstInfo.getValue(context,
					ConstInfo.ConstKey.CHANNEL);
			result.put(KEY_CHANNEL, channel == null ? "" : channel);

			result.put(KEY_TIME, time);
			result.put(KEY_NETWORK, getNetType(context));
			String pkg = ConstInfo.getValue(context,
					ConstInfo.ConstKey.APP_PACKAGE);
			result.put(KEY_PACKAGE, pkg);

			// Subclass params are placed under params with extra added; putOpt skips a null extra.
			JSONObject params = getValue();
			params.putOpt(KEY_EXTRA, extra);
			result.put(KEY_PARAMS, params);
		} catch (JSONException e) {
			android.util.Log.e(LOG_TAG, "generate basic data failed", e);
		}

		return result;
	}
}
