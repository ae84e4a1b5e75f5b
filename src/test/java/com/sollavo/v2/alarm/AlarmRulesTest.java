package com.sollavo.v2.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    /** Today plus the days, at the hour and minute. */
    private static long at(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static ArrayList<Integer> days(int... weekdays) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int day : weekdays) {
            list.add((day - 1) % 7 + 1);
        }
        Collections.sort(list);
        return list;
    }

    @Test
    public void nextRingTimeFollowsTheTimeAndTheRepeatDays() throws Exception {
        // 00:00 has to be past and 23:59 ahead: wait out those two minutes of the day
        while (java.time.LocalTime.now().isAfter(java.time.LocalTime.of(23, 58, 59))
                || java.time.LocalTime.now().isBefore(java.time.LocalTime.of(0, 1))) {
            Thread.sleep(1000);
        }
        AppStart.fresh();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        PreferenceSettings settings = PreferenceSettings.getInstance();
        AlarmWakeUpManager manager = AlarmWakeUpManager.getInstance();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // One-off: a time already passed today rings tomorrow, one still ahead rings today.
        settings.writeAlarmTime("00:00");
        manager.setupAlarm();
        assertEquals(at(1, 0, 0), alarms.getNextScheduledAlarm().triggerAtTime);
        settings.writeAlarmTime("23:59");
        manager.setupAlarm();
        assertEquals(at(0, 23, 59), alarms.getNextScheduledAlarm().triggerAtTime);

        // Repeating: today's day already passed comes round in a week; an unlisted today waits for
        // the next listed day; after ringing, the next listed day follows.
        settings.setRepeatAlarmDays(days(today));
        settings.writeAlarmTime("00:00");
        manager.setupAlarmAfterBoot();
        assertEquals(at(7, 0, 0), alarms.getNextScheduledAlarm().triggerAtTime);
        settings.setRepeatAlarmDays(days(today + 2));
        settings.writeAlarmTime("23:59");
        manager.setupAlarmAfterBoot();
        assertEquals(at(2, 23, 59), alarms.getNextScheduledAlarm().triggerAtTime);
        settings.setRepeatAlarmDays(days(today, today + 3));
        settings.writeAlarmTime("07:30");
        assertTrue(manager.setupNextAlarmIfNeed());
        assertEquals(at(3, 7, 30), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("Mon,Wed", AlarmSettingsActivity.getShortDaysRepeat(new ArrayList<>(Arrays.asList(2, 4))));

        // Switched off: nothing left to ring; without repeat days nothing follows a ring.
        manager.stopExistsAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(settings.isAlarmExists());
        settings.setRepeatAlarmDays(new ArrayList<>());
        assertFalse(manager.setupNextAlarmIfNeed());
    }
}
