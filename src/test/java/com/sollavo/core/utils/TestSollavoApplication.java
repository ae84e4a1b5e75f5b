package com.sollavo.core.utils;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric creates this in place of the app's Application (a Test-prefixed class of the same
 * package): Robolectric gives the app no native library folder, so Fresco's SoLoader is put in
 * test mode before the app's own start runs.
 */
public class TestSollavoApplication extends SollavoApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
