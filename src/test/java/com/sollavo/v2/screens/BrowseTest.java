/*
 * Drives the station directory and free-text search through Robolectric, from the first launch to
 * a chosen station. Each test takes the intent that Screens.launch returns, or one that a screen
 * under test started, and builds the activity it names. It then clicks list rows and checks the
 * next started intent, its extras, and the current station that SollavoDataStore holds. Tests that
 * need the directory first set isFullRadioApp in the backend JSON through Backend.dataWith. The
 * @After method stops the BackendServer, so no test finds a server left by an earlier one.
 */
package com.sollavo.v2.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.v2.activities.BrowseActivity;
import com.sollavo.v2.activities.SearchActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @After
    public void stopBackend() {
        // Runs after every test, even a failing one. The failed-load test has already stopped the
        // server itself, so stop is called a second time there.
        BackendServer.stop();
    }

    @Test
    public void browseTheDirectoryAndPickAStation() throws Exception {
        // With isFullRadioApp set to true, the launch leads to the directory, which the next
        // assertion checks by class name.
        Intent next = Screens.launch(Backend.dataWith(d -> d.getJSONObject("config").put("isFullRadioApp", true)));
        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric's setup() runs create, start and resume, so the list view exists once get()
        // returns.
        BrowseActivity root = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
        RecyclerView list = root.findViewById(R.id.genericListView);
        // Recent, My stations, then the root list: Pop and hits, Jazz, Kiss Radio
        Screens.click(list, 3);
        // The jazz row opens a second directory screen, and its genericID names the list that
        // screen loads.
        Intent jazz = Screens.started(root, BrowseActivity.class);
        assertEquals("jazz-list", jazz.getStringExtra("genericID"));

        // Building from the started intent makes this screen load jazz-list, the same way a real
        // navigation would.
        BrowseActivity category = Robolectric.buildActivity(BrowseActivity.class, jazz).setup().get();
        Screens.click(category.<RecyclerView>findViewById(R.id.genericListView), 0);
        // The click on the station row starts the tabs screen some time after it returns, so the
        // intent is read only once one has been queued.
        Backend.await(() -> shadowOf(category).peekNextStartedActivity() != null);
        Intent tabs = Screens.started(category, TabsBaseActivity.class);
        // Picking a station asks the tabs screen to start playing. The data store holds the
        // station id and name before that screen is even built.
        assertTrue(tabs.getBooleanExtra("com.sollavo.KissBaseActivity.AUTOPLAY", false));
        assertEquals("jazz", SollavoDataStore.getInstance().getCurrentStationId());
        assertEquals("Night Jazz", SollavoDataStore.getInstance().getCurrentStationName());
    }

    @Test
    public void recentStationsOpenOverMyStations() throws Exception {
        Intent next = Screens.launch(Backend.dataWith(d -> d.getJSONObject("config").put("isFullRadioApp", true)));
        // The controller is kept, rather than just the activity, so that newIntent can deliver a
        // second intent to the same live activity.
        org.robolectric.android.controller.ActivityController<BrowseActivity> browse = Robolectric.buildActivity(
                BrowseActivity.class, new Intent(next).putExtra("is_my_stations_page", true)).setup();
        browse.newIntent(new Intent(next).putExtra("recent_stations_page", true)); // picked in the drawer
        // The refresh container is visible after the recent-stations intent arrives on top of the
        // My stations page.
        assertEquals(View.VISIBLE, browse.get().findViewById(R.id.browseListViewRefresh).getVisibility());
    }

    @Test
    public void freeTextSearchListsTheMatchingStations() throws Exception {
        Screens.launch(null);
        // The query is padded with spaces, while the expected genericID holds plain "night", so
        // the search screen trims the query before handing it on.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " night ");
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        Intent results = Screens.started(screen, BrowseActivity.class);
        assertEquals("$FreeTextSearch$Text=night$", results.getStringExtra("genericID"));
        // The search screen finishes once it has handed the query to the results screen.
        assertTrue(screen.isFinishing());

        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, results).setup().get();
        RecyclerView list = browse.findViewById(R.id.genericListView);
        // Results load after setup, so the count is read only once rows exist. Exactly one station
        // matches "night".
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        Screens.click(list, 0);
        Backend.await(() -> shadowOf(browse).peekNextStartedActivity() != null);
        Screens.started(browse, TabsBaseActivity.class);
        // The single result is the jazz station, the same one the first test reached through the
        // directory.
        assertEquals("jazz", SollavoDataStore.getInstance().getCurrentStationId());
    }

    @Test
    public void anEmptyResultAndAFailedLoadShowTheirMessages() throws Exception {
        Screens.launch(null);
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "polka")).setup().get();
        BrowseActivity none = Robolectric.buildActivity(BrowseActivity.class, Screens.started(screen, BrowseActivity.class)).setup().get();
        View error = none.findViewById(R.id.trackable_error_container);
        // The error view appears only after the empty search result comes back.
        Backend.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(none.getString(R.string.generic_list_search_error_message),
                ((TextView) none.findViewById(R.id.trackable_error_message)).getText().toString());
        // Retry on a search error opens a new search screen and closes this one.
        none.findViewById(R.id.trackable_error_retry).performClick(); // search again
        Screens.started(none, SearchActivity.class);
        assertTrue(none.isFinishing());

        // Stopping the server before this screen is built makes its list load fail. It then shows
        // the content error text rather than the search one.
        BackendServer.stop();
        BrowseActivity failed = Robolectric.buildActivity(BrowseActivity.class,
                new Intent().putExtra("genericID", "pop").putExtra("main_browse_activity", false)).setup().get();
        Backend.await(() -> failed.findViewById(R.id.trackable_error_container).getVisibility() == View.VISIBLE);
        assertEquals(failed.getString(R.string.generic_content_error_message),
                ((TextView) failed.findViewById(R.id.trackable_error_message)).getText().toString());
    }
}
