package com.sollavo.core.clients;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A store of models by notification key. Listeners register for keys and hear each model that
 * arrives under them (or each failure); a model comes from a request, which the store keeps so the
 * key can be fetched again (resend). Listeners are told on the thread that delivers the model,
 * the main thread for requests.
 */
public class DataStore {

    public interface ModelsListener {
        void onModelFetched(String key, Object model);

        void onModelFetchFailed(String key, Throwable error);
    }

    private final Map<String, List<ModelsListener>> listeners = new HashMap<>();
    private final Map<String, Object> models = new HashMap<>();
    private final Map<String, ModelRequest> requests = new HashMap<>();

    public synchronized void registerListener(ModelsListener listener, String key) {
        List<ModelsListener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(key, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void registerListeners(ModelsListener listener, String... keys) {
        for (String key : keys) {
            registerListener(listener, key);
        }
    }

    /** Unregistering a listener that is not registered does nothing. */
    public synchronized void unregisterListener(ModelsListener listener, String key) {
        List<ModelsListener> list = listeners.get(key);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void unregisterListeners(ModelsListener listener, String... keys) {
        for (String key : keys) {
            unregisterListener(listener, key);
        }
    }

    /**
     * Fetches the key again with the request that fetched it last; a key never fetched stays as it
     * is.
     */
    public void resend(String key) {
        ModelRequest request;
        synchronized (this) {
            request = requests.get(key);
        }
        if (request != null) {
            fetch(key, request);
        }
    }

    /** The model last stored under the key, or null. */
    protected synchronized Object getModel(String key) {
        return models.get(key);
    }

    /**
     * The model under the key; when there is none, or force is set, the request fetches it (the
     * listeners hear the result) and the model held until then is returned.
     */
    protected Object getOrFetch(String key, ModelRequest request, boolean force) {
        Object model = getModel(key);
        if (model == null || force) {
            fetch(key, request);
        }
        return model;
    }

    /** Sends the request; its model is stored under the key and the key's listeners are told. */
    protected void fetch(final String key, ModelRequest request) {
        synchronized (this) {
            requests.put(key, request);
        }
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                setModel(key, model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String response) {
                notifyFailed(key, error != null ? error : new Exception("Request refused: " + response));
            }
        });
    }

    /** Stores the model under the key and tells the key's listeners. */
    protected void setModel(String key, Object model) {
        synchronized (this) {
            models.put(key, model);
        }
        for (ModelsListener listener : listenersOf(key)) {
            listener.onModelFetched(key, model);
        }
    }

    protected void notifyFailed(String key, Throwable error) {
        for (ModelsListener listener : listenersOf(key)) {
            listener.onModelFetchFailed(key, error);
        }
    }

    /** Forgets every model and request but those of the kept keys (listeners stay). */
    protected synchronized void clearExcept(String... keptKeys) {
        Map<String, Object> keptModels = new HashMap<>();
        Map<String, ModelRequest> keptRequests = new HashMap<>();
        for (String key : keptKeys) {
            if (models.containsKey(key)) keptModels.put(key, models.get(key));
            if (requests.containsKey(key)) keptRequests.put(key, requests.get(key));
        }
        models.clear();
        requests.clear();
        models.putAll(keptModels);
        requests.putAll(keptRequests);
    }

    private synchronized List<ModelsListener> listenersOf(String key) {
        List<ModelsListener> list = listeners.get(key);
        return list != null ? new ArrayList<>(list) : new ArrayList<ModelsListener>();
    }
}
