/*
 * Keeps the app's settings and remembered state in one private SharedPreferences file, behind a
 * lazily created singleton built on the application context. Simple values use a single key each,
 * while per-show and per-station values use a fixed prefix joined with the stream address or the
 * caller's key. Station and post lists are JSON array strings with the newest entry first. Models
 * are written as their toString() parsed to JSON and read back through their JSONObject
 * constructors, and JSONExceptions are caught, so unreadable entries are skipped or read as null.
 * Every write uses apply(), which updates memory at once and saves to disk in the background.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored settings and the little it remembers between runs: alarm, sleep timer, resume
 * positions, recent and favourite stations, recent posts, chat user, prompts' timing. Models are
 * kept as their JSON and read back through their JSON constructors.
 */
public class PreferenceSettings {

    private static final String PREFERENCES = "sollavo_settings";
    /**
     * Applies to recent stations and recent posts, and the count includes the entry just added.
     */
    private static final int RECENT_LIMIT = 20;

    private static final String FAVORITE_STATIONS = "favorite_stations";
    private static final String RECENT_STATIONS = "recent_stations";
    private static final String RECENT_POSTS = "recent_posts";
    private static final String LAST_PLAYED_SHOW = "last_played_show";
    /**
     * These prefixes are joined with the stream address, so each show keeps its own position,
     * duration and finished mark.
     */
    private static final String SHOW_POSITION = "show_position_";
    private static final String SHOW_DURATION = "show_duration_";
    private static final String SHOW_FINISHED = "show_finished_";
    private static final String STATION = "station_";
    private static final String ITEMS_COUNT = "items_count_";
    private static final String REPEAT_ALARM_DAYS = "repeat_alarm_days";

    private static PreferenceSettings instance;

    private final SharedPreferences preferences;

    private PreferenceSettings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance, which holds the
     * application context rather than the caller's.
     */
    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings(SollavoApplication.getAppContext());
        }
        return instance;
    }

    // --- stations: favourites, recent, stored by key ---

    /**
     * Adds the current station, as a directory entry, unless it is a favourite already.
     */
    public void addStationToFavorites(StationModel station) {
        JSONObject entry = stationEntry(station);
        if (entry != null) {
            // With moveExisting false, nothing is written when the station is already a favourite,
            // so it keeps its place. A limit of Integer.MAX_VALUE leaves the list uncapped.
            putFirst(FAVORITE_STATIONS, entry, "ID", Integer.MAX_VALUE, false);
        }
    }

    public List<Model> getStationsFromFavorites() {
        return readStations(FAVORITE_STATIONS);
    }

    /**
     * Takes the current station out of the favourites.
     */
    public void removeStationFromFavorites(StationModel station) {
        JSONArray stored = readArray(FAVORITE_STATIONS);
        JSONArray kept = new JSONArray();
        // Keeps every entry whose id differs from the current station's id, drops entries that are
        // not JSON objects, and then rewrites the whole array.
        for (int i = 0; i < stored.length(); i++) {
            JSONObject other = stored.optJSONObject(i);
            if (other != null && !other.optString(ListStationModel.ID).equals(SollavoDataStore.getInstance().getCurrentStationId())) {
                kept.put(other);
            }
        }
        preferences.edit().putString(FAVORITE_STATIONS, kept.toString()).apply();
    }

    /**
     * The station goes first in the recent list (once), which keeps the latest RECENT_LIMIT.
     */
    public void writeRecentList(ListStationModel station) {
        if (station != null) {
            // With moveExisting true, an older entry of the same station is left out and the new
            // one goes first. With 20 stored, a new station pushes out the oldest, while a station
            // already listed just moves to the top.
            putFirst(RECENT_STATIONS, json(station), "ID", RECENT_LIMIT, true);
        }
    }

    public List<Model> readRecentList() {
        return readStations(RECENT_STATIONS);
    }

    public void writeStation(String key, ListStationModel station) {
        // A null station writes a null string, which SharedPreferences treats as removing the key,
        // so readStation then returns null.
        putJson(STATION + key, station != null ? json(station) : null);
    }

    /** The station stored under the key, or null. */
    public ListStationModel readStation(String key) {
        String json = preferences.getString(STATION + key, null);
        try {
            // Stored text that does not parse also reads as null.
            return json != null ? new ListStationModel(new JSONObject(json)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void writeStation(String key, StationModel station) {
        // If the entry cannot be built, null is written and the key is cleared.
        putJson(STATION + key, stationEntry(station));
    }

    /**
     * A station of the config as a directory entry (the form the station lists keep), under the
     * current station's id.
     */
    private JSONObject stationEntry(StationModel station) {
        if (station == null) {
            return null;
        }
        try {
            JSONObject entry = new JSONObject();
            // The id comes from the data store's current station rather than from the model, so
            // the entry carries the id of the station that is current now.
            entry.put(ListStationModel.ID, SollavoDataStore.getInstance().getCurrentStationId());
            entry.put(ListStationModel.TYPE, "station");
            entry.put(ListStationModel.NAME, station.getStationName());
            entry.put(ListStationModel.DESCRIPTION, station.getStationStrapline());
            entry.put(ListStationModel.STATION_ICON_URL, station.getStationLogoUrl());
            entry.put(ListStationModel.WLS_KEY, station.getStationWLS());
            entry.put(ListStationModel.SHARE_LINK, station.getStationShareLink());
            return entry;
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: cannot store station", e);
            return null;
        }
    }

    private List<Model> readStations(String key) {
        List<Model> stations = new ArrayList<>();
        JSONArray array = readArray(key);
        for (int i = 0; i < array.length(); i++) {
            // Each entry is parsed on its own, so one corrupt entry is logged and skipped without
            // losing the rest.
            try {
                stations.add(new ListStationModel(array.getJSONObject(i)));
            } catch (JSONException e) {
                Logger.logE("PreferenceSettings: skipping a stored station", e);
            }
        }
        return stations;
    }

    public String restoreItemsCount(String listId) {
        // Returns the raw string stored by storeItemsCount for that list, or null.
        return preferences.getString(ITEMS_COUNT + listId, null);
    }

    public void storeItemsCount(String listId, String listJson) {
        preferences.edit().putString(ITEMS_COUNT + listId, listJson).apply();
    }

    public boolean isExpandedBrowse() {
        return preferences.getBoolean("expanded_browse", false);
    }

    // --- playback: positions, last played show, recent posts, speed ---

    public int getShowPosition(String streamUrl) {
        return preferences.getInt(SHOW_POSITION + streamUrl, 0);
    }

    /**
     * Keeps where the show at that address was left, and clears its finished mark.
     */
    public void saveShowPosition(String streamUrl, int position, int duration) {
        // A single editor applies all three changes together, and saving a position means the show
        // is no longer marked finished.
        preferences.edit().putInt(SHOW_POSITION + streamUrl, position)
                .putInt(SHOW_DURATION + streamUrl, duration)
                .remove(SHOW_FINISHED + streamUrl).apply();
    }

    public void removeShowPosition(String streamUrl) {
        // The finished mark is left in place.
        preferences.edit().remove(SHOW_POSITION + streamUrl).remove(SHOW_DURATION + streamUrl).apply();
    }

    public void setShowFinished(String streamUrl, boolean finished) {
        preferences.edit().putBoolean(SHOW_FINISHED + streamUrl, finished).apply();
    }

    /**
     * Null when nothing was saved, or the saved show cannot be read.
     */
    public PodcastOnlyModel getLastPlayedShow() {
        String json = preferences.getString(LAST_PLAYED_SHOW, null);
        if (json == null) {
            return null;
        }
        try {
            // saveShow stored show.toString(), so this reads back only when that text is JSON the
            // constructor accepts.
            return new PodcastOnlyModel(new JSONObject(json));
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: stored last played show unreadable", e);
            return null;
        }
    }

    public void saveShow(PodcastOnlyModel show) {
        // A null show clears the stored one.
        preferences.edit().putString(LAST_PLAYED_SHOW, show != null ? show.toString() : null).apply();
    }

    /**
     * The post goes first in the recent posts (once), which keep the latest RECENT_LIMIT.
     */
    public void writePostToRecentList(PostModel post) {
        // Duplicates are found by identifier, so posts without one are not stored.
        if (post == null || post.getIdentifier() == null) {
            return;
        }
        JSONArray kept = new JSONArray();
        kept.put(json(post));
        JSONArray stored = readArray(RECENT_POSTS);
        // Follows the same scheme as putFirst with moveExisting, but compares identifiers parsed
        // through PostModel. Stored entries that fail to parse are dropped from the rewritten
        // list.
        for (int i = 0; i < stored.length() && kept.length() < RECENT_LIMIT; i++) {
            try {
                if (!post.getIdentifier().equals(new PostModel(stored.getJSONObject(i)).getIdentifier())) {
                    kept.put(stored.get(i));
                }
            } catch (JSONException e) {
                Logger.logE("PreferenceSettings: dropping an unreadable recent post", e);
            }
        }
        preferences.edit().putString(RECENT_POSTS, kept.toString()).apply();
    }

    public List<PostModel> getRecentPosts() {
        List<PostModel> posts = new ArrayList<>();
        JSONArray array = readArray(RECENT_POSTS);
        for (int i = 0; i < array.length(); i++) {
            try {
                posts.add(new PostModel(array.getJSONObject(i)));
            } catch (JSONException e) {
                Logger.logE("PreferenceSettings: skipping a stored post", e);
            }
        }
        return posts;
    }

    /**
     * The image kept for a show, by its stream address (the thumbnail when asked), or null.
     */
    public Bitmap readShowBitmap(String streamUrl, boolean thumbnail) {
        // The file name is the hex of the stream address's hashCode, plus _thumb for a thumbnail,
        // under show_images in the files directory. String.valueOf turns a null address into the
        // text null instead of throwing.
        File file = new File(new File(SollavoApplication.getAppContext().getFilesDir(), "show_images"),
                Integer.toHexString(String.valueOf(streamUrl).hashCode()) + (thumbnail ? "_thumb" : "") + ".png");
        // decodeFile returns null when the file is not a decodable image.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * The row of the speed list picked for the playback; 3, normal speed, when none is kept.
     */
    public int getSpeedPosition() {
        return preferences.getInt("speed_position", 3);
    }

    public void setSpeedPosition(int position) {
        preferences.edit().putInt("speed_position", position).apply();
    }

    public void clearSpeeedPosition() {
        preferences.edit().remove("speed_position").apply();
    }

    public boolean getSwitchByShows() {
        return preferences.getBoolean("switch_by_shows", false);
    }

    public void setSwitchByShows(boolean byShows) {
        preferences.edit().putBoolean("switch_by_shows", byShows).apply();
    }

    // --- alarm and sleep timer ---

    public boolean isAlarmExists() {
        return preferences.getBoolean("alarm_exists", false);
    }

    public void setAlarmExists(boolean exists) {
        preferences.edit().putBoolean("alarm_exists", exists).apply();
    }

    public String readAlarmTime() {
        return preferences.getString("alarm_time", null);
    }

    public void writeAlarmTime(String time) {
        preferences.edit().putString("alarm_time", time).apply();
    }

    public long readAlarmDuration() {
        return preferences.getLong("alarm_duration", 0);
    }

    public void writeAlarmDuration(long duration) {
        preferences.edit().putLong("alarm_duration", duration).apply();
    }

    /**
     * The alarm's music volume step; until one is stored, the music volume set now.
     */
    public int readAlarmVolume(Context context) {
        // contains() is checked because a stored 0 is a valid volume and must not fall back to the
        // current one.
        if (preferences.contains("alarm_volume")) {
            return preferences.getInt("alarm_volume", 0);
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With no stored volume and no audio service, the result is 0.
        return audio != null ? audio.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    public void writeAlarmVolume(int volume) {
        preferences.edit().putInt("alarm_volume", volume).apply();
    }

    /**
     * The alarm's repeat days (Calendar.DAY_OF_WEEK values); empty for a one-time alarm.
     */
    public ArrayList<Integer> getRepeatAlarmDays() {
        ArrayList<Integer> days = new ArrayList<>();
        JSONArray array = readArray(REPEAT_ALARM_DAYS);
        for (int i = 0; i < array.length(); i++) {
            // optInt reads an entry that is not a number as 0.
            days.add(array.optInt(i));
        }
        return days;
    }

    public void setRepeatAlarmDays(ArrayList<Integer> days) {
        // Stored as a JSON array of ints in list order.
        preferences.edit().putString(REPEAT_ALARM_DAYS, new JSONArray(days).toString()).apply();
    }

    public boolean isActivityLaunched() {
        return preferences.getBoolean("activity_launched", false);
    }

    public void setActivityIsLaunched(boolean launched) {
        preferences.edit().putBoolean("activity_launched", launched).apply();
    }

    /** The sleep timer's length in minutes, 30 until one is chosen. */
    public int getTimerDuration() {
        return preferences.getInt("timer_duration", 30);
    }

    public void setTimerDuration(int minutes) {
        preferences.edit().putInt("timer_duration", minutes).apply();
    }

    public void writeEndTimerTime(long time) {
        preferences.edit().putLong("end_timer_time", time).apply();
    }

    public void writeTickTime(long time) {
        preferences.edit().putLong("tick_time", time).apply();
    }

    /** When the next background reminder check is due (0: none scheduled). */
    public long getSchedulerTime() {
        return preferences.getLong("scheduler_time", 0);
    }

    public void setSchedulerTime(long time) {
        preferences.edit().putLong("scheduler_time", time).apply();
    }

    // --- screens' state, prompts, chat, subscription ---

    public boolean getSuccessLoadTabActivity() {
        return preferences.getBoolean("success_load_tab_activity", false);
    }

    public void setSuccessLoadTabActivity(boolean loaded) {
        preferences.edit().putBoolean("success_load_tab_activity", loaded).apply();
    }

    public void setDidCheckForAutoplay(boolean checked) {
        preferences.edit().putBoolean("did_check_for_autoplay", checked).apply();
    }

    public void setLastSelectedSources(String source) {
        preferences.edit().putString("last_selected_sources", source).apply();
    }

    public boolean getFavoritesInEditMode() {
        return preferences.getBoolean("favorites_edit_mode", false);
    }

    public void setFavoritesInEditMode(boolean editing) {
        preferences.edit().putBoolean("favorites_edit_mode", editing).apply();
    }

    public boolean getOpenedFromNotification() {
        return preferences.getBoolean("opened_from_notification", false);
    }

    public void setOpenedFromNotification(boolean opened) {
        preferences.edit().putBoolean("opened_from_notification", opened).apply();
    }

    /** Null until settings were stored. */
    public JSONObject getRatingSettings() {
        String json = preferences.getString("rating_settings", null);
        try {
            // Text that does not parse also gives null.
            return json != null ? new JSONObject(json) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setRatingSettings(JSONObject settings) {
        putJson("rating_settings", settings);
    }

    /** 0 until a time was stored. */
    public long getDialogFiringTime() {
        return preferences.getLong("dialog_firing_time", 0);
    }

    public void setDialogFiringTime(long time) {
        preferences.edit().putLong("dialog_firing_time", time).apply();
    }

    public String getSubsToken() {
        return preferences.getString("subs_token", null);
    }

    public void setSubsToken(String token) {
        preferences.edit().putString("subs_token", token).apply();
    }

    public String getUserName() {
        return preferences.getString("user_name", null);
    }

    public void setUserName(String name) {
        preferences.edit().putString("user_name", name).apply();
    }

    public String getUserLogo() {
        return preferences.getString("user_logo", null);
    }

    public void setUserLogo(String logo) {
        preferences.edit().putString("user_logo", logo).apply();
    }

    // --- JSON storage ---

    private static JSONObject json(Model model) {
        try {
            // Relies on the model's toString() producing its JSON; if that text does not parse, an
            // empty object is stored instead.
            return new JSONObject(model.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONArray readArray(String key) {
        try {
            // The "[]" default turns a missing key into an empty array, and unparseable text is
            // treated the same way.
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void putJson(String key, JSONObject value) {
        // A null value clears the key.
        preferences.edit().putString(key, value != null ? value.toString() : null).apply();
    }

    /**
     * Puts the entry first in the stored list, without another entry of the same id; when
     * moveExisting is false an entry already there is left where it is.
     */
    private void putFirst(String key, JSONObject entry, String idKey, int limit, boolean moveExisting) {
        // optString gives an empty id when the entry lacks the key, and that empty id then matches
        // other entries that also lack it.
        String id = entry.optString(idKey);
        JSONArray stored = readArray(key);
        JSONArray kept = new JSONArray();
        kept.put(entry);
        // The loop stops once kept reaches the limit, which counts the new entry. For example,
        // with limit 20 and moveExisting true, the list keeps the new entry plus the first 19
        // others. With moveExisting false, finding the id returns before anything is saved.
        for (int i = 0; i < stored.length() && kept.length() < limit; i++) {
            JSONObject other = stored.optJSONObject(i);
            if (other != null && id.equals(other.optString(idKey))) {
                if (!moveExisting) {
                    return;
                }
                continue;
            }
            kept.put(other);
        }
        preferences.edit().putString(key, kept.toString()).apply();
    }
}
