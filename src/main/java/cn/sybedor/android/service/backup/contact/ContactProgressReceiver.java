/*
 * Extends the base sync receiver's completion step by reading the resulting error code once the
 * base class has handled the bundle; exceptions raised there are caught.
 */
package cn.sybedor.android.service.backup.contact;

import android.os.Bundle;

import cn.sybedor.android.service.backup.common.BaseSyncReceiver;
import cn.sybedor.android.service.backup.common.SyncErrorCode;

public class ContactProgressReceiver extends BaseSyncReceiver {
    @Override
    public void complete(Bundle bundle) {
        try {
            super.complete(bundle);
            SyncErrorCode retCode = getErrorCode();
            if (retCode != SyncErrorCode.SYNC_OK && retCode != SyncErrorCode.SYNC_PROGRESS) {
                
            }
        } catch(Exception e) {
            
        }
    }
}
