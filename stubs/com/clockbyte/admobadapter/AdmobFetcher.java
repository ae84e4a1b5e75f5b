// Stand-in for the app's own variant of admobadapter's AdmobFetcher (com.clockbyte.admobadapter),
// which no registry serves (the published library has another API). No ad network is here, so a
// fetch loads nothing: no ad fills, and the listeners, which have no failure callback, are told of
// no ad.
package com.clockbyte.admobadapter;

import android.content.Context;

import com.facebook.ads.Ad;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class AdmobFetcher {
    private final List<AdmobListener> listeners = new ArrayList<>();
    private String admobReleaseUnitId;
    private boolean singleAd;
    private boolean googleAd;
    private Context context;

    public void addListener(AdmobListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setAdmobReleaseUnitId(String admobReleaseUnitId) {
        this.admobReleaseUnitId = admobReleaseUnitId;
    }

    public void setSingleAd(boolean singleAd) {
        this.singleAd = singleAd;
    }

    public void setGoogleAd(boolean googleAd) {
        this.googleAd = googleAd;
    }

    /** Starts fetching ads of the unit; none fills here. */
    public void prefetchAds(Context context) {
        this.context = context;
        prefetchNewAd();
    }

    /** Asks for one more ad; none fills here. */
    public void prefetchNewAd() {
    }

    public interface AdmobListener {
        void onAdCountChanged();

        void onGoogleAdFetched(UnifiedNativeAd ad);

        void onFacebookAdFetched(Ad ad);
    }
}
