// Stand-in for the Cast framework's MediaIntentReceiver (com.google.android.gms.cast.framework.media):
// the actions of the cast notification's buttons.
package com.google.android.gms.cast.framework.media;

public final class MediaIntentReceiver {
    public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
    public static final String ACTION_SKIP_NEXT = "com.google.android.gms.cast.framework.action.SKIP_NEXT";
    public static final String ACTION_SKIP_PREV = "com.google.android.gms.cast.framework.action.SKIP_PREV";
    public static final String ACTION_STOP_CASTING = "com.google.android.gms.cast.framework.action.STOP_CASTING";

    private MediaIntentReceiver() {
    }
}
