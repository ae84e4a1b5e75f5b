/*
 * Moves playback between stations and tells a listener once the new station's current show
 * arrives. One shared instance keeps a snapshot of the data store's station list and an index into
 * it; stepping clamps the index and plays the station there. A switch stops any playing audio,
 * makes the new station current in the data store, requests its songs and show, and registers for
 * the show notification. That registration is dropped on the first show received. A listener must
 * be set before that notification arrives.
 */
package com.sollavo.v2.auto;

import android.text.TextUtils;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.MediaSessionUtils;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

public class StationSwitcher implements DataStore.ModelsListener {

    private static StationSwitcher instance;
    private int currentStationIndex;
    /**
     * Snapshot taken at construction; stations the data store gains later do not appear here.
     */
    private StationInfo[] stationsList;
    private MediaSessionUtils mediaSessionUtils;
    private boolean shouldAutoStart = false;
    private String currentStationId;

    private StationSwitcher(MediaSessionUtils mediaSessionUtils) {
        this.mediaSessionUtils = mediaSessionUtils;
        stationsList = SollavoDataStore.getInstance().getStationsInfo().toArray(new StationInfo[0]);
    }

    public void setOnStationSwitchedListener(StationSwitchListener listener) {
        this.listener = listener;
    }

    StationSwitchListener listener;

    /**
     * Only the first call's MediaSessionUtils is kept; later arguments are ignored.
     */
    public static StationSwitcher getInstance(MediaSessionUtils mediaSessionUtils) {
        if (instance == null) {
            instance = new StationSwitcher(mediaSessionUtils);
        }

        return instance;
    }

    /**
     * No range check here; switchToStation clamps whatever index is held.
     */
    public void setStationIndex(int index) {
        currentStationIndex = index;
    }

    public int getStationIndex() {
        return currentStationIndex;
    }

    public void switchToStation(int step) {
        // Clamped to the ends: with three stations at index 2, a step of +1 stays at 2, and
        // playSelectedStation then sees the same id and does not switch. At least one station is
        // needed.
        currentStationIndex += step;
        if (currentStationIndex < 0) {
            currentStationIndex = 0;
        } else if (currentStationIndex >= stationsList.length ) {
            currentStationIndex = stationsList.length - 1;
        }

        String stationId = stationsList[currentStationIndex].getId();
        playSelectedStation(stationId);
    }

    public boolean playSelectedStation(String sourceId) {
        // set selected station and wait for its current show to be fetched

        currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        // TextUtils.equals treats two nulls as equal, so a null id with no current station means
        // no switch.
        boolean mustSwitch = !TextUtils.equals(currentStationId, sourceId);
        Logger.logE("ERROR: Should do switch between stations - " + mustSwitch);
        if (mustSwitch) {
            // Playback is stopped before the data store moves to the new station.
            if (PlaybackService.getInstance().isPlaying()) {
                PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
            }

            SollavoDataStore.getInstance().setCurrentStation(sourceId);
            // Their return values are ignored; this class reacts only to the
            // CURRENT_SHOW_NOTIFICATION registered below.
            SollavoDataStore.getInstance().getPlayingSongs();
            SollavoDataStore.getInstance().getCurrentShow();
            try {
                SollavoDataStore.getInstance().registerListeners(this, "CURRENT_SHOW_NOTIFICATION");
                // mediaSessionUtils stays registered for playing songs; nothing in this class
                // unregisters it.
                SollavoDataStore.getInstance().registerListeners(this.mediaSessionUtils, "PLAYING_SONGS_NOTIFICATION");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs whether or not a switch happened, so the index follows the data store's current
        // station.
        int index = SollavoDataStore.getInstance().getCurrentStationIndex();
        setStationIndex(index);
        return mustSwitch;
    }

    @Override
    public void onModelFetched(String keyPath, Object data) {
        // Only a ShowModel counts. The listener is called first, then this instance unregisters,
        // so later show updates do not repeat the call until the next switch.
        if (data instanceof ShowModel) {
            listener.onStationSwitchedSuccess();
            try {
                SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface StationSwitchListener {
        void onStationSwitchedSuccess();
    }

    /**
     * Failures are ignored: the show registration stays in place and the listener is not called.
     */
    @Override
    public void onModelFetchFailed(String keyPath, Throwable error) {

    }
}
