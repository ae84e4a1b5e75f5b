/*
 * Reads one feed post from JSON. setJSONObject, run from Model's constructors and again after a
 * Parcel, fills the text fields, the image size, the type and the nested show and song, each built
 * from its own JSON object. Two posts are equal when their ids match, and a post without an id
 * equals only itself. getImageRatio turns the stored width and height into one ratio, falling back
 * to a caller's default.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One post of a feed (news feed, playlist, podcasts, videos). A post may carry the show it plays
 * and the song it is about.
 */
public class PostModel extends Model {
    private static final String ID_KEY = "id";
    private static final String TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String SUBTITLE_KEY = "subtitle";
    private static final String SUMMARY_KEY = "summary";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String IMAGE_WIDTH_KEY = "imageWidth";
    private static final String IMAGE_HEIGHT_KEY = "imageHeight";
    private static final String CLICK_URL_KEY = "clickUrl";
    private static final String SHOW_KEY = "show";
    private static final String SONG_KEY = "song";
    private static final String CONTINUOUS_PLAY_KEY = "continuousPlay";

    private String postID;
    private Type type;
    private String title;
    private String subtitle;
    private String summary;
    private String imageUrl;
    /**
     * Width and height stay 0 when the JSON lacks them; getImageRatio treats 0 as missing.
     */
    private double imageWidth;
    private double imageHeight;
    private String clickURL;
    private ShowModel show;
    private SongModel song;
    private boolean continuousPlay;

    public PostModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    protected String generateIdentifier() {
        // Posts are known by id alone, so two posts with the same id but different titles are
        // equal.
        return postID;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        // A missing or null id leaves postID null, and then getIdentifier gives null.
        postID = nullifyIfNull(jsonObject.optString(ID_KEY, null));
        // A missing or unknown type gives UNKNOWN.
        type = Type.typeForString(jsonObject.optString(TYPE_KEY));
        title = nullifyIfNull(jsonObject.optString(TITLE_KEY, null));
        subtitle = nullifyIfNull(jsonObject.optString(SUBTITLE_KEY, null));
        summary = nullifyIfNull(jsonObject.optString(SUMMARY_KEY, null));
        imageUrl = nullifyIfNull(jsonObject.optString(IMAGE_URL_KEY, null));
        imageWidth = jsonObject.optDouble(IMAGE_WIDTH_KEY, 0);
        imageHeight = jsonObject.optDouble(IMAGE_HEIGHT_KEY, 0);
        clickURL = nullifyIfNull(jsonObject.optString(CLICK_URL_KEY, null));
        // An absent show key, or one holding JSON null or a non-object, leaves show null; the same
        // holds for song below.
        JSONObject showJson = jsonObject.optJSONObject(SHOW_KEY);
        show = showJson != null ? new ShowModel(showJson) : null;
        JSONObject songJson = jsonObject.optJSONObject(SONG_KEY);
        song = songJson != null ? new SongModel(songJson) : null;
        // Whether the player goes on to the next post when this one ends.
        continuousPlay = jsonObject.optBoolean(CONTINUOUS_PLAY_KEY, false);
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Width over height, or def when either side is missing.
     */
    public double getImageRatio(double def) {
        // For example, 1280 wide and 720 high give 1.777...; a height of 0 returns def instead, so
        // no division by zero happens.
        return imageWidth != 0 && imageHeight != 0 ? imageWidth / imageHeight : def;
    }

    public String getClickURL() {
        return clickURL;
    }

    public ShowModel getShow() {
        return show;
    }

    public SongModel getSong() {
        return song;
    }

    public boolean isContinuousPlay() {
        return continuousPlay;
    }

    private PostModel(Parcel in) {
        // Model's Parcel constructor reads the JSON text and dataHash and re-runs setJSONObject,
        // so the nested show and song are rebuilt rather than parcelled on their own.
        super(in);
    }

    /**
     * These are the post kinds; UNKNOWN also catches any value not listed here.
     */
    public enum Type {
        SONG("song"),
        VIDEO("video"),
        SHOW("show"),
        STORY("story"),
        UNKNOWN("unknown");

        public final String stringValue;

        Type(String type) {
            stringValue = type;
        }

        /**
         * Matching is exact and case-sensitive, so "Song" gives UNKNOWN. A missing type reaches
         * here as the empty string, since optString without a default gives "", and also ends at
         * UNKNOWN.
         */
        public static Type typeForString(String value) {
            for (Type t : Type.values()) {
                if (t.stringValue.equals(value)) return t;
            }
            return UNKNOWN;
        }
    }

    public static final Parcelable.Creator<PostModel> CREATOR = new Parcelable.Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel in) {
            return new PostModel(in);
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };
}
