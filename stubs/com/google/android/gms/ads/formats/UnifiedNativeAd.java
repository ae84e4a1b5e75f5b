// Stand-in for AdMob's UnifiedNativeAd (com.google.android.gms.ads.formats): the assets of a
// native ad. No ad service is here, so none is ever loaded; the type is what the app binds.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Double getStarRating();

    public abstract NativeAd.Image getIcon();

    public abstract String getStore();

    public abstract String getPrice();

    public abstract String getAdvertiser();
}
