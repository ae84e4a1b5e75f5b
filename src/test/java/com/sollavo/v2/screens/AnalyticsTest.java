/*
 * Checks that the analytics SDK starts from the station's page features. When switched on it sends
 * a handshake with the station key, the app's events and a captured worker-thread crash; when
 * switched off it sends nothing. setUp starts the SDK's test server, resets the SDK and its
 * started flag, and installs a handler that records what the crash capture hands on. tearDown puts
 * back the previous handler and resets the SDK, so each test begins from the same state.
 */
package com.sollavo.v2.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.support.v7.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.cyvazo.sdk.server.SdkServer;
import com.cyvazo.sdk.smartlook.SdkHarness;
import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.TabsBaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The station's page features start the analytics SDK: handshake, the app's events, a crash. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The default handler that was in place before the test, restored in tearDown.
     */
    private Thread.UncaughtExceptionHandler previous;
    /**
     * A copy-on-write list, because the crashing worker thread adds to it while the test thread
     * reads it.
     */
    private final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
    /** Stands for the system's handler (which would end the app): it keeps what the crash capture hands on. */
    private final Thread.UncaughtExceptionHandler system = (thread, e) -> handedOn.add(e);

    @Before
    public void setUp() throws Exception {
        SdkHarness.startServer();
        SdkHarness.resetSdk();
        SdkHarness.giveStorage();
        // Clears the helper's static started flag so each test begins with the SDK not started.
        ReflectionHelpers.setStaticField(AnalyticsHelper.class, "sdkStarted", false);
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // A crash capture installed later is expected to pass crashes on to this handler; the
        // switched-off test checks that it is still the default.
        Thread.setDefaultUncaughtExceptionHandler(system);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
        SdkHarness.resetSdk();
        BackendServer.stop();
    }

    /** Shows the news tab (the home tab is left) and opens the post in the given row. */
    private static void useTheApp(TabsBaseActivity tabs, int post) throws Exception {
        // Item 4 is the news tab; switching to it moves off the home tab.
        tabs.getViewPager().setCurrentItem(4);
        Backend.await(() -> tabs.getTabsMenuAdapter().getActuallyVisibleFragment(4) != null
                && tabs.getTabsMenuAdapter().getActuallyVisibleFragment(4).getView() != null);
        RecyclerView news = tabs.getTabsMenuAdapter().getActuallyVisibleFragment(4).getView().findViewById(R.id.newsFeedListView);
        Screens.click(news, post);
    }

    /** Each sent event's name, and its properties after it when it has any. */
    private static List<String> sentEventNames() throws Exception {
        // Each received batch body is a JSON array of events, flattened so that an event's props
        // string follows its name; the test finds a property by reading the entry after the name.
        List<String> names = new ArrayList<>();
        for (SdkServer.Received batch : SdkServer.received("/rec/events/android")) {
            JSONArray events = new JSONArray(batch.body);
            for (int i = 0; i < events.length(); i++) {
                names.add(events.getJSONObject(i).getString("name"));
                if (events.getJSONObject(i).has("props")) names.add(events.getJSONObject(i).get("props").toString());
            }
        }
        return names;
    }

    @Test
    public void handshakeWithTheStationsKeyThenTheAppsEventsAndAWorkerCrashAreSent() throws Exception {
        // The replacement's own data, the SDK switched on, with a second news post.
        TabsBaseActivity tabs = Screens.tabs(Backend.dataWith(d -> {
            JSONObject kiss = d.getJSONObject("stations").getJSONObject("kiss");
            kiss.getJSONObject("pageFeatures").put("isSmartlookSupport", true);
            kiss.getJSONObject("posts").getJSONObject("NEWSFEED").getJSONObject("default").getJSONArray("posts")
                    .put(new JSONObject().put("id", "news-2").put("type", "story").put("title", "Charts")
                            .put("clickUrl", "{server}/news/charts").put("imageUrl", "{server}/img/festival.png"));
        }), null);
        // Waits until the handshake response has been recorded before checking the key the
        // handshake sent.
        Backend.await(() -> LiveSessionManager.getRecordingResponse("0") != null);
        assertTrue(SdkServer.received("/rec/check/mobile/").get(0).body.contains("\"key\":\"LOCAL-SDK-KEY\""));

        useTheApp(tabs, 1);
        IllegalStateException crash = new IllegalStateException("worker died");
        // The worker's uncaught exception goes to the default handler; join makes sure it is
        // finished, and the assertion shows the crash was handed on exactly once.
        Thread worker = new Thread(() -> { throw crash; });
        worker.start();
        worker.join();
        assertEquals(List.of(crash), handedOn);

        // A batch that fails to parse counts as not yet sent, so the poll keeps going until the
        // crash event arrives.
        Backend.await(() -> {
            try {
                return sentEventNames().contains("CrashEvent");
            } catch (Exception e) {
                return false;
            }
        });
        List<String> names = sentEventNames();
        // The props entry after activity_item_selected must carry position 1, the row that was
        // clicked.
        assertTrue(names.toString(), names.contains("tab_HomeFragment") && names.contains("activity_item_selected")
                && names.get(names.indexOf("activity_item_selected") + 1).contains("\"position\":1"));
    }

    @Test
    public void withTheSwitchOffNothingIsSent() throws Exception {
        useTheApp(Screens.tabs(null, null), 0);
        // Half a second of real time and a looper drain give any SDK start a chance to run before
        // the check that nothing was sent.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SdkServer.received("/rec/check/mobile/").isEmpty());
        // The same handler object means no crash capture wrapped it.
        assertSame(system, Thread.getDefaultUncaughtExceptionHandler());
    }
}
