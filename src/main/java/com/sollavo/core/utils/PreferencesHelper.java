package com.sollavo.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Named preference files of the app, and string lists kept in them as JSON arrays.
 */
public class PreferencesHelper {

    public static SharedPreferences getPreferences(String name) {
        return SollavoApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under the key or the stored text is not a JSON array.
     */
    public static ArrayList<String> getStringArrayPref(SharedPreferences preferences, String key) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                values.add(array.optString(i));
            }
            return values;
        } catch (JSONException e) {
            Logger.logE("PreferencesHelper: stored value of " + key + " is not a list", e);
            return null;
        }
    }

    /**
     * An empty or null list removes the key.
     */
    public static void setStringArrayPref(SharedPreferences preferences, String key, ArrayList<String> values) {
        SharedPreferences.Editor editor = preferences.edit();
        if (values == null || values.isEmpty()) {
            editor.remove(key);
        } else {
            JSONArray array = new JSONArray();
            for (String value : values) {
                array.put(value);
            }
            editor.putString(key, array.toString());
        }
        editor.apply();
    }
}
