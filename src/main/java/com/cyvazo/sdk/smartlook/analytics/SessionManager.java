/*
 * Static coordinator that works through the sessions stored under the app's files directory, one
 * at a time. loadSessions queues every saved session except the live one and starts the first.
 * Each SessionStore, once it has uploaded or discarded its data, deletes its folder and calls
 * processNextSession to start the next. The other methods forward to the current store; most do
 * nothing when there is none, but finishSession and getRecordingSid require one.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.support.annotation.NonNull;

import com.cyvazo.sdk.smartlook.model.RecordingInfo;
import com.cyvazo.sdk.smartlook.model.SdkConfig;
import com.cyvazo.sdk.smartlook.settings.ContextHolder;

import java.io.File;
import java.util.ArrayList;

public final class SessionManager {

    private static SessionStore currentSession;
    private static ArrayList<String> sessionQueue;
    /**
     * Makes loadSessions scan the directory only once while this class stays loaded; later calls
     * return immediately.
     */
    private static boolean loaded;

    public static void loadSessions() {
        if (loaded) return;
        loaded = true;

        // Each folder directly under files/sessions/ is one stored session, and its folder name is
        // used as the session id.
        String pathNames = ContextHolder.getContext().getFilesDir() + "/sessions/";
        File cacheDir = new File(pathNames);

        // If the folder is missing or cannot be listed, sessionQueue stays as it was, null on the
        // first call.
        if (cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                sessionQueue = new ArrayList<>();
                for (File file : files) {
                    // Skips the folder named by LiveSessionManager.getSessionName(), so that session
                    // is never queued here.
                    if (!file.getName().equals(LiveSessionManager.getSessionName()))
                        sessionQueue.add(file.getName());
                }
            }
        }

        // Runs even when nothing was found; with a null or empty queue it does nothing.
        processNextSession();
    }

    public static void processNextSession() {
        // Removes from the front, so sessions start in listFiles order, which the file system does
        // not promise to be sorted.
        if (sessionQueue != null && sessionQueue.size() > 0)
            startSession(sessionQueue.remove(0));
    }

    private static void startSession(@NonNull String sessionId) {
        // Replaces any previous store, and the old one is dropped without being finished.
        // Constructing the store reloads its cache before start runs.
        currentSession = new SessionStore(sessionId);
        currentSession.start();
    }

    public static void processNext() {
        processNextSession();
    }

    /**
     * Requires a current session. When true, uploadVideo runs and falls back to analytics if video
     * cannot be sent. Otherwise the video frames are deleted and only analytics are sent.
     */
    public static void finishSession(boolean recording) {
        if (recording) {
            currentSession.uploadVideo();
        } else {
            currentSession.deleteVideoImages();
            currentSession.uploadAnalytics();
        }
    }

    /**
     * A true flag deletes the stored session and moves on to the next one; false resumes its video
     * upload.
     */
    public static void resumeSession(boolean currentlyRecording) {
        if (currentSession == null) {
            return;
        }

        if (currentlyRecording) {
            currentSession.deleteSession();
        } else {
            currentSession.uploadVideo();
        }
    }

    public static void flushAnalytics() {
        if (currentSession == null) return;
        currentSession.uploadAnalytics();
    }

    public static void saveSessionSettings(@NonNull SdkConfig settings) {
        if (currentSession == null) return;
        currentSession.saveSessionSettings(settings);
    }

    public static void saveRecordingInfo(@NonNull RecordingInfo recordingInfo, String dirId) {
        if (currentSession == null) return;
        currentSession.saveRecordingInfo(recordingInfo, dirId);
    }

    public static SdkConfig getSessionSettings() {
        if (currentSession == null) return null;
        return currentSession.getSessionSettings();
    }

    public static RecordingInfo getRecordingInfo(String uuid) {
        if (currentSession == null) return null;
        return currentSession.getRecordingInfo(uuid);
    }

    /**
     * Requires a current session. Returns null until saveRecordingInfo has run on that store.
     */
    public static String getRecordingSid() {
        return currentSession.getRecordingSid();
    }
}
