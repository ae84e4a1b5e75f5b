package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives the app's strings as they are shown to the user. A text of the form "::key" is a
 * placeholder for the backend's localisation of that key (from the app's config, with the
 * config's language); a key the localisation lacks comes back as the placeholder itself, which
 * callers recognise by its "::".
 */
public class LocaleUtils {

    private static final String PLACEHOLDER_PREFIX = "::";

    private static LocaleUtils instance;

    private final Map<String, String> localization = new HashMap<>();
    private Locale locale;

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    /**
     * Sets the language (a language tag such as "he" or "en"; empty keeps the device's) and the
     * texts of the placeholders' keys.
     */
    public synchronized void setLocalization(String language, Map<String, String> texts) {
        locale = TextUtils.isEmpty(language) ? null : new Locale(language);
        localization.clear();
        if (texts != null) {
            localization.putAll(texts);
        }
    }

    /**
     * A string of the app passes through as it is, a placeholder gives its localised text; a null
     * text gives null.
     */
    public synchronized String getString(CharSequence text) {
        if (text == null) {
            return null;
        }
        String value = text.toString();
        if (value.startsWith(PLACEHOLDER_PREFIX)) {
            String localized = localization.get(value.substring(PLACEHOLDER_PREFIX.length()));
            if (localized != null) {
                return localized;
            }
        }
        return value;
    }

    public String getString(int resId) {
        return getString(SollavoApplication.getAppContext(), resId);
    }

    public String getString(Context context, int resId) {
        return getString(context.getString(resId));
    }

    /** The config's language, or the device's. */
    public synchronized Locale getLocale() {
        return locale != null ? locale : Locale.getDefault();
    }

    /** True for a language written right to left (Hebrew, Arabic, Persian, Urdu, Yiddish). */
    public boolean isRtlLocale() {
        String language = getLocale().getLanguage();
        return "he".equals(language) || "iw".equals(language) || "ar".equals(language)
                || "fa".equals(language) || "ur".equals(language) || "yi".equals(language)
                || "ji".equals(language);
    }
}
