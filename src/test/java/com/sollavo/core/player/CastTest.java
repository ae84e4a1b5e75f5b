/*
 * Checks that live playback moves to a Cast receiver when a media route is picked, and returns to
 * the local ExoPlayer when the route is left. Before the app starts, the backend data is changed
 * so the kiss station turns Chromecast on. The test then plays live, selects route index 1, reads
 * what media the Cast session loaded, unselects the route and plays again. Listening.until drives
 * the looper between the steps.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.Listening.*;
import static com.sollavo.core.player.PlaybackService.PlaybackState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    @After
    public void tearDown() throws InterruptedException {
        finish();
    }

    @Test
    public void theStationMovesToTheCastReceiverAndBack() throws Exception {
        TabsBaseActivity tabs = start(data -> data.getJSONObject("stations").getJSONObject("kiss")
                .getJSONObject("pageFeatures").put("isChromecastOn", true));
        PlaybackServiceHelper.playLive(tabs);
        until(() -> state(PLAYING));
        PlaybackService service = pump();
        // getPlaerClass names the player wrapper in use; before casting it is the local ExoPlayer
        // one.
        assertEquals(ExoPlayerWrapper.class, service.getPlaerClass());

        MediaRouter router = MediaRouter.getInstance(tabs);
        // Selecting route index 1 starts the Cast session, and the service must switch wrappers
        // and keep playing.
        router.selectRoute(router.getRoutes().get(1));
        until(() -> service.getPlaerClass() == CastPlayerWrapper.class && state(PLAYING));
        CastSession session = CastContext.getSharedInstance(tabs).getSessionManager().getCurrentCastSession();
        String loaded = String.valueOf(session.getRemoteMediaClient().getMediaInfo());
        // The loaded media must point at kiss's stream on the local backend with streamType 2. On
        // failure the message prints the whole media info.
        assertTrue(loaded, loaded.contains("contentId=" + stream("kiss")) && loaded.contains("streamType=2"));

        router.unselect(0);
        // Leaving the route brings back ExoPlayer but ends in INITIAL, so play is asked again and
        // must reach PLAYING.
        until(() -> service.getPlaerClass() == ExoPlayerWrapper.class && state(INITIAL));
        PlaybackServiceHelper.playLive(tabs);
        until(() -> state(PLAYING));
    }
}
