/*
 * Checks that the show, post, song, preroll and play-history models read the backend's JSON
 * replies (loaded by ModelFixtures.data) and survive a Parcel round trip through
 * ModelFixtures.parcel with their fields, equality and hash intact. Each test builds models from a
 * named fixture and compares the getters with that fixture's values. Some tests edit the fixture's
 * JSON before building, to cover missing keys, unparsable times and empty replies. Robolectric
 * supplies the Android Parcel implementation that the round trips need.
 */
package com.sollavo.core.models;

import static org.junit.Assert.*;

import com.sollavo.core.utils.DateHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowAndPostModelsTest {

    /**
     * Formats the current time shifted by the given hours as a UTC ISO-8601 string with a literal
     * Z, so tense checks stay relative to the moment the test runs. For example, -1 gives the
     * instant an hour ago and 2 adds 7,200,000 ms.
     */
    private static String isoInHours(double hours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without the UTC zone the formatter would write local time while still appending Z,
        // shifting every instant by the machine's offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(System.currentTimeMillis() + (long) (hours * 3600000));
    }

    @Test
    public void currentShowGivesWhatToPlayAndHowToGetInTouch() throws Exception {
        ShowModel show = new ShowModel(ModelFixtures.data("show"));

        assertEquals("s1", show.getShowID());
        assertEquals("Morning", show.getName());
        assertEquals("Wake up", show.getSummary());
        assertEquals("Three hours of music", show.getDescription());
        assertEquals("http://127.0.0.1/live.mp3", show.getStreamUrl());
        assertEquals("http://127.0.0.1/pre.mp3", show.getPrerollUrl());
        assertEquals("https://127.0.0.1/sc/s1", show.getLawStreamUrl());
        assertEquals("http://127.0.0.1/shows/s1", show.getClickURL());
        assertEquals("2024-05-01T06:00:00+02:00", show.getStartTime());
        // The fixture's show is both live and endless, so one assertion covers both flags.
        assertTrue(show.isLive() && show.isEndless());
        GetInTouchModel contact = show.getGetInTouch();
        assertEquals("5555", contact.getSMS());
        assertEquals("+10000", contact.getPhone());
        assertEquals("morning@127.0.0.1", contact.getEmail());
        // This fixture gives no Twitter handle, and the getter reads that as null.
        assertNull(contact.getTwitter());
        // The contact model must also survive a round trip on its own, not only nested in the show
        // below.
        assertEquals("5555", ModelFixtures.parcel(contact).getSMS());

        // The round trip must keep equals and hashCode, so a parcelled show still matches one read
        // from JSON.
        ShowModel copy = ModelFixtures.parcel(show);
        assertEquals(show, copy);
        assertEquals(show.hashCode(), copy.hashCode());
        assertEquals("+10000", copy.getGetInTouch().getPhone());

        // A reminder built from the same show data keeps its identifier and name after parcelling.
        ShowReminderModel reminder = ModelFixtures.parcel(new ShowReminderModel(ModelFixtures.data("show")));
        assertEquals("s1", reminder.getIdentifier());
        assertEquals("Morning", reminder.getName());

        // A show known only by name, image and time: nothing to play, no identity but itself.
        ShowModel bare = new ShowModel("On air", "http://127.0.0.1/t.jpg", null);
        assertEquals("On air", ModelFixtures.parcel(bare).getName());
        // With no JSON behind it, the show has no stream or contact, and both flags are false.
        assertNull(bare.getStreamUrl());
        assertNull(bare.getGetInTouch());
        assertFalse(bare.isLive() || bare.isEndless());
        assertNotEquals(bare, new ShowModel("On air", "http://127.0.0.1/t.jpg", null));
    }

    @Test
    public void tenseFollowsStartAndEnd() throws Exception {
        JSONObject json = ModelFixtures.data("show");
        // The fixture's own start time already lies in the past, so the unedited show is PAST.
        assertEquals(DateHelper.Tense.PAST, new ShowModel(json).getTense());
        // Each put rewrites the same JSON object, so later cases build on earlier edits. For
        // example, the "tomorrow" case below still has no endTime, because it was removed one step
        // before.
        json.put("startTime", isoInHours(-1)).put("endTime", isoInHours(1));
        assertEquals(DateHelper.Tense.ONGOING, new ShowModel(json).getTense());
        json.put("startTime", isoInHours(2)).put("endTime", isoInHours(3));
        assertEquals(DateHelper.Tense.FUTURE, new ShowModel(json).getTense());
        // With no endTime, a show that has started counts as ongoing rather than past.
        json.put("startTime", isoInHours(-1)).remove("endTime");
        assertEquals(DateHelper.Tense.ONGOING, new ShowModel(json).getTense());
        json.put("startTime", "tomorrow");
        assertEquals("a recording without times is past", DateHelper.Tense.PAST, new ShowModel(json).getTense());

        // The schedule fixture holds two shows in order, the first before now and the second after
        // it.
        List<ShowModel> schedule = new ShowsModel(ModelFixtures.data("shows")).getAllShows();
        assertEquals(2, schedule.size());
        assertEquals(DateHelper.Tense.PAST, schedule.get(0).getTense());
        assertEquals(DateHelper.Tense.FUTURE, schedule.get(1).getTense());
        // Two lists read from the same reply compare equal, so equality goes by content.
        assertEquals(new ShowsModel(ModelFixtures.data("shows")), new ShowsModel(ModelFixtures.data("shows")));
        // A reply without a shows key yields an empty list, not null.
        assertTrue(new ShowsModel(new JSONObject()).getAllShows().isEmpty());
    }

    @Test
    public void postsGiveTheirTypeShowSongAndFilters() throws Exception {
        // The posts fixture holds one video, one show, one song and one post of a type the model
        // does not know, plus two filters.
        PostsModel posts = new PostsModel(ModelFixtures.data("posts"));
        List<PostModel> list = posts.getPosts();
        assertEquals(4, list.size());

        PostModel video = list.get(0);
        assertEquals(PostModel.Type.VIDEO, video.getType());
        assertEquals("https://127.0.0.1/v/1", video.getClickURL());
        assertEquals("A clip", video.getSummary());
        // getImageRatio takes a fallback ratio. The video has its own ratio of 2.0, so the 16/9
        // fallback is ignored. The episode below has no ratio and returns the fallback.
        assertEquals(2.0, video.getImageRatio(16 / 9F), 1e-9);
        // A video carries no show and does not play on continuously.
        assertNull(video.getShow());
        assertFalse(video.isContinuousPlay());

        // The episode is checked after a Parcel round trip, so its nested show and that show's
        // stream URL must survive parcelling.
        PostModel episode = ModelFixtures.parcel(list.get(1));
        assertEquals(PostModel.Type.SHOW, episode.getType());
        assertTrue(episode.isContinuousPlay());
        assertEquals("http://127.0.0.1/e2.mp3", episode.getShow().getStreamUrl());
        assertEquals(16 / 9F, episode.getImageRatio(16 / 9F), 1e-6);

        SongModel song = list.get(2).getSong();
        assertEquals(PostModel.Type.SONG, list.get(2).getType());
        assertEquals("Band", song.getArtist());
        assertEquals("yt3", song.getVideoID());
        // A type string the model does not recognise maps to UNKNOWN, and that post has no title.
        assertEquals(PostModel.Type.UNKNOWN, list.get(3).getType());
        assertNull(list.get(3).getTitle());

        // Filters keep the reply's order, so index 1 is the second one.
        assertEquals(2, posts.getFilters().size());
        assertEquals("Rock", posts.getFilters().get(1).getFilterShowName());
        assertEquals("a list read again from the same reply is equal",
                posts, new PostsModel(ModelFixtures.data("posts")));

        // Removing the filters key makes getFilters return null, whereas a missing shows key above
        // gave an empty list.
        JSONObject noFilters = ModelFixtures.data("posts");
        noFilters.remove("filters");
        assertNull(new PostsModel(noFilters).getFilters());

        // A list built without a reply starts empty and has no filters. addPost and clearPosts
        // change only its posts.
        PostsModel offline = new PostsModel();
        offline.addPost(episode);
        assertEquals(1, offline.getPosts().size());
        offline.clearPosts();
        assertTrue(offline.getPosts().isEmpty());
        assertNull(offline.getFilters());
    }

    @Test
    public void nowPlayingPrerollAndPlayHistory() throws Exception {
        // The now-playing model is checked after parcelling, so the song's title and image URL
        // must survive the round trip.
        PlayingSongsModel playing = ModelFixtures.parcel(new PlayingSongsModel(ModelFixtures.data("playing_songs")));
        assertTrue(playing.getIsLive());
        assertEquals("Tune", playing.getCurrentSong().getTitle());
        assertEquals("http://127.0.0.1/g.jpg", playing.getCurrentSong().getImageUrl());
        assertEquals("a song without id is known by artist and title",
                playing.getCurrentSong(), new PlayingSongsModel(ModelFixtures.data("playing_songs")).getCurrentSong());
        // An empty reply gives no current song and not live, instead of throwing.
        PlayingSongsModel silence = new PlayingSongsModel(new JSONObject());
        assertNull(silence.getCurrentSong());
        assertFalse(silence.getIsLive());

        assertEquals("http://127.0.0.1/ad.mp3", ModelFixtures.parcel(new PrerollModel(ModelFixtures.data("preroll"))).getAudioUrl());
        // An explicit JSON null for audioUrl must come back as Java null.
        assertNull(new PrerollModel(new JSONObject("{\"audioUrl\": null}")).getAudioUrl());

        // The play history wraps the show through its JSON text.
        ShowModel show = new ShowModel(ModelFixtures.data("show"));
        // The arguments are played position, show, played date and finished flag, as the getters
        // below read them back.
        PodcastOnlyModel played = ModelFixtures.parcel(new PodcastOnlyModel(42, show, 1000L, false));
        assertEquals(42, played.getPlayedPosition());
        assertEquals(1000L, played.getPlayedDate());
        assertFalse(played.isPlayFinished());
        // The show rebuilt from that text equals the original, down to its nested contact.
        assertEquals(show, played.getPlayedShow());
        assertEquals("5555", played.getPlayedShow().getGetInTouch().getSMS());
    }
}
