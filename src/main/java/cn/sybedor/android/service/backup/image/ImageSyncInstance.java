/*
 * Backup instance for images: it wires an ImageSyncHandler and an ImageSyncProvider into the base
 * instance and turns numeric event ids from fire into provider calls. A static field holds the
 * current instance; getInstance builds one lazily, while create and the constructor always replace
 * it.
 */
package cn.sybedor.android.service.backup.image;

import android.content.Context;

import cn.sybedor.android.service.backup.common.BaseBackupInstance;

public class ImageSyncInstance extends BaseBackupInstance {
    static ImageSyncInstance sInstace = null;

    public static ImageSyncInstance getInstance(Context context) {
        // Only the first call builds an instance, and later calls return that one unless create
        // runs again.
        if (sInstace == null) {
            sInstace = create(context);
        }
        return sInstace;
    }

    public static ImageSyncInstance create(Context context) {
        sInstace = new ImageSyncInstance(context);
        return sInstace;
    }

    private Context mContext;

    public final static int GET_LOCAL_IMAGE_COUNT_DIFF = 301;
    public final static int GET_LOCAL_IMAGE_COUNT_FULL = 302;
    public final static int UPLOAD_LOCAL_DIFF_IMAGE = 303;
    public final static int GET_BACKUP_EXCLUDED_FOLDERS = 304;
    public final static int SET_BACKUP_EXCLUDED_FOLDERS = 305;
    public final static int UPDATE_IMAGE_CACHE = 306;
    public final static int REFRESH_IMAGE_CACHE = 307;
    public final static int GET_GALLARY_FOLDERS = 308;

    public ImageSyncInstance(Context context) {
        this.mContext = context;
        sInstace = this;
        mHandler = new ImageSyncHandler();
        mProvider = new ImageSyncProvider(mContext);
        initBackupInstance(mProvider, mHandler, null);
    }

    @Override
    public Object fire(int eventId, Object... params) {
        Object result = null;
        ImageSyncProvider provider = (ImageSyncProvider) mProvider;
        switch (eventId) {
        case GET_LOCAL_IMAGE_COUNT_DIFF:
            result = provider.getLocalImageCountDiff();
            break;
        case GET_LOCAL_IMAGE_COUNT_FULL:
            result = provider.getLocalImageCountFull();
            break;
        case UPLOAD_LOCAL_DIFF_IMAGE:
            result = provider.uploadLocalDiffImage();
            break;
        case GET_BACKUP_EXCLUDED_FOLDERS:
            result = provider.getBackupExcludedFolders();
            break;
        case SET_BACKUP_EXCLUDED_FOLDERS:
            provider.setBackupExcludedFolders(params);
            break;
        case UPDATE_IMAGE_CACHE:
            // Expects three params; a null first param passes null path and code, but params[2] is
            // still read, so it must not be null.
            if (params[0] == null) {
                provider.updateImageCache(null, null,
                        params[2].toString());
            } else {
                provider.updateImageCache(params[0].toString(), params[1]
                        .toString(), params[2].toString());
            }
            break;
        case REFRESH_IMAGE_CACHE:
            result = provider.refreshImageCache();
            break;
        case GET_GALLARY_FOLDERS:
            result = provider.getGallaryFolders();
            break;
        case 2:
            // Boolean.parseBoolean returns true only for the text true in any letter case, so
            // "TRUE" turns the setting on while "yes" or "1" turn it off.
            provider.setBackupAutomatically(Boolean.parseBoolean(params[0].toString()));
            break;
        case 1:
            // Event id 1 carries the wifi-only flag, parsed the same way as event id 2.
            provider.setBackupWifiOnly(Boolean.parseBoolean(params[0].toString()));
            break;
        default:
            result = super.fire(eventId, params);
        }
        return result;
    }

}
