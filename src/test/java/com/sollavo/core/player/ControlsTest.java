/*
 * Exercises the controls beyond play: seek, ten-second rewind, speed, volume and mute, hardware
 * media keys, the headphone-unplug broadcast and removal of the app's task. Each test starts the
 * app with Listening.start, opens a podcast in the full player and waits for PLAYING. Commands go
 * in through views, direct service calls, start intents built by action, or media-button intents
 * built by key. The playback speed is read by reflection from the private ExoPlayer wrapper, so
 * the check sees what the player applied.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.Listening.*;
import static com.sollavo.core.player.PlaybackService.PlaybackState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import com.bralevio.v2.rc.R;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.utils.MusicIntentReceiver;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @After
    public void tearDown() throws InterruptedException {
        finish();
    }

    private static void key(int code) {
        // Only a key-down event is sent. MediaButtonReceiver hands it to the app's media service,
        // and pump inside until delivers it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        new MediaButtonReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    private static void action(String action, float volume) {
        // The volume travels as an extra of the start intent. pump delivers it at once, so its
        // effect can be read right after.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class)
                .setAction(action).putExtra(PlaybackService.VOLUME_KEY, volume));
        pump();
    }

    private static float speed(PlaybackService service) throws Exception {
        // The speed comes from the ExoPlayer wrapper itself. The cast fails if another wrapper is
        // in use, and the waits below turn that failure into false.
        Field field = PlaybackService.class.getDeclaredField("playerWrapper");
        field.setAccessible(true);
        return ((ExoPlayerWrapper) field.get(service)).getCurrentPlaybackParameters().speed;
    }

    /** The full player's speed list, opened from its speed control. */
    private static ListView speeds(ExpandedPlayerActivity player) {
        // Clicking the speed control opens a dialog, and its list is taken from the latest dialog
        // Robolectric recorded.
        player.findViewById(R.id.expanded_player_speed).performClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void theFullPlayerRewindsTenSecondsAndPlaysAtThePickedSpeed() throws Exception {
        TabsBaseActivity tabs = start();
        ExpandedPlayerActivity player = openPodcast(tabs);
        until(() -> state(PLAYING));
        PlaybackService service = pump();
        service.setPosition(20000);
        // The seek takes effect while the looper runs, so the test waits until the position
        // reaches 20 s.
        until(() -> service.getPosition() >= 20000);

        assertTrue(player.findViewById(R.id.expanded_player_rewind).isShown());
        player.findViewById(R.id.expanded_player_rewind).performClick();
        int back = service.getPosition();
        // Rewinding ten seconds from about 20 s leaves at least 10 s. The 15 s bound allows for
        // playback that ran on during the waits.
        assertTrue(back >= 10000 && back < 15000);

        ListView list = speeds(player);
        // Row 5 of the speed list is 1.5x, and clicking position 5 picks it.
        assertEquals("1.5x", list.getAdapter().getItem(5));
        list.performItemClick(null, 5, 5);
        // Reflection errors count as not yet, so the wait keeps polling instead of failing.
        until(() -> { try { return speed(service) == 1.5f; } catch (Exception e) { return false; } });

        // the full player opened again shows the picked speed highlighted
        ListView again = speeds(openPodcast(tabs));
        // Reopening the same podcast with autoplay leaves playback running.
        assertTrue(state(PLAYING));
        // Row 5 has the selected background colour, so the speed picked earlier is remembered.
        assertEquals(ContextCompat.getColor(tabs, R.color.drawer_bg_selected),
                ((ColorDrawable) again.getAdapter().getView(5, null, again).getBackground()).getColor());
    }

    @Test
    public void seekRewindSpeedVolumeAndMute() throws Exception {
        TabsBaseActivity tabs = start();
        openPodcast(tabs);
        until(() -> state(PLAYING));
        PlaybackService service = pump();
        // Positions are stored under the full stream URL, including its seconds query.
        String url = stream("ep-2") + "?seconds=30";

        service.setPosition(20000);
        until(() -> service.getPosition() >= 20000);
        service.rewindsPlayback(-10);
        int back = service.getPosition();
        assertTrue(back >= 10000 && back < 15000);
        // The rewound position is stored right away, within one second of what the service
        // reports.
        assertEquals(PreferenceSettings.getInstance().getShowPosition(url), back, 1000);

        service.setPlayerSpeed(1.5f, 1f);
        until(() -> { try { return speed(service) == 1.5f; } catch (Exception e) { return false; } });

        action(PlaybackService.ACTION_VOLUME_SET, 0.5f);
        assertEquals(0.5f, service.getVolume(), 0f);
        action(PlaybackService.ACTION_MUTE, 0);
        // Mute sets the volume to 0.001 rather than zero, and unmute restores the 0.5 set before.
        assertEquals(0.001f, service.getVolume(), 0f);
        action(PlaybackService.ACTION_UNMUTE, 0);
        assertEquals(0.5f, service.getVolume(), 0f);
        action(PlaybackService.ACTION_VOLUME_SET, 0);
        // Setting volume 0 leaves it at 0.5, so zero is not taken as a new level.
        assertEquals(0.5f, service.getVolume(), 0f);
    }

    @Test
    public void mediaButtonsHeadsetAndTaskRemoval() throws Exception {
        TabsBaseActivity tabs = start();
        openPodcast(tabs);
        until(() -> state(PLAYING));
        PlaybackService service = pump();

        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        until(() -> state(PAUSED));
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        until(() -> state(PLAYING));
        // Next moves to the tab's following podcast, whose show id is drive.
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        until(() -> "drive".equals(PlaybackDataStore.getInstance().getPlayedShow().getShowID()) && state(PLAYING));

        // unplugged headphones reach the registered receiver, which only logs
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(noisy).size());
        new MusicIntentReceiver().onReceive(tabs, noisy);
        // The broadcast leaves playback running.
        assertTrue(state(PLAYING));

        key(KeyEvent.KEYCODE_MEDIA_STOP);
        // Stop returns the service to INITIAL, not PAUSED.
        until(() -> state(INITIAL));

        openPodcast(tabs);
        until(() -> state(PLAYING));
        // Removing the task stops playback and also clears the played show from the store.
        service.onTaskRemoved(null);
        until(() -> state(INITIAL));
        assertNull(PlaybackDataStore.getInstance().getPlayedShow());
    }
}
