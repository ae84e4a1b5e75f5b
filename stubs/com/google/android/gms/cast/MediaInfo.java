// Stand-in for the Cast SDK's MediaInfo (com.google.android.gms.cast): the stream a receiver is
// asked to play, with its content type, stream type and metadata.
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private final String contentType;
    private final int streamType;
    private final MediaMetadata metadata;

    private MediaInfo(Builder builder) {
        contentId = builder.contentId;
        contentType = builder.contentType;
        streamType = builder.streamType;
        metadata = builder.metadata;
    }

    @Override
    public String toString() {
        return "MediaInfo{contentId=" + contentId + ", contentType=" + contentType
                + ", streamType=" + streamType + ", metadata=" + metadata + "}";
    }

    public static final class Builder {
        private final String contentId;
        private String contentType;
        private int streamType = -1;
        private MediaMetadata metadata;

        /**
         * Nothing is checked here, whereas the real builder throws IllegalArgumentException for a
         * null or empty content ID.
         */
        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
