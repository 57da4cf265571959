/*
 * Keeps one process-wide list of share records that are merged by unique id. It offers totals over
 * that list and checks on the status of each record.
 */
package com.miui.transfer.activity;

import com.lenovo.channel.base.ShareRecord;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class DataHelper {
    private static DataHelper sInstance = null;
    /**
     * A Vector makes each single get, set and add call synchronized; the loops that read many
     * elements rely on the synchronized methods.
     */
    List<ShareRecord> mRecords = new Vector<>();

    public static DataHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DataHelper();
        }
        return sInstance;
    }

    /**
     * For each incoming record, a record with the same id is replaced where it stands and any
     * other is appended; for example [A, B] merged with [B', C] gives [A, B', C].
     */
    public synchronized void addRecords(Collection<ShareRecord> records) {
        for (ShareRecord sr : records) {
            int i = 0;
            while (i < this.mRecords.size()) {
                ShareRecord sred = this.mRecords.get(i);
                if (sr.getUniqueId().equals(sred.getUniqueId())) {
                    this.mRecords.set(i, sr);
                    break;
                }
                i++;
            }
            // i reaches the list size only when the loop ran out without finding an equal id.
            if (i >= this.mRecords.size()) {
                this.mRecords.add(sr);
            }
        }
    }

    /**
     * Returns the held list itself, so later changes made by addRecords are visible through it.
     */
    public List<ShareRecord> getRecords() {
        return this.mRecords;
    }

    /**
     * Adds up the item sizes into a long, and gives 0 for an empty list.
     */
    public long getTotalSize() {
        int i;
        long size = 0;
        for (i = 0; i < this.mRecords.size(); i++) {
            ShareRecord sr = this.mRecords.get(i);
            size += sr.getItem().getSize();
        }
        return size;
    }

    public long getTotalNum() {
        return this.mRecords.size();
    }

    /**
     * False as soon as any record is WAITING or PROCESSING; an empty list counts as finished.
     */
    public synchronized boolean isFinished() {
        for (int i = 0; i < this.mRecords.size(); i++) {
            ShareRecord sr = this.mRecords.get(i);
            if (sr.getStatus() == ShareRecord.Status.WAITING || sr.getStatus() == ShareRecord.Status.PROCESSING) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every record is COMPLETED, which also holds for an empty list.
     */
    public synchronized boolean isAllSucceed() {
        for (int i = 0; i < this.mRecords.size(); i++) {
            if (this.mRecords.get(i).getStatus() != ShareRecord.Status.COMPLETED) {
                return false;
            }
        }
        return true;
    }
}
