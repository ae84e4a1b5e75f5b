/*
 * Schedules one-shot runs of ReminderService through a single FirebaseJobDispatcher held by a
 * lazily created singleton. Each public scheduling variant converts its delay to whole seconds and
 * passes it to scheduleListener. That builds a non-recurring job under the fixed TAG that replaces
 * any pending job with the same tag, needs a network connection and does not survive a reboot.
 * cancelWithTag and cancelAll remove pending jobs.
 */
package com.sollavo.core.utils.reminders;

import android.content.Context;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

import java.util.concurrent.TimeUnit;

public class RemindersListener {
    public static final String TAG = "REMINDER_LISTENER";

    /**
     * Created on the first getInstance call with that call's context; contexts passed later are
     * ignored.
     */
    private static RemindersListener instance;
    private FirebaseJobDispatcher dispatcher;

    private RemindersListener(Context context) {
        dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
    }

    public static RemindersListener getInstance(Context context) {
        if (instance == null) {
            instance = new RemindersListener(context);
        }
        return instance;
    }

    public void scheduleListenerByHours() {
        // Default delay of 24 hours, i.e. 86400 seconds.
        scheduleListenerByHours(24);
    }

    public void scheduleListenerByHours(int hours) {
        int seconds = (int) TimeUnit.HOURS.toSeconds(hours);
        Log.d(TAG, "Setup new check after " + String.valueOf(hours) + " hours from now");
        scheduleListener(seconds);
    }

    public void scheduleListenerByMinutes(int min) {
        int seconds = (int) TimeUnit.MINUTES.toSeconds(min);
        Log.d(TAG, "Setup new check after " + String.valueOf(min) + " minutes from now");
        scheduleListener(seconds);
    }

    public void scheduleListenerByMills(long mills) {
        // Sub-second remainders are dropped, e.g. 1500 ms becomes 1 second; 0 to 999 ms become 0
        // and are raised to 1 below.
        int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(mills);
        Log.d(TAG, "Setup new check after " + String.valueOf(mills) + " milliseconds from now");
        scheduleListener(seconds);
    }

    public void scheduleListenerBySeconds(int seconds) {
        Log.d(TAG, "Setup new check after " + String.valueOf(seconds) + " seconds from now");
        scheduleListener(seconds);
    }

    private void scheduleListener(int seconds) {
        // Min seconds is 1. So, if seconds <= 1, than we need to set it to 1
        seconds = seconds <= 1 ? 1 : seconds;

        Job myJob = dispatcher.newJobBuilder()
                .setService(ReminderService.class)
                .setReplaceCurrent(true)
                .setRecurring(false)
                .setTag(TAG)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.executionWindow(seconds - 1, seconds))
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();

        // mustSchedule throws instead of returning a result code when scheduling fails.
        dispatcher.mustSchedule(myJob);
        Log.d(TAG, "New Job has been successfully scheduled");
    }

    public void cancelAll() {
        if (dispatcher != null) {
            dispatcher.cancelAll();
        }
    }

    public void cancelWithTag(String tag) {
        if (dispatcher != null) {
            Log.d(TAG, "cancel job with Tag " + tag);
            dispatcher.cancel(tag);
        }
    }
}
