package cn.sybedor.android.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A file or folder of the cloud store, as the server describes it: path, name, file_id, type
 * ("file" or "folder"), sha1, size, rev, create_time and modify_time (ms), is_deleted, and a
 * folder's entries under "files".
 */
public class SybedorFile extends AbsKscData implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final IKscData.Parser<SybedorFile> PARSER = new IKscData.Parser<SybedorFile>() {
        @Override
        public SybedorFile parserMap(Map<String, Object> map, String... require) {
            return new SybedorFile(map, null, null);
        }
    };

    public String path;
    public String name;
    public String file_id;
    public String sha1;
    public long size;
    public String rev;
    public Date create_time;
    public Date modify_time;
    public boolean is_deleted;
    private final boolean mFolder;
    private final ArrayList<SybedorFile> mChildren = new ArrayList<SybedorFile>();

    /**
     * The path is the given one, else the map's, else the entry's name under parentPath. Entries
     * under "files" get paths under this one.
     */
    @SuppressWarnings("unchecked")
    public SybedorFile(Map<String, Object> map, String parentPath, String path) {
        name = asString(map, "name");
        if (path == null) {
            path = asString(map, "path");
        }
        if (path == null && name != null) {
            String parent = parentPath == null ? "" : parentPath;
            path = parent.endsWith("/") ? parent + name : parent + "/" + name;
        }
        this.path = path;
        if (name == null && path != null) {
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        file_id = asString(map, "file_id");
        mFolder = "folder".equalsIgnoreCase(asString(map, "type"));
        sha1 = asString(map, "sha1");
        size = asNumber(map.get("size"), 0).longValue();
        rev = asString(map, "rev");
        create_time = asDate(map.get("create_time"));
        modify_time = asDate(map.get("modify_time"));
        is_deleted = Boolean.parseBoolean(asString(map, "is_deleted"));
        Collection<Map<String, Object>> files = (Collection<Map<String, Object>>) map.get("files");
        if (files != null) {
            for (Map<String, Object> file : files) {
                mChildren.add(new SybedorFile(file, this.path, null));
            }
        }
    }

    /**
     * A folder at path holding the given entries.
     */
    public SybedorFile(String path, Set<SybedorFile> children) {
        this.path = path;
        name = path.substring(path.lastIndexOf('/') + 1);
        mFolder = true;
        if (children != null) {
            mChildren.addAll(children);
        }
    }

    private static Date asDate(Object value) {
        Number ms = asNumber(value, null);
        return ms == null ? null : new Date(ms.longValue());
    }

    public boolean isFile() {
        return !mFolder;
    }

    public boolean isDirectory() {
        return mFolder;
    }

    public List<SybedorFile> getChildren() {
        return mChildren;
    }
}
