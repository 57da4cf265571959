/*
 * Moves call log and SMS data between the device and the cloud for one backup instance. To upload,
 * a data processor builds the local diff since a given ID, a JSON writer helper saves it to a
 * file, and the instance's data handler (cast to CommSyncHandler) sends that file. StatusCache
 * timestamps advance only after a successful upload. Cloud queries first turn the LOCAL_DEVICE
 * marker into a source ID from beginRequest. Failures are caught and printed, and callers receive
 * null or -1 instead of an exception.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;
import android.text.TextUtils;

import cn.sybedor.android.sdk.model.sync.DeviceData;
import cn.sybedor.android.service.backup.common.BaseBackupInstance;
import cn.sybedor.android.service.backup.common.IBackupInstance;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncStatus;
import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;
import cn.sybedor.android.service.impl.KscSyncCalllogService;
import cn.sybedor.android.service.impl.KscSyncSmsService;
import cn.sybedor.android.utils.MoreCloseables;

import java.util.ArrayList;
import java.util.HashMap;

public class CommSyncEngine {
    /**
     * Context shared by all four helpers created in the constructor; the same instance is also
     * passed to each per-upload writer helper.
     */
    Context mContext;
    /**
     * Supplies the data handler that every network call goes through; each use casts it to
     * CommSyncHandler, so a different handler type makes those calls fail inside their try blocks.
     */
    IBackupInstance mBackupInstance;
    CalllogDataProcessor mCalllogDataProcessor;
    CalllogJsonReaderHelper mCalllogJsonReaderHelper;
    SmsDataProcessor mSmsDataProcessor;
    SmsJsonReaderHelper mSmsJsonReaderHelper;
    
    /**
     * Marker source ID: when a caller passes "-1", getNewestCalllog and getLocalDeviceID replace
     * it with a newly requested source from beginRequest rather than using it as a server ID.
     */
    static final String LOCAL_DEVICE = "-1";
    
    public CommSyncEngine(Context context, BaseBackupInstance instance) {
        super();
        this.mContext = context;
        this.mBackupInstance = instance;
        mCalllogDataProcessor = new CalllogDataProcessor(mContext);
        mCalllogJsonReaderHelper = new CalllogJsonReaderHelper(mContext);
        mSmsDataProcessor = new SmsDataProcessor(mContext);
        mSmsJsonReaderHelper = new SmsJsonReaderHelper(mContext);
    }
    
    /**
     * Asks the handler to register a source with an empty uuid and returns the ID the server
     * assigns. Returns null on any failure, including a ClassCastException from the handler cast.
     */
    public String beginRequest() {
        String source = null;
        try {
            CommSyncHandler dataHandler = (CommSyncHandler) mBackupInstance.getDataHandler();
            source = dataHandler.beginRequest("");
        }catch(Exception e) {
            e.printStackTrace();
        }
        return source;
    }
    
    /**
     * Returns false for any source; the argument is not read.
     */
    public Boolean commit(String source) {
        Boolean success = false;
        return success;
    }
    
    /**
     * Returns the number of call log entries in the diff after previousID, or -1 when no diff
     * object is produced or any later step throws, including a negative result from the handler.
     */
    public int uploadCalllogDiff(Long previousID, final String source) {
        CalllogData calllog = mCalllogDataProcessor.getCalllogDiff(previousID, false, -1);
        if (calllog == null) {
            return -1;
        }
        CommSyncOperator operator = KscSyncCalllogService.getSubService().getCommOperator();
        CalllogJsonWriterHelper helper = null;
        int count = -1;
        // Two progress ticks on this path: one before the JSON file is written and one after.
        operator.dispatchProgress();
        // The count is taken before writing, so an empty list still produces a file and an upload,
        // and 0 is returned if those succeed.
        count = calllog.getCalllogs().size();
        try {
            helper = new CalllogJsonWriterHelper(mContext);
            helper.write(calllog, source);
            operator.dispatchProgress();
            CommSyncHandler dataHandler = (CommSyncHandler) mBackupInstance.getDataHandler();
            if (dataHandler.uploadCalllogDiff(source, helper.getJsonFile()) < 0) {
                throw new Exception("call log upload failed");
            }
            // Follows the same watermark rule as the SMS path, using the processor's last synced
            // call log date.
            if (calllog.getCalllogs().size() > 0) StatusCache.setCalllogTimestamp(mCalllogDataProcessor.getLastSyncedCallLogDate());
            helper.close();
        }catch(Exception e){
            e.printStackTrace();
            // Covers failures both before and after the helper was created; resetting count keeps
            // the caller from treating a failed upload as a partial success.
            MoreCloseables.closeQuietly("CommSyncEngine", helper);
            count = -1;
        }
        return count;
    }
    
    /**
     * A null source throws inside the try and gives null. The type is passed through unchanged,
     * and the handler only recognises 1, 2 and 3.
     */
    public CalllogData getNewestCalllog(String source, int type) {
        CalllogData calllog = null;
        try {
            if (source.equals(LOCAL_DEVICE)) source = beginRequest();
            if (!TextUtils.isEmpty(source)) {
                CommSyncHandler dataHandler = (CommSyncHandler) mBackupInstance.getDataHandler();
                calllog = dataHandler.getNewestCalllog(source, type);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return calllog;
    }
    
    /**
     * Returns the number of messages uploaded (sms.size(), not the thread count), 0 when there are
     * no threads, or -1 when no diff is built or any step fails.
     */
    public int uploadSmsDiff(long previousID, final String source) {
        SmsData sms = mSmsDataProcessor.getSmsDiff(previousID);
        if (sms == null) {
            return -1;
        }
        CommSyncOperator operator = KscSyncSmsService.getSubService().getCommOperator();
        SmsJsonWriterHelper helper = null;
        int count = -1;
        operator.dispatchProgress();
        // The empty case sends three progress ticks in total, the same as a full upload (106, 119,
        // 124), so progress counting stays consistent. It skips the file and the network call and
        // runs the same temp-state cleanup as a success.
        if (sms.getThreads().size() == 0) {
            operator.dispatchProgress();
            operator.dispatchProgress();
            count = 0;
            LocalDatabaseProcessor.getInstance().setValue("sms_temp_threads", (String) null);
            if(mSmsDataProcessor.sTempNumbers != null) mSmsDataProcessor.sTempNumbers.clear();
            return count;
        }
        count = sms.size();
        try {
            helper = new SmsJsonWriterHelper(mContext);
            helper.write(sms, source);
            operator.dispatchProgress();
            CommSyncHandler dataHandler = (CommSyncHandler) mBackupInstance.getDataHandler();
            if (dataHandler.uploadSmsDiff(source, helper.getJsonFile()) < 0) {
                throw new Exception("SMS upload failed");
            }
            operator.dispatchProgress();
            // The SMS watermark moves only after the upload succeeds and only when the diff was
            // non-empty.
            if (sms.size() > 0) StatusCache.setSmsTimestamp(mSmsDataProcessor.getLastSmsDate());
            helper.close();
            // The "sms_temp_threads" value and sTempNumbers are cleared only after a successful
            // upload; on failure the catch leaves them as they are.
            LocalDatabaseProcessor.getInstance().setValue("sms_temp_threads", (String) null);
            if(mSmsDataProcessor.sTempNumbers != null) mSmsDataProcessor.sTempNumbers.clear();
        }catch(Exception e) {
            e.printStackTrace();
            MoreCloseables.closeQuietly("CommSyncEngine", helper);
            count = -1;
        }
        return count;
    }
    
    /**
     * Returns the cloud thread list for the source, or null when the resolved source is empty or
     * the request fails.
     */
    public SmsData getCloudSmsThreadsDigest(String source) {
        SmsData sms = null;
        try {
            String realSource = getLocalDeviceID(source);
            if (!TextUtils.isEmpty(realSource)) {
                CommSyncHandler dataHandler = (CommSyncHandler) mBackupInstance.getDataHandler();
                sms = dataHandler.getThreads(realSource);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return sms;
    }
    
    /**
     * threadID is forwarded as a string; the handler receives the arguments in the order
     * (threadID, realSource).
     */
    public SmsThread getCloudSmsThreadDetail(String sourceID, String threadID) {
        SmsThread sms = null;
        try {
            String realSource = getLocalDeviceID(sourceID);
            if (!TextUtils.isEmpty(realSource)) {
                CommSyncHandler dataHandler = (CommSyncHandler) mBackupInstance.getDataHandler();
                sms = dataHandler.getSms(threadID, realSource);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return sms;
    }
    
    /**
     * Starts the local thread digest from 0L.
     */
    public SmsData getLocalSmsThreadsDigest() {
        return mSmsDataProcessor.getThreadsDigest(0L);
    }
    
    /**
     * Integer.parseInt runs outside any try, so a non-numeric threadID throws
     * NumberFormatException to the caller. The single thread is wrapped in a new SmsData keyed by
     * its integer ID; for example, "12" becomes key 12.
     */
    public SmsData getLocalSmsThreadDetail(String threadID) {
        SmsThread smsthread = mSmsDataProcessor.getThreadDetail(Integer.parseInt(threadID));
        SmsData sms = new SmsData(mContext);
        sms.getThreadMap().put(Integer.parseInt(threadID), smsthread);
        return sms;
    }
    
    public HashMap<String, Integer> getAllSmsThreads() {
        return mSmsDataProcessor.getAllThreads();
    }
    
    /**
     * Fills only the cloud fields of SyncStatus. Returns null when the source resolves to empty or
     * anything throws. mCloudTotalCount can still be -1 when the handler itself fails.
     */
    public Object getCloudCalllogCount(String source) {
        SyncStatus status = null;
        try {
            String realSource = getLocalDeviceID(source);
            if (!TextUtils.isEmpty(realSource)) {
                status = new SyncStatus();
                status.mCloudDiffCount = 0;
                status.mCloudTotalCount = 0;
                CommSyncHandler dataHandler = (CommSyncHandler) mBackupInstance.getDataHandler();
                status.mCloudTotalCount = dataHandler.getCalllogTotalCount(realSource);
            }
        }catch(Exception e) {
            e.printStackTrace();
            status = null;
        }
        return status;
    }
    
    /**
     * The processor fills the local diff and total counts, measured from the cached call log
     * timestamp, into the zeroed status object.
     */
    public Object getLocalCalllogCount() {
        SyncStatus status = null;
        try {
            status = new SyncStatus();
            status.mLocalDiffCount = 0;
            status.mLocalTotalCount = 0;
            mCalllogDataProcessor.getCalllogDiffCount(StatusCache.getCalllogTimestamp(), status);
        }catch(Exception e){
            e.printStackTrace();
            status = null;
        }
        return status;
    }
    
    /**
     * Unlike the call log version, an exception yields a status with mCloudTotalCount -2 instead
     * of null. Callers can therefore tell apart an empty source (null), a handler failure (-1) and
     * a thrown exception (-2).
     */
    public Object getCloudSMSCount(String source) {
        SyncStatus status = new SyncStatus();
        try {
            String realSource = getLocalDeviceID(source);
            if (!TextUtils.isEmpty(realSource)) {
                status.mCloudDiffCount = 0;
                status.mCloudTotalCount = 0;
                CommSyncHandler dataHandler = (CommSyncHandler) mBackupInstance.getDataHandler();
                status.mCloudTotalCount = dataHandler.getSmsTotalCount(realSource);
            } else {
                status = null;
            }
        }catch(Exception e){
            status.mCloudTotalCount = -2;
            e.printStackTrace();
        }
        return status;
    }
    
    /**
     * Same pattern as getLocalCalllogCount, with the count measured from the cached SMS timestamp.
     */
    public Object getLocalSMSCount() {
        SyncStatus status = null;
        try {
            status = new SyncStatus();
            status.mLocalDiffCount = 0;
            status.mLocalTotalCount = 0;
            mSmsDataProcessor.getSmsDiffCount(StatusCache.getSmsTimestamp(), status);                
        }catch(Exception e) {
            e.printStackTrace();
            status = null;
        }
        return status;
    }
    
    /**
     * Reads the whole local call log from ID 0, filtered by type. Exceptions are not caught here.
     */
    public Object getLocalCalllog(int type) {
        return mCalllogDataProcessor.getCalllogDiff(0L, false, type);
    }
    
    /**
     * Returns deviceID unchanged unless it is the marker. Each marker call requests a new source,
     * so two calls can produce different IDs. A null deviceID throws, which the callers' try
     * blocks catch.
     */
    String getLocalDeviceID(String deviceID) {
        if (deviceID.equals(LOCAL_DEVICE)){
            deviceID = beginRequest();
        }
        return deviceID;
    }
    
    /**
     * Returns null when the handler cast fails; otherwise returns whatever the handler gives back.
     */
    public ArrayList<DeviceData> getAccountDevices() {
        ArrayList<DeviceData> devices = null;
        try {
            CommSyncHandler dataHandler = (CommSyncHandler) mBackupInstance.getDataHandler();
            devices = dataHandler.getDevices();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return devices;
    }
    
    
}
