/*
 * Reads a song's id, title, artist, image link, click link and video id from JSON into fields,
 * after Model has been given the same JSON. generateIdentifier builds the model's identifier from
 * those fields, so it depends on setJSONObject having filled them; the getters only hand the
 * parsed values back.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song: one the station plays, or one the user liked.
 */
public class SongModel extends Model {
    private static final String ID_KEY = "id";
    private static final String TITLE_KEY = "title";
    private static final String ARTIST_KEY = "artist";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String CLICK_URL_KEY = "clickUrl";
    private static final String VIDEO_ID_KEY = "videoId";

    private String songID;
    private String title;
    private String artist;
    private String imageUrl;
    private String clickURL;
    private String videoID;

    public SongModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    /**
     * The song's id; a song the backend gives no id is known by its artist and title.
     */
    @Override
    protected String generateIdentifier() {
        // Reads the fields that setJSONObject fills; called before that, all of them are null and
        // the result is null.
        if (songID != null) return songID;
        // Java's string concatenation writes a missing half as the text null: artist "Adele" with
        // no title gives "Adele - null", and two null values give a null identifier.
        return artist == null && title == null ? null : artist + " - " + title;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        // The null fallback makes a missing key give null from optString, and each value then
        // passes through nullifyIfNull; none of these reads throws, so a reply lacking every key
        // still parses.
        songID = nullifyIfNull(jsonObject.optString(ID_KEY, null));
        title = nullifyIfNull(jsonObject.optString(TITLE_KEY, null));
        artist = nullifyIfNull(jsonObject.optString(ARTIST_KEY, null));
        imageUrl = nullifyIfNull(jsonObject.optString(IMAGE_URL_KEY, null));
        clickURL = nullifyIfNull(jsonObject.optString(CLICK_URL_KEY, null));
        // The YouTube id of the song's video, if it has one.
        videoID = nullifyIfNull(jsonObject.optString(VIDEO_ID_KEY, null));
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickURL() {
        return clickURL;
    }

    public String getVideoID() {
        return videoID;
    }

    private SongModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SongModel> CREATOR = new Parcelable.Creator<SongModel>() {
        @Override
        public SongModel createFromParcel(Parcel in) {
            return new SongModel(in);
        }

        @Override
        public SongModel[] newArray(int size) {
            return new SongModel[size];
        }
    };
}
