/*
 * Drives the tabs screen end to end through Screens, which starts the backend replacement and
 * passes the launcher's intent on to TabsBaseActivity. One test covers a deep link, a tab change,
 * a drawer entry and the exit intent. The other covers a Hebrew configuration.
 */
package com.sollavo.v2.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.v2.activities.RecentShowsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.fragments.ScheduleFragment;
import com.sollavo.v2.fragments.VideosFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Stops the backend that Screens.tabs started, so the next test's launch brings up its own
     * with its own data.
     */
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void tabsDrawerPagesDeepLinksAndExit() throws Exception {
        // Both a selected tab and a page to open are given; the await below expects the pager on
        // the videos page (item 3), not on the schedule tab.
        TabsBaseActivity tabs = Screens.tabs(null, new Intent()
                .putExtra(TabsBaseActivity.SELECTED_TAB_KEY, "schedule")
                .putExtra(TabsBaseActivity.PAGE_TO_OPEN_KEY, "{\"page\":\"videos\",\"clickurl\":\"clip-1\"}"));
        Backend.await(() -> tabs.getViewPager().getCurrentItem() == 3);
        assertTrue(tabs.getTabsMenuAdapter().getActuallyVisibleFragment(3) instanceof VideosFragment);

        tabs.getViewPager().setCurrentItem(1); // a tap on the schedule tab
        assertTrue(tabs.getTabsMenuAdapter().getActuallyVisibleFragment(1) instanceof ScheduleFragment);

        // drawer: favorites, reminders, recent shows, record
        Screens.click(tabs.<RecyclerView>findViewById(R.id.drawer_menu_list), 2);
        // RecentShowsActivity is expected to have started once the drawer reports closing, not at
        // the click itself.
        tabs.onDrawerClosed(null);
        Screens.started(tabs, RecentShowsActivity.class);

        // Only create runs here: with the exit extra the screen is expected to be finishing
        // already.
        TabsBaseActivity exit = Robolectric.buildActivity(TabsBaseActivity.class,
                new Intent().putExtra("exit", true)).create().get();
        assertTrue(exit.isFinishing());
    }

    @Test
    public void rightToLeftStartsOnTheLastTab() throws Exception {
        // Changes only config.language to "he"; the pager is expected to start at item 5 rather
        // than 0.
        TabsBaseActivity tabs = Screens.tabs(Backend.dataWith(d -> d.getJSONObject("config").put("language", "he")), null);
        assertEquals(5, tabs.getViewPager().getCurrentItem());
    }
}
