/*
 * Downloads show recordings to files in a "shows" folder under the app's files directory, named
 * from the hash of the stream URL. Two structures carry the status. The in-memory progress map
 * holds a key only while its download thread runs. The "downloaded_shows" preferences hold the
 * show's JSON under its stream URL from the moment a download starts. A key in progress means
 * downloading; a key only in the preferences means downloaded. The thread writes to a ".part" file
 * and renames it when complete; on failure it removes the preferences entry and both files.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Recordings of shows kept on the device for listening offline. A show is known by its stream
 * address; its status is STATUS_NONE, STATUS_DOWNLOADING (with the progress, 0 to 1) or
 * STATUS_DOWNLOADED (with the local file's URI). The downloaded shows are remembered between runs.
 */
public class ShowsDownloadManager {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;

    private static ShowsDownloadManager instance;

    private final Context context;
    private final SharedPreferences downloaded;
    private final Map<String, Float> progress = new HashMap<>();
    /**
     * Only gates new downloads in download; a download already running continues.
     */
    private boolean enabled = true;

    private ShowsDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        downloaded = this.context.getSharedPreferences("downloaded_shows", Context.MODE_PRIVATE);
        // Runs once per process: an entry whose rename never happened, such as a download cut off
        // when the process ended, has no target file, so the entry and any leftover .part file are
        // removed.
        for (String key : downloaded.getAll().keySet()) {
            if (!file(key).exists()) {
                downloaded.edit().remove(key).apply();
                new File(file(key).getPath() + ".part").delete();
            }
        }
    }

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShowsDownloadManager(context);
        }
        return instance;
    }

    /** As getInstance(Context); enabled says whether new downloads may start. */
    public static synchronized ShowsDownloadManager getInstance(Context context, boolean enabled) {
        // The flag is set on the shared instance, so it holds for every caller until it is set
        // again.
        ShowsDownloadManager manager = getInstance(context);
        manager.enabled = enabled;
        return manager;
    }

    public synchronized int getStatus(ShowModel show) {
        String key = key(show);
        if (key == null) {
            return STATUS_NONE;
        }
        if (progress.containsKey(key)) {
            return STATUS_DOWNLOADING;
        }
        return downloaded.contains(key) ? STATUS_DOWNLOADED : STATUS_NONE;
    }

    public synchronized float getProgress(ShowModel show) {
        Float value = progress.get(key(show));
        // A downloading show reports its last fraction, which is 0 until the first chunk arrives
        // or when the length is unknown; a downloaded show reports 1; a null show finds no key and
        // gives 0.
        return value != null ? value : (getStatus(show) == STATUS_DOWNLOADED ? 1f : 0f);
    }

    /** The downloaded file's URI, or null when the show is not downloaded. */
    public synchronized String getLocalURI(ShowModel show) {
        String key = key(show);
        // A show being downloaded already has a preferences entry, so the progress check keeps an
        // unfinished file from being returned.
        if (key == null || progress.containsKey(key) || !downloaded.contains(key)) {
            return null;
        }
        return Uri.fromFile(file(key)).toString();
    }

    /** The shows the manager holds: downloaded or downloading. */
    public synchronized Set<ShowModel> getManaged() {
        Set<ShowModel> shows = new LinkedHashSet<>();
        // Entries are written when a download starts, so this also includes downloads still
        // running.
        for (Object json : downloaded.getAll().values()) {
            try {
                shows.add(new ShowModel(new JSONObject(String.valueOf(json))));
            } catch (JSONException e) {
                Logger.logE("ShowsDownloadManager: skipping a stored show", e);
            }
        }
        return shows;
    }

    /**
     * Downloads the show's recording on a background thread, unless downloads are off, it has no
     * stream, or it is downloading or downloaded already.
     */
    public void download(final ShowModel show) {
        final String key = key(show);
        synchronized (this) {
            // The status is checked again inside the lock, so two calls for the same show cannot
            // both start a thread.
            if (!enabled || key == null || getStatus(show) != STATUS_NONE) {
                return;
            }
            // Both marks are set before the thread starts, so getStatus reports STATUS_DOWNLOADING
            // at once.
            progress.put(key, 0f);
            downloaded.edit().putString(key, show.toString()).apply();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = fetch(key);
                synchronized (ShowsDownloadManager.this) {
                    // The progress entry is removed in both outcomes: on success the status
                    // becomes STATUS_DOWNLOADED, and after the cleanup below it becomes
                    // STATUS_NONE.
                    progress.remove(key);
                    if (!ok) {
                        downloaded.edit().remove(key).apply();
                        file(key).delete();
                        new File(file(key).getPath() + ".part").delete();
                    }
                }
            }
        }, "ShowsDownload").start();
    }

    private boolean fetch(String streamUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // getContentLength gives -1 when the length is unknown; progress then stays at 0
                // until the download ends.
                long total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                File target = file(streamUrl);
                File partial = new File(target.getPath() + ".part");
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    int n;
                    // read returns -1 at the end of the stream; the loop also stops on a read of
                    // 0.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            synchronized (this) {
                                // For example, 4 MB done of 16 MB stores 0.25.
                                progress.put(streamUrl, (float) done / total);
                            }
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The rename result decides success; false sends the thread into its cleanup.
                return partial.renameTo(target);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.logE("ShowsDownloadManager: download of " + streamUrl + " failed", e);
            return false;
        }
    }

    private File file(String streamUrl) {
        // The file name is the hex form of the URL's String.hashCode followed by ".mp3"; the
        // ".part" file sits beside it under the same name.
        return new File(new File(context.getFilesDir(), "shows"), Integer.toHexString(streamUrl.hashCode()) + ".mp3");
    }

    private static String key(ShowModel show) {
        // The stream URL is the key throughout; a show without one cannot be downloaded and always
        // reads as STATUS_NONE.
        return show != null ? show.getStreamUrl() : null;
    }
}
