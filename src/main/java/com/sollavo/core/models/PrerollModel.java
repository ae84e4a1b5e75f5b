package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's answer to a play event, or a show's own preroll: the audio ad to play before the
 * stream, if any, and the image shown meanwhile for a number of seconds, with the page a tap opens.
 */
public class PrerollModel extends Model {
    private static final String AUDIO_URL_KEY = "audioUrl";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String CLICK_URL_KEY = "clickUrl";
    private static final String DURATION_KEY = "duration";
    private static final String TYPE_KEY = "type";

    private String audioUrl;
    private String imageUrl;
    private String clickUrl;
    private int duration;
    private String type;

    public PrerollModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    protected String generateIdentifier() {
        return audioUrl;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        // A missing or null audioUrl means no preroll.
        audioUrl = nullifyIfNull(jsonObject.optString(AUDIO_URL_KEY, null));
        imageUrl = nullifyIfNull(jsonObject.optString(IMAGE_URL_KEY, null));
        clickUrl = nullifyIfNull(jsonObject.optString(CLICK_URL_KEY, null));
        // Seconds the image is shown.
        duration = jsonObject.optInt(DURATION_KEY, 0);
        type = nullifyIfNull(jsonObject.optString(TYPE_KEY, null));
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getDuration() {
        return duration;
    }

    public String getType() {
        return type;
    }

    private PrerollModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PrerollModel> CREATOR = new Parcelable.Creator<PrerollModel>() {
        @Override
        public PrerollModel createFromParcel(Parcel in) {
            return new PrerollModel(in);
        }

        @Override
        public PrerollModel[] newArray(int size) {
            return new PrerollModel[size];
        }
    };
}
