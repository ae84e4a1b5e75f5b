/*
 * Drives the app from its launcher into the tabs and checks, mostly by reading private fields,
 * which unit id each ad spot asks for and that each screen still works when no ad fills. One test
 * visits four places in order: the home hero, a run of tab changes that counts toward an
 * interstitial, the news list wrapper, and the chat banner. All four share one tabs activity and
 * the backend started at the beginning of the test. The two helpers find a fragment or view of a
 * given type, and stopBackend runs after each test.
 */
package com.sollavo.v2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bralevio.v2.rc.R;
import com.clockbyte.admobadapter.AdmobFetcher;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.v2.activities.ChatActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.fragments.HomeFragment;
import com.sollavo.v2.fragments.NewsFeedFragment;
import com.sollavo.v2.view.HeroView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /**
     * Returns the first attached fragment of the given type, or null while none is attached yet,
     * so callers can poll it inside Backend.await until the fragment appears.
     */
    private static <T extends Fragment> T fragment(TabsBaseActivity tabs, Class<T> type) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Depth-first search that tests the view itself before its children, so a matching root
     * returns at once; a null view fails both checks and yields null, which lets the await
     * condition pass getView() before the fragment has a view.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void adsAskTheConfiguredUnitsAndTheScreensCarryOnWhenNoneFills() throws Exception {
        Backend.start();
        TabsBaseActivity tabs = App.tabs(null).get();

        // Home: five seconds on, the hero (there once the current show has come) asks the advanced native unit;
        // with no fill the hero stays.
        Backend.await(() -> fragment(tabs, HomeFragment.class) != null
                && find(fragment(tabs, HomeFragment.class).getView(), HeroView.class) != null);
        // Moves the main looper's clock six seconds, past the five-second wait before the hero
        // asks for its ad, without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        HeroView hero = find(fragment(tabs, HomeFragment.class).getView(), HeroView.class);
        // The fetcher is held in the hero's private switcher field, so it takes two reflective
        // reads to reach it.
        AdmobFetcher heroFetcher = App.field(App.field(hero, "switcher"), "admobFetcher");
        assertEquals("unit-native-advanced", App.field(heroFetcher, "admobReleaseUnitId"));
        assertTrue(App.<Boolean>field(heroFetcher, "googleAd"));
        assertEquals(View.VISIBLE, hero.findViewById(R.id.heroContainer).getVisibility());
        assertEquals(View.GONE, hero.findViewById(R.id.heroAd).getVisibility());

        // Tab changes: every third one makes an interstitial due; none fills, so none is displayed.
        TabLayout tabLayout = tabs.findViewById(R.id.menuItemTabs);
        AdsManager ads = AdsManager.getInstance(tabs);
        // Selects tabs 1 to 4 in turn; the counter expected after the i-th change is i % 3, giving
        // 1, 2, 0, 1, so it returns to zero on the third change, when the interstitial becomes
        // due.
        for (int i = 1; i <= 4; i++) {
            tabLayout.getTabAt(i).select();
            App.idle();
            assertEquals(i % 3, (int) App.<Integer>field(AdsManager.getInstance(tabs), "movesSinceLastAd"));
        }
        // The interstitial exists with its configured unit but has loaded nothing, so neither the
        // manager nor the tabs report an ad on screen.
        assertEquals("unit-interstitial", App.field(App.<InterstitialAd>field(ads, "interstitialAd"), "adUnitId"));
        assertFalse(ads.isAdDisplayed());
        assertFalse(App.<Boolean>field(tabs, "isAdvisible"));

        // News (tab 4): the list asks the native unit for its rows and shows only its own rows.
        Backend.await(() -> fragment(tabs, NewsFeedFragment.class) != null
                && App.<RecyclerView.Adapter>fieldOrNull(fragment(tabs, NewsFeedFragment.class), "mAdapter") != null
                && App.<RecyclerView.Adapter>fieldOrNull(fragment(tabs, NewsFeedFragment.class), "mAdapter").getItemCount() > 0);
        NewsFeedFragment news = fragment(tabs, NewsFeedFragment.class);
        FeedNativeAdsAdapter wrapper = App.field(news, "adapterWrapper");
        assertEquals("unit-native-advanced", App.field(App.field(wrapper, "fetcher"), "admobReleaseUnitId"));
        RecyclerView.Adapter rows = App.field(news, "mAdapter");
        // Equal counts mean the wrapper added no ad rows to the list's own rows, because no native
        // ad filled.
        assertEquals(rows.getItemCount(), wrapper.getItemCount());

        // Chat: once its messages are read, the banner of the configured unit sits under them, empty.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ViewGroup banner = chat.findViewById(R.id.chatBannerAdContainer);
        // The banner view is added to the container only after the messages load, so the test
        // waits for the container's first child.
        Backend.await(() -> banner.getChildCount() > 0);
        AdView bannerAd = (AdView) banner.getChildAt(0);
        assertEquals("unit-banner", App.field(bannerAd, "adUnitId"));
        // An AdView with no children has drawn no ad.
        assertEquals(0, bannerAd.getChildCount());
    }
}
