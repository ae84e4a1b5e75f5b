/*
 * Converts one session's captured events into times and coordinates that line up with the session
 * and its recorded video. The constructor stores the caller's event lists, fetches custom events
 * from EventTracker and runs normalize at once, mutating every passed-in event in place. Activity
 * and orientation times become relative to session_start, while selector, touch and keyboard times
 * become relative to videoStart after each event's orientation is looked up. Positions are scaled
 * from the last decor size in CaptureState to the VideoRecorder dimensions, with the ratio pair
 * swapped for landscape events.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

import com.cyvazo.sdk.smartlook.analytics.capture.CaptureState;
import com.cyvazo.sdk.smartlook.analytics.capture.view.VideoRecorder;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.settings.DeviceScreen;
import com.cyvazo.sdk.smartlook.settings.EventFormatter;
import com.cyvazo.sdk.smartlook.settings.Logger;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import java.util.ArrayList;

public class SessionNormalizer {

    private static final int PORTRAIT = 0;
    private static final int LANDSCAPE = 1;
    /**
     * These lists are the caller's own objects; running a second normalizer over the same lists
     * would subtract the time offsets and apply the scaling twice.
     */
    private ArrayList<MultiTouchEvent> multi_touches;
    private ArrayList<SelectorEvent> selector_events;
    private ArrayList<ActiveActivity> vc_appear_events;
    private ArrayList<KeyboardEvent> keyboard_events;
    private long session_duration;
    private long session_start;
    private ArrayList<OrientationEvent> orientation_events;
    private String sessionName;
    private ArrayList<AnalyticsEvent> custom_events;
    private int videoHeight;
    private int videoWidth;

    public SessionNormalizer(ArrayList<MultiTouchEvent> touchEvents, ArrayList<SelectorEvent> selectorEvents, ArrayList<ActiveActivity> vcAppearEvents, ArrayList<KeyboardEvent> keyboardEvents, long session_duration, long session_start, ArrayList<OrientationEvent> orientation_events, String sessionName, int maxCountOfCustomEvents, long videoStart) {
        this.multi_touches = touchEvents;
        this.selector_events = selectorEvents;
        this.vc_appear_events = vcAppearEvents;
        this.keyboard_events = keyboardEvents;
        this.session_duration = session_duration;
        this.session_start = session_start;
        this.orientation_events = orientation_events;
        this.sessionName = sessionName;
        // Custom events for this session name come from EventTracker, limited to
        // maxCountOfCustomEvents.
        this.custom_events = EventTracker.takeCustomEvents(sessionName, maxCountOfCustomEvents);
        this.videoHeight = SdkSettings.getSurfaceHeight();
        this.videoWidth = SdkSettings.getSurfaceWidth();

        // Normalization happens inside the constructor, so the getters only ever return rebased
        // values.
        normalize(videoStart);
    }

    private void normalize(long videoStart) {
        // Ratios are computed once from the current device orientation, the last decor size and
        // the recorder's video size, and shared by all events.
        ScaleRatios ratios = new ScaleRatios(DeviceScreen.getOrientation(), CaptureState.lastDecorSize.x, CaptureState.lastDecorSize.y, VideoRecorder.videoWidth, VideoRecorder.videoHeight);

        normalizeActiveActivities();

        normalizeSelectors(videoStart, ratios);

        normalizeMultitouch(videoStart, ratios);

        normalizeKeyboardEvent(videoStart, ratios);

        // Orientation times are rebased last because orientationAtTime, used by the three steps
        // above, compares them with event times that are still absolute.
        normalizeOrientationEvents();

        // Rebases the duration value on the session start, e.g. 15000 with a start of 10000
        // becomes 5000.
        session_duration = session_duration - session_start;
    }

    private void normalizeActiveActivities() {
        for (ActiveActivity event : this.vc_appear_events) {
            event.time = event.time - this.session_start;
        }
    }

    private void normalizeSelectors(long videoStart, ScaleRatios ratios) {
        for (SelectorEvent event : this.selector_events) {
            // Set orientation based on the event time
            int eventOrientation = orientationAtTime(event.time);

            // Convert the event time to be relative to the video start
            event.time = event.time - videoStart;

            // The orientation, 0 or 1, picks the portrait or the landscape ratio pair for this
            // event.
            normalizeViewFrame("NormalizeSelector", ratios.getRatioX(eventOrientation), ratios.getRatioY(eventOrientation), event.view_frame);
        }
    }

    private void normalizeMultitouch(long videoStart, ScaleRatios ratios) {
        for (MultiTouchEvent event : this.multi_touches) {
            int eventOrientation = orientationAtTime(event.time);

            event.time = event.time - videoStart;

            // Every point of the event is scaled with the same ratio pair, chosen by the event's
            // own timestamp.
            for (TouchPoint point : event.touches) {
                normalizeTouch("NormalizeTouch", ratios.getRatioX(eventOrientation), ratios.getRatioY(eventOrientation), point);
            }
        }
    }

    private void normalizeOrientationEvents() {
        for (OrientationEvent event : this.orientation_events) {
            event.time = event.time - this.session_start;
        }
    }

    private void normalizeKeyboardEvent(long videoStart, ScaleRatios ratios) {
        for (KeyboardEvent event : this.keyboard_events) {
            int eventOrientation = orientationAtTime(event.time);

            event.time = event.time - videoStart;

            normalizeViewFrame("NormalizeKeyboardEvent", ratios.getRatioX(eventOrientation), ratios.getRatioY(eventOrientation), event.frame);
        }

    }

    /**
     * Width and x use ratioX, height and y use ratioY, and the int cast truncates toward zero,
     * e.g. w 1080 at 0.5 gives 540 and x 101 at 0.5 gives 50.
     */
    private void normalizeViewFrame(String tag, float ratioX, float ratioY, Bounds frame) {
        Logger.log(tag, "Before: " + EventFormatter.format(frame));

        frame.w = (int) (frame.w * ratioX);
        frame.h = (int) (frame.h * ratioY);

        frame.x = (int) (frame.x * ratioX);
        frame.y = (int) (frame.y * ratioY);

        Logger.log(tag, "After: " + EventFormatter.format(frame));
    }

    private void normalizeTouch(String tag, float ratioX, float ratioY, TouchPoint touch) {
        Logger.log(tag, "Before: " + EventFormatter.format(touch));

        touch.x = (int) (touch.x * ratioX);
        touch.y = (int) (touch.y * ratioY);

        Logger.log(tag, "After: " + EventFormatter.format(touch));
    }

    /**
     * Assumes orientation_events is in ascending time order: it keeps the last event at or before
     * time and stops at the first later one, mapping any nonzero orientation to LANDSCAPE. With no
     * earlier event, including an empty list, the result is PORTRAIT. E.g. events at 100 with 0
     * and 200 with 1 give PORTRAIT for 150 and LANDSCAPE for 250.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    private int orientationAtTime(long time) {
        Integer result = null;

        for (OrientationEvent event : orientation_events) {
            if (event.time <= time)
                result = (event.orientation != 0) == true ? LANDSCAPE : PORTRAIT;
            else // Return latest orientation available
                return result != null ? result : PORTRAIT;
        }

        return result != null ? result : PORTRAIT;
    }

    public String getSessionName() {
        return this.sessionName;
    }

    public long getSession_duration() {
        return session_duration;
    }

    public long getSession_start() {
        return session_start;
    }


    /**
     * Holds screen-to-video ratios: index 0 is used for PORTRAIT events and index 1, the same two
     * values exchanged between x and y, for LANDSCAPE events.
     */
    final class ScaleRatios {
        private float[] ratioX = new float[2];
        private float[] ratioY = new float[2];

        public ScaleRatios(int deviceOrientation, float screenWidth, float screenHeight, int incomingVideoWidth, int incomingVideoHeight) {
            // Device orientation 0 or 1 divides video width by screen width; any other value pairs
            // video height with screen width instead. E.g. screen 1080x1920 and video 360x960 at
            // orientation 0 give 0.333 and 0.5 at index 0, and 0.5 and 0.333 at index 1.
            if (deviceOrientation == 1 || deviceOrientation == 0) {
                ratioX[0] = (float) incomingVideoWidth / screenWidth;
                ratioY[0] = (float) incomingVideoHeight / screenHeight;

                ratioX[1] = ratioY[0];
                ratioY[1] = ratioX[0];


            } else {
                ratioX[0] = (float) incomingVideoHeight / screenWidth;
                ratioY[0] = (float) incomingVideoWidth / screenHeight;

                ratioX[1] = ratioY[0];
                ratioY[1] = ratioX[0];
            }
        }

        /**
         * orientation must be 0 or 1, as orientationAtTime returns; any other index throws
         * ArrayIndexOutOfBoundsException.
         */
        public final float getRatioX(int orientation) {
            return ratioX[orientation];
        }

        public final float getRatioY(int orientation) {
            return ratioY[orientation];
        }
    }
}
