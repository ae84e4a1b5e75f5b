package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyvazo.sdk.server.SdkServer;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.analytics.capture.CaptureState;
import com.cyvazo.sdk.smartlook.analytics.capture.view.VideoRecorder;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.settings.FileUtils;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: one replacement server for the whole run, and the SDK's static state reset between tests. */
public final class SdkHarness {
    /**
     * (Re)starts the replacement with its settings file and nothing received, on the port of the
     * first start (the SDK keeps its first base URL), and points the SDK at it.
     */
    public static void startServer() throws Exception {
        String manager = System.getProperty("cyvazo.sdk.manager");
        int port = SdkServer.start(manager == null ? 0 : Integer.parseInt(manager.replaceAll(".*:", "")),
                new File("stubs/sdk-server.properties"), null);
        System.setProperty("cyvazo.sdk.manager", "http://127.0.0.1:" + port);
    }

    /** The SDK keeps its sessions, queues and executors in statics; a test starts from none. */
    public static void resetSdk() {
        VideoRecorder.stopRecording();
        VideoRecorder.batchStartMillis = 0;
        VideoRecorder.videoWidth = 0;
        VideoRecorder.videoHeight = 0;
        set(VideoRecorder.class, "currentScreen", null);
        set(VideoRecorder.class, "dimensions", null);
        set(VideoRecorder.class, "frames", new ArrayList<>());
        set(LiveSessionManager.class, "currentSession", null);
        set(LiveSessionManager.class, "closedSessions", new HashMap<>());
        set(SessionManager.class, "loaded", false);
        set(SessionManager.class, "currentSession", null);
        set(SessionManager.class, "sessionQueue", null);
        shutdown(EventTracker.class, "flushExecutor");
        set(EventTracker.class, "pendingEvents", new ArrayList<>());
        set(EventTracker.class, "eventStartTimes", new HashMap<>());
        set(EventTracker.class, "writesClosed", false);
        set(EventTracker.class, "sessionProperties", null);
        set(EventTracker.class, "userProperties", null);
        shutdown(CaptureState.class, "stopExecutor");
        shutdown(CaptureState.class, "periodicExecutor");
        shutdown(CaptureState.class, "pollExecutor");
        set(CaptureState.class, "pollExecutor", new java.util.concurrent.ScheduledThreadPoolExecutor(2));
        set(CaptureState.class, "activityCount", 0);
        set(CaptureState.class, "started", new AtomicBoolean(false));
        set(CaptureState.class, "suspended", new AtomicBoolean(false));
        set(CaptureState.class, "currentActivityRef", null);
        CaptureState.lastDecorSize = null;
        CaptureState.sensitiveMode.set(false);
        CaptureState.ignoreActivities = false;
        set(FileUtils.class, "sessionFolder", null);
    }

    private static void set(Class<?> type, String field, Object value) {
        ReflectionHelpers.setStaticField(type, field, value);
    }

    private static void shutdown(Class<?> type, String field) {
        ExecutorService executor = ReflectionHelpers.getStaticField(type, field);
        if (executor != null) executor.shutdownNow();
        set(type, field, null);
    }

    /** The SDK records and keeps events only while the files dir's storage has room. */
    public static void giveStorage() {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000000, 500000, 500000);
    }

    /** Starts a session with the replacement's key and waits for the handshake to finish. */
    static void startSession() throws InterruptedException {
        SdkSettings.setSdkKey("LOCAL-SDK-KEY");
        LiveSessionManager.startSession();
        await("handshake", () -> LiveSessionManager.getRecordingResponse("0") != null);
    }

    /** The SDK set up as an app does: capture registered, session started, a screen shown. */
    static Activity startSessionOnScreen() throws InterruptedException {
        CaptureState.registerActivityCallbacks();
        startSession();
        Activity activity = Robolectric.buildActivity(SdkCaptureTest.PlayerScreen.class).setup().get();
        await("screen tracked", () -> CaptureState.lastDecorSize != null);
        return activity;
    }

    /** Runs the main looper (where Retrofit delivers answers) until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
