/*
 * Schedules reminder alarms with the system AlarmManager and records each scheduled time so the
 * alarms can later be listed or cancelled. scheduleAlarm builds a one-shot broadcast PendingIntent
 * keyed by the identifier and ISO 8601 time, sets it as an RTC_WAKEUP alarm, then appends the time
 * to a per-identifier string list in one SharedPreferences file. getAlarmDates reads that list and
 * can prune past entries. removeAlarms rebuilds the same PendingIntents from the stored times to
 * cancel them, then deletes the list, so cancelling depends on the stored strings matching those
 * used when scheduling.
 */
package com.sollavo.core.utils.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.PreferencesHelper;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmManagerWrapper {

    private static final String DATES_KEY_SUFFIX = "-dates";
    private static final String SERIALIZATION_PREFIX = "alarm_manager_wrapper_";
    /**
     * Obtained once from the application context in the constructor; every scheduling call goes
     * through it.
     */
    private AlarmManager _alarmManager = null;

    public AlarmManagerWrapper() {
        _alarmManager = (AlarmManager) SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }

    public void scheduleAlarm(String identifier, Calendar alarmDate, String alarmTitle, String alarmMessage) {
        // The same ISO string feeds the request code, the intent extra and the stored list, which
        // lets cancellation rebuild a matching PendingIntent.
        String alarmDateIso8601 = DateHelper.iso8601.fromCalendar(alarmDate);
        PendingIntent pendingIntent = getPendingIntent(identifier, alarmDateIso8601, false, alarmTitle, alarmMessage);
        // From API 19 on, set() alarms may be batched and delayed; setExact keeps delivery at the
        // requested time.
        if (Build.VERSION.SDK_INT >= 19) {
            _alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), pendingIntent);
        }
        else {
            _alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), pendingIntent);
        }
        // Stored only after the alarm is set; scheduling the same identifier and time twice
        // appends a duplicate entry.
        persistAlarm(identifier, alarmDate);
    }

    private void persistAlarm(String identifier, Calendar alarmDate) {
        SharedPreferences preferences = getPreferences();

        // Each identifier gets its own key, e.g. "show42" is stored under "show42-dates".
        String key = identifier + DATES_KEY_SUFFIX;
        ArrayList<String> existingDates = PreferencesHelper.getStringArrayPref(preferences, key);
        ArrayList<String> datesToSave;
        if (existingDates != null) {
            // Copied before appending, so the list returned by the helper is not changed in place.
            datesToSave = new ArrayList<>(existingDates);
        }
        else {
            datesToSave = new ArrayList<>();
        }
        String alarmDateIso = DateHelper.iso8601.fromCalendar(alarmDate);
        datesToSave.add(alarmDateIso);

        PreferencesHelper.setStringArrayPref(preferences, key, datesToSave);
    }

    /**
     * Returns null when nothing is stored. With onlyInFuture it drops dates not after now, writes
     * the shorter list back, and removes the key and returns null once no date remains.
     */
    public ArrayList<String> getAlarmDates(String identifier, boolean onlyInFuture) {
        SharedPreferences preferences = getPreferences();
        ArrayList<String> result = null;

        String key = identifier + DATES_KEY_SUFFIX;
        ArrayList<String> existingDates = PreferencesHelper.getStringArrayPref(preferences, key);
        if (existingDates != null && onlyInFuture) {
            Calendar currentDate = GregorianCalendar.getInstance();
            ArrayList<String> futureDates = new ArrayList<>();
            for (String date : existingDates) {
                try {
                    Calendar alarmDate = DateHelper.iso8601.getCalendar(date);
                    // A date equal to now is not after it, so it is dropped.
                    if (alarmDate.after(currentDate)) {
                        futureDates.add(date);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Writes only when something was dropped, e.g. 3 stored with 1 past rewrites 2
            // entries; 3 stored all past removes the key.
            if (futureDates.size() != existingDates.size()) {
                if (futureDates.size() == 0) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(key);
                    editor.apply();
                    futureDates = null;
                }
                else {
                    PreferencesHelper.setStringArrayPref(preferences, key, futureDates);
                }
            }
            result = futureDates;
        }
        else {
            result = existingDates;
        }
        return result;
    }

    public void removeAlarms(String identifier) {
        // Must run before the key is removed, because it reads the stored dates to rebuild each
        // PendingIntent.
        cancelPendingIntents(identifier);

        SharedPreferences preferences = getPreferences();
        String key = identifier + DATES_KEY_SUFFIX;
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    private void cancelPendingIntents(String identifier) {
        // All stored dates, not only future ones, so nothing is pruned before each recorded time
        // is tried.
        ArrayList<String> existingDates = getAlarmDates(identifier, false);
        if (existingDates != null) {
            for (String date : existingDates) {
                PendingIntent pendingIntent = getPendingIntent(identifier, date, true, null, null);
                // The FLAG_NO_CREATE lookup returns null when no matching PendingIntent exists,
                // and such dates are skipped.
                if (pendingIntent != null) {
                    pendingIntent.cancel();
                }
            }
        }
    }

    private SharedPreferences getPreferences() {
        // All identifiers share this one preferences file.
        return PreferencesHelper.getPreferences(SERIALIZATION_PREFIX + "alarms");
    }

    /**
     * With orNothing the call only looks up an existing PendingIntent instead of creating one.
     * Extras are not part of PendingIntent matching, so a lookup without title or message still
     * finds the scheduled one.
     */
    private PendingIntent getPendingIntent(String identifier, String alarmDateIso8601, boolean orNothing, String alarmTitle, String alarmMessage) {
        Context context = SollavoApplication.getAppContext();
        AlarmIntent intent = new AlarmIntent(context, identifier, alarmDateIso8601);
        if (alarmTitle != null) {
            intent.putExtra(AlarmIntent.TITLE_KEY, alarmTitle);
        }
        if (alarmMessage != null) {
            intent.putExtra(AlarmIntent.MESSAGE_KEY, alarmMessage);
        }
        intent.putExtra(AlarmIntent.IDENTIFER_KEY, identifier);
        // Marks the broadcast as a reminder, so AlarmReceiver posts a notification instead of
        // launching the alarm activity.
        intent.putExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, true);

        // Identifier, caret and time are hashed together, so each identifier/time pair normally
        // gets its own PendingIntent rather than replacing another.
        int requestCode = (identifier + "^" + alarmDateIso8601).hashCode();
        // With FLAG_ONE_SHOT, the PendingIntent can be sent only once. The flag is part of what a
        // lookup matches, so the FLAG_NO_CREATE lookup carries it too.
        int flags = orNothing ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_ONE_SHOT;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
