// Stand-in for the Twitter Kit's Twitter (com.twitter.sdk.android.core), which no registry
// serves. There is no Twitter service here: initialize keeps the configuration, once.
package com.twitter.sdk.android.core;

public class Twitter {
    private static Twitter instance;

    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static synchronized void initialize(TwitterConfig config) {
        if (instance == null) {
            instance = new Twitter(config);
        }
    }
}
