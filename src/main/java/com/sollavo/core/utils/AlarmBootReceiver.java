/*
 * Restores scheduled work after the device boots. On a boot-completed broadcast it first re-arms
 * the wake-up alarm if one is stored. It then reschedules every stored reminder and re-arms the
 * reminder-checking listener from the persisted scheduler time. The reminder and listener steps
 * share one try block, so a NullPointerException in any of them skips the steps after it and is
 * only printed.
 */
package com.sollavo.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.reminders.RemindersListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored entirely.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            if (PreferenceSettings.getInstance().isAlarmExists()) {
                // An empty repeat-day list takes the setupAlarm path; any repeat days take
                // setupAlarmAfterBoot instead.
                if (PreferenceSettings.getInstance().getRepeatAlarmDays().size() == 0) {
                    AlarmWakeUpManager.getInstance().setupAlarm();
                } else AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
            }

            try {
                ArrayList<ShowReminderModel> list = RemindersManager.getInstance().getReminders();
                Log.d("REMINDERS", "Setup reminders, if exists, after system reboot. Reminders count = " + String.valueOf(list.size()));
                // An empty reminder list schedules nothing but still falls through to the listener
                // check below.
                for (ShowReminderModel reminder : list) {
                    RemindersManager.getInstance().scheduleReminder(reminder, false);
                }

                // Check the alarm listener following the system reboot
                if (PreferenceSettings.getInstance().getSchedulerTime() != 0) {
                    RemindersListener reminderListener = RemindersListener.getInstance(context);
                    reminderListener.cancelWithTag("REMINDER_LISTENER");

                    // A stored time of zero skips this whole block, so the listener is neither
                    // cancelled nor rescheduled.
                    long scheduledTime = PreferenceSettings.getInstance().getSchedulerTime();
                    long time = System.currentTimeMillis();
                    if (scheduledTime > time) {

                        // The scheduled check is still ahead: schedule it for the remaining time
                        Log.d("REMINDER_LISTENER", "Re-setup the reminder checker after system rebooting at " + String.valueOf(scheduledTime - time) + " from now");
                        // Example: stored time 10:05:00 and now 10:02:00 gives a delay of 180000
                        // ms.
                        reminderListener.scheduleListenerByMills(scheduledTime - time);
                    } else {

                        // The scheduled check is outdated: set up a new one two minutes from now
                        Log.d("REMINDER_LISTENER", "Next scheduled check after system reboot is outdated. Setup new check after 2 minutes after reboot");
                        // The new time is persisted so that the stored value matches the delay
                        // actually scheduled, and a later reboot computes its remaining time from
                        // it.
                        scheduledTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
                        PreferenceSettings.getInstance().setSchedulerTime(scheduledTime);
                        reminderListener.scheduleListenerByMills(TimeUnit.MINUTES.toMillis(2));
                    }
                }
            } catch (NullPointerException e) {
                // The exception is swallowed, so the receiver still returns normally.
                e.printStackTrace();
            }
        }
    }

}
