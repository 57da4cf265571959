/*
 * Reads a user from an answer map into final fields. Numbers go through asNumber, so "1024" and
 * 1024 both give 1024, and a missing or unparsable value gives 0. equals and hashCode use user_id
 * alone, which is what lets ShareInfo merge entries by user.
 */
package cn.sybedor.android.sdk.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A user of the cloud store with the quota figures (bytes). Equal users have the same user_id.
 */
public class SybedorUser extends AbsKscData implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final IKscData.Parser<SybedorUser> PARSER = new IKscData.Parser<SybedorUser>() {
        @Override
        public SybedorUser parserMap(Map<String, Object> map, String... require) {
            return new SybedorUser(map);
        }
    };

    public final long user_id;
    public final String user_name;
    public final String mobile;
    public final String e_mail;
    public final String password;
    public final String photo;
    public final long max_file_size;
    public final long quota_total;
    public final long quota_used;
    public final long quota_recycled;

    public SybedorUser(Map<String, Object> map) {
        // Users without a readable user_id all get 0 and so compare equal.
        user_id = asNumber(map.get("user_id"), 0).longValue();
        user_name = asString(map, "user_name");
        mobile = asString(map, "mobile");
        e_mail = asString(map, "e_mail");
        password = asString(map, "password");
        photo = asString(map, "photo");
        max_file_size = asNumber(map.get("max_file_size"), 0).longValue();
        quota_total = asNumber(map.get("quota_total"), 0).longValue();
        quota_used = asNumber(map.get("quota_used"), 0).longValue();
        quota_recycled = asNumber(map.get("quota_recycled"), 0).longValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SybedorUser && ((SybedorUser) o).user_id == user_id;
    }

    @Override
    public int hashCode() {
        // Same mix as Long.hashCode: an id of 2^32 + 1 gives (2^32 + 1) ^ 1 = 2^32, whose low 32
        // bits are 0.
        return (int) (user_id ^ (user_id >>> 32));
    }
}
