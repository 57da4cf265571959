/*
 * Drives image backup by joining the gallery reader, the local cache and the upload handler of the
 * backup instance. uploadLocalDiffImage collects images changed since the gallery timestamp in
 * StatusCache and queues the external ones for upload. refreshImageCache compares a full gallery
 * listing with the cache and queues what is new or changed, and updateImageCache records one
 * image's code. The given instance's data handler must be an ImageSyncHandler.
 */
package cn.sybedor.android.service.backup.image;

import android.content.Context;

import cn.sybedor.android.service.backup.common.BaseBackupInstance;
import cn.sybedor.android.service.backup.common.StatusCache;

public class ImageSyncEngine {
    GallaryDataProcessor mGallaryDataProcessor;
    ImageSyncCacheProcessor mImageSyncCacheProcessor;
    BaseBackupInstance mBackupInstance;
    ImageSyncData mDataCache = null;

    public ImageSyncEngine(Context context, BaseBackupInstance backupInstance) {
        mGallaryDataProcessor = new GallaryDataProcessor(context);
        mImageSyncCacheProcessor = new ImageSyncCacheProcessor(context);
        mBackupInstance = backupInstance;
    }

    public int getLocalImageCountDiff(long timeStamp) {
        return mGallaryDataProcessor.getGallaryCount(timeStamp);
    }

    public int uploadLocalDiffImage() {

        // The previous lists are cleared in place, so anyone still holding them sees them empty.
        if (mDataCache != null) {
            mDataCache.getExternalImageItems().clear();
            mDataCache.getInternalImageItems().clear();
        }

        int state = -1;
        mDataCache = mGallaryDataProcessor
                .getLocalImageDiff(StatusCache.getGallaryTimestamp());

        if (mDataCache == null) {
            return state;
        }

        ImageSyncHandler handler = (ImageSyncHandler) mBackupInstance
                .getDataHandler();
        try {
            // Only the external list is passed; the result is the handler's count of queued
            // transfers.
            state = handler.uploadFile(mDataCache.getExternalImageItems());

            // After the upload is queued, temp folders and failed files are reset in both the
            // database and the gallery processor.
            mImageSyncCacheProcessor.getDBHelper().setTempFolders("");
            mImageSyncCacheProcessor.getDBHelper().setFailedFiles("");

            // 清除临时缓存
            mGallaryDataProcessor.updateTempFolders(null);
            mGallaryDataProcessor.getFailedFiles().clear();

        } catch (Exception e) {
            e.printStackTrace();
            state = -1;
        }
        return state;
    }

    public void updateImageCache(String path, String code, boolean byPage) {
        ImageSyncItem item = mGallaryDataProcessor.getSpecialGallaryItem(path);
        if (item != null) {
            item.setCode(code);
            // The item's own modified time is offered as the new timestamp and is only taken if it
            // is later than the current one.
            mImageSyncCacheProcessor.updateImageSyncItem(item, item.getDateModified());
        }
    }

    public int refreshImageCache() {
        int state = -1;
        ImageSyncData data = mGallaryDataProcessor.getLocalImageFull();
        if (data != null) {
            // With 0, every cached row takes part and unchanged images are removed from data, so
            // only new or changed external images are uploaded next.
            mImageSyncCacheProcessor.refreshImageSyncCache(data, 0);
            ImageSyncHandler handler = (ImageSyncHandler) mBackupInstance
                    .getDataHandler();
            try {
                state = handler.uploadFile(data.getExternalImageItems());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return state;
    }

    public ImageSyncCacheProcessor getImageSyncCacheProcessor() {
        return mImageSyncCacheProcessor;
    }

    public GallaryDataProcessor getGallaryDataProcessor() {
        return mGallaryDataProcessor;
    }

    public Object getGallaryFolders() {
        return mGallaryDataProcessor.getGallaryFolders();
    }

}
