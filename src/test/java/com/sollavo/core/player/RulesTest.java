package com.sollavo.core.player;

import static com.sollavo.core.player.Listening.*;
import static com.sollavo.core.player.PlaybackService.PlaybackState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sollavo.backend.BackendServer;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.v2.activities.PrerollImageActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void tearDown() throws InterruptedException {
        finish();
    }

    @Test
    public void anAudioPrerollPlaysFirstAndAStreamThatFailsEndsInError() throws Exception {
        TabsBaseActivity tabs = start(data -> data.getJSONObject("stations").getJSONObject("kiss").getJSONObject("posts")
                .getJSONObject("PODCASTS").getJSONObject("default").getJSONArray("posts").getJSONObject(0)
                .getJSONObject("show").put("prerollUrl", "{server}/stream/ad.mp3?seconds=2"));
        openPodcast(tabs);
        until(() -> state(PLAYING) && pump().isPlayingPreroll());
        until(() -> state(PLAYING) && !pump().isPlayingPreroll() && pump().getPosition() > 0);
        assertEquals(stream("ep-2") + "?seconds=30", PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl());
        // a preroll without an image shows no screen of its own
        assertNull(started(tabs, PrerollImageActivity.class));

        // a stream the host does not have: no retry for what never played
        PlaybackServiceHelper.stop(tabs);
        until(() -> state(INITIAL));
        PlaybackServiceHelper.play(tabs, "http://127.0.0.1:" + port + "/stream-missing/x.mp3");
        // the player's error is reported as an end while playing, then the player is stopped
        until(() -> state(INITIAL) && BackendServer.received("/api/onEnd").stream().anyMatch(r ->
                "true".equals(r.query.get("wasPlaying")) && r.query.get("details").contains("Playing error")));
    }
}
