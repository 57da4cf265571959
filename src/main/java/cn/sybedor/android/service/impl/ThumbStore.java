/*
 * Keeps a directory of thumbnail files named "<sha1>_<width>_<height>.tmp", indexed by SHA-1, and
 * deletes the oldest entries when configured count or byte limits are exceeded. An in-memory map
 * from SHA-1 to file name and a recency list are rebuilt from the directory on first use, either
 * through init() on the handler thread or lazily from fetch(). moveIn() and moveOut() transfer
 * files into and out of the directory and keep the map, list, count and size in step. Trimming is
 * posted to the handler when one exists and otherwise runs on the calling thread.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.http.util.LangUtils;

public class ThumbStore {
	/**
	 * Forty lowercase letters or digits, then the width and height, separated by underscores, with
	 * a four-character ".tmp" suffix; files that do not match are deleted during init.
	 */
	private static final String PATTERN_FILENAME = "[a-z0-9]{40}_[\\d]+_[\\d]+.tmp";
	/**
	 * Orders by last-modified time descending, so the newest file comes first; a null file counts
	 * as time 0.
	 */
	private static final Comparator<File> sFileTimeComparator = new Comparator<File>(){
		@Override
		public int compare(File lhs, File rhs) {
	        int result = 0;
	        if (!LangUtils.equals(lhs, rhs)) {
	        	long lVal = lhs == null ? 0 :lhs.lastModified();
	        	long rVal = rhs == null ? 0 :rhs.lastModified();
	        	if (lVal < rVal)
	        		result = 1;
	        	else if (lVal != rVal)
	        		result = -1;
	        }
	        return result;
		}
	};
	
	private boolean mInited = false;
	/**
	 * SHA-1 to file name; each SHA-1 holds at most one file, whatever its size.
	 */
	private final TreeMap<String, String> mCacheMap;
	/**
	 * Recency order of SHA-1 keys: index 0 is the least recently used and is the first to be
	 * trimmed.
	 */
	private final ArrayList<String> mCacheList;
	private final File mRoot;
	private final ThumbStoreHandler mHandler;
	
	/**
	 * A limit of zero or less disables that check in _trim().
	 */
	private volatile int mLimitCount;
	private volatile long mLimitSize;
	
	private int mCount;
	private long mSize;
	
	ThumbStore(Context context, Looper looper, File root, int limitCount, long limitSize){
		if (root == null)
			throw new NullPointerException("Root of ThumbStore can't be NULL.");
		mRoot = root;
		// Without a looper, init and trimming run synchronously on the caller's thread.
		mHandler = looper == null ? null : new ThumbStoreHandler(looper);
		mLimitCount = limitCount;
		mLimitSize = limitSize;
		
		mCacheMap = new TreeMap<String, String>();
		mCacheList = new ArrayList<String>();
	}
	
	public void init() {
		runInHandler(new Runnable(){
				@Override
				public void run() {
					_init();
				}
			}, true);
	}
	
	public void updateLimit(int limitCount, long limitSize) {
		mLimitCount = limitCount;
		mLimitSize = limitSize;
	}
	
	/**
	 * Loads the index on demand when init() has not run yet; returns null when the entry is
	 * unknown or its file is no longer a readable regular file.
	 */
	public synchronized File fetch(String sha1, boolean updateTime) {
		if (!mInited)
			_init();
		File result;
		String filename = mCacheMap.get(sha1);
		if (TextUtils.isEmpty(filename)) {
			result = null;
		} else {
			result = new File(mRoot, filename);
			if (result.exists() && result.isFile() && result.canRead()) {
			} else {
				result = null;
			}
			if (result != null && updateTime) {
				updateAccessTime(result);
				// Moving the key to the end of the list marks it most recently used, and the new
				// timestamp keeps that order across a rebuild.
				mCacheList.remove(sha1);
				mCacheList.add(sha1);
			}
		}
		return result;
	}
	
	/**
	 * Width and height are clamped at zero before naming; for example, w=120 and h=-5 give
	 * "<sha1>_120_0.tmp".
	 */
	public File moveIn(String sha1, int w, int h, File src) {
		File result;
		if (TextUtils.isEmpty(sha1)
				|| src == null
				|| !src.exists()
				|| !src.isFile()
				|| !src.canRead()) {
			result = null;
		} else {
			w = Math.max(w, 0);
			h = Math.max(h, 0);
			String filename = String.format("%s_%d_%d.tmp", sha1, w, h);
			File dst = new File(mRoot, filename);
			// Clears any file with the same name so the move can take its place.
			FileUtils.deletes(dst);
			if (FileUtils.move(src, dst)) {
				addToCache(dst, false);
				// If addToCache kept an existing larger entry, it deleted dst, so the file that
				// was kept is returned instead.
				result = dst.exists() ? dst : fetch(sha1, false);
			} else {
				result = null;
			}
		}
		return result;
	}
	
	public synchronized File moveOut(String sha1, File dst) {
		File result = null;
		if (!TextUtils.isEmpty(sha1) && dst != null) {
			String filename = mCacheMap.get(sha1);
			if (!TextUtils.isEmpty(filename)) {
				File src = new File(mRoot, filename);
				if (src.exists() && src.isFile()) {
					// Passing true drops the entry and its counts but leaves the file on disk so
					// it can be moved.
					removeFromCache(sha1, true);
					FileUtils.deletes(dst);
					if (FileUtils.move(src, dst)) {
						result = dst;
					} else {
						// If the move fails, the file goes back into the index as the newest
						// entry, which can trigger a trim.
						addToCache(src, false);
					}
				}
			}
		}
		return result;
	}
	
	public long size() {
		return mSize;
	}
	
	/**
	 * Deletes every child of the root; the index is reset only when the directory could be listed.
	 */
	public synchronized void clean() {
		File[] fs = mRoot.listFiles();
		if (fs != null) {
			for (File f : fs) {
				FileUtils.deletes(f);
			}
			reset();
		}
	}
	
	private void reset() {
		mInited = false;
		mSize = 0;
		mCount = 0;
		mCacheMap.clear();
		mCacheList.clear();
	}
	
	public synchronized void close() {
		reset();
	}
	
	/**
	 * Serial work jumps to the front of the handler queue; if there is no handler or posting
	 * fails, the runnable runs inline.
	 */
	private void runInHandler(final Runnable run, boolean serial) {
		if (run != null) {
			boolean post = false;
			if (mHandler != null) {
				if (serial)
					post = mHandler.postAtFrontOfQueue(run);
				else
					post = mHandler.post(run);
			}
			
			if (!post)
				run.run();
		}
	}
	
	private final synchronized void _init() {
		if (!mInited) {
			mSize = 0;
			mCount = 0;
			mCacheMap.clear();
			mCacheList.clear();

			File[] fs = mRoot.listFiles();
			if (fs != null) {
				// Files are visited newest first and each is inserted at index 0, so the list ends
				// up oldest first.
				Arrays.sort(fs, sFileTimeComparator);
				for (File f : fs) {
					File deleteFile = addToCache(f, true);
					if (deleteFile != null)
						FileUtils.deletes(deleteFile);
				}
			}
			mInited = true;
		}
	}
	
	/**
	 * Returns a file inside the root that should be deleted because it is not
	 * a valid cache entry, otherwise null.
	 */
	private synchronized File addToCache(File file, boolean fromList) {
		File result = null;
		// Files outside the root directory are ignored, not deleted.
		if (file == null 
				|| !file.exists() 
				|| !mRoot.equals(file.getParentFile())) {
			result = null;
		} else if (file.length() <= 0
				|| !file.isFile()) {
			result = file;
		} else {
			String filename = file.getName();
			if (Pattern.matches(PATTERN_FILENAME, filename)) {
				// Strips ".tmp"; splitting on "_" then gives sha1, width and height.
				filename = filename.substring(0, filename.length() - 4);
				String[] parts = filename.split("_");
				String last = mCacheMap.put(parts[0], file.getName());
				if (last != null)
					mCacheList.remove(parts[0]);
				if (fromList)
					mCacheList.add(0, parts[0]);
				else
					mCacheList.add(parts[0]);
				
				// Same file name already indexed: counts are left unchanged.
				if (TextUtils.equals(last, file.getName())) {
					result = null;
				} else if (TextUtils.isEmpty(last)) {
					mSize += file.length();
					mCount ++;
					if (!fromList) {
						updateAccessTime(file);
						trim();
					}
					result = null;
				} else {
					int w = Integer.parseInt(parts[1]);
					int h = Integer.parseInt(parts[2]);
					File oldFile = new File(mRoot, last);
					String[] oldParts = last.substring(0, last.length() - 4)
								.split("_");
					int oldW = Integer.parseInt(oldParts[1]);
					int oldH = Integer.parseInt(oldParts[2]);
					// The new file replaces the old one only when the old width or height is
					// positive and smaller. For example, old 100_100 and new 200_50 replace it,
					// while an old 0_0 entry is never replaced.
					if ((oldW < w && oldW > 0)
							|| (oldH < h && oldH > 0)) {
						mSize -= oldFile.length();
						mCount --;
						oldFile.delete();

						mSize += file.length();
						mCount ++;
						if (!fromList) {
							updateAccessTime(file);
							trim();
						}
						result = null;
					} else {
						// the cached thumb is at least as large, keep it
						mCacheMap.put(oldParts[0], last);
						file.delete();
						result = null;
					}
				}
			} else {
				result = file;
			}
		}
		return result;
	}
	
	/**
	 * The exception flag keeps the file on disk; counters are clamped at zero.
	 */
	private synchronized void removeFromCache(String sha1, boolean exception) {
		String last = mCacheMap.remove(sha1);
		if (!TextUtils.isEmpty(last)) {
			mCacheList.remove(sha1);
			File oldFile = new File(mRoot, last);
			if (oldFile.exists()) {
				mCount = Math.max(0, mCount - 1);
				mSize = Math.max(0, mSize - oldFile.length());
				if (!exception)
					FileUtils.deletes(oldFile);
			}
		}
	}
	
	private void updateAccessTime(File f) {
		if (f.exists())
			f.setLastModified(System.currentTimeMillis());
	}
	
	/**
	 * Repeated requests queue MSG_TRIM messages, and the handler collapses them into one pass.
	 */
	private void trim() {
		boolean post = false;
		if (mHandler != null)
			post = mHandler.sendEmptyMessage(ThumbStoreHandler.MSG_TRIM);
		if (!post) {
			_trim();
		}
	}
	
	/**
	 * Runs only when a positive limit is strictly exceeded, and trims down to three quarters of
	 * it, dividing first: limitCount 100 gives 75, limitSize 10 gives 6.
	 */
	private final synchronized void _trim() {
		int limitCount = mLimitCount;
		long limitSize = mLimitSize;
		if ((limitCount > 0 && mCount > limitCount)
				|| (limitSize > 0 && mSize > limitSize)) {
			long trimSize;
			if (limitSize <= 0)
				trimSize = Long.MAX_VALUE;
			else
				trimSize = limitSize / 4 * 3;

			int trimCount;
			if (limitCount <= 0)
				trimCount = Integer.MAX_VALUE;
			else
				trimCount = limitCount / 4 * 3;

			// A second pass over the directory listing runs only if dropping indexed entries was
			// not enough.
			trimWithDB(trimCount, trimSize);
			if (mCount > trimCount || mSize > trimSize) {
				trimWithoutDB(trimCount, trimSize);
			}
		}
	}
	
	/**
	 * Returns false once the index is empty, which ends the trimWithDB loop.
	 */
	private boolean removeOldest() {
		if (mCacheList.isEmpty() || mCacheMap.isEmpty())
			return false;
		String key = mCacheList.remove(0);
		String last = mCacheMap.remove(key);
		if (!TextUtils.isEmpty(last)) {
			File oldFile = new File(mRoot, last);
			if (oldFile.exists()) {
				mCount = Math.max(0, mCount - 1);
				mSize = Math.max(0, mSize - oldFile.length());
				FileUtils.deletes(oldFile);
			}
		}
		return true;
	}
	
	private void trimWithDB(int trimCount, long trimSize) {
		while (mCount > trimCount || mSize > trimSize) {
			if (!removeOldest())
				break;
		}
	}
	
	/**
	 * Works from the directory itself, removing the oldest files from the end of the newest-first
	 * sort, and recomputes count and size from what remains.
	 */
	private void trimWithoutDB(int trimCount, long trimSize) {
		File[] fs = mRoot.listFiles();
		if (fs != null) {
			Arrays.sort(fs, sFileTimeComparator);

			long size = 0;
			for (File f : fs)
				size += (f == null ? 0 : f.length());
			int index = fs.length;
			while (index > 0) {
				// Stops once both the remaining bytes and the remaining file count are within the
				// targets.
				if (size <= trimSize && index <= trimCount)
					break;
				index --;
				File f = fs[index];
				size -= (f == null ? 0 : f.length());
				f.delete();
			}
			
			mSize = Math.max(0, size);
			mCount = Math.max(0, index);
		} else {
			mSize = 0;
			mCount = 0;
		}		
	}
	
	private class ThumbStoreHandler extends Handler {
		public ThumbStoreHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TRIM:
				_trim();
				// Drops MSG_TRIM messages that queued while this pass ran, because this pass
				// already covered them.
				removeMessages(MSG_TRIM);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

		private static final int MSG_TRIM = 1;
	}
}
