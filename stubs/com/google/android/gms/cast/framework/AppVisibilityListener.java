// Stand-in for the Cast framework's AppVisibilityListener (com.google.android.gms.cast.framework).
package com.google.android.gms.cast.framework;

public interface AppVisibilityListener {
    void onAppEnteredForeground();

    void onAppEnteredBackground();
}
