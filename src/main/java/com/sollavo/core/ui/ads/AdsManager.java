/*
 * Decides when the app shows a full-screen ad. Each screen gets its own manager (getInstance),
 * which counts the moves the user makes (tab switches, opened pages) and allows an ad on every
 * n-th one, never while audio plays and never sooner than getAdTimeInterval() after the last one.
 * The station's ad settings carry no full-screen ad unit, so a due ad is only logged and none is
 * shown; the screen's onAdDisplayed/onAdClosed then never fire and isAdDisplayed stays false.
 */
package com.sollavo.core.ui.ads;

import android.app.Activity;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.Logger;

import java.util.concurrent.TimeUnit;

public class AdsManager {

    /**
     * The shortest time between two ads, full-screen or audio preroll.
     */
    private static final long AD_TIME_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    private static AdsManager instance;

    private final Activity activity;
    private AdsModel adsModel;
    private int movesSinceLastAd = 0;
    private long lastAdTime = 0;
    private boolean adDisplayed = false;

    private AdsManager(Activity activity) {
        this.activity = activity;
        reInitAdsIfNeed();
    }

    /**
     * The manager of the given screen; asking for another screen replaces it.
     */
    public static AdsManager getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new AdsManager(activity);
        }
        return instance;
    }

    public static long getAdTimeInterval() {
        return AD_TIME_INTERVAL;
    }

    /**
     * Reads the station's ad settings when they were not there yet.
     */
    public void reInitAdsIfNeed() {
        if (adsModel == null) {
            ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
            adsModel = features != null ? features.getFeatureAds() : null;
        }
    }

    /**
     * Counts one move; on every frequency-th move an ad is due, unless audio is playing or the
     * last ad is too recent.
     */
    public void showInterstitialIfNeeded(int frequency, boolean isPlaying) {
        movesSinceLastAd++;
        if (adsModel == null || isPlaying || movesSinceLastAd < frequency
                || System.currentTimeMillis() - lastAdTime < AD_TIME_INTERVAL) {
            return;
        }
        movesSinceLastAd = 0;
        lastAdTime = System.currentTimeMillis();
        Logger.logD("AdsManager: a full-screen ad is due, but the station has no full-screen ad unit");
    }

    public boolean isAdDisplayed() {
        return adDisplayed;
    }

    /**
     * Lets go of the screen when it is destroyed.
     */
    public void destroy() {
        adDisplayed = false;
        if (instance == this) {
            instance = null;
        }
    }
}
