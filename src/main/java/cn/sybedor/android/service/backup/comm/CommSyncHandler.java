/*
 * Performs the network side of call log and SMS backup. Most methods get a SyncOAuthApi for the
 * current account through getApi on each call and use it to register sources, upload JSON files,
 * fetch threads, messages and call logs, and read totals. The two diff-count methods instead fill
 * a JSON template and POST it directly to a fixed host through HttpUtil, returning the raw
 * HttpResponse. Read positions for cloud queries come from StatusCache.
 */
package cn.sybedor.android.service.backup.comm;

import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.sdk.internal.OAuthApi;
import cn.sybedor.android.sdk.model.sync.DeviceData;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.backup.common.BaseBackupDataHandler;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncOAuthApi;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.utils.HttpUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

/**
 * Wraps SyncOAuthApi. Most methods swallow exceptions and return -1 or null, so a failed
 * request looks the same as missing data. When getApi returns null, the resulting
 * NullPointerException is swallowed the same way.
 */
public class CommSyncHandler extends BaseBackupDataHandler {
    static final String TAG = "CommSyncHandler";
    
    /**
     * The endpoint name is appended directly, so this base must end with "/".
     */
    private static final String HOST_NAME = "https://contactapi.example/contactsvr/";
    private static final String GET_SMS_DIFF_COUNT = "getSmsNewCount";
    /**
     * Filled in the order token, previous id, source. previous_id and sid are inserted without
     * quotes and must already be JSON literals; token "t", preID "5" and source "9" give
     * {"access_token":"t","previous_id":5,"sid":9}.
     */
    private static final String GET_SMS_DIFF_COUNT_TEMPLATE = "{\"access_token\":\"%s\",\"previous_id\":%s,\"sid\":%s}";
    private static final String GET_CALLLOG_DIFF_COUNT = "getCallLogNewCount";
    private static final String GET_CALLLOG_DIFF_COUNT_TEMPLATE = "{\"access_token\":\"%s\",\"previous_id\":%s,\"sid\":%s}";

    KscService mService;

    public CommSyncHandler(KscService serv) {
        this.mService = serv;
    }

    /**
     * Looked up again on every call, so each request uses whichever account is current at that
     * moment. Returns a new wrapper each time.
     */
    SyncOAuthApi getApi() {
        KscAccountService serv = (KscAccountService) mService
                .getSubService("account");

        OAuthApi api = serv.getApi(serv.getCurrentAccount());
        return api == null ? null : new SyncOAuthApi(api);
    }

    /**
     * Returns the server-assigned source ID, or null after logging the failure.
     */
    public String beginRequest(String uuid) {
        String source = null;
        try {
            SyncOAuthApi api = getApi();
            source = api.addSource(uuid);
        } catch (Exception e) {
            Log.e(TAG, "addSource failed", e);
        }
        return source;
    }
    
    /**
     * Failures are not logged; the method simply returns null.
     */
    public ArrayList<DeviceData> getDevices() {
        ArrayList<DeviceData> devices = null;
        try {
            SyncOAuthApi api = getApi();
            devices = api.getSource();
        } catch (Exception e) {
        }
        return devices;
    }

    /**
     * Returns -1 without any network call when source is empty or file is null. Otherwise returns
     * the API's count, or -1 if it throws.
     */
    public int uploadCalllogDiff(String source, File file) {
        int count = -1;
        if (TextUtils.isEmpty(source) || file == null) {
            Log.e(TAG, "上传通话参数错误 " + source);
            return count;
        }
        try {
            SyncOAuthApi api = getApi();
            count = api.addCalllogs(source, file);
        }catch(Exception e) {
            Log.e(TAG, "addCalllogs failed", e);
        }
        return count;
    }

    /**
     * A stored call log ID of 0 is treated as unset and replaced by Long.MAX_VALUE before the
     * query. A type other than 1, 2 or 3 matches no case and returns null without logging.
     */
    public CalllogData getNewestCalllog(String source, int type) {
        CalllogData calllog = null;
        long previousID = StatusCache.getCalllogID();
        try {
            if (previousID == 0L) {
                previousID = Long.MAX_VALUE;
            }
            SyncOAuthApi api = getApi();
            switch(type) {
            case 1:
                calllog = api.getIncomingCallLogs(source, previousID);
                break;
            case 2:
                calllog = api.getOutgoingCallLogs(source, previousID);
                break;
            case 3:
                calllog = api.getMissedCallLogs(source, previousID);
                break;
            }
        } catch (Exception e) {
            Log.e(TAG, "getNewestCalllog failed", e);
        }
        return calllog;
    }

    /**
     * Same argument checks and -1 convention as uploadCalllogDiff.
     */
    public int uploadSmsDiff(String source, File file) {
        int count = -1;
        if (TextUtils.isEmpty(source) || file == null) {
            Log.e(TAG, "上传短信参数错误 " + source);
            return count;
        }
        try {
            SyncOAuthApi api = getApi();
            count = api.addSms(source, file);
        }catch(Exception e) {
            Log.e(TAG, "addSms failed", e);
        }
        return count;
    }

    public SmsData getThreads(String source) {
        SmsData smsdata = null;
        try {
            SyncOAuthApi api = getApi();
            // Unlike getSms and getNewestCalllog, the cached thread ID is passed as is, with no
            // mapping from 0.
            smsdata = api.getThreads(source, StatusCache.getSmsThreadID());
        }catch(Exception e) {
        }
        return smsdata;
    }

    public SmsThread getSms(String threadID, String source) {
        long smsID = StatusCache.getSmsID();
        // Same mapping as in getNewestCalllog: 0 means no stored SMS ID, so the query uses
        // Long.MAX_VALUE.
        if (smsID == 0L) {
            smsID = Long.MAX_VALUE;
        }
        SmsThread threads = null;
        try {
            SyncOAuthApi api = getApi();
            threads = api.getSms(source, threadID, smsID);
        } catch (Exception e) {
        }
        return threads;
    }

    public HttpResponse getSmsDiffCount(String token, String preID, String source) {
        String url = HOST_NAME + GET_SMS_DIFF_COUNT;
        String jsonString = String.format(GET_SMS_DIFF_COUNT_TEMPLATE, token, preID, source);
        // getBytes() uses the platform default charset. A null result means the POST threw.
        return this.sendCommonRequest(url, jsonString.getBytes());
    }
    
    /**
     * Returns -1 on any failure, the same value as when the API call never completes.
     */
    public int getSmsTotalCount(String source) {
        int count = -1;
        try {
            SyncOAuthApi api = getApi();
            count = api.getSmsTotalCount(source);
        }catch(Exception e) {
        }
        return count;
    }

    public HttpResponse getCalllogDiffCount(String token, String preID, String source) {
        String url = HOST_NAME + GET_CALLLOG_DIFF_COUNT;
        String jsonString = String.format(GET_CALLLOG_DIFF_COUNT_TEMPLATE, token, preID, source); 
        return this.sendCommonRequest(url, jsonString.getBytes());
    }
    
    public int getCalllogTotalCount(String source) {
        int count = -1;
        try {
            SyncOAuthApi api = getApi();
            count = api.getCallLogTotalCount(source);
        }catch(Exception e) {
        }
        return count;
    }
    
    /**
     * Returns null when HttpUtil throws; the exception is only printed.
     */
    private HttpResponse sendCommonRequest(String url, byte[] bytes) {
        HttpResponse response = null;
        try {
            response = HttpUtil.postData(url, bytes);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Streaming variant of the method above; length is passed to HttpUtil with the stream.
     */
    private HttpResponse sendCommonRequest(String url, InputStream in, int length) {
        HttpResponse response = null;
        try {
            response = HttpUtil.postStream(url, in, length);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return response;
    }
    
}
