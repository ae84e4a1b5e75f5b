/*
 * Reads the now-playing block. setJSONObject, called from Model's constructors, builds a SongModel
 * from the nested currentSong object and reads the live flag, and the Parcel path rebuilds both
 * from the stored JSON text. The identifier is that whole text, so two replies with the same text
 * are equal.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the station is playing now: the current song, and whether it is heard on the live stream.
 */
public class PlayingSongsModel extends Model {
    private static final String CURRENT_SONG_KEY = "currentSong";
    private static final String IS_LIVE_KEY = "isLive";

    private SongModel currentSong;
    private boolean isLive;

    public PlayingSongsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        // No current song (between songs, or during talk) gives null.
        JSONObject songJson = jsonObject.optJSONObject(CURRENT_SONG_KEY);
        // optJSONObject also gives null when the key holds something other than an object, so that
        // case leaves currentSong null too.
        currentSong = songJson != null ? new SongModel(songJson) : null;
        // A missing isLive reads as false.
        isLive = jsonObject.optBoolean(IS_LIVE_KEY, false);
    }

    public SongModel getCurrentSong() {
        return currentSong;
    }

    public boolean getIsLive() {
        return isLive;
    }

    private PlayingSongsModel(Parcel in) {
        // The song is not parcelled on its own: re-running setJSONObject on the stored text builds
        // it again.
        super(in);
    }

    public static final Parcelable.Creator<PlayingSongsModel> CREATOR = new Parcelable.Creator<PlayingSongsModel>() {
        @Override
        public PlayingSongsModel createFromParcel(Parcel in) {
            return new PlayingSongsModel(in);
        }

        @Override
        public PlayingSongsModel[] newArray(int size) {
            return new PlayingSongsModel[size];
        }
    };
}
