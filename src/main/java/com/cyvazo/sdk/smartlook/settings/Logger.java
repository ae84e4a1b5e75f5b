/*
 * The SDK's log: every message goes to logcat, under the caller's tag or the SDK's own.
 */
package com.cyvazo.sdk.smartlook.settings;

import android.util.Log;

public final class Logger {

    private static final String TAG = "SdkRecorder";

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * The message is a format string only when arguments are given, so a plain message may hold
     * a '%'.
     */
    public static void log(String tag, String message, Object... args) {
        Log.d(tag, args.length == 0 ? message : String.format(message, args));
    }

    public static void logV(String tag, String message) {
        Log.v(tag, message);
    }
}
