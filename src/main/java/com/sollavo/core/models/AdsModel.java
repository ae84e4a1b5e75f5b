/*
 * Reads an ads block from a JSON object once, in the constructor, into final fields, so an
 * instance never changes after it is built. Each ad unit id is read with a null fallback and
 * passed through Model.nullifyIfNull. Each native ad spacing and start position falls back to a
 * class default when its key is missing. The getters only hand back the stored values.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The ads of a client's features: which network serves them ("adMob" for Google, anything else
 * for Facebook), the ad unit ids (null when not given) and where native ads sit in lists.
 */
public class AdsModel {
    /**
     * These are the JSON key names the constructor reads; a key that is renamed in the config is
     * read as missing and gets its fallback.
     */
    private static final String AD_NETWORK_KEY = "adNetwork";
    private static final String ADVANCED_NATIVE_AD_KEY = "advancedNativeAd";
    private static final String BANNER_AD_KEY = "bannerAd";
    private static final String INTERSTITIAL_AD_KEY = "interstitialAd";
    private static final String NATIVE_UNIT_ID_KEY = "nativeUnitId";
    private static final String NATIVE_ID_LARGE_KEY = "nativeIdLarge";
    private static final String ACTIVITY_NATIVE_FREQUENCY_KEY = "activityNativeFrequency";
    private static final String ACTIVITY_NATIVE_START_KEY = "activityNativeStartPosition";
    private static final String PLAYLIST_NATIVE_FREQUENCY_KEY = "playlistNativeFrequency";
    private static final String PLAYLIST_NATIVE_START_KEY = "playlistNativeStartPosition";
    /**
     * Items between two native ads when the config does not say; the station directory always
     * uses this spacing.
     */
    private static final int DEF_NATIVE_FREQUENCY = 5;
    /**
     * This start position is used for both lists when the config gives none.
     */
    private static final int DEF_NATIVE_START_POSITION = 0;

    private final String adNetwork;
    private final String advancedNativeAd;
    private final String bannerAd;
    private final String interstitialAd;
    private final String nativeUnitId;
    private final String nativeIdLarge;
    private final int activityNativeFrequency;
    private final int activityNativeStartPosition;
    private final int playlistNativeFrequency;
    private final int playlistNativeStartPosition;

    /**
     * The constructor never throws, because every read uses an opt method with a fallback. For
     * example {"adNetwork":"adMob","playlistNativeFrequency":3} gives adNetwork "adMob", every
     * unit id null, playlist spacing 3 from position 0, and activity spacing 5 from position 0.
     */
    public AdsModel(JSONObject jsonObject) {
        adNetwork = Model.nullifyIfNull(jsonObject.optString(AD_NETWORK_KEY, null));
        advancedNativeAd = Model.nullifyIfNull(jsonObject.optString(ADVANCED_NATIVE_AD_KEY, null));
        bannerAd = Model.nullifyIfNull(jsonObject.optString(BANNER_AD_KEY, null));
        interstitialAd = Model.nullifyIfNull(jsonObject.optString(INTERSTITIAL_AD_KEY, null));
        nativeUnitId = Model.nullifyIfNull(jsonObject.optString(NATIVE_UNIT_ID_KEY, null));
        nativeIdLarge = Model.nullifyIfNull(jsonObject.optString(NATIVE_ID_LARGE_KEY, null));
        // Activity lists and playlists are spaced separately, but both use the same defaults.
        activityNativeFrequency = jsonObject.optInt(ACTIVITY_NATIVE_FREQUENCY_KEY, DEF_NATIVE_FREQUENCY);
        activityNativeStartPosition = jsonObject.optInt(ACTIVITY_NATIVE_START_KEY, DEF_NATIVE_START_POSITION);
        playlistNativeFrequency = jsonObject.optInt(PLAYLIST_NATIVE_FREQUENCY_KEY, DEF_NATIVE_FREQUENCY);
        playlistNativeStartPosition = jsonObject.optInt(PLAYLIST_NATIVE_START_KEY, DEF_NATIVE_START_POSITION);
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getAdvancedNativeAd() {
        return advancedNativeAd;
    }

    public String getBannerAd() {
        return bannerAd;
    }

    /** The full-screen ad unit; null when the config names none. */
    public String getInterstitialAd() {
        return interstitialAd;
    }

    public String getNativeUnitId() {
        return nativeUnitId;
    }

    public String getNativeIdLarge() {
        return nativeIdLarge;
    }

    /**
     * This is the spacing for activity lists; it is 5 when the config gives none.
     */
    public int getActivityNativeFrequency() {
        return activityNativeFrequency;
    }

    public int getActivityNativeStartPosition() {
        return activityNativeStartPosition;
    }

    public int getPlaylistNativeFrequency() {
        return playlistNativeFrequency;
    }

    public int getPlaylistNativeStartPosition() {
        return playlistNativeStartPosition;
    }
}
