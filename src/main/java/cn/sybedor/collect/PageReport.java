/*
 * An AbsReport of type "page" that records whether a page was shown or hidden, passing account,
 * name and optional keys to the base class. Its value JSON holds the state under "st", and it is
 * always sent with FLAG_TCP_PANDDING.
 */
package cn.sybedor.collect;

import cn.sybedor.android.log.AbsReport;

import org.json.JSONException;
import org.json.JSONObject;

public class PageReport extends AbsReport {
    private static final String TYPE = "page";
    public static final String STATE_SHOW = "show";
    public static final String STATE_HIDE = "hide";
    private static final String KEY_STATE = "st";

    private String state;

    public PageReport(String account, String name, String state, String... keys) {
        super(TYPE);

        setBasicAttr(account, name, keys);
        this.state = state;
    }

    @Override
    protected JSONObject getValue() throws JSONException {
        JSONObject ret = new JSONObject();
        // With org.json, put() with a null value removes the key, so a null state leaves "st" out
        // of the JSON.
        ret.put(KEY_STATE, state);
        return ret;
    }

    @Override
    protected int getSendFlag() {
        return FLAG_TCP_PANDDING;
    }

}
