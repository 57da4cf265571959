/*
 * Checks DataHelper's counting with records built in memory, without a network. A record added
 * again with the same share id replaces the earlier one in place rather than adding a row.
 * isFinished stays false while any record has not ended, and an ERROR record counts as ended but
 * keeps isAllSucceed false.
 */
package com.miui.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lenovo.channel.base.ShareRecord;
import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentType;
import com.miui.transfer.activity.DataHelper;
import com.miui.transfer.components.records.ShareItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The rules the transfers rest on: how records are counted. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

    @Test
    public void resentRecordReplacesItsRowAndCountsUntilAllEnd() {
        // A fresh DataHelper, not the shared instance, so records from other tests cannot
        // interfere.
        DataHelper records = new DataHelper();
        ShareRecord.ItemShareRecord sent = record("a.txt");
        ShareRecord.ItemShareRecord other = record("b.txt");
        records.addRecords(Arrays.<ShareRecord>asList(sent, other));
        // The same share id as sent, so adding it leaves 2 records, not 3, and it takes sent's
        // place at index 0.
        ShareRecord.ItemShareRecord resent = ShareRecord.ItemShareRecord.create(ShareRecord.ShareType.SEND, sent.getShareId());
        resent.setItem(sent.getItem());
        resent.setStatus(ShareRecord.Status.ERROR);
        records.addRecords(Collections.<ShareRecord>singletonList(resent));
        assertEquals(2, records.getTotalNum());
        assertTrue(records.getRecords().get(0) == resent);
        // other still has the status it was created with, so the list is not finished until it is
        // set to COMPLETED.
        assertFalse(records.isFinished());
        other.setStatus(ShareRecord.Status.COMPLETED);
        assertTrue(records.isFinished());
        assertFalse(records.isAllSucceed());
    }

    /**
     * Builds a SEND record around a file content item that carries the given name.
     */
    private static ShareRecord.ItemShareRecord record(String name) {
        ContentItem item = ShareItem.createContentItem(ContentType.FILE, name);
        item.setName(name);
        return ShareRecord.ItemShareRecord.create(ShareRecord.ShareType.SEND, item);
    }
}
