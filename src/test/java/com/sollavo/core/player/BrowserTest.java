/*
 * Drives PlaybackService as a media browser, the way a car head unit would: it binds, asks for a
 * root, loads the station list and sends play commands through the media session's callback. Each
 * test first brings the app to its tabs with Listening.start against the local backend and builds
 * the service by hand. It then awaits each step with Listening.until, which runs the main looper
 * and delivers service intents until the playback state and the played stream match.
 * StationSwitcher's singleton is cleared before every test, and Listening.finish destroys the
 * service afterwards, so no station state carries over.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.Listening.*;
import static com.sollavo.core.player.PlaybackService.PlaybackState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.Results;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.auto.StationSwitcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Before
    public void freshSwitcher() throws Exception {
        // StationSwitcher keeps a static instance field. Setting it to null by reflection makes
        // each test build a fresh one instead of inheriting the previous test's.
        Field field = StationSwitcher.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Destroys the service, drains pending tasks and stops the backend, so the next test
        // starts clean.
        finish();
    }

    /** The callback the service's media session hands controllers' commands to. */
    private static MediaSessionCompat.Callback session(PlaybackService service) throws Exception {
        // The field holds the service's MediaSessionUtils. SessionCallback is an inner class of
        // it, so its constructor takes that outer instance as its one argument.
        Field field = PlaybackService.class.getDeclaredField("mMediaSessionUtils");
        field.setAccessible(true);
        Constructor<?> callback = Class.forName(MediaSessionUtils.class.getName() + "$SessionCallback")
                .getDeclaredConstructor(MediaSessionUtils.class);
        callback.setAccessible(true);
        // Calls on this callback act through the service's own session helper, standing in for
        // commands a connected controller would send.
        return (MediaSessionCompat.Callback) callback.newInstance(field.get(service));
    }

    private static String playedStream() {
        return PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl();
    }

    @Test
    public void aCarBrowsesTheStationsAndSwitchesBetweenThem() throws Exception {
        TabsBaseActivity tabs = start();
        // Stored in Listening.controller, so pump reuses this service and finish destroys it after
        // the test.
        controller = Robolectric.buildService(PlaybackService.class).create();
        PlaybackService service = controller.get();
        assertNotNull(service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        // An unknown package and uid get the empty root, so outside browsers see no stations.
        assertEquals("sollavo.media.root.empty", service.onGetRoot("com.example.other", 99999, null).getRootId());
        // The app's own package and uid get the root whose children are the stations.
        String root = service.onGetRoot(tabs.getPackageName(), Process.myUid(), null).getRootId();
        List<List<MediaBrowserCompat.MediaItem>> sent = new ArrayList<>();
        // What the service sends back is collected into sent, and entry 0 is the station list.
        service.onLoadChildren(root, Results.into(sent));
        List<MediaBrowserCompat.MediaItem> items = sent.get(0);
        // Two stations are offered, and jazz is the second; the final check shows that previous
        // goes back to kiss.
        assertEquals(2, items.size());
        assertEquals("jazz", items.get(1).getMediaId());
        assertEquals("Night Jazz", String.valueOf(items.get(1).getDescription().getTitle()));
        assertTrue(items.get(1).isPlayable());
        MediaSessionCompat.Callback car = session(service);

        // picking a station switches to it and plays it live; previous goes back
        car.onPlayFromMediaId("jazz", null);
        // Waits until the player reports PLAYING and the played show's stream is jazz's URL on the
        // local backend.
        until(() -> state(PLAYING) && stream("jazz").equals(playedStream()));
        // Picking a station also changes the data store's current station, not only the stream.
        assertEquals("jazz", SollavoDataStore.getInstance().getCurrentStationId());
        car.onSkipToPrevious();
        until(() -> state(PLAYING) && stream("kiss").equals(playedStream()));
    }

    @Test
    public void theSystemsPlaySearchReachesTheTabs() throws Exception {
        TabsBaseActivity tabs = start();
        // nothing plays: the tabs bind to the service, which the host creates for the binding
        controller = Robolectric.buildService(PlaybackService.class).create();
        // Robolectric does not connect bindService to a real service, so the shadow is told which
        // binder to return for this component.
        shadowOf(tabs.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(tabs, PlaybackService.class),
                controller.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Voice search arrives as the system's play-from-search intent, with the spoken words as
        // its query.
        Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, "night jazz");
        // A second tabs activity is started with that intent, as the system would deliver it.
        TabsBaseActivity voice = Robolectric.buildActivity(TabsBaseActivity.class, search).setup().get();
        until(() -> MediaControllerCompat.getMediaController(voice) != null);
        // pump returns the service built above, because controller is already set; matching tokens
        // show the activity's controller belongs to that service's session.
        assertEquals(pump().getSessionToken(), MediaControllerCompat.getMediaController(voice).getSessionToken());
        // Robolectric's media controller does not reach the session: the session's callback takes it here
        session(pump()).onPlayFromSearch("night jazz", search.getExtras());
        // "night jazz" matches the Night Jazz station, so jazz's stream must be the one that
        // plays.
        until(() -> state(PLAYING) && stream("jazz").equals(playedStream()));
    }
}
