// Stand-in for the Cast framework's CastOptions (com.google.android.gms.cast.framework): the
// receiver application and session settings the app asks for.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public final class CastOptions {
    private final String receiverApplicationId;
    private final boolean resumeSavedSession;
    private final boolean enableReconnectionService;
    private final boolean stopReceiverApplicationWhenEndingSession;
    private final CastMediaOptions castMediaOptions;

    /**
     * No code in this stub reads the built options, unlike the real framework, which applies them.
     */
    private CastOptions(Builder builder) {
        receiverApplicationId = builder.receiverApplicationId;
        resumeSavedSession = builder.resumeSavedSession;
        enableReconnectionService = builder.enableReconnectionService;
        stopReceiverApplicationWhenEndingSession = builder.stopReceiverApplicationWhenEndingSession;
        castMediaOptions = builder.castMediaOptions;
    }

    public static final class Builder {
        private String receiverApplicationId;
        /**
         * This flag and the reconnection flag default to false here, whereas the real builder
         * defaults both to true.
         */
        private boolean resumeSavedSession;
        private boolean enableReconnectionService;
        private boolean stopReceiverApplicationWhenEndingSession;
        private CastMediaOptions castMediaOptions;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setResumeSavedSession(boolean resumeSavedSession) {
            this.resumeSavedSession = resumeSavedSession;
            return this;
        }

        public Builder setEnableReconnectionService(boolean enableReconnectionService) {
            this.enableReconnectionService = enableReconnectionService;
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            this.stopReceiverApplicationWhenEndingSession = stop;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            this.castMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(this);
        }
    }
}
