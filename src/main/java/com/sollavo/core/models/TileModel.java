/*
 * Parses one content tile from a JSON object whose top level carries the id and whose required
 * item object carries everything else. Display getters derive text from the tile Type: a non-empty
 * name wins, story tiles use their title, and social tiles build a relative date from the tile
 * time, which getCalendar parses lazily and caches. Image and thumbnail getters fall back to image
 * values or caller defaults when sizes are zero. The Type and ViewType enums map config strings to
 * constants and fall back to UNKNOWN and INTERNAL when nothing matches.
 */
package com.sollavo.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TileModel extends Model
{
	private static final String TILE_IMAGE_URL_KEY = "imageUrl";
	private static final String TILE_ID_KEY = "id";
	private static final String TILE_NAME_KEY = "name";
	private static final String TILE_SUBTITLE_KEY = "subtitle";
	private static final String TILE_TIME_KEY = "time";
	private static final String TILE_ENDLESS_KEY = "endless";
	private static final String TILE_CLICK_URL_KEY = "clickUrl";
	private static final String TILE_ITEM_KEY = "item";
	private static final String TILE_IMAGE_HEIGHT_KEY = "imageHeight";
	private static final String TILE_IMAGE_WIDTH_KEY = "imageWidth";
	private static final String TILE_MAX_TIME_KEY = "maxTimeToShow";
    private static final String TILE_SHOW_KEY = "show";
    private static final String SUMMARY_KEY= "summary";
    private static final String TILE_TYPE_KEY = "type";
    private static final String TILE_THUMB_URL = "thumbnailUrl";
    private static final String TILE_THUMB_HEIGHT = "thumbnailHeight";
    private static final String TILE_THUMB_WIDTH = "thumbnailWidth";
    private static final String TILE_PACKAGENAME_KEY = "packageName";
    /**
     * Three hours, 10,800,000 ms, used when item has no maxTimeToShow.
     */
    private static final long DEF_MAX_TIME = TimeUnit.HOURS.toMillis(3);
    private static final String TILE_TITLE_KEY = "title";
    private static final String INTERNAL_VIEW_KEY = "internalView";
    private static final String TILE_PAGE_KEY = "page";
    private static final String TILE_SOURCE_KEY = "source";
    private static final String SOURCE_URL_KEY = "sourceUrl";

    private String name;
    private String subtitle;
    private String time;
    private Calendar calendar;
    private boolean endless;
    private String imageUrl;
    private double imageWidth;
    private double imageHeight;
    private String clickUrl;
    private String newsFeedId;
    private String _summary;
    private String thumbnailUrl;
    private double thumbnailHeight;
    private double thumbnailWidth;
    private long maxShowTime;
    private ShowModel showModel;
    private String type;
    private String packageName;
    private String title;
    private String page;
    private String source;
    String sourceUrl;
    /**
     * Not set by parsing, so it starts at 0.
     */
    public int visualIndex;

    ViewType displayingType;




    private String id;

    @Override
    protected String generateIdentifier()
    {
        // The top-level id, not the item's id that goes to newsFeedId.
        return id;
    }

    public TileModel(JSONObject jsonObject) throws JSONException
    {
        super(jsonObject);
    }

	@Override
	public void setJSONObject(JSONObject jsonObject) throws JSONException
	{
		super.setJSONObject(jsonObject);

		// getJSONObject throws JSONException when item is missing or not an object, so a tile
		// without item fails to parse.
		JSONObject item = jsonObject.getJSONObject(TILE_ITEM_KEY);

        id = nullifyIfNull(jsonObject.optString(TILE_ID_KEY, null));
        type = nullifyIfNull(item.optString(TILE_TYPE_KEY, null));
        title = nullifyIfNull(item.optString(TILE_TITLE_KEY, null));
        // endless defaults to true and is later copied into the show.
        endless = item.optBoolean(TILE_ENDLESS_KEY, true);
        name = nullifyIfNull(item.optString(TILE_NAME_KEY, null));
        subtitle = nullifyIfNull(item.optString(TILE_SUBTITLE_KEY, null));
        // Subtitle falls back to the title when absent.
        if(subtitle == null) subtitle = title;
        time = nullifyIfNull(item.optString(TILE_TIME_KEY, null));
        imageUrl = nullifyIfNull(item.optString(TILE_IMAGE_URL_KEY));

        imageWidth = item.optDouble(TILE_IMAGE_WIDTH_KEY, 0);
        imageHeight = item.optDouble(TILE_IMAGE_HEIGHT_KEY, 0);
        clickUrl = nullifyIfNull(item.optString(TILE_CLICK_URL_KEY, null));

        // The item's own id, kept apart from the top-level id.
        newsFeedId = nullifyIfNull(item.optString(TILE_ID_KEY, null));
        _summary = nullifyIfNull(item.optString(SUMMARY_KEY, null));
	    thumbnailUrl = nullifyIfNull(item.optString(TILE_THUMB_URL, null));
	    thumbnailHeight = item.optDouble(TILE_THUMB_HEIGHT, 0);
	    thumbnailWidth = item.optDouble(TILE_THUMB_WIDTH, 0);
        maxShowTime = item.optLong(TILE_MAX_TIME_KEY, DEF_MAX_TIME);
        // page and source skip nullifyIfNull, so an absent key gives null straight from optString.
        page = item.optString(TILE_PAGE_KEY, null);
        source = item.optString(TILE_SOURCE_KEY, null);
        // An absent or unmatched internalView yields INTERNAL.
        displayingType = ViewType.typeFromString(item.optString(INTERNAL_VIEW_KEY));
        sourceUrl = item.optString(SOURCE_URL_KEY);
		JSONObject showJson = item.optJSONObject(TILE_SHOW_KEY);
		if(showJson != null)
		{
            showModel = new ShowModel(showJson);
            // type can be null here if item has no type field, which reads as not live.
            showModel.setIsLive(Type.STREAM.stringValue.equals(type));
            showModel.setEndless(endless);
        }

        packageName = nullifyIfNull(item.optString(TILE_PACKAGENAME_KEY, null));
    }

    public Type getType(){
        // A null or unmatched type string yields UNKNOWN, never null, so the switches below always
        // have a case to take.
        return Type.typeForString(type);
    }

    public ViewType getViewTpe(){
        return displayingType;
    }

    public String getSourceUrl(){
        return sourceUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A non-empty name beats every type rule. Otherwise the type's title resource is localized
     * first; STORY then swaps in the tile title, social types pass it to DateHelper.relativeDate
     * with getCalendar and getMaxShowTime, and all other types return it as is.
     */
    public String getTileTitle(Context context) {
	    if(!TextUtils.isEmpty(name)) {
		    return name;
	    }
        Type type = getType();
        String typeTitle = LocaleUtils.getInstance().getString(context.getString(type.titleResId));
        switch(type) {
            case STORY:
                return getTitle(); //use story title
            case FACEBOOK:
            case TWITTER:
            case INSTAGRAM:
                return DateHelper.relativeDate(getCalendar(), DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL, getMaxShowTime(), typeTitle);
            default:
                return typeTitle;
        }
	}

    /**
     * Social tiles put their title here because getTileTitle gives them a date-based title when
     * name is empty; other types use the subtitle, which already falls back to the title.
     */
    public String getTileSubtitle() {
	    Type type = getType();
	    switch(type) {
		    case FACEBOOK:
		    case TWITTER:
		    case INSTAGRAM:
			    return getTitle();
		    default:
			    return getSubtitle();
	    }
    }

	public String getSummary() {
		return _summary;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public String getTime()
	{
		return time;
	}

    public Calendar getCalendar() {
        // Parsed once and cached; a null time returns null, and a parse failure caches the current
        // time instead.
        if(calendar == null && getTime() != null) {
            try {
                calendar = DateHelper.calendar(getTime());
            } catch (Exception e) {
                e.printStackTrace();
                calendar = Calendar.getInstance();
            }
        }
        return calendar;
    }



    public String getImageUrl()
	{
		return imageUrl;
	}

	/**
	 * The cast truncates toward zero, so 120.7 becomes 120.
	 */
	public int getImageHeight() {
        return (int) imageHeight;
    }

    public int getImageWidth() {
        return (int) imageWidth;
    }

    public double getImageRatio(double def) {
        // Width over height, for example 1600 by 900 gives about 1.78; a zero on either side
        // returns def and avoids dividing by zero.
        return imageWidth != 0 && imageHeight != 0 ? imageWidth/imageHeight : def;
    }

    public String getClickUrl()
	{
		return clickUrl;
	}

	public String getId() {
		return id;
	}

	public boolean isEndless()
	{
		return endless;
	}

	public String getThumbnailUrlOrDefault() {
		// Falls back to the full image when no thumbnail URL was given.
		return thumbnailUrl != null ? thumbnailUrl : imageUrl;
	}

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

	public double getThumbnailHeight() {
		// A zero thumbnail size falls back to the image size, the same way the URL does.
		return thumbnailHeight != 0 ? thumbnailHeight : imageHeight;
	}

	public double get_thumbnailWidth() {
		return thumbnailWidth != 0 ? thumbnailWidth : imageWidth;
	}
	public double getThumbnailRatio(double def) {
		// Uses the raw thumbnail sizes, not the image fallbacks above, so a tile with only image
		// sizes returns def.
		return thumbnailWidth != 0 && thumbnailHeight != 0 ? thumbnailWidth/thumbnailHeight : def;
	}
    public ShowModel getShow() {
        return showModel;
    }

	public String getPackageName() {
		return packageName;
	}

    public long getMaxShowTime() {
        return maxShowTime;
    }

    public String getSource() {
        return source;
    }

    public PageModel.Type getPageType() {
        return PageModel.Type.fromKey(page);
    }

    private TileModel(Parcel in)
	{
		super(in);
	}

    /**
     * typeForString matches exactly and case-sensitively, so instagram in lower case maps to
     * UNKNOWN; UNKNOWN reuses the story title resource.
     */
    public enum Type {
        STORY("story", R.string.tile_title_story),
        VIDEO("video", R.string.tile_title_video),
        TWITTER("twitter", R.string.tile_title_twitter),
        FACEBOOK("facebook", R.string.tile_title_facebook),
        LISTEN_AGAIN("listen-again", R.string.tile_title_listen),
        LAUNCH_APP("launchapp",R.string.tile_title_launch_app),
        PODCAST("podcast", R.string.tile_title_podcast),
        INSTAGRAM("Instagram", R.string.tile_title_instagram),
        /**
         * Its string also decides setIsLive on a tile's show in setJSONObject.
         */
        STREAM("livestream", R.string.tile_title_streams),
        PRIVATE_COLLECTION("private-collection", R.string.tile_title_private_collection),
        PAGE_LINK("pagelink", R.string.tile_title_page_link),
        WEB("webView", R.string.tile_title_web_link),
        UNKNOWN("unknown", R.string.tile_title_story);

        public final String stringValue;
        int titleResId;

        Type(String type, int resId) {
            titleResId = resId;
            stringValue = type;
        }
        public static Type typeForString(String value) {
            for (Type t : Type.values()) {
                if(t.stringValue.equals(value)) return t;
            }
            return UNKNOWN;
        }
        public String getKey() { return stringValue; }
    }

    public enum ViewType {
        INTERNAL("internal"),
        EXTERNAL("external");

        String key;
        ViewType(String key){
            this.key = key;
        }

        public String getKey(){
            return key;
        }

        /**
         * Exact match on key; anything else, including an absent value, maps to INTERNAL.
         */
        public static ViewType typeFromString(String value) {
            for (ViewType vt : ViewType.values()){
                if(vt.getKey().equals(value)){
                    return vt;
                }
            }
            return ViewType.INTERNAL;
        }
    }

	/**
	 * Rebuilds tiles from parcels through the private Parcel constructor, which only delegates to
	 * Model.
	 */
	public static final Parcelable.Creator<TileModel> CREATOR = new Parcelable.Creator<TileModel>()
	{
		public TileModel createFromParcel(Parcel in)
		{
			return new TileModel(in);
		}

		public TileModel[] newArray(int size)
		{
			return new TileModel[size];
		}
	};
}
