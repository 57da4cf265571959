/*
 * Turns a content URI into SQL selection parts for transfer records, and builds such URIs. The
 * path after the to-path prefix, the query parameters and the per-record depth are read back as a
 * WHERE clause, its two depth arguments and a group-by value. The generate methods write the same
 * parameter keys that the parser methods read. getSelection and getSelectionArgs must be used
 * together, because the clause has exactly two "?" placeholders and the argument array fills them
 * in order.
 */
package cn.sybedor.android.provider;

import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.transport.ITransportDatabaseDef;

public class TransReq implements ITransportDatabaseDef {
    
    private static final Uri BASE_URI = TransProvider.getContentUri();
    private static final String LOG_TAG = "TransReq";
    
    private static final String PATH_PREFIX = "/trans/to_path/";
    
    private static final String PARAM_FROM_PATH = "param_from_path";
    private static final String PARAM_TYPE = "param_type";
    
    private static final String PARAM_DEPTH_FROM = "param_depth_from";
    private static final String PARAM_DEPTH_TO = "param_depth_to";
    private static final String PARAM_STATE = "param_state";
    private static final String PARAM_NET_TYPE = "param_net_type";
    private static final String PARAM_PRIORITY = "param_priority";
    private static final String PARAM_ACCOUNT = "param_account";
    private static final String PARAM_FILE_TYPE = "param_file_type";
    private static final String PARAM_GROUP_BY = "param_group_by";
    
    
    /**
     * Kept so that getSelection, getSelectionArgs, getGroupBy and getNotifyUri can read further
     * parameters after the constructor has parsed the account, from and to values.
     */
    private Uri mUri;
    
    private String mAccount;
    private String mTo;
    private String mFrom;
    
    public TransReq(Uri uri) {
        mUri = uri;
        mAccount = parserAccount(uri);
        mFrom = parserFrom(uri);
        mTo = parserTo(uri);
    }
    
    public String getSelection(){
        StringBuilder sb = new StringBuilder();
        
        // An absent or zero depth-from offset counts as including the target path itself, so
        // buildPathSql also matches the exact path and not only its descendants.
        boolean containsRoot = getIntQueryParameter(mUri, 
                PARAM_DEPTH_FROM, 0) == 0;
        
        // to path
        sb.append(buildPathSql("_to", mTo, containsRoot));
        
        // depth
        sb.append(" and ").append("depth_to")
            .append(">=?");
        // These two placeholders take depth_from and depth_to from getSelectionArgs, in this
        // order.
        sb.append(" and ").append("depth_to")
            .append("<=?");
        
        if(!TextUtils.isEmpty(mAccount)){
            sb.append(" and ").append("account")
                .append("='").append(mAccount.replace("'", "''")).append("'");
        }
        
        if(!TextUtils.isEmpty(mFrom)){
            sb.append(" and ").append("_from")
                .append("='").append(mFrom.replace("'", "''")).append("'");
        }
        
        // A type of -1 means no filter. A stored "-1" also comes back as -1, because
        // getIntQueryParameter rejects the minus sign and falls back to the default.
        int type = parserType(mUri);
        if(type != -1){
            sb.append(" and ").append("type").append("=").append(type);
        }
        
        int fileType = getIntQueryParameter(mUri, PARAM_FILE_TYPE, -1);
        if(fileType != -1){
            sb.append(" and ").append("file_type").append("=").append(fileType);
        }
        
        int[] netTypes = parserNetType(mUri);
        if(netTypes != null && netTypes.length > 0){
            sb.append(" and ").append("net_type")
                .append(buildSqlIn(netTypes));
        }
        
        int[] prioritys = parserPriority(mUri);
        if(prioritys != null && prioritys.length > 0){
            sb.append(" and ").append("priority")
                .append(buildSqlIn(prioritys));
        }
        
        int[] states = parserState(mUri);
        if(states != null && states.length > 0){
            sb.append(" and ").append("state")
                .append(buildSqlIn(states));
        }
        
        return sb.toString();
    }
    
    /**
     * Matches rows under a path by string range instead of LIKE. '0' is the character that follows
     * '/' in ASCII, so every value starting with path + "/" sorts between path + "/" and path +
     * "0". For "/a/b" with containsRoot, the result is "(_to='/a/b' or (_to>'/a/b/' and
     * _to<'/a/b0'))". An empty path or "/" gives "1=1", which places no restriction.
     */
    private static String buildPathSql(String column, String path, 
            boolean containsRoot){
        if(TextUtils.isEmpty(path) || "/".equals(path)){
            return "1=1";
        }
        
        // quotes are doubled so the path stays inside the SQL literal
        path = path.replace("'", "''");
        
        StringBuilder sql = new StringBuilder();
        if(containsRoot){
            sql.append("(").append(column).append("='")
            .append(path).append("'")
            
            .append(" or (").append(column).append(">'")
            .append(path).append('/').append("'")
            .append(" and ").append(column).append("<'")
            .append(path).append('0').append("'").append(")")
            .append(")");
        } else {
            sql.append(column).append(">'")
                .append(path).append('/').append("'")
                .append(" and ").append(column).append("<'")
                .append(path).append('0').append("'");
        }
        
        return sql.toString();
    }
    
    /**
     * The depth bounds are offsets relative to the depth of the to path, clamped to the range 0 to
     * MAX_DEPTH. For a path depth of 2, a from-offset of 0 and a to-offset of 1, the result is
     * {"2","3"}. If an offset is missing, it counts as 0.
     */
    public String[] getSelectionArgs(){
        String [] args = new String[2];
        
        int depth = getDepth();
        int depth_from = getIntQueryParameter(mUri, PARAM_DEPTH_FROM, 0);
        int depth_to = getIntQueryParameter(mUri, PARAM_DEPTH_TO, 0);
        
        depth_from = Math.max(0, depth + depth_from);
        depth_to = Math.min(MAX_DEPTH, depth + depth_to);
        args[0] = String.valueOf(depth_from);
        args[1] = String.valueOf(depth_to);
        
        return args;
    }
    
    /**
     * Delegates to TransItem.getDepth with the to path exactly as parsed, without collatePath.
     */
    public int getDepth() {
        return TransItem.getDepth(mTo);
    }
    
    public Uri getNotifyUri() {
        return mUri;
    }
    
    public String getGroupBy() {
        return mUri.getQueryParameter(PARAM_GROUP_BY);
    }
    
    public static String parserAccount(Uri uri){
        return uri == null ? 
                null : uri.getQueryParameter(PARAM_ACCOUNT);
    }
    
    /**
     * Returns what follows the to-path prefix. For example, "/trans/to_path/a/b" gives "a/b". A
     * bare prefix or any other path gives null.
     */
    public static String parserTo(Uri uri){
        if(uri == null) return null;
        
        String to = null;
        String path = uri.getPath();
        if (path != null && path.startsWith(PATH_PREFIX)
                && !path.equals(PATH_PREFIX)) {
            to = path.substring(PATH_PREFIX.length());
        }
        return to;
    }
    
    public static String parserFrom(Uri uri){
        return uri == null ? 
                null : uri.getQueryParameter(PARAM_FROM_PATH);
    }
    
    /**
     * Trailing slashes are trimmed first, so "/trans/42/" gives 42. A segment that is not a
     * number, such as "/trans/abc", is caught quietly and gives -1.
     */
    public static int parserId(Uri uri){
        if(uri == null) return -1;
        
        int itemId = -1;
        String path = collatePath(uri.getPath());

        // Check to see if the URI matches a query description pattern
        if (path != null && path.startsWith("/trans/") && !path.equals("/trans/")) {
            String idString = path.substring("/trans/".length());
            try{
                itemId = Integer.parseInt(idString);
            }catch(NumberFormatException e){
            }
        }
        
        return itemId;
    }
    
    public static int parserType(Uri uri){
        return uri == null ? -1 : getIntQueryParameter(uri, PARAM_TYPE, -1);
    }
    
    public static int parserFileType(Uri uri){
        return uri == null ? -1 : getIntQueryParameter(uri, PARAM_FILE_TYPE, -1);
    }
    
    public static int[] parserState(Uri uri){
        return uri == null ? null : 
            ParamEncoder.decodeIntArray(uri.getQueryParameter(PARAM_STATE));
    }
    
    public static int[] parserNetType(Uri uri){
        return uri == null ? null : 
            ParamEncoder.decodeIntArray(uri.getQueryParameter(PARAM_NET_TYPE));
    }
    
    public static int[] parserPriority(Uri uri){
        return uri == null ? null : 
            ParamEncoder.decodeIntArray(uri.getQueryParameter(PARAM_PRIORITY));
    }
    
    public static Uri generateDownloadUri(String account, String local, 
            int depth_start, int depth_end, int fileType, int[] states){
        return generateUri(account, 
                TYPE_DOWNLOAD, 
                null, local, 
                depth_start, depth_end,
                fileType, 
                states,
                null, null);
    }
    
    public static Uri generateUploadUri(String account, String remote, 
            int depth_start, int depth_end, int fileType, int[] states){
        return generateUri(account, 
                TYPE_UPLOAD, 
                null, remote, 
                depth_start, depth_end,
                fileType, 
                states,
                null, null);
    }
    
    /**
     * Uses no group-by. The overload that follows does the building.
     */
    public static Uri generateUri(String account, 
            int type, String from, String to, 
            int depth_start, int depth_end, int fileType, int[] states,
            int[] netType, int[] priority){

        return generateUri(account, type, from, to, 
                depth_start, depth_end, fileType, states, netType, priority, null);
    }
    
    public static Uri generateUri(String account, 
            int type, String from, String to, 
            int depth_start, int depth_end, int fileType, int[] states,
            int[] netType, int[] priority, String gropuBy){
        // Depth, file type and type are always written, even when they are -1. Null arrays and
        // empty from, account or group-by values are left out, and the parser then returns null,
        // or getSelection skips that filter.
        Uri uri = generateBaseUri(to);
        Uri.Builder builder = uri.buildUpon();
        
        builder.appendQueryParameter(PARAM_DEPTH_FROM, String.valueOf(depth_start));
        builder.appendQueryParameter(PARAM_FILE_TYPE, String.valueOf(fileType));
        builder.appendQueryParameter(PARAM_DEPTH_TO, String.valueOf(depth_end));
        builder.appendQueryParameter(PARAM_TYPE, String.valueOf(type));
        if(states != null){
            builder.appendQueryParameter(PARAM_STATE, ParamEncoder.encodeIntArray(states));
        }
        if(netType != null){
            builder.appendQueryParameter(PARAM_NET_TYPE, ParamEncoder.encodeIntArray(netType));
        }
        if(priority != null){
            builder.appendQueryParameter(PARAM_PRIORITY, ParamEncoder.encodeIntArray(priority));
        }
        if(!TextUtils.isEmpty(from)){
            builder.appendQueryParameter(PARAM_FROM_PATH, from);
        }
        if(!TextUtils.isEmpty(account)){
            builder.appendQueryParameter(PARAM_ACCOUNT, account);
        }
        if (!TextUtils.isEmpty(gropuBy)) {
            builder.appendQueryParameter(PARAM_GROUP_BY, gropuBy);
        }
        
        return builder.build();
    }
    
    /**
     * Covers the full depth range from the root path.
     */
    public static Uri generateNoPathUri(String account,
            int type, int fileType, int[] states, int[] netType, int[] priority){
        return generateUri(account, type, 
                null, null, 
                0, MAX_DEPTH, fileType, states, netType, priority);
    }
    
    /**
     * Only the account filters the results, because -1 type and file type and null arrays all turn
     * into absent filters on the reading side.
     */
    public static Uri generateAccountUri(String account){
        return generateUri(account, -1, null, null, 0, MAX_DEPTH, 
                -1, null, null, null);
    }
    
    public static Uri generateGroupByUri(String account, String gropuBy) {
        return generateUri(account, -1, null, null, 0, MAX_DEPTH,
                -1, null, null, null, gropuBy);
    }
    
    /**
     * Uri.encode keeps '/' unescaped, so the path's segments survive while other reserved
     * characters are percent-encoded.
     */
    public static Uri generateBaseUri(String to){
        String path = collatePath(to);
        return Uri.withAppendedPath(BASE_URI,
                "to_path" + '/' + Uri.encode(path, "/"));
    }
    
    /**
     * Normalises a path to a leading slash and no trailing slash, except for the root. For
     * example, null gives "/", "a/b/" gives "/a/b" and "/" stays "/".
     */
    public static String collatePath(String path){
        if (path == null) {
            path = "/";
        } else {
            if (!path.startsWith("/"))
                path = "/" + path;

            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
        }
        
        return path;
    }
    
    /**
     * isDigitsOnly rejects signs, so "-1" returns defValue. An all-digit value too large for an
     * int, such as "99999999999", fails parseInt, is logged and also returns defValue.
     */
    private static int getIntQueryParameter(Uri uri, String key, int defValue){
        String queryParam = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(queryParam)
                && TextUtils.isDigitsOnly(queryParam)) {
            try {
                return Integer.parseInt(queryParam);
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "The value of " + key 
                        + " is not a int number. Uri=" + uri, e);
            }
        }
        return defValue;
    }
    
    /**
     * Produces " in(1,2) " for {1,2}. Callers only pass non-empty arrays, so the list is never
     * empty.
     */
    private static String buildSqlIn(int[] state){
        StringBuilder sb = new StringBuilder();
        sb.append(" in(");
        for(int i=0; i<state.length; i++){
            sb.append(state[i]);
            if(i != state.length - 1){
                sb.append(",");
            }
        }
        sb.append(") ");
        return sb.toString();
    }
    
    /**
     * Packs an int array into one query-parameter value joined by ';', and unpacks it again.
     */
    public static class ParamEncoder {
        private static final String SPLIT = ";";
        
        /**
         * For example, {1,2,3} gives "1;2;3". An empty array gives "", which decodeIntArray turns
         * into null.
         */
        public static String encodeIntArray(int[] value){
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<value.length; i++){
                sb.append(value[i]);
                if(i != value.length - 1){
                    sb.append(SPLIT);
                }
            }
            return sb.toString();
        }
        
        /**
         * Null or empty input gives null, which means no filter. A segment that is not a number
         * makes Integer.parseInt throw NumberFormatException to the caller.
         */
        public static int[] decodeIntArray(String value){
            if(TextUtils.isEmpty(value)) return null;

            String[] valueStr = value.split(SPLIT);
            int[] valueInt = new int[valueStr.length];
            for(int i=0; i<valueStr.length; i++){
                valueInt[i] = Integer.parseInt(valueStr[i]);
            }
            return valueInt;
        }
    }
    
}
