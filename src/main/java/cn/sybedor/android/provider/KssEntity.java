/*
 * Models one row of the "entities" table, which describes a file or folder by its parent folder
 * id, name, type, size, times, revision, extension list, share state and a set of per-type count,
 * preview and time columns taken from TypeDefine. A static block sorts every column name into
 * string, int or long sets, and every constructor passes these sets to AbsData, which uses them to
 * read and write values. Constructors, update and updatePath derive the extension and the per-type
 * flags from a name or path and a size. addExts, removeExts and setTypedParams return early unless
 * the row is a folder; those methods and setSummaryInfo keep a folder's summary values. BUILDER
 * creates the table, an index and two seed folder rows, and upgrades older schemas by adding
 * columns.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.LongComparator;
import cn.sybedor.android.utils.SQLUtility;
import cn.sybedor.android.utils.SortableMap;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KssEntity extends AbsData {
    public static final String FOLDER_ID = "folder_id";
    public static final String FILE_ID = "file_id";
    public static final String NAME = "name";
    public static final String SHA1 = "sha1";
    static final String INDEX_NAME = "indexByfolder";
    public static final String CREATE_TIME = "create_time";
    public static final String MODIFY_TIME = "modify_time";
    public static final int MAX_DEPTH = 127;

    /**
     * 文件大小
     */
    public static final String SIZE = "size";
    /**
     * 版本号
     */
    public static final String REV = "rev";
    public static final String TYPE = "type";
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_FILE = 1;
    public static final String EXT = "extension"; 
    /**
     * Extension lists are stored as slash-delimited text such as "/jpg/png/", as built by getExts.
     */
    static final String EXT_SPLIT = "/";
    public static final String FILE_COUNT = "file_count";
    public static final String FILE_CREATE_PREVIEW = "file_create_preview";
    public static final String FILE_CREATE_TIME = "file_create_time";
    public static final String FILE_MODIFY_TIME = "file_modify_time";
    public static final String EXTRA = "extra";

    /**
     * The five arrays below are all indexed by the same type index, and createTable indexes every
     * one of them up to TYPE_COUNT_COLUMNS.length, so they must have equal lengths.
     */
    protected static final TypeDefine TYPE_DEFINE = TypeDefine.getDefine();
    protected static final String[] TYPE_COUNT_COLUMNS = TYPE_DEFINE.getTypeNames();
    protected static final int[] TYPE_SIZE_LIMIT = TYPE_DEFINE.getTypeSizeLimit();
    protected static final String[] TYPE_CREATE_PREVIEW_COLUMNS = TYPE_DEFINE.getTypeCreatePrivewNames();
    protected static final String[] TYPE_PREVIEW_COLUMNS = TYPE_DEFINE.getTypePrivewNames();
    protected static final String[] TYPE_CREATE_COLUMNS = TYPE_DEFINE.getTypeCreateNames();
    protected static final String[] TYPE_MODIFY_COLUMNS = TYPE_DEFINE.getTypeModifyNames();

    public static final String SHARE_STATE = "share_state";
    static final String CACHE_ID = "cache_id";

    /**
     * Each column name goes into exactly one of these sets, which tells AbsData how to read and
     * write it; COLUMNS_BOOL is never filled here.
     */
    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
    static {
        COLUMNS_INT.add("_id");
        COLUMNS_INT.add("_count");
        COLUMNS_STR.add(FILE_ID);
        COLUMNS_INT.add(FOLDER_ID);
        COLUMNS_STR.add(NAME);
        COLUMNS_STR.add(SHA1);
        COLUMNS_STR.add(REV);
        COLUMNS_INT.add(TYPE);
        COLUMNS_LONG.add(SIZE);
        COLUMNS_LONG.add(CREATE_TIME);
        COLUMNS_LONG.add(MODIFY_TIME);
        COLUMNS_STR.add(EXT);
        COLUMNS_INT.add(FILE_COUNT);
        COLUMNS_STR.add(FILE_CREATE_PREVIEW);
        COLUMNS_LONG.add(FILE_CREATE_TIME);
        COLUMNS_LONG.add(FILE_MODIFY_TIME);
        COLUMNS_INT.add(CACHE_ID);
        COLUMNS_INT.add(SHARE_STATE);
        COLUMNS_STR.add(EXTRA);
        
        // Per-type columns are typed to match the schema in createTable: counts as INTEGER,
        // previews as TEXT and times as LONG.
        for (String conutCol : TYPE_COUNT_COLUMNS) {
            COLUMNS_INT.add(conutCol);
        }
        for (String previewCol : TYPE_CREATE_PREVIEW_COLUMNS) {
            COLUMNS_STR.add(previewCol);
        }
        for (String previewCol : TYPE_PREVIEW_COLUMNS) {
            COLUMNS_STR.add(previewCol);
        }
        for (String createCol : TYPE_CREATE_COLUMNS) {
            COLUMNS_LONG.add(createCol);
        }
        for (String modifyCol : TYPE_MODIFY_COLUMNS) {
            COLUMNS_LONG.add(modifyCol);
        }
    }

    static final String TABLE_NAME = "entities";
    static final String CONTENT_NAME = "entry";
    private static Uri sContentUri = null;

    /**
     * The content Uri is built once, by appending "entry" to the provider Uri, and is then reused.
     */
    static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(KssProvider.getContentUri(),
                    CONTENT_NAME);
        }
        return sContentUri;
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    protected KssEntity(Cursor c) {
        super(c, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    /**
     * 构造新增文件夹实体
     */
    protected KssEntity(int folderId, String name, String exts) {
        super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setInt(FOLDER_ID, folderId);
        setString(NAME, name);
        // TYPE must be set before addExts, because addExts returns early unless the row is a
        // folder.
        setInt(TYPE, TYPE_FOLDER);
        addExts(exts);
    }

    /**
     * Builds a file or folder row from known values; a null createTime or modifyTime leaves that
     * column unset instead of writing null.
     */
    protected KssEntity(int folderId, String fileId, String name, int type,
            String sha1, long size, Long createTime, Long modifyTime,
            String rev, int shareState) {
        super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setInt(FOLDER_ID, folderId);
        setString(FILE_ID, fileId);
        setString(NAME, name);
        // Any type value other than TYPE_FOLDER is stored as TYPE_FILE.
        setInt(TYPE, type == TYPE_FOLDER ? TYPE_FOLDER : TYPE_FILE);
        setString(SHA1, sha1);
        setLong(SIZE, size);
        
        if (createTime != null) {
            setLong(CREATE_TIME, createTime);
        }
        if (modifyTime != null) {
            setLong(MODIFY_TIME, modifyTime);
        }
        
        setString(REV, rev);
        
        setInt(SHARE_STATE, shareState);
        
        // For files, EXT holds the standard form, and each type index that matches the extension
        // gets a flag: 1 when the size reaches that type's limit, otherwise 0. For example,
        // "a.JPG" stores "/jpg/"; with a limit of 0 for a matching type, a size of 10 sets that
        // type's flag to 1. Type indexes that do not match are left unset here, unlike in update.
        if (type != TYPE_FOLDER) {
            setString(EXT, getExt(name, true));
            String ext = getExt(name, false);
            int[] typeIndexs = TYPE_DEFINE.getType(ext);
            for (int index : typeIndexs) {
                if (size >= TYPE_SIZE_LIMIT[index]) {
                    setInt(TYPE_COUNT_COLUMNS[index], 1);
                } else {
                    setInt(TYPE_COUNT_COLUMNS[index], 0);
                }
            }
        }
    }

    /**
     * When null values are kept, FILE_ID is dropped from the returned values; when nulls are
     * skipped, the base class result is returned unchanged.
     */
    @Override
    public ContentValues getAllValues(boolean skipNullValue,
            boolean containProtected) {
        ContentValues values = super
                .getAllValues(skipNullValue, containProtected);
        if (!skipNullValue) {
            values.remove(FILE_ID);
        }
        return values;
    }

    /**
     * Returns true for empty input, or when at least one new extension is already in the stored
     * list or appears twice in the input. It decides this by comparing set sizes: the merged set
     * grows by less than the number of new items.
     */
    boolean hasSameExt(String exts) {
        if (TextUtils.isEmpty(exts)) {
            return true;
        }
        String oldExts = getString(EXT);
        if (oldExts == null) {
            oldExts = "";
        }

        String newExts = exts.replaceAll(",", EXT_SPLIT);
        String[] oldExtLit = TextUtils.split(oldExts, EXT_SPLIT);
        String[] newExtLit = TextUtils.split(newExts, EXT_SPLIT);

        // Example: stored "/jpg/png/" gives {jpg, png}, so countOld is 2, because empty items from
        // the outer slashes are removed. New "png,gif" merges to 3 entries, and 2 + 2 > 3, so the
        // method returns true.
        HashSet<String> mergeExt = new HashSet<String>();
        mergeExt.addAll(Arrays.asList(oldExtLit));
        mergeExt.remove("");
        int countOld = mergeExt.size();
        mergeExt.addAll(Arrays.asList(newExtLit));
        return countOld + newExtLit.length > mergeExt.size();
    }

    /**
     * Merges the given comma- or slash-separated extensions into a folder's stored list and
     * rewrites it through getExts, which lowercases it and wraps it in slashes.
     */
    void addExts(String exts) {
        if (getInt(TYPE) != TYPE_FOLDER || TextUtils.isEmpty(exts)) {
            return;
        }

        String oldExts = getString(EXT);
        if (oldExts == null) {
            oldExts = "";
        }

        String newExts = exts.replaceAll(",", EXT_SPLIT);
        String[] oldExtLit = TextUtils.split(oldExts, EXT_SPLIT);
        String[] newExtLit = TextUtils.split(newExts, EXT_SPLIT);

        HashSet<String> mergeExt = new HashSet<String>();
        mergeExt.addAll(Arrays.asList(oldExtLit));
        mergeExt.addAll(Arrays.asList(newExtLit));

        String resultExts = getExts(mergeExt);
        setString(EXT, resultExts);

        int[] typeIndexs = TYPE_DEFINE.getTypes(resultExts);
        if (typeIndexs == null) {
            return;
        }

        // For each type covered by the merged list that has no size limit and a count below 1, the
        // count is set to -2. A count that is already -2, or 1 or more, is left as it is.
        for (int typeIndex : typeIndexs) {
            int oldCount = getInt(TYPE_COUNT_COLUMNS[typeIndex]);
            if (oldCount < 1 && oldCount != -2
                    && TYPE_SIZE_LIMIT[typeIndex] <= 0) {
                setInt(TYPE_COUNT_COLUMNS[typeIndex], -2);
            }
        }
    }

    /**
     * Refreshes this row from a server file entry under the given folder id. SHA1 and REV are
     * overwritten only when the entry carries non-empty values, so earlier values survive when
     * they are missing.
     */
    void update(int folderId, SybedorFile file) {
        String name = paserName(file.path);
        setString(FILE_ID, file.file_id);
        setInt(FOLDER_ID, folderId);
        setString(NAME, name);
        int type = file.isFile() ? TYPE_FILE : TYPE_FOLDER;
        setInt(TYPE, type);
        if (!TextUtils.isEmpty(file.sha1)) {
            setString(SHA1, file.sha1);
        }
        setLong(SIZE, file.size);
        if (file.create_time != null) {
            // Date milliseconds are stored as whole seconds; for example, 1234567 ms becomes 1234.
            setLong(CREATE_TIME, file.create_time.getTime() / 1000);
        }
        if (file.modify_time != null) {
            setLong(MODIFY_TIME, file.modify_time.getTime() / 1000);
        }
        if (!TextUtils.isEmpty(file.rev)) {
            setString(REV, file.rev);
        }
        // A path under the share root forces SHARE_STATE to -1. Outside it, only a negative state
        // is reset to 0, so a positive state is kept.
        boolean forShare = inShare(file.path);
        if (forShare) {
            setInt(SHARE_STATE, -1);
        } else {
            int shareInfo = getInt(SHARE_STATE);
            if (shareInfo < 0) {
                setInt(SHARE_STATE, 0);
            }
        }

        if (type != TYPE_FOLDER) {
            setString(EXT, getExt(file.path, true));
            String ext = getExt(file.path, false);
            int[] typeIndexs = TYPE_DEFINE.getType(ext);
            // Every type index is written explicitly, to 1 or 0, so flags left from an earlier
            // name are cleared. For example, renaming "a.jpg" to "a.txt" resets the image-type
            // flag to 0.
            HashSet<Integer> typeCount = new HashSet<Integer>();
            for (int index : typeIndexs) {
                typeCount.add(index);
            }

            int typeCount2 = TYPE_DEFINE.getTypeCount();
            for (int index = 0; index < typeCount2; index++) {
                if (typeCount.contains(index) && file.size >= TYPE_SIZE_LIMIT[index]) { // is matched
                    setInt(TYPE_COUNT_COLUMNS[index], 1);
                } else { // is mismatch;
                    setInt(TYPE_COUNT_COLUMNS[index], 0);
                }
            }
        }
    }

    /**
     * Moves or renames the row: it takes the name and folder id from the tidied new path and
     * recomputes the share state, the extension and the type flags. Type flags are checked against
     * the stored SIZE, since no new size is given.
     */
    void updatePath(ContentResolver resolver, String newPath) {
        newPath = FileProvider.collatePath(newPath);
        String newFolderPath = new File(newPath).getParent();
        setString(NAME, paserName(newPath));
        setInt(FOLDER_ID,
                KssFolder.getMap(resolver).makeFolderId(newFolderPath));
        boolean forShare = inShare(newPath);
        if (forShare) {
            setInt(SHARE_STATE, -1);
        } else {
            int shareInfo = getInt(SHARE_STATE);
            if (shareInfo < 0) {
                setInt(SHARE_STATE, 0);
            }
        }

        if (getInt(TYPE) != TYPE_FOLDER) {
            setString(EXT, getExt(newPath, true));
            String ext = getExt(newPath, false);
            int[] typeIndexs = TYPE_DEFINE.getType(ext);
            HashSet<Integer> typeCount = new HashSet<Integer>();
            for (int index : typeIndexs) {
                typeCount.add(index);
            }

            int typeCount2 = TYPE_DEFINE.getTypeCount();
            long size = getLong(SIZE);
            for (int index = 0; index < typeCount2; index++) {
                if (typeCount.contains(index) && size >= TYPE_SIZE_LIMIT[index]) {
                    setInt(TYPE_COUNT_COLUMNS[index], 1);
                } else {
                    setInt(TYPE_COUNT_COLUMNS[index], 0);
                }
            }
        }
    }

    /**
     * Removes the listed extensions from a folder's stored list; the type count columns are not
     * touched. Example: stored "/jpg/" minus "jpg" leaves a set holding only "", so getExts
     * returns null and EXT becomes null. A stored value of "" splits to nothing and yields "".
     */
    void removeExts(String exts) {
        if (getInt(TYPE) != TYPE_FOLDER || TextUtils.isEmpty(exts)) {
            return;
        }

        String oldExts = getString(EXT);
        if (oldExts == null) {
            oldExts = "";
        }

        if (exts == null) {
            exts = "";
        }
        exts = exts.replaceAll(",", EXT_SPLIT);
        String[] oldExtLit = TextUtils.split(oldExts, EXT_SPLIT);
        String[] newExtLit = TextUtils.split(exts, EXT_SPLIT);

        HashSet<String> mergeExt = new HashSet<String>();
        mergeExt.addAll(Arrays.asList(oldExtLit));
        mergeExt.removeAll(Arrays.asList(newExtLit));

        String resultExts = getExts(mergeExt);
        setString(EXT, resultExts);
    }

    /**
     * Does nothing for a type outside 0 to getTypeCount()-1. For every index that TYPE_DEFINE maps
     * the type to, it zeroes the count and, for folders, clears the modify-preview column to "".
     */
    void removeType(int type) {
        if (type < 0 || type >= TYPE_DEFINE.getTypeCount()) {
            return;
        }

        int[] typeIndexs = TYPE_DEFINE.getTypes(type);
        for (int index : typeIndexs) {
            setInt(TYPE_COUNT_COLUMNS[index], 0);
            if (getInt(TYPE) == TYPE_FOLDER) {
                setString(TYPE_PREVIEW_COLUMNS[index], "");
            }
        }
    }
    
    /**
     * Writes a folder's aggregate values. The count, extensions, file count and times are always
     * written, but the create preview and the modify preview (kept in EXTRA) change only when the
     * configured preview count is above zero; otherwise the stored previews stay as they are.
     */
    void setSummaryInfo(Context context,
            int newCount,
            String newExts,
            int newFileCount,
            String newCreatePreview,
            String newModifyPreview,
            long newFileCreateTime,
            long newFileModifyTime) {
        setInt("_count", newCount);
        setString(EXT, newExts);
        setInt(FILE_COUNT, newFileCount);
        setLong(FILE_CREATE_TIME, newFileCreateTime);
        setLong(FILE_MODIFY_TIME, newFileModifyTime);
        
        int previewCount = ConfigFactory.getConfig(context).getPreviewCount();
        if (previewCount > 0) {
            // 只有配置启用预览才修改预览
            setString(FILE_CREATE_PREVIEW, newCreatePreview);
            setString(EXTRA, newModifyPreview); 
        }
    }
    
    /**
     * Writes per-type aggregates only for folders, and only when all five arrays are non-null and
     * each has exactly getTypeCount() entries; otherwise nothing at all is written, so no partial
     * update happens.
     */
    void setTypedParams(int[] newCounts,
            String[] newCreatePreviews,
            String[] newModifyPreviews,
            long[] newFileCreateTimes,
            long[] newFileModifyTimes){
        int typeCount = TYPE_DEFINE.getTypeCount();
        if (getInt(TYPE) != TYPE_FOLDER
                || newCounts == null
                || newCreatePreviews == null
                || newModifyPreviews == null
                || newFileCreateTimes == null
                || newFileModifyTimes == null
                || newCounts.length != typeCount
                || newCreatePreviews.length != typeCount
                || newModifyPreviews.length != typeCount
                || newFileCreateTimes.length != typeCount
                || newFileModifyTimes.length != typeCount) {
            return;
        }
        
        for (int index = 0; index < typeCount; index++) {
            setInt(TYPE_COUNT_COLUMNS[index], newCounts[index]);
            setString(TYPE_CREATE_PREVIEW_COLUMNS[index], newCreatePreviews[index]);
            setString(TYPE_PREVIEW_COLUMNS[index], newModifyPreviews[index]);
            setLong(TYPE_CREATE_COLUMNS[index], newFileCreateTimes[index]);
            setLong(TYPE_MODIFY_COLUMNS[index], newFileModifyTimes[index]);
        }
    }

    /**
     * A preview string is a series of entries joined by "/"; parserPreviews splits each entry at
     * its last "=".
     */
    static final String PREVIEW_SPLIT = "/";
    static final String PREVIEW_EQUSE = "=";
    /**
     * Sorts the map with LongComparator.getInstance(true), takes up to previewCount keys from the
     * start, and joins them with "/". For example, the keys a and b give "a/b". It returns null
     * when no keys are selected.
     */
    static String getPreviewString(SortableMap<String, Long> previewMap, int previewCount){
        previewMap.sort(LongComparator.getInstance(true));
        List<String> previewList = previewMap.getKeys(0, previewCount);
        
        if (previewList != null && !previewList.isEmpty()) {
            String result = "";
            for (int index = 0; index < previewList.size(); index++) {
                if (index > 0) {
                    result += PREVIEW_SPLIT;
                }
                result += previewList.get(index);
            }
            return result;
        } else {
            return null;
        }
    }
    
    /**
     * Returns null for empty input. Otherwise each entry is split at its last "=": the left part
     * is joined to folderPath, and the right part is kept as is. For example, "/docs" with
     * "x.jpg=12" gives ("/docs/x.jpg", "12"), and an entry without "=" gives (folderPath, entry).
     */
    @SuppressWarnings("unchecked")
    public static Pair<String,String>[] parserPreviews(String folderPath, String previewStr) {
        if (TextUtils.isEmpty(previewStr)) {
            return null;
        }

        String[] previewStrs = previewStr.split(PREVIEW_SPLIT);
        int count = previewStrs.length;
        Pair<String, String>[] result = new Pair[count];
        for (int index = 0; index < count; index++) {
            previewStr = previewStrs[index];
            int eqIndex = previewStr.lastIndexOf(PREVIEW_EQUSE);
            if (eqIndex >= 0) {
                result[index] = Pair.create(
                        new File(folderPath, previewStr.substring(0, eqIndex)).getPath(), 
                        previewStr.substring(eqIndex + 1));
            } else {
                result[index] = Pair.create(folderPath, previewStr);
            }
            
        }
        return result;
    }

    // 获取指向文件(夹)的名称
    static String paserName(String path) {
        if (path == null) {
            path = "/";
        }

        String[] names = path.split("/");
        String result = null;
        for (int i = names.length - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(names[i])) {
                result = names[i];
                break;
            }
        }
        return result == null ? "" : result;
    }

    /**
     * The path is tidied first, and then the share root itself matches, as does anything below
     * root plus "/". The added slash stops a sibling whose name only begins with the root name
     * from matching.
     */
    protected static boolean inShare(String path) {
        path = FileProvider.collatePath(path);
        String shareRoot = KssFolder.getShareRoot();
        return path.startsWith(shareRoot + "/")
                || TextUtils.equals(path, shareRoot);
    }

    // 从数据集合获取扩展名
    static String getExts(Set<String> exts) {
        if (exts == null || exts.size() <= 0) {
            return "";
        }

        exts.remove("");
        if (exts.size() <= 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("/");
        for (String ext : exts) {
            builder.append(ext.replaceAll("/", "").toLowerCase());
            builder.append("/");
        }
        return builder.toString();
    }

    // 从文件名获取扩展名
    public static String getExt(String name, boolean standard) {
        if (name == null)
            name = "/";

        int len = name.length();
        while (len > 0 && name.charAt(len - 1) == '/') {
            len -= 1;
        }
        name = name.substring(0, len);

        int startIndex = name.lastIndexOf('/');
        if (startIndex >= 0) {
            name = name.substring(startIndex + 1);
        }
        int index = name.lastIndexOf('.');
        String ext = "";
        if (index > 0) {
            ext = name.substring(index + 1);
        }
        
        if (TextUtils.isEmpty(ext)) {
            return "";
        } else if (standard)
            return String.format("/%s/", ext).toLowerCase();
        else
            return ext.toLowerCase();
    }

    /**
     * Schema builder for the entities table; each TypeDefine type adds five columns: count, create
     * preview, modify preview, create time and modify time.
     */
    static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();
            builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            builder.append(FILE_ID).append(" TEXT, ");
            builder.append(FOLDER_ID).append(" INTEGER NOT NULL, ");
            builder.append(NAME).append(" TEXT NOT NULL, ");
            builder.append(SHA1).append(" TEXT, ");
            builder.append(TYPE).append(" INTEGER NOT NULL DEFAULT 0, ");
            builder.append(SIZE).append(" LONG, ");
            builder.append(CREATE_TIME).append(" LONG, ");
            builder.append(MODIFY_TIME).append(" LONG, ");
            builder.append(REV).append(" TEXT, ");
            builder.append(EXT).append(" TEXT DEFAULT '', ");
            // "_count" and FILE_COUNT default to -1, while the per-type counts default to 0.
            builder.append("_count").append(" INTEGER DEFAULT -1, ");
            builder.append(FILE_COUNT).append(" INTEGER DEFAULT -1, ");
            builder.append(FILE_CREATE_PREVIEW).append(" TEXT, ");
            builder.append(FILE_CREATE_TIME).append(" LONG, ");
            builder.append(FILE_MODIFY_TIME).append(" LONG, ");

            String[] typeCountColumns = TYPE_COUNT_COLUMNS;
            String[] typeCreatePreviewColumns = TYPE_CREATE_PREVIEW_COLUMNS;
            String[] typePrivewColumns = TYPE_PREVIEW_COLUMNS;
            String[] typeCreateColumns = TYPE_CREATE_COLUMNS;
            String[] typeModifyColumns = TYPE_MODIFY_COLUMNS;
            for (int i = 0; i < TYPE_COUNT_COLUMNS.length; i++) {
                builder.append(typeCountColumns[i]).append(" INTEGER DEFAULT 0, ");
                builder.append(typeCreatePreviewColumns[i]).append(" TEXT, ");
                builder.append(typePrivewColumns[i]).append(" TEXT, ");
                builder.append(typeCreateColumns[i]).append(" LONG, ");
                builder.append(typeModifyColumns[i]).append(" LONG, ");
            }
            builder.append(CACHE_ID).append(" INTEGER, ");
            builder.append(SHARE_STATE)
                    .append(" INTEGER NOT NULL DEFAULT 0, ");
            builder.append(EXTRA).append(" TEXT");

            // The table is indexed on folder_id under INDEX_NAME.
            SQLUtility.createTable(db, TABLE_NAME, builder.toString());
            SQLUtility.createIndex(db, TABLE_NAME, INDEX_NAME, new StringBuilder(FOLDER_ID).toString());
            // Seeds two folder rows: one with folder_id 1 and an empty name, and one named
            // "sharebox" with folder_id 2 and share state -1.
            ContentValues values = new ContentValues();
            values.put(FOLDER_ID, 1);
            values.put(NAME, "");
            values.put(TYPE, TYPE_FOLDER);
            db.insert(TABLE_NAME, null, values);

            values.clear();
            values.put(FOLDER_ID, 2);
            values.put(NAME, "sharebox");
            values.put(TYPE, TYPE_FOLDER);
            values.put(SHARE_STATE, -1);
            db.insert(TABLE_NAME, null, values);
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldV, int newV) {
            if (oldV < 2) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FILE_MODIFY_TIME + " LONG");
                for (int i = 0; i < TYPE_MODIFY_COLUMNS.length; i++) {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TYPE_MODIFY_COLUMNS[i] + " LONG");
                }
            }
            if (oldV < 3) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FILE_CREATE_PREVIEW + " TEXT");
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FILE_CREATE_TIME + " LONG");
                
                // TYPE_CREATE_COLUMNS.length also bounds the index into
                // TYPE_CREATE_PREVIEW_COLUMNS, so the two arrays must have the same length.
                for (int i = 0; i < TYPE_CREATE_COLUMNS.length; i++) {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TYPE_CREATE_PREVIEW_COLUMNS[i] + " TEXT");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TYPE_CREATE_COLUMNS[i] + " LONG");
                }
            }
            return true;
        }

    };
}
