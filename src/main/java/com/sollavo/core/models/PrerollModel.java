package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's answer to a play event: the audio ad to play before the stream, if any.
 */
public class PrerollModel extends Model {
    private static final String AUDIO_URL_KEY = "audioUrl";

    private String audioUrl;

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
    }

    public String getAudioUrl() {
        return audioUrl;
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
