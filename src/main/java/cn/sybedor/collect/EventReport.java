/*
 * An AbsReport of type "event" built from account, name and optional keys; its value JSON is
 * always empty and it is always sent with FLAG_TCP_PANDDING only.
 */
package cn.sybedor.collect;

import android.content.Context;

import cn.sybedor.android.log.AbsReport;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReport extends AbsReport {
    private static final String TYPE = "event";

    public EventReport(Context ctx, String account, String name, String... keys) {
        super(TYPE);

        setBasicAttr(account, name, keys);
    }

    @Override
    protected JSONObject getValue() throws JSONException {
        JSONObject ret = new JSONObject();
        return ret;
    }

    @Override
    protected int getSendFlag() {
        return FLAG_TCP_PANDDING;
    }

}
