package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmManagerWrapper;
import com.sollavo.core.utils.reminders.RemindersListener;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The shows the user wants to be reminded of, kept on the device, each with an alarm
 * REMINDER_ADVANCE_MS before the show starts (the alarm shows a notification). A reminder of a
 * show whose start has passed stays kept without an alarm until the schedule gives a new start.
 */
public class RemindersManager {

    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    static final long REMINDER_ADVANCE_MS = 5 * 60 * 1000;
    private static final String REMINDERS = "reminders";
    private static final String SCHEDULE_KEY = "SHOWS_NOTIFICATIONnull";

    private static RemindersManager instance;

    private final SharedPreferences preferences;
    private final AlarmManagerWrapper alarms = new AlarmManagerWrapper();
    private Listener listener;

    private RemindersManager() {
        preferences = SollavoApplication.getAppContext().getSharedPreferences(REMINDERS, Context.MODE_PRIVATE);
    }

    public static synchronized RemindersManager getInstance() {
        if (instance == null) {
            instance = new RemindersManager();
        }
        return instance;
    }

    /** Hears when a schedule asked for by scheduleReminder(show, true) has loaded or failed. */
    public void setOnScheduleReadyListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized ArrayList<ShowReminderModel> getReminders() {
        ArrayList<ShowReminderModel> reminders = new ArrayList<>();
        JSONArray stored = read();
        for (int i = 0; i < stored.length(); i++) {
            try {
                reminders.add(new ShowReminderModel(stored.getJSONObject(i)));
            } catch (JSONException e) {
                Logger.logE("RemindersManager: skipping a stored reminder", e);
            }
        }
        return reminders;
    }

    public boolean hasReminder(ShowModel show) {
        return show != null && show.getIdentifier() != null && indexOf(read(), show.getIdentifier()) >= 0;
    }

    /**
     * Keeps a reminder of the show (replacing one of the same show) and sets its alarm. With
     * loadSchedule the station's schedule is fetched first and the show's next airing in it is
     * used; the listener then hears whether the schedule loaded.
     */
    public void scheduleReminder(final ShowModel show, boolean loadSchedule) {
        if (show == null || show.getIdentifier() == null) {
            return;
        }
        if (!loadSchedule) {
            keep(show);
            return;
        }
        final SollavoDataStore store = SollavoDataStore.getInstance();
        store.registerListener(new DataStore.ModelsListener() {
            @Override
            public void onModelFetched(String key, Object model) {
                store.unregisterListener(this, SCHEDULE_KEY);
                ShowModel airing = show;
                if (model instanceof ShowsModel && ((ShowsModel) model).getAllShows() != null) {
                    for (ShowModel scheduled : ((ShowsModel) model).getAllShows()) {
                        if (show.getIdentifier().equals(scheduled.getIdentifier())) {
                            airing = scheduled;
                            break;
                        }
                    }
                }
                keep(airing);
                if (listener != null) {
                    listener.onScheduleLoaded();
                }
            }

            @Override
            public void onModelFetchFailed(String key, Throwable error) {
                store.unregisterListener(this, SCHEDULE_KEY);
                if (listener != null) {
                    listener.onScheduleLoadFailed();
                }
            }
        }, SCHEDULE_KEY);
        store.getShows(true, "null");
    }

    public void removeReminders(ShowModel show) {
        if (show != null) {
            removeReminders(show.getIdentifier());
        }
    }

    /** Drops the reminder of the show with this identifier and cancels its alarms. */
    public synchronized void removeReminders(String identifier) {
        if (identifier == null) {
            return;
        }
        alarms.removeAlarms(identifier);
        JSONArray stored = read();
        int index = indexOf(stored, identifier);
        if (index >= 0) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < stored.length(); i++) {
                if (i != index) {
                    kept.put(stored.opt(i));
                }
            }
            preferences.edit().putString(REMINDERS, kept.toString()).apply();
        }
    }

    private synchronized void keep(ShowModel show) {
        String identifier = show.getIdentifier();
        alarms.removeAlarms(identifier);
        JSONArray stored = read();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject other = stored.optJSONObject(i);
            if (other != null && !identifier.equals(reminderId(other))) {
                kept.put(other);
            }
        }
        kept.put(json(show));
        preferences.edit().putString(REMINDERS, kept.toString()).apply();

        Calendar alarmDate = alarmDate(show);
        if (alarmDate != null) {
            alarms.scheduleAlarm(identifier, alarmDate, show.getName(), show.getSummary());
        }
        // The first kept reminder starts the periodic refresh (ReminderService), which then re-arms
        // itself every 12 hours, as the boot receiver does after a reboot.
        if (PreferenceSettings.getInstance().getSchedulerTime() == 0) {
            PreferenceSettings.getInstance().setSchedulerTime(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12));
            RemindersListener.getInstance(SollavoApplication.getAppContext()).scheduleListenerByHours(12);
        }
    }

    /** REMINDER_ADVANCE_MS before the show's start; null when there is no start or it has passed. */
    private static Calendar alarmDate(ShowModel show) {
        if (show.getStartTime() == null) {
            return null;
        }
        try {
            Calendar date = DateHelper.calendar(show.getStartTime());
            date.setTimeInMillis(date.getTimeInMillis() - REMINDER_ADVANCE_MS);
            return date.after(Calendar.getInstance()) ? date : null;
        } catch (Exception e) {
            Logger.logE("RemindersManager: start time of " + show.getName() + " unreadable", e);
            return null;
        }
    }

    private static String reminderId(JSONObject json) {
        try {
            return new ShowReminderModel(json).getIdentifier();
        } catch (JSONException e) {
            return null;
        }
    }

    private static int indexOf(JSONArray stored, String identifier) {
        for (int i = 0; i < stored.length(); i++) {
            JSONObject json = stored.optJSONObject(i);
            if (json != null && identifier.equals(reminderId(json))) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject json(ShowModel show) {
        try {
            return new JSONObject(show.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONArray read() {
        try {
            return new JSONArray(preferences.getString(REMINDERS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
