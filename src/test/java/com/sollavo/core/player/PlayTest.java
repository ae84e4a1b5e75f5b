/*
 * Drives the tabs screen's mini player through one play-and-stop of the live station under
 * Robolectric. It checks the button icon, the playback state, the foreground notification's first
 * action, and the onPlay, recordEvent and onEnd requests that BackendServer receives. buttonIcon
 * and events read that state for the test, and tearDown calls finish after each test.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.Listening.*;
import static com.sollavo.core.player.PlaybackService.PlaybackState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.v2.activities.TabsBaseActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    @After
    public void tearDown() throws InterruptedException {
        finish();
    }

    /**
     * Walks from the mini player view to its first child (the bar) and then to the bar's third
     * child, the play/pause ImageView. The shadow gives the resource id the drawable was built
     * from, so the result compares directly with R.drawable ids. A change to the layout makes the
     * casts throw.
     */
    private static int buttonIcon(TabsBaseActivity tabs) {
        ViewGroup bar = (ViewGroup) ((ViewGroup) tabs.getMiniPlayerView()).getChildAt(0);
        return shadowOf(((ImageView) bar.getChildAt(2)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Keeps only recordEvent requests whose "event" query equals the given name, and returns their
     * "details" in the order they arrived. Calling equals on the argument means a request without
     * an event is skipped rather than throwing.
     */
    private static List<String> events(String event) {
        return BackendServer.received("/api/recordEvent").stream().filter(r -> event.equals(r.query.get("event")))
                .map(r -> r.query.get("details")).collect(Collectors.toList());
    }

    @Test
    public void theMiniPlayerPlaysTheStationLiveAndStopsIt() throws Exception {
        TabsBaseActivity tabs = start();
        assertEquals(R.drawable.ic_player_play, buttonIcon(tabs));
        // This is the same path that buttonIcon walks, so child 2 is the button whose icon is
        // checked.
        ViewGroup bar = (ViewGroup) ((ViewGroup) tabs.getMiniPlayerView()).getChildAt(0);
        bar.getChildAt(2).performClick();
        until(() -> state(PLAYING));
        assertTrue(pump().getPlaybackState() == PLAYING);
        until(() -> buttonIcon(tabs) == R.drawable.ic_player_pause);
        Notification shown = shadowOf(pump()).getLastForegroundNotification();
        // While playing, the notification's first action must carry the pause caption.
        assertEquals(tabs.getString(R.string.caption_pause), String.valueOf(shown.actions[0].title));
        until(() -> posted("onPlay") == 1);
        assertEquals("morning", BackendServer.received("/api/onPlay").get(0).query.get("showId"));

        // telemetry: the play log, and a change of the music volume while the show plays
        until(() -> events("log").stream().anyMatch(d -> d.contains("action play") && d.contains("Kiss Morning")));
        AudioManager audio = (AudioManager) tabs.getSystemService(Context.AUDIO_SERVICE);
        // Raises the music volume by 2 with no flags, so no volume UI is shown. The recorded
        // detail must then hold "change":2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 2, 0);
        until(() -> events("volume_changed").stream().anyMatch(d -> d.contains("\"change\":2")));

        // A second click on the same button stops the stream. The state then returns to INITIAL
        // and the icon back to play.
        bar.getChildAt(2).performClick();
        until(() -> state(INITIAL) && buttonIcon(tabs) == R.drawable.ic_player_play);
        until(() -> posted("onEnd") == 1);
    }
}
