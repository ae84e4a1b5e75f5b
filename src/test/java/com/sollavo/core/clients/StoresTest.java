/*
 * Tests three of the app's stores, with the replacement backend started before each test and
 * stopped after it. FavoritesManager keeps liked shows and songs. SollavoDataStore fetches posts
 * by type, source and optional filter, and reports them to listeners registered under notification
 * keys. PreferenceSettings keeps recent stations, playback positions and the last played show. The
 * shared listener records each delivery as the key with either the number of posts or "failed", so
 * the tests can wait on the count and compare exact entries.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * Deliveries are kept in arrival order, and the tests wait on the size of this list.
     */
    private final List<String> heard = new ArrayList<>();
    private final DataStore.ModelsListener listener = new DataStore.ModelsListener() {
        @Override
        public void onModelFetched(String key, Object model) {
            // The cast holds because this listener is only registered on posts keys.
            heard.add(key + ":" + ((PostsModel) model).getPosts().size());
        }

        @Override
        public void onModelFetchFailed(String key, Throwable error) {
            heard.add(key + ":failed");
        }
    };

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /**
     * Builds a bare show from JSON; the stream URL includes the id, so shows with different ids
     * differ there too.
     */
    private static ShowModel show(String id, String name) throws Exception {
        return new ShowModel(new JSONObject().put("id", id).put("name", name).put("streamUrl", "http://127.0.0.1/" + id));
    }

    @Test
    public void favoriteShowsAndSongsAreKept() throws Exception {
        FavoritesManager favorites = FavoritesManager.getInstance();
        SongModel song = new SongModel(new JSONObject().put("id", "song-1").put("title", "Blue Sky"));
        favorites.manage(show("a", "Morning"), Rating.LIKE);
        favorites.manage(show("b", "Drive"), Rating.LIKE);
        // Liking an equal show a second time adds nothing, so two shows remain, in the order they
        // were first liked: Morning, then Drive.
        favorites.manage(show("a", "Morning"), Rating.LIKE);
        favorites.manage(song, Rating.LIKE);

        List<ShowModel> shows = favorites.getLikedShows();
        assertEquals(2, shows.size());
        assertEquals("Morning", shows.get(0).getName());
        assertEquals("Drive", shows.get(1).getName());
        assertEquals("Blue Sky", favorites.getLikedSongs().get(0).getTitle());

        // UNLIKE removes the entry, which leaves one show and no songs.
        favorites.manage(show("b", "Drive"), Rating.UNLIKE);
        favorites.manage(song, Rating.UNLIKE);
        assertEquals(1, favorites.getLikedShows().size());
        assertEquals(0, favorites.getLikedSongs().size());
    }

    @Test
    public void postsAreFetchedPerSourceAndFilterHeldAndFetchedAgain() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.setCurrentStation("kiss");
        // As these strings show, a key is the notification name followed by the source and the
        // filter, with "null" when no filter is given.
        String all = "PODCAST_POSTS_NOTIFICATIONpodsnull";
        String drive = "PODCAST_POSTS_NOTIFICATIONpodsdrive";
        String videos = "VIDEO_POSTS_NOTIFICATIONclipsnull";
        store.registerListeners(listener, all, drive, videos);

        // With nothing held, getPosts returns null and a fetch answers later. Both keys answer,
        // which gives two deliveries.
        assertNull(store.getPosts(PostsModel.Type.PODCASTS, "pods", false));
        assertNull(store.getPosts(PostsModel.Type.PODCASTS, "pods", "drive", false));
        Backend.await(() -> heard.size() == 2);
        // containsAll is used because the two replies may arrive in either order; "pods"
        // unfiltered has 2 posts and the drive filter has 1.
        assertTrue(heard.containsAll(List.of(all + ":2", drive + ":1")));
        PostsModel held = store.getPosts(PostsModel.Type.PODCASTS, "pods", false);
        assertEquals("Morning, episode 2", held.getPosts().get(0).getTitle());
        // The held model carries the filters list that came with it, two entries here.
        assertEquals(2, held.getFilters().size());

        // Refresh and resend fetch again; the held posts stay until the answer comes.
        assertSame(held, store.getPosts(PostsModel.Type.PODCASTS, "pods", true));
        store.resend(drive);
        Backend.await(() -> heard.size() == 4);

        // A failing fetch reaches the key's listeners; an unregistered listener hears nothing.
        store.unregisterListener(listener, all);
        // On jazz, the video fetch fails and its listener hears it. The "pods" answer goes to the
        // all key, where this listener is no longer registered, so the count stops at 5.
        store.setCurrentStation("jazz");
        assertNull(store.getPosts(PostsModel.Type.VIDEOS, "clips", false));
        assertNull(store.getPosts(PostsModel.Type.PODCASTS, "pods", false));
        Backend.await(() -> heard.size() == 5);
        // The sleep and a final await give any late reply time to be delivered, so the size check
        // would catch an extra entry.
        Thread.sleep(200);
        Backend.await(() -> true);
        assertEquals(videos + ":failed", heard.get(4));
        assertEquals(5, heard.size());
    }

    @Test
    public void settingsKeepStationsPositionsAndTheLastPlayedShow() throws Exception {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        // kiss is written twice, but only one entry is kept and the newest comes first: kiss, then
        // jazz.
        for (String id : new String[]{"kiss", "jazz", "kiss"}) {
            settings.writeRecentList(new ListStationModel(new JSONObject().put("ID", id).put("Name", id + " fm")));
        }
        List<Model> recent = settings.readRecentList();
        assertEquals(2, recent.size());
        assertEquals("kiss", ((ListStationModel) recent.get(0)).getStationID());
        // A station saved under a named key reads back with the same name.
        settings.writeStation("lastOpenedStation", (ListStationModel) recent.get(1));
        assertEquals("jazz fm", settings.readStation("lastOpenedStation").getName());

        // A URL with no saved position reads as 0, and so does one whose position was removed.
        assertEquals(0, settings.getShowPosition("http://127.0.0.1/ep.mp3"));
        settings.saveShowPosition("http://127.0.0.1/ep.mp3", 4200, 9000);
        assertEquals(4200, settings.getShowPosition("http://127.0.0.1/ep.mp3"));
        settings.removeShowPosition("http://127.0.0.1/ep.mp3");
        assertEquals(0, settings.getShowPosition("http://127.0.0.1/ep.mp3"));

        assertNull(settings.getLastPlayedShow());
        // The first argument is what getPlayedPosition returns, 1500, and the show is read back
        // with its name.
        settings.saveShow(new PodcastOnlyModel(1500, show("ep", "Episode"), 7L, false));
        PodcastOnlyModel last = settings.getLastPlayedShow();
        assertEquals(1500, last.getPlayedPosition());
        assertEquals("Episode", last.getPlayedShow().getName());
        // With nothing saved, the timer duration reads as 30.
        assertEquals(30, settings.getTimerDuration());
    }
}
