package com.sollavo.core.clients;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.SollavoApplication;

/**
 * What the player plays: the played show, told to the PLAYED_SHOW_CHANGED_NOTIFICATION listeners
 * whenever it is set, and the player's settings (autoplay, reconnecting over mobile data), read
 * from the app's default settings and on unless set off there.
 */
public class PlaybackDataStore extends DataStore {

    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";

    private static PlaybackDataStore instance;

    private ShowModel playedShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) {
            instance = new PlaybackDataStore();
        }
        return instance;
    }

    public synchronized ShowModel getPlayedShow() {
        return playedShow;
    }

    /** A null show means nothing is played. */
    public void setPlayedShow(ShowModel show) {
        synchronized (this) {
            playedShow = show;
        }
        setModel(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    public boolean isPlayedShowLive() {
        ShowModel show = getPlayedShow();
        return show != null && show.isLive();
    }

    public boolean shouldAutoPlay() {
        return settings().getBoolean("auto_play", true);
    }

    public boolean shouldAutoReconnectOverCellular() {
        return settings().getBoolean("auto_reconnect_over_cellular", true);
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(SollavoApplication.getAppContext());
    }
}
