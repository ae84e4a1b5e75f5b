/*
 * Reads one station's settings from JSON in its constructor: its name, strapline and logo link,
 * white-label id, share link and share texts, a playlist flag, and its pages. Fields are set only
 * there and have no setters. Pages are wrapped in a PagesModel only when a pages array exists. Two
 * getter pairs return the same field: getShareLink with getStationShareLink, and getDisplayName
 * with getStationName.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One station of a features config (an entry of its stationInfo): how the station presents
 * itself, the texts it shares, and its pages.
 */
public class StationModel {
    private static final String STATION_NAME_KEY = "stationName";
    private static final String STATION_STRAPLINE_KEY = "stationStrapline";
    private static final String STATION_LOGO_URL_KEY = "stationLogoUrl";
    private static final String STATION_WLS_KEY = "stationWLS";
    private static final String STATION_SHARE_LINK_KEY = "stationShareLink";
    private static final String TWITTER_SHARE_TEXT_KEY = "twitterShareText";
    private static final String ON_DEMAND_SHARE_TEXT_KEY = "onDemandShareText";
    private static final String PLAYLIST_ENABLED_KEY = "isPlaylistEnabled";
    private static final String PAGES_KEY = "pages";

    private String stationName;
    private String stationStrapline;
    private String stationLogoUrl;
    private String stationWLS;
    private String stationShareLink;
    private String twitterShareText;
    private String onDemandShareText;
    private boolean isPlaylistEnabled;
    private PagesModel pagesModel;

    /**
     * A null JSON (a stationInfo entry that is not an object) gives a station with nothing set.
     */
    public StationModel(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            // Returning early leaves even stationWLS and the two share texts null, although for a
            // non-null JSON they are never null.
            return;
        }
        stationName = Model.nullifyIfNull(jsonObject.optString(STATION_NAME_KEY, null));
        stationStrapline = Model.nullifyIfNull(jsonObject.optString(STATION_STRAPLINE_KEY, null));
        stationLogoUrl = Model.nullifyIfNull(jsonObject.optString(STATION_LOGO_URL_KEY, null));
        // A white-label station's id; empty for a station of the app itself.
        stationWLS = jsonObject.optString(STATION_WLS_KEY);
        stationShareLink = Model.nullifyIfNull(jsonObject.optString(STATION_SHARE_LINK_KEY, null));
        // These two and stationWLS use optString without a fallback, so a missing key gives an
        // empty string, not null; callers should test them for emptiness rather than for null.
        twitterShareText = jsonObject.optString(TWITTER_SHARE_TEXT_KEY);
        onDemandShareText = jsonObject.optString(ON_DEMAND_SHARE_TEXT_KEY);
        // A missing key, or a value that org.json cannot read as a boolean, gives false.
        isPlaylistEnabled = jsonObject.optBoolean(PLAYLIST_ENABLED_KEY, false);
        JSONArray pages = jsonObject.optJSONArray(PAGES_KEY);
        // A missing or non-array pages value leaves pagesModel null. The opt reads above never
        // throw, so any JSONException this constructor throws comes from PagesModel.
        pagesModel = pages != null ? new PagesModel(pages) : null;
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationStrapline() {
        return stationStrapline;
    }

    public String getStationLogoUrl() {
        return stationLogoUrl;
    }

    public String getStationWLS() {
        return stationWLS;
    }

    public String getStationShareLink() {
        return stationShareLink;
    }

    public String getShareLink() {
        return stationShareLink;
    }

    public String getDisplayName() {
        return stationName;
    }

    public String getTwitterShareText() {
        return twitterShareText;
    }

    public String getOnDemandShareText() {
        return onDemandShareText;
    }

    public boolean isPlaylistEnabled() {
        return isPlaylistEnabled;
    }

    /**
     * Null when the station has no pages.
     */
    public PagesModel getPagesModel() {
        return pagesModel;
    }
}
