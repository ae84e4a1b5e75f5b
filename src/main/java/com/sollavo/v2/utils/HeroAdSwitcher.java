/*
 * Alternates the top container between a hero view and a native ad, on a timer started by the
 * first fetched ad. The constructor reads the ads configuration, sets up a single-ad fetcher with
 * itself as listener and prefetches. Each fetched Google or Facebook ad is bound to a view that
 * the listener supplies. The timer task flips the container type, reports it through onSwitch, and
 * prefetches a new ad each time it returns to the hero view. clearTimer stops the switching.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.clockbyte.admobadapter.AdViewHelper;
import com.clockbyte.admobadapter.AdmobFetcher;
import com.facebook.ads.Ad;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;

import java.util.Timer;
import java.util.TimerTask;

public class HeroAdSwitcher implements AdmobFetcher.AdmobListener {

    /**
     * Read and written by the timer task on the timer thread.
     */
    private TopContainerType topContainerType = TopContainerType.HEROVIEW;
    private HeroAdSwitchListener listener;
    private Context mContect;
    private AdmobFetcher admobFetcher;
    private Timer heroAdTimer;
    private TimerTask timerTask;
    /**
     * Keeps the single timer task from being scheduled twice; scheduling a TimerTask a second time
     * throws IllegalStateException.
     */
    private boolean firstTimerStart = true;
    private UnifiedNativeAdView googleAdView;
    private View facebookAdView;

    public interface HeroAdSwitchListener {
        void onSwitch(TopContainerType type);

        UnifiedNativeAdView requestGoogleAdView(AdViewType type);

        View requestFacebookAdView(AdViewType type);
    }

    public enum AdViewType {
        INSTALL,
        CONTENT,
        UNIFIED,
        FACEBOOK
    }

    public HeroAdSwitcher(Context context, HeroAdSwitchListener listener) {
        this.listener = listener;
        mContect = context;
        heroAdTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // These switches, and the onSwitch call below, run on the timer's background
                // thread, not the main thread.
                switch (topContainerType) {
                    case HEROVIEW:
                        topContainerType = TopContainerType.AD;
                        break;

                    case AD:
                        topContainerType = TopContainerType.HEROVIEW;
                        admobFetcher.prefetchNewAd();
                        break;
                }
                HeroAdSwitcher.this.listener.onSwitch(topContainerType);
            }
        };

        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeaturesModel != null) {
            AdsModel adsModel = clientFeaturesModel.getFeatureAds();
            if (adsModel != null) {
                firstTimerStart = true;
                // TextUtils.equals accepts null, so a missing network name simply sets the Google
                // flag to false.
                boolean isGoogleAd = TextUtils.equals("adMob", adsModel.getAdNetwork());
                String adv_anativead = adsModel.getAdvancedNativeAd();

                admobFetcher = new AdmobFetcher();
                admobFetcher.addListener(HeroAdSwitcher.this);
                admobFetcher.setAdmobReleaseUnitId(adv_anativead);
                admobFetcher.setSingleAd(true);
                admobFetcher.setGoogleAd(isGoogleAd);
                admobFetcher.prefetchAds(mContect);
            }
        }
    }

    @Override
    public void onAdCountChanged() {
    }

    @Override
    public void onGoogleAdFetched(UnifiedNativeAd item) {
        googleAdView = listener.requestGoogleAdView(AdViewType.UNIFIED);
        AdViewHelper.bindUnifiedAdView(googleAdView, item, true, false);
        if (firstTimerStart) {
            // Also skipped after clearTimer, which sets the timer to null.
            if(heroAdTimer != null && timerTask != null) {
                // The first switch to the ad comes after 15 s, then one every 30 s, so each state
                // then lasts 30 s.
                heroAdTimer.schedule(timerTask, 1000 * 15, 1000 * 30);
                firstTimerStart = false;
            }
        }
    }

    @Override
    public void onFacebookAdFetched(Ad item) {
        facebookAdView = listener.requestFacebookAdView(AdViewType.FACEBOOK);
        AdViewHelper.bindFacebookNativeAdView(facebookAdView, (NativeAd) item, true, false);
        if (firstTimerStart) {
            if(heroAdTimer != null && timerTask != null) {
                heroAdTimer.schedule(timerTask, 1000 * 15, 1000 * 30);
                firstTimerStart = false;
            }
        }
    }

    public void clearTimer(){
        if(heroAdTimer != null){
            heroAdTimer.cancel();
            heroAdTimer.purge();
            heroAdTimer = null;
        }
    }

    public enum TopContainerType {
        HEROVIEW,
        AD
    }
}
