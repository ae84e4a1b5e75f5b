package com.sollavo.core.utils.analytics;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.analytics.capture.CaptureState;
import com.cyvazo.sdk.smartlook.analytics.crash.CrashHandlerSetup;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what the user does to the app's own analytics SDK (com.cyvazo.sdk.smartlook) as events.
 * Each report is one named event with its details as properties; open and close pairs (a tab
 * shown and hidden, a post or home tile opened and closed) are timed events, started with the
 * SDK's event timer when the item opens and tracked when it closes. The SDK drops events while its
 * analytics are off.
 */
public class AnalyticsHelper {

    private static String openPostType;
    private static String openHomeTile;
    private static boolean sdkStarted;

    /**
     * Starts the SDK once the loaded page features switch it on with a key (isSmartlookSupport,
     * smartlookAPIKey): sets the key, has the SDK capture the app's screens and crashes, and starts
     * its session. Features without the switch or key leave the SDK off.
     */
    public static void init(PageFeatureModel features) {
        if (sdkStarted || !isSdkOn(features)) {
            return;
        }
        sdkStarted = true;
        SdkSettings.setSdkKey(features.getSmartlookApi());
        CaptureState.registerActivityCallbacks();
        CrashHandlerSetup.install();
        LiveSessionManager.startSession();
    }

    /**
     * A screen started: a session ended earlier is started again (a running one is kept), while
     * the page features switch the SDK on.
     */
    public static void onStartSession(Activity activity) {
        if (activity != null && isSdkOn(SollavoDataStore.getInstance().getPageFeatures())) {
            LiveSessionManager.startSession();
        }
    }

    private static boolean isSdkOn(PageFeatureModel features) {
        return features != null && features.isSmartlookEnabled() && !TextUtils.isEmpty(features.getSmartlookApi());
    }

    // --- tabs and content ---

    public static void handleTabStateTab(Fragment tab, boolean isVisible) {
        String name = "tab_" + tab.getClass().getSimpleName();
        if (isVisible) {
            EventTracker.startEventTimer(name);
        } else {
            report(name, "visible", false);
        }
    }

    public static void refreshContentEvent(Class<?> page) {
        report("refresh_content", "page", page.getSimpleName());
    }

    public static void reportOpenPostWithType(Enum<?> type) {
        openPostType = String.valueOf(type);
        EventTracker.startEventTimer("post_view");
    }

    public static void reportClosePost() {
        if (openPostType != null) {
            report("post_view", "type", openPostType);
            openPostType = null;
        }
    }

    public static void reportOpenHomeTile(Enum<?> type, int position) {
        openHomeTile = type + "@" + position;
        EventTracker.startEventTimer("home_tile_view");
    }

    public static void reportCloseHomeTile() {
        if (openHomeTile != null) {
            report("home_tile_view", "tile", openHomeTile);
            openHomeTile = null;
        }
    }

    public static void reportHomeTileLongPress(Enum<?> type, int position) {
        report("home_tile_long_press", "type", String.valueOf(type), "position", position);
    }

    public static void activityItemSelected(int position) {
        report("activity_item_selected", "position", position);
    }

    public static void ondemandItemSelected(int position) {
        report("ondemand_item_selected", "position", position);
    }

    public static void videosItemSelected(int position) {
        report("videos_item_selected", "position", position);
    }

    public static void recentShowsItemSelected(int position) {
        report("recent_shows_item_selected", "position", position);
    }

    public static void scheduleItemSelected(int position) {
        report("schedule_item_selected", "position", position);
    }

    public static void favoritesShowItemSelected(int position) {
        report("favorites_show_item_selected", "position", position);
    }

    public static void favoritesSongItemSelected(int position) {
        report("favorites_song_item_selected", "position", position);
    }

    public static void searchSearch(String query) {
        report("search", "query", query);
    }

    public static void reportStationChanged(String stationName) {
        report("station_changed", "station", stationName);
    }

    public static void reportGetInTouchByType(Enum<?> contactType) {
        report("get_in_touch", "type", String.valueOf(contactType));
    }

    public static void reminderStateAction(String showName, boolean isOn) {
        report("reminder_state", "show", showName, "on", isOn);
    }

    public static void reminderUndoAction(String showName) {
        report("reminder_undo", "show", showName);
    }

    // --- toolbar and buttons ---

    public static void searchClick(String page) {
        report("search_click", "page", page);
    }

    public static void chromecastClick(Activity activity) {
        report("chromecast_click", "screen", activity.getClass().getSimpleName());
    }

    public static void addToFavoritesClick() {
        report("add_to_favorites_click");
    }

    public static void favoritesEditClick() {
        report("favorites_edit_click");
    }

    public static void favoritesDoneClick() {
        report("favorites_done_click");
    }

    public static void filterClick() {
        report("filter_click");
    }

    public static void shareClick() {
        report("share_click");
    }

    public static void retryButtonClick() {
        report("retry_button_click");
    }

    public static void subscribeButtonClick() {
        report("subscribe_button_click");
    }

    public static void restoreSubscriptionButtonClick() {
        report("restore_subscription_button_click");
    }

    public static void ratingEvent(String choice) {
        report("rating", "choice", choice);
    }

    public static void adModalRatingShow(boolean shown) {
        report("ad_modal_rating_show", "shown", shown);
    }

    // --- player, car mode, alarm, sleep timer ---

    public static void carModeEvent(Enum<?> playerState) {
        report("car_mode", "state", String.valueOf(playerState));
    }

    public static void onAlarmEnablingChanged(boolean enabled) {
        report("alarm_enabled", "enabled", enabled);
    }

    public static void onAlarmTimeChanged(long time) {
        report("alarm_time", "time", time);
    }

    public static void onAlarmRepeatChanged(long days) {
        report("alarm_repeat", "days", days);
    }

    public static void onAlarmDurationChanged(long duration) {
        report("alarm_duration", "duration", duration);
    }

    public static void onAlarmVolumeChanged(int volume) {
        report("alarm_volume", "volume", volume);
    }

    public static void sleepTimerChanged(boolean enabled) {
        report("sleep_timer", "enabled", enabled);
    }

    public static void sleepTimerTimeChanged(long time) {
        report("sleep_timer_time", "time", time);
    }

    // --- voice message ("shoutout") ---

    public static void shoutoutRecordClick(Enum<?> state) {
        report("shoutout_record_click", "state", String.valueOf(state));
    }

    public static void shoutoutPlayRevertClick(Enum<?> state) {
        report("shoutout_play_revert_click", "state", String.valueOf(state));
    }

    public static void shoutoutEditDoneClick(Enum<?> state) {
        report("shoutout_edit_done_click", "state", String.valueOf(state));
    }

    public static void shoutoutSendItemClick() {
        report("shoutout_send_click");
    }

    /**
     * Sends one event with the given name and its details as key, value pairs.
     */
    private static void report(String event, Object... keysAndValues) {
        JSONObject properties = null;
        if (keysAndValues.length > 0) {
            properties = new JSONObject();
            try {
                for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                    properties.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
                }
            } catch (JSONException e) {
                Logger.logE("AnalyticsHelper: cannot build properties of " + event, e);
            }
        }
        EventTracker.trackEventWithProperties(event, properties);
    }
}
