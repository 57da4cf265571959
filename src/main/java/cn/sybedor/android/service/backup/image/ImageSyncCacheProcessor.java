/*
 * Keeps a per-account cache of gallery images, recording each image's path, dates and a content
 * code from Encode.SHA1Encode, and uses it to tell which images are new, changed or gone.
 * insertImageSyncData and updateImageSyncItem add rows and move the stored sync timestamp forward.
 * refreshImageSyncCache compares a fresh gallery listing with the cached rows, prunes unchanged
 * items from that listing and deletes rows whose paths no longer appear. All reads and writes go
 * through one ImageSyncDBHelper, and getInstance hands back the processor constructed last.
 */
package cn.sybedor.android.service.backup.image;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.utils.Encode;
import cn.sybedor.android.utils.MoreCloseables;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ImageSyncCacheProcessor {

    ImageSyncDBHelper mDbHelper = null;
    /**
     * Projection for refreshImageSyncCache, which reads the cursor by position 0 to 7, so
     * reordering these names changes which setter gets which column.
     */
    static final String[] IMAGE_SYNC_DB_CONST = {"_gid", "_data", "_size",
             "date_added", "date_modified", "date_taken",
            "isprivate", "code"};
    static ImageSyncCacheProcessor sImageSyncCacheProcessor = null;

    public ImageSyncCacheProcessor(Context context) {
        mDbHelper = ImageSyncDBHelper.create(context);
        // Each new processor replaces the shared instance, and getInstance returns null until one
        // has been built.
        sImageSyncCacheProcessor = this;
    }

    public ImageSyncDBHelper getDBHelper() {
        return mDbHelper;
    }

    public static ImageSyncCacheProcessor getInstance() {
        return sImageSyncCacheProcessor;
    }

    /*
     * ImageSync Cache Db Operations
     */
    public Boolean insertImageSyncData(ImageSyncData data) {
        Boolean success = true;
        try {
            // Starting from the stored value means the timestamp only moves forward: with a stored
            // 100 and items modified at 90, 150 and 120, it ends at 150.
            int maxTimestamp = mDbHelper.getSyncTimestamp();
            for (ImageSyncItem item : data.getExternalImageItems()) {
                if (maxTimestamp < item.getDateModified()) {
                    maxTimestamp = item.getDateModified();
                }
                File f = new File(item.getData());
                // The code is computed from the file at insert time and overwrites any code the
                // item already carried.
                String maxCode = Encode.SHA1Encode(f);
                item.setCode(maxCode);

                // The first failed insert stops this loop, and the internal list is then skipped
                // entirely.
                success = mDbHelper.insert(item) > 0 ? true : false;
                if (!success) {
                    break;
                }
            }

            if (success) {
                for (ImageSyncItem item : data.getInternalImageItems()) {
                    if (maxTimestamp < item.getDateModified()) {
                        maxTimestamp = item.getDateModified();
                    }
                    File f = new File(item.getData());
                    String maxCode = Encode.SHA1Encode(f);
                    item.setCode(maxCode);

                    success = mDbHelper.insert(item) > 0 ? true : false;
                    if (!success) {
                        break;
                    }
                }
            }

            // Runs even after a failed insert, so the timestamp covers the items handled before
            // the failure; an exception thrown earlier leaves it unchanged.
            mDbHelper.updateTimestamp(maxTimestamp);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public Boolean updateImageSyncItem(ImageSyncItem item, int timeStamp) {
        Boolean success = false;
        try {
            // Items without a code are not stored, and the method then returns false.
            if (!TextUtils.isEmpty(item.getCode())) {
                success = mDbHelper.insert(item) > 0 ? true : false;
                // The database and StatusCache are advanced together, and only when the insert
                // succeeded and the new value is greater, so an older item never rolls the
                // timestamp back.
                if (success && timeStamp > StatusCache.getGallaryTimestamp()) {
                    mDbHelper.updateTimestamp(timeStamp);
                    StatusCache.setGallaryTimestamp(timeStamp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    public boolean deleteImageSyncItem(String imagePath) {
        String whereClause = ImageSyncDBBuilder.DATA + "=" + "? and " + ImageSyncDBBuilder.ACCOUNT + "=?";
        String[] args = new String[2];
        args[0] = imagePath;
        args[1] = SyncEnvironment.getAccount();

        // Matches on both path and current account, so rows another account cached for the same
        // path stay; returns true when at least one row was removed.
        int count = mDbHelper.delete(ImageSyncDBBuilder.CACHE_TABLE_NAME, whereClause, args);
        return count > 0 ? true : false;
    }

    public void refreshImageSyncCache(ImageSyncData data, int timeStamp) {
        Cursor cursor = null;
        try {
            String whereClause = ImageSyncDBBuilder.DATE_MODIFIED + ">" + "?" + " and " + ImageSyncDBBuilder.ACCOUNT
                    + "=?";
            String[] selectionArgs = new String[2];
            selectionArgs[0] = String.valueOf(timeStamp);
            selectionArgs[1] = SyncEnvironment.getAccount();
            // Loads every cached row for the current account whose modified time is after
            // timeStamp; with 0, that is every row with a positive modified time.
            cursor = mDbHelper.query(ImageSyncDBBuilder.CACHE_TABLE_NAME,
                    IMAGE_SYNC_DB_CONST, whereClause, selectionArgs,
                    null, null, null);

            HashMap<String, ImageSyncItem> cacheItems = new HashMap<String, ImageSyncItem>();
            while (cursor.moveToNext()) {
                ImageSyncItem item = new ImageSyncItem();
                item.setGallaryID(cursor.getInt(0));
                item.setData(cursor.getString(1));
                item.setSize(cursor.getInt(2));
                item.setDateAdded(cursor.getInt(3));
                item.setDateModified(cursor.getInt(4));
                item.setDateTaken(cursor.getInt(5));
                item.setPrivate(cursor.getInt(6));
                item.setCode(cursor.getString(7));
                // Keyed by path, so if two rows share a path, the later one in the cursor wins.
                cacheItems.put(item.getData(), item);
            }

            // Both lists share one map, so a path matched in the external list is no longer there
            // when the internal list is checked.
            refreshCache(cacheItems, data.getExternalImageItems());
            refreshCache(cacheItems, data.getInternalImageItems());

            // Whatever refreshCache left in the map was cached but is absent from the new listing,
            // so its rows are deleted.
            for (String path : cacheItems.keySet()) {
                ImageSyncItem item = cacheItems.get(path);
                deleteImageSyncItem(item.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }
    }

    /**
     * Reconciles one new listing against the cached map and changes both: unchanged items leave
     * the list, new ones are marked 3, changed ones are marked 2, and every matched path leaves
     * the map. Example: map {a:X, b:Y} and list [a with X, c] leave list [c marked 3] and map {b}.
     */
    private void refreshCache(HashMap<String, ImageSyncItem> cacheHashMap,
            ArrayList<ImageSyncItem> newItems) {
        Iterator<ImageSyncItem> iterator = newItems.iterator();
        while (iterator.hasNext()) {
            ImageSyncItem item = iterator.next();
            // Gallery items may arrive without a code, and the comparison below needs one.
            if (TextUtils.isEmpty(item.getCode())) {
                File f = new File(item.getData());
                String maxCode = Encode.SHA1Encode(f);
                item.setCode(maxCode);
            }

            ImageSyncItem cacheItem = cacheHashMap.get(item.getData());
            if (cacheItem == null) {
                // not cached yet: newly added
                item.setState(3);
            } else {
                cacheHashMap.remove(item.getData());
                if (cacheItem.getCode().equals(item.getCode())) {
                    iterator.remove();
                } else {
                    // cached with a different code: modified
                    item.setState(2);
                }
            }
        }
    }
}
