// Stand-in for the Cast framework's CastMediaOptions (com.google.android.gms.cast.framework.media).
package com.google.android.gms.cast.framework.media;

public final class CastMediaOptions {
    /**
     * Kept but never read: this stub has no getNotificationOptions, unlike the real class.
     */
    private final NotificationOptions notificationOptions;

    private CastMediaOptions(NotificationOptions notificationOptions) {
        this.notificationOptions = notificationOptions;
    }

    public static final class Builder {
        private NotificationOptions notificationOptions;

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(notificationOptions);
        }
    }
}
