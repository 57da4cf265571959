/*
 * An AbsReport of type "appinfo" for app lifecycle and account events, named by one of the NAME_
 * constants. Optional old-version and account-type values go into the value JSON, and a positive
 * uid set through setAccountType() overrides the uid the base class would give. Names in
 * sDirectNames get FLAG_TCP_DIRECT added to FLAG_TCP_PANDDING; "show", "hide" and other names get
 * FLAG_TCP_PANDDING only.
 */
package cn.sybedor.collect;

import android.content.Context;

import cn.sybedor.android.log.AbsReport;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoReport extends AbsReport {
    private static final String TYPE = "appinfo";
    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_QQ = "[qq]";
    public static final String TYPE_WEIBO = "[sina]";
    public static final String TYPE_XIAOMI = "[xiaomi]";

    public static final String NAME_INIT = "init";
    public static final String NAME_VER_CHANGE = "update";
    public static final String NAME_START = "start";
    public static final String NAME_EXIT = "exit";
    public static final String NAME_LOGIN = "login";
    public static final String NAME_REGISTER = "register";
    public static final String NAME_SHOW = "show";
    public static final String NAME_HIDE = "hide";
    /**
     * "show" and "hide" are not in this set, so their reports are not sent with FLAG_TCP_DIRECT.
     */
    private static final HashSet<String> sDirectNames = new HashSet<String>();
    static {
        sDirectNames.add(NAME_INIT);
        sDirectNames.add(NAME_VER_CHANGE);
        sDirectNames.add(NAME_START);
        sDirectNames.add(NAME_EXIT);
        sDirectNames.add(NAME_LOGIN);
        sDirectNames.add(NAME_REGISTER);
    }

    private static final String KEY_OLDVER = "oldver";
    private static final String KEY_ACCOUNT_TYPE = "accounttype";

    private String oldVer;
    private String accountType;
    private Long uid;

    public AppInfoReport(Context ctx, String account, String name) {
        super(TYPE);
        setBasicAttr(account, name);
    }

    public AppInfoReport setOldVersion(String value) {
        this.oldVer = value;
        return this;
    }

    /**
     * The uid is used by getUid() only when it is positive; the account type is always stored.
     */
    public AppInfoReport setAccountType(Long uid, String value) {
        this.uid = uid;
        accountType = value;
        return this;
    }

    @Override
    public String getUid(Context ctx, String account) {
        // A null, zero or negative uid falls back to the base class; uid 42 returns "42".
        if (uid != null && uid > 0L) {
            return String.valueOf(uid);
        }
        return super.getUid(ctx, account);
    }

    @Override
    protected JSONObject getValue() throws JSONException {
        JSONObject ret = new JSONObject();
        // putOpt skips null values, so unset fields are left out of the JSON instead of being
        // written as null.
        ret.putOpt(KEY_OLDVER, oldVer);
        ret.putOpt(KEY_ACCOUNT_TYPE, accountType);
        return ret;
    }

    @Override
    protected int getSendFlag() {
        // For example, "login" gives FLAG_TCP_PANDDING | FLAG_TCP_DIRECT, while "show" gives
        // FLAG_TCP_PANDDING alone.
        return sDirectNames.contains(getName()) ? FLAG_TCP_PANDDING | FLAG_TCP_DIRECT : FLAG_TCP_PANDDING;
    }

}
