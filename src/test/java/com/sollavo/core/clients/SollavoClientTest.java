/*
 * Checks how the client starts up against the replacement backend that Backend.start runs, which
 * also clears the app's singletons and points the base-URL preference at the server. Each test
 * passes the shared listener, which records the client's state every time it is called back.
 * Backend.await then runs the main looper until enough states have arrived. The tests cover a
 * first load, a later start answered without the backend, a station switch that loads features
 * again, and the ERROR outcomes of a dead or incomplete backend.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.SollavoApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SollavoClientTest {

    /**
     * The states arrive here in order, and the tests count them to know how many starts have
     * answered; for example, heard.size() == 2 after a second start.
     */
    private final List<SollavoClient.ClientState> heard = new ArrayList<>();
    /**
     * The listener reads the state at the moment of the callback, so each entry is the state the
     * client reported then.
     */
    private final SollavoClient.StateListener listener = client -> heard.add(client.getState());

    /**
     * Some tests stop the server themselves partway through, and this stop still runs after every
     * test.
     */
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void startLoadsConfigFeaturesAndStationFromTheBackend() throws Exception {
        // Makes sure Robolectric built the app's own application class before the stores are
        // touched.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SollavoApplication);
        Backend.start();
        SollavoClient client = SollavoClient.INSTANCE;

        // LOADING is already set when start returns. LOADED only comes back once Backend.await
        // runs the main looper and the replies are delivered.
        client.start(listener, false);
        assertEquals(SollavoClient.ClientState.LOADING, client.getState());
        Backend.await(() -> !heard.isEmpty());

        // This start produces exactly one callback, LOADED, so the listener does not hear LOADING.
        assertEquals(List.of(SollavoClient.ClientState.LOADED), heard);
        SollavoDataStore store = SollavoDataStore.getInstance();
        assertEquals("kiss", store.getCurrentStationId());
        assertEquals("Kiss Radio", store.getCurrentStationName());
        // kiss is at index 0 of the two stations in the data file.
        assertEquals(0, store.getCurrentStationIndex());
        assertEquals(2, store.getStationsInfo().size());
        assertTrue(AppConfigDataStore.getInstance().getStationLogoUrl().endsWith("/img/kiss.png"));
        assertTrue(store.getClientFeatures().isRatingOn());
        // When a station is chosen, the features model is that station's page-features object
        // itself. Without a station it is the client features, as the third test shows.
        assertSame(store.getPageFeatures(), store.getFeaturesModel());
        List<PageModel.Type> tabs = new ArrayList<>();
        for (PageModel page : store.getFeaturesModel().getPagesModel().getTabPages()) tabs.add(page.getType());
        assertEquals(List.of(PageModel.Type.HOME, PageModel.Type.SCHEDULE, PageModel.Type.PODCAST,
                PageModel.Type.VIDEOS, PageModel.Type.ACTIVITY, PageModel.Type.PLAYLIST), tabs);
        assertEquals("Listening to Kiss Radio", store.getStationModel().getTwitterShareText());
        // The strings come from the backend data, and a key that is not there comes back
        // unchanged.
        assertEquals("minutes", LocaleUtils.getInstance().getString("::radio_text"));
        assertEquals("::unknown_key", LocaleUtils.getInstance().getString("::unknown_key"));

        // A loaded client answers a later start at once, without the backend.
        BackendServer.stop();
        // The server is already stopped, so the second LOADED can only come from the client's held
        // state. This brings heard to two entries.
        client.start(listener, false);
        Backend.await(() -> heard.size() == 2);
        assertEquals(SollavoClient.ClientState.LOADED, client.getState());
    }

    @Test
    public void switchingStationReloadsItsFeaturesAndForgetsTheOldStationsData() throws Exception {
        Backend.start();
        SollavoDataStore store = SollavoDataStore.getInstance();
        SollavoClient.INSTANCE.start(listener, false);
        Backend.await(() -> !heard.isEmpty());
        List<Object> shows = new ArrayList<>();
        // The listener is registered under two notification keys, so one current-show answer adds
        // two entries.
        store.registerListeners(new DataStore.ModelsListener() {
            @Override
            public void onModelFetched(String key, Object model) {
                shows.add(key + ":" + ((ShowModel) model).getName());
            }

            @Override
            public void onModelFetchFailed(String key, Throwable error) {
                shows.add(error);
            }
        }, "CURRENT_SHOW_NOTIFICATION", "TILE_NOTIFICATION");
        // Nothing is held right after registration, because the show only comes with a reply that
        // await lets the looper deliver.
        assertNull(store.getCurrentShow());
        Backend.await(() -> shows.size() == 2);
        assertEquals("Kiss Morning", store.getCurrentShow().getName());

        // Switching station drops the old station's page features at once. A LOADED client would
        // answer start without fetching, so the state is reset to INITIAL first.
        store.setCurrentStation("jazz");
        assertNull(store.getPageFeatures());
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        SollavoClient.INSTANCE.start(listener, true);
        // The second entry comes from this reload; the first came from the initial load.
        Backend.await(() -> heard.size() == 2);
        assertEquals(SollavoClient.ClientState.LOADED, SollavoClient.INSTANCE.getState());
        assertEquals("Night Jazz", store.getCurrentStationName());
        // Jazz has two tab pages, while kiss has six.
        assertEquals(2, store.getFeaturesModel().getPagesModel().getTabPages().size());
        // The old show is forgotten on the switch. The listeners stay registered, so the jazz show
        // adds two more entries in the same key order, bringing the list from 2 to 4.
        assertNull(store.getCurrentShow());
        Backend.await(() -> shows.size() == 4);
        assertEquals(List.of("CURRENT_SHOW_NOTIFICATION:Kiss Morning", "TILE_NOTIFICATION:Kiss Morning",
                "CURRENT_SHOW_NOTIFICATION:Late Jazz", "TILE_NOTIFICATION:Late Jazz"), shows);
    }

    @Test
    public void startEndsInErrorWithoutBackendAndLoadsWithoutStationWhenConfigNamesNone() throws Exception {
        // Starting and then stopping leaves the preference pointing at a port with nothing behind
        // it, so the next start ends in ERROR.
        Backend.start();
        BackendServer.stop();
        SollavoClient.INSTANCE.start(listener, false);
        Backend.await(() -> !heard.isEmpty());
        assertEquals(SollavoClient.ClientState.ERROR, heard.get(0));

        // A config lacking the default station: the client loads with the client's features only.
        Backend.start(Backend.dataWith(data -> data.getJSONObject("config").remove("defaultStation")));
        // This is a new server whose config has no defaultStation, so its answer is heard at index
        // 1.
        SollavoClient.INSTANCE.start(listener, false);
        Backend.await(() -> heard.size() == 2);
        assertEquals(SollavoClient.ClientState.LOADED, heard.get(1));
        SollavoDataStore store = SollavoDataStore.getInstance();
        assertNull(store.getCurrentStationId());
        assertNull(store.getPageFeatures());
        // Without a station, the features model falls back to the client features object itself.
        assertSame(store.getClientFeatures(), store.getFeaturesModel());
        assertNull(store.getCurrentStationInfo());

        // A backend that refuses the features (no such data) leaves the client in ERROR.
        Backend.start(Backend.dataWith(data -> data.remove("clientFeatures")));
        // The third callback, at index 2, must be ERROR because the data lacks clientFeatures.
        SollavoClient.INSTANCE.start(listener, true);
        Backend.await(() -> heard.size() == 3);
        assertEquals(SollavoClient.ClientState.ERROR, heard.get(2));
    }
}
