package com.sollavo.core.clients;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's own configuration: its applet id (the applet_id setting), and what the backend's
 * config for that applet says: whether it is the full radio app (a directory of many stations)
 * or a single-station app, its stations, its default station, its language and texts. It also
 * keeps the name and logo the app shows for each station it has met.
 */
public class AppConfigDataStore {

    private static final String GALATZ_APPLET_ID = "GALATZ";

    private static AppConfigDataStore instance;

    private boolean isFullSollavoRadioApp;
    private String defaultStationId;
    private final List<StationInfo> stations = new ArrayList<>();

    /** Name and logo by station id. */
    private final Map<String, String[]> stationLooks = new HashMap<>();
    private String stationLogoUrl;

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    public String getAppletID() {
        return SollavoApplication.getAppContext().getString(R.string.applet_id);
    }

    public boolean isGalatzApp() {
        return GALATZ_APPLET_ID.equals(getAppletID());
    }

    public synchronized boolean isFullSollavoRadioApp() {
        return isFullSollavoRadioApp;
    }

    /** The station a single-station app opens with; null when the config names none. */
    public synchronized String getDefaultStationId() {
        return defaultStationId;
    }

    /** The stations of the config, in its order. */
    public synchronized List<StationInfo> getStations() {
        return new ArrayList<>(stations);
    }

    /**
     * Records a station of the config, with the name and logo the app shows for it.
     */
    public synchronized void setNewStation(String stationId, String stationName, String stationLogoUrl) {
        stationLooks.put(stationId, new String[]{stationName, stationLogoUrl});
    }

    /**
     * Records a station picked from the directory; its logo is the one shown from now on.
     */
    public synchronized void setNewStation(ListStationModel station) {
        setNewStation(station.getStationID(), station.getName(), station.getStationLogo());
        stationLogoUrl = station.getStationLogo();
    }

    public synchronized void setStationLogoUrl(String logoUrl) {
        stationLogoUrl = logoUrl;
    }

    /**
     * The current station's logo as recorded for it; else the logo last set.
     */
    public synchronized String getStationLogoUrl() {
        String[] looks = stationLooks.get(SollavoDataStore.getInstance().getCurrentStationId());
        return looks != null && looks[1] != null ? looks[1] : stationLogoUrl;
    }

    /** The name recorded for a station, or null. */
    synchronized String getStationName(String stationId) {
        String[] looks = stationLooks.get(stationId);
        return looks != null ? looks[0] : null;
    }

    /**
     * Takes the backend's config: {"isFullRadioApp", "defaultStation", "stations": [StationInfo],
     * "language", "localization": {key: text}}.
     */
    synchronized void setConfig(JSONObject config) {
        isFullSollavoRadioApp = config.optBoolean("isFullRadioApp", false);
        defaultStationId = Utils.nullifyIfNull(config.optString("defaultStation", null));
        stations.clear();
        JSONArray list = config.optJSONArray("stations");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            if (json != null) {
                StationInfo info = new StationInfo(json);
                stations.add(info);
                setNewStation(info.getId(), info.getName(), info.getLogoResourceId());
            }
        }
        Map<String, String> texts = new HashMap<>();
        JSONObject localization = config.optJSONObject("localization");
        if (localization != null) {
            for (Iterator<String> keys = localization.keys(); keys.hasNext(); ) {
                String key = keys.next();
                texts.put(key, localization.optString(key));
            }
        }
        LocaleUtils.getInstance().setLocalization(config.optString("language"), texts);
    }

    /** The backend's config of this applet. */
    static class ConfigRequest extends ModelRequest {
        @Override
        protected String getPath() {
            return "config";
        }

        @Override
        public Model createModel(JSONObject data) throws JSONException {
            return new ConfigModel(data);
        }
    }

    static class ConfigModel extends Model {
        ConfigModel(JSONObject json) throws JSONException {
            super(json);
        }

        JSONObject getJson() {
            return _json;
        }

        @Override
        protected String generateIdentifier() {
            return null;
        }
    }
}
