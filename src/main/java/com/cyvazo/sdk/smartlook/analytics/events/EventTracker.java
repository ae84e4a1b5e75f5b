/*
 * Collects analytics events in an in-memory pending list guarded by the class lock. It writes them
 * as numbered JSON files into per-window directories under "/analytics/" and, when recording is
 * allowed, "/session/analytics/". Plain events are merged with session and user properties, which
 * are loaded lazily from SdkSettings and saved back on each change. Tracking a plain event also
 * starts a 20-second periodic flush and flushes early once more than 100 events are queued; the
 * other track methods only queue. flushEvents, takeCustomEvents and closeAndFlush each swap the
 * pending list for a new one under the lock before writing, so events tracked meanwhile land in
 * the new list.
 */
package com.cyvazo.sdk.smartlook.analytics.events;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.network.EventReporter;
import com.cyvazo.sdk.smartlook.model.EventBatch;
import com.cyvazo.sdk.smartlook.model.EventInfo;
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.analytics.events.model.CustomEvent;
import com.cyvazo.sdk.smartlook.analytics.events.model.ErrorEvent;
import com.cyvazo.sdk.smartlook.analytics.events.model.StateEvent;
import com.cyvazo.sdk.smartlook.analytics.events.model.TimedViewEvent;
import com.cyvazo.sdk.smartlook.analytics.events.model.ViewEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.ViewControllerType;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.settings.FileUtils;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventTracker {

    /**
     * Cache of the stored global analytics properties; null means not loaded yet or unparseable,
     * and reset() nulls it so the next use reloads it.
     */
    private static JSONObject sessionProperties;
    /**
     * Cache of the stored global immutable properties, loaded and reset the same way as
     * sessionProperties.
     */
    private static JSONObject userProperties;

    /**
     * 20 seconds, or 20000 ms, used as both the initial delay and the period of the flush task.
     */
    private static final long flushIntervalMillis = TimeUnit.SECONDS.toMillis(20);

    /**
     * Replaced rather than cleared on every drain, so a copy taken under the lock is never changed
     * by later tracking.
     */
    private static ArrayList<AnalyticsEvent> pendingEvents = new ArrayList<>();
    /**
     * Keyed by event name; a second startEventTimer call for the same name overwrites the earlier
     * start time.
     */
    private static HashMap<String, Long> eventStartTimes = new HashMap<>();

    /**
     * Null means no periodic flush is scheduled; scheduleFlush creates it and closeAndFlush(true,
     * ...) shuts it down and nulls it.
     */
    private static ScheduledThreadPoolExecutor flushExecutor = null;
    /**
     * While true, every track method returns without queueing; set by closeAndFlush with
     * closeWrites and cleared by resumeWrites.
     */
    private static boolean writesClosed = false;

    public static void startEventTimer(@NonNull String name) {
        eventStartTimes.put(name, System.currentTimeMillis());
    }

    public static void trackEvent(@NonNull String name) {
        trackEventWithProperties(name, (JSONObject) null);
    }

    public static void trackEventWithBundle(@NonNull String name, Bundle properties) {
        trackEventWithProperties(name, bundleToJson(properties));
    }

    public static synchronized void trackEventWithProperties(@NonNull String name, JSONObject properties) {

        if (!LiveSessionManager.canAnalyze() || writesClosed) {
            return;
        }
        loadSessionProperties();
        loadUserProperties();
        // With firstHasPriority false, later objects win on duplicate keys: event {"plan":"a"}
        // with session {"plan":"b"} becomes {"plan":"b"}, and user properties override both. With
        // no event properties, the result can be the cached session or user object itself rather
        // than a copy.
        properties = mergeJson(properties, sessionProperties, false);
        properties = mergeJson(properties, userProperties, false);

        if (properties != null) {
            properties = sanitizeJson(properties);
        }

        // A timer started with startEventTimer for the same name makes this a timed event; the
        // start time is removed here, so later events with that name are not timed by it.
        Long startTime = eventStartTimes.remove(name);
        if (startTime == null) {
            pendingEvents.add(new AnalyticsEvent(name, properties));
        } else {
            pendingEvents.add(new AnalyticsEvent(name, properties, startTime));
        }

        // Both run inside this method's lock: the timer is created only once, and the 101st queued
        // event makes this caller write, and possibly upload, the batch on its own thread.
        scheduleFlush();
        flushIfFull();
    }

    public static void addSessionPropertiesBundle(Bundle properties) {
        if (properties != null) {
            addSessionProperties(bundleToJson(properties));
        }
    }

    /**
     * New keys override stored ones: stored {"a":1} plus {"a":2,"b":3} gives {"a":2,"b":3}, and
     * the whole object is written back to SdkSettings.
     */
    public static void addSessionProperties(JSONObject properties) {
        if (properties != null) {
            properties = sanitizeJson(properties);
            loadSessionProperties();
            sessionProperties = mergeJson(sessionProperties, properties, false);
            saveSessionProperties();
        }
    }

    public static void addUserPropertiesBundle(Bundle properties) {
        if (properties != null) {
            addUserProperties(bundleToJson(properties));
        }
    }

    /**
     * Stored keys keep their values: stored {"a":1} plus {"a":2,"b":3} gives {"a":1,"b":3}.
     */
    public static void addUserProperties(JSONObject properties) {
        if (properties != null) {
            properties = sanitizeJson(properties);
            loadUserProperties();
            userProperties = mergeJson(userProperties, properties, true);
            saveUserProperties();
        }
    }

    public static void removeProperty(String key) {
        loadSessionProperties();
        loadUserProperties();
        if (sessionProperties != null) {
            sessionProperties.remove(key);
            saveSessionProperties();
        }
        if (userProperties != null) {
            userProperties.remove(key);
            saveUserProperties();
        }
    }

    /**
     * Clears only the property caches and stored properties; pending events, timers and cached
     * files are kept.
     */
    public static void reset() {
        sessionProperties = null;
        userProperties = null;
        SdkSettings.clearGlobalProps();
    }

    /**
     * Skips property merging and event timers, and neither starts the periodic flush nor checks
     * the 100-event limit, so the event waits for a scheduled flush or an explicit drain.
     */
    public static synchronized void trackCustomEvent(@NonNull String name, JSONObject properties) {
        if (!LiveSessionManager.canAnalyze() || writesClosed) {
            return;
        }
        if (properties != null) {
            properties = sanitizeJson(properties);
        }

        pendingEvents.add(new CustomEvent(name, properties));
    }

    public static synchronized void trackError(@NonNull String name, String message) {
        if (!LiveSessionManager.canAnalyze() || writesClosed) {
            return;
        }
        EventInfo eventInfo = new EventInfo();
        Gson gson = new Gson();
        JSONObject properties = null;
        try {
            // The serialized EventInfo fields become the properties; if that JSON cannot be built,
            // properties stays null and the error is queued without properties.
            properties = new JSONObject(gson.toJson(eventInfo));
            properties.put("ErrorMessage", message);
        } catch (Exception e) { /* ignore */ }

        if (properties != null) {
            properties = sanitizeJson(properties);
        }

        pendingEvents.add(new ErrorEvent(name, properties));
    }

    public static synchronized void trackState(@NonNull String name, String state, JSONObject properties) {
        if (!LiveSessionManager.canAnalyze() || writesClosed) {
            return;
        }
        // Unlike the other track methods, state properties are queued without sanitizing, so
        // nested objects and arrays are kept.
        pendingEvents.add(new StateEvent(name, state, properties));
    }

    public static synchronized void trackView(String viewName, String lastViewName, String lastViewVisibleName, ViewControllerType type) {
        if (!LiveSessionManager.canAnalyze() || writesClosed) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", type);
        } catch (JSONException e) {
            // ignore
        }

        pendingEvents.add(new ViewEvent(viewName, lastViewName, lastViewVisibleName, properties, -1));
    }

    public static synchronized void trackTimedView(String viewName, String lastViewName, String lastViewVisibleName, ViewControllerType type, long visualTime) {
        if (!LiveSessionManager.canAnalyze() || writesClosed) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", type);
        } catch (JSONException e) {
            // ignore
        }


        pendingEvents.add(new TimedViewEvent(viewName, lastViewName, lastViewVisibleName, properties, visualTime));
    }

    public static ArrayList<AnalyticsEvent> takeCustomEvents(String sessionName, int windowNumber) {
        // Built from the caller's window number, while saveEventsFile below writes into the
        // directory of the session's current record counter.
        String eventsPath = "/session/analytics/" + windowNumber + "/";
        ArrayList<AnalyticsEvent> result = new ArrayList<>();
        synchronized (EventTracker.class) {
            ArrayList<AnalyticsEvent> pendingEvents = new ArrayList<>(EventTracker.pendingEvents);
            EventTracker.pendingEvents = new ArrayList<>();

            // Runs even when nothing is pending, writing a file that holds an empty list.
            saveEventsFile("/analytics/", pendingEvents, sessionName);

            /**
             * Get all events from current window path and add current pending events
             */
            result = FileUtils.loadCachedEvents(sessionName, eventsPath);

            /**
             * Clear window path after
             */
            FileUtils.deleteFile(new File(FileUtils.getSessionPath(eventsPath, sessionName)));

            // Drained events are appended after the cached ones, and only events reporting
            // isCustomEvent survive the filter below.
            result.addAll(pendingEvents);
            ArrayList<AnalyticsEvent> finalResult = new ArrayList<>();
            for (AnalyticsEvent event : result) {
                if (event.isCustomEvent()) {
                    finalResult.add(event);
                }
            }

            return finalResult;
        }
    }

    public static void flushEvents() {
        // Early exit when nothing is queued; the copy itself is taken under the lock below.
        if (pendingEvents.isEmpty()) {
            return;
        }

        ArrayList<AnalyticsEvent> pendingEvents;
        synchronized (EventTracker.class) {
            pendingEvents = new ArrayList<>(EventTracker.pendingEvents);
            EventTracker.pendingEvents = new ArrayList<>();
        }

        if (LiveSessionManager.canRecord()) {
            saveEventsFile("/session/analytics/", pendingEvents, LiveSessionManager.getSession("").getSessionName());
        }

        // The returned path is the "/analytics/" file, which is the only one that may be uploaded
        // at once.
        String path = saveEventsFile("/analytics/", pendingEvents, LiveSessionManager.getSession("").getSessionName());

        // Uploads right away only while the current session is closing and analysis is allowed,
        // naming the batch by the record counter; otherwise the files wait for closeAndFlush.
        if (LiveSessionManager.getSession("").isClosing() && LiveSessionManager.canAnalyze()) {
            EventReporter.uploadEvents(
                    path,
                    null,
                    new EventBatch(pendingEvents),
                    false,
                    String.valueOf(LiveSessionManager.getRecordCounter())
            );
        }
    }

    public static void resumeWrites() {
        // Does not restart the flush timer; the next trackEventWithProperties call does that,
        // since flushExecutor is null by then.
        writesClosed = false;
    }

    public static void closeAndFlush(boolean closeWrites, boolean onlyCompose, String sessionName) {
        if (closeWrites) {
            writesClosed = true;

            if (flushExecutor != null) {
                // shutdown() stops the periodic task from running again, and nulling the field
                // lets scheduleFlush create a new executor after resumeWrites.
                flushExecutor.shutdown();
                flushExecutor = null;
            }
        }

        ArrayList<AnalyticsEvent> pendingEvents;
        synchronized (EventTracker.class) {
            pendingEvents = new ArrayList<>(EventTracker.pendingEvents);
            EventTracker.pendingEvents = new ArrayList<>();
        }


        // An empty drain writes nothing, but the cached windows below are still processed.
        if (!pendingEvents.isEmpty()) {
            if (LiveSessionManager.canRecord()) {

                saveEventsFile("/session/analytics/", pendingEvents, sessionName);
            }
            saveEventsFile("/analytics/", pendingEvents, sessionName);
        }

        // Lists the current session's window directories, found through
        // LiveSessionManager.getSessionName() rather than the sessionName argument used for saving
        // above.
        File path_analytics = new File(FileUtils.getSessionPath("/analytics/", LiveSessionManager.getSessionName()));
        File[] files = path_analytics.listFiles();
        // listFiles returns null when the directory does not exist, which leaves the loop with
        // zero passes.
        final int filesCount = files == null ? 0 : files.length;

        for (int i = 0; i < filesCount; i++) {
            // Each child directory is named after a record counter, as written by saveEventsFile.
            String windowPath = "/analytics/" + files[i].getName() + "/";
            ArrayList<AnalyticsEvent> prevEvents = FileUtils.loadCachedEvents(LiveSessionManager.getSessionName(), windowPath);
            final ArrayList<File> cachedEventsFiles = new ArrayList<>();
            Collections.addAll(cachedEventsFiles, files[i].listFiles());

            // With onlyCompose, pending events are only saved and nothing is uploaded.
            if (!onlyCompose && !prevEvents.isEmpty()) {
                String path = FileUtils.getSessionPath(windowPath, LiveSessionManager.getSessionName());

                for (File cachedEventsFile : cachedEventsFiles) {
                }

                // Windows without a recording, or any window while analysis is disallowed, stay on
                // disk untouched.
                if (!LiveSessionManager.hasRecording(files[i].getName()) || !LiveSessionManager.canAnalyze()) {

                } else {
                    // The window directory path goes to the uploader only when writes are being
                    // closed; otherwise null is passed along with the file list.
                    if (!closeWrites) path = null;
                    EventReporter.uploadEvents(
                            path,
                            cachedEventsFiles.toArray(new File[cachedEventsFiles.size()]),
                            new EventBatch(prevEvents), false,
                            files[i].getName()
                    );
                }
            }
        }
    }


    /**
     * Holds the class lock, so no drain can run between the directory deletions and the new empty
     * pending list; the flush timer keeps running.
     */
    public static synchronized void clearCache() {
        String path_analytics = FileUtils.getSessionPath("/analytics/", LiveSessionManager.getSessionName());
        String path_analytics_session = FileUtils.getSessionPath("/session/analytics/", LiveSessionManager.getSessionName());
        FileUtils.deleteDirectory(path_analytics);
        FileUtils.deleteDirectory(path_analytics_session);
        pendingEvents = new ArrayList<>();
    }

    /**
     * Called only from the synchronized trackEventWithProperties, so the null check and the
     * creation happen under the class lock.
     */
    private static void scheduleFlush() {
        if (flushExecutor != null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public final void run() {
                flushEvents();
            }
        };

        flushExecutor = new ScheduledThreadPoolExecutor(2);
        // First run after 20 s, then every 20 s; a fixed-rate task never overlaps itself, so a
        // slow flush delays the next run instead of running beside it.
        flushExecutor.scheduleAtFixedRate(
                task,
                flushIntervalMillis,
                flushIntervalMillis,
                TimeUnit.MILLISECONDS
        );
    }

    private static void flushIfFull() {
        // Strictly greater than 100, so the flush happens when the 101st event is queued.
        if (pendingEvents.size() > 100) {
            flushEvents();
        }
    }

    /**
     * Synchronized so two writers cannot pick the same index. The file name is the number of
     * entries already in the window directory followed by "_analytics_data": with two files
     * present, the new one is "2_analytics_data".
     */
    private static synchronized String saveEventsFile(@NonNull String type, ArrayList<AnalyticsEvent> events, String sessionName) {
        File windowFile = new File(
                FileUtils.getSessionPath(
                        type + LiveSessionManager.getSession(sessionName).getRecordCounter() + "/",
                        LiveSessionManager.getSession(sessionName).getSessionName()
                )
        );
        File[] list = windowFile.listFiles();
        final int listItems = list == null ? 0 : list.length;
        String path =
                FileUtils.getSessionPath(
                        type + LiveSessionManager.getSession(sessionName).getRecordCounter() + "/",
                        LiveSessionManager.getSession(sessionName).getSessionName()
                )
                        + listItems
                        + "_analytics_data";
        Gson gson = new Gson();
        FileUtils.writeFile(gson.toJson(events), path);

        return path;
    }

    /**
     * A null bundle gives null. A value that toJsonValue cannot convert comes back as null, and
     * org.json's put with a null value drops the key.
     */
    private static JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = null;
        if (bundle != null) {
            json = new JSONObject();

            for (String key : bundle.keySet()) {
                try {
                    json.put(key, toJsonValue(bundle.get(key)));
                } catch (JSONException e) {
                    //Do nothing.
                }
            }
        }

        return json;
    }

    /**
     * Returns the non-null input itself when the other is null; otherwise builds a new object.
     */
    private static JSONObject mergeJson(JSONObject first, JSONObject second, boolean firstHasPriority) {
        if (first == null) {
            return second;
        }

        if (second == null) {
            return first;
        }

        JSONObject result = new JSONObject();
        for (JSONObject json : new JSONObject[]{first, second}) {
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                // The first object's keys are added first, so with firstHasPriority the second
                // object's duplicates are skipped.
                if (firstHasPriority && result.has(key)) {
                    continue;
                }
                try {
                    result.put(key, json.get(key));
                } catch (JSONException e) {
                    //Do nothing.
                }
            }
        }

        return result;
    }

    /**
     * Changes the object in place and returns it. Values whose class is exactly JSONObject or
     * JSONArray are removed: {"a":1,"b":{"c":2}} becomes {"a":1}.
     */
    private static JSONObject sanitizeJson(JSONObject properties) {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            try {
                if (!properties.get(k).getClass().getName().equals(JSONObject.class.getName()) && !properties.get(k).getClass().getName().equals(JSONArray.class.getName())) {
                    //valid
                } else {
                    keys.remove();
                }
            } catch (JSONException e) {
                //Do nothing.
            }
        }
        return properties;
    }

    /**
     * Any exception while parsing the stored string leaves the cache null, so the next call tries
     * again.
     */
    private static void loadSessionProperties() {
        if (sessionProperties == null) {
            try {
                sessionProperties = new JSONObject(SdkSettings.getGlobalAnalyticsProps());
            } catch (Exception e) {
            }
        }
    }

    private static void loadUserProperties() {
        if (userProperties == null) {
            try {
                userProperties = new JSONObject(SdkSettings.getGlobalImmutableProps());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Requires sessionProperties to be non-null; every caller merges or checks it first.
     */
    private static void saveSessionProperties() {
        SdkSettings.setGlobalAnalyticsProps(sessionProperties.toString());
    }

    private static void saveUserProperties() {
        SdkSettings.setGlobalImmutableProps(userProperties.toString());
    }

    /**
     * Nulls become JSONObject.NULL, and JSON types, boxed primitives and strings pass through
     * unchanged. Collections, arrays and maps are converted recursively, and any other java.*
     * object becomes its toString() text. Anything else, or any exception, gives null.
     */
    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }

        if ((value instanceof JSONArray) || (value instanceof JSONObject)) {
            return value;
        }

        if (value.equals(JSONObject.NULL)) {
            return value;
        }
        try {
            if (value instanceof Collection) {
                return new JSONArray((Collection) value);
            } else if (value.getClass().isArray()) {
                return arrayToJson(value);
            } else if (value instanceof Map) {
                return new JSONObject((Map) value);
            } else if ((value instanceof Boolean)
                    || (value instanceof Byte)
                    || (value instanceof Character)
                    || (value instanceof Double)
                    || (value instanceof Float)
                    || (value instanceof Integer)
                    || (value instanceof Long)
                    || (value instanceof Short)
                    || (value instanceof String)) {
                return value;
            } else if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception e) {
            //Do nothing.
        }

        return null;
    }

    private static JSONArray arrayToJson(Object array)
            throws JSONException {
        JSONArray result = new JSONArray();
        // The isArray check repeats the one in toJsonValue, which is the only caller.
        if (!array.getClass().isArray()) {
            throw new JSONException("Not a primitive array: " + array.getClass());
        }
        int length = Array.getLength(array);
        // Reflection reads primitive and object arrays alike: int[]{1,2} becomes [1,2], with each
        // element converted through toJsonValue.
        for (int i = 0; i < length; ++i) {
            result.put(toJsonValue(Array.get(array, i)));
        }
        return result;
    }
}
