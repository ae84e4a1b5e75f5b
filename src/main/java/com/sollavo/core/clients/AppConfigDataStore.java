package com.sollavo.core.clients;

/**
 * The app's own configuration: whether it is the full radio app (a directory of many stations)
 * or a single-station app, and the station the app currently stands for.
 */
public class AppConfigDataStore {

    private static AppConfigDataStore instance;

    private boolean isFullSollavoRadioApp;

    private String stationId;
    private String stationName;
    private String stationLogoUrl;

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    public boolean isFullSollavoRadioApp() {
        return isFullSollavoRadioApp;
    }

    /**
     * Records a station of the config, with the name and logo the app shows for it.
     */
    public void setNewStation(String stationId, String stationName, String stationLogoUrl) {
        this.stationId = stationId;
        this.stationName = stationName;
        this.stationLogoUrl = stationLogoUrl;
    }
}
