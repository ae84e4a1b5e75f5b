/*
 * Schedules a single wake-up alarm through AlarmManager for a stored hour:minute time, optionally
 * limited to listed days of the week. Each setup method computes an absolute time into the shared
 * time field and then calls start. start builds the broadcast PendingIntent to AlarmReceiver, arms
 * an RTC_WAKEUP alarm and records in preferences that an alarm exists. setupNextAlarmIfNeed moves
 * the alarm on to the next listed day. After a reboot, the choice of method depends on whether
 * today's alarm time is still ahead. Stopping cancels the matching PendingIntent and clears the
 * stored flag.
 */
package com.sollavo.v2.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.v2.common.PreferenceSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AlarmWakeUpManager {

    public static final int PROROGUE_TIME_MINUTES = 1;
    public static String IS_REMINDER_ALARM = "is_reminder_alarm";
    private static AlarmWakeUpManager sInstance = null;
    AlarmManager am = (AlarmManager) SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
    /**
     * The absolute alarm time in epoch milliseconds; zero makes start fall back to today at the
     * stored time.
     */
    long time;
    PendingIntent pendingIntent;


    /**
     * Get the instance of the AlarmWakeUpManager if it exsits otherwise makes a new one
     */
    public static AlarmWakeUpManager getInstance() {
        if (sInstance == null) {
            sInstance = new AlarmWakeUpManager();
        }
        return sInstance;
    }

    private void start() {

        createPendingIntent();

        if (time == 0) {
            time = getCorrectAlarmTime();
        }
        if (am != null) {
            // setExact exists from KitKat on; older releases use set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            else
                am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        PreferenceSettings.getInstance().setAlarmExists(true);
    }

    private void createPendingIntent() {
        Intent alarmIntent = new Intent(SollavoApplication.getAppContext(), AlarmReceiver.class);
        alarmIntent.putExtra(IS_REMINDER_ALARM, false);
        // The same target class and request code 0 identify one shared PendingIntent, and
        // FLAG_UPDATE_CURRENT reuses it. Scheduling again therefore replaces the earlier alarm
        // rather than adding a second one.
        pendingIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createShoutDownIntent() {
        Intent alarmIntent = new Intent(SollavoApplication.getAppContext(), AlarmReceiver.class);
        alarmIntent.putExtra(IS_REMINDER_ALARM, false);
        // FLAG_CANCEL_CURRENT cancels any matching PendingIntent before creating the new one that
        // stop hands to AlarmManager.cancel.
        pendingIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Moves the alarm to the repeat day that follows today's alarm day and starts it.
     *
     * @return false if no repeat days are set
     */
    public boolean setupNextAlarmIfNeed() {
        ArrayList<Integer> daysArray = PreferenceSettings.getInstance().getRepeatAlarmDays();
        if (daysArray.size() == 0)
            return false;
        Calendar cal = Calendar.getInstance();
        int dayOfWeek;
        long correctAlarmTime = getCorrectAlarmTime();
        // The base is today's date at the stored alarm time, so dayOfWeek is today's day.
        cal.setTimeInMillis(correctAlarmTime);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Log.e("AlarmWakeUpManager", "Current alarm played at " + sdf.format(cal.getTime()));

        dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int indexOf;
        int nextAnchor = 0;
        // Finds today's day in the list and picks the following entry, wrapping to the first; if
        // today is not listed, the first later day is taken, else the first listed day.
        for (Integer day : daysArray) {
            if (day == dayOfWeek) {
                indexOf = daysArray.indexOf(day);
                if (indexOf == daysArray.size() - 1) {
                    nextAnchor = daysArray.get(0);
                } else {
                    nextAnchor = daysArray.get(indexOf + 1);
                }
                break;
            }
        }
        // Zero is no Calendar day (1 is Sunday through 7 is Saturday), so here it means today was
        // not found in the list.
        if (nextAnchor == 0) {
            nextAnchor = daysArray.get(0);
            for (int day : daysArray) {
                if (day > dayOfWeek) {
                    nextAnchor = day;
                    break;
                }
            }
        }
        // Example: today Wednesday (4) with days [2, 4, 6] picks 6 and adds 2 days, landing on
        // Friday. For Saturday (7) with days [2, 4, 7], the list wraps to 2 and 2 - 7 + 7 gives 2
        // days, landing on Monday. A single listed day equal to today adds 7, one week later.
        if (nextAnchor > dayOfWeek) {
            cal.add(Calendar.DAY_OF_WEEK, nextAnchor - dayOfWeek);
        } else {
            cal.add(Calendar.DAY_OF_WEEK, nextAnchor - dayOfWeek + 7);
        }
        Log.e("AlarmWakeUpManager", "Next alarm should be at " + sdf.format(cal.getTime()));
        time = cal.getTimeInMillis();
        start();
        return true;
    }

    public void setupAlarmAfterBoot() {
        // If today's alarm time is still ahead, the alarm goes today or on the next listed day;
        // otherwise it goes on the listed day after today.
        if (System.currentTimeMillis() < getCorrectAlarmTime()) {
            setupAlarmWithRepeatDays();
        } else {
            setupNextAlarmIfNeed();
        }
    }

    public void setupAlarm() {
        // An empty stored time gives zero, meaning no alarm is configured.
        if (getCorrectAlarmTime() == 0) {
            return;
        }

        int currentHour24;
        int currentMinute;
        Calendar cal = Calendar.getInstance();
        Calendar todaysCal = Calendar.getInstance();
        todaysCal.setTime(new Date(System.currentTimeMillis()));
        cal.setTimeInMillis(getCorrectAlarmTime());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Log.e("AlarmWakeUpManager", "Alarm should be at " + sdf.format(cal.getTime()));
        currentHour24 = todaysCal.get(Calendar.HOUR_OF_DAY);
        currentMinute = todaysCal.get(Calendar.MINUTE);
        int alarmHour24 = cal.get(Calendar.HOUR_OF_DAY);
        int alarmMinute = cal.get(Calendar.MINUTE);
        // Only the time of day is compared, in milliseconds since midnight. Example: now 08:30
        // gives 30600000, and an alarm at 07:00 gives 25200000, so the alarm moves to tomorrow. An
        // alarm at the current minute moves too.
        long currentTime = TimeUnit.HOURS.toMillis(currentHour24) + TimeUnit.MINUTES.toMillis(currentMinute);
        long alarmTime = TimeUnit.HOURS.toMillis(alarmHour24) + TimeUnit.MINUTES.toMillis(alarmMinute);


        if (alarmTime <= currentTime) {
            // Adding to DAY_OF_WEEK advances the date by one day, rolling over month and year as
            // needed.
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }


        time = cal.getTimeInMillis();
        start();
    }

    public void setupAlarmWithRepeatDays() {
        ArrayList<Integer> daysArray = PreferenceSettings.getInstance().getRepeatAlarmDays();
        if (daysArray.size() == 0)
            return;
        Calendar alarmCal = Calendar.getInstance();
        int dayOfWeek;
        long correctAlarmTime = getCorrectAlarmTime();
        alarmCal.setTimeInMillis(correctAlarmTime);
        dayOfWeek = alarmCal.get(Calendar.DAY_OF_WEEK);
        int anchor;
        // A listed today keeps the alarm today with an offset of 0. Otherwise the first later
        // listed day is used, or the list wraps to its first entry. Example: Thursday (5) with
        // days [2, 3] gives anchor 2 and adds 2 - 5 + 7 = 4 days, landing on Monday.
        if (daysArray.indexOf(dayOfWeek) == -1) {
            anchor = daysArray.get(0);
            for (int day : daysArray) {
                if (day > dayOfWeek) {
                    anchor = day;
                    break;
                }
            }
        } else {
            anchor = dayOfWeek;
        }
        if (anchor >= dayOfWeek) {
            alarmCal.add(Calendar.DAY_OF_WEEK, anchor - dayOfWeek);
        } else {
            alarmCal.add(Calendar.DAY_OF_WEEK, anchor - dayOfWeek + 7);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Log.e("AlarmWakeUpManager", "Current alarm should be at " + sdf.format(alarmCal.getTime()));
        time = alarmCal.getTimeInMillis();
        start();
    }

    private long getCorrectAlarmTime() {

        String timeS = PreferenceSettings.getInstance().readAlarmTime();
        if (timeS.equals(""))
            return 0;
        // Splitting on the colon gives the hour and minute, e.g. "07:30" gives 7 and 30; the
        // result is that time today with seconds and milliseconds set to zero.
        String[] alarmTimeAsArray = timeS.split(":");


        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        int hour = Integer.parseInt(alarmTimeAsArray[0]);
        int minute = Integer.parseInt(alarmTimeAsArray[1]);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();

    }

    public void stopExistsAlarm() {
        createShoutDownIntent();
        stop();
    }

    private void stop() {

        // The alarm is cancelled and the flag cleared only when the AlarmManager was obtained.
        if (am != null) {
            createShoutDownIntent();
                am.cancel(pendingIntent);
           PreferenceSettings.getInstance().setAlarmExists(false);
        }
    }
}
