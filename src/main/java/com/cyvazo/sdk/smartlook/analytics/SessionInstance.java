/*
 * Collects one user session's screen, touch, keyboard, focus and orientation events in memory and
 * writes them out in numbered parts. Each saveSession serializes the buffers through
 * SessionNormalizer into its own part folder, advances recordCounter and, unless closing, clears
 * the buffers for the next part. The server configuration and per-part recording responses are
 * written next to the parts and decide which part SessionStorage is asked for next and which
 * finished recordings are uploaded. canRecord and canAnalyze combine that configuration with
 * device checks. startSession must run first to set the start time and reset storage.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.View;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.network.EventReporter;
import com.cyvazo.sdk.smartlook.network.SessionStorage;
import com.cyvazo.sdk.smartlook.model.RecordingInfo;
import com.cyvazo.sdk.smartlook.model.SdkConfig;
import com.cyvazo.sdk.smartlook.analytics.capture.display.DisplayCapture;
import com.cyvazo.sdk.smartlook.analytics.capture.view.VideoRecorder;
import com.cyvazo.sdk.smartlook.analytics.capture.view.ViewHitTester;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.analytics.events2.ActiveActivity;
import com.cyvazo.sdk.smartlook.analytics.events2.ActivityState;
import com.cyvazo.sdk.smartlook.analytics.events2.KeyboardEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.OrientationEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.SessionNormalizer;
import com.cyvazo.sdk.smartlook.analytics.events2.ViewControllerType;
import com.cyvazo.sdk.smartlook.settings.EventFormatter;
import com.cyvazo.sdk.smartlook.settings.FileUtils;
import com.cyvazo.sdk.smartlook.settings.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionInstance  {
    /**
     * Screen start and stop records, appended in call order; this and the other event buffers are
     * replaced with empty lists after each non-closing save.
     */
    private ArrayList<ActiveActivity> activeActivities;
    private ArrayList<SelectorEvent> selectors;
    private ArrayList<KeyboardEvent> keyboardEvents;
    private ArrayList<MultiTouchEvent> multitouches;
    private ArrayList<OrientationEvent> orientationEvents;
    private WeakReference<Activity> weakActivity;
    private ArrayList<WeakReference<View>> sensitiveViews;
    /**
     * Start of the current part in milliseconds; 0 means startSession has not run yet and gates
     * its one-time setup.
     */
    private long start ;
    /**
     * Stays 0 until markVideoStart runs, and is reset to 0 after each non-closing save.
     */
    private long videoStart ;
    /**
     * Time of the last focusGained, which focusLost subtracts to get the focus duration.
     */
    private long focusStart;
    private String sessionName;
    private SdkConfig initUserResponse;
    /**
     * Recording responses per part, keyed by the part number as a decimal string such as "0" or
     * "1".
     */
    private HashMap<String, RecordingInfo> initRecordingResponse;
    private String recordingSid;
    private boolean isClosing;
    /**
     * Number of parts saved so far, which is also the index of the part now being collected.
     */
    private int recordCounter;
    private boolean isBackgroundSession;
    /**
     * Last start time per screen name; a later start of the same name overwrites the earlier one.
     */
    private HashMap<String, Long> screenStartTimes;


    public SessionInstance(final boolean _isBackground) {

        this.activeActivities = new ArrayList<>();
        this.selectors = new ArrayList<>();
        this.keyboardEvents = new ArrayList<>();
        this.multitouches = new ArrayList<>();
        this.orientationEvents = new ArrayList<>();
        this.weakActivity = null;

        this.sensitiveViews = new ArrayList<>();
        this.start = 0;
        this.videoStart = 0;
        this.focusStart = 0;
        // The name picks the session's storage folders and is the key under which
        // LiveSessionManager keeps it once ended.
        this.sessionName = FileUtils.randomUpperAlphanumeric(18);

        this.initRecordingResponse = new HashMap<>();
        this.recordingSid = null;

        this.isClosing = false;

        this.recordCounter = 0;
        this.isBackgroundSession = _isBackground;

        this.screenStartTimes = new HashMap<>();

    }

    // -- start the session once and reset storage
    public final void startSession() {
        long startTimeStamp = System.currentTimeMillis();
        // The check on start makes the storage reset happen once per instance; saveSession sets
        // start again, so calls after a save do nothing.
        if (this.start == 0) {
            //reset session storage for this session
            SessionStorage.initialize(false);

            //Srovnat screentimes
            this.screenStartTimes = new HashMap<>();
            this.start = startTimeStamp;
        }
    }


    public final void activityStarted(final Activity activity) {
        final long timestamp = System.currentTimeMillis();
        final String name = ViewHitTester.getActivityName(activity);

        screenStartTimes.put(name, timestamp);

        ActiveActivity activity_event = new ActiveActivity(timestamp, name, ViewControllerType.activity, ActivityState.start, -1);
        this.activeActivities.add(activity_event);

        EventTracker.trackView("Screen", activity_event.id, name, ViewControllerType.activity);

        this.weakActivity = new WeakReference<>(activity);

        // The orientation is logged with the same timestamp as the screen start.
        this.addOrientationEvent(activity, timestamp);
    }

    public final void activityStopped(final Activity activity) {
        final long timestamp = System.currentTimeMillis();
        final String name = ViewHitTester.getActivityName(activity);

        long elapsed = 0;
        try {
            // If no start was recorded for this name, unboxing the missing value throws, which is
            // caught so elapsed stays 0.
            elapsed = screenStartTimes.get(name);
        } catch (NullPointerException ne) {
            //Ignore, just marked as negative screen engagement
        }
        // Example: a screen started at 10000 and stopped at 13500 gives 3500 ms; without a
        // recorded start the duration is -1.
        long duration = elapsed != 0 ? timestamp - elapsed : -1;

        ActiveActivity activity_event = new ActiveActivity(timestamp, name, ViewControllerType.activity, ActivityState.stop, duration);
        this.activeActivities.add(activity_event);

        EventTracker.trackTimedView("Screen", activity_event.id, name, ViewControllerType.activity, duration);
    }

    public final void fragmentStarted(final String name) {

        final long timestamp = System.currentTimeMillis();

        screenStartTimes.put(name, timestamp);

        ActiveActivity active = new ActiveActivity(timestamp, name, ViewControllerType.fragment, ActivityState.start, -1);
        this.activeActivities.add(active);

        EventTracker.trackView("Screen", active.id, name, ViewControllerType.fragment);
    }

    public final void fragmentStopped(final String name) {

        final long timestamp = System.currentTimeMillis();

        long elapsed = 0;

        try {
            elapsed = screenStartTimes.get(name);
        } catch (NullPointerException ne) {
          // just nothing here
        }
        // Same rule as activityStopped: a stop without a recorded start reports a duration of -1.
        long duration = elapsed != 0 ? timestamp - elapsed : -1;

        ActiveActivity active = new ActiveActivity(timestamp, name, ViewControllerType.fragment, ActivityState.stop, duration);
        this.activeActivities.add(active);

        EventTracker.trackTimedView("Screen", active.id, name, ViewControllerType.fragment, duration);
    }

    public final long getStartTime() {
        return start;
    }


    // log changes of orientation events (0 portrait, 1 left landscape, 3 right landscape)
    public final void addOrientationEvent(final Activity activity, final long timestamp) {
        int orientation = 0;
        // Only 90 and 270 degree rotations map to nonzero codes; 0 and 180 degree rotations both
        // store 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                orientation = 1;
                break;
            case Surface.ROTATION_270:
                orientation = 3;
                break;
            default:
                break;
        }

        // Consecutive duplicates are skipped so the list holds only changes; e.g. rotations 0, 0,
        // 90 store codes 0 then 1.
        if (this.orientationEvents.size() == 0 || this.orientationEvents.get(this.orientationEvents.size() - 1).orientation != orientation) {
            orientationEvents.add(new OrientationEvent(timestamp, orientation));
        }
    }


    // add selector event
    public final void addSelector(final SelectorEvent selector) {
        this.selectors.add(selector);
    }

    // add selector event
    public final void focusGained(final SelectorEvent selector) {
        // Overwrites any earlier focus start, so only the most recent focus is timed.
        this.focusStart = System.currentTimeMillis();
        Logger.log("FocusSelector", "Focus gained: "+ EventFormatter.format(selector), new Object[0]);
        this.selectors.add(selector);
    }

    public final void focusLost(final SelectorEvent selector) {
        // Duration runs from the most recent focusGained; without a prior focusGained, focusStart
        // is 0 and the duration equals the current time in milliseconds.
        selector.duration = System.currentTimeMillis() - this.focusStart;
        Logger.log("FocusSelector", "Focus lost: "+ EventFormatter.format(selector), new Object[0]);
        this.selectors.add(selector);

        try {
            Gson gson = new Gson();
            // The selector goes through Gson to a JSONObject for the tracker; a JSON failure skips
            // only the tracking call, since the selector is already buffered.
            String jsonTouchEvent = gson.toJson(selector);
            EventTracker.trackState("Selector", "focus", new JSONObject(jsonTouchEvent));

        } catch (JSONException e) {

        }
    }


    // add multitouch event
    public final void addMultitouch(final MultiTouchEvent multitouch) {
        this.multitouches.add(multitouch);
    }

    public final void addKeyboardEvent(final KeyboardEvent keyboardEvent) {
        this.keyboardEvents.add(keyboardEvent);
    }

    public final void addSensitiveView(final View sensitiveView) {
        this.sensitiveViews.add(new WeakReference<View>(sensitiveView));
    }

    /**
     * Returns the live list; entries whose views have been collected yield null from get().
     */
    public final ArrayList<WeakReference<View>> getSensitiveViews() {
        return sensitiveViews;
    }


    public final int getOrientationDegrees() {
        // Expects at least one orientation event, which activityStarted or onActivityOrientation
        // supply; with an empty list the index is -1 and the call throws.
        final int orientation = this.orientationEvents.get(this.orientationEvents.size() - 1).orientation;

        int ratio = 0;
        // Maps stored codes back to degrees: 1 to 90, 2 to 180, 3 to 270 and anything else to 0.
        switch (orientation) {
            case 1:
                ratio = 90;
                break;
            case 2:
                ratio = 180;
                break;
            case 3:
                ratio = 270;
                break;
            default:
                break;
        }
        return ratio;
    }


    // saves the data during a session
    public final void saveSession(final boolean closing) {

        // Snapshot of the current part, stamped with the present time as its end along with the
        // part number and video start.
        SessionNormalizer normalizedSession = new SessionNormalizer(
                this.multitouches,
                this.selectors,
                this.activeActivities,
                this.keyboardEvents,
                System.currentTimeMillis(),
                this.start,
                this.orientationEvents,
                this.sessionName,
                this.recordCounter,
                this.videoStart);

        // Each part gets its own folder, e.g. the first save writes /session/0/session.txt and the
        // next one /session/1/session.txt.
        final String folderName = "/session/" + recordCounter + "/";

        File outputFile = new File(FileUtils.getSessionPath(folderName, sessionName));
        StringBuilder debugMessage = new StringBuilder(" : saving session to : ");
        debugMessage.append(outputFile.getPath());


        Gson gson = new Gson();
        String normalizedFolder =  FileUtils.getSessionPath(folderName, sessionName);
        FileUtils.writeFile(gson.toJson(normalizedSession), normalizedFolder + "session.txt");

        debugMessage = new StringBuilder(" : serialized data : ");
        debugMessage.append(gson.toJson(normalizedSession));

        // The counter advances before the closing check, so a closing save also counts as a
        // finished part.
        recordCounter += 1;

        // A closing save leaves every buffer and start time as they are and only raises the flag
        // read by hasUnsavedSessions.
        if (closing) {
            this.isClosing = true;
            return;
        }

        // if already initialized with a response, check the video images
        if (initUserResponse != null)
            checkVideoImages();

        // The next part starts now; its buffers begin empty and its video start waits for
        // markVideoStart again.
        this.start = System.currentTimeMillis();
        this.videoStart = 0;

        this.activeActivities = new ArrayList<>();
        this.selectors = new ArrayList<>();
        this.keyboardEvents = new ArrayList<>();
        this.multitouches = new ArrayList<>();

        // keep only the last orientation for the next part
        if (this.orientationEvents.size() > 0) {
            // The last orientation carries over with its time moved to the new start, so
            // getOrientationDegrees keeps working and the next part records its initial
            // orientation.
            OrientationEvent lastOrientation = this.orientationEvents.get(this.orientationEvents.size() - 1);
            this.orientationEvents = new ArrayList<>();
            //renew event time, keep orientation
            lastOrientation.time = this.start;
            this.orientationEvents.add(lastOrientation);
        }

    }

    public final boolean isClosing(){
        return this.isClosing;
    }


    public final void checkSessionVideo(final String Name) {
        // Without configuration, storage is reset instead of checking images; the name argument is
        // not used.
        if (this.initUserResponse == null) {
            SessionStorage.initialize(false);
            return;
        }

        this.checkVideoImages();
    }


    // reports the first slot that has no recording response yet
    private void checkVideoImages() {

        // Slots run from 0 up to and including recordCounter, so the part still being collected is
        // checked too; e.g. with counter 2 and a response only for "0", slot "1" is requested.
        for (int i = 0; i <= this.recordCounter; i++) {
            String slot = String.valueOf(i);
            if (this.initRecordingResponse.get(slot) == null) {
                SessionStorage.findSession(false, slot);
                return;
            }
        }

    }


    public final void setInitUserResponse(final @NonNull SdkConfig response) {

        this.initUserResponse = response;

        Gson gson = new Gson();
        // The configuration is written to session_init_info.txt under the session's settings
        // folder before the analytics check, which clears the event cache when analytics is not
        // allowed.
        String responseDataFolder =  FileUtils.getSessionPath("/session_setting/", sessionName);
        FileUtils.writeFile(gson.toJson(response), responseDataFolder + "session_init_info.txt");
        ensureAnalyticsInit();
    }

    public final SdkConfig getInitUserResponse(){return this.initUserResponse;}

    public final void setRecordingResponse(final @NonNull RecordingInfo response, final String slot) {
        this.initRecordingResponse.put(slot, response);
        // The latest response's sid becomes the session's recording sid, whatever its slot.
        this.recordingSid = response.getSid();

        Gson gson = new Gson();
        String responseDataFolder =  FileUtils.getSessionPath("/session_setting/"+slot+"/", sessionName);
        FileUtils.writeFile(gson.toJson(response), responseDataFolder + "session_recording_info.txt");

        // The slot must parse as a decimal number; a slot below recordCounter belongs to an
        // already saved part, and its recording is uploaded only when that part's video folder
        // already holds config_duration.txt.
        if (Integer.valueOf(slot) < this.recordCounter) {
            final String priorFolder = FileUtils.getSessionPath("/video_images/" + slot + "/", sessionName);
            if (FileUtils.readFile( priorFolder + "config_duration.txt") != null)
                EventReporter.uploadRecording(sessionName, false, slot);

        }

        // Then asks for the next slot still lacking a response.
        this.checkVideoImages();
    }

    public final RecordingInfo getRecordingResponse(final String slot){
        return this.initRecordingResponse.get(slot);
    }

    public final String getRecordingSid() { return this.recordingSid; }

    private void ensureRecordingInit(){
        if(!this.canRecord()) {
            VideoRecorder.stopRecording();
            VideoRecorder.deleteVideoImages( this.sessionName);
        }
    }

    private void ensureAnalyticsInit(){
        if(!this.canAnalyze()){
            EventTracker.clearCache();
        }
    }

    public final boolean canRecord() {

        // response is not available
        boolean backend_recording = this.initUserResponse == null ? true : this.initUserResponse.isRecordingAllowed();

        // Also needs API level 18 or later, enough free storage and a display from DisplayCapture.
        return backend_recording && Build.VERSION.SDK_INT >= 18 && FileUtils.hasEnoughStorage() && DisplayCapture.getDisplays(1) != null;
    }

    public final boolean canAnalyze() {
        // response is not available
        boolean backend_analytics = this.initUserResponse == null ? true : this.initUserResponse.isAnalyticsAllowed();

        return backend_analytics && FileUtils.hasEnoughStorage();
    }


    public final boolean hasCurrentRecording() {
        // These checks report false until configuration arrives, even if recording responses are
        // already stored.
        return this.initUserResponse == null ? false : this.initRecordingResponse.get(String.valueOf(recordCounter)) != null;
    }

    public final boolean hasRecordingAt(final int slot) {
        return this.initUserResponse == null ? false : this.initRecordingResponse.get(String.valueOf(slot)) != null;
    }

    public final boolean hasRecording(final String slot) {
        return this.initUserResponse == null ? false : this.initRecordingResponse.get(slot) != null;
    }

    //checks if recording is recorded, but not transmitted
    public final boolean isRecordingReadyAt(final int slot) {
        // Ready and pending split slots that have a response by whether recording is possible
        // right now.
        return hasRecordingAt(slot) && canRecord();
    }

    //checks if recording is still pending
    public final boolean isRecordingPendingAt(final int slot) {
        return hasRecordingAt(slot) && !canRecord();
    }


    public final int getRecordCounter() {
        return this.recordCounter;
    }



    public final boolean isBackgroundSession() {
        return this.isBackgroundSession;
    }


    /**
     * Marks the video start time once.
     */
    public final void markVideoStart(){
        // Only the first call after creation or after a save sets the time.
        if(this.videoStart == 0)
            this.videoStart = System.currentTimeMillis();
    }

    public final String getSessionName(){
        return sessionName;
    }

    public final View getRootView() {
        // Needs activityStarted to have set the activity, and that activity to still be reachable
        // and have a created decor view.
        return this.weakActivity.get().getWindow().peekDecorView().getRootView();
    }

    public final Activity getActivity() {
        // Null before any activity has started or after the activity has been garbage collected.
        return this.weakActivity == null ? null : this.weakActivity.get();
    }


    @Override
    public final String toString() {
        return "SessionInstance{" +
                "activeActivities=" + activeActivities +
                ", selectors=" + selectors +
                ", keyboard_events" + keyboardEvents +
                ", multitouches=" + multitouches +
                ", orientation_events=" + orientationEvents +
                ", weakActivity=" + weakActivity +
                ", sensitiveViews=" + sensitiveViews +
                ", sessionName='" + sessionName + '\'' +
                ", start=" + start +
                ", videoStart=" + videoStart +
                ", initUserResponse=" + initUserResponse +
                ", initRecordingResponse=" + initRecordingResponse +
                ", isClosing=" + isClosing +
                ", recordCounter=" + recordCounter +
                ", isBackgroundSession=" + isBackgroundSession +
                '}';
    }
}
