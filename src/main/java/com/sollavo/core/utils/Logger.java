package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log: every level goes to logcat under one tag, with the throwable's stack when one is
 * given.
 */
public class Logger {
    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logD(String message, Throwable error) {
        Log.d(TAG, String.valueOf(message), error);
    }

    public static void logE(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logE(String message, Throwable error) {
        Log.e(TAG, String.valueOf(message), error);
    }

    public static void logI(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logV(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void logW(String message) {
        Log.w(TAG, String.valueOf(message));
    }
}
