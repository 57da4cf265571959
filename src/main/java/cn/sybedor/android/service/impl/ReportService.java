/*
 * Turns report record files into send files and uploads them over HTTP on background threads,
 * keeping uploaded copies in a log directory that is pruned by age. The host service delivers work
 * back as alarm actions. A make-file alarm repeats about every two hours from the next 03:00. A
 * one-shot send alarm fires two minutes after start or after connectivity returns. onCreate must
 * run before onStart because it sets the factory both workers read, and two flags under one lock
 * let at most one conversion thread and one send thread run at a time.
 */
package cn.sybedor.android.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.log.ReportFactory;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.IReportService;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.HttpUtil;
import cn.sybedor.android.utils.NetworkHelpers;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.List;

public class ReportService extends IReportService.Stub implements IKscService {
    
    private static final String LOG_TAG = "ReportService";
    
    private static final String PREF_NAME = "ReportService";
    private static final String PREF_KEY_OPEN = "ReportService.OPEN";
    
    public static String[] getDepends() {
        return new String[0];
    }
    
    private final KscService mService;
    private final SharedPreferences mPreferences;
    private ReportFactory mFactory;
    
    /**
     * Guards mSending and mConverting; each worker sets its flag under this lock before its thread
     * starts and clears it in a finally block, so a failed run never leaves a flag set.
     */
    private final Object mLocker = new Object();
    private boolean mSending = false;
    private boolean mConverting = false;
    
    private static final long SEND_WAIT_TIME = 2 * 60 * 1000L;
    /**
     * Built once and reused, so prepareSend and cancelSend address the same alarm; setting it
     * again replaces an earlier pending send rather than adding a second one.
     */
    private final PendingIntent mSendOperation;
    
    private static final String ACTION_MAKE_FILE = 
            "ReportService.MAKE_FILE";
    private static final String ACTION_SEND_FILE = 
            "ReportService.SEND_FILE";
    
    private static final String SEND_URL = "http://info.sybedor.cn";
    private static final String SEND_USERAGENT = "sybedor; android";
    
    /**
     * Retention for uploaded copies in the log directory; zero or less turns off both the copying
     * and the pruning in doCheckSendData.
     */
    private final long mReportLogExistDuration;
    private final String mReportLogRoot;
    private final boolean mSendReportLogOnlyOnWifi;
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    
    public ReportService(KscService service){
        mService = service;
        mPreferences = mService.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        Intent sendIntent = new Intent(mService, KscService.class);
        sendIntent.setAction(ACTION_SEND_FILE);
        
        int requestCode = ACTION_SEND_FILE.hashCode();
        mSendOperation = PendingIntent.getService(
                mService, requestCode, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Config config = ConfigFactory.getConfig(mService);
        mReportLogExistDuration = config.reportLogExistDuration();
        mReportLogRoot = config.getLocalFileRoot();
        mSendReportLogOnlyOnWifi = config.sendReportLogOnlyOnWifi();
    }
    
    @Override
    public void onCreate() {
        // mFactory is first assigned here, and both workers call into it, so make and send actions
        // should only be handled after onCreate.
        mFactory = ReportFactory.getInstance(mService);
        
        mService.registerActionListener(ACTION_MAKE_FILE, this);
        mService.registerActionListener(ACTION_SEND_FILE, this);
        mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
    }

    @Override
    public void onStart() {
        AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        Intent cmdIntent = new Intent(mService, KscService.class);
        cmdIntent.setAction(ACTION_MAKE_FILE);
        
        int requestCode = ACTION_MAKE_FILE.hashCode();
        // FLAG_CANCEL_CURRENT replaces any earlier make-file PendingIntent on each start;
        // am.cancel below still removes the old alarm because AlarmManager matches alarms by their
        // wrapped intents.
        PendingIntent pi = PendingIntent.getService(
                mService, requestCode, cmdIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        if (isEnabled()){
            // Inexact wall-clock repeat, first due at the next 03:00, then roughly every 2 * 60 *
            // 60 * 1000 = 7200000 ms; RTC does not wake a sleeping device.
            am.setInexactRepeating(
                    AlarmManager.RTC, getNotifyTime(), 2 * 60 * 60 * 1000L, pi);
            prepareSend();
        } else {
            am.cancel(pi);
            cancelSend();
        }
        
        checkStoreData();
    }

    @Override
    public void onDestroy() {
        mService.unregisterActionListener(ACTION_MAKE_FILE);
        mService.unregisterActionListener(ACTION_SEND_FILE);
        mService.unregisterEventListener("KscService.CONNECTIVITY_CHANGE", this);
        
        cancelSend();
    }

    @Override
    public void onReceiveEvent(IKscService subService, Intent event) {
        String action = event.getAction();
        if (TextUtils.equals("KscService.CONNECTIVITY_CHANGE", action)) {
            if (NetworkHelpers.isNetworkAvailable(mService)) {
                prepareSend();
            } else {
                cancelSend();
            }
        }
    }

    @Override
    public void onEventSent(Intent event) {
    }

    @Override
    public void onReceiveAction(Intent action) {
        String act = action.getAction();
        if (TextUtils.equals(ACTION_MAKE_FILE, act)) {
            checkStoreData();
        } else if (TextUtils.equals(ACTION_SEND_FILE, act)) {
            checkSendData();
        }
    }

    @Override
    public long needKeepService() {
        return 0;
    }

    @Override
    public void setEnable(boolean enable) {
        // commit writes synchronously; alarms follow the new value only at the next onStart, while
        // both workers re-read it on every run.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_OPEN, enable);
        editor.commit();
    }

    @Override
    public boolean isEnabled() {
        return mPreferences.getBoolean(PREF_KEY_OPEN, true);
    }
    
    /**
     * Returns the next local 03:00:00 strictly after now; the deprecated Date setters work in the
     * default time zone and keep the current milliseconds. At 10:15, today's 03:00 is not after
     * now, so one day is added, giving tomorrow's 03:00. At 01:00, today's 03:00 is returned
     * unchanged.
     */
    private long getNotifyTime() {
        Date now = new Date();
        now.setHours(3);
        now.setMinutes(0);
        now.setSeconds(0);
        
        long time = System.currentTimeMillis();
        long result = now.getTime();
        while (result <= time) {
            result += ONE_DAY;
        }
        
        return result;
    }
    
    private void prepareSend() {
        AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and ignores wall-clock changes; reusing mSendOperation
        // means each call moves the send to two minutes after the latest call.
        am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + SEND_WAIT_TIME, mSendOperation);
    }
    
    private void cancelSend() {
        AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        am.cancel(mSendOperation);
    }
    
    /**
     * Uploads each pending send file, keeps a copy under log when retention is positive, and only
     * then deletes the original. If posting or copying throws, that file stays for the next run
     * and the loop continues. Only the last exception is rethrown, after pruning, so checkSendData
     * logs it.
     */
    private void doCheckSendData() throws Exception {
        List<File> sendData = mFactory.getSendFiles();
        if (sendData == null || sendData.isEmpty() 
                || !isEnabled() || !NetworkHelpers.isNetworkAvailable(mService))
            return;
        Exception error = null;
        File[] files = sendData.toArray(new File[sendData.size()]);
        
        File log = new File(mReportLogRoot, "log");
        if (!log.exists()) {
            log.mkdirs();
        }
        
        // With wifi-only set and no wifi, nothing is posted this run, but old log copies are still
        // pruned below.
        if (!mSendReportLogOnlyOnWifi || NetworkHelpers.isWifi(mService)) {
            for (File file : files) {
                try {
                    HttpUtil.postFile(cn.sybedor.android.sdk.internal.Constants.host(SEND_URL), file, SEND_USERAGENT, true);
                    if (mReportLogExistDuration > 0 && log.exists() && log.isDirectory()) {
                        FileUtils.copyFiles(file, new File(log, file.getName()));
                    }
                    file.delete();
                } catch (Exception e) {
                    error = e;
                }
            }
        }
        
        if (mReportLogExistDuration > 0 && log.exists() && log.isDirectory()) {
            // The filter accepts only regular files older than the retention: with one day, a copy
            // last modified 25 hours ago is deleted and one from 23 hours ago stays.
            File[] oldFile = log.listFiles(mFileFilter);
            for (File old : oldFile)
                FileUtils.deletes(old);
        }
        
        if (error != null)
            throw error;
    }
    
    private final FileFilter mFileFilter = new FileFilter() {
        public boolean accept(File file) {
            if (file.isFile()) {
                long now = System.currentTimeMillis();
                long last = file.lastModified();
                return now - last > mReportLogExistDuration;
            }
            return false;
        }
    };
    /**
     * Converts each record with a non-empty parsed prefix into send data, deleting the record only
     * when generateSendData returns true. Records with an empty prefix or a failed conversion stay
     * for the next pass, and one file's failure is logged without stopping the loop.
     */
    private void doCheckStoreData() {
        List<File> records = mFactory.getRecordFiles();
        if (records == null || records.isEmpty() || !isEnabled()) 
            return;
        
        for (File old : records) {
            try {
                String prifex = mFactory.parseRecordPrefix(old);
                if (!TextUtils.isEmpty(prifex)) {
                    if (mFactory.generateSendData(old, prifex)) {
                        FileUtils.deletes(old);
                    }
                }
            } catch (Throwable e) {
                Log.w(LOG_TAG, "Failed cover log file: " + old, e);
            }
        }
    }
    
    /**
     * Test-and-set under mLocker: a request made while a conversion is running is dropped, not
     * queued, so at most one conversion thread exists.
     */
    private void checkStoreData() {
        synchronized (mLocker) {
            if (mConverting) {
                return ;
            }
            mConverting = true;
        }
        
        new Thread() {
            @Override
            public void run() {
                try {
                    setName("Thread-cover_report");
                    doCheckStoreData();
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "Failed when cover report.", e);
                } finally {
                    synchronized (mLocker) {
                        mConverting = false;
                    }
                }
            }
        }.start();
    }
    
    /**
     * Same guard as checkStoreData but with its own flag, so a send may overlap a conversion,
     * while two sends never run together.
     */
    private void checkSendData() {
        synchronized (mLocker) {
            if (mSending) {
                return ;
            }
            mSending = true;
        }
        
        new Thread() {
            @Override
            public void run() {
                try {
                    setName("Thread-send_report");
                    doCheckSendData();
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "Failed when send report.", e);
                } finally {
                    synchronized (mLocker) {
                        mSending = false;
                    }
                }
            }
        }.start();
    }
}
