/*
 * Sets a sleep timer from the tab screen's more menu and checks that playback stops only when a
 * running timer runs out. Robolectric records started services instead of running them. So deliver
 * drains that queue, hands each intent whose action contains SLEEPTIMER to a PlaybackService built
 * on first use, and returns every action seen. A STOP among those actions means playback was
 * stopped. Timer time is moved forward by idling the main looper.
 */
package com.sollavo.v2.alarm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Switch;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.activities.SleepTimerActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    /**
     * The service action compared with the drained intents to detect a stop.
     */
    private static final String STOP = "com.sollavo.core.player.action.STOP";
    /**
     * Created by the first delivered timer intent and reused for later ones; destroyed after the
     * test.
     */
    private ServiceController<PlaybackService> player;

    @After
    public void stopBackend() {
        // Stays null when no timer intent was ever delivered.
        if (player != null) player.destroy();
        BackendServer.stop();
    }

    /** Hands the player's commands sent since the last call to the player service, as the system does. */
    private List<String> deliver() {
        List<String> actions = new java.util.ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            // The null check comes first because a started intent may have no action; intents that
            // are not timer intents are only recorded.
            if (intent.getAction() != null && intent.getAction().contains("SLEEPTIMER")) {
                // The first timer intent builds and creates the service; later ones replace its
                // intent on the same service.
                player = player == null ? Robolectric.buildService(PlaybackService.class, intent).create() : player.withIntent(intent);
                // Runs onStartCommand with flags 0 and start id 1 for the intent just set.
                player.startCommand(0, 1);
            }
        }
        return actions;
    }

    @Test
    public void sleepTimerFromTheMoreMenuStopsPlaybackWhenItRunsOutAndNotOnceCancelled() throws Exception {
        TabsBaseActivity tabs = AppStart.toTabs(null);
        // The menu handler is called with a RoboMenuItem carrying the sleep timer id, in place of
        // a real menu tap.
        tabs.BottomOptionItemSelected(new RoboMenuItem(R.id.action_sleep_timer));
        // The timer screen is built from the intent the menu queued.
        SleepTimerActivity screen = Robolectric.buildActivity(SleepTimerActivity.class,
                AppStart.started(SleepTimerActivity.class)).setup().get();
        Switch enabler = screen.findViewById(R.id.switch_on_off_timer);

        // A timer switched on (30 minutes by default) and off again stops nothing.
        enabler.setChecked(true);
        // Delivering after each toggle lets the service see the switch-on and the switch-off in
        // order.
        deliver();
        enabler.setChecked(false);
        deliver();
        // 31 minutes is past the 30-minute default, so a timer still running would have sent STOP
        // by now.
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.MINUTES);
        assertFalse(deliver().contains(STOP));

        // 15 minutes picked in the duration dialog: the countdown shows, and playback stops at its end.
        screen.findViewById(R.id.text_duration_container).performClick();
        // Idling shows the duration dialog fragment so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment durations = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("durationDialog");
        durations.getDialog().findViewById(R.id.radio_15).performClick();
        // The title starts with "15 " once the 15-minute choice is applied.
        assertTrue(((TextView) screen.findViewById(R.id.timer_duration_title)).getText().toString().startsWith("15 "));
        enabler.setChecked(true);
        deliver();
        // After 5 of 15 minutes, 10:00 remains. The pattern also accepts 09:5x for seconds already
        // ticked away.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
        String left = ((TextView) screen.findViewById(R.id.show_timer)).getText().toString();
        // The shown text becomes the failure message, so a mismatch reports what was on screen.
        assertTrue(left, left.matches("09:5\\d|10:00"));
        assertFalse(deliver().contains(STOP));
        // 10 more minutes plus 2 seconds carry the clock just past the full 15.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // At the end the timer sends STOP, and the switch is turned off.
        assertTrue(deliver().contains(STOP));
        assertFalse(enabler.isChecked());
    }
}
