// Stand-in for the vendor's analytics service: events are written to the log, never sent.
package miui.analytics;

import android.content.Context;
import android.util.Log;

public class XiaomiAnalytics {
    private static final XiaomiAnalytics instance = new XiaomiAnalytics();

    public static XiaomiAnalytics getInstance() {
        return instance;
    }

    public void startSession(Context context) {
    }

    public void trackEvent(String event) {
        Log.d("XiaomiAnalytics", event);
    }

    public void trackEvent(String event, long value) {
        Log.d("XiaomiAnalytics", event + "=" + value);
    }

    public void endSession() {
    }
}
