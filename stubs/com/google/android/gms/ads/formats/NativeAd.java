// Stand-in for AdMob's NativeAd (com.google.android.gms.ads.formats): only its Image type, which
// UnifiedNativeAd hands out as the ad's icon.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
