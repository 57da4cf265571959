/*
 * Scans the external MediaStore image table and picks the images eligible for backup, for a full
 * or incremental sync, for a count, or for a per-folder listing. Each scan drops rows in the app's
 * own file root, in excluded folders (except the folder listing, which marks them unchecked), and
 * files that are hidden, have no known thumbable extension, or are too small. Folders in the temp
 * set skip the modified-time filter. The excluded and temp sets are replaced through update
 * methods, and mFolderLock serializes those updates with the scans. Paths in mFailedFiles are
 * looked up again and added to sync results.
 */
package cn.sybedor.android.service.backup.image;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;

import cn.sybedor.android.provider.TypeDefine;
import cn.sybedor.android.sdk.internal.Constants;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.utils.MoreCloseables;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class GallaryDataProcessor {
	static final String[] DEFAULT_FOLDERS = { "DCIM",
			"DCIM/100ANDRO", "DCIM/Camera", "photo", "snda/rmd/image" };
	/**
	 * 51200 bytes; a file must be strictly larger to count.
	 */
	static final long MIN_SIZE = 50 * 1024;
	/**
	 * getSpecialGallaryItem reads columns by position 0 to 6, so this order must match its
	 * getters.
	 */
	static final String[] GALLARY_DB_CONST = { Media._ID, Media.DATA,
			Media.SIZE, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.DATE_TAKEN,
			Media.IS_PRIVATE };

	Context mContext = null;
	/**
	 * Only the keys matter; the Integer values are always 0.
	 */
	HashMap<String, Integer> mExcludedFolders;
	HashMap<String, Integer> mTempFolders;
	HashMap<String, Integer> mFailedFiles;
	final ReentrantLock mFolderLock = new ReentrantLock();
	String SPECIAL_FOLDER;

	public GallaryDataProcessor(Context context) {
		mContext = context;

		mExcludedFolders = new HashMap<String, Integer>();
		mTempFolders = new HashMap<String, Integer>();
		mFailedFiles = new HashMap<String, Integer>();

		// the app's own file root is skipped when scanning
		SPECIAL_FOLDER = ConfigFactory.getConfig(context).getLocalFileRoot();
	}

	public ImageSyncData getLocalImageFull() {
		return getLocalImageDiff(0);
	}

	/**
	 * A timestamp of 0 or less returns every eligible image; a positive one keeps only images
	 * modified after it, plus every eligible image in temp folders. Returns null if the query or
	 * any step throws.
	 */
	public ImageSyncData getLocalImageDiff(int timestamp) {
		Cursor cur = null;
		try {
			mFolderLock.lock();
			ImageSyncData result = new ImageSyncData();

			cur = mContext.getContentResolver().query(
					Media.EXTERNAL_CONTENT_URI, GALLARY_DB_CONST, null, null,
					Media.DEFAULT_SORT_ORDER);
			int index_id = cur.getColumnIndex(Media._ID);
			int index_data = cur.getColumnIndex(Media.DATA);
			int index_size = cur.getColumnIndex(Media.SIZE);
			int index_date_added = cur.getColumnIndex(Media.DATE_ADDED);
			int index_date_modified = cur.getColumnIndex(Media.DATE_MODIFIED);
			int index_date_taken = cur.getColumnIndex(Media.DATE_TAKEN);
			int index_is_private = cur.getColumnIndex(Media.IS_PRIVATE);

			while (cur.moveToNext()) {
				final String path = cur.getString(index_data);
				String dir = PathUtils.parent(path);
				if (!isValidateFolder(dir) || isExcludedFolder(dir)) {
					continue;
				}

				if (!isValidateFile(path)) {
					continue;
				}

				int mod_time = cur.getInt(index_date_modified);
				// Example with timestamp 1000: mod_time 900 is skipped, 1200 is kept, and 900 in a
				// temp folder is still kept.
				if (!isTempFolder(dir) && (mod_time <= timestamp) && (timestamp > 0)) {
					continue;
				}

				ImageSyncItem item = new ImageSyncItem();
				item.setGallaryID(cur.getInt(index_id));
				item.setData(path);
				item.setSize(cur.getInt(index_size));
				item.setDateAdded(cur.getInt(index_date_added));
				item.setDateModified(mod_time);
				item.setDateTaken(cur.getLong(index_date_taken));
				item.setPrivate(cur.getInt(index_is_private));
				result.getExternalImageItems().add(item);
			}

			// Failed paths are added on every call, including full scans, each looked up by its
			// exact path; if the lookup finds nothing, the path is left out.
			if (mFailedFiles != null) {
				Iterator<String> it = mFailedFiles.keySet().iterator();
				while (it.hasNext()) {
					ImageSyncItem item = getSpecialGallaryItem(it.next());
					if (item != null)
						result.getExternalImageItems().add(item);
				}
			}

			return result;
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			MoreCloseables.closeQuietly(null, cur);
			mFolderLock.unlock();
		}
		return null;
	}

	/**
	 * Applies the same filters as getLocalImageDiff but only counts. Returns -1 when the query
	 * gives no cursor.
	 */
	public int getGallaryCount(long timestamp) {
		Cursor cur = null;

		int count = 0;
		try {
			mFolderLock.lock();
			cur = mContext.getContentResolver().query(
					Media.EXTERNAL_CONTENT_URI,
					new String[] { Media._ID, Media.DATA,
							Media.DATE_MODIFIED }, null, null,
					Media.DEFAULT_SORT_ORDER);
			if (cur == null) {
				return -1;
			}

			while (cur.moveToNext()) {
				// Column positions follow the projection above: 1 is DATA and 2 is DATE_MODIFIED.
				final String path = cur.getString(1);
				String dir = PathUtils.parent(path);
				if (!isValidateFolder(dir) || isExcludedFolder(dir))
					continue;

				if (!isValidateFile(path)) {
					continue;
				}
				int mod_time = cur.getInt(2);
				if (!isTempFolder(dir) && (mod_time <= timestamp) && (timestamp > 0))
					continue;
				++count;
			}

			// Failed files are counted by map size without checking that they still exist, and
			// only for incremental counts.
			if (mFailedFiles != null && timestamp > 0)
				count += mFailedFiles.size();
			return count;
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			MoreCloseables.closeQuietly(null, cur);
			mFolderLock.unlock();
		}
		return count;
	}

	/**
	 * Returns an item only when exactly one row matches the path; zero or several rows return
	 * null. It does not take mFolderLock.
	 */
	public ImageSyncItem getSpecialGallaryItem(String data) {
		Cursor cursor = null;
		try {
			String where = Media.DATA + "=?";
			cursor = mContext.getContentResolver().query(
					Media.EXTERNAL_CONTENT_URI, GALLARY_DB_CONST, where,
					new String[] { data }, Media.DEFAULT_SORT_ORDER);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				ImageSyncItem item = new ImageSyncItem();
				item.setGallaryID(cursor.getInt(0));
				item.setData(cursor.getString(1));
				item.setSize(cursor.getInt(2));
				item.setDateAdded(cursor.getInt(3));
				item.setDateModified(cursor.getInt(4));
				item.setDateTaken(cursor.getLong(5));
				item.setPrivate(cursor.getInt(6));
				return item;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			MoreCloseables.closeQuietly(null, cursor);
		}
		return null;
	}

	/**
	 * Groups eligible images by parent directory and counts them per folder. Excluded folders are
	 * still listed, with mChecked false, so they can be shown and selected again.
	 */
	public ArrayList<GallaryFolderItem> getGallaryFolders() {
		Cursor cur = null;
		try {
			mFolderLock.lock();
			HashMap<String, GallaryFolderItem> mTemp = new HashMap<String, GallaryFolderItem>();
			cur = mContext.getContentResolver().query(
					Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA },
					null, null, Media.DEFAULT_SORT_ORDER);
			if (cur == null) {
				return null;
			}

			String path = "";
			while (cur.moveToNext()) {
				path = cur.getString(0);
				String dir = PathUtils.parent(path);
				if (!isValidateFolder(dir)) {
					continue;
				}
				if (!isValidateFile(path)) {
					continue;
				}
				GallaryFolderItem item;
				if (mTemp.containsKey(dir)) {
					item = mTemp.get(dir);
				} else {
					item = new GallaryFolderItem();
					if (isExcludedFolder(dir)) {
						item.mChecked = false;
					} else {
						item.mChecked = true;
					}

					item.mPath = dir;
					mTemp.put(dir, item);
				}
				// The first image of a folder creates its entry and every image adds one, so each
				// count equals the images found there.
				item.mChildren += 1;
			}

			return new ArrayList<GallaryFolderItem>(mTemp.values());
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			MoreCloseables.closeQuietly(null, cur);
			mFolderLock.unlock();
		}
		return null;
	}

	/**
	 * Replaces the excluded set with the non-empty paths given and returns the folders that were
	 * excluded before but no longer are. Example: old {A, B}, new {B, C} returns [A].
	 */
	@SuppressWarnings("unchecked")
	public String[] updateExcludedFolders(String[] folders) {
		try {
			mFolderLock.lock();
			HashMap<String, Integer> old = (HashMap<String, Integer>) mExcludedFolders
					.clone();
			this.mExcludedFolders.clear();
			if (folders != null) {
				for (String path : folders) {
					if (!TextUtils.isEmpty(path))
						this.mExcludedFolders.put(path, 0);
				}
			}
			HashMap<String, Integer> temp = (HashMap<String, Integer>) mExcludedFolders
					.clone();
			for (String s : temp.keySet()) {
				old.remove(s);
			}

			String[] temp_folder = new String[old.size()];
			Iterator<String> it = old.keySet().iterator();
			int index = 0;
			while (it.hasNext()) {
				temp_folder[index] = it.next();
				index++;
			}
			return temp_folder;
		} finally {
			mFolderLock.unlock();
		}
	}

	/**
	 * Replaces the whole temp set; null or an empty array clears it. Empty strings are skipped.
	 */
	public void updateTempFolders(String[] folders) {
		try {
			mFolderLock.lock();
			this.mTempFolders.clear();
			if (folders != null) {
				for (String path : folders) {
					if (!TextUtils.isEmpty(path))
						this.mTempFolders.put(path, 0);
				}
			}
		} finally {
			mFolderLock.unlock();
		}
	}

	/**
	 * Rejects any path that contains the app's local file root anywhere in it, so subfolders of
	 * that root are skipped as well.
	 */
	boolean isValidateFolder(String path) {
		if (path.indexOf(SPECIAL_FOLDER, 0) != -1)
			return false;
		return true;
	}

	/**
	 * Matches the exact path only, so subfolders of an excluded folder are not excluded.
	 */
	boolean isExcludedFolder(String path) {
		boolean result = false;
		if (this.mExcludedFolders != null) {
			for (String dir : mExcludedFolders.keySet()) {
				if (TextUtils.equals(path, dir)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	boolean isTempFolder(String path) {
		boolean result = false;
		if (this.mTempFolders != null) {
			for (String dir : mTempFolders.keySet()) {
				if (TextUtils.equals(path, dir)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Directories are always rejected. In debug builds any other path passes without further
	 * checks.
	 */
	boolean isValidateFile(String path) {
		boolean result = false;
		File file = new File(path);
		if (!file.isDirectory()) {
			if (Constants.DEBUG) {
				return true;
			}
			// hidden file
			String name = file.getName();
			if (name.charAt(0) == '.') {
				return false;
			}

			// file not supported
			int pos = name.lastIndexOf('.');
			if (pos == -1)
				return false;

			// Example: "IMG_1.JPG" gives "JPG", which is passed to TypeDefine as written.
			String postfix = name.substring(pos + 1);
			int[] type = TypeDefine.getDefine().getType(postfix);
			if ((type == null) || (type.length == 0)
					|| !TypeDefine.getDefine().isThumbable(type[0]))
				return false;

			// file too small
			if (file.length() <= MIN_SIZE) {
				return false;
			}
			result = true;
		}
		return result;
	}

	// return HashMap<String,Integer>
	public HashMap<String, Integer> getFailedFiles() {
		return mFailedFiles;
	}
}
