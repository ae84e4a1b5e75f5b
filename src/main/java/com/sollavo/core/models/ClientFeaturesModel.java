/*
 * Extends the page features with client-wide settings: an ads block, ExoPlayer buffer settings,
 * Twitter keys, a few strings and a set of on/off switches. The JSON goes to PageFeatureModel
 * first. setJSONObject then reads this class's own keys from the same object into fields, building
 * AdsModel, ExoplayerSettings and Twitter for the nested blocks. The download switch is the one
 * setting not copied into a field: isDownloadsEnabled reads it from the inherited JSON on each
 * call. Parcelling goes through the PageFeatureModel parcel constructor and the CREATOR below.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's features: the page features of PageFeatureModel plus the client's own switches,
 * ads, keys of outside services and player settings. A switch missing from the config is off.
 */
public class ClientFeaturesModel extends PageFeatureModel
{
    /**
     * These are top-level keys of the client features JSON; the buffer keys and Twitter keys sit
     * inside their own blocks further down.
     */
    private static final String KEY_FEATURE_ADS = "featureAds";
    private static final String KEY_EXOPLAYER_SETTINGS = "exoplayerSettings";
    private static final String KEY_TWITTER_KEYS = "twitterKeys";
    private static final String KEY_FACEBOOK_APPLICATION_ID = "facebookApplicationId";
    private static final String KEY_PUSH_REG_ID = "pushRegID";
    private static final String KEY_TV_URL = "tvURL";
    private static final String KEY_AD_IN_BROWSE = "isAdInBrowse";
    private static final String KEY_DOWNLOADS_ENABLED = "isDownloadsEnabled";
    private static final String KEY_EXCLUDE_HTTP2 = "isExcludeHttp2";
    private static final String KEY_KISS_TV_ENABLED = "isKissTVEnabled";
    private static final String KEY_ON_DEMAND_ONLY = "isOnDemandOnly";
    private static final String KEY_PLAYER_ITEMS_AVAILABLE = "isPlayerItemsAvailable";
    private static final String KEY_RATING_ON = "isRatingOn";
    private static final String KEY_SC_IN_WEB_VIEW = "isSCInWebView";
    private static final String KEY_VOICE_ENABLED = "isVoiceEnabled";
    private static final String KEY_SEND_LOGS = "shouldSendLogs";

    /**
     * These fields are not final, since setJSONObject fills them and every call overwrites each of
     * them.
     */
    private AdsModel featureAds;
    private ExoplayerSettings exoplayerSettings;
    private Twitter twitterKeys;
    private String facebookApplicationId;
    private String pushRegId;
    private String tvURL;
    private boolean isAdInBrowse;
    private boolean isExcludeHttp2;
    private boolean isKissTVEnabled;
    private boolean isOnDemandOnly;
    private boolean isPlayerItemsAvailable;
    private boolean isRatingOn;
    private boolean isSCInWebView;
    private boolean isVoiceEnabled;
    private boolean shouldSendLogs;

    /**
     * The constructor declares JSONException, so a parse failure in the page features part reaches
     * the caller and no object is created.
     */
    public ClientFeaturesModel(JSONObject jsonObject) throws JSONException
    {
        super(jsonObject);
    }

    /**
     * The page features are parsed first, then this class's keys. Every field is set from this
     * object alone: a block or switch missing here becomes null or false, even if an earlier
     * object had it.
     */
    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException
    {
        super.setJSONObject(jsonObject);

        // Each block is null when the config lacks it.
        JSONObject ads = jsonObject.optJSONObject(KEY_FEATURE_ADS);
        featureAds = ads != null ? new AdsModel(ads) : null;
        JSONObject exoplayer = jsonObject.optJSONObject(KEY_EXOPLAYER_SETTINGS);
        exoplayerSettings = exoplayer != null ? new ExoplayerSettings(exoplayer) : null;
        JSONObject twitter = jsonObject.optJSONObject(KEY_TWITTER_KEYS);
        twitterKeys = twitter != null ? new Twitter(twitter) : null;

        // A missing key gives null through the fallback; the result then goes through
        // nullifyIfNull, like the ad ids.
        facebookApplicationId = nullifyIfNull(jsonObject.optString(KEY_FACEBOOK_APPLICATION_ID, null));
        pushRegId = nullifyIfNull(jsonObject.optString(KEY_PUSH_REG_ID, null));
        tvURL = nullifyIfNull(jsonObject.optString(KEY_TV_URL, null));
        isAdInBrowse = jsonObject.optBoolean(KEY_AD_IN_BROWSE, false);
        isExcludeHttp2 = jsonObject.optBoolean(KEY_EXCLUDE_HTTP2, false);
        isKissTVEnabled = jsonObject.optBoolean(KEY_KISS_TV_ENABLED, false);
        isOnDemandOnly = jsonObject.optBoolean(KEY_ON_DEMAND_ONLY, false);
        isPlayerItemsAvailable = jsonObject.optBoolean(KEY_PLAYER_ITEMS_AVAILABLE, false);
        isRatingOn = jsonObject.optBoolean(KEY_RATING_ON, false);
        isSCInWebView = jsonObject.optBoolean(KEY_SC_IN_WEB_VIEW, false);
        isVoiceEnabled = jsonObject.optBoolean(KEY_VOICE_ENABLED, false);
        shouldSendLogs = jsonObject.optBoolean(KEY_SEND_LOGS, false);
    }

    /**
     * This is null when the features carry no featureAds object, so callers must check before
     * reading ad ids.
     */
    public AdsModel getFeatureAds() {
        return featureAds;
    }

    public ExoplayerSettings getExoplayerSettings() {
        return exoplayerSettings;
    }

    /**
     * This is null when the features carry no twitterKeys object; when the object is present, each
     * key inside it may still be null.
     */
    public Twitter getTwitterKeys() {
        return twitterKeys;
    }

    public String getFacebookApplicationId() {
        return facebookApplicationId;
    }

    public String getPushRegId() {
        return pushRegId;
    }

    public String getTVURL() {
        return tvURL;
    }

    /**
     * This is true only when the config sets isAdInBrowse; it is read once, in setJSONObject.
     */
    public boolean isAdInBrowse() {
        return isAdInBrowse;
    }

    /**
     * Whether shows may be downloaded; defaultValue when the config does not say.
     */
    public boolean isDownloadsEnabled(boolean defaultValue) {
        // The value is read from the stored JSON at call time rather than parsed into a field, so
        // each caller picks its own default. With no isDownloadsEnabled key,
        // isDownloadsEnabled(true) gives true and isDownloadsEnabled(false) gives false; an
        // explicit false in the config gives false to both.
        return _json.optBoolean(KEY_DOWNLOADS_ENABLED, defaultValue);
    }

    public boolean isExcludeHttp2() {
        return isExcludeHttp2;
    }

    public boolean isKissTVEnabled() {
        return isKissTVEnabled;
    }

    public boolean isOnDemandOnly() {
        return isOnDemandOnly;
    }

    public boolean isPlayerItemsAvailable() {
        return isPlayerItemsAvailable;
    }

    public boolean isRatingOn() {
        return isRatingOn;
    }

    public boolean isSCInWebView() {
        return isSCInWebView;
    }

    public boolean isVoiceEnabled() {
        return isVoiceEnabled;
    }

    public boolean shouldSendLogs() {
        return shouldSendLogs;
    }

    /**
     * ExoPlayer's buffer settings; a value missing from the config is 0, which keeps the player's
     * own default.
     */
    public static class ExoplayerSettings {
        /**
         * These keys are looked up inside the exoplayerSettings object, not at the top level of
         * the features.
         */
        private static final String KEY_MIN_BUFFER_MS = "exoMinBufferMs";
        private static final String KEY_MAX_BUFFER_MS = "exoMaxBufferMs";
        private static final String KEY_BUFFER_FOR_PLAYBACK_MS = "exoBufferForPlaybackMs";
        private static final String KEY_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = "exoBufferForPlaybackAfterRebufferMs";
        private static final String KEY_INDIVIDUAL_ALLOCATION_SIZE = "exoIndividualAllocationSize";
        private static final String KEY_INITIAL_ALLOCATION_COUNT = "exoInitialAllocationCount";

        private final int exoMinBufferMs;
        private final int exoMaxBufferMs;
        private final int exoBufferForPlaybackMs;
        private final int exoBufferForPlaybackAfterRebufferMs;
        private final int exoIndividualAllocationSize;
        private final int exoInitialAllocationCount;

        /**
         * Every read has the fallback 0. For example {"exoMinBufferMs":15000} gives a minimum
         * buffer of 15000 ms and 0 for the other five values.
         */
        public ExoplayerSettings(JSONObject jsonObject) {
            exoMinBufferMs = jsonObject.optInt(KEY_MIN_BUFFER_MS, 0);
            exoMaxBufferMs = jsonObject.optInt(KEY_MAX_BUFFER_MS, 0);
            exoBufferForPlaybackMs = jsonObject.optInt(KEY_BUFFER_FOR_PLAYBACK_MS, 0);
            exoBufferForPlaybackAfterRebufferMs = jsonObject.optInt(KEY_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS, 0);
            exoIndividualAllocationSize = jsonObject.optInt(KEY_INDIVIDUAL_ALLOCATION_SIZE, 0);
            exoInitialAllocationCount = jsonObject.optInt(KEY_INITIAL_ALLOCATION_COUNT, 0);
        }

        public int getExoMinBufferMs() {
            return exoMinBufferMs;
        }

        public int getExoMaxBufferMs() {
            return exoMaxBufferMs;
        }

        public int getExoBufferForPlaybackMs() {
            return exoBufferForPlaybackMs;
        }

        public int getExoBufferForPlaybackAfterRebufferMs() {
            return exoBufferForPlaybackAfterRebufferMs;
        }

        public int getExoIndividualAllocationSize() {
            return exoIndividualAllocationSize;
        }

        public int getExoInitialAllocationCount() {
            return exoInitialAllocationCount;
        }
    }

    /**
     * The app's Twitter key and secret, each null when not given.
     */
    public static class Twitter {
        /**
         * These keys are looked up inside the twitterKeys object.
         */
        private static final String KEY_TWITTER_KEY = "twitterKey";
        private static final String KEY_TWITTER_SECRET = "twitterSecret";

        private final String twitterKey;
        private final String twitterSecret;

        /**
         * Both reads fall back to null and pass through nullifyIfNull, as the top-level strings
         * do.
         */
        public Twitter(JSONObject jsonObject) {
            twitterKey = nullifyIfNull(jsonObject.optString(KEY_TWITTER_KEY, null));
            twitterSecret = nullifyIfNull(jsonObject.optString(KEY_TWITTER_SECRET, null));
        }

        public String getTwitterKey() {
            return twitterKey;
        }

        public String getTwitterSecret() {
            return twitterSecret;
        }
    }

    /**
     * This constructor reads nothing itself; the parcel is handed whole to the PageFeatureModel
     * parcel constructor.
     */
    private ClientFeaturesModel(Parcel in)
    {
        super(in);
    }

    /**
     * Rebuilds instances from a Parcel through the private constructor, as Parcelable requires;
     * newArray only allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<ClientFeaturesModel> CREATOR = new Parcelable.Creator<ClientFeaturesModel>()
    {
        @Override
        public ClientFeaturesModel createFromParcel(Parcel source)
        {
            return new ClientFeaturesModel(source);
        }

        @Override
        public ClientFeaturesModel[] newArray(int size)
        {
            return new ClientFeaturesModel[size];
        }
    };
}
