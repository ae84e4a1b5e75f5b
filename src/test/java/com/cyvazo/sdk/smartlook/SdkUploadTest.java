/*
 * Tests that a session stored by an earlier run is sent at the next start. A session is shown, an
 * event is tracked, and the session is ended with upload(true), which keeps its folder on disk and
 * sends nothing. resetSdk then clears the SDK's statics as a new process would start.
 * SessionManager.loadSessions is expected to upload the stored session and delete its folder. When
 * the server forbids mobile data, the stored session must stay on a mobile network and go once
 * Wi-Fi is active.
 */
package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cyvazo.sdk.server.SdkServer;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.settings.SessionUploader;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sessions stored by an earlier run are uploaded at the next start. */
@RunWith(RobolectricTestRunner.class)
public class SdkUploadTest {

    @Before
    public void setUp() throws Exception {
        SdkHarness.startServer();
        SdkHarness.resetSdk();
        SdkHarness.giveStorage();
    }

    /** Stops the SDK's executors, so nothing of it runs on into other tests. */
    @After
    public void tearDown() {
        SdkHarness.resetSdk();
    }

    /** Ends the session keeping its completed files only, as the app does when it goes away; nothing is sent. */
    private static File storeSession() {
        // The name is read before the session is ended, since it identifies the folder to return.
        String name = LiveSessionManager.getSessionName();
        // With true, the session is only stored. Idling the looper lets any send run, and the
        // assertions check that none arrived.
        SessionUploader.upload(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SdkServer.received("/write").isEmpty());
        assertTrue(SdkServer.received("/rec/events/android").isEmpty());
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "sessions/" + name);
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected network of the given ConnectivityManager type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void storedSessionIsUploadedAtTheNextStart() throws Exception {
        Activity activity = SdkHarness.startSessionOnScreen();
        File frames = new File(activity.getFilesDir(), "sessions/" + LiveSessionManager.getSessionName() + "/video_images/0");
        // Waiting for at least two frames makes sure the stored session has a recording to upload.
        SdkHarness.await("frames", () -> frames.list() != null && frames.list().length >= 2);
        EventTracker.trackEvent("Played");
        File stored = storeSession();
        // The rid is read from the stored session before resetSdk clears the SDK's statics.
        String rid = LiveSessionManager.getSession(stored.getName()).getRecordingResponse("0").getRid();

        SdkHarness.resetSdk();
        SessionManager.loadSessions();
        // The folder's removal marks the upload as finished.
        SdkHarness.await("stored session sent and removed", () -> !stored.exists());
        SdkServer.Received write = SdkServer.received("/write").get(0);
        assertEquals(rid, write.query.get("rid"));
        assertTrue(write.body.contains("filename=\"session_record.mp4\""));
        assertTrue(write.body.contains("ftypisom"));
        SdkServer.Received events = SdkServer.received("/rec/events/android").get(0);
        assertEquals(rid, events.query.get("rid"));
        assertTrue(events.body.contains("\"name\":\"Played\""));
    }

    @Test
    public void storedSessionWaitsForWifiWhenMobileDataIsNotAllowed() throws Exception {
        // The handshake reply forbids uploads over mobile data.
        SdkServer.settings().setProperty("mobileData", "false");
        SdkHarness.startSessionOnScreen();
        EventTracker.trackEvent("Played");
        File stored = storeSession();

        network(ConnectivityManager.TYPE_MOBILE);
        SdkHarness.resetSdk();
        SessionManager.loadSessions();
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed wait is used because nothing being sent cannot be awaited. The folder must still
        // exist afterwards.
        Thread.sleep(200);
        assertTrue(SdkServer.received("/rec/events/android").isEmpty());
        assertTrue(SdkServer.received("/write").isEmpty());
        assertTrue(stored.exists());

        network(ConnectivityManager.TYPE_WIFI);
        // A second reset and load simulate another start, this time on Wi-Fi, where the stored
        // session is expected to go.
        SdkHarness.resetSdk();
        SessionManager.loadSessions();
        SdkHarness.await("stored session sent and removed", () -> !stored.exists());
        assertTrue(SdkServer.received("/rec/events/android").get(0).body.contains("\"name\":\"Played\""));
    }
}
