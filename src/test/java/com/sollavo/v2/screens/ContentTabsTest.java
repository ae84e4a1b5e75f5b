/*
 * Exercises the tab contents of a station's screen: news, playlist, schedule, podcasts and videos,
 * together with search within a tab, the podcast filter dialog, the recently played screen and
 * link handling in the in-app web page. Each test gets a TabsBaseActivity from Screens.tabs and
 * selects tabs by index on its view pager. It then reads the list inside the fragment that the
 * tabs adapter reports as visible. The list and count helpers keep the order that clicks depend
 * on: select the tab, wait for its fragment's view, then wait for rows.
 */
package com.sollavo.v2.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.RecentShowsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.utils.RecentQueriesProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentTabsTest {

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /**
     * Selects the tab before waiting, because the adapter has a visible fragment with a created
     * view only for a selected tab. Looking up the id any earlier would run on a null view.
     */
    private static RecyclerView list(TabsBaseActivity tabs, int tab, int id) throws Exception {
        tabs.getViewPager().setCurrentItem(tab);
        Backend.await(() -> tabs.getTabsMenuAdapter().getActuallyVisibleFragment(tab) != null
                && tabs.getTabsMenuAdapter().getActuallyVisibleFragment(tab).getView() != null);
        return tabs.getTabsMenuAdapter().getActuallyVisibleFragment(tab).getView().findViewById(id);
    }

    /**
     * Counts only once the adapter exists and holds at least one row. Reading it while the data is
     * still loading would give a missing adapter or zero.
     */
    private static int count(RecyclerView list) throws Exception {
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void newsFeedPlaylistAndSchedule() throws Exception {
        TabsBaseActivity tabs = Screens.tabs(null, null);
        // Tab indices follow the station's page order as used here: 4 news, 5 playlist (same list
        // id as news), 1 schedule, 2 podcasts, 3 videos.
        RecyclerView news = list(tabs, 4, R.id.newsFeedListView);
        Screens.click(news, 0);
        assertTrue(Screens.started(tabs, WebActivity.class)
                .getStringExtra("com.sollavo.kiss.WebActivity.WEB_URL_KEY").endsWith("/news/festival"));

        RecyclerView playlist = list(tabs, 5, R.id.newsFeedListView);
        assertEquals(1, count(playlist));
        Screens.click(playlist, 0); // a song does not leave the list
        // getNextStartedActivity returns null, which confirms the song click started no screen.
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());

        RecyclerView schedule = list(tabs, 1, R.id.showsListView);
        int all = count(schedule);
        // With submit false, the query filters the schedule without saving it. "drive" leaves
        // fewer rows than the full count, and the empty query restores them.
        tabs.getSearchViewFoFragments().setQuery("drive", false);
        assertTrue(schedule.getAdapter().getItemCount() < all);
        tabs.getSearchViewFoFragments().setQuery("", false);
        // The rows are laid out again after the filter clears, so that clicks find view holders
        // for every position.
        Screens.layout(schedule);
        // Clicks rows in order and stops at the first one that starts a screen. This allows for
        // schedule rows that start nothing.
        for (int i = 0; i < schedule.getAdapter().getItemCount() && shadowOf(tabs).peekNextStartedActivity() == null; i++) {
            Screens.click(schedule, i);
        }
        ShowModel show = Screens.started(tabs, ExpandedPlayerActivity.class)
                .getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY");
        // Either show can be the first row that opens the player, so both names are accepted.
        assertTrue(show.getName().equals("Kiss Morning") || show.getName().equals("Drive Time"));
    }

    @Test
    public void podcastsFilterSearchVideosAndRecentlyPlayed() throws Exception {
        TabsBaseActivity tabs = Screens.tabs(null, null);
        RecyclerView podcasts = list(tabs, 2, R.id.videosList);
        assertEquals(2, count(podcasts));
        // Submitting the query (true) filters the podcasts down to one and also records the query
        // as a recent search.
        tabs.getSearchViewFoFragments().setQuery("episode 1", true);
        Backend.await(() -> podcasts.getAdapter().getItemCount() == 1);
        // The URI follows the SearchManager layout: the provider's authority, then the standard
        // suggest-query path.
        Uri suggestions = Uri.parse("content://" + RecentQueriesProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Backend.await(() -> { // the submitted query comes back as a suggestion
            // The typed prefix "epi" goes in as the selection argument. The cursor is closed on
            // each poll by try-with-resources, and the await passes once the first suggestion's
            // text is the whole submitted query.
            try (Cursor found = tabs.getContentResolver().query(suggestions, null, " ?", new String[]{"epi"}, null)) {
                return found.moveToFirst() && "episode 1".equals(found.getString(found.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        });
        tabs.getSearchViewFoFragments().setQuery("", false);
        // Clearing the query brings back both podcasts before the filter is tried on the full
        // list.
        Backend.await(() -> podcasts.getAdapter().getItemCount() == 2);

        shadowOf(tabs).clickMenuItem(R.id.filter_menu_item);
        // The filter menu item opens an AlertDialog, and its list view holds the show choices.
        ListView filters = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick is given a view built by the adapter for position 1, which mimics a tap
        // on the Drive Time choice.
        filters.performItemClick(filters.getAdapter().getView(1, null, filters), 1, 1); // Drive Time
        Backend.await(() -> podcasts.getAdapter().getItemCount() == 1);
        // The one episode left after filtering opens in the full player carrying its show model.
        Screens.click(podcasts, 0);
        ShowModel episode = Screens.started(tabs, ExpandedPlayerActivity.class)
                .getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY");
        assertEquals("Drive Time", episode.getName());

        RecyclerView videos = list(tabs, 3, R.id.videosList);
        Screens.click(videos, 0);
        // A video tile hands its watch URL unchanged to the web screen.
        assertEquals("https://www.youtube.com/watch?v=clip1", Screens.started(tabs, WebActivity.class)
                .getStringExtra("com.sollavo.kiss.WebActivity.WEB_URL_KEY"));

        // Built without an intent, this screen lists what the earlier clicks in this test played.
        RecentShowsActivity recent = Robolectric.buildActivity(RecentShowsActivity.class).setup().get();
        RecyclerView played = recent.findViewById(R.id.videosList);
        assertEquals(2, count(played)); // the episode and the video, the latest first
        Screens.click(played, 0);
        // Tapping the newest entry, the video, opens the web screen again.
        Screens.started(recent, WebActivity.class);
    }

    @Test
    public void aNewsPageHandsAnIntentLinkToItsAppAndKeepsALinkNoAppOpens() throws Exception {
        TabsBaseActivity tabs = Screens.tabs(null, null);
        Screens.click(list(tabs, 4, R.id.newsFeedListView), 0);
        WebActivity page = Robolectric.buildActivity(WebActivity.class, Screens.started(tabs, WebActivity.class)).setup().get();
        WebView view = page.findViewById(R.id.web_activity_view);
        // The WebViewClient is taken from the shadow so URL handling can be called directly,
        // without loading any page.
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Uri.parse("zxing://scan/"), sent.getData());
        assertEquals("com.example.scanner", sent.getPackage());

        // With checkActivities(true), Robolectric resolves started intents against known
        // activities. No app handles the market link here, so the client returns false and the
        // page keeps the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.none"));
    }
}
