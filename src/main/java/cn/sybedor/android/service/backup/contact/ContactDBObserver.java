/*
 * Counts external changes to the contacts database and, from the fifth one on, asks
 * KscSyncContactService to run an automatic merge. Changes made by this app's own contact code
 * (SyncEnvironment.isContactSelf) and self-changes are ignored. The nested receiver resets the
 * counter to zero only when a sync completes with SYNC_OK. Both paths share the static counter
 * under sCounterLock.
 */
package cn.sybedor.android.service.backup.contact;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.sybedor.android.service.backup.common.BaseSyncReceiver;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.impl.KscSyncContactService;

public class ContactDBObserver extends ContentObserver {
    final static String TAG = "ContactDBObserver";
    final static int MAX_COUNT = 5;
    /**
     * Shared across all observers and guarded by sCounterLock; it keeps growing until a successful
     * sync resets it.
     */
    static Integer sCounter = 0;
    private final static Object sCounterLock = new Object();

    public ContactDBObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(final boolean selfChange) {
        super.onChange(selfChange);
        if (SyncEnvironment.isContactSelf()) return;
        if (selfChange) return;
        synchronized(sCounterLock) {
            ++ sCounter;
            KscSyncContactService service = KscSyncContactService.getSubService();
            // With MAX_COUNT 5, changes one to four only count. The fifth and every later change
            // each start mergeContactsAuto(false) until the counter is reset. Nothing is started
            // while no sub-service exists, but the count still rises.
            if (sCounter >= MAX_COUNT && null != service) {
                Log.i(TAG, "事件自动备份");
                service.mergeContactsAuto(false);
            }
        }
    }

    public static class ContactChangedReceiver extends BaseSyncReceiver {
        /**
         * A failed or non-OK sync leaves the counter as it is, so the next change starts another
         * merge. Exceptions, including those from the base complete, are printed and swallowed.
         */
        @Override
        public void complete(Bundle bundle) {
            try {
                super.complete(bundle);
                SyncErrorCode retCode = getErrorCode();
                if (retCode == SyncErrorCode.SYNC_OK) {
                    synchronized(sCounterLock) {
                        sCounter = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
