/*
 * Records one playback of a show: the position reached, the show itself, when it was played and
 * whether it finished. The two building constructors end in setJSONObject, so their fields are
 * read back from a JSON object, while the setters only assign fields and leave that JSON as it
 * was.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

// Wrapper around a ShowModel that includes information about play history
public class PodcastOnlyModel extends Model {
    private final static String PLAY_POSITION_KEY = "playPosition";
    private final static String PLAY_SHOW_KEY = "playShow";
    private final static String PLAY_DATE_KEY = "playDate";
    private final static String PLAY_FINISHED_KEY = "playFinished";

    private int playedPosition;
    private ShowModel lastPlayedShow;
    private long date;
    private boolean didFinish;

    public PodcastOnlyModel() {

    }

    /**
     * A failing put is only printed, and setJSONObject still runs on whatever keys were added.
     */
    public PodcastOnlyModel(int playedPosition, ShowModel playedShow, long date, boolean didFinish) throws JSONException {
        JSONObject object = new JSONObject();
        try {
            object.put(PLAY_POSITION_KEY, playedPosition);
            object.put(PLAY_SHOW_KEY, playedShow);
            object.put(PLAY_DATE_KEY, date);
            object.put(PLAY_FINISHED_KEY, didFinish);
        } catch (JSONException e)  {
            e.printStackTrace();
        }
        this.setJSONObject(object);
    }

    public PodcastOnlyModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // Combines position, stream URL and show ID, so the same show saved at a different
        // position gets a different identifier.
        return playedPosition + lastPlayedShow.getStreamUrl() + lastPlayedShow.getShowID();
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        playedPosition = json.optInt(PLAY_POSITION_KEY, 0);
        // The show entry is read as text and parsed again, so a missing entry or text that is not
        // a JSON object makes this throw JSONException.
        lastPlayedShow = new ShowModel(new JSONObject(json.optString(PLAY_SHOW_KEY)));
        // Missing values default to position 0, the current time at parse and finished true.
        date = json.optLong(PLAY_DATE_KEY, System.currentTimeMillis());
        didFinish = json.optBoolean(PLAY_FINISHED_KEY, true);
    }

    public void setPlayedPosition(int position) {
        this.playedPosition = position;
    }

    public int getPlayedPosition() {
        return this.playedPosition;
    }

    public void setPlayedShow(ShowModel showModel) {
        this.lastPlayedShow = showModel;
    }

    public ShowModel getPlayedShow() {
        return this.lastPlayedShow;
    }

    public void setPlayedDate(long date) {
        this.date = date;
    }

    public long getPlayedDate() {
        return this.date;
    }

    public void setPlayFinished(boolean didFinish) {
        this.didFinish = didFinish;
    }

    public boolean isPlayFinished() {
        return this.didFinish;
    }

    private PodcastOnlyModel(Parcel in)
    {
        super(in);
    }

    public static final Parcelable.Creator<PodcastOnlyModel> CREATOR = new Parcelable.Creator<PodcastOnlyModel>()
    {
        public PodcastOnlyModel createFromParcel(Parcel in)
        {
            return new PodcastOnlyModel(in);
        }

        public PodcastOnlyModel[] newArray(int size)
        {
            return new PodcastOnlyModel[size];
        }
    };
}
