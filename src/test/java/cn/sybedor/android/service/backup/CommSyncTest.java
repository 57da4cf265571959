package cn.sybedor.android.service.backup;

import static cn.sybedor.android.service.backup.SyncHarness.ACCOUNT;
import static cn.sybedor.android.service.backup.SyncHarness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.CallLog;

import cn.sybedor.android.sdk.model.sync.DeviceData;
import cn.sybedor.android.service.aidl.ICalllogSyncService;
import cn.sybedor.android.service.aidl.ISmsSyncService;
import cn.sybedor.android.service.backup.comm.CalllogItem;
import cn.sybedor.android.service.backup.comm.SmsDataProcessor;
import cn.sybedor.android.service.backup.comm.SmsThread;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.SyncErrorCode;

import cloudserver.CloudServer;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;

/** SMS backup and call-log backup, uploaded and read back from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CommSyncTest {
    /**
     * Gives each test its own server data folder, which is removed after the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private SyncHarness mHarness;

    /** While set, the server answers SMS uploads with an error, as when the connection drops. */
    private volatile boolean mSmsUploadFails;

    @Before
    public void setUp() throws Exception {
        // The handler runs on the server's threads while the test thread sets the flag, which is
        // why the flag is volatile. Only paths ending in batchAddSms are refused, so sign-in and
        // every other request still reaches the real handler.
        mHarness = new SyncHarness(new CloudServer(mFolder.newFolder(), 600000) {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if (mSmsUploadFails && ex.getRequestURI().getPath().endsWith("batchAddSms")) {
                    // A length of -1 sends the 503 with no body, and closing the exchange ends the
                    // response.
                    ex.sendResponseHeaders(503, -1);
                    ex.close();
                } else {
                    super.handle(ex);
                }
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the signed-in host built in setUp; every test builds a new harness.
        mHarness.stop();
    }

    /**
     * Goes through the content resolver to the sms table of PhoneProviders, and every value is
     * stored as a string by SyncHarness.insert. Types 1 and 2 are the platform's Telephony.Sms
     * inbox and sent kinds.
     */
    private void sms(int thread, String address, int type, String body, long date) {
        mHarness.insert(Uri.parse("content://sms/"), "thread_id", thread, "address", address, "type", type,
                "body", body, "date", date);
    }

    @Test
    public void smsUploadedAndReadBack() throws Exception {
        ISmsSyncService service = mHarness.manager.getService(ISmsSyncService.class);
        sms(1, "10086", 1, "hello", 1000);
        sms(1, "10086", 2, "hi back", 2000);
        sms(2, "10010", 1, "other", 3000);

        // A single upload sends all three messages.
        OperationResult up = call(cb -> service.uploadSmsDiffAsync(ACCOUNT, cb));
        assertEquals(SyncErrorCode.SYNC_OK, up.getErrorCode());

        // Every paged read in these tests is preceded by its begin call, as here.
        service.beginSmsThreadPaging(ACCOUNT);
        @SuppressWarnings("unchecked")
        ArrayList<SmsThread> threads = (ArrayList<SmsThread>) call(
                cb -> service.getCloudSmsThreadsDigestAsync(ACCOUNT, -1, cb)).getSyncResult();
        // Threads come newest first: thread 2's only message (date 3000) is newer than thread 1's
        // latest (2000), so "10010" leads. Thread 1 then counts both of its messages and carries
        // the date of its newest.
        assertEquals(2, threads.size());
        SmsThread first = threads.get(0);
        assertEquals("10010", first.getPhone());
        SmsThread second = threads.get(1);
        assertEquals(2, second.getCount());
        assertEquals(2000, (long) second.getDate());

        service.beginSmsPaging(ACCOUNT);
        SmsThread detail = (SmsThread) call(cb -> service.getCloudSmsThreadDetailAsync(ACCOUNT, -1,
                second.getThreadID(), cb)).getSyncResult();
        // Messages inside a thread are newest first too, so "hi back" (date 2000, type 2, sent)
        // precedes "hello".
        assertEquals(2, detail.getSmsItems().size());
        assertEquals("hi back", detail.getSmsItems().get(0).getBody());
        assertEquals(2, detail.getSmsItems().get(0).getType().intValue());
    }

    @Test
    public void smsThatFailedToUploadGoesUpNextTime() throws Exception {
        ISmsSyncService service = mHarness.manager.getService(ISmsSyncService.class);
        sms(1, "10086", 1, "hello", 1000);
        // This first upload stores "hello" alone.
        call(cb -> service.uploadSmsDiffAsync(ACCOUNT, cb));
        sms(1, "10086", 2, "hi back", 2000);
        mSmsUploadFails = true;
        // The second upload carries only "hi back", and the server refuses it with a 503.
        assertEquals(SyncErrorCode.SYNC_UPLOAD_SMS_ERROR,
                call(cb -> service.uploadSmsDiffAsync(ACCOUNT, cb)).getErrorCode());
        mSmsUploadFails = false;
        // With the server answering again, the message that failed goes up now. The count of 2
        // below shows that the failed upload did not mark it as sent, and that "hello" was not
        // stored twice.
        call(cb -> service.uploadSmsDiffAsync(ACCOUNT, cb));

        service.beginSmsThreadPaging(ACCOUNT);
        @SuppressWarnings("unchecked")
        ArrayList<SmsThread> threads = (ArrayList<SmsThread>) call(
                cb -> service.getCloudSmsThreadsDigestAsync(ACCOUNT, -1, cb)).getSyncResult();
        assertEquals(2, threads.get(0).getCount());
    }

    @Test
    public void includedNumbersStillMatchTheirThreadsAfterSigningInAgain() throws Exception {
        ISmsSyncService service = mHarness.manager.getService(ISmsSyncService.class);
        sms(1, "2125550100", 1, "hello", 1000);
        sms(2, "2125550199", 1, "other", 2000);
        // Clears the chosen numbers before signing in again. drainEvents then waits until the
        // service's event thread has handled the sign-in events, so the next call sees their
        // effect.
        service.setBackupPersons(ACCOUNT, null);
        mHarness.host.signIn(ACCOUNT);
        mHarness.drainEvents();

        // leaving one number out adds none: the other was included already
        service.setBackupPersons(ACCOUNT, new String[] {"2125550199"});
        assertTrue(SmsDataProcessor.sTempNumbers.isEmpty());
    }

    @Test
    public void callLogUploadedAndReadBack() throws Exception {
        ICalllogSyncService service = mHarness.manager.getService(ICalllogSyncService.class);
        // The first call is incoming, with a cached name and numbertype 2. The second is missed,
        // lasting 0 seconds, with no name.
        mHarness.insert(CallLog.Calls.CONTENT_URI, "number", "10086", "date", 5000, "duration", 30, "type",
                CallLog.Calls.INCOMING_TYPE, "name", "Operator", "numbertype", 2);
        mHarness.insert(CallLog.Calls.CONTENT_URI, "number", "10010", "date", 6000, "duration", 0, "type",
                CallLog.Calls.MISSED_TYPE, "numbertype", 1);

        assertEquals(SyncErrorCode.SYNC_OK, call(cb -> service.uploadCallLogDiffAsync(ACCOUNT, cb)).getErrorCode());

        @SuppressWarnings("unchecked")
        ArrayList<DeviceData> devices = (ArrayList<DeviceData>) call(
                cb -> service.getAccountDevicesAsync(ACCOUNT, cb)).getSyncResult();
        assertEquals(1, devices.size());
        // The single device's sid, parsed as an int, selects that device's logs in the read below.
        int sid = Integer.parseInt(devices.get(0).getSid());

        service.beginCalllogPaging(ACCOUNT);
        // Type 1 is CallLog.Calls.INCOMING_TYPE, so only the first call comes back.
        @SuppressWarnings("unchecked")
        ArrayList<CalllogItem> incoming = (ArrayList<CalllogItem>) call(
                cb -> service.getCloudCallLogAsync(ACCOUNT, sid, 1, cb)).getSyncResult();
        assertEquals(1, incoming.size());
        assertEquals("10086", incoming.get(0).getNumber());
        assertEquals(5000, (long) incoming.get(0).getDate());
        assertEquals(2, incoming.get(0).getNumberType().intValue());
    }

    @Test
    public void cloudCallLogPagesFollowTheirCursor() throws Exception {
        ICalllogSyncService service = mHarness.manager.getService(ICalllogSyncService.class);
        // Makes 51 missed calls dated 1000 to 1050, numbered "1000" to "10050".
        for (int i = 0; i < 51; i++) {
            mHarness.insert(CallLog.Calls.CONTENT_URI, "number", "100" + i, "date", 1000 + i, "duration", 0,
                    "type", CallLog.Calls.MISSED_TYPE);
        }
        call(cb -> service.uploadCallLogDiffAsync(ACCOUNT, cb));

        service.beginCalllogPaging(ACCOUNT);
        // Pages hold 50 calls and run newest first. The first page covers dates 1050 down to 1001,
        // and the second holds the one call left, date 1000.
        assertEquals(50, missed(service).size());
        ArrayList<CalllogItem> last = missed(service);
        assertEquals(1, last.size());
        assertEquals(1000, (long) last.get(0).getDate());
        // Beginning again restarts at the newest call, i = 50, whose number is "10050".
        service.beginCalllogPaging(ACCOUNT);
        assertEquals("10050", missed(service).get(0).getNumber());
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<CalllogItem> missed(ICalllogSyncService service) throws Exception {
        // Type 3 is CallLog.Calls.MISSED_TYPE; -1 stands where callLogUploadedAndReadBack passes a
        // device sid.
        return (ArrayList<CalllogItem>) call(cb -> service.getCloudCallLogAsync(ACCOUNT, -1, 3, cb)).getSyncResult();
    }
}
