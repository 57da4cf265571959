/*
 * Reports the device environment as a report of type env named default with no extra. Its params
 * hold the device model, screen resolution, SDK version and operators, read from ConstInfo through
 * the context kept at construction. Its only send flag is FLAG_TCP_PANDDING, so isNeedStore is
 * true and both direct-send checks are false.
 */
package cn.sybedor.android.log;

import android.content.Context;

import cn.sybedor.android.utils.ConstInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 环境参数上报信息。
 */
public class EnvReport extends AbsReport {

	private static final String NAME_DEFAULT = "default";

	private static final String KEY_DEVICE_MODEL = "model";
	private static final String KEY_SCREEN_SIZE = "resolution";
	private static final String KEY_FRAMEWORK_VER = "sysver";
	private static final String KEY_OPERATORS = "operators";

	private final Context mContext;

	protected EnvReport(Context context, String account) {
		super("env");
		mContext = context;
		setBasicAttr(account, NAME_DEFAULT);
	}

	@Override
	protected JSONObject getValue() throws JSONException {
		JSONObject obj = new JSONObject();
		String val = ConstInfo.getValue(mContext,
				ConstInfo.ConstKey.DEVICE_MODEL);
		obj.put(KEY_DEVICE_MODEL, val);

		val = ConstInfo.getValue(mContext, ConstInfo.ConstKey.SCREEN_SIZE);
		obj.put(KEY_SCREEN_SIZE, val);

		val = ConstInfo.getValue(mContext, ConstInfo.ConstKey.SDK_VERSION);
		obj.put(KEY_FRAMEWORK_VER, val);

		val = ConstInfo.getValue(mContext, ConstInfo.ConstKey.OPERATORS);
		obj.put(KEY_OPERATORS, val);
		return obj;
	}

	@Override
	protected int getSendFlag() {
		return FLAG_TCP_PANDDING;
	}

}
