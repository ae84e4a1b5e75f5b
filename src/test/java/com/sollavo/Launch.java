package com.sollavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvazo.sdk.server.SdkServer;
import com.sollavo.backend.BackendServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the program as its users would, with Robolectric as its host: the backend replacement on
 * this machine at the app's own backend setting (127.0.0.1:8080) and the analytics SDK's (its
 * manager setting, cyvazo.sdk.manager, pointed at it), then the launcher, following
 * each screen the app opens up to its main screen (the tabs, or the station directory) and printing what each one shows;
 * then the user leaves the app, and what the SDK sent is printed.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        BackendServer.start(8080);
        int sdkPort = SdkServer.start(0, new File("stubs/sdk-server.properties"), new File("target/sdk-server-received"));
        System.setProperty("cyvazo.sdk.manager", "http://127.0.0.1:" + sdkPort);
        // The files folder has room, as on a phone (the analytics SDK keeps nothing without).
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000000, 500000, 500000);
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(com.sollavo.v2.activities.SplashActivity.class).setup();
            Activity screen = controller.get();
            for (int shown = 0; shown < 5; shown++) {
                Intent next = waitForNextScreen(screen);
                print(screen);
                // The main screens (the tabs, the station directory) are where a user starts using the app.
                if (next == null || screen instanceof com.sollavo.v2.activities.DrawerBaseActivity) {
                    break;
                }
                controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup();
                screen = controller.get();
            }
            // The user leaves the app: its screen stops and the analytics SDK uploads what it has.
            controller.pause().stop();
            long end = System.currentTimeMillis() + 10000;
            while ((SdkServer.received("/rec/events/android").isEmpty() || SdkServer.received("/write").isEmpty())
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("== Analytics SDK server, http://127.0.0.1:" + sdkPort + ": " + SdkServer.received("/rec/check/mobile/").size()
                    + " handshake(s), " + SdkServer.received("/write").size() + " recording(s), events:");
            for (SdkServer.Received batch : SdkServer.received("/rec/events/android")) {
                JSONArray events = new JSONArray(batch.body);
                for (int i = 0; i < events.length(); i++) {
                    System.out.println("   " + events.getJSONObject(i).getString("name") + " " + events.getJSONObject(i).optString("pageUrl"));
                }
            }
        } finally {
            SdkServer.stop();
            BackendServer.stop();
        }
    }

    /**
     * Lets the app work for up to 10 s; returns the screen it opens, if any. A main screen gets 3 s
     * to load what it shows.
     */
    private static Intent waitForNextScreen(Activity screen) throws InterruptedException {
        long start = System.currentTimeMillis();
        Intent next = null;
        while (System.currentTimeMillis() < start + 10000) {
            shadowOf(Looper.getMainLooper()).idle();
            if (next == null) {
                next = shadowOf(screen).getNextStartedActivity();
            }
            boolean loading = screen instanceof com.sollavo.v2.activities.DrawerBaseActivity
                    && System.currentTimeMillis() < start + 3000;
            if (next != null && next.getComponent() != null && !loading) {
                return next;
            }
            Thread.sleep(50);
        }
        return next;
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        List<String> lines = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), lines);
        for (String line : lines) {
            System.out.println("   " + line);
        }
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            StringBuilder titles = new StringBuilder("tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.append(" [").append(tabs.getTabAt(i).getText()).append(']');
            }
            lines.add(titles.toString());
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }
}
