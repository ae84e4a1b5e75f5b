package com.sollavo.core.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows a stream address's HTTP redirects on a background thread, asking the handler before each
 * hop, and reports the final address on the thread that started it. On a network failure the
 * handler gets OnFinished(null). After cancel() no callback arrives.
 */
public class RedirectResolver {

    public interface OnRedirectHandler {
        boolean shouldFollow(Uri uri);

        void OnRedirect(Uri from, Uri to, int code);

        void OnFinished(Uri uri);
    }

    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT_MS = 10000;

    private final Uri initialUri;
    private OnRedirectHandler handler;
    private volatile boolean cancelled;
    private Thread thread;

    public RedirectResolver(Uri uri) {
        initialUri = uri;
    }

    public void setOnRedirectHandler(OnRedirectHandler handler) {
        this.handler = handler;
    }

    public void start() {
        Looper looper = Looper.myLooper();
        final Handler callbacks = new Handler(looper != null ? looper : Looper.getMainLooper());
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                resolve(callbacks);
            }
        }, "RedirectResolver");
        thread.start();
    }

    public void cancel() {
        cancelled = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void resolve(Handler callbacks) {
        Uri current = initialUri;
        try {
            String scheme = current.getScheme();
            for (int i = 0; i < MAX_REDIRECTS && !cancelled
                    && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)); i++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(current.toString()).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int code;
                String location;
                try {
                    code = connection.getResponseCode();
                    location = connection.getHeaderField("Location");
                } finally {
                    connection.disconnect();
                }
                if (code < 300 || code >= 400 || location == null) {
                    break;
                }
                final Uri next = Uri.parse(new URL(new URL(current.toString()), location).toString());
                if (handler != null && !handler.shouldFollow(next)) {
                    break;
                }
                final Uri from = current;
                final int redirectCode = code;
                post(callbacks, new Runnable() {
                    @Override
                    public void run() {
                        handler.OnRedirect(from, next, redirectCode);
                    }
                });
                current = next;
                scheme = current.getScheme();
            }
        } catch (IOException e) {
            Logger.logE("RedirectResolver: cannot resolve " + initialUri, e);
            current = null;
        }
        final Uri result = current;
        post(callbacks, new Runnable() {
            @Override
            public void run() {
                handler.OnFinished(result);
            }
        });
    }

    private void post(Handler callbacks, final Runnable callback) {
        if (handler == null || cancelled) {
            return;
        }
        callbacks.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && handler != null) {
                    callback.run();
                }
            }
        });
    }
}
