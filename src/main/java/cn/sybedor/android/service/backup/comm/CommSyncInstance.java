/*
 * Exposes comm backup as numbered commands. The constructor casts the context to KscService to
 * build a CommSyncHandler, creates a CommSyncProvider, registers both with the base class through
 * initBackupInstance, and stores itself as the static instance. fire casts the provider and sends
 * each code to one provider method, converting parameters with toString. Codes it does not handle
 * go to the base class's fire. A static CommStatus is shared by every caller of getSyncStatus.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;
import android.util.Log;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.backup.common.BaseBackupInstance;

public class CommSyncInstance extends BaseBackupInstance {
    private static final String TAG = "CommSyncInstance";

    /**
     * fire handles codes 201 to 216 itself, plus the literal settings codes 1 and 2.
     */
    public static final int BEGIN_REQUEST = 201;
    public static final int COMMIT = 202;
    public static final int UPLOAD_CALLLOG_DIFF = 203;
    public static final int GET_CLOUD_CALLLOG = 204;
    public static final int GET_CLOUD_CALLLOG_COUNT = 205;
    public static final int GET_LOCAL_CALLLOG = 206;
    public static final int GET_LOCAL_CALLLOG_COUNT = 207;
    public static final int UPLOAD_SMS_DIFF = 208;
    public static final int GET_LOCAL_SMS_THREADS_DIGEST = 209;
    public static final int GET_CLOUD_SMS_THREADS_DIGEST = 210;
    public static final int GET_CLOUD_SMS_THREAD_DETAIL = 211;
    public static final int GET_ACCOUNT_DEVICES = 212;
    public static final int GET_LOCAL_SMS_THREAD_DETAIL = 213;
    public static final int GET_CLOUD_SMS_COUNT = 214;
    public static final int GET_LOCAL_SMS_COUNT = 215;
    public static final int GET_ALL_THREADS = 216;

    private Context mContext;
    /**
     * Set both by the constructor and by getInstance, so it holds whichever instance was
     * constructed last.
     */
    private static CommSyncInstance mInstance = null;
    private static CommStatus mCommStatus = new CommStatus();
    
    
    /**
     * The context must be a KscService, or the cast throws ClassCastException. The handler and
     * provider must be assigned before initBackupInstance receives them.
     */
    public CommSyncInstance(Context context) {
        mContext = context;
        mHandler = new CommSyncHandler((KscService) mContext);
        mProvider = new CommSyncProvider(mContext);
        initBackupInstance(mProvider, mHandler, null);
        mInstance = this;
    }

    @Override
    public Object fire(int code, Object... parameters) {
        Object result = null;
        Log.i(TAG, "fire:" + code);
        CommSyncProvider syncProvider = (CommSyncProvider) mProvider;
        switch (code) {
        case 1: // backup over Wi-Fi only
            // parseBoolean gives true only for "true" in any letter case; any other text gives
            // false. A missing or null parameter throws.
            syncProvider.setBackupWifiOnly(Boolean.parseBoolean(parameters[0].toString()));
            break;
        case 2: // automatic backup
            syncProvider.setBackupAutomatically(Boolean.parseBoolean(parameters[0].toString()));
            break;
        case BEGIN_REQUEST:
            result = syncProvider.beginRequest();
            break;
        case COMMIT:
            result = syncProvider.commit(parameters[0].toString());
            break;
        case UPLOAD_CALLLOG_DIFF:
            result = syncProvider.uploadCalllogDiff(parameters[0].toString());
            break;
        case GET_CLOUD_CALLLOG:
            // The second parameter must be an Integer object because of the cast, whereas
            // GET_LOCAL_CALLLOG parses text and accepts either an Integer or a string such as "2".
            result = syncProvider.getNewestCalllog(parameters[0].toString(), (Integer) parameters[1]);
            break;
        case GET_CLOUD_CALLLOG_COUNT:
            result = syncProvider.getCloudCalllogCount(parameters[0].toString());
            break;
        case GET_LOCAL_CALLLOG:
            result = syncProvider.getLocalCalllog(Integer.parseInt(parameters[0].toString()));
            break;                
        case GET_LOCAL_CALLLOG_COUNT:
            result = syncProvider.getLocalCalllogCount();
            break;
        case UPLOAD_SMS_DIFF:
            result = syncProvider.uploadSmsDiff(parameters[0].toString());
            break;
        case GET_LOCAL_SMS_THREADS_DIGEST:
            result = syncProvider.getLocalSmsThreadsDigest();
            break;
        case GET_CLOUD_SMS_THREADS_DIGEST:
            result = syncProvider.getCloudSmsThreadsDigest(parameters[0].toString());
            break;
        case GET_CLOUD_SMS_THREAD_DETAIL:
            result = syncProvider.getCloudSmsThreadDetail(parameters[0].toString(), parameters[1].toString());
            break;
        case GET_ACCOUNT_DEVICES:
            result = syncProvider.getAccountDevices();
            break;
        case GET_LOCAL_SMS_THREAD_DETAIL:
            result = syncProvider.getLocalSmsThreadDetail(parameters[0].toString());
            break;
        case GET_CLOUD_SMS_COUNT:
            result = syncProvider.getCloudSMSCount(parameters[0].toString());
            break;
        case GET_LOCAL_SMS_COUNT:
            result = syncProvider.getLocalSMSCount();
            break;
        case GET_ALL_THREADS:
            result = syncProvider.getAllSmsThreads();
            break;
        default:
            // Unknown codes get the base class's result.
            result = super.fire(code, parameters);
        }
        return result;
    }

    public static CommStatus getSyncStatus() {
        return mCommStatus;
    }
    
    /**
     * The context is used only when no instance exists yet; later calls return the existing one
     * and ignore the argument.
     */
    public static CommSyncInstance getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CommSyncInstance(context);
        }
        return mInstance;
    }
    
}
