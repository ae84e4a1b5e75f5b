/*
 * Drives the app's launch under Robolectric against the backend replacement. The splash screen
 * starts its next screen, which the test reads from the splash's shadow and then builds from that
 * same intent. One test follows the default data to the tab screen. The other sets the config's
 * isFullRadioApp flag and expects the station directory instead, then runs a splash with no server
 * and expects its retry state. The server is stopped after every test so each test starts its own.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stopBackend() {
        // JUnit runs this even when a test fails, so a server left running never carries over into
        // the next test.
        BackendServer.stop();
    }

    @Test
    public void launcherOpensTheTabsWithTheBackendsPages() throws Exception {
        Backend.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts its next activity only some time after setup, so the test waits for it
        // rather than peeking at once.
        Backend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // peekNextStartedActivity leaves the intent queued; the second test uses
        // getNextStartedActivity, which removes it.
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertNotNull(next);
        assertEquals(TabsBaseActivity.class.getName(), next.getComponent().getClassName());

        // Building the tabs screen from the splash's own intent gives it whatever extras the
        // splash attached.
        ActivityController<TabsBaseActivity> tabs = Robolectric.buildActivity(TabsBaseActivity.class, next).setup();
        // The tabs are filled in later, so a count read straight after setup could still be zero.
        Backend.await(() -> ((TabLayout) tabs.get().findViewById(R.id.menuItemTabs)).getTabCount() > 0);
        TabLayout tabLayout = tabs.get().findViewById(R.id.menuItemTabs);
        // With the default data the tab screen has six tabs, and the first is titled Home.
        assertEquals(6, tabLayout.getTabCount());
        assertEquals("Home", tabLayout.getTabAt(0).getText().toString());
    }

    @Test
    public void aFullRadioConfigOpensTheStationDirectoryAndNoBackendShowsRetry() throws Exception {
        // Backend.dataWith lets the lambda edit the data's JSON, here setting
        // config.isFullRadioApp, and the server is started on the result.
        Backend.start(Backend.dataWith(data -> data.getJSONObject("config").put("isFullRadioApp", true)));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Backend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // This read also consumes the intent, so it is not seen again.
        assertEquals(BrowseActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        BackendServer.stop();
        Backend.start();
        // The server is stopped again before the offline splash is built, so that splash's request
        // gets no answer.
        BackendServer.stop();
        SplashActivity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = offline.findViewById(R.id.splash_retry);
        // The retry view appears only once the failure has been handled, so the test waits for it.
        Backend.await(() -> retry.getVisibility() == View.VISIBLE);
        // On failure the splash starts nothing and shows the connection error text instead.
        assertNull(shadowOf(offline).getNextStartedActivity());
        assertEquals(offline.getString(R.string.connection_error_message),
                ((TextView) offline.findViewById(R.id.splash_message)).getText().toString());
    }
}
