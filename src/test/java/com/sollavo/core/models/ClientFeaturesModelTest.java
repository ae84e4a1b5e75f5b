/*
 * Tests ClientFeaturesModel built from the "client_features" fixture and from sparse JSON: flags,
 * ads, player buffer settings, station info, page lists and a Parcel round trip. Page and
 * share-text lookups depend on SollavoDataStore's current station, so tests set one there.
 * AppConfigDataStore's isFullSollavoRadioApp field, set by reflection, makes the model keep a
 * single station's pages under a global key for every station. The @After hook clears the station
 * and the flag so later tests start from neither.
 */
package com.sollavo.core.models;

import static org.junit.Assert.*;

import android.content.Context;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientFeaturesModelTest {

    /**
     * Both stores are singletons, so without this reset a station or the full-app flag set in one
     * test would still be set in the next.
     */
    @After
    public void resetStores() throws Exception {
        SollavoDataStore.getInstance().setCurrentStation(null);
        setFullApp(false);
    }

    private static void setFullApp(boolean full) throws Exception {
        // The app's config decides this; the config loading comes with the program's core.
        Field field = AppConfigDataStore.class.getDeclaredField("isFullSollavoRadioApp");
        // The field is not accessible without setAccessible, so the test sets it on the live
        // instance directly.
        field.setAccessible(true);
        field.set(AppConfigDataStore.getInstance(), full);
    }

    @Test
    public void clientConfigGivesFeaturesAndTheCurrentStationsPages() throws Exception {
        ClientFeaturesModel model = new ClientFeaturesModel(ModelFixtures.data("client_features"));

        assertTrue(model.isOnDemandOnly() && model.isRatingOn() && model.isVoiceEnabled() && model.shouldSendLogs());
        assertTrue(model.isAdInBrowse() && model.isKissTVEnabled() && model.isExcludeHttp2());
        assertTrue(model.isPlayerItemsAvailable() && model.isSCInWebView() && model.getShouldUseExoPlayer());
        // The fixture switches downloads off, so the call returns false even when given true. When
        // the key is missing, the argument is returned instead (see missingKeysGiveDefaults).
        assertFalse(model.isDownloadsEnabled(true));
        assertEquals("fb-app", model.getFacebookApplicationId());
        assertEquals("http://127.0.0.1/tv.m3u8", model.getTVURL());
        assertEquals("reg-1", model.getPushRegId());
        assertEquals("sender-1", model.getPushSenderId());
        assertEquals(3, model.getNumOfColumns());
        assertTrue(model.getUseTileMargin());
        assertEquals("Hello", model.getMessageTitle());
        // A message can have a title while its source stays null.
        assertNull(model.getMessageSource());

        AdsModel ads = model.getFeatureAds();
        assertEquals("adMob", ads.getAdNetwork());
        assertEquals("banner-1", ads.getBannerAd());
        assertEquals("native-1", ads.getNativeUnitId());
        // Ad units missing from the fixture come back as null rather than as empty strings.
        assertNull(ads.getNativeIdLarge());
        assertNull(ads.getAdvancedNativeAd());
        assertEquals(8, ads.getPlaylistNativeFrequency());
        assertEquals(2, ads.getPlaylistNativeStartPosition());
        assertEquals(5, ads.getActivityNativeFrequency());
        assertEquals(0, ads.getActivityNativeStartPosition());

        ClientFeaturesModel.ExoplayerSettings exo = model.getExoplayerSettings();
        assertEquals(15000, exo.getExoMinBufferMs());
        assertEquals(50000, exo.getExoMaxBufferMs());
        assertEquals(2500, exo.getExoBufferForPlaybackMs());
        // A buffer value of 0 is kept as 0.
        assertEquals(0, exo.getExoBufferForPlaybackAfterRebufferMs());
        assertEquals("tk", model.getTwitterKeys().getTwitterKey());
        assertEquals("ts", model.getTwitterKeys().getTwitterSecret());

        // No current station: no pages, empty share texts.
        assertNull(model.getPagesModel());
        assertNull(model.getPageModel(PageModel.Type.HOME));
        assertEquals("", model.getTwitterShareText());
        assertFalse(model.isPlaylistEnabled());

        // Setting station 7 on the store is all the model needs to answer with that station's
        // pages and texts.
        SollavoDataStore.getInstance().setCurrentStation("7");
        StationModel station = model.getStation("7");
        assertEquals("Radio Seven", station.getStationName());
        assertEquals("All day", station.getStationStrapline());
        assertEquals("http://127.0.0.1/7.png", station.getStationLogoUrl());
        assertEquals("wls7", station.getStationWLS());
        assertEquals("http://127.0.0.1/s/7", station.getStationShareLink());
        assertEquals("Listening to Seven", model.getTwitterShareText());
        assertEquals("Hear it again", model.getOnDemandshareText());
        assertTrue(model.isPlaylistEnabled());
        assertNull("a value that is not an object is no station", model.getStation("x"));

        // The unknown page type is left out; side pages are not tabs.
        List<PageModel> pages = model.getPagesModel().getPages();
        // Five pages remain after the unknown type is dropped, and three of them are tabs.
        assertEquals(5, pages.size());
        assertEquals(3, model.getPagesModel().getTabPages().size());
        assertEquals("a", model.getPageModel(PageModel.Type.PODCAST).getSource());
        // When a source is given, the page of that type with that source is chosen.
        assertEquals("b", model.getPageModel(PageModel.Type.PODCAST, "b").getSource());
        assertEquals("no page has the source: the first of the type",
                "a", model.getPageModel(PageModel.Type.PODCAST, "zzz").getSource());
        // These switches are read while station 7 is current: favorite shows on, favorite songs
        // and reminders off.
        assertTrue(model.isFavoriteShowsEnabled());
        assertFalse(model.isFavoriteSongsEnabled());
        assertFalse(model.isRemindersEnabled());

        // A station without pages.
        SollavoDataStore.getInstance().setCurrentStation("9");
        assertEquals("Radio Nine", model.getStation("9").getStationName());
        assertNull(model.getPagesModel());
        assertEquals("", model.getTwitterShareText());
    }

    @Test
    public void pagesGiveTitlesCaptionsAndParams() throws Exception {
        SollavoDataStore.getInstance().setCurrentStation("7");
        PagesModel pages = new ClientFeaturesModel(ModelFixtures.data("client_features")).getPagesModel();
        Context context = RuntimeEnvironment.getApplication();

        PageModel home = pages.getPage(PageModel.Type.HOME);
        // When a page has no separate caption, its caption is the same as its title; podcast a has
        // both, "Shows" and "Pods".
        assertEquals("Start", home.getTitle(context));
        assertEquals("Start", home.getCaption(context));
        PageModel podcastA = pages.getPage(PageModel.Type.PODCAST, "a");
        assertEquals("Shows", podcastA.getTitle(context));
        assertEquals("Pods", podcastA.getCaption(context));
        PageModel podcastB = pages.getPage(PageModel.Type.PODCAST, "b");
        assertEquals("Podcasts", podcastB.getTitle(context));
        assertEquals("Podcasts", podcastB.getCaption(context));

        PageModel web = pages.getPage(PageModel.Type.WEB);
        assertTrue(web.isItSidePage());
        assertEquals("http://127.0.0.1/web", web.getParam("url"));
        // Both the "none" param and one that is not there return null.
        assertNull(web.getParam("none"));
        assertNull(web.getParam("missing"));
        assertEquals(Boolean.TRUE, pages.getParam(PageModel.Type.FAVORITES, "shows"));
        // Asking a page type for a param it lacks gives null.
        assertNull(pages.getParam(PageModel.Type.SCHEDULE, "shows"));

        // fromKey maps the config's keys, which differ from the constant names, as with mystations
        // to MY_STATIONS. An unknown or null key gives null.
        assertEquals(PageModel.Type.RECENTSHOWS, PageModel.Type.fromKey("RecentShows"));
        assertEquals(PageModel.Type.MY_STATIONS, PageModel.Type.fromKey("mystations"));
        assertNull(PageModel.Type.fromKey("hologram"));
        assertNull(PageModel.Type.fromKey(null));

        // The app's default home tab: a page of its type and nothing more, kept through a Parcel.
        PageModel defaultHome = ModelFixtures.parcel(new PageModel(PageModel.Type.HOME));
        assertEquals(PageModel.Type.HOME, defaultHome.getType());
        assertNull(defaultHome.getSource());
        assertFalse(defaultHome.isItSidePage());
        // A page built from its type alone takes its caption from the context, here "Home".
        assertEquals("Home", defaultHome.getCaption(context));
    }

    @Test
    public void missingKeysGiveDefaults() throws Exception {
        // featureAds is present but empty, and twitterKey is an explicit JSON null.
        ClientFeaturesModel model = new ClientFeaturesModel(new JSONObject("{\"featureAds\": {}, \"twitterKeys\": {\"twitterKey\": null}}"));

        assertFalse(model.isOnDemandOnly() || model.isRatingOn() || model.isVoiceEnabled() || model.shouldSendLogs());
        assertFalse(model.isPushEnabled() || model.getShouldUseExoPlayer() || model.isChromecastOn());
        // With the key missing, the argument is returned: true for true and false for false.
        assertTrue(model.isDownloadsEnabled(true));
        assertFalse(model.isDownloadsEnabled(false));
        assertNull(model.getFacebookApplicationId());
        assertNull(model.getTVURL());
        assertNull(model.getExoplayerSettings());
        assertNull(model.getTwitterKeys().getTwitterKey());
        assertNull(model.getFeatureAds().getAdNetwork());
        assertNull(model.getFeatureAds().getNativeUnitId());
        // Without a setting there is 1 column and no tile margin.
        assertEquals(1, model.getNumOfColumns());
        assertFalse(model.getUseTileMargin());
        assertFalse(model.isMessageExists());
        assertNull(model.getStation("7"));
        // With no featureAds key the ads model is null, while an empty featureAds object gives a
        // model whose fields are null.
        assertNull(new ClientFeaturesModel(new JSONObject()).getFeatureAds());
    }

    @Test
    public void fullAppKeepsOneStationsPagesForEveryStation() throws Exception {
        setFullApp(true);
        JSONObject data = ModelFixtures.data("client_features");
        // stationInfo is cut down to station 7 alone.
        JSONObject stationInfo = new JSONObject().put("7", data.getJSONObject("stationInfo").getJSONObject("7"));
        ClientFeaturesModel model = new ClientFeaturesModel(data.put("stationInfo", stationInfo));

        // In full-app mode the entry is stored under GLOBAL_PAGES_KEY, not under its id. Station
        // 12 has no entry of its own, yet gets those pages and that share text.
        assertNull(model.getStation("7"));
        assertEquals("Radio Seven", model.getStation(PageFeatureModel.GLOBAL_PAGES_KEY).getStationName());
        SollavoDataStore.getInstance().setCurrentStation("12");
        assertEquals("Start", model.getPageModel(PageModel.Type.HOME).getTitle(RuntimeEnvironment.getApplication()));
        assertEquals("Listening to Seven", model.getTwitterShareText());
    }

    @Test
    public void parcelKeepsTheConfig() throws Exception {
        ClientFeaturesModel model = new ClientFeaturesModel(ModelFixtures.data("client_features"));
        // dataHash is a field set from the reply fixture, not from the data, so the Parcel has to
        // carry it separately.
        model.dataHash = ModelFixtures.reply("client_features").getString("dataHash");

        ClientFeaturesModel copy = ModelFixtures.parcel(model);

        assertNotSame(model, copy);
        // The copy is a different object but equals the original.
        assertEquals(model, copy);
        assertEquals("cf-1", copy.dataHash);
        assertEquals("banner-1", copy.getFeatureAds().getBannerAd());
        assertEquals(15000, copy.getExoplayerSettings().getExoMinBufferMs());
        assertEquals("Radio Seven", copy.getStation("7").getStationName());
        assertTrue(copy.isOnDemandOnly());
    }
}
