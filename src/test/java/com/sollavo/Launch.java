package com.sollavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as its users would, with Robolectric as its host: the backend replacement on
 * this machine at the app's own backend setting (127.0.0.1:8080), then the launcher, following
 * each screen the app opens up to its main screen (the tabs, or the station directory) and printing what each one shows.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        BackendServer.start(8080);
        try {
            Activity screen = Robolectric.buildActivity(com.sollavo.v2.activities.SplashActivity.class).setup().get();
            for (int shown = 0; shown < 5; shown++) {
                Intent next = waitForNextScreen(screen);
                print(screen);
                // The main screens (the tabs, the station directory) are where a user starts using the app.
                if (next == null || screen instanceof com.sollavo.v2.activities.DrawerBaseActivity) {
                    break;
                }
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
        } finally {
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
