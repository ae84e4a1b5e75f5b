package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's connection to its backend. start() loads, in order, the app's config (and with it the
 * default station, when no station is chosen yet and the app is not the full radio app), the
 * client's features and the current station's page features, moving from INITIAL through LOADING
 * to LOADED, or to ERROR when a step fails. The listeners given to start() hear the end state,
 * once, on the main thread; on LOADED the analytics SDK first starts if the page features say so.
 */
public class SollavoClient {

    public enum ClientState {
        INITIAL, LOADING, LOADED, ERROR
    }

    public interface StateListener {
        void stateChanged(SollavoClient client);
    }

    public static final SollavoClient INSTANCE = new SollavoClient();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StateListener> pending = new ArrayList<>();
    private ClientState state = ClientState.INITIAL;

    public synchronized ClientState getState() {
        return state;
    }

    public synchronized void setState(ClientState state) {
        this.state = state;
    }

    /**
     * Loads the client unless it is loading already; a loaded client is loaded again only with
     * reload (or after setState(INITIAL)), otherwise the listener hears LOADED at once.
     */
    public void start(StateListener listener, boolean reload) {
        boolean begin;
        synchronized (this) {
            if (listener != null && !pending.contains(listener)) {
                pending.add(listener);
            }
            begin = state != ClientState.LOADING && (reload || state != ClientState.LOADED);
            if (begin) {
                state = ClientState.LOADING;
            }
        }
        if (begin) {
            loadConfig();
        } else if (getState() == ClientState.LOADED && listener != null) {
            final StateListener loadedListener = listener;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (SollavoClient.this) {
                        pending.remove(loadedListener);
                    }
                    loadedListener.stateChanged(SollavoClient.this);
                }
            });
        }
    }

    private void loadConfig() {
        new AppConfigDataStore.ConfigRequest().send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                AppConfigDataStore config = AppConfigDataStore.getInstance();
                config.setConfig(((AppConfigDataStore.ConfigModel) model).getJson());
                SollavoDataStore store = SollavoDataStore.getInstance();
                if (store.getCurrentStationId() == null && !config.isFullSollavoRadioApp()) {
                    store.setCurrentStation(config.getDefaultStationId());
                }
                store.load(new Runnable() {
                    @Override
                    public void run() {
                        finish(ClientState.LOADED);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        finish(ClientState.ERROR);
                    }
                });
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String response) {
                Logger.logE("SollavoClient: config not loaded: " + response, error);
                finish(ClientState.ERROR);
            }
        });
    }

    /** Sets the end state and tells the waiting listeners, on the main thread. */
    private void finish(final ClientState end) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<StateListener> listeners;
                synchronized (SollavoClient.this) {
                    state = end;
                    listeners = new ArrayList<>(pending);
                    pending.clear();
                }
                if (end == ClientState.LOADED) {
                    AnalyticsHelper.init(SollavoDataStore.getInstance().getPageFeatures());
                }
                for (StateListener listener : listeners) {
                    listener.stateChanged(SollavoClient.this);
                }
            }
        });
    }
}
