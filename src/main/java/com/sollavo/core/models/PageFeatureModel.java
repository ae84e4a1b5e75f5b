/*
 * Holds app-wide feature flags and per-station page configuration parsed from a config JSON.
 * setJSONObject reads the flags and the message map directly and hands the stationInfo object to
 * getStations, which fills the stations map. Most page and share lookups pick one StationModel the
 * same way: the GLOBAL_PAGES_KEY entry when AppConfigDataStore reports the full app, otherwise the
 * entry keyed by SollavoDataStore's current station id. Each lookup makes that choice at call
 * time, so results follow the current station and come back as null, false or an empty string when
 * nothing matches.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFeatureModel extends Model
{

    protected static final String KEY_FEATURE_PUSH = "featurePush";
    protected static final String KEY_PUSH_SENDER_ID = "pushSenderID";
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_MESSAGE_TITLE = "title";
    protected static final String KEY_MESSAGE_LINK = "URL";
    protected static final String KEY_MESSAGE_OPERATION = "operation";
    protected static final String KEY_MESSAGE_SOURCE = "source";
    protected static final String STATION_INFO_KEY = "stationInfo";
    protected static final String KEY_FEATURE_NOTIFICATION_FULL = "notificationBarFull";
    protected static final String KEY_NUM_COLUMS = "numOfColumns";
    protected static final String KEY_USE_EXOPLAYER = "shouldUseExoPlayer";

    protected static final String KEY_TILES_MARGIN = "homeTileMargin";
    protected static final boolean DEFAULT_USE_EXOPLAYER = false;
    protected static final boolean DEFAULT_TILE_MARGIN_ENABLED = true;
    private static final String AD_ON_HOME_HERO_KEY = "adInHomeHero";
    private static final String SMARTLOOK_SUPPORT_KEY = "isSmartlookSupport";
    private static final String KEY_CHROMECAST = "isChromecastOn";
    private static final String SMARTLOOK_API_KEY = "smartlookAPIKey";


    public static final String GLOBAL_PAGES_KEY = "global_pages";

    /**
     * Keyed by stationInfo key, or only by GLOBAL_PAGES_KEY in the full app; stays null when the
     * JSON has no stationInfo object.
     */
    protected Map<String, StationModel> stations;
    /**
     * Entries of the message object, each value turned into a string by optString; null when the
     * JSON has no message object.
     */
    protected Map<String, String> message;

    protected boolean isPushEnabled;
    protected String pushSenderId;
    protected boolean isNotificationFull;
    protected int numOfColumns;
    protected boolean shouldUseExoPlayer;
    protected boolean tilesMarginEnabled;

    private boolean isAdAvailableInHero;

    private boolean isChromecastOn;

    private boolean isSmartlookEnabled;

    private String smartlookApi;

    public PageFeatureModel()
    {

    }

    public PageFeatureModel(JSONObject jsonObject) throws JSONException
    {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException
    {
        super.setJSONObject(jsonObject);

        JSONObject stationInfo = jsonObject.optJSONObject(STATION_INFO_KEY);
        if (stationInfo != null) {
            getStations(stationInfo);
        }
        JSONObject message = jsonObject.optJSONObject(KEY_MESSAGE);
        if (message != null) {
            // A message object with no keys still yields a non-null empty map, so isMessageExists
            // returns true while every message getter returns null.
            this.message = new HashMap<>();
            for (Iterator<String> iterator = message.keys(); iterator.hasNext();) {
                String key = iterator.next();
                String value = message.optString(key);
                this.message.put(key, value);
            }
        }

        // An absent push flag defaults to false, and an absent sender id becomes an empty string
        // from optString rather than null.
        isPushEnabled = jsonObject.optBoolean(KEY_FEATURE_PUSH);

        pushSenderId = jsonObject.optString(KEY_PUSH_SENDER_ID);
        isNotificationFull = jsonObject.optBoolean(KEY_FEATURE_NOTIFICATION_FULL, false);
        // Column count defaults to 1 when absent.
        numOfColumns = jsonObject.optInt(KEY_NUM_COLUMS, 1);
        tilesMarginEnabled = jsonObject.optBoolean(KEY_TILES_MARGIN, DEFAULT_TILE_MARGIN_ENABLED);
        // Tile margins survive only in a three-column layout: numOfColumns 3 with homeTileMargin
        // missing keeps true from the default, while numOfColumns 2 with homeTileMargin true ends
        // up false.
        tilesMarginEnabled = numOfColumns == 3 && tilesMarginEnabled;
        shouldUseExoPlayer = jsonObject.optBoolean(KEY_USE_EXOPLAYER, DEFAULT_USE_EXOPLAYER);
        isChromecastOn = jsonObject.optBoolean(KEY_CHROMECAST, false);
        isAdAvailableInHero = jsonObject.optBoolean(AD_ON_HOME_HERO_KEY, false);
        isSmartlookEnabled = jsonObject.optBoolean(SMARTLOOK_SUPPORT_KEY, false);
        smartlookApi = jsonObject.optString(SMARTLOOK_API_KEY, "");
    }

    /**
     * Builds a new stations map on each call, so a second parse drops the stations of the first.
     * Outside the full app, keys whose value is not a JSON object are skipped.
     */
    protected void getStations(JSONObject stationInfo) throws JSONException
    {
        stations = new HashMap<>();

        for (Iterator<String> iterator = stationInfo.keys(); iterator.hasNext(); )
        {
            String key = iterator.next();

            JSONObject item = stationInfo.optJSONObject(key);
            if (!AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                if (item != null) {
                    StationModel stationModel = new StationModel(item);
                    stations.put(key, stationModel);
                }
            } else {
                // Full app: every station is registered, but pages come from the shared global entry
                StationModel stationModel = new StationModel(item);
                // Every pass writes the same GLOBAL_PAGES_KEY entry, so the map ends with a single
                // entry holding the station visited last, while each station is still registered
                // with AppConfigDataStore under its own key.
                AppConfigDataStore.getInstance().setNewStation(key, stationModel.getStationName(), stationModel.getStationLogoUrl());
                stations.put(GLOBAL_PAGES_KEY, stationModel);
            }
        }
    }

    public boolean isMessageExists()
    {
        return message != null;
    }

    /**
     * Returns null both when no message was parsed and when the key is absent from it.
     */
    protected String getMessageParam(String param)
    {
        if (message != null)
        {
            return message.get(param);
        }

        return null;
    }

    public String getMessageTitle()
    {
        return getMessageParam(KEY_MESSAGE_TITLE);
    }


    public String getRedirectUrl()
    {
        return getMessageParam(KEY_MESSAGE_LINK);
    }

    public String getMessageOperation() {
        return getMessageParam(KEY_MESSAGE_OPERATION);
    }

    public String getMessageSource() {
        return getMessageParam(KEY_MESSAGE_SOURCE);
    }

    public boolean getShouldUseExoPlayer() {
        return shouldUseExoPlayer;
    }

    public boolean getUseTileMargin() {
        return tilesMarginEnabled;
    }

    public boolean isAdAvailableInHero() {
        return isAdAvailableInHero;
    }

    public boolean isSmartlookEnabled() {
        return isSmartlookEnabled;
    }

    /**
     * Null when stationInfo was never parsed or no entry has this key.
     */
    public StationModel getStation(String feature)
    {
        StationModel stationModel = null;
        if (stations != null)
        {
            stationModel = stations.get(feature);
        }

        return stationModel;
    }

    public String getTwitterShareText() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        StationModel stationModel = getStation(AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? GLOBAL_PAGES_KEY : stationId);
        // Falls back to an empty string, not null, when no station resolves; getOnDemandshareText
        // below follows the same rule.
        return null != stationModel ? stationModel.getTwitterShareText() : "";
    }

    public boolean isRemindersEnabled() {
        Log.d("BJ", "isRemindersEnabled");
        // Reminders count as enabled exactly when the resolved station's pages include a REMINDERS
        // page.
        return null != getPageModel(PageModel.Type.REMINDERS);
    }

    public String getOnDemandshareText() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        StationModel stationModel = getStation(AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? GLOBAL_PAGES_KEY : stationId);
        return null != stationModel ? stationModel.getOnDemandShareText() : "";
    }


    public boolean isFavoriteShowsEnabled() {
        // getPagesModel can return null when no station matches the current id, and that case
        // counts as disabled.
        PagesModel pagesModel = getPagesModel();
        Object isEnabled = null != pagesModel ? pagesModel.getParam(PageModel.Type.FAVORITES, "shows") : null;
        // A missing parameter reads as disabled; a present one is cast to Boolean, so the config
        // has to store it as a JSON boolean.
        return null != isEnabled && (Boolean) isEnabled;
    }

    public boolean isFavoriteSongsEnabled() {
        PagesModel pagesModel = getPagesModel();
        Object isEnabled = null != pagesModel ? pagesModel.getParam(PageModel.Type.FAVORITES, "songs") : null;
        return null != isEnabled && (Boolean) isEnabled;
    }
    public int getNumOfColumns() {
        return numOfColumns;
    }

    public String getPushSenderId()
    {
        return pushSenderId;
    }

    public boolean isPushEnabled()
    {
        return isPushEnabled;
    }

    public boolean isNotificationFull() {
        return isNotificationFull;
    }

    /**
     * Central lookup behind getPageModel, isRemindersEnabled and both favorites checks.
     */
    public PagesModel getPagesModel() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        StationModel stationModel = getStation(AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? GLOBAL_PAGES_KEY : stationId);
        return null != stationModel ? stationModel.getPagesModel(): null;
    }


    public PageModel getPageModel(PageModel.Type type) {
        // Null when no pages model resolves for the current station.
        return null != getPagesModel() ? getPagesModel().getPage(type) : null;
    }


    public PageModel getPageModel(PageModel.Type type, String pageType) {
        return null != getPagesModel() ? getPagesModel().getPage(type, pageType) : null;
    }

    public boolean isPlaylistEnabled() {
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        StationModel stationModel = getStation(AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? GLOBAL_PAGES_KEY : stationId);
        if (null == stationModel) {
            return false;
        }
        return stationModel.isPlaylistEnabled();
    }

    @Override
    protected String generateIdentifier()
    {
        // Uses the full JSON text, so two models parsed from identical JSON share an identifier.
        return _json.toString();
    }

    protected PageFeatureModel(Parcel in)
    {
        super(in);
    }

    /**
     * Rebuilds instances from parcels through the Parcel constructor, which only delegates to
     * Model.
     */
    public static final Parcelable.Creator<PageFeatureModel> CREATOR = new Parcelable.Creator<PageFeatureModel>()
    {

        @Override
        public PageFeatureModel createFromParcel(Parcel source)
        {
            return new PageFeatureModel(source);
        }

        @Override
        public PageFeatureModel[] newArray(int size)
        {
            return new PageFeatureModel[size];
        }
    };

    public boolean isChromecastOn() {
        return isChromecastOn;
    }

    public String getSmartlookApi() {
        return smartlookApi;
    }
}
