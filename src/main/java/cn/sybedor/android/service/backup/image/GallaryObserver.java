package cn.sybedor.android.service.backup.image;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import cn.sybedor.android.service.backup.common.BaseSyncReceiver;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.impl.KscSyncImageService;

/**
 * Watches the media store's images. Changes made by others start an automatic image upload from
 * the MAX_COUNT-th on, until an upload ends with SYNC_OK.
 */
public class GallaryObserver extends ContentObserver {
    final static int MAX_COUNT = 5;
    static Integer sCounter = 0;

    public GallaryObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (SyncEnvironment.isGallarySelf() || selfChange) return;
        synchronized (GallaryObserver.class) {
            ++sCounter;
            KscSyncImageService service = KscSyncImageService.getSubService();
            if (sCounter >= MAX_COUNT && null != service) {
                service.uploadLocalDiffImageAuto();
            }
        }
    }

    /**
     * Resets the change counter when an upload finishes with SYNC_OK.
     */
    public static class GallaryChangedReceiver extends BaseSyncReceiver {
        @Override
        public void complete(Bundle bundle) throws RemoteException {
            super.complete(bundle);
            if (getErrorCode() == SyncErrorCode.SYNC_OK) {
                synchronized (GallaryObserver.class) {
                    sCounter = 0;
                }
            }
        }
    }
}
