/*
 * Decides when the app shows a full-screen ad. Each screen gets its own manager (getInstance),
 * which counts the moves the user makes (tab switches, opened pages) and allows an ad on every
 * n-th one, never while audio plays and never sooner than getAdTimeInterval() after the last one.
 * The ad comes from the full-screen unit of the station's ad settings (AdMob); one is loaded ahead
 * and shown when due, if it filled. The screen hears onAdDisplayed/onAdClosed while it is shown.
 */
package com.sollavo.core.ui.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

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
    private InterstitialAd interstitialAd;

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
        if (interstitialAd == null && adsModel != null && TextUtils.equals("adMob", adsModel.getAdNetwork())
                && !TextUtils.isEmpty(adsModel.getInterstitialAd())) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(adsModel.getInterstitialAd());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.logD("AdsManager: no full-screen ad loaded, error " + errorCode);
                }

                @Override
                public void onAdOpened() {
                    adDisplayed = true;
                    if (activity instanceof DrawerBaseActivity) ((DrawerBaseActivity) activity).onAdDisplayed();
                }

                @Override
                public void onAdClosed() {
                    adDisplayed = false;
                    if (activity instanceof DrawerBaseActivity) ((DrawerBaseActivity) activity).onAdClosed();
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());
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
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Logger.logD("AdsManager: a full-screen ad is due, but none is loaded");
            if (interstitialAd != null) interstitialAd.loadAd(new AdRequest.Builder().build());
        }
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
