/*
 * Holds one current recording session and a map of ended ones as static state, and routes app
 * lifecycle callbacks, input events and server responses to the current SessionInstance.
 * startSession creates a session only if none exists; endSession moves it into the closed map
 * under its name, where getSession can still find it. Most methods do nothing or return a default
 * while no session is current, but a few accessors call through directly and need one. All state
 * is static, so every caller shares the same session.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.cyvazo.sdk.smartlook.model.RecordingInfo;
import com.cyvazo.sdk.smartlook.model.SdkConfig;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.analytics.events2.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class LiveSessionManager {
    /**
     * The one session that receives events; it is null before startSession and after endSession,
     * and every forwarding method below either checks it or relies on it being set.
     */
    private static SessionInstance currentSession;
    /**
     * Sessions ended by endSession, keyed by their session name; nothing in this class removes
     * entries, so hasUnsavedSessions stays true once any session has been ended.
     */
    private static HashMap<String, SessionInstance> closedSessions = new HashMap<>();

    // -- create new session if there is none
    public static void startSession() {
        // A session is created only when none is current, so repeated calls keep the existing
        // session and its buffered events; tracker writes are resumed before the new instance
        // starts.
        if (currentSession == null) {
            EventTracker.resumeWrites();

            currentSession = new SessionInstance(false);
            currentSession.startSession();
        }
    }

    public static void onActivityStarted(Activity activity) {
        // Callbacks arriving while no session is current are dropped, so events before
        // startSession or after endSession are not stored anywhere.
        if (currentSession == null) return;
        currentSession.activityStarted(activity);
    }

    public static void onActivityStopped(Activity activity) {
        if (currentSession == null) return;
        currentSession.activityStopped(activity);
    }

    public static void onFragmentStarted(String name) {
        if (currentSession == null) return;
        currentSession.fragmentStarted(name);
    }

    public static void onFragmentStopped(String name) {
        if (currentSession == null) return;
        currentSession.fragmentStopped(name);
    }

    public static void onActivityOrientation(Activity activity) {
        if (currentSession == null) return;
        currentSession.addOrientationEvent(activity, System.currentTimeMillis());
    }

    // add selector event
    public static void addSelector(final SelectorEvent selector) {
        if (currentSession == null) return;
        currentSession.addSelector(selector);
    }

    // add multitouch event
    public static void addMultitouch(final MultiTouchEvent multitouch) {
        if (currentSession == null) return;
        currentSession.addMultitouch(multitouch);
    }

    public static void addKeyboardEvent(final KeyboardEvent keyboardEvent) {
        if (currentSession == null) return;
        currentSession.addKeyboardEvent(keyboardEvent);
    }

    public static void addSensitiveView(final View sensitiveView) {
        if (currentSession == null) return;
        currentSession.addSensitiveView(sensitiveView);
    }

    // saves the data during a session
    public static void saveSession(final boolean closing) {
        if (currentSession == null) return;
        currentSession.saveSession(closing);
    }

    /**
     * A current session counts as unsaved only after saveSession(true) has flagged it as closing.
     */
    public static boolean hasUnsavedSessions(){
        // With no session running, only the closed sessions are considered.
        return (currentSession != null && currentSession.isClosing()) || closedSessions.size() > 0;
    }

    // ends current session and keeps it among the closed sessions
    public static void endSession() {
        // Expects a current session, since its name is read here; the instance is kept so later
        // getSession calls with that name still reach its responses and counters.
        closedSessions.put(currentSession.getSessionName(), currentSession);
        currentSession = null;
    }

    // returns the closed session of this name, else the current one
    public static SessionInstance getSession(String name){

        // A closed session takes priority over the current one; e.g. after endSession on session A
        // and startSession for B, getSession with A's name returns A, while any other name returns
        // B, or null if none is current.
        SessionInstance closed = closedSessions.get(name);
        if (closed != null ) {
            return closed;
        } else {
            return currentSession;
        }
    }

    /**
     * True when a session is current or when a closed session is stored under the empty name.
     */
    public static boolean hasSession() {return getSession("")!=null;}

    /**
     * Unlike the guarded methods, this and the other unguarded accessors below call the current
     * session directly, so startSession must have run and endSession must not have followed.
     */
    public static int getOrientationDegrees(){return currentSession.getOrientationDegrees();}

    // wrapping start time to avoid NPE
    public static long getStartTime() {
        return currentSession == null ? 0 : currentSession.getStartTime();
    }

    public static ArrayList<WeakReference<View>> getSensitiveViews() {return currentSession.getSensitiveViews();}

    public static String getSessionName() {
        // Returns an empty name rather than null when no session is current.
        return currentSession == null ? "" : currentSession.getSessionName();
    }

    public static View getRootView() { return currentSession.getRootView(); }

    public static Activity getActivity() {return currentSession.getActivity();}

    public static void checkSessionVideo(final String name) {

        currentSession.checkSessionVideo(name);

    }

    public static void setInitUserResponse(final @NonNull SdkConfig response){
        if (currentSession == null) return;
        currentSession.setInitUserResponse(response);
    }

    public static SdkConfig getInitUserResponse(){
        // Null here means either that no session is current or that the session has not received
        // its configuration yet.
        return currentSession == null ? null : currentSession.getInitUserResponse();
    }

    public static void setRecordingResponse(final @NonNull RecordingInfo response, final String slot) {
        if (currentSession == null) return;
        currentSession.setRecordingResponse(response, slot);
    }

    public static RecordingInfo getRecordingResponse(final String slot) {
        return currentSession == null ? null : currentSession.getRecordingResponse(slot);
    }

    public static String getRecordingSid() {
        return currentSession == null ? null : currentSession.getRecordingSid();
    }

    public static boolean canRecord() {
        // Without a session nothing may be recorded or analyzed, whereas a session without
        // configuration allows both.
        return currentSession == null ? false : currentSession.canRecord();
    }

    public static boolean canAnalyze() {
        return currentSession == null ? false : currentSession.canAnalyze();
    }

    public static boolean hasCurrentRecording() {
       return currentSession == null ? false : currentSession.hasCurrentRecording();
    }

    public static boolean hasRecording(final String slot) {
        return currentSession == null ? false : currentSession.hasRecording(slot);
    }

    //checks if recording is recorded, but not transmitted
    public static boolean isRecordingReadyAt(final int slot) {
        // Same precondition as the other unguarded accessors: a current session must exist.
        return currentSession.isRecordingReadyAt(slot);
    }

    //checks if recording is still pending
    public static boolean isRecordingPendingAt(final int slot) {
        return currentSession.isRecordingPendingAt(slot);
    }

    public static int getRecordCounter() {return currentSession.getRecordCounter(); }

    public static void ensureVideoCheck() {
        if (currentSession == null) return;
        // Sets the video start only on the first call after the session is created or after each
        // non-closing save resets it.
        currentSession.markVideoStart();
    }

    public static void focusGained(final SelectorEvent event) {
        if (currentSession == null) return;
        currentSession.focusGained(event);
    }

    public static void focusLost(final SelectorEvent event) {
        if (currentSession == null) return;
        currentSession.focusLost(event);
    }
}
