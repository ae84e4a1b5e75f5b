/*
 * Follows reminders through the 12-hourly schedule refresh and a simulated reboot. A reminder for
 * a show starting in 2098 arms an alarm five minutes before that start. After 12 hours of looper
 * time, the refresh reads the backend's schedule and must leave only the alarm for the 2099 start.
 * The reboot is modelled by cancelling every alarm's PendingIntent and all jobs, then calling
 * AlarmBootReceiver directly. The next midnight's wake-up alarm and the moved reminder must both
 * come back. Times are read through AppStart.armed, because Robolectric keeps cancelled alarms in
 * its list.
 */
package com.sollavo.v2.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.AlarmBootReceiver;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RefreshAndRebootTest {

    @After
    public void stopBackend() {
        // Stops the backend after every test, failed ones included.
        BackendServer.stop();
    }

    /**
     * Only alarms whose PendingIntent is still live are counted, so cancelled reminders drop out
     * of the comparison.
     */
    private static List<Long> alarmTimes(ShadowAlarmManager alarms) {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : AppStart.armed(alarms)) {
            times.add(alarm.triggerAtTime);
        }
        return times;
    }

    @Test
    public void remindersFollowTheScheduleEvery12HoursAndAlarmsComeBackAfterAReboot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null data file starts the backend on its default data.
        AppStart.toTabs(null);
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(manager);
        // Both values are five minutes before a start. For example, 2098-01-01T16:00:00Z gives an
        // alarm at 15:55 UTC, and the 2099 start gives the same time a year later.
        long kept = DateHelper.calendar("2098-01-01T16:00:00Z").getTimeInMillis() - TimeUnit.MINUTES.toMillis(5);
        long moved = DateHelper.calendar("2099-01-01T16:00:00Z").getTimeInMillis() - TimeUnit.MINUTES.toMillis(5);

        // A reminder kept from an older schedule; the first one starts the 12-hourly refresh.
        RemindersManager.getInstance().scheduleReminder(new ShowModel(new JSONObject()
                .put("id", "drive").put("name", "Drive Time").put("startTime", "2098-01-01T16:00:00Z")), false);
        // Exactly one armed alarm, for the 2098 start.
        assertEquals(List.of(kept), alarmTimes(alarms));
        long firstCheck = PreferenceSettings.getInstance().getSchedulerTime();
        // The scheduler time, read here as the next refresh, must lie more than 11 hours ahead
        // once the first reminder is set.
        assertTrue(firstCheck > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(11));

        // 12 hours on, the refresh reads the backend's schedule and moves the reminder to the show's new start.
        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.HOURS);
        // A list equal to the moved time alone shows that the old alarm was cancelled as well as
        // the new one armed.
        Backend.await(() -> alarmTimes(alarms).equals(List.of(moved)));
        assertTrue(PreferenceSettings.getInstance().getSchedulerTime() >= firstCheck);

        // A reboot drops the alarms and jobs; the boot receiver brings back the wake-up alarm and the reminder.
        PreferenceSettings.getInstance().writeAlarmTime("00:00");
        // An existing one-off alarm at 00:00 gives the boot receiver a wake-up alarm to restore.
        PreferenceSettings.getInstance().setAlarmExists(true);
        // Each PendingIntent is cancelled rather than removed, and AppStart.armed then leaves
        // these alarms out.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarm.operation.cancel();
        }
        // Drops the scheduled jobs, as a reboot would.
        new FirebaseJobDispatcher(new GooglePlayDriver(app)).cancelAll();
        // The receiver is called directly with a BOOT_COMPLETED intent instead of going through a
        // broadcast.
        new AlarmBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 00:00 has always passed by the time this runs, so the restored wake-up is tomorrow at
        // midnight, with seconds and milliseconds zeroed to match.
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.add(Calendar.DAY_OF_YEAR, 1);
        wakeUp.set(Calendar.HOUR_OF_DAY, 0);
        wakeUp.set(Calendar.MINUTE, 0);
        wakeUp.set(Calendar.SECOND, 0);
        wakeUp.set(Calendar.MILLISECOND, 0);
        // containsAll only asks that both alarms are among the armed ones, whatever else is armed.
        assertTrue(alarmTimes(alarms).containsAll(List.of(wakeUp.getTimeInMillis(), moved)));
        // ... and re-arms the refresh, which runs again within its 12 hours.
        RemindersManager.getInstance().scheduleReminder(new ShowModel(new JSONObject()
                .put("id", "drive").put("name", "Drive Time").put("startTime", "2098-01-01T16:00:00Z")), false);
        // Another 12 hours of looper time must bring the refresh round again after the reboot.
        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.HOURS);
        // The 2098 reminder scheduled again must once more be moved: the 2099 time is armed and
        // the 2098 time is not.
        Backend.await(() -> alarmTimes(alarms).contains(moved) && !alarmTimes(alarms).contains(kept));
    }
}
