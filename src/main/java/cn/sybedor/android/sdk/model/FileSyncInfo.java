/*
 * Turns a sync answer into a list of changed entries. SyncInfo reads the cursor fields from the
 * map, then each map under "files" becomes a SybedorFile with no parent path, so an entry lacking
 * "path" gets "/" plus its name.
 */
package cn.sybedor.android.sdk.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The changes since a cursor: the changed entries under "files" and the next "cursor".
 */
public class FileSyncInfo extends SyncInfo {
    private static final long serialVersionUID = 1L;

    public static final IKscData.Parser<FileSyncInfo> PARSER = new IKscData.Parser<FileSyncInfo>() {
        @Override
        public FileSyncInfo parserMap(Map<String, Object> map, String... require) {
            return new FileSyncInfo(map);
        }
    };

    private final ArrayList<SybedorFile> mFiles = new ArrayList<SybedorFile>();

    @SuppressWarnings("unchecked")
    FileSyncInfo(Map<String, Object> map) {
        super(map);
        // The map must not be null, since it is read directly here.
        Collection<Map<String, Object>> files = (Collection<Map<String, Object>>) map.get("files");
        if (files != null) {
            for (Map<String, Object> file : files) {
                mFiles.add(new SybedorFile(file, null, null));
            }
        }
    }

    public List<SybedorFile> getSyncInfo() {
        return mFiles;
    }
}
