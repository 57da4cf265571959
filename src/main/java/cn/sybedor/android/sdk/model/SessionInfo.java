package cn.sybedor.android.sdk.model;

import java.util.Map;

/**
 * One signed-in session of the user; mSID comes from "sid".
 */
public class SessionInfo extends AbsKscData {
    public final String mSID;

    SessionInfo(Map<String, Object> map) {
        mSID = asString(map, "sid");
    }
}
