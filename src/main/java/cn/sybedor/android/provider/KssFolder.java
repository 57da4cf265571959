/*
 * Keeps the folders table, which holds folder paths with autoincrement ids, plus an in-memory
 * FolderMap mirroring it. The map is a process-wide singleton loaded from the provider on the
 * first getMap call. It indexes path to id, id to path, and parent to child paths, and the last of
 * these is used to collect folders within a depth range. addToDB, removeFromDB and makeFolderId
 * write through the ContentResolver, but none of them records its change in the map, and the map's
 * add, remove and update methods touch only memory. Paths are normalised by collatePath before
 * every lookup and store.
 */
package cn.sybedor.android.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.SQLUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class KssFolder extends AbsData {
	
	private static final String LOG_TAG = "KssFolder";

	static final String TABLE_NAME = "folders";
	
	static final String CONTENT_NAME = "folder";
	
	static final String SHARE_ROOT = "sharebox";
	private static final String SHARE_PATH_PREFIX = "/" + SHARE_ROOT;
	
	static final String _ID = "fid";
	/**
	 * This column holds a folder's full path; entities join on it and expose it as their parent.
	 */
	static final String NAME = "parent";
	
	static final long CORE_SIZE = 3;
	
	static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
		
		@Override
		public void createTable(Context context, SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			// UNIQUE keeps one row per non-null path, while SQLite still permits several NULL
			// values.
			sb.append(NAME).append(" TEXT UNIQUE");
			SQLUtility.createTable(db, TABLE_NAME, sb.toString());
			
			// Seeds three rows in order: a NULL name (used for paths with no parent), the empty
			// name that '/' collates to, and the share root. On a fresh AUTOINCREMENT table these
			// get ids 1, 2 and 3.
			ContentValues values = new ContentValues();
			values.putNull(NAME);
			db.insert(TABLE_NAME, null, values);
			values.clear();
			values.put(NAME, "");
			db.insert(TABLE_NAME, null, values);
			values.clear();
			values.put(NAME, getShareRoot());
			db.insert(TABLE_NAME, null, values);
		}
		
		@Override
		public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Returns true for target versions up to 3 and false above that.
			if (newVersion <= 3) {
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Column-type sets passed to AbsData: only fid is registered as int and parent as string, and
	 * the long and boolean sets stay empty.
	 */
	private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
	private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
	private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
	private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();

	static {
		COLUMNS_INT.add(_ID);
		COLUMNS_STR.add(NAME);
	}
	
	static Uri getContentUri() {
		if (sContentUri == null) {
			sContentUri = Uri.withAppendedPath(KssProvider.getContentUri(), CONTENT_NAME);
		}
		return sContentUri;
	}
	
	private static Uri sContentUri = null;
	private static FolderMap sMap = null;

	/**
	 * Synchronized so only one FolderMap is built. It keeps the resolver from the first call, and
	 * resolvers passed later are ignored.
	 */
	public static synchronized FolderMap getMap(ContentResolver resolver) {
		if (sMap == null) {
			sMap = FolderMap.init(resolver);
		}
		return sMap;
	}
	
	public KssFolder(Cursor c) {
		super(c, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}
	
	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}

	@Override
	public int getId() {
		return getInt(_ID);
	}
	
	static void addToDB(ContentResolver resolver, Collection<String> list) {
		FolderMap map = getMap(resolver);
		final ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		for (String folder : list) {
			// Skips folders the map already knows and stores the rest without a trailing slash.
			// The map itself is not updated here.
			if (!map.contain(folder)) {
				ContentValues values = new ContentValues();
				values.put(NAME, collatePath(folder, false));
				valuesList.add(values);
			}
		}
		if (!valuesList.isEmpty()) {
			ContentValues[] values = valuesList.toArray(new ContentValues[valuesList.size()]);
			resolver.bulkInsert(getContentUri(), values);
		}
	}

	public static String getShareRoot() {
		return SHARE_PATH_PREFIX;
	}
	
	static void removeFromDB(ContentResolver resolver, Collection<String> list) {
		FolderMap map = getMap(resolver);
		final ArrayList<ContentProviderOperation> opers = new ArrayList<ContentProviderOperation>();
		Uri uri = getContentUri();
		for(String folder : list) {
			// Folders unknown to the map are skipped, and the deletes go by id in one batch. A
			// failure is logged and swallowed, so the caller cannot tell whether any rows were
			// removed.
			Integer set = map.getFolderId(folder);
			if (set != null) {
				opers.add(ContentProviderOperation.newDelete(
						ContentUris.withAppendedId(uri, set)).build());
			}
		}
		try {
			resolver.applyBatch(KssProvider.getAuthority(), opers);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unscheduled exception.", e);
		}
	}

	/**
	 * Trims the path, adds a leading slash to non-empty text, collapses repeated slashes, then
	 * adds or strips one trailing slash according to end. With end false, ' a//b/ ' becomes
	 * '/a/b', '/' becomes '' and null stays null. With end true, null gives '/' and 'a' gives
	 * '/a/'.
	 */
	static String collatePath(String path, boolean end) {
		String result = null;
		if (path == null) {
			if (end) {
				result = "/";
			}
		} else {
			result = path.trim();
			if (!result.startsWith("/") && result.length() > 0) {
				result = "/" + result;
			}
			// Loops because one replaceAll pass turns '///' into '//'.
			while (result.indexOf("//") >= 0) {
				result = result.replaceAll("//", "/");
			}
			
			if (end) {
				if (!result.endsWith("/")) {
					result += "/";
				}
			} else {
				if (result.endsWith("/")) {
					result = result.substring(0, result.length() - 1);
				}
			}
		}
		
		return result;
	}

	/**
	 * In-memory index of the folders table. The public methods synchronize on the map instance,
	 * and the private recursive helpers rely on the caller already holding that lock.
	 */
	public static final class FolderMap {
		private final ContentResolver mResolver;
		
		private final HashMap<String, Integer> mMap;
		/**
		 * Maps each collated parent path to its child folder paths. '/a' sits under '', and ''
		 * sits under the null key, so a walk from '' reaches every folder with a non-null name.
		 */
		private final HashMap<String, HashSet<String>> mTree;
		private final SparseArray<String> mIndexMap;
		
		private FolderMap(ContentResolver resolver) {
			mResolver = resolver;
			mMap = new HashMap<String, Integer>();
			mTree = new HashMap<String, HashSet<String>>();
			mIndexMap = new SparseArray<String>();
		}
		
		private static FolderMap init(ContentResolver resolver) {
			FolderMap result = new FolderMap(resolver);
			result.restart();
			return result;
		}
		
		/**
		 * Clears all three indexes, then reloads them from the provider in name order. A null
		 * cursor leaves the map empty.
		 */
		synchronized void restart() {
			mMap.clear();
			mIndexMap.clear();
			mTree.clear();
			Cursor c = mResolver.query(KssFolder.getContentUri(),
					null, null, null, NAME);
			if (c != null) {
				try {
					int fidIndex = c.getColumnIndexOrThrow(_ID);
					int nameIndex = c.getColumnIndexOrThrow(NAME);
					// On an empty cursor, moveToFirst leaves it after the last row, so the loop
					// body never runs.
					c.moveToFirst();
					while (!c.isAfterLast()) {
						String path = c.getString(nameIndex);
						int fid = c.getInt(fidIndex);
						_add(path, fid);
						c.moveToNext();
					}
				} finally {
					MoreCloseables.closeQuietly(LOG_TAG, c);
				}
			}
		}
		
		synchronized void add(String path, int fid) {
			_add(path, fid);
		}
		
		/**
		 * Indexes the collated path both ways and links it under its collated parent. A null path
		 * gets ids in both maps but is kept out of the tree.
		 */
		private void _add(String path, int fid) {
			path = collatePath(path, false);
			mMap.put(path, fid);
			mIndexMap.put(fid, path);
			if (null != path) {
				String parent = new File(path).getParent();
				parent = collatePath(parent, false);
				HashSet<String> set = mTree.get(parent);
				if (set == null) {
					set = new HashSet<String>();
					mTree.put(parent, set);
				}
				set.add(path);
			}
		}
		
		synchronized void remove(int fid) {
			// A fid unknown to mIndexMap gives null, and remove(null) does nothing.
			String path = mIndexMap.get(fid);
			remove(path);
		}
		
		synchronized void remove(String folder) {
			if (folder != null) {
				folder = collatePath(folder, false);
				Integer fid = mMap.remove(folder);
				if (fid != null) {
					mIndexMap.remove(fid);
				}
				
				// Drops the folder's own child set and unlinks it from its parent, removing the
				// parent's set once it is empty. Only this folder's ids are removed; its
				// descendants keep theirs.
				mTree.remove(folder);
				if (null != folder) {
					String parent = collatePath(new File(folder).getParent(), false);
					HashSet<String> set = mTree.get(parent);
					if (set != null) {
						set.remove(folder);
						if (set.isEmpty()) {
							mTree.remove(parent);
						}
					}
				}
			}
		}
		
		synchronized Integer getFolderId(String path) {
			path = collatePath(path, false);
			return mMap.get(path);
		}
		
		synchronized String getFolder(int fid) {
			return mIndexMap.get(fid);
		}
		
		/**
		 * Not synchronized as a whole, so the lookup and the insert are separate steps. A missing
		 * or non-positive id causes an insert of the collated path, returning the new row id, or
		 * -1 when insert returns null.
		 */
		int makeFolderId(String path) {
			path = collatePath(path, false);
			Integer result = getFolderId(path);
			if (result == null || result <= 0) {
				ContentValues values = new ContentValues();
				values.put(NAME, path);
				Uri uri = mResolver.insert(KssFolder.getContentUri(), values);
				result = uri == null ? -1 : (int) ContentUris.parseId(uri);
			}
			return result;
		}
		
		/**
		 * Collects ids from depthFrom to depthTo levels below parent, so parent '/a' with depths
		 * 1..1 gives the ids of '/a''s direct children. It then keeps only ids under inPath and
		 * drops ids under outPath, each searched to MAX_DEPTH. inPath and outPath are used
		 * uncollated, so they must already match the tree keys.
		 */
		synchronized Integer[] getFolderIds(String parent, int depthFrom, int depthTo,
				String inPath, String outPath) {
			if (depthFrom < 0 || depthFrom > depthTo) {
				throw new IllegalArgumentException(
						String.format("Wrong arg: depthFrom=%d depthTo=%d", depthFrom, depthTo));
			}
			parent = collatePath(parent, false);
			HashSet<Integer> result = new HashSet<Integer>();
			getFolderIds(parent, depthFrom, depthTo, result);
			result.remove(null);
			if (!TextUtils.isEmpty(inPath) && !result.isEmpty()) {
				HashSet<Integer> inset = new HashSet<Integer>();
				getFolderIds(inPath, 0, KssEntity.MAX_DEPTH, inset);
				HashSet<Integer> shouldRemove = new HashSet<Integer>();
				for (Integer fid : result) {
					if (!inset.contains(fid)) {
						shouldRemove.add(fid);
					}
				}
				result.removeAll(shouldRemove);
			}
			if (!TextUtils.isEmpty(outPath) && !result.isEmpty()) {
				HashSet<Integer> outset = new HashSet<Integer>();
				getFolderIds(outPath, 0, KssEntity.MAX_DEPTH, outset);
				result.removeAll(outset);
			}
			return result.toArray(new Integer[result.size()]);
		}
		
		synchronized boolean contain(String path) {
			path = collatePath(path, false);
			return mMap.containsKey(path);
		}
		
		synchronized String[] getFolders(String parent, int depthFrom, int depthTo) {
			if (depthFrom < 0 || depthFrom > depthTo) {
				throw new IllegalArgumentException(
						String.format("Wrong arg: depthFrom=%d depthTo=%d", depthFrom, depthTo));
			}
			parent = collatePath(parent, false);
			HashSet<String> result = new HashSet<String>();
			getFolders(parent, depthFrom, depthTo, result);
			return result.toArray(new String[result.size()]);
		}
		
		/**
		 * Both depth counters drop by one per level. A node is added once depthFrom reaches 0, and
		 * descent stops when depthTo goes below 0. With depths 1 and 2, children and grandchildren
		 * are collected, but not path itself.
		 */
		private void getFolderIds(String path, int depthFrom,
				int depthTo, HashSet<Integer> result) {
			if (depthTo < 0) {
				return;
			}
			if (depthFrom <= 0) {
				if (mMap.containsKey(path)) {
					result.add(mMap.get(path));
				}
			}
			HashSet<String> list = mTree.get(path);
			if (list == null || list.isEmpty()) {
				return;
			}
			for (String child : list) {
				getFolderIds(child, depthFrom - 1, depthTo - 1, result);
			}
		}
		
		/**
		 * Same walk as getFolderIds, collecting paths instead of ids.
		 */
		private void getFolders(String parent, int depthFrom,
				int depthTo, HashSet<String> result) {
			if (depthTo < 0) {
				return;
			}
			if (depthFrom <= 0) {
				if (mMap.containsKey(parent)) {
					result.add(parent);
				}
			}
			HashSet<String> list = mTree.get(parent);
			if (list == null || list.isEmpty()) {
				return;
			}
			for (String child : list) {
				getFolders(child, depthFrom - 1, depthTo - 1, result);
			}
		}
		
		/**
		 * Moves folder fid to a new path: the old key is dropped and its child set moves to the
		 * new key. The folder is unlinked from its old parent and linked under the new one, while
		 * the child strings in the moved set keep their old paths. An unknown fid is simply added.
		 */
		synchronized void update(int fid, String path) {
			path = collatePath(path, false);
			String old = mIndexMap.get(fid);
			mMap.put(path, fid);
			mIndexMap.put(fid, path);
			if (old != null) {
				mMap.remove(old);
			}
			
			HashSet<String> set = old == null ? null : mTree.remove(old);
			if (set != null) {
				mTree.put(path, set);
			}
			
			if (old != null) {
				String parent = collatePath(new File(old).getParent(), false);
				set = mTree.get(parent);
				if (set != null) {
					set.remove(old);
					if (set.isEmpty()) {
						mTree.remove(parent);
					}
				}
			}
			if (null != path) {
				String parent = collatePath(new File(path).getParent(), false);
				set = mTree.get(parent);
				if (set == null) {
					set = new HashSet<String>();
					mTree.put(parent, set);
				}
				set.add(path);
			}
		}
		
		synchronized void addAll(String[] folders, int[] fids) {
			// Throws unless both arrays are non-null and the same length. Pairs with a
			// non-positive id or a null path are skipped.
			if (folders == null || fids == null || folders.length != fids.length) {
				throw new IllegalArgumentException(
						"paths & ids should be not null & same size.");
			}
			final int count = folders.length;
			for (int i = 0; i < count; i++) {
				if (fids[i] > 0 && folders[i] != null) {
					_add(folders[i], fids[i]);
				}
			}
		}
	}
}
