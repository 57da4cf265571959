/*
 * Builds one page of sessions from a map: "latest_time" is kept as text, null when absent, and
 * each map under "sessions" becomes a SessionInfo in list order.
 */
package cn.sybedor.android.sdk.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A page of the user's sessions ("sessions"), with the time to ask the next page from
 * ("latest_time").
 */
public class SessionArray extends AbsKscData {

    public static final IKscData.Parser<SessionArray> PARSER = new IKscData.Parser<SessionArray>() {
        @Override
        public SessionArray parserMap(Map<String, Object> map, String... require) {
            return new SessionArray(map);
        }
    };

    public final String mLatestTime;
    public final ArrayList<SessionInfo> mSessionInfos = new ArrayList<SessionInfo>();

    @SuppressWarnings("unchecked")
    SessionArray(Map<String, Object> map) {
        mLatestTime = asString(map, "latest_time");
        // A missing "sessions" key leaves the list empty; a value that is not a collection of maps
        // fails with ClassCastException.
        Collection<Map<String, Object>> sessions = (Collection<Map<String, Object>>) map.get("sessions");
        if (sessions != null) {
            for (Map<String, Object> session : sessions) {
                mSessionInfos.add(new SessionInfo(session));
            }
        }
    }
}
