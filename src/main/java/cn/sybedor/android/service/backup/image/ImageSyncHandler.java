/*
 * Queues local images for upload to a remote picture folder by bulk-inserting transfer rows into
 * TransProvider. REMOTE_PATH is set once when the class loads, and the constructor fetches the
 * account, transport and backup sub-services from the image sync service. uploadFile builds one
 * set of transport parameters for the whole batch and one row per image.
 */
package cn.sybedor.android.service.backup.image;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SystemFolderDef;
import cn.sybedor.android.service.backup.comm.CommData;
import cn.sybedor.android.service.backup.common.BaseBackupDataHandler;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.service.impl.KscSyncImageService;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.service.impl.backup.KscBakService;
import cn.sybedor.android.service.impl.transport.TransportParams;

import java.util.ArrayList;

public class ImageSyncHandler extends BaseBackupDataHandler implements
        SystemFolderDef {

    KscService mService;
    KscAccountService mAccountService;
    KscTransportService mTransportService;
    KscBakService mBackupService;

    public static String REMOTE_PATH;
    static {
        // Read once at class load, so a device name set later does not change the path; when the
        // name is empty, a fixed label takes its place.
        if (TextUtils.isEmpty(CommData.getDevice())) {
            REMOTE_PATH = String.format("%s/%s的相册/", "/[Pictures]", "未知手机");
        } else {
            REMOTE_PATH = String.format("%s/%s的相册/", "/[Pictures]", CommData.getDevice());
        }
    }

    public ImageSyncHandler() {
        mService = KscSyncImageService.getSubService().getService();
        mAccountService = (KscAccountService) mService.getSubService("account");
        mTransportService = (KscTransportService) mService
                .getSubService("transport");
        mBackupService = (KscBakService) mService.getSubService("backup");
    }

    public int uploadFile(
            ArrayList<ImageSyncItem> newImages) {
        int result = 0;
        // An empty list returns 0 without touching the provider.
        if (newImages.size() == 0) {
            return result;
        }

        String[] path = new String[newImages.size()];
        String[] remotePath = new String[newImages.size()];
        ContentValues[] values = new ContentValues[newImages.size()];
        int j = 0;

        String remoteFolderPath = String.format(REMOTE_PATH,
                SyncEnvironment.getAccount());

        for (ImageSyncItem item : newImages) {
            path[j] = item.getData();
            // Each remote path is built by PathUtils.makePath from the remote folder and the local
            // path; j keeps the two arrays in step with the list order.
            remotePath[j++] = PathUtils.makePath(remoteFolderPath, item.getData());
        }
        // One TransportParams covers all paths, so every row shares the same priority, net type
        // and extras.
        TransportParams params = new TransportParams(
                SyncEnvironment.getAccount(), true, path);
        params.setPriority(20);
        if (SyncEnvironment.isGallaryWifiOnly()) {
            params.setNetType(10);
        } else {
            params.setNetType(0);
        }
        params.addExtra("sync_key", "sync_value");

        for (int i = 0; i < remotePath.length; i++) {
            // Each row gets its remote path and its index, so three images yield rows built with
            // indices 0, 1 and 2.
            values[i] = params.build(remotePath[i], i);
        }
        // Returns the number that bulkInsert reports.
        result = mService.getContentResolver().bulkInsert(
                TransProvider.getContentUri(), values);

        return result;
    }

    public static String getRemoteSavePath() {
        return REMOTE_PATH;
    }
}
