// Stand-in for the Cast SDK's MediaLoadOptions (com.google.android.gms.cast): whether a loaded
// item starts at once, and where.
package com.google.android.gms.cast;

public final class MediaLoadOptions {
    private final boolean autoplay;
    private final long playPosition;

    private MediaLoadOptions(boolean autoplay, long playPosition) {
        this.autoplay = autoplay;
        this.playPosition = playPosition;
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    /**
     * The real builder also sets playback rate, active tracks and custom data; this one keeps only
     * these two.
     */
    public static final class Builder {
        private boolean autoplay = true;
        private long playPosition;

        public Builder setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public Builder setPlayPosition(long playPosition) {
            this.playPosition = playPosition;
            return this;
        }

        public MediaLoadOptions build() {
            return new MediaLoadOptions(autoplay, playPosition);
        }
    }
}
