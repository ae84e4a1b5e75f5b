// Stand-in for AdMob's AdListener (com.google.android.gms.ads): what an ad tells the app about its
// loading and showing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
