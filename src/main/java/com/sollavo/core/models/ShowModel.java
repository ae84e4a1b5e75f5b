package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.DateHelper;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show of the station: the live one on air, one of the schedule, or a recording played on
 * demand. Start and end are ISO 8601 times.
 */
public class ShowModel extends Model {
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String SUMMARY_KEY = "summary";
    private static final String DESCRIPTION_KEY = "description";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String STREAM_URL_KEY = "streamUrl";
    private static final String PREROLL_URL_KEY = "prerollUrl";
    private static final String LAW_STREAM_URL_KEY = "lawStreamUrl";
    private static final String CLICK_URL_KEY = "clickUrl";
    private static final String START_TIME_KEY = "startTime";
    private static final String END_TIME_KEY = "endTime";
    private static final String LIVE_KEY = "isLive";
    private static final String ENDLESS_KEY = "endless";
    private static final String GET_IN_TOUCH_KEY = "getInTouch";
    private static final String PREROLL_KEY = "preroll";

    private String showID;
    private String name;
    private String summary;
    private String description;
    private String imageUrl;
    private String streamUrl;
    private String prerollUrl;
    private String lawStreamUrl;
    private String clickURL;
    private String startTime;
    private String endTime;
    private boolean isLive;
    private boolean endless;
    private GetInTouchModel getInTouch;
    private PrerollModel preroll;

    public ShowModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    /**
     * A show known only by its name, image and start time.
     */
    public ShowModel(String name, String imageUrl, String startTime) throws JSONException {
        JSONObject object = new JSONObject();
        object.put(NAME_KEY, name);
        object.put(IMAGE_URL_KEY, imageUrl);
        object.put(START_TIME_KEY, startTime);
        setJSONObject(object);
    }

    /**
     * A show is known by its id, which its airings and recordings share.
     */
    @Override
    protected String generateIdentifier() {
        return showID;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        showID = nullifyIfNull(jsonObject.optString(ID_KEY, null));
        name = nullifyIfNull(jsonObject.optString(NAME_KEY, null));
        summary = nullifyIfNull(jsonObject.optString(SUMMARY_KEY, null));
        description = nullifyIfNull(jsonObject.optString(DESCRIPTION_KEY, null));
        imageUrl = nullifyIfNull(jsonObject.optString(IMAGE_URL_KEY, null));
        streamUrl = nullifyIfNull(jsonObject.optString(STREAM_URL_KEY, null));
        prerollUrl = nullifyIfNull(jsonObject.optString(PREROLL_URL_KEY, null));
        // The show's page on an outside audio site, opened when its file cannot be played here.
        lawStreamUrl = nullifyIfNull(jsonObject.optString(LAW_STREAM_URL_KEY, null));
        clickURL = nullifyIfNull(jsonObject.optString(CLICK_URL_KEY, null));
        startTime = nullifyIfNull(jsonObject.optString(START_TIME_KEY, null));
        endTime = nullifyIfNull(jsonObject.optString(END_TIME_KEY, null));
        isLive = jsonObject.optBoolean(LIVE_KEY, false);
        // An endless show streams without an end, like a live broadcast; a recording is not.
        endless = jsonObject.optBoolean(ENDLESS_KEY, false);
        JSONObject getInTouchJson = jsonObject.optJSONObject(GET_IN_TOUCH_KEY);
        getInTouch = getInTouchJson != null ? new GetInTouchModel(getInTouchJson) : null;
        // What is shown while the show's audio preroll (prerollUrl) plays.
        JSONObject prerollJson = jsonObject.optJSONObject(PREROLL_KEY);
        preroll = prerollJson != null ? new PrerollModel(prerollJson) : null;
    }

    public String getShowID() {
        return showID;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public String getLawStreamUrl() {
        return lawStreamUrl;
    }

    public String getClickURL() {
        return clickURL;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isLive() {
        return isLive;
    }

    public boolean isEndless() {
        return endless;
    }

    public GetInTouchModel getGetInTouch() {
        return getInTouch;
    }

    public PrerollModel getPreroll() {
        return preroll;
    }

    /**
     * The flag is written into the show's JSON too, so it stays through a Parcel.
     */
    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
        putInJson(LIVE_KEY, isLive);
    }

    public void setEndless(boolean endless) {
        this.endless = endless;
        putInJson(ENDLESS_KEY, endless);
    }

    private void putInJson(String key, boolean value) {
        try {
            _json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * FUTURE before the start, PAST from the end on, ONGOING in between (or from the start on when
     * there is no end). A show with neither time is a recording: PAST. A time that does not parse
     * counts as missing.
     */
    public DateHelper.Tense getTense() {
        Calendar start = parse(startTime);
        Calendar end = parse(endTime);
        Calendar now = Calendar.getInstance();
        if (start == null && end == null) {
            return DateHelper.Tense.PAST;
        }
        if (start != null && now.before(start)) {
            return DateHelper.Tense.FUTURE;
        }
        if (end != null && !now.before(end)) {
            return DateHelper.Tense.PAST;
        }
        return DateHelper.Tense.ONGOING;
    }

    private static Calendar parse(String time) {
        if (time == null) return null;
        try {
            return DateHelper.calendar(time);
        } catch (ParseException e) {
            return null;
        }
    }

    protected ShowModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel in) {
            return new ShowModel(in);
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };
}
