/*
 * Checks what each kind of home-feed tile does when tapped: the hero, the live stream, a story, a
 * page link, an app launch, a private collection and links to another station's pages. Each test
 * edits the backend JSON through Backend.dataWith, so the home list holds an exact number of rows.
 * It waits for that count, clicks rows by position and checks the started intent, the selected tab
 * or the current station. Station ids are renamed by text replacement on the JSON, which leaves
 * ids such as jazz-list untouched because only the whole quoted value "jazz" matches.
 */
package com.sollavo.v2.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.activities.BrowseActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.KissTVActivity;
import com.sollavo.v2.activities.PodcastsActivity;
import com.sollavo.v2.activities.RemindersActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.fragments.PodcastsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void heroTilesLinksAndLiveTv() throws Exception {
        // isKissTVEnabled set to true is what lets the TV menu item open the TV screen below.
        TabsBaseActivity tabs = Screens.tabs(Backend.dataWith(d -> d.getJSONObject("clientFeatures").put("isKissTVEnabled", true)), null);
        RecyclerView home = tabs.getTabsMenuAdapter().getActuallyVisibleFragment(0).getView().findViewById(R.id.recyclerView);
        // The four rows, by position: 0 the hero, 1 the live stream, 2 a page link, 3 a story.
        Backend.await(() -> home.getAdapter() != null && home.getAdapter().getItemCount() == 4);

        Screens.click(home, 0); // the hero: the current show in the full player
        ShowModel hero = Screens.started(tabs, ExpandedPlayerActivity.class)
                .getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY");
        assertEquals("Kiss Morning", hero.getName());

        Screens.click(home, 1); // the live stream tile
        Screens.started(tabs, ExpandedPlayerActivity.class);

        Screens.click(home, 3); // a story opens inside the app
        assertTrue(Screens.started(tabs, WebActivity.class)
                .getStringExtra("com.sollavo.kiss.WebActivity.WEB_URL_KEY").endsWith("/news/festival"));

        shadowOf(tabs).clickMenuItem(R.id.action_tv);
        Screens.started(tabs, KissTVActivity.class);

        Screens.click(home, 2); // a page link selects the podcasts tab
        // The page link starts no screen here. Instead it moves the view pager to tab 2.
        assertEquals(2, tabs.getViewPager().getCurrentItem());
    }

    @Test
    public void appLaunchAndPrivateCollectionTiles() throws Exception {
        // Both tiles are added after the four default rows, so they sit at positions 4 and 5, for
        // six rows in all.
        TabsBaseActivity tabs = Screens.tabs(Backend.dataWith(d -> d.getJSONObject("stations").getJSONObject("kiss")
                .getJSONObject("feed").getJSONObject("default").getJSONArray("tiles")
                .put(new JSONObject("{id:'tile-app',item:{type:'launchapp',title:'Our game',packageName:'com.example.game'}}"))
                .put(new JSONObject("{id:'tile-members',item:{type:'private-collection',title:'Members',page:'podcast',source:'pods'}}"))), null);
        RecyclerView home = tabs.getTabsMenuAdapter().getActuallyVisibleFragment(0).getView().findViewById(R.id.recyclerView);
        Backend.await(() -> home.getAdapter() != null && home.getAdapter().getItemCount() == 6);

        Screens.click(home, 4); // the app is not installed: its store page
        // With nothing registered for the package, the tile opens its market page instead.
        assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(tabs).getNextStartedActivity().getData());
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.example.game";
        game.activityInfo.name = "com.example.game.Main";
        // Registering a launcher activity for the package makes the same tile start that activity.
        shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), game);
        Screens.click(home, 4); // installed: the app itself
        assertEquals("com.example.game.Main", shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        Screens.click(home, 5); // the private collection: the podcasts of its source on a screen of their own
        // The source in the intent comes from the tile's source field.
        Intent members = Screens.started(tabs, PodcastsActivity.class);
        assertEquals("pods", members.getStringExtra("source"));
        PodcastsActivity podcasts = Robolectric.buildActivity(PodcastsActivity.class, members).setup().get();
        // The podcasts screen selects tab 2 after it loads, so the wait checks the current item
        // and not just that the pager exists.
        Backend.await(() -> podcasts.getViewPager() != null && podcasts.getViewPager().getCurrentItem() == 2);
        assertTrue(podcasts.getTabsMenuAdapter().getActuallyVisibleFragment(2) instanceof PodcastsFragment);
    }

    @Test
    public void aPageLinkToAnotherStationSwitchesToItsTab() throws Exception {
        // Renames the jazz station to "7" in a copy of the JSON text, then copies back only the
        // config, clientFeatures and stations sections.
        TabsBaseActivity tabs = Screens.tabs(Backend.dataWith(d -> {
            // station links name the station by number: the jazz station as station 7, its schedule a tab
            JSONObject renamed = new JSONObject(d.toString().replace("\"jazz\"", "\"7\""));
            for (String key : new String[]{"config", "clientFeatures", "stations"}) d.put(key, renamed.get(key));
            // Adds a schedule page to station 7, which gives it two tabs with the schedule second.
            d.getJSONObject("clientFeatures").getJSONObject("stationInfo").getJSONObject("7").getJSONArray("pages")
                    .put(new JSONObject("{type:'schedule',source:'week'}"));
            // The clickUrl 7/schedule names the station first, then its page. The tile lands at
            // row 4, for five rows in all.
            d.getJSONObject("stations").getJSONObject("kiss").getJSONObject("feed").getJSONObject("default")
                    .getJSONArray("tiles").put(new JSONObject("{id:'tile-jazz',item:{type:'pagelink',clickUrl:'7/schedule'}}"));
        }), null);
        RecyclerView home = tabs.getTabsMenuAdapter().getActuallyVisibleFragment(0).getView().findViewById(R.id.recyclerView);
        Backend.await(() -> home.getAdapter() != null && home.getAdapter().getItemCount() == 5);

        Screens.click(home, 4);
        // The click switches the current station before the new tabs screen is built.
        assertEquals("7", SollavoDataStore.getInstance().getCurrentStationId());
        TabsBaseActivity jazz = Robolectric.buildActivity(TabsBaseActivity.class,
                Screens.started(tabs, TabsBaseActivity.class)).setup().get();
        Backend.await(() -> jazz.getTabsMenuAdapter() != null && jazz.getTabsMenuAdapter().getCount() == 2);
        assertEquals("Night Jazz", jazz.<android.widget.TextView>findViewById(R.id.trackable_toolbar_title).getText().toString());
        // Two tabs with current item 1 show that the link opened the schedule page added second.
        assertEquals(1, jazz.getViewPager().getCurrentItem());
    }

    @Test
    public void inTheFullRadioAppStationLinksReloadForThatStation() throws Exception {
        // The lists section is renamed too, so the directory also lists the jazz station as 7.
        Intent next = Screens.launch(Backend.dataWith(d -> {
            JSONObject renamed = new JSONObject(d.toString().replace("\"jazz\"", "\"7\""));
            for (String key : new String[]{"config", "stations", "lists"}) d.put(key, renamed.get(key));
            d.getJSONObject("config").put("isFullRadioApp", true);
            // Station 7 gets a reminders side page, the target of the second new tile.
            d.getJSONObject("stations").getJSONObject("7").getJSONObject("pageFeatures").getJSONObject("stationInfo")
                    .getJSONObject("7").getJSONArray("pages").put(new JSONObject("{type:'reminders',isSidePage:true}"));
            d.getJSONObject("stations").getJSONObject("kiss").getJSONObject("feed").getJSONObject("default").getJSONArray("tiles")
                    .put(new JSONObject("{id:'tile-jazz',item:{type:'pagelink',clickUrl:'7/schedule'}}"))
                    .put(new JSONObject("{id:'tile-remind',item:{type:'pagelink',clickUrl:'7/reminders'}}"));
        }));
        BrowseActivity directory = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
        Screens.click(directory.<RecyclerView>findViewById(R.id.genericListView), 4); // Kiss Radio
        Backend.await(() -> shadowOf(directory).peekNextStartedActivity() != null);
        TabsBaseActivity tabs = Robolectric.buildActivity(TabsBaseActivity.class,
                Screens.started(directory, TabsBaseActivity.class)).setup().get();
        Backend.await(() -> tabs.getTabsMenuAdapter() != null && tabs.getTabsMenuAdapter().getActuallyVisibleFragment(0) != null);
        RecyclerView home = tabs.getTabsMenuAdapter().getActuallyVisibleFragment(0).getView().findViewById(R.id.recyclerView);
        Backend.await(() -> home.getAdapter() != null && home.getAdapter().getItemCount() == 6);
        // Clears what has been started so far, so that only the two taps below are counted.
        shadowOf(tabs).clearNextStartedActivities();

        Screens.click(home, 4); // station 7's schedule tab
        Screens.click(home, 5); // and its side page of the station, tapped while it reloads: its tabs with the page on top
        Backend.await(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals("7", SollavoDataStore.getInstance().getCurrentStationId());
        // Started intents are read newest first: reminders, then the tabs screen under it, then
        // the tabs screen from the first tap.
        Screens.started(tabs, RemindersActivity.class); // the latest started first
        Screens.started(tabs, TabsBaseActivity.class);
        Intent first = Screens.started(tabs, TabsBaseActivity.class);
        // Three intents and no more: each tap starts its own screens only.
        assertNull(shadowOf(tabs).getNextStartedActivity()); // each tap starts its own screens only
        // The first tap's tabs screen shows the jazz station's name and its two tabs.
        TabsBaseActivity jazz = Robolectric.buildActivity(TabsBaseActivity.class, first).setup().get();
        Backend.await(() -> jazz.getTabsMenuAdapter() != null && jazz.getTabsMenuAdapter().getCount() == 2);
        assertEquals("Night Jazz", jazz.<android.widget.TextView>findViewById(R.id.trackable_toolbar_title).getText().toString());
    }
}
