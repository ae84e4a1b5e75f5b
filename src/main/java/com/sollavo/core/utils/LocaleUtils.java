package com.sollavo.core.utils;

/**
 * Gives the app's strings as they are shown to the user.
 */
public class LocaleUtils {

    private static LocaleUtils instance;

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    /**
     * A string of the app passes through as it is; a null text gives null.
     */
    public String getString(CharSequence text) {
        return text != null ? text.toString() : null;
    }
}
