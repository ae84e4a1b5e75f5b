/*
 * Follows on-demand playback end to end. A podcast is opened in the full player, paused and
 * resumed at its stored position, moved through with next and previous, restarted by previous
 * after ten seconds and carried on at its end; a scheduled show is stepped through the station
 * schedule. Progress is read from PlaybackDataStore's played show and from the position
 * PreferenceSettings keeps under each stream URL. Listening.until drives the looper and delivers
 * service intents between steps.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.Listening.*;
import static com.sollavo.core.player.PlaybackService.PlaybackState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.content.Intent;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnDemandTest {

    @After
    public void tearDown() throws InterruptedException {
        finish();
    }

    private static String played() {
        return PlaybackDataStore.getInstance().getPlayedShow().getShowID();
    }

    @Test
    public void aPodcastPlaysPausesResumesWhereItWasAndMovesOn() throws Exception {
        TabsBaseActivity tabs = start();
        ExpandedPlayerActivity player = openPodcast(tabs);
        until(() -> state(PLAYING));
        // The tab's first podcast is the morning show.
        assertEquals("morning", played());
        // The position key is the stream URL with its seconds query. The end test below seeks to
        // 29.5 s, just short of those 30 seconds.
        String url = stream("ep-2") + "?seconds=30";
        PlaybackService service = pump();
        // Waits past two seconds, so the pause has a position worth keeping.
        until(() -> service.getPosition() > 2000);

        // pause: the position is kept for the stream; play again resumes there
        player.findViewById(R.id.expanded_player_play).performClick();
        until(() -> state(PAUSED));
        int kept = PreferenceSettings.getInstance().getShowPosition(url);
        assertTrue(kept > 2000);
        player.findViewById(R.id.expanded_player_play).performClick();
        until(() -> state(PLAYING));
        // Resuming starts from the kept position or later, not from the start.
        assertTrue(service.getPosition() >= kept);

        // next and previous move through the tab's podcasts
        PlaybackServiceHelper.nextButtonPressed(tabs);
        until(() -> "drive".equals(played()) && state(PLAYING));
        PlaybackServiceHelper.previousButtonPressed(tabs);
        until(() -> "morning".equals(played()) && state(PLAYING));
        // Returning to morning resumes at its kept position as well.
        until(() -> service.getPosition() >= kept);

        // the end of an item moves on by itself
        service.setPosition(29500);
        // Seeking half a second before the end lets the item finish and move to drive without any
        // button.
        until(() -> "drive".equals(played()) && state(PLAYING));
    }

    @Test
    public void whilePlayingThePositionIsKeptAndPreviousRestartsTheItem() throws Exception {
        TabsBaseActivity tabs = start();
        openPodcast(tabs);
        until(() -> "morning".equals(played()) && state(PLAYING));
        String url = stream("ep-2") + "?seconds=30";
        PlaybackService service = pump();

        // the service stores the position every 5 s while it plays, not only on pause
        until(() -> PreferenceSettings.getInstance().getShowPosition(url) > 0);
        // Storing the position does not interrupt playback.
        assertTrue(state(PLAYING));

        // "previous" after 10 s starts the item again
        until(() -> service.getPosition() > 10500);
        PlaybackServiceHelper.previousButtonPressed(tabs);
        until(() -> service.getPosition() < 10000);
        // The played show is still morning, so previous restarted the item rather than moving
        // back.
        assertEquals("morning", played());
    }

    @Test
    public void aScheduledShowMovesOnThroughTheSchedule() throws Exception {
        // The first scheduled show gets an ep-1 stream. The check below shows the backend serving
        // {server} as its own address and port.
        TabsBaseActivity tabs = start(data -> data.getJSONObject("stations").getJSONObject("kiss").getJSONObject("shows")
                .getJSONObject("default").getJSONArray("shows").getJSONObject(0).put("streamUrl", "{server}/stream/ep-1.mp3"));
        // Passing true asks the store to load the schedule; the later calls with false only read
        // what has arrived.
        SollavoDataStore.getInstance().getShows(true, null);
        until(() -> SollavoDataStore.getInstance().getShows(false, null) != null);
        // a show picked in the schedule opens the player by shows (as ScheduleFragment.openScheduledShow does)
        Intent intent = new Intent(tabs, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, SollavoDataStore.getInstance().getShows(false, null).getAllShows().get(1))
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, true)
                .putExtra(ExpandedPlayerActivity.BY_SHOWS_KEY, true);
        Robolectric.buildActivity(ExpandedPlayerActivity.class, intent).setup();
        // Index 1 of the schedule is the drive show.
        until(() -> "drive".equals(played()) && state(PLAYING));

        PlaybackServiceHelper.nextButtonPressed(tabs);
        // Next goes to morning, which now plays the ep-1 stream set in the backend data.
        until(() -> "morning".equals(played()) && stream("ep-1").equals(PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl()) && state(PLAYING));
        PlaybackServiceHelper.previousButtonPressed(tabs);
        // Previous returns to drive, so by-shows playback steps through the schedule both ways.
        until(() -> "drive".equals(played()) && state(PLAYING));
    }
}
