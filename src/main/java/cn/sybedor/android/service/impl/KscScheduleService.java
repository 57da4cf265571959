/*
 * Runs a set of periodic tasks whose class names are listed in the asset schedule/tasks.ini, and
 * wakes itself with an AlarmManager alarm that sends ACTION_SCHEDULE_EXECUTE back to KscService.
 * onStart loads the tasks and sets the first alarm. Each alarm, and each connectivity change that
 * finds a network, calls doSchedule, which starts at most one ScheduleThread at a time. That
 * thread runs every due task through executeTask and then sets the next alarm with setNextAlarm.
 * Per-task last-success times and the time of the last successful round are kept in a private
 * SharedPreferences file; mScheduleThread is shared between threads and guarded by the instance
 * lock.
 */
package cn.sybedor.android.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.service.IKscService;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.utils.NetworkHelpers;
import cn.sybedor.android.utils.OAuthTimeUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class KscScheduleService implements IKscService {
    private static final String LOG_TAG = "KscScheduleService";
    
    private static final String ACTION_SCHEDULE_EXECUTE = "IScheduleService.EXECUTE";
    private static final String PREF_NAME = "IScheduleService";
    private static final String PREF_KEY_LATEST_TIME = "IScheduleService.LATEST_TIME";
    private static final String LATEST_TIME_PREFX = "LATEST_TIME.";
    
    /**
     * Minimum gap of 600,000 ms (ten minutes) between two successful rounds, and also the least
     * delay used for a follow-up alarm.
     */
    private static final int MIN_RUNNING_DURATION = 600000;
    /**
     * Least delay of 60,000 ms (one minute) for the first alarm after start; it is also the value
     * needKeepService reports while a round is running.
     */
    private static final int DELAY_MS = 60000;
    
    private final KscService mService;
    private final SharedPreferences mPreference;
    private final PendingIntent mPendIntent;
    private final ArrayList<IScheduleTask> mTasks 
        = new ArrayList<IScheduleTask>();
    private ScheduleThread mScheduleThread = null;
    private AlarmManager mAlarmManager;

    public KscScheduleService(KscService serv) {
        mService = serv;
        mPreference = mService.getSharedPreferences(PREF_NAME, 
                Context.MODE_PRIVATE);
        
        Intent inter = new Intent(mService, KscService.class);
        inter.setAction(ACTION_SCHEDULE_EXECUTE);
        // Built once, with this object's hash code as the request code; every cancel and set call
        // in this class uses this same PendingIntent.
        mPendIntent = PendingIntent.getService(mService, this.hashCode(), inter,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static String[] getDepends() {
        return new String[] {};
    }

    @Override
    public void onCreate() {
        // The alarm manager is only fetched here, so onCreate must run before onStart and before
        // any event that sets or cancels the alarm.
        mAlarmManager = (AlarmManager)mService.getSystemService(
                Context.ALARM_SERVICE);
        
        mService.registerActionListener(ACTION_SCHEDULE_EXECUTE, this);
        mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
    }

    @Override
    public void onStart() {
        init();
        setNextAlarm(true);
    }

    @Override
    public void onDestroy() {
        mTasks.clear();
        
        mService.unregisterActionListener(ACTION_SCHEDULE_EXECUTE);
        mService.unregisterEventListener("KscService.CONNECTIVITY_CHANGE", this);
    }

    @Override
    public void onReceiveEvent(IKscService from, Intent inter) {
        String act = inter.getAction();
        // Getting the network back starts a round at once, still subject to the throttle in
        // executeTask. Losing it cancels the pending alarm, and only a later connectivity change
        // that finds a network starts things again.
        if ("KscService.CONNECTIVITY_CHANGE".equals(act)) {
            if (NetworkHelpers.isNetworkAvailable(mService))
                doSchedule();
            else 
                mAlarmManager.cancel(mPendIntent);
        }
    }

    @Override
    public void onEventSent(Intent inter) {
        // Nothing
    }

    @Override
    public void onReceiveAction(Intent inter) {
        String act = inter.getAction();
        if (TextUtils.equals(ACTION_SCHEDULE_EXECUTE, act)) {
            doSchedule();
        }
    }

    @Override
    public synchronized long needKeepService() {
        return mScheduleThread == null 
               ? 0
               : DELAY_MS;
    }
    
    /**
     * Treats each line of tasks.ini, trimmed, as a fully qualified class name and creates it
     * through its no-argument constructor. A line that fails is logged and skipped; this covers an
     * unknown class, a blank line, no usable constructor, or a class that is not an IScheduleTask.
     * If the asset cannot be opened, mTasks is left as it was.
     */
    private void init() {
        AssetManager am = mService.getAssets();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    am.open("schedule/tasks.ini")));
            String name = null;
            while((name = reader.readLine()) != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<IScheduleTask> taskcls 
                        = (Class<IScheduleTask>)Class.forName(name.trim());
                    IScheduleTask task = taskcls.newInstance();
                    if (task != null)
                        mTasks.add(task);
                } catch (Throwable err) {
                    Log.e(LOG_TAG, "Failed to load a ScheduleTask " + name, err);
                }
            }
        } catch (Exception err) {
            Log.w(LOG_TAG, "Failed load " + 
                    "\"assets/schedule/tasks.ini\" in asset for ScheduleService.", 
                    err);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    private String getPrefKey(IScheduleTask task) {
        return LATEST_TIME_PREFX + task.getClass().getName();
    }
    
    /**
     * Clamps the task's interval into 1,800,000 to 2,592,000,000 ms (30 minutes to 30 days) and
     * logs when it has to; for example, 600,000 becomes 1,800,000.
     */
    private long getValidInterval(IScheduleTask task) {
        long dur = task.getIntervalAtMillis();
        if (dur > 2592000000L || dur < 1800000L) {
            Log.w(LOG_TAG, "interval " + dur + 
                    " is out of range,it must be < 2592000000 and > 1800000," +
                    task);
            dur = Math.min(2592000000L, 
                    Math.max(1800000L, dur));
        }
        return dur;
    }
    
    /**
     * Returns true when at least one task reports success. Nothing runs without a network, or
     * within MIN_RUNNING_DURATION of the last successful round. A missing record defaults to
     * exactly ten minutes ago, which is not less than the limit, so a first round is allowed.
     */
    private boolean executeTask() {
        boolean result = false;
        if (!NetworkHelpers.isNetworkAvailable(mService))
            return result;

        long now = OAuthTimeUtils.currentTime();
        long lastest = mPreference.getLong(PREF_KEY_LATEST_TIME, 
                now - MIN_RUNNING_DURATION);
        if (now - lastest < MIN_RUNNING_DURATION)
            return result;
        
        ArrayList<IScheduleTask> tasks = new ArrayList<IScheduleTask>();
        for(IScheduleTask task : mTasks) {
            if (task == null)
                continue;
            
            long dur = getValidInterval(task);
            // A task is due when its last success plus its interval is not after now. With no
            // record, the default now - dur makes next equal to now, so a new task is due at once.
            // Example: a 3,600,000 ms interval and a last success two hours ago give next one hour
            // ago, so the task runs.
            long next = mPreference.getLong(getPrefKey(task), now - dur) + dur;
            if (next <= now)
                tasks.add(task);
        }
        
        SharedPreferences.Editor edit = mPreference.edit();
        // Only tasks that return true get a new timestamp; a task that returns false or throws
        // keeps its old one and stays due.
        for(IScheduleTask task : tasks) {
            try {
                if (task.execute(mService)) {
                    edit.putLong(getPrefKey(task), OAuthTimeUtils.currentTime());
                    result = true;
                }
            } catch (Throwable e) {
                Log.w(LOG_TAG, "failed to execute " + task, e);
            }
        }
        
        // The edits are committed only if some task succeeded. A round in which every task fails
        // leaves the throttle time unchanged, so it does not block the next attempt.
        if (result) {
            edit.putLong(PREF_KEY_LATEST_TIME, OAuthTimeUtils.currentTime());
            edit.commit();
        }
        return result;
    }
    
    /**
     * Sets the alarm for the earliest moment any task becomes due, but no sooner than one minute
     * from now when immed is true, or ten minutes otherwise. With no tasks the earliest time stays
     * Long.MAX_VALUE, the max keeps it there, and no alarm is set.
     */
    private void setNextAlarm(boolean immed) {
        long now = OAuthTimeUtils.currentTime();
        long lastest = Long.MAX_VALUE;
        for(IScheduleTask task : mTasks) {
            if (task == null)
                continue;
            
            long dur = getValidInterval(task);
            long last = mPreference.getLong(getPrefKey(task), now - dur);
            Log.v(LOG_TAG, "Alarm latest:" + OAuthTimeUtils.toString(last) + 
                    ", dur=" + dur);
            lastest = Math.min(lastest, last + dur);
        }
        
        // At least one minute from now when immediate, otherwise ten minutes.
        long next = immed
                    ? Math.max(lastest, now + DELAY_MS)
                    : Math.max(lastest, now + MIN_RUNNING_DURATION);
        if (next != Long.MAX_VALUE) {
            Log.v(LOG_TAG, "Alarm next:" + (next - now));
            // The delay is measured on the OAuthTimeUtils clock, but the alarm uses
            // ELAPSED_REALTIME, so the delay is added to SystemClock.elapsedRealtime(). An
            // ELAPSED_REALTIME alarm does not wake a sleeping device.
            long delay = next - now;
            long current = SystemClock.elapsedRealtime();
            next = current + delay;
            
            mAlarmManager.cancel(mPendIntent);
            Log.v(LOG_TAG, "Alarm current:" + 
                    OAuthTimeUtils.toString(now) + immed);
            Log.v(LOG_TAG, "Alarm set " + 
                    OAuthTimeUtils.toString(now + next - current));
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, next, 
                    mPendIntent);
        }
    }

    /**
     * The check and the start happen under the instance lock, so a burst of alarms and events
     * starts only one thread. A call made while a round is running is dropped, not queued.
     */
    private void doSchedule() {
        synchronized (this) {
            if (mScheduleThread == null) {
                mScheduleThread = new ScheduleThread();
                mScheduleThread.start();
            }
        }
    }
    
    private class ScheduleThread extends Thread {
        @Override
        public void run() {
            try {
                // A new alarm is set here when a task succeeded or the network is still available.
                if (executeTask() || NetworkHelpers.isNetworkAvailable(mService))
                    setNextAlarm(false);
            } finally {
                // Cleared in finally under the same lock, so even if setNextAlarm throws, a later
                // doSchedule can still start a new round.
                synchronized (KscScheduleService.this) {
                    KscScheduleService.this.mScheduleThread = null;
                }
            }
        }
    }
}
