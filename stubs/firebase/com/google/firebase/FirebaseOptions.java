/*
 * Stand-in for Firebase (com.google.firebase:firebase-messaging is not served here): only the
 * members this library calls.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;
    private final String applicationId;
    private final String apiKey;

    private FirebaseOptions(String gcmSenderId, String applicationId, String apiKey) {
        this.gcmSenderId = gcmSenderId;
        this.applicationId = applicationId;
        this.apiKey = apiKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String gcmSenderId;
        private String applicationId;
        private String apiKey;

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Builds with no check on the application id, unlike Firebase, which throws when it is
         * missing or blank.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(gcmSenderId, applicationId, apiKey);
        }
    }
}
