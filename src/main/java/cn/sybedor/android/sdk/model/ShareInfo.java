/*
 * Groups the files other users share into one set per user. After SyncInfo has read the cursor
 * fields, each map under "shares" yields a SybedorUser key and a Sharer whose files join that
 * user's set.
 */
package cn.sybedor.android.sdk.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What other users share with this one: under "shares", one Sharer entry per user (user_id,
 * user_name, files), and the share "cursor".
 */
public class ShareInfo extends SyncInfo {
    private static final long serialVersionUID = 1L;

    public static final IKscData.Parser<ShareInfo> PARSER = new IKscData.Parser<ShareInfo>() {
        @Override
        public ShareInfo parserMap(Map<String, Object> map, String... require) {
            return new ShareInfo(map);
        }
    };

    private final HashMap<SybedorUser, Set<SybedorFile>> mShareMap = new HashMap<SybedorUser, Set<SybedorFile>>();

    @SuppressWarnings("unchecked")
    ShareInfo(Map<String, Object> map) {
        super(map);
        Collection<Map<String, Object>> shares = (Collection<Map<String, Object>>) map.get("shares");
        if (shares != null) {
            for (Map<String, Object> share : shares) {
                SybedorUser user = new SybedorUser(share);
                // Users are equal by user_id, so two share entries with id 7 fill one set, and the
                // key kept is the SybedorUser built from the first entry.
                Set<SybedorFile> files = mShareMap.get(user);
                if (files == null) {
                    files = new HashSet<SybedorFile>();
                    mShareMap.put(user, files);
                }
                Sharer sharer = new Sharer(share);
                if (sharer.sybedorFiles != null) {
                    // A set of SybedorFile merges only identical objects, since SybedorFile does
                    // not override equals.
                    files.addAll(sharer.sybedorFiles);
                }
            }
        }
    }

    public Map<SybedorUser, Set<SybedorFile>> getShareMap() {
        return mShareMap;
    }
}
