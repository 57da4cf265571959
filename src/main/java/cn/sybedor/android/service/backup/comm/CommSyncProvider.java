/*
 * Exposes call log and SMS backup operations by forwarding each call to a CommSyncEngine built
 * from the context and the current backup instance. beginRequest returns a string, and the upload,
 * cloud query and commit methods each take an sid string. Diff uploads take their starting
 * timestamps from StatusCache. The two setting methods write call log preferences both to
 * SyncEnvironment and to the local database processor.
 */
package cn.sybedor.android.service.backup.comm;

import android.content.Context;

import cn.sybedor.android.service.backup.common.BaseBackupDataProvider;
import cn.sybedor.android.service.backup.common.BaseBackupInstance;
import cn.sybedor.android.service.backup.common.IBackupInstance;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data provider for communication backup service
 * @see BaseBackupDataProvider
 *
 */
public class CommSyncProvider extends BaseBackupDataProvider {
    
    private static final String TAG = "CommBackup";

	/**
	 * Kept so init can build a fresh engine with the same context.
	 */
	private Context mContext;
	CommSyncEngine mCommSyncEngine;
	
	public CommSyncProvider(Context context) {
		super();
		mContext = context;
		// Built with mInstance as it stands right after super(); init replaces this engine with
		// one built from the instance passed in.
		mCommSyncEngine = new CommSyncEngine(mContext, mInstance);
	}
	
	@Override
	public void init(IBackupInstance instance) {
		mInstance = (BaseBackupInstance)instance;	
		// The existing engine was constructed with the previous instance, so it is rebuilt to pass
		// the new one.
		mCommSyncEngine = new CommSyncEngine(mContext, mInstance);
		// Each init starts with an empty handler list, dropping any handlers registered before.
		mHandlers = new ArrayList<>();
	}

	@Override
	public void writeData(Object type, Object data, Object... args) {
		// The extra args are not forwarded; only type and data reach the base implementation.
		super.writeData(type, data);
	}	

	public String beginRequest() {
		return mCommSyncEngine.beginRequest();
	}
	
	public Boolean commit(String sid) {
		return mCommSyncEngine.commit(sid);
	}
	
    public int uploadCalllogDiff(String sid) {
    	// The diff starts at whatever call log timestamp StatusCache last stored.
    	return mCommSyncEngine.uploadCalllogDiff(StatusCache.getCalllogTimestamp(),sid);
    }
    
    public CalllogData getNewestCalllog(String sid, int count) {
    	return mCommSyncEngine.getNewestCalllog(sid, count);
    }
    
    public int uploadSmsDiff(String sid) {
    	return mCommSyncEngine.uploadSmsDiff(StatusCache.getSmsTimestamp(),sid);
    }
    
    public SmsData getCloudSmsThreadsDigest(String sid) {
    	return mCommSyncEngine.getCloudSmsThreadsDigest(sid);
    }
    
    public Object getLocalSmsThreadsDigest() {
    	return mCommSyncEngine.getLocalSmsThreadsDigest();
    }
    
    public Object getCloudSmsThreadDetail(String sid, String since) {
    	return mCommSyncEngine.getCloudSmsThreadDetail(sid,since);
    }
    
    public Object getLocalSmsThreadDetail(String since) {
    	return mCommSyncEngine.getLocalSmsThreadDetail(since);
    }
    
    public HashMap<String, Integer>  getAllSmsThreads() {
    	return mCommSyncEngine.getAllSmsThreads();
    }
    
    public Object getAccountDevices() {
    	return mCommSyncEngine.getAccountDevices();
    }
    
    public Object getCloudCalllogCount(String device) {
    	return mCommSyncEngine.getCloudCalllogCount(device);
    }
    
    public Object getLocalCalllogCount() {
    	return mCommSyncEngine.getLocalCalllogCount();
    }
    
    public Object getCloudSMSCount(String device) {
    	return mCommSyncEngine.getCloudSMSCount(device);
    }
    
    public Object getLocalSMSCount() {
    	return mCommSyncEngine.getLocalSMSCount();
    }
    
    public Object getLocalCalllog(int limit) {
    	return mCommSyncEngine.getLocalCalllog(limit);
    }
    
	public void setBackupWifiOnly(boolean isWifiOnly) {
		// Applies the call log Wi-Fi-only flag to SyncEnvironment and saves it under the
		// calllog_onlywifi key.
		SyncEnvironment.setCalllogWifiOnly(isWifiOnly);	
		LocalDatabaseProcessor.getInstance().setOnlyWifi("calllog_onlywifi",isWifiOnly);
	}

	public void setBackupAutomatically(boolean isAuto) {
		// Same pattern as the Wi-Fi setting, saved under the calllog_auto key.
		SyncEnvironment.setCalllogAuto(isAuto);
		LocalDatabaseProcessor.getInstance().setAutoBackup("calllog_auto",isAuto);
	}
    
}
