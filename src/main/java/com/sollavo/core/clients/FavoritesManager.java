/*
 * Keeps two lists of liked items, shows and songs, each stored as one JSON array string under its
 * own key in the private "favorites" preferences file. The public manage overloads pick the key
 * and pass into a single synchronized private manage, which rebuilds and rewrites the whole array
 * on each call. The getters parse the stored array back into models and skip entries that fail to
 * parse. All access goes through read, so a missing or unreadable value reads as an empty list.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The shows and songs the user likes, kept on the device as their JSON, the latest liked first.
 * Liking an item already liked keeps one copy; unliking removes it.
 */
public class FavoritesManager {

    private static final String SHOWS = "liked_shows";
    private static final String SONGS = "liked_songs";

    private static FavoritesManager instance;

    private final SharedPreferences preferences;

    private FavoritesManager() {
        preferences = SollavoApplication.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    public static synchronized FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    public void manage(ShowModel show, Rating rating) {
        manage(SHOWS, show, rating);
    }

    public void manage(SongModel song, Rating rating) {
        manage(SONGS, song, rating);
    }

    public ArrayList<ShowModel> getLikedShows() {
        ArrayList<ShowModel> shows = new ArrayList<>();
        JSONArray stored = read(SHOWS);
        for (int i = 0; i < stored.length(); i++) {
            try {
                shows.add(new ShowModel(stored.getJSONObject(i)));
            } catch (JSONException e) {
                Logger.logE("FavoritesManager: skipping a stored show", e);
            }
        }
        return shows;
    }

    public ArrayList<SongModel> getLikedSongs() {
        ArrayList<SongModel> songs = new ArrayList<>();
        JSONArray stored = read(SONGS);
        for (int i = 0; i < stored.length(); i++) {
            try {
                songs.add(new SongModel(stored.getJSONObject(i)));
            } catch (JSONException e) {
                Logger.logE("FavoritesManager: skipping a stored song", e);
            }
        }
        return songs;
    }

    /**
     * Builds a new array: a LIKE puts the item's JSON at index 0, then each stored entry that is
     * not the same item follows in its old order; any other rating only drops the matches. For
     * example, with [A, B] stored, liking B gives [B, A] and unliking A gives [B]. The method is
     * synchronized so two calls cannot read the same array and overwrite each other's change.
     */
    private synchronized void manage(String key, Model item, Rating rating) {
        if (item == null) {
            return;
        }
        JSONArray stored = read(key);
        JSONArray kept = new JSONArray();
        try {
            // The item's toString must be JSON text; if it or any stored entry fails to parse,
            // nothing is written.
            JSONObject json = new JSONObject(item.toString());
            if (rating == Rating.LIKE) {
                kept.put(json);
            }
            for (int i = 0; i < stored.length(); i++) {
                JSONObject other = stored.getJSONObject(i);
                if (!sameItem(item, json, other)) {
                    kept.put(other);
                }
            }
        } catch (JSONException e) {
            Logger.logE("FavoritesManager: cannot store " + item, e);
            return;
        }
        preferences.edit().putString(key, kept.toString()).apply();
    }

    /** The same item: equal "id" values, or the same JSON when the item has no id. */
    private static boolean sameItem(Model item, JSONObject json, JSONObject other) {
        String id = item.getIdentifier();
        // With an identifier, a stored entry that has no "id" never matches, because optString
        // then returns null.
        return id != null ? id.equals(other.optString("id", null)) : json.toString().equals(other.toString());
    }

    private JSONArray read(String key) {
        try {
            // The "[]" default makes a key never written read as empty; unparseable text also
            // reads as empty, so the next manage overwrites it.
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
