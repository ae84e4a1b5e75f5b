/*
 * Tests FeedModel built from the "feed" fixture: the hero fields, the five tiles, and how each
 * tile type gives its title, subtitle, page type and show, plus Parcel round trips. A second test
 * checks the defaults of an almost empty feed. It also checks that one tile missing its item makes
 * the whole parse throw JSONException.
 */
package com.sollavo.core.models;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedModelTest {

    @Test
    public void homeFeedGivesHeroAndTilesByType() throws Exception {
        FeedModel feed = new FeedModel(ModelFixtures.data("feed"));
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(FeedModel.HeroType.SHOW, feed.getHeroType());
        assertEquals("http://127.0.0.1/hero.jpg", feed.getHeroImage());
        assertEquals(2f, feed.getHeroRatio(), 0f);
        List<TileModel> tiles = feed.getTiles();
        assertEquals(5, tiles.size());

        // A live stream tile: its show plays live, and keeps that through a Parcel.
        TileModel stream = tiles.get(0);
        assertEquals(TileModel.Type.STREAM, stream.getType());
        assertEquals("Live stream", stream.getTileTitle(context));
        // The ratio is width over height: 1280 / 720 ≈ 1.778.
        assertEquals(1280 / 720.0, stream.getImageRatio(1), 1e-9);
        ShowModel show = ModelFixtures.parcel(stream.getShow());
        assertEquals("Morning", show.getName());
        // A show taken from a stream tile is live and not endless, and both survive the Parcel.
        assertTrue(show.isLive());
        assertFalse(show.isEndless());
        assertEquals(stream.getShow(), show);

        // Social tiles: the type's label, with how long ago while within maxTimeToShow.
        TileModel tweet = tiles.get(1);
        assertEquals(TileModel.Type.TWITTER, tweet.getType());
        assertEquals("Twitter", tweet.getTileTitle(context));
        assertEquals("A tweet", tweet.getTileSubtitle());
        String photo = tiles.get(2).getTileTitle(context);
        // The title is the label, " · ", and then a time that depends on the current clock, so
        // only something after the separator is checked.
        assertTrue(photo, photo.startsWith("Instagram · ") && photo.length() > "Instagram · ".length());
        // The tile's date is parsed into a Calendar in the year 2020.
        assertEquals(2020, tiles.get(2).getCalendar().get(java.util.Calendar.YEAR));

        TileModel link = tiles.get(3);
        assertEquals("All podcasts", link.getTileTitle(context));
        assertEquals(PageModel.Type.PODCAST, link.getPageType());
        // A link tile names the page type it opens, and its view type is EXTERNAL.
        assertEquals(TileModel.ViewType.EXTERNAL, link.getViewTpe());

        TileModel story = tiles.get(4);
        assertEquals("News", story.getTileTitle(context));
        assertEquals("a null subtitle falls back to the title", "News", story.getSubtitle());
        // A tile with no image, page or show gives null for each.
        assertNull(story.getImageUrl());
        assertNull(story.getPageType());
        assertNull(story.getShow());

        FeedModel copy = ModelFixtures.parcel(feed);
        // The copy equals the original and keeps all five tiles.
        assertEquals(feed, copy);
        assertEquals(5, copy.getTiles().size());
    }

    @Test
    public void feedBranches() throws Exception {
        FeedModel empty = new FeedModel(new JSONObject("{\"heroType\": \"video\"}"));
        assertTrue(empty.getTiles().isEmpty());
        // A heroType of "video" gives a null hero type, and the hero image is null.
        assertNull(empty.getHeroType());
        assertNull(empty.getHeroImage());
        // Without a ratio, the hero ratio is 16 / 9 ≈ 1.778.
        assertEquals(16 / 9f, empty.getHeroRatio(), 1e-6);

        JSONObject data = ModelFixtures.data("feed");
        // Removing tile 1's item makes the constructor throw instead of skipping that tile.
        data.getJSONArray("tiles").getJSONObject(1).remove("item");
        try {
            new FeedModel(data);
            fail("a tile without its item fails the feed");
        } catch (JSONException expected) {
        }
    }
}
