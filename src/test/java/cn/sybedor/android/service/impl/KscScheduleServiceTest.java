/*
 * Checks that KscService's schedule sub-service sets an AlarmManager alarm for the tasks listed in
 * the test assets and runs them when the alarm fires. Two static counters record the runs of a
 * task that succeeds and of one that throws. Each alarm is fired by hand: its PendingIntent is
 * sent, then the recorded startService intent is passed to onStartCommand. A failed task brings
 * the next alarm ten minutes on, and the server clock in OAuthTimeUtils is moved forward so the
 * task counts as due again.
 */
package cn.sybedor.android.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.LibraryJobHost;
import cn.sybedor.android.service.ServiceHost;
import cn.sybedor.android.utils.OAuthTimeUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Scheduled tasks of a caller's assets/schedule/tasks.ini (src/test/assets), run by KscService's schedule sub-service. */
@RunWith(RobolectricTestRunner.class)
public class KscScheduleServiceTest {
    /**
     * Static so the task instances the schedule makes can report to the test; both are reset
     * before each test.
     */
    static final AtomicInteger sDone = new AtomicInteger();
    static final AtomicInteger sFailed = new AtomicInteger();

    /** Listed first in tasks.ini: runs once a day. */
    public static class DoneTask implements IScheduleTask {
        @Override
        public boolean execute(KscService service) {
            sDone.incrementAndGet();
            return true;
        }

        @Override
        public long getIntervalAtMillis() {
            return DEFAULT_INTERVAL;
        }
    }

    /** Listed second: fails each time. */
    public static class FailingTask implements IScheduleTask {
        @Override
        public boolean execute(KscService service) {
            sFailed.incrementAndGet();
            // Throwing, rather than returning false, is the failure path this test exercises.
            throw new IllegalStateException("task failed");
        }

        @Override
        public long getIntervalAtMillis() {
            return DEFAULT_INTERVAL;
        }
    }

    private ServiceHost host;
    private ShadowAlarmManager alarms;

    @Before
    public void start() throws Exception {
        sDone.set(0);
        sFailed.set(0);
        alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // The Config must require the schedule service before the host starts; forgetConfig in
        // teardown removes it again.
        LibraryJobHost.require("schedule");
        host = ServiceHost.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        host.stop();
        LibraryJobHost.forgetConfig();
        // Restores the server clock after the forward shift in failingTaskIsRescheduled.
        OAuthTimeUtils.setServerTime(System.currentTimeMillis());
    }

    private static void waitFor(AtomicInteger count, int value) throws InterruptedException {
        // Up to 2000 polls of 10 ms, about 20 s, then an exact-count assertion, so an extra run
        // fails as well.
        for (int i = 0; i < 2000 && count.get() < value; i++) {
            Thread.sleep(10);
        }
        assertEquals(value, count.get());
    }

    /** The schedule's next alarm, once it is set. */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm() throws InterruptedException {
        // peek leaves the alarm queued while waiting, and get then removes it, so the next call
        // waits for a newly set alarm.
        for (int i = 0; i < 2000 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(10);
        }
        return alarms.getNextScheduledAlarm();
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // the system's part: the alarm's startService reaches KscService
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        host.getService().onStartCommand(intent, 0, 1);
    }

    @Test
    public void listedTaskRunsOnItsAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // Nothing runs before the alarm fires.
        assertEquals(0, sDone.get());
        fire(alarm);
        waitFor(sDone, 1);
    }

    @Test
    public void failingTaskIsRescheduled() throws Exception {
        fire(nextAlarm());
        waitFor(sFailed, 1);
        // DoneTask also runs on the first alarm.
        waitFor(sDone, 1);
        // the failed task stays due: the next alarm comes in ten minutes, not in a day
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        long delay = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
        // The bounds of 9 to 10 minutes allow for the time between setting the alarm and reading
        // the clock.
        assertTrue("next alarm in " + delay, delay > 9 * 60 * 1000 && delay <= 10 * 60 * 1000);
        OAuthTimeUtils.setServerTime(System.currentTimeMillis() + delay);
        fire(alarm);
        waitFor(sFailed, 2);
        // Only the failing task is due on this alarm, so DoneTask's count stays at 1.
        assertEquals(1, sDone.get());
        // nothing succeeded this time, yet the schedule goes on
        assertTrue(nextAlarm() != null);
    }
}
