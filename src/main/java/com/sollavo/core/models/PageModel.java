package com.sollavo.core.models;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.activities.BrowseActivity;
import com.sollavo.v2.activities.CarModeActivity;
import com.sollavo.v2.activities.ChatActivity;
import com.sollavo.v2.activities.FavoritesActivity;
import com.sollavo.v2.activities.GetInTouchActivity;
import com.sollavo.v2.activities.PodcastsActivity;
import com.sollavo.v2.activities.RecentShowsActivity;
import com.sollavo.v2.activities.RecordVoiceActivity;
import com.sollavo.v2.activities.RemindersActivity;
import com.sollavo.v2.activities.SubscriptionActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.VideosActivity;
import com.sollavo.v2.activities.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the app's navigation: a tab, or a side page opened from the drawer. Its type says
 * which screen shows it, its source which content of the backend that screen loads, and its params
 * hold what a page of that type needs more (a web page's url, which favourites are on, ...).
 */
public class PageModel extends Model {
    private static final String TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String CAPTION_KEY = "caption";
    private static final String SOURCE_KEY = "source";
    private static final String SIDE_PAGE_KEY = "isSidePage";
    private static final String PARAMS_KEY = "params";

    private Type type;
    private String title;
    private String caption;
    private String source;
    private boolean isSidePage;
    private JSONObject params;

    /**
     * A page of the given type with nothing more: no title, source or params of its own.
     */
    public PageModel(Type type) {
        try {
            setJSONObject(new JSONObject().put(TYPE_KEY, type.getKey()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PageModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    protected String generateIdentifier() {
        return type != null ? type.getKey() + "/" + source : null;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        // An unknown type gives null.
        type = Type.fromKey(jsonObject.optString(TYPE_KEY, null));
        title = nullifyIfNull(jsonObject.optString(TITLE_KEY, null));
        caption = nullifyIfNull(jsonObject.optString(CAPTION_KEY, null));
        source = nullifyIfNull(jsonObject.optString(SOURCE_KEY, null));
        isSidePage = jsonObject.optBoolean(SIDE_PAGE_KEY, false);
        params = jsonObject.optJSONObject(PARAMS_KEY);
    }

    public Type getType() {
        return type;
    }

    /**
     * Null when the page names no source.
     */
    public String getSource() {
        return source;
    }

    /**
     * A side page is opened from the drawer, not shown as a tab.
     */
    public boolean isItSidePage() {
        return isSidePage;
    }

    /**
     * The page's own title, or the default title of its type.
     */
    public String getTitle(Context context) {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        return LocaleUtils.getInstance().getString(context.getString(type.titleResId));
    }

    /**
     * The short label of the page's tab: its own caption, or else its title.
     */
    public String getCaption(Context context) {
        return !TextUtils.isEmpty(caption) ? caption : getTitle(context);
    }

    /**
     * The param's value as the JSON holds it (String, Boolean, Integer, ...), or null when the page
     * has no such param.
     */
    public Object getParam(String key) {
        Object value = params != null ? params.opt(key) : null;
        return value == JSONObject.NULL ? null : value;
    }

    private PageModel(Parcel in) {
        super(in);
    }

    public enum Type {
        HOME("home", R.string.page_title_home),
        PLAYLIST("playlist", R.string.page_title_playlist),
        ACTIVITY("activity", R.string.page_title_activity),
        PODCAST("podcast", R.string.page_title_podcast),
        VIDEOS("videos", R.string.page_title_videos),
        SCHEDULE("schedule", R.string.page_title_schedule),
        REMINDERS("reminders", R.string.page_title_reminders),
        FAVORITES("favorites", R.string.page_title_favorites),
        RECENTSHOWS("recentshows", R.string.page_title_recent_shows),
        CONTACT("contact", R.string.page_title_contact),
        SETTINGS("settings", R.string.page_title_settings),
        WEB("web", R.string.page_title_web),
        SUBSCRIPTION("subscription", R.string.page_title_subscription),
        BROWSE("browse", R.string.page_title_browse),
        MY_STATIONS("mystations", R.string.page_title_my_stations),
        RECENT("recent", R.string.page_title_recent),
        CAR("car", R.string.page_title_car),
        RECORD("record", R.string.page_title_record),
        CHAT("chat", R.string.menu_title_chat);

        private final String key;
        final int titleResId;

        Type(String key, int titleResId) {
            this.key = key;
            this.titleResId = titleResId;
        }

        public String getKey() {
            return key;
        }

        /**
         * The screen that shows a page of this type: tabs open in the tabs screen.
         */
        public Class<? extends Activity> getActivityClass() {
            switch (this) {
                case PODCAST: return PodcastsActivity.class;
                case VIDEOS: return VideosActivity.class;
                case RECENTSHOWS: return RecentShowsActivity.class;
                case FAVORITES: return FavoritesActivity.class;
                case REMINDERS: return RemindersActivity.class;
                case WEB: return WebActivity.class;
                case SETTINGS: return AlarmSettingsActivity.class;
                case SUBSCRIPTION: return SubscriptionActivity.class;
                case BROWSE:
                case MY_STATIONS:
                case RECENT: return BrowseActivity.class;
                case CAR: return CarModeActivity.class;
                case RECORD: return RecordVoiceActivity.class;
                case CONTACT: return GetInTouchActivity.class;
                case CHAT: return ChatActivity.class;
                default: return TabsBaseActivity.class;
            }
        }

        /**
         * Matches the key ignoring case; null and unknown keys give null.
         */
        public static Type fromKey(String key) {
            for (Type t : Type.values()) {
                if (t.key.equalsIgnoreCase(key)) return t;
            }
            return null;
        }
    }

    public static final Parcelable.Creator<PageModel> CREATOR = new Parcelable.Creator<PageModel>() {
        @Override
        public PageModel createFromParcel(Parcel in) {
            return new PageModel(in);
        }

        @Override
        public PageModel[] newArray(int size) {
            return new PageModel[size];
        }
    };
}
