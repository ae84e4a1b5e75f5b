// Stand-in for the Twitter Kit's TwitterAuthConfig (com.twitter.sdk.android.core), which no
// registry serves: the app's consumer key and secret, both required.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        if (consumerKey == null || consumerSecret == null) {
            throw new IllegalArgumentException("TwitterAuthConfig must not be created with null consumer key or secret.");
        }
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
