/*
 * Maps a row of the entities table, joined to the folders table, to a file or folder entry whose
 * full path is rebuilt in SQL from the parent folder name, a slash and the entry name. The
 * constructors resolve the parent directory of a path to a folder id through the shared
 * KssFolder.FolderMap, which inserts a folder row when none exists. They also convert millisecond
 * times to seconds before handing values to KssEntity. Static helpers build the projections and
 * content URIs the provider uses. They also turn a local path into the request path, rewriting
 * paths under the share root through the share user and share folder maps.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;

import cn.sybedor.android.sdk.model.SybedorFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class KssFile extends KssEntity {

	/**
	 * A left outer join keeps an entity whose folder_id matches no folder row; that row gets a
	 * null parent name.
	 */
	static final String TABLE_NAME = String.format("%s LEFT OUTER JOIN %s ON %s.%s = %s.%s",
			"entities", KssFolder.TABLE_NAME,
			"entities", "folder_id", KssFolder.TABLE_NAME, KssFolder._ID);

	public static final String PATH = "path";
	/**
	 * PARENT names the folders table's path column, so reading it from the joined cursor gives the
	 * parent folder path.
	 */
	public static final String PARENT = KssFolder.NAME;
	
	static final String CONTENT_PATH = "path";
	public static final String CONTENT_NAME = "file";
	static final String CONTENT_VFILE = "v_file";
	
	/**
	 * The SQL path expression: parent '/a' and name 'b.txt' give '/a/b.txt', and a null parent is
	 * treated as empty, giving '/b.txt'.
	 */
	static final String PATH_COL = String.format("(ifnull(%s,'')||'/'||%s) AS %s",
			KssFolder.NAME, "name", PATH);
	
	private String mPath;
	
	public KssFile(Cursor c) {
		super(c);
		// Throws if the cursor's projection lacks the path column, so queries must include
		// PATH_COL or go through transforeProjection.
		mPath = c.getString(c.getColumnIndexOrThrow(PATH));
	}
	
	public String getPath() {
		return mPath;
	}
	
	public String getParent() {
		// Derived from the stored path with java.io.File, so a path without any slash gives null.
		return new File(mPath).getParent();
	}
	
	// Times are stored in seconds; returns milliseconds.
	public long getTime(String type) {
		// Only positive values are scaled, so 0 and negative values come back unchanged; 1700
		// seconds becomes 1700000 ms.
		long time = getLong(type);
		if (time > 0) {
			time *= 1000;
		}
		return time;
	}
	
	public Pair<String, String>[] getPreviews(int type) {
		Pair<String, String>[] result = null;
		// Previews are read only for folder rows, and other types return null. A type outside the
		// defined range falls back to the extra column.
		if (getInt("type") == TYPE_FOLDER) {
			String col = "extra";
			if (type >= 0 && type < TYPE_DEFINE.getTypeCount()) {
				col = TYPE_PREVIEW_COLUMNS[type];
			}
			String previewStr = getString(col);
			result = parserPreviews(mPath, previewStr);
		}
		return result;
	}
	
	public static Pair<String, String>[] getPreviews(Cursor c, int type) {
		Pair<String, String>[] result = null;
		// Does the same lookup straight from a cursor, testing the type column against 0. A null
		// cursor gives null, and the type, preview and path columns must be in the projection or
		// getColumnIndexOrThrow throws.
		if (c != null && c.getInt(c.getColumnIndexOrThrow("type")) == 0) {
			String col = "extra";
			if (type >= 0 && type < TYPE_DEFINE.getTypeCount()) {
				col = TYPE_PREVIEW_COLUMNS[type];
			}
			String previewStr = c.getString(c.getColumnIndexOrThrow(col));
			String path = c.getString(c.getColumnIndexOrThrow(PATH));
			result = parserPreviews(path, previewStr);
		}
		return result;
	}
	
	KssFile(ContentResolver resolver, String path, String extra) {
		// Resolving the folder id may insert a folder row for the parent directory as a side
		// effect of construction.
		super(getFolderIdFromPath(resolver, path), 
				paserName(path), extra);
		mPath = FileProvider.collatePath(path);
	}
	
	KssFile(ContentResolver resolver, SybedorFile file) {
		// Millisecond dates become seconds and null dates stay null. Paths for which inShare is
		// true get -1 as the last argument, others get 0.
		super(getFolderIdFromPath(resolver, file.path),
				file.file_id,
				paserName(file.path),
				file.isFile() ? 1 : 0,
				file.sha1,
				file.size,
				file.create_time == null ? null : (Long)(file.create_time.getTime() / 1000L),
				file.modify_time == null ? null : (Long)(file.modify_time.getTime() / 1000L),
				file.rev,
				inShare(file.path) ? -1 : 0);
				
		mPath = FileProvider.collatePath(file.path);
	}

	KssFile(ContentResolver resolver, String path, int type,
			 String sha1, long size, 
			 Long createTime, Long modifyTime,
			 String rev) {
		// Any type other than TYPE_FILE is stored as TYPE_FOLDER. The file id is null, and both
		// times are divided from milliseconds to seconds.
		super(getFolderIdFromPath(resolver, path), 
				null,
				paserName(path),
				type == TYPE_FILE ? TYPE_FILE : TYPE_FOLDER,
				sha1,
				size,
				createTime == null ? null : (Long)(createTime / 1000L),
				modifyTime == null ? null : (Long)(modifyTime / 1000L),
				rev,
				inShare(path) ? -1 : 0);
		
		mPath = FileProvider.collatePath(path);
	}

	void update(ContentResolver resolver, SybedorFile file) {
		// The parent folder row may be inserted here before the entity fields are updated.
		int folderId = getFolderIdFromPath(resolver, file.path);
		update(folderId, file);
	}
	
	@Override
	void update(int folderId, SybedorFile file) {
		// mPath is refreshed from file.path, since the superclass receives only the folder id and
		// the file.
		mPath = FileProvider.collatePath(file.path);
		super.update(folderId, file);
		
	}
	
	@Override
	void updatePath(ContentResolver resolver, String newPath) {
		// newPath is stored as given, without the collatePath call the constructors apply.
		mPath = newPath;
		super.updatePath(resolver, newPath);
	}
	
	private static int getFolderIdFromPath(ContentResolver resolver, String path) {
		// '/a/b/c.txt' gives '/a/b', and '/c.txt' gives '/', which makeFolderId collates to the
		// empty name. A path with no slash gives null, which maps to the row seeded with a NULL
		// name.
		String parent = new File(path).getParent();
		KssFolder.FolderMap map = KssFolder.getMap(resolver);
		return map.makeFolderId(parent);
	}
	
	private static final char[] ILLEGAL_CHARS = {
		'<', '>', '*', '|', ':', '?', '"', '\n', '\\'
	};
	/**
	 * Each illegal character maps to '_', so replaceIllegalChars can call get(c, c) and leave
	 * every other character unchanged.
	 */
	private static final SparseIntArray ILLEGAL_ARRAY = new SparseIntArray(ILLEGAL_CHARS.length);
	static final char REPLACE_CHAR = '_';
	static {
		for (char c : ILLEGAL_CHARS) {
			ILLEGAL_ARRAY.put(c, REPLACE_CHAR);
		}
	}

	static final String[] PROJECTION_LIMIT;
	static final String[] PROJECTION_NORMAL;
	static final String[] PROJECTION_FULL;
	
	static {
		// The projections are built on one list, so each extends the previous one in the same
		// order: LIMIT has the basic columns, NORMAL adds counts, previews, times and state, and
		// FULL adds the raw ids. PATH_COL stands in for path as a computed column.
		ArrayList<String> list = new ArrayList<String>();
		list.add("_id");
		list.add(PATH_COL);
		list.add("name");
        list.add(KssFolder.NAME);
        list.add("type");
        list.add("size");
        list.add("create_time");
        list.add("modify_time");
        PROJECTION_LIMIT = list.toArray(new String[list.size()]);
        
        list.add("_count");
        list.add("file_count");
        list.add("file_create_preview");
        list.add("file_create_time");
        list.add("file_modify_time");
        list.addAll(Arrays.asList(TYPE_COUNT_COLUMNS));
        list.addAll(Arrays.asList(TYPE_CREATE_PREVIEW_COLUMNS));
        list.addAll(Arrays.asList(TYPE_PREVIEW_COLUMNS));
        list.addAll(Arrays.asList(TYPE_CREATE_COLUMNS));
        list.addAll(Arrays.asList(TYPE_MODIFY_COLUMNS));
        list.add("rev");
        list.add("sha1");
        list.add("extra");
        list.add("extension");
        list.add("share_state");
        PROJECTION_NORMAL = list.toArray(new String[list.size()]);
        
        list.add("file_id");
        list.add("folder_id");
        list.add("cache_id");
        PROJECTION_FULL = list.toArray(new String[list.size()]);
	}
	
	public static int getDepth(String path) {
		int result = 0;
		if (path != null) {
			// Counts separators: '/a/b' splits into '', 'a', 'b', giving depth 2. '' gives 0, and
			// '/' splits into an empty array, where max turns -1 into 0.
			result = (path.split("/").length - 1);
			result = Math.max(0, result);
		}
		return result;
	}
	
	private static Uri sContentUri = null;
	private static Uri sPathUri = null;
	private static Uri sVFileUri = null;

	/**
	 * Built on the first call and reused afterwards.
	 */
	public static Uri getContentUri() {
		if (sContentUri == null) {
			sContentUri = Uri.withAppendedPath(KssProvider.getContentUri(), CONTENT_NAME);
		}
		return sContentUri;
	}
	
	static Uri getPathUri() {
		if (sPathUri == null) {
			sPathUri = Uri.withAppendedPath(KssProvider.getContentUri(), CONTENT_PATH);
		}
		return sPathUri;
	}

	static Uri getVFileUri() {
		if (sVFileUri == null) {
			sVFileUri = Uri.withAppendedPath(KssProvider.getContentUri(), CONTENT_VFILE);
		}
		return sVFileUri;
	}
	
	public static String makeRequestPath(ContentResolver resolver,
			String path) {
		// Paths outside the share root return after collating and illegal-character replacement.
		// Under the share root, depth 2 or less (the root itself or a user folder such as
		// '/sharebox/u') gives null, as does an unknown user name. Deeper paths are rewritten
		// through the share folder map.
		String result = replaceIllegalChars(FileProvider.collatePath(path));
		if (result.equals(KssFolder.getShareRoot())
				|| result.startsWith(KssFolder.getShareRoot() + "/")) {
			int depth = getDepth(result);
			if (depth <= 2) {
				result = null;
			} else {
				// A limit of 4 keeps the tail intact: '/sharebox/u/f/x' splits into '',
				// 'sharebox', 'u', 'f/x', so parts[2] is the user name.
				String[] parts = result.split("/", 4);
				String userName = parts[2];
				KssShareUser.UserMap map = KssShareUser.getMap(resolver);
				int id = map.getIdByName(userName);
				if (id <= 0) {
					result = null;
				} else {
					String userId = map.getUser(id).getString("s_user_id");
					
					result = makeShareRequestPath(resolver, userName, userId, result);
				}
			}
		}
		return result;
	}
	
	public static String makeShareRequestPath(ContentResolver resolver,
			String userName, String userId, String path) {
		// Throws IllegalArgumentException when the path is not under this user's folder, has no
		// folder name, or has no entry in the share folder map. makeRequestPath does not catch it.
		String result = replaceIllegalChars(FileProvider.collatePath(path));

		String shareUser = KssFolder.getShareRoot() + "/" + userName;
		// With a limit of 5, '/sharebox/u/f/x/y' gives '', 'sharebox', 'u', 'f', 'x/y'. parts[3]
		// is looked up as the shared folder, and parts[4] is appended to the mapped path.
		String[] parts = result.split("/", 5);
		
		if (!result.startsWith(shareUser)
				|| parts.length < 4) {
			throw new IllegalArgumentException(
					"path is not in share user folder. path=" + result);
		}
		
		String folderName = parts[3];
		result = KssShareFolder.getMap(resolver).get(userId, folderName);
		if (TextUtils.isEmpty(result)) {
			throw new IllegalArgumentException(
					"Not found share folder for " + folderName);
		}
		
		if (parts.length > 4) {
			result = String.format("%s/%s", result, parts[4]);
		}
		
		return result;
	}
	
	private static String replaceIllegalChars(String str) {
		String result = null;
		// Null input gives null.
		if (str != null) {
			StringBuffer builder = new StringBuffer();
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				c = (char) ILLEGAL_ARRAY.get(c, c);
				builder.append(c);
			}
			result = builder.toString();
		}
		return result;
	}
	
	/**
	 * Builds v_file, v_file/folderId or v_file/folderId/entityId. The entity id is appended only
	 * after a positive folder id, and a null or non-positive id ends the chain.
	 */
	static Uri generateNotifyUri(Long folderId, Long entityId) {
		Uri.Builder builder = getVFileUri().buildUpon();
		if (folderId != null && folderId > 0) {
			builder = ContentUris.appendId(builder, folderId);
			if (entityId != null && entityId > 0) {
				builder = ContentUris.appendId(builder, entityId);
			}
		}
		return builder.build();
	}
	
	/**
	 * A null projection means PROJECTION_NORMAL. Otherwise each 'path' entry is swapped for the
	 * SQL expression, so callers can ask for path like a real column; other names pass through in
	 * order.
	 */
	static String[] transforeProjection(String[] projection) {
		String[] result = null;
		if (projection == null) {
			result = PROJECTION_NORMAL;
		} else {
			int count = projection.length;
			result = new String[count];
			for (int i = 0; i < count; i++) {
				String coulm = projection[i];
				if (PATH.equals(coulm)) {
					result[i] = PATH_COL;
				} else {
					result[i] = coulm;
				}
			}
		}
		return result;
	}
}
