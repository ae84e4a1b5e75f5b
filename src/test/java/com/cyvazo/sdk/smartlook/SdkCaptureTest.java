/*
 * Runs the SDK's capture path end to end under Robolectric against the local SdkServer. The test
 * registers capture callbacks, starts a session, shows PlayerScreen and waits until the window's
 * touch hook and at least two frame files exist. It then taps the button and stops the activity.
 * The assertions expect one /write upload carrying an MP4 and the touch data, and an events batch
 * with the same rid. They also expect the session's frame folder to be deleted afterwards.
 * SdkHarness resets the SDK's static state before and after the test.
 */
package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvazo.sdk.server.SdkServer;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.analytics.capture.CaptureState;
import com.cyvazo.sdk.smartlook.analytics.capture.touch.window.TouchWindowCallback;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkCaptureTest {

    /**
     * This is a single 200 by 120 button that counts its clicks. SdkHarness.startSessionOnScreen
     * also shows this screen.
     */
    public static class PlayerScreen extends Activity {
        int clicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            Button play = new Button(this);
            play.setText("Play");
            play.setOnClickListener(v -> clicks++);
            layout.addView(play, new LinearLayout.LayoutParams(200, 120));
            setContentView(layout);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is started before the reset so that the SDK's manager property already points
        // at it. Storage is registered because the SDK keeps nothing without free space.
        SdkHarness.startServer();
        SdkHarness.resetSdk();
        SdkHarness.giveStorage();
    }

    /** Stops the SDK's executors, so nothing of it runs on into other tests. */
    @After
    public void tearDown() {
        SdkHarness.resetSdk();
    }

    @Test
    public void activityScreenAndTouchesReachTheWriterAsARecording() throws Exception {
        // The callbacks are registered before the activity is built, so the activity's creation
        // passes through them.
        CaptureState.registerActivityCallbacks();
        SdkHarness.startSession();
        ActivityController<PlayerScreen> controller = Robolectric.buildActivity(PlayerScreen.class).setup();
        PlayerScreen activity = controller.get();
        // The tap must wait until the window callback is a TouchWindowCallback, or the SDK would
        // not see it.
        SdkHarness.await("touch hook", () -> activity.getWindow().getCallback() instanceof TouchWindowCallback);
        // The folder name "0" matches the record_key "0" that the session data is expected to
        // carry.
        File frames = new File(activity.getFilesDir(), "sessions/" + LiveSessionManager.getSessionName() + "/video_images/0");
        SdkHarness.await("frames", () -> frames.list() != null && frames.list().length >= 2);

        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // An ACTION_DOWN and an ACTION_UP at the same point 50 ms apart make a click. The click is
        // posted to the main looper, so idling it below is what runs the listener.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.clicks);

        // Leaving the app ends the session: its events and its recording go to the writer.
        controller.pause().stop();
        // Stopping the only activity ends the session. The upload is awaited because it is sent
        // asynchronously.
        SdkHarness.await("recording upload", () -> !SdkServer.received("/write").isEmpty());
        SdkServer.Received write = SdkServer.received("/write").get(0);
        assertEquals("local", write.query.get("group"));
        assertEquals(SdkSettings.getSdkVid(), write.query.get("vid"));
        assertTrue(Long.parseLong(write.query.get("duration")) > 0);
        // The video: an MP4 of the captured JPEG frames.
        assertTrue(write.body.contains("name=\"video_data\"; filename=\"session_record.mp4\""));
        // The body is cut at the ftypisom tag so that the box positions below are measured within
        // the MP4.
        String video = write.body.substring(write.body.indexOf("ftypisom"));
        assertTrue(video.indexOf("mdat") < video.indexOf("moov"));
        // With limit -1 the split keeps trailing empty pieces, so the piece count minus one equals
        // the number of times the marker sequence occurs. There must be at least two, one for each
        // frame.
        assertTrue(video.split("\u00ff\u00d8\u00ff", -1).length - 1 >= 2);
        // The session data: the tap, scaled to the video's size, and the button it hit.
        assertTrue(write.body.contains("\"multi_touches\":[{"));
        // The tap at (50, 50) in the view appears as (20, 20) in the recording, a scale of 0.4
        // here.
        assertTrue(write.body.contains("\"touches\":[{\"x\":20,\"y\":20,\"id\":0}]"));
        assertTrue(write.body.contains("\"vc_class_name\":\"PlayerScreen\",\"instance_class_name\":\"Button\""));
        assertTrue(write.body.contains("{\"record_key\":\"0\""));

        SdkServer.Received events = SdkServer.received("/rec/events/android").get(0);
        // The shared rid ties the event batch to the recording.
        assertEquals(write.query.get("rid"), events.query.get("rid"));
        assertEquals("local-project", events.query.get("pid"));
        assertTrue(events.body.contains("\"type\":\"url\""));
        assertTrue(events.body.contains("\"type\":\"click\""));
        assertTrue(events.body.contains("\"type\":\"url_exit\""));
        // The frame folder disappearing shows that the uploaded files were cleaned up.
        SdkHarness.await("files removed after upload", () -> !frames.exists());
    }
}
