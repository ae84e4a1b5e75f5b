package com.cyvazo.sdk.smartlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvazo.sdk.server.SdkServer;
import com.cyvazo.sdk.smartlook.analytics.SessionManager2;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkSetupTest {

    @Before
    public void setUp() throws Exception {
        SdkHarness.startServer();
        SdkHarness.resetSdk();
    }

    @Test
    public void startSessionHandshakesWithTheManager() throws Exception {
        SdkSettings.setSdkKey("LOCAL-SDK-KEY");
        SdkSettings.setCustomUserId("listener-7");
        SessionManager2.startSession();

        SdkHarness.await("recording info", () -> SessionManager2.getRecordingResponse("0") != null);
        assertTrue(SdkSettings.isSdkEnabled());
        assertEquals("local-project", SdkSettings.getSdkPid());
        System.out.println(SdkServer.received("/"));
        for (SdkServer.Received r : SdkServer.received("/")) System.out.println(r.path + " " + r.query + " " + r.body);
    }
}
