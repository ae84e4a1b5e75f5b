/*
 * Exercises the wake-up alarm through its screens. The first test sets the time and volume in the
 * alarm settings reached from the settings page, fires the alarm, then follows the ringing screen
 * through snooze and stop. The second checks that a snoozed ringing screen does not play again
 * after its lifecycle goes off and on. The third picks repeat days twice and checks that the
 * second pick replaces the first and schedules the coming Tuesday at 23:59. Activities are built
 * from the intents AppStart.started takes off Robolectric's queue. Player commands are read as the
 * actions of started services.
 */
package com.sollavo.v2.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.models.PageModel;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WakeUpAlarmTest {
    /**
     * Player actions looked for among the started-service intents.
     */
    private static final String PLAY = "com.sollavo.core.player.action.PLAY";
    private static final String STOP = "com.sollavo.core.player.action.STOP";

    @After
    public void stopBackend() {
        // Stops the backend after every test, failed ones included.
        BackendServer.stop();
    }

    @Test
    public void alarmSetFromTheDrawerRingsWithTheStationSnoozesAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TabsBaseActivity tabs = AppStart.toTabs(null);
        // Opening the settings page only queues AlarmSettingsActivity's start, which is then taken
        // off the queue and built.
        tabs.openPage(PageModel.Type.SETTINGS, true);
        AlarmSettingsActivity settings = Robolectric.buildActivity(AlarmSettingsActivity.class,
                AppStart.started(AlarmSettingsActivity.class)).setup().get();

        // The time: two hours from now, picked in the time dialog.
        Calendar ring = Calendar.getInstance();
        // Seconds and milliseconds are zeroed because the picker holds only hour and minute. After
        // 22:00 the time lands tomorrow, and the app also rings a one-off time that has passed
        // today on the next day.
        ring.add(Calendar.HOUR_OF_DAY, 2);
        ring.set(Calendar.SECOND, 0);
        ring.set(Calendar.MILLISECOND, 0);
        settings.findViewById(R.id.alarm_time_container).performClick();
        // The tap on the time row must have shown a TimePickerDialog as the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(ring.get(Calendar.HOUR_OF_DAY), ring.get(Calendar.MINUTE));
        // Only the positive button stores the picked time.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The volume: 6 of the music stream's 15 steps.
        settings.findViewById(R.id.alarm_volume_container).performClick();
        // Idling shows the volume dialog fragment so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment volume = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("volume_dialog");
        ((SeekBar) volume.getDialog().findViewById(R.id.volumeSeekBar)).setProgress(6);
        // The seek bar's value is applied only when the dialog is confirmed.
        volume.getDialog().findViewById(R.id.volume_dialog_positive).performClick();
        // 6 of the stream's 15 steps is 6 / 15 = 0.4, shown as 40%.
        assertEquals("40%", ((TextView) settings.findViewById(R.id.alarm_volume)).getText().toString());
        // The alarm is scheduled only on apply.
        settings.findViewById(R.id.button_apply_alarm).performClick();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // A wake-up type at exactly the picked minute, and the alarm is marked as existing.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ring.getTimeInMillis(), alarm.getTriggerAtMs());
        assertTrue(PreferenceSettings.getInstance().isAlarmExists());

        // The user leaves the app; later it rings: the receiver opens the alarm screen, which plays the live station at the alarm volume.
        AppStart.tabsScreen.pause().stop();
        // Drains the queue so later contains checks see only commands sent after this point.
        AppStart.serviceActions();
        // Sends the alarm's PendingIntent as if it were ringing now.
        alarm.operation.send();
        // The receiver queues the alarm screen, which is built from that intent; its setup starts
        // the playback.
        AlarmActivity ringing = Robolectric.buildActivity(AlarmActivity.class, AppStart.started(AlarmActivity.class)).setup().get();
        assertTrue(AppStart.serviceActions().contains(PLAY));
        // The saved step 6 is applied to the music stream.
        assertEquals(6, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        // Ringing clears the existing flag for an alarm with no repeat days.
        assertFalse("a one-off alarm is spent", PreferenceSettings.getInstance().isAlarmExists());

        // Snooze: silence for a minute, then the station again.
        TextView snooze = ringing.findViewById(R.id.alarm_button_prorogue);
        // Snooze sends STOP and disables its own button while the minute runs.
        snooze.performClick();
        assertTrue(AppStart.serviceActions().contains(STOP));
        assertFalse(snooze.isEnabled());
        // 61 seconds carries the clock just past the snooze minute.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        // After the minute the station plays again and snooze can be tapped once more.
        assertTrue(AppStart.serviceActions().contains(PLAY));
        assertTrue(snooze.isEnabled());

        // Stop: the alarm screen closes and, the app being closed, opens it through its launcher.
        ringing.findViewById(R.id.alarm_button_shut_down).performClick();
        // Stop sends STOP and finishes the alarm screen.
        assertTrue(AppStart.serviceActions().contains(STOP));
        assertTrue(ringing.isFinishing());
        // Fails the test unless the splash start was queued, since the tab screen was stopped
        // earlier.
        AppStart.started(SplashActivity.class);
    }

    @Test
    public void aSnoozedAlarmStaysSilentWhenItsScreenComesBack() throws Exception {
        AppStart.toTabs(null);
        // Drains the commands of the app's start so only the alarm screen's own commands are
        // checked.
        AppStart.serviceActions();
        // Built without an intent, the alarm screen still starts playback on setup.
        org.robolectric.android.controller.ActivityController<AlarmActivity> ringing =
                Robolectric.buildActivity(AlarmActivity.class).setup();
        assertTrue(AppStart.serviceActions().contains(PLAY));
        ringing.get().findViewById(R.id.alarm_button_prorogue).performClick();
        // Snooze sends STOP.
        assertTrue(AppStart.serviceActions().contains(STOP));

        // The ringing screen is paused, stopped, restarted and resumed while snoozed, which must
        // send no PLAY.
        ringing.pause().stop().restart().start().resume(); // the screen goes off and on again
        assertFalse(AppStart.serviceActions().contains(PLAY));
    }

    @Test
    public void repeatDaysPickedAgainReplaceTheEarlierOnes() throws Exception {
        // 23:59 has to be ahead today: wait out that minute and the next
        while (java.time.LocalTime.now().isAfter(java.time.LocalTime.of(23, 58, 59))
                || java.time.LocalTime.now().isBefore(java.time.LocalTime.of(0, 1))) {
            // Between 23:59 and 00:01 the test sleeps in one-second steps, so 23:59 is still ahead
            // today when it runs.
            Thread.sleep(1000);
        }
        TabsBaseActivity tabs = AppStart.toTabs(null);
        tabs.openPage(PageModel.Type.SETTINGS, true);
        AlarmSettingsActivity settings = Robolectric.buildActivity(AlarmSettingsActivity.class,
                AppStart.started(AlarmSettingsActivity.class)).setup().get();
        settings.findViewById(R.id.alarm_time_container).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The alarm time is set to 23:59.
        picker.updateTime(23, 59);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sunday and Tuesday (rows 0 and 2), then again with Sunday unticked.
        pickRepeatDays(settings, 0, 2);
        // Rows 0 and 2 are stored as 1 and 3, the Calendar values of Sunday and Tuesday.
        assertEquals(Arrays.asList(1, 3), PreferenceSettings.getInstance().getRepeatAlarmDays());
        // The dialog opens with the earlier ticks kept, so tapping row 0 again unticks Sunday and
        // leaves Tuesday alone.
        pickRepeatDays(settings, 0);
        assertEquals(Arrays.asList(3), PreferenceSettings.getInstance().getRepeatAlarmDays());
        // The summary line shows the one remaining day.
        assertEquals("Tue", ((TextView) settings.findViewById(R.id.alarm_repeat_subtext)).getText().toString());

        settings.findViewById(R.id.button_apply_alarm).performClick();
        Calendar tuesday = Calendar.getInstance();
        // Days until the coming Tuesday. For example, Thursday (5) gives (3 − 5 + 7) % 7 = 5. A
        // Tuesday today gives 0, and 23:59 is still ahead thanks to the wait above.
        tuesday.add(Calendar.DAY_OF_YEAR, (Calendar.TUESDAY - tuesday.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        tuesday.set(Calendar.HOUR_OF_DAY, 23);
        tuesday.set(Calendar.MINUTE, 59);
        tuesday.set(Calendar.SECOND, 0);
        tuesday.set(Calendar.MILLISECOND, 0);
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm is set for the coming Tuesday at 23:59, seconds and milliseconds zeroed.
        assertEquals(tuesday.getTimeInMillis(), shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs());
    }

    /** Opens the repeat dialog, taps the rows and confirms. */
    private static void pickRepeatDays(AlarmSettingsActivity settings, int... rows) {
        settings.findViewById(R.id.alarm_repeat_container).performClick();
        // Idling shows the repeat dialog fragment so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("repeat_dialog")).getDialog();
        // The day rows are the first ListView in the dialog's view tree.
        ListView days = AppStart.views(dialog.getWindow().getDecorView(), ListView.class).get(0);
        for (int row : rows) {
            // Passes the row as both position and id, and takes the row's view by child index, so
            // the row must be laid out.
            days.performItemClick(days.getChildAt(row), row, row);
        }
        // Only confirming stores the ticked days.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the settings screen take in the confirmed days before they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
