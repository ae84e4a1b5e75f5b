// Stand-in for mediarouter-v7's MediaControlIntent (android.support.v7.media), which no registry
// serves: the control category the code asks routes for.
package android.support.v7.media;

public final class MediaControlIntent {
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

    private MediaControlIntent() {
    }
}
