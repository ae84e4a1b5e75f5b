package com.sollavo.core.requests;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralevio.v2.rc.BuildConfig;
import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.asynctasks.ModelRequestAsyncHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One request to the station's backend whose reply becomes a model. send() runs the HTTP call on a
 * background thread; the reply, {"status":0,"data":{...},"dataHash":...}, is then parsed by
 * ModelRequestAsyncHandler through createModel and handed to the handler on the main thread. A
 * call that does not reach the backend gives onFailure with the error.
 *
 * Every request carries the current station, this install's id, the applet id and the app's
 * version. The backend's base address is the app's backend_base_url setting: the string resource, or the
 * same key in the default shared preferences when set there.
 */
public abstract class ModelRequest implements ModelRequestAsyncHandler.RequestResultListener {

    public enum LoadState {
        INITIAL, LOADING, LOADED, FAILED
    }

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable error, String response);
    }

    /** The preference that overrides the backend_base_url resource. */
    public static final String BASE_URL_PREFERENCE = "backend_base_url";

    static final int TIMEOUT_MS = 15000;
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResponseHandler handler;
    private Model model;
    private LoadState loadState = LoadState.INITIAL;

    /** The path under the base address, for example "genericList". */
    protected abstract String getPath();

    /** Builds the model from the reply's data object. */
    public abstract Model createModel(JSONObject data) throws JSONException;

    /** POST sends the parameters as a form; GET puts them in the query. */
    protected boolean isPost() {
        return false;
    }

    /** The request's own parameters; the common ones (station, device, app, version) are added. */
    protected Map<String, String> getParams() {
        return new LinkedHashMap<>();
    }

    public void setHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    public void send() {
        send(handler);
    }

    public void send(final ResponseHandler responseHandler) {
        handler = responseHandler;
        loadStateChanged(LoadState.LOADING);
        final String url;
        final String form;
        try {
            Map<String, String> params = new LinkedHashMap<>(commonParams());
            params.putAll(getParams());
            form = encode(params);
            url = getBaseUrl() + getPath() + (isPost() ? "" : "?" + form);
        } catch (Exception e) {
            fail(responseHandler, e, null);
            return;
        }
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String content = isPost() ? post(url, "application/x-www-form-urlencoded",
                            form.getBytes("UTF-8")) : get(url);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ModelRequestAsyncHandler(ModelRequest.this, responseHandler, content,
                                    ModelRequest.this).execute(content);
                        }
                    });
                } catch (IOException e) {
                    Logger.logE("ModelRequest: " + getPath() + " failed", e);
                    fail(responseHandler, e, e.getMessage());
                }
            }
        });
    }

    private void fail(final ResponseHandler responseHandler, final Throwable error, final String response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (responseHandler != null) {
                    responseHandler.onFailure(ModelRequest.this, error, response);
                }
                loadStateChanged(LoadState.FAILED);
            }
        });
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public void setNewModel(Model model) {
        this.model = model;
    }

    @Override
    public void loadStateChanged(LoadState loadState) {
        this.loadState = loadState;
    }

    public LoadState getLoadState() {
        return loadState;
    }

    // --- HTTP ---

    public static String getBaseUrl() {
        Context context = SollavoApplication.getAppContext();
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(BASE_URL_PREFERENCE, context.getString(R.string.backend_base_url));
        return base.endsWith("/") ? base : base + "/";
    }

    static Map<String, String> commonParams() {
        Map<String, String> params = new LinkedHashMap<>();
        String station = SollavoDataStore.getInstance().getCurrentStationId();
        if (station != null) {
            params.put("station", station);
        }
        params.put("uid", RegistrationManager.getInstance(SollavoApplication.getAppContext()).getDeviceId());
        params.put("applet", AppConfigDataStore.getInstance().getAppletID());
        params.put("version", BuildConfig.VERSION_NAME);
        return params;
    }

    static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (b.length() > 0) {
                b.append('&');
            }
            b.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return b.toString();
    }

    static String get(String url) throws IOException {
        HttpURLConnection connection = open(url);
        return read(connection);
    }

    static String post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        return read(connection);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /** The reply's body; a backend error still answers in the envelope, so its body is read too. */
    private static String read(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
