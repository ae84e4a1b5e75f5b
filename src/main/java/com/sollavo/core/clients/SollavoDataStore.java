package com.sollavo.core.clients;

import android.text.TextUtils;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Holds the data the app has loaded for its current station, each model under its notification
 * key: the client's features (CLIENT_FEATURES_NOTIFICATION), the station's page features
 * (CLIENT_PAGES_NOTIFICATION), the current show and playing songs, and per page source the home
 * feed, the schedule and the posts of each kind. A getter gives the model held and, when there is
 * none (or a refresh is asked for), fetches it from the backend; the key's listeners hear the
 * answer. Switching station forgets the station's data.
 */
public class SollavoDataStore extends DataStore {

    public static final String CLIENT_FEATURES = "CLIENT_FEATURES_NOTIFICATION";
    public static final String PAGE_FEATURES = "CLIENT_PAGES_NOTIFICATION";
    public static final String CURRENT_SHOW = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS = "PLAYING_SONGS_NOTIFICATION";
    public static final String FEED = "FEED_REQUEST_NOTIFICATION";
    public static final String SHOWS = "SHOWS_NOTIFICATION";
    public static final String TILES = "TILE_NOTIFICATION";

    private static SollavoDataStore instance;

    private String currentStationId;
    private ListStationModel listStationModel;
    private boolean useDefaultHome;
    private boolean isOurApp;
    private boolean isStationSwitching;

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    // --- the current station ---

    public synchronized String getCurrentStationId() {
        return currentStationId;
    }

    /** A different station forgets the data loaded for the one before (the client's features stay). */
    public synchronized void setCurrentStation(String stationId) {
        if (!TextUtils.equals(currentStationId, stationId)) {
            currentStationId = stationId;
            clearExcept(CLIENT_FEATURES);
        }
    }

    /**
     * Makes the station stored under the key (PreferenceSettings.writeStation) the current one.
     */
    public void configureCurrentStation(String storedStationKey) {
        ListStationModel station = PreferenceSettings.getInstance().readStation(storedStationKey);
        if (station != null) {
            setListStationModel(station);
            AppConfigDataStore.getInstance().setNewStation(station);
            setCurrentStation(station.getStationID());
        }
    }

    public synchronized void setListStationModel(ListStationModel station) {
        listStationModel = station;
    }

    /** The stations of the app's config. */
    public List<StationInfo> getStationsInfo() {
        return AppConfigDataStore.getInstance().getStations();
    }

    /** The current station's place in getStationsInfo(), or -1. */
    public int getCurrentStationIndex() {
        List<StationInfo> stations = getStationsInfo();
        for (int i = 0; i < stations.size(); i++) {
            if (TextUtils.equals(stations.get(i).getId(), getCurrentStationId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The current station as the config lists it; a station picked from the directory, which the
     * config does not list, is described from its directory entry. Null without a station.
     */
    public StationInfo getCurrentStationInfo() {
        int index = getCurrentStationIndex();
        if (index >= 0) {
            return getStationsInfo().get(index);
        }
        ListStationModel station;
        synchronized (this) {
            station = listStationModel;
        }
        if (station == null || !TextUtils.equals(station.getStationID(), getCurrentStationId())) {
            return null;
        }
        try {
            return new StationInfo(new JSONObject().put("id", station.getStationID())
                    .put("name", station.getName()).put("strapline", station.getDescription())
                    .put("logoResourceId", station.getStationLogo()));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The current station's name: from the config, the directory, or its page features. */
    public String getCurrentStationName() {
        StationInfo info = getCurrentStationInfo();
        if (info != null && !TextUtils.isEmpty(info.getName())) {
            return info.getName();
        }
        String name = AppConfigDataStore.getInstance().getStationName(getCurrentStationId());
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        StationModel station = getStationModel();
        return station != null ? station.getStationName() : null;
    }

    /**
     * The current station in the features: the shared global entry in the full app, otherwise the
     * entry of the current station.
     */
    public StationModel getStationModel() {
        PageFeatureModel features = getFeaturesModel();
        if (features == null) {
            return null;
        }
        return features.getStation(AppConfigDataStore.getInstance().isFullSollavoRadioApp()
                ? PageFeatureModel.GLOBAL_PAGES_KEY : getCurrentStationId());
    }

    public synchronized void setUseDefaultHome(boolean useDefaultHome) {
        this.useDefaultHome = useDefaultHome;
    }

    public synchronized boolean getUseDefaultHome() {
        return useDefaultHome;
    }

    public synchronized void setIsOurApp(boolean isOurApp) {
        this.isOurApp = isOurApp;
    }

    public synchronized void setIsStationSwitching(boolean isStationSwitching) {
        this.isStationSwitching = isStationSwitching;
    }

    // --- features ---

    public ClientFeaturesModel getClientFeatures() {
        return (ClientFeaturesModel) getModel(CLIENT_FEATURES);
    }

    /** With refresh the features are fetched again; the ones held until then are returned. */
    public ClientFeaturesModel getClientFeatures(boolean refresh) {
        return (ClientFeaturesModel) getOrFetch(CLIENT_FEATURES,
                new FetchRequest("clientFeatures", ClientFeaturesModel::new), refresh);
    }

    /** The current station's page features. */
    public PageFeatureModel getPageFeatures() {
        return (PageFeatureModel) getModel(PAGE_FEATURES);
    }

    /**
     * The features the screens build on: the station's page features, or the client's features
     * while there are none.
     */
    public PageFeatureModel getFeaturesModel() {
        PageFeatureModel pages = getPageFeatures();
        return pages != null ? pages : getClientFeatures();
    }

    public PageFeatureModel getFeaturesModel(boolean refresh) {
        if (refresh && getCurrentStationId() != null) {
            fetch(PAGE_FEATURES, new FetchRequest("pageFeatures", PageFeatureModel::new));
        }
        return getFeaturesModel();
    }

    public boolean isChromecastEnabled() {
        PageFeatureModel features = getFeaturesModel();
        return features != null && features.isChromecastOn();
    }

    // --- the station's content ---

    public ShowModel getCurrentShow() {
        return (ShowModel) getOrFetch(CURRENT_SHOW, new FetchRequest("currentShow", ShowModel::new), false);
    }

    /** A show set here (for example one fetched by the alarm) is told to the listeners too. */
    public void setCurrentShow(ShowModel show) {
        setModel(CURRENT_SHOW, show);
    }

    /** A new current show changes what the home tiles show: TILE_NOTIFICATION follows it. */
    @Override
    protected void setModel(String key, Object model) {
        super.setModel(key, model);
        if (CURRENT_SHOW.equals(key)) {
            super.setModel(TILES, model);
        }
    }

    public PlayingSongsModel getPlayingSongs() {
        return (PlayingSongsModel) getOrFetch(PLAYING_SONGS,
                new FetchRequest("playingSongs", PlayingSongsModel::new), false);
    }

    public FeedModel getFeed(String source) {
        return (FeedModel) getOrFetch(FEED + source, new FetchRequest("feed", FeedModel::new, "source", source), false);
    }

    public ShowsModel getShows(boolean refresh, String source) {
        return (ShowsModel) getOrFetch(SHOWS + source, new FetchRequest("shows", ShowsModel::new, "source", source), refresh);
    }

    public PostsModel getPosts(PostsModel.Type type, String source, boolean refresh) {
        return getPosts(type, source, null, refresh);
    }

    /**
     * The posts of one kind and page source, kept under the kind's key + source + filter ("null"
     * without a filter), for example "VIDEO_POSTS_NOTIFICATION" + "videos" + "null".
     */
    public PostsModel getPosts(PostsModel.Type type, String source, String filter, boolean refresh) {
        String key = postsKey(type) + source + (TextUtils.isEmpty(filter) ? "null" : filter);
        return (PostsModel) getOrFetch(key, new FetchRequest("posts", PostsModel::new,
                "type", type.name(), "source", source, "filter", filter), refresh);
    }

    static String postsKey(PostsModel.Type type) {
        switch (type) {
            case NEWSFEED:
                return "NEWSFEED_POSTS_NOTIFICATION";
            case PLAYLIST:
                return "PLAYLIST_POSTS_NOTIFICATION";
            case PODCASTS:
                return "PODCAST_POSTS_NOTIFICATION";
            default:
                return "VIDEO_POSTS_NOTIFICATION";
        }
    }

    // --- loading, for SollavoClient ---

    /** Fetches the client's features, then the current station's page features (if a station). */
    void load(final Runnable loaded, final Runnable failed) {
        fetchThen(CLIENT_FEATURES, new FetchRequest("clientFeatures", ClientFeaturesModel::new), new Runnable() {
            @Override
            public void run() {
                if (getCurrentStationId() == null) {
                    loaded.run();
                } else {
                    fetchThen(PAGE_FEATURES, new FetchRequest("pageFeatures", PageFeatureModel::new), loaded, failed);
                }
            }
        }, failed);
    }

    private void fetchThen(final String key, ModelRequest request, final Runnable done, final Runnable failed) {
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                setModel(key, model);
                done.run();
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String response) {
                notifyFailed(key, error != null ? error : new Exception("Request refused: " + response));
                failed.run();
            }
        });
    }

    interface Factory {
        Model create(JSONObject data) throws JSONException;
    }

    /** A request for one of the store's models: a path, its parameters, and how to read the reply. */
    static class FetchRequest extends ModelRequest {
        private final String path;
        private final Factory factory;
        private final String[] params;

        FetchRequest(String path, Factory factory, String... params) {
            this.path = path;
            this.factory = factory;
            this.params = params;
        }

        @Override
        protected String getPath() {
            return path;
        }

        @Override
        protected Map<String, String> getParams() {
            Map<String, String> map = super.getParams();
            for (int i = 0; i + 1 < params.length; i += 2) {
                map.put(params[i], params[i + 1]);
            }
            return map;
        }

        @Override
        public Model createModel(JSONObject data) throws JSONException {
            return factory.create(data);
        }
    }
}
