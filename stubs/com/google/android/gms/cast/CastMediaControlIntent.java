// Stand-in for the Cast SDK's CastMediaControlIntent (com.google.android.gms.cast): the id of the
// default media receiver application.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private CastMediaControlIntent() {
    }
}
