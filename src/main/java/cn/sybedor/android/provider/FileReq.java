/*
 * Turns a file-listing content URI into the projection, selection and arguments a provider query
 * needs, and builds such URIs from typed arguments. The Uri constructor parses and clamps query
 * parameters into final fields. computeQuery must run before getProjection, getSelection and
 * getSelectionArgs return more than defaults, because it fills the three mutable query fields. It
 * combines the caller's projection or a level-based preset, then type, size and extension filters,
 * then folder-depth and share-state limits resolved through the folder map. Every public builder
 * ends in the fourteen-argument generateUri.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.utils.SQLUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FileReq {
	public static final String PARAM_REFRESH = "refresh";
	
	private static final String PARAM_NOTIFY = "notify";
	private static final String PARAM_NOTIFY_BY_URI = "notifyByUri";
	private static final String PARAM_DEPTH_FROM = "depth_from";
	private static final String PARAM_DEPTH_TO = "depth_to";
	private static final String PARAM_FILTER_TYPE = "filter_type";
	private static final String PARAM_FILTER_EXT = "filter_ext";
    private static final String PARAM_FILTER_SIZE = "filter_size";
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_QUERY_LEVEL = "ql";
	private static final String PARAM_PART_SELECTION = "part_selection";
					
	/**
	 * Query levels pick the default projection in computeProjection; parsed values are clamped
	 * into 0..2.
	 */
	public static final int QUERY_LEVEL_LIMIT = 0;
	public static final int QUERY_LEVEL_NORMAL = 1;
	public static final int QUERY_LEVEL_FULL = 2;
	/**
	 * Part bits choose which share_state rows match: PART_SELF adds share_state >= 0, PART_SHARE
	 * adds share_state < 0, and PART_ALL adds no share clause.
	 */
	public static final int PART_SELF = 1 << 0;
	public static final int PART_SHARE = 1 << 1;
	public static final int PART_ALL = PART_SELF | PART_SHARE;
	public static final int TASK_START = 0;
	public static final int TASK_END = 1;
	public static final int TASK_PARTIAL_COMPLETED = 2;
	
	private static final String LOG_TAG = "FileReq";
	
	/**
	 * Supplies the type-filter column names, the extension lists per type and the count that
	 * bounds a parsed filter_type.
	 */
	private static final TypeDefine TYPE_DEFINE = TypeDefine.getDefine();
	
	public final Uri uri;
	public final String path;
	public final int depth;
	public final int depthFrom;
	public final int depthTo;
	public final FileType type;
	public final int filterType;
	public final String filterExt;
    public final int filterSize;
	public final int queryLevel;
	public final ActionRule notifyByUri;
	public final ActionRule refresh;
	public final boolean notify;
	public final int limit;
	public final int partSelection;
	
	/**
	 * Filled by computeQuery and null until then; each call rebuilds them from the caller's
	 * arguments.
	 */
	private String mSelection;
	private String[] mSelectionArgs;
	private String[] mProjection;
	
	/**
	 * Root path, depths 0 through 1, all types and both parts; its uri is built from these same
	 * values.
	 */
	static final FileReq DEFAULT = new FileReq();
	private FileReq(){
		path = "/";
		depth = KssFile.getDepth(path);
		depthFrom = 0;
		depthTo = 1;
		type = FileType.ALL;
		filterType = -1;
		filterExt = null;
        filterSize = -1;
		queryLevel = QUERY_LEVEL_NORMAL;
		notifyByUri = ActionRule.AUTO;
		refresh = ActionRule.AUTO;
		notify = false;
		limit = -1;
		partSelection = PART_ALL;
		uri = generateUri(
				path, 
				depthFrom, 
				depthTo, 
				type, 
				partSelection, 
				filterType, 
				filterExt, 
                filterSize,
				queryLevel, 
				notifyByUri, 
				refresh, 
				notify, 
				limit,
				null);
	}
	
	public FileReq(Uri uri){
		this.uri = uri;
		path = parserPath(uri);
		depth = KssFile.getDepth(path);
		// Missing depth parameters default to 0, so a URI without them addresses only the entry at
		// path. depth_to is raised to at least depthFrom, e.g. depth_from=2&depth_to=1 yields the
		// range 2..2.
		depthFrom = Math.max(0, getIntQueryParameter(uri, PARAM_DEPTH_FROM, 0));
		depthTo = Math.max(depthFrom, getIntQueryParameter(uri, PARAM_DEPTH_TO, 0));
		String typeStr = uri.getQueryParameter(PARAM_TYPE);
		// The name is upper-cased first, so "file" works, but an unrecognized name makes
		// Enum.valueOf throw IllegalArgumentException here, unlike FileType.value.
		type = (typeStr == null) ? FileType.ALL : FileType.valueOf(typeStr.toUpperCase());
		// A minus sign fails the digits-only test in getIntQueryParameter, so -1 only ever comes
		// from the default; indexes at or past the type count are reset to -1 as well.
		int filterType = getIntQueryParameter(uri, PARAM_FILTER_TYPE, -1);
		if (filterType >= TYPE_DEFINE.getTypeCount()) {
			filterType = -1;
		}
		this.filterType = filterType;
		filterExt = uri.getQueryParameter(PARAM_FILTER_EXT);
        this.filterSize = getIntQueryParameter(uri, PARAM_FILTER_SIZE, -1);
		// Clamped into QUERY_LEVEL_LIMIT..QUERY_LEVEL_FULL, e.g. ql=7 becomes 2.
		queryLevel = Math.max(
				QUERY_LEVEL_LIMIT, 
				Math.min(
						QUERY_LEVEL_FULL, 
						getIntQueryParameter(uri, PARAM_QUERY_LEVEL, QUERY_LEVEL_NORMAL)));
		notifyByUri = ActionRule.value(uri.getQueryParameter(PARAM_NOTIFY_BY_URI));
		refresh = ActionRule.value(uri.getQueryParameter(PARAM_REFRESH));
		// Only the exact string "1" turns notification on; "true" or "2" leave it off.
		notify = "1".equals(uri.getQueryParameter(PARAM_NOTIFY));
		limit = getIntQueryParameter(uri, PARAM_LIMIT, -1);
		// Clamped into 1..3 with PART_SELF as the default, so part_selection=0 or an absent
		// parameter selects the own part only.
		partSelection = Math.max(
				PART_SELF, 
				Math.min(
						PART_ALL, 
						getIntQueryParameter(uri, PARAM_PART_SELECTION, PART_SELF)));
	}
	
	/**
	 * Returns the union of filterExt and the extensions listed for filterType, lower-cased and
	 * de-duplicated through a HashSet, so output order need not follow input order. For example,
	 * filterExt "JPG,png" with type extensions "jpg" gives jpg and png once each. Returns null
	 * when neither filter is set or the union is empty.
	 */
	public String getMergedFilterExt(){
		if(filterType >= 0 || !TextUtils.isEmpty(filterExt)){
			String ext = this.filterExt;
			HashSet<String> order = new HashSet<String>();
			if(filterType >= 0){
				String ret = TYPE_DEFINE.getExts(filterType);
				if(!TextUtils.isEmpty(ret)){
					if(ext == null){
						ext = ret;
					}else{
						ext += "," +ret;
					}
				}
			}
			if(!TextUtils.isEmpty(ext)){
				String[] sp = ext.toLowerCase().split(",");
				order.addAll(Arrays.asList(sp));
			}
			StringBuilder sb = new StringBuilder();
			for(String one:order){
				sb.append(one);
				sb.append(',');
			}
			if(sb.length() > 0){
				sb.deleteCharAt(sb.length() - 1);
				ext = sb.toString();
			}else{
				ext = null;
			}
			return ext;
		}
		return null;
	}
	
	/**
	 * The path clause and its arguments end up ahead of the filter clause, which sits ahead of the
	 * caller's clause, both in the selection and in the argument array, so each ? stays aligned
	 * with its value. delete raises the upper depth to 0x7F.
	 */
	public void computeQuery(
			ContentResolver resolver, 
			String[] inProjection, 
			String inSelection, 
			String[] inSelectionArgs,
			boolean delete){
		computeProjection(inProjection);
		mSelection = inSelection;
		mSelectionArgs = inSelectionArgs;
		// Filters must be merged before the path step, because each step puts its own clause and
		// arguments in front of what is already stored.
		computeQueryByFilters();
		computeQueryByPath(resolver, delete);
	}
	
	/**
	 * Adds one clause per active filter, collecting arguments in the same order as their
	 * placeholders, then places the whole filter clause ahead of the caller's selection.
	 */
	private void computeQueryByFilters(){
		String selection = null;
		int argCount = 0;
		ArrayList<String> argList = new ArrayList<String>();
		// The string "0", compared against the per-type column and used as the folder value of the
		// type column.
		String valueTrue = String.valueOf(0);
		
		// The type column holds 0 for folders and 1 for files, as the argument below shows; ALL
		// adds no clause.
		if(type == FileType.FILE || type == FileType.FOLDER){
			String fileExt = "type";
			selection = SQLUtility.and(
					SQLUtility.getSelection(fileExt), 
					selection);
			argList.add(argCount++, String.valueOf(type == FileType.FOLDER ? 0 : 1));
		}
		
		// A row passes when its column for this type name is greater than 0 or matches -2.
		if(filterType >= 0){
			String key = TYPE_DEFINE.getTypeNames()[filterType];
			selection = SQLUtility.and(
					selection, 
					SQLUtility.or(
						SQLUtility.getSelectionWithTemplete("%s>?", key), 
						SQLUtility.getSelection(key)));
			argList.add(valueTrue);
			argList.add(String.valueOf(-2));
			argCount += 2;
		}
        // Size filtering never applies to folder-only queries. With FileType.ALL the clause
        // becomes size >= n OR a type value of 0, so folders survive; e.g. filter_size=1024 keeps
        // files of size 1024 or more plus every folder.
        if(filterSize > 0 && type != FileType.FOLDER){
            String size = "size";
            String fileOrUnset = SQLUtility.getSelectionWithTemplete("%s>=?", size);
            argList.add(String.valueOf(filterSize));
            argCount ++;
            if(type != FileType.FILE){
                fileOrUnset = SQLUtility.or(
                        fileOrUnset, 
                        SQLUtility.getSelection("type"));
                argList.add(valueTrue);
                argCount++;
            }
            selection = SQLUtility.and(
                    selection, 
                    fileOrUnset);
        }
		// Uses filterExt as given, not getMergedFilterExt. Each extension becomes a LIKE pattern
		// wrapped in slashes, so "jpg,png" gives two ORed patterns, %/jpg/% and %/png/%.
		if(!TextUtils.isEmpty(filterExt)){
			String[] detail = filterExt.split(",");
			String extCol = "extension";
			String extResult = null;
			for(String ext:detail){
				extResult = SQLUtility.or(
						extResult, 
						SQLUtility.getSelectionWithTemplete(
								"%s LIKE ?", 
								extCol));
				argList.add("%/" + ext + "/%");
				argCount++;
			}
			selection = SQLUtility.and(
					selection, 
					extResult);
		}
		
		// argCount tracks argList.size(), so the array is sized exactly.
		String[] selectionPart = argList.toArray(new String[argCount]);
		String[] merged;
		selection = SQLUtility.and(
				selection, 
				mSelection);
		merged = SQLUtility.mergeSelectionArg(
				selectionPart, 
				mSelectionArgs);
		mSelection = selection;
		mSelectionArgs = merged;
	}
	
	/**
	 * Resolves path and its parent to folder ids through the folder map and picks one of four
	 * shapes: match nothing, the entry itself, the contents of the selected folders, or the entry
	 * plus those contents. The share-state clause is then added for a single part.
	 */
	private void computeQueryByPath(ContentResolver resolver, boolean delete){
		KssFolder.FolderMap map = KssFolder.getMap(resolver);
		String selection = null;
		String[] selectionArg = null;
		int to = depthTo;
		if(delete){
			// 0x7F is the depth at which isSelectAll treats the root as the whole table, so a
			// delete from "/" adds no path clause.
			to = 0x7F;
		}
		if(!isSelectAll(path, depthFrom, to, partSelection)){
			File f = new File(path);
			String p = f.getParent();
			// With to at 0 only the entry itself is wanted and no folder lookup is made. Otherwise
			// the levels are shifted down by one, e.g. depthFrom 1 and to 2 request folder levels
			// 0 through 1, whose direct children sit at depths 1 and 2.
			Integer[] selectFolderIds = (to <= 0) ?
					new Integer[]{} :
					map.getFolderIds(
							path,
							Math.max(depthFrom - 1, 0),
							to - 1, 
							null, 
							null);
			// The parent's own id; the entry itself is matched by parent folder id plus name.
			Integer[] parentIds = map.getFolderIds(
					p, 
					0, 
					0, 
					null, 
					null);
			// Nothing can match when the parent is unknown, or when a range starting below the
			// entry finds no folders.
			if(parentIds.length <= 0 || 
					(selectFolderIds.length <= 0 &&
					(depthFrom > 0 && to > 0))){
				// nothing can match: select a non-existent id
				selection = SQLUtility.getSelection("_id");
				selectionArg = new String[]{
						String.valueOf(-1)
					};
			}else if((depthFrom | to) == 0){
				String folderIdCol = "folder_id";
				String nameCol = "name";
				selection = SQLUtility.getSelection(folderIdCol);
				selection = SQLUtility.and(
						selection, 
						SQLUtility.getSelection(nameCol));
				selectionArg = new String[]{
						String.valueOf(parentIds[0]),
						f.getName()
					};
			}else if(depthFrom != 0){
				StringBuilder sb = new StringBuilder();
				for(Integer id:selectFolderIds){
					sb.append(id);
					sb.append(", ");
				}
				sb.delete(sb.length() - 2, sb.length());
				String folderIdCol = "folder_id";
				selection = SQLUtility.getSelectionWithTemplete(
						"%s IN ( %s )",
						folderIdCol,
						sb.toString());
			}else if(selectFolderIds.length > 0){
				StringBuilder sb = new StringBuilder();
				for(Integer id:selectFolderIds){
					sb.append(id);
					sb.append(", ");
				}
				sb.delete(sb.length() - 2, sb.length());
				String folderIdCol = "folder_id";
				String nameCol = "name";
				selection = SQLUtility.getSelectionWithTemplete(
						"%s IN ( %s )",
						folderIdCol,
						sb.toString());
				selection = SQLUtility.or(
						selection,
						SQLUtility.and(
								SQLUtility.getSelection(folderIdCol), 
								SQLUtility.getSelection(nameCol)));
				selectionArg = new String[]{
						String.valueOf(parentIds[0]),
						f.getName()
						};
			}else{
				String folderIdCol = "folder_id";
				String nameCol = "name";
				selection = SQLUtility.getSelection(folderIdCol);
				selection = SQLUtility.and(
						selection, 
						SQLUtility.getSelection(nameCol));
				selectionArg = new String[]{
						String.valueOf(parentIds[0]),
						f.getName()
						};
			}
		}
		// Applied even when isSelectAll skipped the path clause, so PART_SHARE on the share root
		// still limits rows to share_state < 0.
		if(partSelection == PART_SELF){
			String shareCol = "share_state";
			selection = SQLUtility.and(
					selection, 
					SQLUtility.getSelectionWithTemplete(
							"%s>=?", 
							shareCol));
			selectionArg = SQLUtility.mergeSelectionArg(
					selectionArg, 
					new String[]{String.valueOf(0)});
		}else if(partSelection == PART_SHARE){
			String shareCol = "share_state";
			selection = SQLUtility.and(
					selection, 
					SQLUtility.getSelectionWithTemplete(
							"%s<?", 
							shareCol));
			selectionArg = SQLUtility.mergeSelectionArg(
					selectionArg, 
					new String[]{String.valueOf(0)});
		}
		// Places the path clause and its arguments ahead of the filter and caller parts stored
		// earlier.
		mSelection = SQLUtility.and(
				selection,
				mSelection);
		mSelectionArgs = SQLUtility.mergeSelectionArg(
				selectionArg, 
				mSelectionArgs);
	}
	
	/**
	 * True only when no path clause is needed: depths from 0 up to at least 0x7F on the root or an
	 * empty path, or, for PART_SHARE alone, from 0 up to at least 0x7E on the share root.
	 */
	private static boolean isSelectAll(
			String path,
			int from,
			int to,
			int part){
		if(from == 0 && to >= 0x7F){
			if(TextUtils.isEmpty(path) || TextUtils.equals(path, "/")){
				return true;
			}
		}
		if(from == 0 && to >= 0x7E && part == PART_SHARE){
			return TextUtils.equals(path, KssFolder.getShareRoot());
		}
		return false;
	}
	
	/**
	 * An explicit projection is mapped through KssFile.transforeProjection; otherwise queryLevel
	 * picks a preset, and unknown levels fall to the normal one.
	 */
	private void computeProjection(String[] inProjection){
		if(inProjection != null){
			mProjection = KssFile.transforeProjection(inProjection);
		}else{
			switch (queryLevel) {
			case QUERY_LEVEL_LIMIT:
				mProjection = KssFile.PROJECTION_LIMIT;
				break;
			case QUERY_LEVEL_FULL:
				mProjection = KssFile.PROJECTION_FULL;
				break;
			case QUERY_LEVEL_NORMAL:
			default:
				mProjection = KssFile.PROJECTION_NORMAL;
				break;
			}
		}
	}
	
	/**
	 * A single-entry query appends the parent folder id and, when the cursor has an _id column and
	 * at least one row, the first row's id. A depth 1..1 query appends the folder id of path.
	 * Other ranges keep the base file URI. moveToFirst leaves the cursor on its first row.
	 */
	public Uri getNotifyUri(ContentResolver resolver, Cursor c){
		KssFolder.FolderMap map = KssFolder.getMap(resolver);
		Uri notifyUri = KssFile.getVFileUri();
		if((depthFrom | depthTo) == 0){
			File f = new File(path);
			String p = f.getParent();
			Integer parentId = map.getFolderId(p);
			if(parentId != null){
				notifyUri = ContentUris.withAppendedId(notifyUri, parentId);
				int idCol = (c == null) ? 
						-1 : 
						c.getColumnIndex("_id");
				if(idCol >= 0 && c.moveToFirst()){
					notifyUri = ContentUris.withAppendedId(
							notifyUri, 
							c.getInt(idCol));
				}
			}
		}else if(depthFrom == 1 && depthTo == 1){
			notifyUri = ContentUris.withAppendedId(
					notifyUri, 
					map.makeFolderId(path));
		}
		return notifyUri;
	}
	
	/**
	 * Falls back to the normal projection when computeQuery has not run.
	 */
	public String[] getProjection(){
		return (mProjection == null) ? KssFile.PROJECTION_NORMAL : mProjection;
	}
	
	public String getSelection(){
		return mSelection;
	}
	
	public String[] getSelectionArgs(){
		return mSelectionArgs;
	}
	
	/**
	 * Values below 1, including the -1 default, mean no limit.
	 */
	public String getLimit(){
		return (limit < 1) ? null : String.valueOf(limit);
	}
	
	/**
	 * Normalizes through FileProvider.collatePath, drops a leading "/path" prefix and guarantees a
	 * leading slash, e.g. "/path/docs/a.txt" becomes "/docs/a.txt".
	 */
	public static String parserPath(Uri uri){
		String path = FileProvider.collatePath(uri.getPath());
		String pathSegments = "path";
		if(path.startsWith("/" + pathSegments)){
			path = path.substring(pathSegments.length() + 1);
		}
		if(!path.startsWith("/")){
			path = "/" + path;
		}
		return path;
	}
	
	/**
	 * Returns def for absent, empty or non-digit text, signs included, and for digit strings too
	 * large for an int; e.g. "99999999999" is logged and gives def.
	 */
	private static int getIntQueryParameter(Uri uri, String key, int def){
		String value = uri.getQueryParameter(key);
		int ret = def;
		if(!TextUtils.isEmpty(value)){
			if(TextUtils.isDigitsOnly(value)){
				try{
					ret = Integer.parseInt(value);
				}catch (NumberFormatException e) {
				    Log.w(LOG_TAG, "The value of " + key + " is not a int number. Uri=" + uri, e);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Appends the collated path to the path URI, encoding every character except '/', so folder
	 * separators stay path segments.
	 */
	private static Uri generateUri(String path){
		path = FileProvider.collatePath(path);
		return Uri.withAppendedPath(KssFile.getPathUri(), Uri.encode(path, "/"));
	}
	
	/**
	 * Leaves filter size, query level, notify-by-uri rule and limit unset, so parsing falls back
	 * to the normal level, AUTO and no limit.
	 */
	static Uri generateUri(
			String path,
			int depthFrom,
			int depthTo,
			FileType type,
			int part,
			int filterType, 
			String filterExt, 
			ActionRule refresh,
			boolean notify){
		return generateUri(path, depthFrom,
				depthTo, type, part, 
				filterType, 
				filterExt, 
                -1,
				-1, 
				null, 
				refresh,
				notify,
				-1,
				null);
	}
	

	/**
	 * Targets the own part (PART_SELF) with no limit and no extra parameters.
	 */
	public static Uri generateUri(
			String path,
			int depthFrom,
			int depthTo,
			FileType type,
			int filterType, 
			String filterExt, 
			ActionRule refresh,
			boolean notify){
		return generateUri(
				path, 
				depthFrom, 
				depthTo, 
				type, 
				filterType, 
				filterExt, 
				refresh, 
				notify, 
				-1, 
				null);
	}

	/**
	 * Same as the matching generateUri, but for the shared part.
	 */
	public static Uri generateShareUri(
			String path,
			int depthFrom,
			int depthTo,
			FileType type,
			int filterType, 
			String filterExt, 
			ActionRule refresh,
			boolean notify){
		return generateShareUri(
				path, 
				depthFrom, 
				depthTo, 
				type, 
				filterType, 
				filterExt, 
				refresh, 
				notify, 
				-1, 
				null);
	}

	/**
	 * Fixes part to PART_SELF; partialRefresh entries become extra query parameters.
	 */
	public static Uri generateUri(
			String path,
			int depthFrom,
			int depthTo,
			FileType type,
			int filterType, 
			String filterExt, 
			ActionRule refresh,
			boolean notify,
			int limit,
			ContentValues partialRefresh){
		return generateUri(
				path, 
				depthFrom, 
				depthTo, 
				type,
				PART_SELF,
				filterType, 
				filterExt, 
                -1,
				-1, 
				null, 
				refresh, 
				notify, 
				limit, 
				partialRefresh);
	}
	
	/**
	 * Fixes part to PART_SHARE.
	 */
	public static Uri generateShareUri(
			String path,
			int depthFrom,
			int depthTo,
			FileType type,
			int filterType, 
			String filterExt, 
			ActionRule refresh,
			boolean notify,
			int limit,
			ContentValues partialRefresh){
		return generateUri(
				path, 
				depthFrom, 
				depthTo, 
				type,
				PART_SHARE,
				filterType, 
				filterExt, 
                -1,
				-1, 
				null, 
				refresh, 
				notify, 
				limit, 
				partialRefresh);
	}
	
	/**
	 * Covers both parts at the normal query level.
	 */
	public static Uri generateAllUri(
			String path,
			int depthFrom,
			int depthTo,
			FileType type,
			int filterType, 
			String filterExt, 
			ActionRule refresh,
			boolean notify){
		return generateUri(
				path, 
				depthFrom, 
				depthTo, 
				type,
				FileReq.PART_ALL,
				filterType, 
				filterExt, 
                -1,
				QUERY_LEVEL_NORMAL, 
				null, 
				refresh, 
				notify, 
				-1, 
				null);
	}
	
	/**
	 * Builds a full-projection request with no filters, refresh NOT_DO and no notify flag; the
	 * caller picks the part and the notify-by-uri rule.
	 */
	public static Uri generateUri(
			String path,
			int depthFrom,
			int depthTo,
			FileType type,
			int part,
			ActionRule notifyByUri){
		return generateUri(
				path, 
				depthFrom, 
				depthTo, 
				type,
				part,
				-1, 
				null, 
                -1,
				QUERY_LEVEL_FULL, 
				notifyByUri, 
				ActionRule.NOT_DO, 
				false, 
				-1, 
				null);
	}
	
    /**
     * Writes only values the parser accepts, so out-of-range ones fall back to the parser's
     * defaults. depth_to is raised to depthFrom, and filterType is written only when no extension
     * list is given. Each partialRefresh entry is added as a query parameter through
     * String.valueOf.
     */
    public static Uri generateUri(
            String path,
            int depthFrom,
            int depthTo,
            FileType type,
            int part,
            int filterType, 
            String filterExt, 
            int filterSize,
            int queryLevel, 
            ActionRule notifyByUri, 
            ActionRule refresh, 
            boolean notify, 
            int limit, 
            ContentValues partialRefresh){
		Uri uri = generateUri(path);
		Uri.Builder builder = uri.buildUpon();
		// A negative depth is omitted and parses back as 0.
		if(depthFrom >= 0){
			builder.appendQueryParameter(PARAM_DEPTH_FROM, String.valueOf(depthFrom));
		}
		if(depthTo >= 0){
			builder.appendQueryParameter(PARAM_DEPTH_TO, String.valueOf(Math.max(depthFrom, depthTo)));
		}
		if(type != null){
			builder.appendQueryParameter(PARAM_TYPE, type.toString());
		}
		if(part >= PART_SELF && part <= PART_ALL){
			builder.appendQueryParameter(PARAM_PART_SELECTION, String.valueOf(part));
		}
		if(!TextUtils.isEmpty(filterExt)){
			builder.appendQueryParameter(PARAM_FILTER_EXT, filterExt.toLowerCase());
		}else{
			if(filterType >= 0){
				builder.appendQueryParameter(PARAM_FILTER_TYPE, String.valueOf(filterType));
			}
		}
        if(filterSize > 0){
            builder.appendQueryParameter(PARAM_FILTER_SIZE, String.valueOf(filterSize));
        }
		if(queryLevel >= QUERY_LEVEL_LIMIT && queryLevel <= QUERY_LEVEL_FULL){
			builder.appendQueryParameter(PARAM_QUERY_LEVEL, String.valueOf(queryLevel));
		}
		if(notifyByUri != null){
			builder.appendQueryParameter(PARAM_NOTIFY_BY_URI, notifyByUri.toString());
		}
		if(refresh != null){
			builder.appendQueryParameter(PARAM_REFRESH, refresh.toString());
		}
		// Only a true flag is written, as "1", matching the parser's check.
		if(notify){
			builder.appendQueryParameter(PARAM_NOTIFY, String.valueOf(notify ? 1 : 0));
		}
		if(limit > 0){
			builder.appendQueryParameter(PARAM_LIMIT, String.valueOf(limit));
		}
		if(partialRefresh != null && partialRefresh.size() > 0){
			for(Map.Entry<String, Object> entry:partialRefresh.valueSet()){
				builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return builder.build();
	}
	
	/**
	 * Accepts only URIs on the provider's own authority whose first path segment is "path"; null
	 * gives false.
	 */
	public static boolean isValid(Uri uri){
		boolean ret = false;
		if(uri == null){
			return ret;
		}
		String authority = KssProvider.getAuthority();
		ret = TextUtils.equals(uri.getAuthority(), authority);
		List<String> segments = uri.getPathSegments();
		String path = "path";
		ret &= (segments != null &&
				!segments.isEmpty() &&
				TextUtils.equals(segments.get(0), path));
		return ret;
	}
	
	public enum ActionRule{
		NOT_DO,
		AUTO,
		FORCE;
		
		/**
		 * Case-insensitive lookup; null or an unknown name yields AUTO instead of throwing.
		 */
		public static ActionRule value(String v){
			if(v == null){
				return AUTO;
			}
			try{
				return valueOf(v.toUpperCase());
			}catch(Throwable tr){
				return AUTO;
			}
		}
	}
	
	public enum FileType{
		ALL,
		FILE,
		FOLDER;
		
		/**
		 * Case-insensitive lookup; null or an unknown name yields ALL instead of throwing.
		 */
		public static FileType value(String v){
			if(v == null){
				return ALL;
			}
			try{
				return valueOf(v.toUpperCase());
			}catch(Throwable tr){
				return ALL;
			}
		}
	}
	

}
