package com.sollavo.v2.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks in the background whether a stream link answers. A link is valid when a HEAD request
 * (following redirects) ends with a status below 400; anything else, a malformed URL or a network
 * error included, is invalid. The answer reaches the listener on the main thread.
 */
public class LinkChecker extends AsyncTask<Void, Void, Boolean> {

    private static final int TIMEOUT_MS = 10000;

    private final String url;
    private final ResponseListener listener;

    public interface ResponseListener {
        void valid();

        void invalid();
    }

    public LinkChecker(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (url == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getResponseCode() < 400;
        } catch (IOException | ClassCastException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean isValid) {
        if (listener == null) {
            return;
        }
        if (isValid) {
            listener.valid();
        } else {
            listener.invalid();
        }
    }
}
