// Stand-in for the Twitter Kit's DefaultLogger (com.twitter.sdk.android.core), which no registry
// serves: the kit's log level.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
