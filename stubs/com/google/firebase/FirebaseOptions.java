/*
 * Stand-in for Firebase's FirebaseOptions (firebase-common is not served): the identifiers an app
 * is configured with. Only the members the app calls.
 */
package com.google.firebase;

/**
 * An application id of only whitespace passes this check. The real FirebaseOptions rejects it,
 * just as it rejects an empty one.
 */
public final class FirebaseOptions {

    private final String applicationId;
    private final String apiKey;
    private final String databaseUrl;
    private final String gcmSenderId;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId;
        apiKey = b.apiKey;
        databaseUrl = b.databaseUrl;
        gcmSenderId = b.gcmSenderId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String databaseUrl;
        private String gcmSenderId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
