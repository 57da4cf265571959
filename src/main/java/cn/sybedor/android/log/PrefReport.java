/*
 * Describes one transfer as a report of type "pref": the constructor fixes the endpoints, the
 * state and a user id, and setTransmittedSize optionally adds a byte count before the report is
 * used. AbsReport reads these through three overrides. getValue builds the JSON payload,
 * getSendFlag picks the send mode, and getUid prefers the stored user id.
 */
package cn.sybedor.android.log;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefReport extends AbsReport {
	public static final String TRANS_START = "trans_start";
	public static final String TRANS_END = "trans_end";
	
	private static final String TYPE = "pref";
	
	private static final String KEY_FROM = "from";
	private static final String KEY_TO = "to";
	private static final String KEY_TRANS_STATE = "trans_state";
	private static final String KEY_TRANSMITTED_SIZE = "transmitted_size";
	
	public static final String NAME_UPLOAD = "upload";
	public static final String NAME_DOWNLOAD = "download";

    private String mFrom;
    private String mTo;
    private String mTransState;
    /**
     * A value of -1 means unset, and getValue then leaves transmitted_size out.
     */
    private long mTransmittedSize = -1;
	private long mUserId;

	public PrefReport(String account, String prefName, String from, String to, 
			 String transState, long uid) {
		super(TYPE);
		
		setBasicAttr(account, prefName);
		mFrom = from;
		mTo = to;
        mTransState = transState;
		mUserId = uid;
	}
	
	public void setTransmittedSize(long transmittedSize) {
		mTransmittedSize = transmittedSize;
	}
	
	@Override
	protected JSONObject getValue() throws JSONException {
		JSONObject value = new JSONObject();
		value.put(KEY_FROM, mFrom);
		value.put(KEY_TO, mTo);
		value.put(KEY_TRANS_STATE, mTransState);
		
		// Zero is still written, so an empty transfer reports 0 rather than omitting the key.
		if(mTransmittedSize >= 0) {
			value.put(KEY_TRANSMITTED_SIZE, mTransmittedSize);
		}

		return value;
	}
	
	@Override
	protected int getSendFlag() {
		return FLAG_TCP_PANDDING;
	}
	
	@Override
	public String getUid(Context context, String account) {
		// Only a positive id is used; 0 or a negative id falls back to the inherited lookup by
		// context and account.
		if(mUserId > 0) {
			return String.valueOf(mUserId);
		}
		return super.getUid(context, account);
	}
}
