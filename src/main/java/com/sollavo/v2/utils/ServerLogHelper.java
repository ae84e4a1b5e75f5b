/*
 * Builds JSON log entries about playback actions and player buffer, state and error events, and
 * sends them to the server as log event requests, but only when the client features enable logs.
 * Each send method fills a fresh JSONObject through put and hands it to sendLog. sendLog starts a
 * background thread that adds connection details and a timestamp and wraps the entry under
 * "details". That thread then either sends the entry at once or queues it in delayedLogs when
 * there is no connection. A single scheduled thread, started by the constructor, runs this object
 * over and over and sends and clears the queued entries whenever a connection is reported. When
 * logs are disabled at construction, the put and send methods return without effect and the
 * executor, context and queue stay null.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.utils.ConnectionListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements Runnable so the same instance can be scheduled as the task that flushes queued logs.
 */
public class ServerLogHelper implements Runnable {



    /**
     * Player actions recorded by sendPlaybleLog; each constant carries the string sent under the
     * player_action key.
     */
    public enum PlayAction {
        ACTION_PLAY("action play"), ACTION_STOP("action_stop"), ACTION_PAUSE("action_pause"), ACTION_RESUME("action_resume"), ACTION_NEXT("action_next"), ACTION_PREVIOUS("action_previous"), ACTION_SEEK_FORWARD("action_seek_forward30"), ACTION_SEEK_BACKWARD("action_seek_backward30");
        String key;

        PlayAction(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }


    /**
     * JSON keys and fixed values used in log entries; these strings become the field names of the
     * payload that is sent.
     */
    private static final String ACTION_KEY = "action";
    private static final String EVENT_KEY = "event";
    private static final String EXOPLAYER_ACTION = "exoplayer_action";
    private static final String PLAY_ACTION_KEY = "player_action";
    private static final String PLAY_EVENT_OWNER = "action_owner";
    private static final String EVENT_NAME = "log";
    private static final String STREAM_KEY = "stream";
    private static final String SHOW_SONG_NAME_KEY = "show_song_name";
    private static final String IS_LIVE_KEY = "is_live";
    private static final String MIN_BUFFER_KEY = "min_buffer_ms";
    private static final String MAX_BUFFER_KEY = "max_buffer_ms";
    private static final String DURATION_FOR_PLAYBACK_KEY = "duration_for_playback_ms ";
    private static final String DURATION_FOR_PLAYBACK_AFTER_REBOFFER_KEY = "duration_for_playback_after_rebuffer_ms";
    private static final String STREAMER_PLAYER_EXCEPTION_KEY = "streamer_player_error";
    private static final String EXOPLAYER_EXCEPTION_KEY = "exoplayer_error";
    private static final String EXOPLAYER_STATE_KEY = "exoplayer_latest_state";
    private static final String STREAMER_PLAYER_STATE_KEY = "streamer_player_latest_state";
    private static final String EXOPLAYER_STATE_CHANGED_KEY = "exoplayer_state_changed";
    private static final String CONNECTION_TYPE_KEY = "connection_type";
    private static final String CONNECTION_KEY = "connection";
    private static final String CONNECTION_LEVEL_KEY = "connection_level";
    private static final String IS_CONNECTED_KEY = "is_connected";
    private static final String IS_INTERNET_EXISTS = "is_internet_exists";
    private static final String LOG_TIME = "log_time";
    private static final String STREAMER_PLAYER_ACTION = "streamer_player_action";

    /**
     * Single-thread scheduler that runs this object as the flush task; it is created only when
     * logging is enabled.
     */
    private ScheduledExecutorService handler;
    /**
     * Decided once in the constructor from the client features. If the features are not loaded yet
     * it stays false for the singleton's lifetime, since nothing else assigns it.
     */
    private boolean isAvailable = false;
    private static ServerLogHelper instance;
    private Context context;
    /**
     * Callers set this before a play action to mark it as user-initiated; sendPlaybleLog reads it
     * and then resets it, so it applies to a single entry.
     */
    private boolean isManualClick = false;
    private JSONObject connectionParams;
    /**
     * Entries built while offline, waiting for the flush task. They are shared between sender
     * threads and the scheduler thread, and each access synchronizes on the list itself.
     */
    private volatile ArrayList<JSONObject> delayedLogs;

    /**
     * Reads the log flag from the client features and, if it is set, allocates the shared state
     * and schedules the first flush run immediately.
     */
    private ServerLogHelper(Context context) {
        if ( SollavoDataStore.getInstance().getClientFeatures() != null)
            isAvailable = SollavoDataStore.getInstance().getClientFeatures().shouldSendLogs();
        if(isAvailable) {
            this.context = context;
            connectionParams = new JSONObject();
            delayedLogs = new ArrayList<>();
            handler = Executors.newScheduledThreadPool(1);
            start();
        }
    }

    /**
     * Schedules one run of this task with no delay. run calls start again at its end, so the flush
     * repeats on the scheduler thread for as long as logging is enabled.
     */
    public void start() {
        if(isAvailable) {
            handler.schedule(this, 0, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void run() {
        if(isAvailable) {
            // Queued entries are sent only when the connection listener reports a connection;
            // otherwise they wait for a later run.
            if (ConnectionListener.getInstatnce().checkConnection()) {
                if (delayedLogs != null) {
                    // Holding the list lock keeps sender threads from adding entries while the
                    // list is being iterated, which would otherwise throw
                    // ConcurrentModificationException.
                    synchronized (delayedLogs) {
                        if (delayedLogs.size() > 0) {
                            for (JSONObject jsonObject : delayedLogs) {
                                sendRequestToServer(jsonObject);
                            }
                            // The list is cleared after every entry has been handed to
                            // sendRequestToServer, whatever the request outcome, because responses
                            // are only written to the debug log.
                            delayedLogs.clear();
                        }
                    }
                }
            }
            // The run is rescheduled whether or not a connection was present.
            start();
        }
    }

    /**
     * Lazily creates the singleton. The context from the first call is the one kept; contexts
     * passed later are ignored.
     */
    public static ServerLogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ServerLogHelper(context);
        }
        return instance;
    }

    /**
     * Chainable helper that puts the key and value into the given object. Any exception from the
     * JSON call is logged and swallowed, so a bad value just leaves that key out. Returns this to
     * allow chaining.
     */
    public synchronized ServerLogHelper put(JSONObject jsonObject, String key, Object value) {
        if (isAvailable) {
            try {
                jsonObject.put(key, value);
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant put the argument. ERROR: " + e);
            }
        }
        return this;
    }

    /**
     * Writes into the shared connectionParams object under the instance lock; does nothing when
     * logging is disabled.
     */
    synchronized private void putConnectionParam(String key, Object value) {
        if (isAvailable) {
            try {
                connectionParams.put(key, value);
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant put the connection argument. ERROR: " + e);
            }
        }
    }

    /**
     * Builds a play-action entry. The owner is "manually" when the manual-click flag was set and
     * "programmatically" otherwise; stream, song name and live flag are stored as passed.
     */
    public synchronized void sendPlaybleLog(PlayAction action, String stream, String showSongName, boolean isLive) {
        if (isAvailable) {
            JSONObject jsonObject = new JSONObject();
            put(jsonObject, PLAY_EVENT_OWNER, isManualClick() ? "manually" : "programmatically");
            put(jsonObject, PLAY_ACTION_KEY, action.getKey());
            put(jsonObject, STREAM_KEY, stream);
            put(jsonObject, SHOW_SONG_NAME_KEY, showSongName);
            put(jsonObject, IS_LIVE_KEY, isLive);
            sendLog(jsonObject);
            // Resetting after the send means the next action counts as programmatic unless the
            // caller marks it again.
            setManulClick(false);
        }
    }

    public boolean isManualClick() {
        return isManualClick;
    }

    public void setManulClick(boolean manulClick) {
        this.isManualClick = manulClick;
    }

    /**
     * Records the latest player state as given; the exception text is added only when an exception
     * is passed, so a null one yields an entry with just the state.
     */
    public synchronized void sendExoplayerErrorLog(PlayerWrapper.State state, @Nullable Exception e) {
        if (isAvailable) {
            JSONObject jsonObject = new JSONObject();
            put(jsonObject, ACTION_KEY, EXOPLAYER_ACTION);
            put(jsonObject, EXOPLAYER_STATE_KEY, state);
            if (e != null) {
                put(jsonObject, EXOPLAYER_EXCEPTION_KEY, e.toString());
            }
            sendLog(jsonObject);
        }
    }

    /**
     * Records the buffer settings and playback start durations exactly as passed, under
     * millisecond-named keys.
     */
    public synchronized void sendExoplayerLog(int min, int max, int playback, int playbackAfterRebuffer) {
        if (isAvailable) {
            JSONObject jsonObject = new JSONObject();
            put(jsonObject, ACTION_KEY, EXOPLAYER_ACTION);
            put(jsonObject, MIN_BUFFER_KEY, min);
            put(jsonObject, MAX_BUFFER_KEY, max);
            put(jsonObject, DURATION_FOR_PLAYBACK_KEY, playback);
            put(jsonObject, DURATION_FOR_PLAYBACK_AFTER_REBOFFER_KEY, playbackAfterRebuffer);
            sendLog(jsonObject);
        }
    }

    /**
     * Records a player state change given as a string, tagged with the same player action value as
     * the other player logs.
     */
    public synchronized void sendExoplayerStateChangedLog(String state) {
        if (isAvailable) {
            JSONObject jsonObject = new JSONObject();
            put(jsonObject, ACTION_KEY, EXOPLAYER_ACTION);
            put(jsonObject, EXOPLAYER_STATE_CHANGED_KEY, state);
            sendLog(jsonObject);
        }
    }

    /**
     * Probes real internet access by fetching a fixed web address with 10-second connect and read
     * timeouts. Returns true only when the fetch completes and false on any IOException, such as
     * UnknownHostException when the name can't be resolved. It can block for the length of those
     * timeouts and is called only from sender threads through getConnectionIfo.
     */
    private static boolean checkInternetExists() {
        HttpURLConnection urlc = null;
        try {
            urlc = (HttpURLConnection)
                    (new URL("http://www.google.com").openConnection());
            urlc.setConnectTimeout(10000);
            urlc.setReadTimeout(10000);
            urlc.getContent();
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is released on both success and failure.
            if (urlc != null) {
                urlc.disconnect();
            }
        }
        return false;
    }

    /**
     * Snapshot of network type, signal level, connection flag and internet reachability; returns
     * an empty object when logging is disabled.
     */
    private JSONObject getConnectionIfo() {
        JSONObject params = new JSONObject();
        if (isAvailable) {
            put(params, CONNECTION_TYPE_KEY, ConnectionListener.getInstatnce().getNetworkType(context));
            put(params, CONNECTION_LEVEL_KEY, ConnectionListener.getInstatnce().getNetworkSignal());
            put(params, IS_CONNECTED_KEY, ConnectionListener.getInstatnce().checkConnection());
            // This is the blocking network probe, which is why the whole method runs off the
            // caller's thread.
            put(params, IS_INTERNET_EXISTS, checkInternetExists());
        }
        return params;
    }

    /**
     * Each call starts its own background thread, so the blocking probe and the request never run
     * on the caller's thread. Because each entry has its own thread, the order between entries is
     * not guaranteed.
     */
    synchronized private void sendLog(final JSONObject arguments) {
        if (isAvailable) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        put(arguments, CONNECTION_KEY, getConnectionIfo());
                        // The timestamp is taken when the thread runs, not when the event was
                        // built, using the pattern day.month.year
                        // hours:minutes:seconds:milliseconds in the default locale.
                        put(arguments, LOG_TIME, new SimpleDateFormat("dd.MM.yy HH:mm:ss:SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // The entry is nested under a details key; this outer object is what
                            // gets sent or queued.
                            jsonObject.put("details", arguments);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // When the connection listener reports no connection, the entry is queued
                        // for the flush task instead of being sent.
                        if (!ConnectionListener.getInstatnce().checkConnection()) {
                            synchronized (delayedLogs) {
                                delayedLogs.add(jsonObject);
                            }
                        } else {
                            sendRequestToServer(jsonObject);
                        }
                        return;
                    }
                }).start();
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant send the log. ERROR: " + e);
            }
        }
    }

    /**
     * Tags the outer object with event set to log and sends it as a log event request. The outcome
     * is only written to the debug log and nothing is retried.
     */
    private void sendRequestToServer(JSONObject jsonObject) {
       if (isAvailable) {
            put(jsonObject, EVENT_KEY, EVENT_NAME);
            RecordEventRequest.getLogRequest(EVENT_NAME, jsonObject).send(new ModelRequest.ResponseHandler() {
                @Override
                public void onSuccess(ModelRequest request, Model model) {
                    Log.d("ServerLogHelper", "All is good. Log request was successfully sent");
                }

                @Override
                public void onFailure(ModelRequest request, Throwable error, String errorText) {
                    Log.d("ServerLogHelper", "Error in sending Log request");
                }
            });
        }
    }
}
