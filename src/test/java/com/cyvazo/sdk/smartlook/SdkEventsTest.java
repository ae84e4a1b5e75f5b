/*
 * Tests, against the local SdkServer, how tracked events, timers, session and user properties,
 * crash capture and the referrer reach the server. Each test starts a session on PlayerScreen
 * through SdkHarness and calls SessionUploader.upload(false). It then reads the first
 * /rec/events/android batch and looks up events by name. The last test switches analytics and
 * recording off in the server's settings before the handshake and expects nothing to be sent.
 */
package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvazo.sdk.server.SdkServer;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.analytics.crash.CrashHandlerSetup;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.settings.RemoteConfigApplier;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;
import com.cyvazo.sdk.smartlook.settings.SessionUploader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Custom and timed events, crash capture and the referrer update. */
@RunWith(RobolectricTestRunner.class)
public class SdkEventsTest {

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

    /** The events the writer received, by name. */
    private static JSONObject sentEvent(String name) throws Exception {
        // Only the first received batch is searched. The method returns the first event whose name
        // matches, or fails with the whole batch in the message.
        SdkHarness.await("events", () -> !SdkServer.received("/rec/events/android").isEmpty());
        JSONArray events = new JSONArray(SdkServer.received("/rec/events/android").get(0).body);
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("name").equals(name)) return events.getJSONObject(i);
        }
        throw new AssertionError("no event " + name + " in " + events);
    }

    @Test
    public void customAndTimedEventsReachTheWriterWithTheirProperties() throws Exception {
        SdkHarness.startSessionOnScreen();
        // The session properties set "show" to "none", which later wins over the event's own
        // "Morning".
        EventTracker.addSessionProperties(new JSONObject("{\"station\":\"kiss\",\"show\":\"none\"}"));
        EventTracker.addUserProperties(new JSONObject("{\"plan\":\"free\"}"));
        // The second call repeats the key with a new value, and the test expects the first value
        // "free" to be the one kept.
        EventTracker.addUserProperties(new JSONObject("{\"plan\":\"paid\"}"));
        // The nested "extra" object is expected to be dropped from the sent properties.
        EventTracker.trackEventWithProperties("Played", new JSONObject("{\"show\":\"Morning\",\"extra\":{\"nested\":1}}"));
        EventTracker.startEventTimer("Buffering");
        // The 30 ms sleep gives the timed event a lower bound for its duration.
        Thread.sleep(30);
        EventTracker.trackEvent("Buffering");

        // The referrer is applied before the upload, which is expected to send it once to
        // /rec/update/.
        RemoteConfigApplier.applyReferrer("spring-campaign", "store");

        SessionUploader.upload(false);
        JSONObject played = sentEvent("Played");
        assertEquals("custom", played.getString("type"));
        JSONObject props = played.getJSONObject("props");
        // Session properties override the event's own, the first user property stays, nested values go.
        assertEquals("none", props.getString("show"));
        assertEquals("kiss", props.getString("station"));
        assertEquals("free", props.getString("plan"));
        assertFalse(props.has("extra"));
        // An event with no running timer carries a duration of -1.
        assertEquals(-1, played.getLong("duration"));
        assertTrue(sentEvent("Buffering").getLong("duration") >= 30);
        // The upload also sends the referrer once.
        SdkHarness.await("referrer update", () -> !SdkSettings.isReferrerUpdateForce());
        assertTrue(SdkServer.received("/rec/update/").get(0).body.contains("\"referer\":\"spring-campaign\",\"referer_source\":\"store\""));
    }

    @Test
    public void aTimerTimesOnlyTheNextEventOfItsName() throws Exception {
        SdkHarness.startSessionOnScreen();
        EventTracker.startEventTimer("Buffering");
        Thread.sleep(30);
        EventTracker.trackEvent("Buffering");
        // The second Buffering event comes after the timer has already been used, so the expected
        // durations are [at least 30, -1].
        EventTracker.trackEvent("Buffering");

        SessionUploader.upload(false);
        sentEvent("Buffering");
        JSONArray events = new JSONArray(SdkServer.received("/rec/events/android").get(0).body);
        List<Long> durations = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("name").equals("Buffering")) durations.add(events.getJSONObject(i).getLong("duration"));
        }
        assertEquals(2, durations.size());
        assertTrue(durations.get(0) >= 30);
        assertEquals(-1L, (long) durations.get(1));
    }

    @Test
    public void crashIsTrackedSentAndHandedOn() throws Exception {
        SdkHarness.startSessionOnScreen();
        // The current default handler is saved, and a collecting one is installed for
        // CrashHandlerSetup to chain to. The finally block restores the saved handler so later
        // tests are unaffected.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        IllegalStateException crash = new IllegalStateException("player died");
        try {
            CrashHandlerSetup.install();
            // The installed handler is called directly instead of letting an exception escape, so
            // the test thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The crash must reach the earlier handler exactly once.
        assertEquals(1, handedOn.size());
        assertEquals(crash, handedOn.get(0));

        JSONObject sent = sentEvent("CrashEvent");
        assertEquals("error", sent.getString("type"));
        // Property "a" starts with the exception's toString form, which is the class name, a colon
        // and the message.
        assertTrue(sent.getJSONObject("props").getString("a").startsWith("java.lang.IllegalStateException: player died"));
    }

    @Test
    public void nothingIsKeptOrSentWhenTheProjectHasNoAnalytics() throws Exception {
        // These properties are set before the handshake, so the server's reply carries them.
        SdkServer.settings().setProperty("analytics", "false");
        SdkServer.settings().setProperty("recording", "false");
        SdkHarness.startSessionOnScreen();
        assertFalse(LiveSessionManager.canAnalyze());
        assertFalse(LiveSessionManager.canRecord());
        EventTracker.trackEvent("Played");

        // Absence cannot be awaited, so the looper is idled and a fixed 200 ms wait gives any
        // sends time to arrive.
        SessionUploader.upload(false);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertTrue(SdkServer.received("/rec/events/android").isEmpty());
        assertTrue(SdkServer.received("/write").isEmpty());
    }
}
