/*
 * Exposes SMS backup and browsing over a binder interface and runs the slow work on a private
 * background thread. onCreate registers for account events and the auto-sync action, then init
 * builds one CommSyncOperator and a HandlerThread with an SmsSyncHandler bound to it. Most async
 * requests pass a callback and current-account check, become a SyncOperation tagged with a message
 * code, and are queued; doOperation later picks the matching CommSyncOperator call on the
 * background thread. A login or account switch copies that account's stored settings and number
 * lists into static fields of SyncEnvironment, StatusCache and SmsDataProcessor. Every binder
 * method uses mSmsOperator or mHandler, so calls are only valid between init and destory.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.KscServiceDefine;
import cn.sybedor.android.service.aidl.ISmsSyncService;
import cn.sybedor.android.service.aidl.ISyncOperationCallback;
import cn.sybedor.android.service.backup.comm.CommSyncInstance;
import cn.sybedor.android.service.backup.comm.CommSyncOperator;
import cn.sybedor.android.service.backup.comm.SmsDataProcessor;
import cn.sybedor.android.service.backup.common.AutoBackupReceiver;
import cn.sybedor.android.service.backup.common.OperationResult;
import cn.sybedor.android.service.backup.common.StatusCache;
import cn.sybedor.android.service.backup.common.SyncEnvironment;
import cn.sybedor.android.service.backup.common.SyncErrorCode;
import cn.sybedor.android.service.backup.common.SyncHandler;
import cn.sybedor.android.service.backup.common.SyncOperation;
import cn.sybedor.android.service.backup.common.SyncOperator;
import cn.sybedor.android.service.backup.contact.LocalDatabaseProcessor;

import java.util.HashMap;

/**
 * Binder calls land here and are either answered at once through mSmsOperator or handed to
 * SmsSyncHandler; the constructor also publishes the instance through sSubService.
 */
public class KscSyncSmsService extends ISmsSyncService.Stub implements IKscService, KscServiceDefine,IAccountServiceDef {
	
	
	/*
     * handler消息 
     * */
    private static final int MSG_GET_LOCAL_SMS_THREADS_DIGEST       =1001;//获取本地短信分类摘要列表
    private static final int MSG_GET_LOCAL_SMS_THREAD_DETAIL        =1002;//获取本地某一分类的详细列表
    private static final int MSG_UPLOAD_SMS_DIFF                    =1003;//备份短信到云端
    private static final int MSG_GET_CLOUD_SMS_THREADS_DIGEST       =1004;//获取云端短信分类摘要列表
    private static final int MSG_GET_CLOUD_SMS_THREAD_DETAIL        =1005;//获取云端某一分类的详细列表
    private static final int MSG_GET_ACCOUNT_DEVICES                =1006;//获取账号拥有的设备列表
    private static final int MSG_GET_SYNC_STATUS                    =1007;//获取短信备份状态
    private static final int MSG_UPLOAD_SMS_DIFF_AUTO               =1008;//自动备份
    
    /*
     * Intent 或 Bundel用到的所有KEY
     * */
    public static final String PARAM1                               ="p1";
    /**
     * PARAM1 carries sid for the cloud requests but threadId for the local detail request; PARAM2
     * is only used for threadId in the cloud detail request.
     */
    public static final String PARAM2                               ="p2";

    /**
     * Name given to the HandlerThread that init starts; every doOperation call runs on it.
     */
    private static final String CONYACT_THREAD_NAME                 ="SMS_SYNC_THREAD";
    
    public static final int SMS_RECEIVE                             =1;
    public static final int SMS_SEND                                =2;
    
    /**
     * Set by the constructor, so it refers to the most recently constructed instance;
     * getSubService returns it to outside code.
     */
    static KscSyncSmsService sSubService  = null;
    
    /**
     * The KscService passed to the constructor; onCreate, onDestroy and getAccount cast it back to
     * reach listener registration and the account sub-service.
     */
    Context mContext                =null;
    /**
     * mHandler is always built on mThread's looper in init, so the two are replaced together.
     */
    SmsSyncHandler mHandler;
    HandlerThread mThread;
    /**
     * Both are created in init only while mSmsOperator is null and are nulled together by destory.
     */
    CommSyncInstance mCommSyncInstance                               =null;
    
    CommSyncOperator mSmsOperator                                       =null;
    
    /**
     * Only stores references; listeners, thread and operator are set up later in onCreate.
     */
    public KscSyncSmsService(KscService service) {
        mContext    =service;
        sSubService = this;
    }
    
    /**
     * Names the account sub-service, which getAccount later looks up through getSubService and
     * casts.
     */
    public static String[] getDepends() {
        return new String[] { "account" };
    }
     
    @Override
    public void onCreate() {
        // Every event registered here is handled in onReceiveEvent and unregistered again in
        // onDestroy.
        KscService serv = (KscService)mContext;
        serv.registerEventListener("IAccountService.LOGINED", this);
        serv.registerEventListener("IAccountService.LOGOUT", this);
        serv.registerEventListener("IAccountService.EXPIRED", this);
        serv.registerEventListener("IAccountService.CURRENT_CHANGED",this);
        serv.registerEventListener("IAccountService.DELETE", this );
         
        serv.registerActionListener("autosync.action.sms",this);
        
        // init runs after registration, so an account event arriving at once would still find a
        // null operator.
        init();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
        
        KscService serv = (KscService) mContext;
        serv.unregisterEventListener("IAccountService.LOGINED",this);
        serv.unregisterEventListener("IAccountService.LOGOUT",this);
        serv.unregisterEventListener("IAccountService.EXPIRED",this);
        serv.unregisterEventListener("IAccountService.CURRENT_CHANGED",this);
        serv.unregisterEventListener("IAccountService.DELETE",this);
        serv.unregisterActionListener("autosync.action.sms");
        // Listeners are removed before destory nulls mSmsOperator, so no later event or action
        // reaches the nulled operator through these registrations.
        destory();
    }

    @Override
    public void onReceiveEvent(IKscService sender, Intent data) {
        String action = data.getAction();
        if (TextUtils.equals(action, "IAccountService.LOGINED")
                || TextUtils.equals(action, "IAccountService.CURRENT_CHANGED")) {
            // The account extra is only a candidate; loadState ignores it unless it is the
            // current, logged-in account.
            loadState(data.getStringExtra("IKscService.ACCOUNT"));
        } else if (TextUtils.equals(action, "IAccountService.LOGOUT") 
                || TextUtils.equals(action, "IAccountService.DELETE")
                || TextUtils.equals(action, "IAccountService.EXPIRED")) {
            // Cleanup the account cache.
            mSmsOperator.cleanCache();
        }
    }
    
    @Override
    public void onEventSent(Intent data) {
        
    }

    @Override
    public void onReceiveAction(Intent intent) {
        String action =intent.getAction();
        if(TextUtils.equals(action, "autosync.action.sms")){
            // The upload only happens if the stored sms_auto flag loaded into SyncEnvironment is
            // on.
            uploadSmsDiffAuto();
        }
    }

    @Override
    public long needKeepService() {
        return 0;
    }
    
    
    public CommSyncOperator getCommOperator(){
        return mSmsOperator;
    }
    
    public static KscSyncSmsService getSubService() {
        return sSubService;
    }
    
     
    /**
     * init 初始化短信同步的服务
     */
    void init(){
        Log.i(this.getClass().getSimpleName(), "init");
        // The environment_table settings are read through the processor that the contact
        // service makes; without that service this one makes it.
        if (LocalDatabaseProcessor.getInstance() == null) {
            new LocalDatabaseProcessor(mContext);
        }
        // Repeated init calls keep the existing operator and its cached account instead of
        // replacing it.
        if(mSmsOperator==null){
            mCommSyncInstance =new CommSyncInstance(mContext);
            mSmsOperator = new CommSyncOperator(mCommSyncInstance,mContext);
        }
        
        // The thread is recreated if it was never started or has stopped; HandlerThread.getLooper
        // waits until the started thread has prepared its looper, so the handler gets a live
        // looper.
        if(mThread==null||!mThread.isAlive()){
            mThread = new HandlerThread(CONYACT_THREAD_NAME);
            mThread.start();
            mHandler = new SmsSyncHandler(mThread.getLooper(),mSmsOperator);
        }
    }

    /**
     * destory 结束短信同的服务
     */
    void destory(){
        if(mThread!=null){
            // Looper.quit discards messages not yet delivered, so queued operations never run
            // after this.
            Looper looper = mThread.getLooper();
            if(looper!=null){
                looper.quit();
            }
            mThread =null;
        }
       
        // The cache is cleared while the operator still exists, then both references are dropped;
        // a later init builds fresh ones.
        mSmsOperator.cleanCache();
        mCommSyncInstance = null;
        mSmsOperator = null;
    }
    

    /**
     * 初始化账号的短信的同步状信息
     * @param intentAccount
     */
    void loadState(String intentAccount) {
        //加载帐户自动、上次同步时间、同步结果等信息
        String account =getAccount(intentAccount);
        // getAccount returns null for an empty, different or logged-out account, so in those cases
        // nothing is loaded and the previous static settings stay.
        if(!TextUtils.isEmpty(account)){
            mSmsOperator.setAccount(account);
            LocalDatabaseProcessor dbProc = LocalDatabaseProcessor.getInstance();
            boolean auto = dbProc.isAutomatically("sms_auto");
            SyncEnvironment.setSmsAuto(auto);
            boolean wifi = dbProc.isWifiOnly("sms_onlywifi");
            SyncEnvironment.setSmsWifiOnly(wifi);
            //加载上次同步时间
            String time = dbProc.getValue("tm_sms");
            // A missing tm_sms value becomes 0; tm_sms_user below is read the same way into a
            // separate user timestamp.
            long timestamp = TextUtils.isEmpty(time) ? 0 : Long.parseLong(time);
            StatusCache.setSmsTimestamp(timestamp);
            String timeStatus=dbProc.getValue("tm_sms_user");
            timestamp = !TextUtils.isEmpty(timeStatus) ? Long.parseLong(timeStatus) : 0;
            StatusCache.setSmsUserTimestamp(timestamp);
            
            //加载排除列表
            String persons = LocalDatabaseProcessor.getInstance().getValue("bk_persons");
            // Only a null value clears the list; otherwise each comma-separated entry becomes a
            // key with value 0, so "x,y" gives {x=0, y=0} and a repeated number is stored once.
            if (persons == null) {
                SmsDataProcessor.sExcludedNumbers = null;
            } else {
                SmsDataProcessor.sExcludedNumbers = new HashMap<String, Integer>();
                for (String phone : persons.split(",")) {
                    SmsDataProcessor.sExcludedNumbers.put(phone, 0);
                }
            }
            //加载包括列表
            String phoneNumbers = LocalDatabaseProcessor.getInstance().getValue("bk_persons2");
            // The include list follows the same rule as the exclude list but reads bk_persons2.
            if (phoneNumbers == null) {
                SmsDataProcessor.sIncludedNumbers = null;
            } else {
                SmsDataProcessor.sIncludedNumbers = new HashMap<String, Integer>();
                for (String phone : phoneNumbers.split(",")) {
                    SmsDataProcessor.sIncludedNumbers.put(phone, 0);
                }
            }
            //加载临时白名单用户
            String thread_ids = LocalDatabaseProcessor.getInstance().getValue("sms_temp_threads");
            // These entries are thread ids rather than phone numbers, stored with the same
            // null-or-split rule.
            if(thread_ids == null) {
                SmsDataProcessor.sTempNumbers = null;
            }else {
                SmsDataProcessor.sTempNumbers = new HashMap<String, Integer>();
                for (String id : thread_ids.split(",")) {
                    SmsDataProcessor.sTempNumbers.put(id, 0);
                }
            }
            
            // Runs last so the status is computed after all settings and lists above are in place.
            mSmsOperator.updateSmsSyncStatus();
        
        }
    }

    @Override
    public void regProgressReceiver(String account, ISyncOperationCallback receiver) {
        // A new receiver is registered and immediately sent the current working status; a null
        // receiver is ignored and the account argument is not checked.
        if (receiver != null) {
            mSmsOperator.regProgressReceiver(receiver);
            mSmsOperator.getCurrentWorkingStatus(receiver);
        }
    }

    @Override
    public boolean unregProgressReceiver(String account, ISyncOperationCallback receiver) {
        // Null receivers cannot have been registered by regProgressReceiver, so they report false.
        if (receiver == null) {
            return false;
        }
        return mSmsOperator.unregProgressReceiver(receiver);
    }
    
    @Override
    public void setSmsBackupAuto(String account, boolean auto) {
        // Setters for a non-current account return silently; the matching getters return false, or
        // -1 for the sync time.
        if (!mSmsOperator.isCurrentAccount(account)) {
            return;
        }
        
        mSmsOperator.setSmsBackupAuto("sms_auto", auto);
    }

    @Override
    public boolean isSmsBackupAuto(String account) {
        if (!mSmsOperator.isCurrentAccount(account)) {
            return false;
        }
        
        return mSmsOperator.isSmsBackupAuto();
    }
    

    @Override
    public long getSmsSyncTime(String account) {
        // -1 separates the wrong-account case from a real timestamp, which loadState sets to 0
        // when none is stored.
        if (!mSmsOperator.isCurrentAccount(account)) {
            return -1;
        }
        
        return mSmsOperator.getSmsUserLastSyncTime();
    }

    @Override
    public void setSmsBackupWifi(String account, boolean wifi) {
        if (!mSmsOperator.isCurrentAccount(account)) {
            return;
        }
        
        mSmsOperator.setSmsBackupWifi("sms_onlywifi", wifi);
    }

    @Override
    public boolean isSmsBackupWifi(String account) {
        if (!mSmsOperator.isCurrentAccount(account)) {
            return false;
        }
        
        return mSmsOperator.isSmsBackupWifi();
    }

    @Override
    public long uploadSmsDiffAsync(String account, ISyncOperationCallback callback) {
        // Upload reports progress rather than a list, hence RT_PROGRESS; only one upload survives
        // a burst, see doOperation.
        return execOperationAsync(account, callback, MSG_UPLOAD_SMS_DIFF,
                OperationResult.ResultType.RT_PROGRESS);
    }

    @Override
    public void setBackupPersons(String account, String[] persons) {
        if (!mSmsOperator.isCurrentAccount(account)) {
            return;
        }
        
        mSmsOperator.setBackupPersons(persons);
    }
    
    @Override
    public long getCloudSmsThreadsDigestAsync(String account, int sid, ISyncOperationCallback callback) {
        // The cloud digest request needs sid, passed to the operation in the Bundle under PARAM1.
        Bundle params = new Bundle();
        params.putInt(PARAM1, sid);
        
        return execOperationAsync(
                account, callback, MSG_GET_CLOUD_SMS_THREADS_DIGEST, 
                OperationResult.ResultType.RT_SMSTHREADLIST, params);
    }

    @Override
    public long getLocalSmsThreadsDigestAsync(String account, ISyncOperationCallback callback) {
        return execOperationAsync(account, callback, MSG_GET_LOCAL_SMS_THREADS_DIGEST, 
                OperationResult.ResultType.RT_SMSTHREADLIST);
    }

    @Override
    public long getCloudSmsThreadDetailAsync(String account, int sid, int threadId, 
            ISyncOperationCallback callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM1, sid);
        params.putInt(PARAM2, threadId);
        
        return execOperationAsync(
                account, callback, MSG_GET_CLOUD_SMS_THREAD_DETAIL, OperationResult.ResultType.RT_SMS, params);
    }

    @Override
    public long getLocalSmsThreadDetailAsync(String account, int threadId, ISyncOperationCallback callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM1, threadId);
        
        return execOperationAsync(account, callback, MSG_GET_LOCAL_SMS_THREAD_DETAIL, OperationResult.ResultType.RT_SMS, params);
    }

    @Override
    public long getSmsSyncStatusAsync(String account, ISyncOperationCallback callback) {
        // Unlike execOperationAsync this skips the account check and the queue: the status is sent
        // straight to the callback and the current time stands in as the returned id.
        long opid;
        if (callback == null) {
            opid = -1;
        }else {
            mSmsOperator.getSmsSyncStatus(callback);
            opid = System.currentTimeMillis();
        }
        return opid;
    }

    @Override
    public void beginSmsPaging(String account) {
        if (!mSmsOperator.isCurrentAccount(account)) {
            return;
        }
        
        mSmsOperator.beginSmsPaging();
    }

    @Override
    public void beginSmsThreadPaging(String account) {
        if (!mSmsOperator.isCurrentAccount(account)) {
            return;
        }
        
        mSmsOperator.beginSmsThreadPaging();
    }

    @Override
    public long getAccountDevicesAsync(String account, ISyncOperationCallback callback) {
        return execOperationAsync(account, callback, MSG_GET_ACCOUNT_DEVICES, OperationResult.ResultType.RT_DEVICELIST);
    }

    @Override
    public void getSmsWorkingStatus(String account, ISyncOperationCallback receiver) {
        // Unlike the setters, a wrong account here is reported to the receiver as
        // SYNC_NOT_CURRENT_ACCOUNT_ERROR.
        if (receiver != null) {
            if (!mSmsOperator.isCurrentAccount(account)) {
                mSmsOperator.dispatchError(SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, receiver);
            } else {
                mSmsOperator.getCurrentWorkingStatus(receiver);
            }
        }
    }
    
    @Override
    public void cancel(String account, long opid) {
        // Cancels by the id that execOperationAsync returned; a wrong account is ignored.
        if (!mSmsOperator.isCurrentAccount(account)) {
            return;
        }
        
        mSmsOperator.cancel(opid);
    }
    
    public void uploadSmsDiffAuto() {
        // The auto upload skips the account check, uses AutoBackupReceiver.SMSSyncReceiver as its
        // callback and is queued through runOperationDelayed rather than runOperation.
        if(SyncEnvironment.isSmsAuto()){
            SyncOperation op = new SyncOperation(
                    mHandler.obtainMessage(MSG_UPLOAD_SMS_DIFF_AUTO), 
                    OperationResult.ResultType.RT_PROGRESS,
                    new AutoBackupReceiver.SMSSyncReceiver());
            mHandler.runOperationDelayed(op);
        }
        
    }
    
    long execOperationAsync(String account, ISyncOperationCallback callback,int what,
            OperationResult.ResultType resultType) {
       // Returns -1 without reporting when there is no callback, -1 plus an error callback for a
       // non-current account, and otherwise queues the operation and returns its id for cancel.
       long opid;
       if (callback == null) {
            opid = -1;
       }else if (!mSmsOperator.isCurrentAccount(account)) {
            opid = -1;
            mSmsOperator.dispatchError(SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, callback);
        }else {
            SyncOperation op= new SyncOperation(mHandler.obtainMessage(what), resultType, callback);
            mHandler.runOperation(op);
            opid = op.getOpID();
        }
        return opid;
    }

    long execOperationAsync(String account, ISyncOperationCallback callback,int what,
            OperationResult.ResultType resultType,Bundle params) {
        // Same as the overload above, but the Bundle is attached to the SyncOperation through
        // setMsgObj before it is queued.
        long opid;
        if (callback == null) {
            opid = -1;
        } else if (!mSmsOperator.isCurrentAccount(account)) {
            opid = -1;
            mSmsOperator.dispatchError(SyncErrorCode.SYNC_NOT_CURRENT_ACCOUNT_ERROR, callback);
        } else {
            SyncOperation op = new SyncOperation(mHandler.obtainMessage(what), resultType, callback);
            op.setMsgObj(params);
            mHandler.runOperation(op);
            opid = op.getOpID();
        }
        return opid;
    }
    
    String getAccount(String acc) {
        // The current account must be non-empty, equal to acc and logged in; for example acc "a"
        // with current "b" yields null.
        KscAccountService accountServ = (KscAccountService) ((KscService) mContext).getSubService("account");
        String account = accountServ.getCurrentAccount();
        if (TextUtils.isEmpty(account)) {
            return null;
        } else if (!account.equals(acc)) {
            return null;
        } else if (!accountServ.isLogined(account)) {
            return null;
        }

        return account;
    }
    
    /**
     * Runs on mThread; SyncHandler supplies mOperator, mOpQueue and the runOperation methods used
     * above.
     */
    private class SmsSyncHandler extends SyncHandler{

        public SmsSyncHandler(Looper looper, SyncOperator operator) {
            super(looper, operator);
        }

        @Override
        public void doOperation(Message msg) {
            // mOperator is the SyncOperator passed at construction, which init always supplies as
            // the CommSyncOperator mSmsOperator.
            CommSyncOperator operator = (CommSyncOperator) mOperator;
            switch(msg.what){
            case MSG_GET_LOCAL_SMS_THREADS_DIGEST:
                //获取本地短信分类列表摘要
                operator.getLocalSmsThreadsDigest();
                break;
            case MSG_GET_LOCAL_SMS_THREAD_DETAIL:
                //获取本地某一类详细短信列表
                operator.getLocalSmsThreadDetail();
                break;
            case MSG_GET_CLOUD_SMS_THREADS_DIGEST:
                //获取云端短信分类摘要
                operator.getCloudSmsThreadsDigest();
                break;
            case MSG_GET_CLOUD_SMS_THREAD_DETAIL:
                //获取云端某一类详细短信列表
                operator.getCloudSmsThreadDetail();
                break;
            case MSG_UPLOAD_SMS_DIFF:
                //备份短信到云端
                operator.beginOperation(5);
                operator.uploadSmsDiff();
                removeMessages(MSG_UPLOAD_SMS_DIFF);
                mOpQueue.clean(MSG_UPLOAD_SMS_DIFF);
                removeMessages(MSG_UPLOAD_SMS_DIFF_AUTO);
                mOpQueue.clean(MSG_UPLOAD_SMS_DIFF_AUTO);
                break;
            case MSG_GET_ACCOUNT_DEVICES:
                //获取设备信息
                operator.getAccountDevices();
                break;
            case MSG_UPLOAD_SMS_DIFF_AUTO:
                // The auto case first makes msg.obj, the queued SyncOperation, the operator's
                // current operation; the manual case does not do this here.
                operator.setCurrentOperation((SyncOperation)msg.obj);
                //备份短信到云端
                operator.beginOperation(5);
                operator.uploadSmsDiff();
                removeMessages(MSG_UPLOAD_SMS_DIFF);
                mOpQueue.clean(MSG_UPLOAD_SMS_DIFF);
                removeMessages(MSG_UPLOAD_SMS_DIFF_AUTO);
                mOpQueue.clean(MSG_UPLOAD_SMS_DIFF_AUTO);
                break;
            default:
                break;
            }
        }
        
    }

}
