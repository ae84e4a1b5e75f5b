/*
 * Tests the handshake with the manager and the identify call against the local SdkServer. A
 * session start sends a check with the key and user id. The reply's settings are expected in
 * SdkSettings. A recording lookup follows, and then one identify request. An unknown key is
 * refused, and the check is retried 4 s later on the main looper. Identify is expected only with
 * consent and only once.
 */
package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvazo.sdk.server.SdkServer;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.network.EventReporter;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Set-up and handshake with the manager, and identify. */
@RunWith(RobolectricTestRunner.class)
public class SdkSetupTest {

    @Before
    public void setUp() throws Exception {
        SdkHarness.startServer();
        SdkHarness.resetSdk();
    }

    /** Stops the SDK's executors, so nothing of it runs on into other tests. */
    @After
    public void tearDown() {
        SdkHarness.resetSdk();
    }

    @Test
    public void startSessionHandshakesAndIdentifies() throws Exception {
        // The user id and props are set before the session starts, so the check request already
        // carries the uid.
        SdkSettings.setCustomUserId("listener-7");
        SdkSettings.setCustomUserProps("{\"plan\":\"free\"}");
        SdkHarness.startSession();

        SdkServer.Received check = SdkServer.received("/rec/check/mobile/").get(0);
        assertTrue(check.body.contains("\"key\":\"LOCAL-SDK-KEY\""));
        assertTrue(check.body.contains("\"uid\":\"listener-7\""));
        // The reply's config is applied: project, visitor, writer hosts, options, consent.
        String writer = System.getProperty("cyvazo.sdk.manager").replace("http://", "");
        assertTrue(SdkSettings.isSdkEnabled());
        assertEquals("local-project", SdkSettings.getSdkPid());
        assertEquals(writer, SdkSettings.getEventsEndpointUrl());
        assertEquals(writer, SdkSettings.getVideoEndpointUrl());
        assertEquals("local", SdkSettings.getStoreGroup());
        assertEquals(15000, SdkSettings.getDuration());
        assertTrue(SdkSettings.isConsentApi());
        String vid = SdkSettings.getSdkVid();
        assertEquals(vid, LiveSessionManager.getInitUserResponse().getVid());

        // Then the recording lookup names the writer host and the session gets its recording.
        SdkServer.Received find = SdkServer.received("/rec/init/mobile").get(0);
        // The lookup runs only after the check reply has been applied, since its body names the
        // writer host taken from that reply.
        assertEquals("find", find.query.get("lookup"));
        assertTrue(find.body.contains("\"writerHost\":\"" + writer + "\""));
        assertEquals(LiveSessionManager.getRecordingSid(), SdkSettings.getSdkSid());
        assertTrue(SdkSettings.getSdkPlayUrl().endsWith("/play/" + SdkSettings.getSdkSid()));

        SdkHarness.await("identify", SdkSettings::isIdentifyAlreadyDone);
        SdkServer.Received identify = SdkServer.received("/rec/identify/").get(0);
        // The whole body is compared, so the key order vid, uid, props is part of what is
        // expected.
        assertEquals("{\"vid\":\"" + vid + "\",\"uid\":\"listener-7\",\"props\":{\"plan\":\"free\"}}", identify.body);
    }

    @Test
    public void unknownKeyIsRefusedAndCheckedAgainLater() throws Exception {
        SdkSettings.setSdkKey("WRONG-KEY");
        LiveSessionManager.startSession();
        // A task scheduled later on the main looper is the pending retry. Its presence marks the
        // refusal as handled.
        SdkHarness.await("refusal handled", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);

        assertNull(LiveSessionManager.getInitUserResponse());
        assertFalse(SdkSettings.isSdkEnabled());
        // After a refusal no recording lookup is made.
        assertTrue(SdkServer.received("/rec/init/mobile").isEmpty());
        // The session asks again 4 s later.
        assertEquals(1, SdkServer.received("/rec/check/mobile/").size());
        // Advancing the looper clock by 4 s runs the retry, which sends the second check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        SdkHarness.await("second check", () -> SdkServer.received("/rec/check/mobile/").size() == 2);
    }

    @Test
    public void identifyNeedsConsentAUserAndRunsOnce() throws Exception {
        // The handshake reply turns consent off, so identify must send nothing even with a user id
        // set.
        SdkServer.settings().setProperty("consentApi", "false");
        SdkSettings.setCustomUserId("listener-7");
        SdkHarness.startSession();
        EventReporter.identify();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SdkServer.received("/rec/identify/").isEmpty());

        // Consent given locally lets identify run. The third call, after identify is done, must
        // not send again, leaving exactly one request.
        SdkSettings.setConsentApi(true);
        EventReporter.identify();
        SdkHarness.await("identify", SdkSettings::isIdentifyAlreadyDone);
        EventReporter.identify();
        shadowOf(Looper.getMainLooper()).idle();
        List<SdkServer.Received> sent = SdkServer.received("/rec/identify/");
        assertEquals(1, sent.size());
    }
}
