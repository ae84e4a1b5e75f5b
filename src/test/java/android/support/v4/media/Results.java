package android.support.v4.media;

import java.util.List;

/** A result for MediaBrowserServiceCompat.onLoadChildren that keeps what the service sends. */
public final class Results {
    private Results() {}

    public static <T> MediaBrowserServiceCompat.Result<T> into(final List<T> sent) {
        return new MediaBrowserServiceCompat.Result<T>("test") {
            @Override
            void onResultSent(T result) {
                sent.add(result);
            }
        };
    }
}
