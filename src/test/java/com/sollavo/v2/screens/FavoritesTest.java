/*
 * Covers liking shows and songs, the favorites tab and side page, edit mode with swipe and undo,
 * favoriting and sharing a station, and the reminders side page. Tests reach lists through
 * fragmentView, which selects a tab and waits for its fragment's view, and through like, which
 * waits for a hero row before clicking its like button. Likes made on one screen are read on
 * another through FavoritesManager and PreferenceSettings. Those two singletons carry the state
 * from tab to tab and from activity to activity within a test.
 */
package com.sollavo.v2.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.v2.activities.BrowseActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.FavoritesActivity;
import com.sollavo.v2.activities.RemindersActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.RemindersFragment;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /**
     * Selecting the tab first is what lets the adapter report a visible fragment. The wait covers
     * the time before that fragment's view is created.
     */
    private static View fragmentView(TabsBaseActivity tabs, int tab) throws Exception {
        tabs.getViewPager().setCurrentItem(tab);
        Backend.await(() -> tabs.getTabsMenuAdapter().getActuallyVisibleFragment(tab) != null
                && tabs.getTabsMenuAdapter().getActuallyVisibleFragment(tab).getView() != null);
        return tabs.getTabsMenuAdapter().getActuallyVisibleFragment(tab).getView();
    }

    /** Clicks the like button of the first row's like view, once that row is a hero (home shows tiles until the show comes). */
    private static void like(RecyclerView list) throws Exception {
        // Layout runs inside each poll, so that new rows get view holders. The wait ends only when
        // row 0 carries the hero like view.
        Backend.await(() -> {
            Screens.layout(list);
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
            return first != null && first.itemView.findViewById(R.id.hero_like_view) != null;
        });
        // The button is the first child of the first child of the like view, so a change to that
        // nesting breaks this lookup.
        ViewGroup likeView = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.hero_like_view);
        ((ViewGroup) likeView.getChildAt(0)).getChildAt(0).performClick();
    }

    @Test
    public void favouriteShowsAndSongs() throws Exception {
        // Page 6 of the kiss station becomes a normal tab once isSidePage is false. That is why
        // the favorites appear at tab index 6 below.
        TabsBaseActivity tabs = Screens.tabs(Backend.dataWith(d -> d.getJSONObject("stations").getJSONObject("kiss")
                .getJSONObject("pageFeatures").getJSONObject("stationInfo").getJSONObject("kiss").getJSONArray("pages")
                .getJSONObject(6).put("isSidePage", false)), null);
        like(fragmentView(tabs, 5).findViewById(R.id.newsFeedListView)); // the song in the playlist
        like(fragmentView(tabs, 0).findViewById(R.id.recyclerView)); // the show in the hero

        // The favorites tab holds a pager of lists: child 0 holds songs and child 1 holds shows.
        // Each child exists only after the pager is laid out.
        ViewPager pages = fragmentView(tabs, 6).findViewById(R.id.pager);
        Screens.layout(pages);
        RecyclerView songs = pages.getChildAt(0).findViewById(R.id.listView);
        // The liked song opens a web page, while the liked show below opens the full player.
        Screens.click(songs, 0);
        Screens.started(tabs, WebActivity.class);
        pages.setCurrentItem(1);
        Screens.layout(pages);
        RecyclerView shows = pages.getChildAt(1).findViewById(R.id.listView);
        Screens.click(shows, 0);
        Screens.started(tabs, ExpandedPlayerActivity.class);

        // The edit and done menu items set and clear the favorites edit-mode preference.
        shadowOf(tabs).clickMenuItem(R.id.action_edit);
        assertTrue(PreferenceSettings.getInstance().getFavoritesInEditMode());
        shadowOf(tabs).clickMenuItem(R.id.action_done);
        assertTrue(!PreferenceSettings.getInstance().getFavoritesInEditMode());
    }

    @Test
    public void favouriteAndShareAStation() throws Exception {
        Intent next = Screens.launch(Backend.dataWith(d -> d.getJSONObject("config").put("isFullRadioApp", true)));
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
        // Directory rows run 0 Recent, 1 My stations, 2 Pop and hits, 3 Jazz, 4 Kiss Radio.
        Screens.click(browse.findViewById(R.id.genericListView), 4); // Kiss Radio
        Backend.await(() -> shadowOf(browse).peekNextStartedActivity() != null);
        TabsBaseActivity tabs = Robolectric.buildActivity(TabsBaseActivity.class,
                Screens.started(browse, TabsBaseActivity.class)).setup().get();

        // The same menu item toggles the station: the first click stores one favorite station and
        // the second removes it again.
        shadowOf(tabs).clickMenuItem(R.id.action_add_station_to_favorites);
        assertEquals(1, PreferenceSettings.getInstance().getStationsFromFavorites().size());
        shadowOf(tabs).clickMenuItem(R.id.action_add_station_to_favorites);
        assertEquals(0, PreferenceSettings.getInstance().getStationsFromFavorites().size());

        // Gives the package manager a handler for plain-text sends before the share item is
        // clicked.
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "share.app";
        sharer.activityInfo.name = "Share";
        shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
        // Earlier started intents are cleared, so the next one read is the one the share item
        // starts.
        shadowOf(tabs).clearNextStartedActivities();
        shadowOf(tabs).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT. Its text ends with the
        // station's share path.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/kiss"));
    }

    @Test
    public void favouritesAndRemindersSidePagesFromTheDrawer() throws Exception {
        TabsBaseActivity tabs = Screens.tabs(null, null);
        // This liked show is the single row the favorites side page shows later.
        like(fragmentView(tabs, 0).findViewById(R.id.recyclerView)); // the show in the hero

        // drawer: favorites, reminders, recent shows, record
        Screens.click(tabs.<RecyclerView>findViewById(R.id.drawer_menu_list), 0);
        // Called directly after the drawer click, because the favorites screen is started only
        // here.
        tabs.onDrawerClosed(null);
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class,
                Screens.started(tabs, FavoritesActivity.class)).setup().get();
        assertEquals("Favorites", favorites.<android.widget.TextView>findViewById(R.id.trackable_toolbar_title).getText().toString());
        ViewPager pages = favorites.findViewById(R.id.pager);
        pages.setCurrentItem(1);
        Screens.layout(pages);
        RecyclerView shows = pages.getChildAt(1).findViewById(R.id.listView);
        // The shows list holds exactly the one show liked above.
        Backend.await(() -> shows.getAdapter().getItemCount() == 1);
        Screens.layout(shows);

        // edit, then a swipe unlikes the show and the snackbar's undo likes it again
        shadowOf(favorites).clickMenuItem(R.id.action_edit);
        // Idling the main looper lets the menu update run before the visibility of its items is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.Menu menu = favorites.<android.support.v7.widget.Toolbar>findViewById(R.id.trackable_toolbar).getMenu();
        assertTrue(menu.findItem(R.id.action_done).isVisible() && !menu.findItem(R.id.action_edit).isVisible());
        // ItemTouchHelper keeps its callback in the private field mCallback. The helper is read
        // here as the list's last item decoration.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) callback.get(shows.getItemDecorationAt(shows.getItemDecorationCount() - 1));
        assertTrue(swipe.isItemViewSwipeEnabled());
        // onSwiped is called directly with position 0 to unlike the show, without any touch
        // events.
        swipe.onSwiped(shows.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        assertEquals(0, FavoritesManager.getInstance().getLikedShows().size());
        // Idling lets the snackbar appear before its undo action is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        favorites.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Undo restores the same show, so the liked list again holds Kiss Morning.
        assertEquals("Kiss Morning", FavoritesManager.getInstance().getLikedShows().get(0).getName());
        // edit mode left on (as the tabs' edit keeps it): the page opens in it, and swipes
        PreferenceSettings.getInstance().setFavoritesInEditMode(true);
        // A fresh activity from the same intent reads the saved edit-mode preference when it
        // starts.
        ViewPager again = Robolectric.buildActivity(FavoritesActivity.class, favorites.getIntent()).setup().get().findViewById(R.id.pager);
        again.setCurrentItem(1);
        Screens.layout(again);
        RecyclerView kept = again.getChildAt(1).findViewById(R.id.listView);
        // Swipe is already enabled on the new page, because edit mode was restored from the
        // preference and not from a menu click.
        assertTrue(((ItemTouchHelper.Callback) callback.get(kept.getItemDecorationAt(kept.getItemDecorationCount() - 1))).isItemViewSwipeEnabled());

        // Drawer row 1 is reminders, and it again starts its screen only on onDrawerClosed.
        Screens.click(favorites.<RecyclerView>findViewById(R.id.drawer_menu_list), 1);
        favorites.onDrawerClosed(null);
        RemindersActivity reminders = Robolectric.buildActivity(RemindersActivity.class,
                Screens.started(favorites, RemindersActivity.class)).setup().get();
        assertTrue(reminders.getSupportFragmentManager().findFragmentById(R.id.side_page_fragment) instanceof RemindersFragment);
        // No reminders exist, so the empty-list text is visible.
        assertEquals(View.VISIBLE, reminders.findViewById(R.id.noItemsTextView).getVisibility());
    }
}
