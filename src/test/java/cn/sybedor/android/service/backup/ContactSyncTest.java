/*
 * Exercises contact sync from both sides. Contacts are made on the phone through PhoneProviders,
 * and in the cloud through SyncOAuthApi as another device would make them. mergeContactsAsync then
 * merges them, and the result is checked by listing local display names and asking the service for
 * the cloud's contact count. Further tests cover conflicts between look-alike local contacts,
 * importing a conflict, and the list of records that each merge adds and that a restore rolls back
 * to.
 */
package cn.sybedor.android.service.backup;

import static cn.sybedor.android.service.backup.SyncHarness.ACCOUNT;
import static cn.sybedor.android.service.backup.SyncHarness.call;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import cn.sybedor.android.service.aidl.IContactSyncService;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.backup.contact.ConflictedPerson;
import cn.sybedor.android.service.backup.contact.Record;
import cn.sybedor.android.service.impl.KscSyncContactService;
import cn.sybedor.android.service.backup.common.SyncOAuthApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Contact sync: the phone's contacts and the cloud's merged both ways. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private SyncHarness mHarness;
    private IContactSyncService mService;

    @Before
    public void setUp() throws Exception {
        mHarness = new SyncHarness(mFolder.newFolder());
        mService = mHarness.manager.getService(IContactSyncService.class);
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    /** A contact on the phone with a name and a mobile number. */
    private long localContact(String name, String number) {
        // The provider's insert trigger gives this raw contact its own contact_id, so every raw
        // contact made here is a separate contact.
        long raw = ContentUris.parseId(mHarness.insert(ContactsContract.RawContacts.CONTENT_URI,
                "account_type", "local"));
        // This name row's data1 is what the data view reports as display_name for every data row
        // of the raw contact.
        mHarness.insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype",
                StructuredName.CONTENT_ITEM_TYPE, "data1", name);
        // data2 holds the phone type.
        mHarness.insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype",
                Phone.CONTENT_ITEM_TYPE, "data1", number, "data2", Phone.TYPE_MOBILE);
        return raw;
    }

    /** A contact that another device put into the cloud, through the same client API. */
    private void cloudContact(String name, String number) throws Exception {
        // addRecord makes a record labelled "other device" and returns its id, which the upload
        // below names.
        SyncOAuthApi api = new SyncOAuthApi(mHarness.host.api());
        String rid = api.addRecord("other device");
        // The contact's fields as JSON, with its quotes escaped because it travels as a string
        // value inside the upload file.
        String data = "{\\\"STRUCTURED_NAME\\\":[{\\\"DISPLAY_NAME\\\":\\\"" + name + "\\\"}],"
                + "\\\"PHONE\\\":[{\\\"NUMBER\\\":\\\"" + number + "\\\",\\\"TYPE\\\":\\\"TYPE_MOBILE\\\"}]}";
        File file = mFolder.newFile();
        // The file holds the record id, a timestamp of 0 and one add operation. For "Bob" and
        // "222", its data unescapes to
        // {"STRUCTURED_NAME":[{"DISPLAY_NAME":"Bob"}],"PHONE":[{"NUMBER":"222","TYPE":"TYPE_MOBILE"}]}.
        Files.write(file.toPath(), ("{\"rid\":\"" + rid + "\",\"contacts\":{\"timestamp\":0,\"operations\":{\"add\":"
                + "[{\"ID\":0,\"local_id\":1,\"data_code\":\"\",\"version\":1,\"data\":\"" + data + "\"}]}}}")
                .getBytes(StandardCharsets.UTF_8));
        api.uploadContacts(rid, file);
    }

    private List<String> localNames() {
        List<String> names = new ArrayList<String>();
        // Only name rows are read, one per raw contact, so two contacts with the same name appear
        // twice.
        try (Cursor c = mHarness.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {"data1"}, "mimetype=?", new String[] {StructuredName.CONTENT_ITEM_TYPE}, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        // Sorted so that comparisons do not depend on the provider's row order.
        Collections.sort(names);
        return names;
    }

    private int cloudCount() throws Exception {
        // The service hands the count back as a String inside the result.
        return Integer.parseInt((String) call(cb -> mService.getCloudFullContactCountAsync(ACCOUNT, cb)).getSyncResult());
    }

    @Test
    public void contactsMergedBothWays() throws Exception {
        localContact("Alice", "111");
        cloudContact("Bob", "222");

        // Afterwards Alice is in the cloud and Bob is on the phone, so each side holds two
        // contacts.
        assertEquals(SyncErrorCode.SYNC_OK, call(cb -> mService.mergeContactsAsync(ACCOUNT, 2, cb)).getErrorCode());

        assertEquals(List.of("Alice", "Bob"), localNames());
        assertEquals(2, cloudCount());
    }

    @Test
    public void duplicateAfterMergeIsAConflictThatImportResolves() throws Exception {
        localContact("Carol", "333");
        cloudContact("Carol", "444");
        call(cb -> mService.mergeContactsAsync(ACCOUNT, 2, cb));
        // Same name but different numbers: after the merge both remain on the phone, and the
        // service lists them as a single conflict.
        assertEquals(List.of("Carol", "Carol"), localNames());

        @SuppressWarnings("unchecked")
        ArrayList<ConflictedPerson> conflicts = (ArrayList<ConflictedPerson>) call(
                cb -> mService.getConflictedContactAsync(ACCOUNT, cb)).getSyncResult();
        assertEquals(1, conflicts.size());
        // The conflict goes back unchanged in a Bundle under CONTACT_DATA. Importing it leaves one
        // Carol on the phone and one contact in the cloud.
        Bundle keepLeft = new Bundle();
        keepLeft.putParcelable(KscSyncContactService.CONTACT_DATA, conflicts.get(0));
        assertEquals(SyncErrorCode.SYNC_OK,
                call(cb -> mService.importConflictedPersonAsync(ACCOUNT, keepLeft, cb)).getErrorCode());

        assertEquals(List.of("Carol"), localNames());
        assertEquals(1, cloudCount());
    }

    @Test
    public void sameContactWithAnExtraNicknameIsNoConflict() throws Exception {
        localContact("Ivy", "123");
        // The two Ivy contacts are identical except for an extra nickname row. No merge runs, and
        // the conflict check still finds nothing.
        long raw = localContact("Ivy", "123");
        mHarness.insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype",
                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "data1", "Ives");

        ArrayList<?> conflicts = (ArrayList<?>) call(
                cb -> mService.getConflictedContactAsync(ACCOUNT, cb)).getSyncResult();
        assertEquals(0, conflicts.size());
    }

    @Test
    public void recordsPageOnceUntilPagingBegins() throws Exception {
        localContact("Dan", "555");
        call(cb -> mService.mergeContactsAsync(ACCOUNT, 2, cb));

        // After one merge the cloud holds one record. The second fetch is empty because the paging
        // is used up, and beginning again returns the record once more.
        mService.beginCloudPaging(ACCOUNT);
        assertEquals(1, ((ArrayList<?>) call(cb -> mService.getRecordsAsync(ACCOUNT, cb)).getSyncResult()).size());
        assertEquals(0, ((ArrayList<?>) call(cb -> mService.getRecordsAsync(ACCOUNT, cb)).getSyncResult()).size());
        mService.beginCloudPaging(ACCOUNT);
        assertEquals(1, ((ArrayList<?>) call(cb -> mService.getRecordsAsync(ACCOUNT, cb)).getSyncResult()).size());
    }

    @Test
    public void restoreToARecordBringsBackItsContacts() throws Exception {
        localContact("Erin", "777");
        call(cb -> mService.mergeContactsAsync(ACCOUNT, 2, cb));
        // Each merge adds a record: the first holds Erin, and the second holds Erin and Finn.
        localContact("Finn", "888");
        call(cb -> mService.mergeContactsAsync(ACCOUNT, 2, cb));
        assertEquals(2, cloudCount());

        mService.beginCloudPaging(ACCOUNT);
        @SuppressWarnings("unchecked")
        ArrayList<Record> records = (ArrayList<Record>) call(cb -> mService.getRecordsAsync(ACCOUNT, cb)).getSyncResult();
        assertEquals(2, records.size());
        // Records come newest first, so index 1 is the record that the first merge made.
        String first = records.get(1).mRID;
        assertEquals(SyncErrorCode.SYNC_OK, call(cb -> mService.recoveryToRecordAsync(ACCOUNT, first, cb)).getErrorCode());

        // Restoring it leaves the cloud with one contact and takes Finn off the phone.
        assertEquals(1, cloudCount());
        assertEquals(List.of("Erin"), localNames());
    }
}
