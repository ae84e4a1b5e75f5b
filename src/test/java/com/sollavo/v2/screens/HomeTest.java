package com.sollavo.v2.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.KissTVActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void heroTilesLinksAndLiveTv() throws Exception {
        TabsBaseActivity tabs = Screens.tabs(Backend.dataWith(d -> d.getJSONObject("clientFeatures").put("isKissTVEnabled", true)), null);
        RecyclerView home = tabs.getTabsMenuAdapter().getActuallyVisibleFragment(0).getView().findViewById(R.id.recyclerView);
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
        assertEquals(2, tabs.getViewPager().getCurrentItem());
    }
}
