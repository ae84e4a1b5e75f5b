// Stand-in for AdMob's banner AdView (com.google.android.gms.ads). No ad service is here: the
// banner loads nothing and stays an empty view; the app sets no listener on it to hear of that.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Nothing is filled: the banner stays empty. */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
        removeAllViews();
    }
}
