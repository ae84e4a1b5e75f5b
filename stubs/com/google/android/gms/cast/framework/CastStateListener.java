// Stand-in for the Cast framework's CastStateListener (com.google.android.gms.cast.framework).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
